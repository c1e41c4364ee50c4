// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: a placed polyline.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Line extends Annotation {
    private final List<LatLng> latLngs;

    Line(long id, LineOptions options) {
        super(id, null);
        this.latLngs = options.getLatLngs();
    }

    public List<LatLng> getLatLngs() {
        return latLngs;
    }
}
