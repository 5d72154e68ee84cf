// Stand-in for the outside Hydra VPN SDK: the VPN notification's title and channel given to HydraSdk.init,
// kept as built.
package com.anchorfree.hydrasdk.vpnservice.connectivity;

public class NotificationConfig {

    private final String title;
    private final String channelId;

    private NotificationConfig(Builder builder) {
        title = builder.title;
        channelId = builder.channelId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String title;
        private String channelId;

        public Builder title(String value) {
            title = value;
            return this;
        }

        public Builder channelId(String value) {
            channelId = value;
            return this;
        }

        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
