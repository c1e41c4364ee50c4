// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: a placed icon.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol extends Annotation {
    private final LatLng latLng;
    private final String iconImage;

    Symbol(long id, SymbolOptions options) {
        super(id, options.getData());
        this.latLng = options.getLatLng();
        this.iconImage = options.getIconImage();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return iconImage;
    }
}
