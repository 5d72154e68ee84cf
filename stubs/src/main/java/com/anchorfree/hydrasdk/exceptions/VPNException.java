// Stand-in for the outside Hydra VPN SDK: an error of the VPN service, named by its code.
package com.anchorfree.hydrasdk.exceptions;

public class VPNException extends HydraException {

    private final int code;

    public VPNException(int code) {
        super("VPN error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
