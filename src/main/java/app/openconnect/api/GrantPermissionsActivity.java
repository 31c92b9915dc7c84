/*
 * The UUID travels under the key package name plus ".UUID" both in and out; a refused consent
 * starts nothing, and the activity finishes either way.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

// Asks Android for VPN consent, then starts OpenVpnService with the profile's UUID
public class GrantPermissionsActivity extends Activity {
    /**
     * Kept from onCreate so the result callback, which does not see the start intent's extras, can
     * forward it.
     */
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        // prepare returns null when consent was already given, so the result step runs at once
        // with RESULT_OK and no screen is shown.
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", mUUID);
            startService(intent);
        }
        finish();
    }
}
