// Stand-in for the outside OpenVPN client library: the VPN service that the app binds to reach the
// management, whose stopVPN stops the tunnel (LEVEL_NOTCONNECTED). It works without onCreate
// (new OpenVPNService().onBind(null)), so a Robolectric host can hand its binder to bindService.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    private final IBinder binder = new LocalBinder();
    private final Management management = new Management();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static class Management {
        public void stopVPN(boolean replaceConnection) {
            VPNLaunchHelper.stopOpenVpn();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Management getManagement() {
        return management;
    }
}
