// Stand-in for the outside Hydra VPN SDK: an error answered by the backend, named by its content
// (for example "NOT_AUTHORIZED").
package com.anchorfree.hydrasdk.exceptions;

public class ApiHydraException extends HydraException {

    private final String content;

    public ApiHydraException(String content) {
        super(content);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
