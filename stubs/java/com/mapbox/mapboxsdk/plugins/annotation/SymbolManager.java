// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: places symbols on a map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class SymbolManager extends AnnotationManager<Symbol, OnSymbolClickListener> {

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapboxMap);
    }

    public Symbol create(SymbolOptions options) {
        return add(new Symbol(currentId++, options));
    }
}
