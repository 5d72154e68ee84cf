// Stand-in for the outside Hydra VPN SDK: the backend address and carrier id given to HydraSdk.init, kept as built.
package com.anchorfree.hydrasdk.api;

public class ClientInfo {

    private final String baseUrl;
    private final String carrierId;

    private ClientInfo(Builder builder) {
        baseUrl = builder.baseUrl;
        carrierId = builder.carrierId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String baseUrl;
        private String carrierId;

        public Builder baseUrl(String value) {
            baseUrl = value;
            return this;
        }

        public Builder carrierId(String value) {
            carrierId = value;
            return this;
        }

        public ClientInfo build() {
            return new ClientInfo(this);
        }
    }
}
