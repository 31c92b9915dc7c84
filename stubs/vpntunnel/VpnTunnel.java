/*
 * STAND-IN for the VPN tunnel: the VPN server and the network device, which can't be had here.
 * connect() opens a plain TCP connection to the server (host or host:port, port 443 when none is given)
 * and, while it is open, counts the bytes and the reads it receives. Nothing is routed.
 */
package vpntunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VpnTunnel {
    public static class Stats {
        public long rxBytes, rxPkts, txBytes, txPkts;
    }

    private final Socket mSocket = new Socket();
    private volatile long mRxBytes, mRxPkts;

    public void connect(String server, String user, String password) throws IOException {
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
        mSocket.connect(new InetSocketAddress(host, port), 5000);
        final InputStream in = mSocket.getInputStream();
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        mRxBytes += n;
                        mRxPkts++;
                    }
                } catch (IOException ignored) {
                    // closed
                }
            }
        }).start();
    }

    public Stats getStats() {
        Stats stats = new Stats();
        stats.rxBytes = mRxBytes;
        stats.rxPkts = mRxPkts;
        return stats;
    }

    public void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
