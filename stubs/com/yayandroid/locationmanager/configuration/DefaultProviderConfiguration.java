// Small replacement for yayandroid's LocationManager library (not served by Maven Central): the
// settings for getting locations from the platform's location providers.
package com.yayandroid.locationmanager.configuration;

import java.util.HashMap;
import java.util.Map;

public class DefaultProviderConfiguration {
    /** Provider type that setWaitPeriod is given for the GPS provider. */
    public static final int PROVIDER_GPS = 2;

    private final long requiredTimeInterval;
    private final Map<Integer, Long> waitPeriods;

    private DefaultProviderConfiguration(Builder builder) {
        requiredTimeInterval = builder.requiredTimeInterval;
        waitPeriods = new HashMap<>(builder.waitPeriods);
    }

    public long requiredTimeInterval() {
        return requiredTimeInterval;
    }

    /** How long to wait for a first fix from the provider type, 0 when no limit was set. */
    public long waitPeriod(int providerType) {
        Long period = waitPeriods.get(providerType);
        return period == null ? 0 : period;
    }

    public static class Builder {
        private long requiredTimeInterval;
        private final Map<Integer, Long> waitPeriods = new HashMap<>();

        public Builder requiredTimeInterval(long millis) {
            requiredTimeInterval = millis;
            return this;
        }

        public Builder setWaitPeriod(int providerType, long millis) {
            waitPeriods.put(providerType, millis);
            return this;
        }

        public DefaultProviderConfiguration build() {
            return new DefaultProviderConfiguration(this);
        }
    }
}
