// Stand-in for the Mapbox Maps SDK v9 (renderer): where the map camera looks.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Keeps no bearing, unlike the SDK's CameraPosition, whose fields, builder and toString also carry
 * a bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;

    private CameraPosition(LatLng target, double zoom, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Tilt:" + tilt;
    }

    /** Unset fields stay target=null, zoom=-1, tilt=-1. */
    public static final class Builder {
        private LatLng target = null;
        private double zoom = -1;
        private double tilt = -1;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
