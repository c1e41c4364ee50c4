// Stand-in for the Mapbox Maps SDK v9 (renderer): map view options. Only the start camera is kept;
// gesture and attribution settings have nothing to act on here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {
    CameraPosition camera;

    public static MapboxMapOptions createFromAttributes(Context context) {
        return new MapboxMapOptions();
    }

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.camera = cameraPosition;
        return this;
    }

    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions attributionGravity(int gravity) {
        return this;
    }

    public MapboxMapOptions attributionTintColor(int tintColor) {
        return this;
    }

    public MapboxMapOptions attributionMargins(int[] margins) {
        return this;
    }
}
