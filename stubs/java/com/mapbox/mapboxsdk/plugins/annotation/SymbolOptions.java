// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: what a symbol to place looks
// like.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private JsonElement data;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public String getIconImage() {
        return iconImage;
    }

    public SymbolOptions withData(JsonElement data) {
        this.data = data;
        return this;
    }

    public JsonElement getData() {
        return data;
    }
}
