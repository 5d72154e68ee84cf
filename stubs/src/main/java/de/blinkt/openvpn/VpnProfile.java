// Stand-in for the outside OpenVPN client library: a VPN profile made by ConfigParser.convertProfile,
// holding its name and the remote host and port of the config it was parsed from.
package de.blinkt.openvpn;

public class VpnProfile {

    public String mName;

    private final String remoteHost;
    private final int remotePort;

    public VpnProfile(String name, String remoteHost, int remotePort) {
        this.mName = name;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
