/*
 * Static in-memory registry of VPN profiles keyed by UUID string, each backed by a private
 * preferences file named after its UUID. init must run before create, which AlvilinApp.onCreate
 * does.
 */
package app.openconnect.core;

import android.content.Context;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ProfileManager {
    private static Context mContext;
    /**
     * get returns null for any UUID not created through create in this process.
     */
    private static final Map<String, VpnProfile> mProfiles = new HashMap<>();

    public static void init(Context context) {
        mContext = context;
    }

    // the live collection: clearing it removes every profile
    public static Collection<VpnProfile> getAllProfiles() {
        return mProfiles.values();
    }

    public static VpnProfile create(String server, String name) {
        UUID uuid = UUID.randomUUID();
        // A random UUID makes each profile's file name distinct: "profile-" followed by the UUID
        // text.
        VpnProfile profile = new VpnProfile(mContext.getSharedPreferences("profile-" + uuid, Context.MODE_PRIVATE), uuid);
        // commit writes synchronously, so the server and name are stored before the profile is
        // returned.
        profile.mPrefs.edit().putString(VpnProfile.SERVER, server).putString(VpnProfile.NAME, name).commit();
        mProfiles.put(uuid.toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }
}
