// Stand-in for the outside OpenVPN client library: brings the tunnel of a profile up off the main thread.
// The level goes to LEVEL_CONNECTING at once, then, each try taking a second as a handshake would, to
// LEVEL_CONNECTED when a TCP connection to the profile's remote host and port is accepted. Stopping (OpenVPNService's
// management or ProfileManager.setConntectedVpnProfileDisconnected) ends the attempt and goes to
// LEVEL_NOTCONNECTED.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VPNLaunchHelper {

    private static final String TAG = "VPNLaunchHelper";
    private static final int RETRY_MS = 1000;

    /** The running attempt; guarded by VpnStatus.class, like the level. */
    private static Attempt current;

    public static void startOpenVpn(VpnProfile profile, Context context) {
        if (profile == null) throw new IllegalArgumentException("no profile");
        VpnStatus.setContext(context);
        Attempt attempt = new Attempt(profile);
        synchronized (VpnStatus.class) {
            if (current != null) current.cancel();
            current = attempt;
            VpnStatus.updateStateString("CONNECTING", profile.getRemoteHost() + ":" + profile.getRemotePort(), 0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        }
        attempt.thread.start();
    }

    /** Ends any attempt and, unless already there, goes to LEVEL_NOTCONNECTED. */
    static void stopOpenVpn() {
        synchronized (VpnStatus.class) {
            if (current != null) {
                current.cancel();
                current = null;
            }
            if (VpnStatus.mLastLevel != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                VpnStatus.updateStateString("DISCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    private static final class Attempt implements Runnable {
        final VpnProfile profile;
        final Thread thread;
        private boolean cancelled;
        private Socket socket;

        Attempt(VpnProfile profile) {
            this.profile = profile;
            this.thread = new Thread(this, "OpenVPN stand-in " + profile.getRemoteHost());
            this.thread.setDaemon(true);
        }

        /** Called with VpnStatus.class held. */
        void cancel() {
            cancelled = true;
            thread.interrupt();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing only aborts the pending connect
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                Socket s = new Socket();
                synchronized (VpnStatus.class) {
                    if (cancelled) return;
                    socket = s;
                }
                try {
                    s.connect(new InetSocketAddress(profile.getRemoteHost(), profile.getRemotePort()), RETRY_MS);
                    s.close();
                    synchronized (VpnStatus.class) {
                        if (cancelled) return;
                        VpnStatus.updateStateString("CONNECTED", profile.getRemoteHost() + ":" + profile.getRemotePort(),
                                0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                    }
                    return;
                } catch (IOException e) {
                    Log.d(TAG, "no connection to " + profile.getRemoteHost() + ":" + profile.getRemotePort() + ": " + e);
                    try {
                        s.close();
                    } catch (IOException ignored) {
                        // already failed
                    }
                }
            }
        }
    }
}
