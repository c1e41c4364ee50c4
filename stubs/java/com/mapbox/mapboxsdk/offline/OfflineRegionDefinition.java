// Stand-in for the Mapbox Maps SDK v9 (renderer): what an offline region covers.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();
}
