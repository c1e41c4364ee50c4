// Stand-in for the Mapbox Maps SDK v9 (renderer): what the location component is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    final Context context;

    private LocationComponentActivationOptions(Context context) {
        this.context = context;
    }

    /**
     * Drops the style here, and the builder drops any LocationComponentOptions, while the SDK's
     * activation options keep both for the component.
     */
    public static Builder builder(Context context, Style style) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(context);
        }
    }
}
