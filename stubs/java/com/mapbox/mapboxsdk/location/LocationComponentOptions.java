// Stand-in for the Mapbox Maps SDK v9 (renderer): how the user location is drawn. Nothing is drawn
// here, so the builder only chains.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder bearingTintColor(Integer color) {
            return this;
        }

        public Builder backgroundTintColor(Integer color) {
            return this;
        }

        public Builder foregroundTintColor(Integer color) {
            return this;
        }

        public Builder accuracyColor(int color) {
            return this;
        }

        public Builder backgroundDrawable(int drawableRes) {
            return this;
        }

        public Builder gpsDrawable(int drawableRes) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
