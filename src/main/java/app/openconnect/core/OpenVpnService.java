/*
 * Bound VPN service that runs one tunnel at a time for a profile picked by UUID and reports its
 * state through app-scoped broadcasts. A start command looks up the profile, tears down any
 * current session, then either connects at once with the stored password or waits in CONNECTING
 * until startActiveDialog asks the user. Connecting runs on a fresh thread, and its outcome is
 * posted back to the main looper before any field is touched. Clients bind through LocalBinder to
 * read state and stats and to call stopVPN.
 */
package app.openconnect.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.openconnect.R;
import app.openconnect.VpnProfile;

import vpntunnel.VpnTunnel;

public class OpenVpnService extends VpnService {
    // connection states; anything but 5 and 6 is "connecting"
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;
    // broadcast inside the app on every change of state, and every second while connected
    public static final String ACTION_VPN_STATUS = "app.openconnect.VPN_STATUS";

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler that carries both the connect results and the one-second stats tick.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mConnectionState = DISCONNECTED;
    private VpnProfile mProfile;
    private VpnTunnel mTunnel;
    /**
     * mPasswordWanted marks a start waiting for a password; mPasswordDialogShown keeps that wait
     * from opening a second dialog.
     */
    private boolean mPasswordWanted, mPasswordDialogShown;

    private final Runnable mStatsTick = new Runnable() {
        @Override
        public void run() {
            // Checking the state first lets the tick die out by itself once the tunnel is no
            // longer connected.
            if (mConnectionState == CONNECTED) {
                broadcastStatus();
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; any other
        // intent, such as VPNConnector's, gets LocalBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, a missing UUID or an unknown profile is ignored, and the running
        // session is left alone.
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        VpnProfile profile = uuid == null ? null : ProfileManager.get(uuid);
        if (profile == null)
            return START_NOT_STICKY;
        // Stopping first closes any running tunnel and broadcasts DISCONNECTED before the new
        // profile takes over.
        stopVPN();
        mProfile = profile;
        String password = mProfile.mPrefs.getString(getString(R.string.vpnpwd), "");
        if (password.isEmpty()) {
            // no password: wait until startActiveDialog gets one
            mPasswordWanted = true;
            mPasswordDialogShown = false;
            setState(CONNECTING);
        } else
            connect(password);
        return START_NOT_STICKY;
    }

    private void connect(final String password) {
        mPasswordWanted = false;
        // Broadcasts CONNECTING again, also when connect is reached from the password prompt.
        setState(CONNECTING);
        final String server = mProfile.mPrefs.getString(VpnProfile.SERVER, "");
        final String user = mProfile.mPrefs.getString(getString(R.string.vpnuserid), "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new VpnTunnel for each attempt; it is stored in mTunnel only if the attempt is
                // still wanted.
                final VpnTunnel tunnel = new VpnTunnel();
                Exception error = null;
                try {
                    tunnel.connect(server, user, password);
                } catch (Exception e) {
                    error = e;
                }
                final boolean connected = error == null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the state left CONNECTING meanwhile, for example through stopVPN, the
                        // finished tunnel is closed rather than kept.
                        if (mConnectionState != CONNECTING) {
                            tunnel.close();
                        } else if (connected) {
                            mTunnel = tunnel;
                            setState(CONNECTED);
                            // The first stats broadcast comes one second after connecting;
                            // mStatsTick then repeats itself.
                            mHandler.postDelayed(mStatsTick, 1000);
                        } else {
                            setState(DISCONNECTED);
                            // The error broadcast is limited to this package and follows the
                            // DISCONNECTED status broadcast.
                            sendBroadcast(new Intent(getString(R.string.VPNERRORACTION)).setPackage(getPackageName()));
                        }
                    }
                });
            }
        }).start();
    }

    private void setState(int state) {
        mConnectionState = state;
        broadcastStatus();
    }

    private void broadcastStatus() {
        sendBroadcast(new Intent(ACTION_VPN_STATUS).setPackage(getPackageName()));
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    // a new snapshot on each call
    public VpnTunnel.Stats getStats() {
        // With no tunnel an empty Stats object is returned, never null.
        return mTunnel == null ? new VpnTunnel.Stats() : mTunnel.getStats();
    }

    public void stopVPN() {
        // Returning early keeps repeated stops from broadcasting again: two calls in a row give
        // one DISCONNECTED broadcast.
        if (mConnectionState == DISCONNECTED)
            return;
        mPasswordWanted = false;
        mHandler.removeCallbacks(mStatsTick);
        if (mTunnel != null) {
            mTunnel.close();
            mTunnel = null;
        }
        setState(DISCONNECTED);
    }

    // asks once, on the given activity, for the password the service waits for
    public void startActiveDialog(Activity activity) {
        // Does nothing unless a start is waiting for a password and no dialog has been opened for
        // that wait; onStartCommand resets the flag for each wait.
        if (!mPasswordWanted || mPasswordDialogShown)
            return;
        mPasswordDialogShown = true;
        final EditText passwordField = new EditText(activity);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mProfile.mPrefs.getString(VpnProfile.NAME, ""));
        builder.setMessage("Password");
        builder.setView(passwordField);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = passwordField.getText().toString();
                // The typed password is stored in the profile only when its savepass setting is
                // the string "true"; otherwise it is used for this connection only.
                if ("true".equals(mProfile.mPrefs.getString(getString(R.string.savepass), "")))
                    mProfile.mPrefs.edit().putString(getString(R.string.vpnpwd), password).commit();
                connect(password);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel ends the wait by stopping, which broadcasts DISCONNECTED.
                stopVPN();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    // bytes in B, KB, MB... (1024 steps); a rate in bit, kbit, Mbit... (1000 steps)
    public static String humanReadableByteCount(long bytes, boolean rate) {
        // A rate is given in bytes and turned into bits first, so 1000 bytes become 8000 bits.
        long count = rate ? bytes * 8 : bytes;
        int unit = rate ? 1000 : 1024;
        String suffix = rate ? "bit" : "B";
        // Below one unit the count is printed whole: 1023 bytes gives "1023 B".
        if (count < unit)
            return count + " " + suffix;
        double value = count;
        int exp = 0;
        // Divides until the value drops below one unit, at most six times, one per prefix letter.
        while (value >= unit && exp < 6) {
            value /= unit;
            exp++;
        }
        // exp picks the prefix: 1536 bytes gives 1.5 after one division, so exp 1 and "1.5 KB";
        // 125000 as a rate is 1000000 bits, two divisions, "1.0 Mbit".
        return String.format("%.1f %s%s", value, (rate ? "kMGTPE" : "KMGTPE").charAt(exp - 1), suffix);
    }
}
