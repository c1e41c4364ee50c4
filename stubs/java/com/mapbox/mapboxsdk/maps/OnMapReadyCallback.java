// Stand-in for the Mapbox Maps SDK v9 (renderer): called once the map can be used.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
