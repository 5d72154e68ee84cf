// Stand-in for the outside OpenVPN client library: keeps the profiles added to it and marks the connected
// profile disconnected, which stops the tunnel (LEVEL_NOTCONNECTED).
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

    private static ProfileManager instance;

    private final List<VpnProfile> profiles = new ArrayList<>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        VpnStatus.setContext(context);
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        VpnStatus.setContext(context);
        VPNLaunchHelper.stopOpenVpn();
    }
}
