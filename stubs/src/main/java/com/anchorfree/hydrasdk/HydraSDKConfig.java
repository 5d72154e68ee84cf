// Stand-in for the outside Hydra VPN SDK: the SDK settings given to HydraSdk.init, kept as built.
package com.anchorfree.hydrasdk;

public class HydraSDKConfig {

    private final boolean observeNetworkChanges;
    private final boolean captivePortal;
    private final boolean moveToIdleOnPause;

    private HydraSDKConfig(Builder builder) {
        observeNetworkChanges = builder.observeNetworkChanges;
        captivePortal = builder.captivePortal;
        moveToIdleOnPause = builder.moveToIdleOnPause;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean observeNetworkChanges;
        private boolean captivePortal;
        private boolean moveToIdleOnPause;

        public Builder observeNetworkChanges(boolean value) {
            observeNetworkChanges = value;
            return this;
        }

        public Builder captivePortal(boolean value) {
            captivePortal = value;
            return this;
        }

        public Builder moveToIdleOnPause(boolean value) {
            moveToIdleOnPause = value;
            return this;
        }

        public HydraSDKConfig build() {
            return new HydraSDKConfig(this);
        }
    }
}
