// Stand-in for the Mapbox Maps SDK v9 (renderer): an offline region as a box of tiles.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final LatLngBounds bounds;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }
}
