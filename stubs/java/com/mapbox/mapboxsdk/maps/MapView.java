// Stand-in for the Mapbox Maps SDK v9 (renderer): a plain FrameLayout that draws no map. It holds
// one MapboxMap (ready at once) and its camera-change listeners. Tests find it in the view tree and
// reach the map with getMapAsync, which answers synchronously.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap map;
    private final List<OnCameraDidChangeListener> cameraListeners = new ArrayList<>();
    boolean destroyed;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        map = new MapboxMap(this, options);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (!destroyed)
            callback.onMapReady(map);
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraListeners.add(listener);
    }

    void onCameraDidChange() {
        for (OnCameraDidChangeListener l : new ArrayList<>(cameraListeners))
            l.onCameraDidChange(false);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        cameraListeners.clear();
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }
}
