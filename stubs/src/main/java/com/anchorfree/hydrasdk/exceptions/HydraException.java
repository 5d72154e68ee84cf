// Stand-in for the outside Hydra VPN SDK: the base of the errors the SDK reports.
package com.anchorfree.hydrasdk.exceptions;

public class HydraException extends Exception {

    public HydraException(String message) {
        super(message);
    }
}
