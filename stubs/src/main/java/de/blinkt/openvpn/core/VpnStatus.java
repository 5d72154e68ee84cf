// Stand-in for the outside OpenVPN client library: the current level of the VPN device. Every level change
// goes through updateStateString, which broadcasts "de.blinkt.openvpn.VPN_STATUS" on the main looper through
// the application context last given to VPNLaunchHelper or ProfileManager.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VpnStatus {

    private static final String TAG = "VpnStatus";
    static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED
    }

    public static volatile ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private static volatile Context appContext;

    public static boolean isVPNActive() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isVPNConnecting() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTING;
    }

    public static boolean isVPNDisconnected() {
        return mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        mLastLevel = level;
        Log.i(TAG, state + " " + level + (msg == null || msg.isEmpty() ? "" : ": " + msg));
        final Context context = appContext;
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(BROADCAST_ACTION));
            }
        });
    }

    public static void logError(int resId) {
        Context context = appContext;
        String text = "error " + resId;
        if (context != null) {
            try {
                text = context.getString(resId);
            } catch (RuntimeException e) {
                // not a string of this app: keep the id
            }
        }
        Log.e(TAG, text);
    }

    /** Keeps the application context that the status broadcasts go through. */
    static void setContext(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }
}
