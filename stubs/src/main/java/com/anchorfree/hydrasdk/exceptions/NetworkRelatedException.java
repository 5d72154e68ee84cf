// Stand-in for the outside Hydra VPN SDK: an error caused by the network.
package com.anchorfree.hydrasdk.exceptions;

public class NetworkRelatedException extends HydraException {

    public NetworkRelatedException(String message) {
        super(message);
    }
}
