// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: SDK options set
// before initialisation.
package com.raltatia.sdk.framework;

public final class SDKConfig {
    private final String referrer;

    private SDKConfig(String referrer) {
        this.referrer = referrer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getReferrer() {
        return referrer;
    }

    public static final class Builder {
        private String referrer;

        public Builder referrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        public SDKConfig build() {
            return new SDKConfig(referrer);
        }
    }
}
