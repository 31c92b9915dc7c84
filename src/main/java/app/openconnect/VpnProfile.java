/*
 * Pairs a profile's UUID with its own preferences file, where the server address, name and
 * connection settings are kept under string keys.
 */
package app.openconnect;

import android.content.SharedPreferences;

import java.util.UUID;

public class VpnProfile {
    // keys of the profile's own preferences file
    public static final String SERVER = "server_address";
    public static final String NAME = "profile_name";

    public SharedPreferences mPrefs;
    private final UUID mUuid;

    public VpnProfile(SharedPreferences prefs, UUID uuid) {
        mPrefs = prefs;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
