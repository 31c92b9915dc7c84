package app.openconnect.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import vpntunnel.VpnTunnel;

// Binds OpenVpnService and calls onUpdate when bound and on each of its status broadcasts
public abstract class VPNConnector {
    /**
     * Null until the binding completes, and again after the service disconnects.
     */
    public OpenVpnService service;
    public VpnTunnel.Stats oldStats = new VpnTunnel.Stats(), newStats = new VpnTunnel.Stats(), deltaStats = new VpnTunnel.Stats();
    private final Context mContext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the bind intent has no action, so OpenVpnService.onBind
            // returns its LocalBinder.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status broadcasts that arrive before the binding completes are dropped; the first
            // onUpdate then comes from onServiceConnected.
            if (service != null)
                onUpdate(service);
        }
    };

    public VPNConnector(Context context, boolean activityContext) {
        mContext = context;
        // BIND_AUTO_CREATE creates the service if needed, so the connector works before any start
        // command; unbind must be called once to release both this binding and the receiver.
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
        context.registerReceiver(mStatusReceiver, new IntentFilter(OpenVpnService.ACTION_VPN_STATUS));
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        mContext.unregisterReceiver(mStatusReceiver);
        mContext.unbindService(mConnection);
    }
}
