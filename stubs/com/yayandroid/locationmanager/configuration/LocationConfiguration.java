// Small replacement for yayandroid's LocationManager library (not served by Maven Central): how
// locations are got (providers used, single fix or continuous tracking).
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    private final boolean keepTracking;
    private final DefaultProviderConfiguration defaultProviderConfiguration;

    private LocationConfiguration(Builder builder) {
        keepTracking = builder.keepTracking;
        // Without useDefaultProviders, this stub falls back to an empty provider configuration
        // with no wait periods and a zero interval. A GPS request made with it therefore never
        // times out.
        defaultProviderConfiguration = builder.defaultProviderConfiguration != null
                ? builder.defaultProviderConfiguration
                : new DefaultProviderConfiguration.Builder().build();
    }

    public boolean keepTracking() {
        return keepTracking;
    }

    public DefaultProviderConfiguration defaultProviderConfiguration() {
        return defaultProviderConfiguration;
    }

    public static class Builder {
        private boolean keepTracking;
        private DefaultProviderConfiguration defaultProviderConfiguration;

        public Builder keepTracking(boolean keepTracking) {
            this.keepTracking = keepTracking;
            return this;
        }

        public Builder useDefaultProviders(DefaultProviderConfiguration configuration) {
            this.defaultProviderConfiguration = configuration;
            return this;
        }

        public LocationConfiguration build() {
            return new LocationConfiguration(this);
        }
    }
}
