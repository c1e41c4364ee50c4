// Stand-in for Mapbox core location (device): interval and priority of location updates.
package com.mapbox.android.core.location;

public class LocationEngineRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 0;

    private final long interval;
    private final int priority;

    private LocationEngineRequest(long interval, int priority) {
        this.interval = interval;
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Unlike Mapbox's builder, this one cannot set a fastest interval, maximum wait time or
     * displacement.
     */
    public static final class Builder {
        private final long interval;
        private int priority = PRIORITY_HIGH_ACCURACY;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(interval, priority);
        }
    }
}
