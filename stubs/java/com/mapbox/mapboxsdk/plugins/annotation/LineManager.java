// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: places lines on a map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class LineManager extends AnnotationManager<Line, OnLineClickListener> {

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapboxMap);
    }

    public Line create(LineOptions options) {
        return add(new Line(currentId++, options));
    }
}
