// Stand-in for the outside Hydra VPN SDK: the states of the Hydra VPN.
package com.anchorfree.hydrasdk.vpnservice;

public enum VPNState {
    IDLE,
    CONNECTING_CREDENTIALS,
    CONNECTING_PERMISSIONS,
    CONNECTING_VPN,
    CONNECTED
}
