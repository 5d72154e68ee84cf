// Stand-in for the outside Hydra VPN SDK: the sign-in method; only anonymous sign-in exists.
package com.anchorfree.hydrasdk.api;

public class AuthMethod {

    private AuthMethod() {
    }

    public static AuthMethod anonymous() {
        return new AuthMethod();
    }
}
