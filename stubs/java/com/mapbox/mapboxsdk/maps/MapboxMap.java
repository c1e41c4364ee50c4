// Stand-in for the Mapbox Maps SDK v9 (renderer): the map model. It keeps the camera, the style,
// the location component and the annotation managers made on it, and calls camera listeners back
// on every camera change. It starts at the options' camera, or at (0, 0) zoom 0.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<Object> annotationManagers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).tilt(0).build();
    private Style style;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
        if (options != null && options.camera != null)
            setCameraPosition(options.camera);
    }

    /** Never null, with a non-null target. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Fields left unset in the position (null target, negative zoom or tilt) keep their current value. */
    public void setCameraPosition(CameraPosition p) {
        camera = new CameraPosition.Builder()
                .target(p.target != null ? p.target : camera.target)
                .zoom(p.zoom >= 0 ? Math.min(p.zoom, MAX_ZOOM) : camera.zoom)
                .tilt(p.tilt >= 0 ? p.tilt : camera.tilt)
                .build();
        mapView.onCameraDidChange();
        for (OnCameraIdleListener l : new ArrayList<>(idleListeners))
            l.onCameraIdle();
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return projection.cameraFor(bounds, padding, MAX_ZOOM);
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.remove(listener);
    }

    /** The style loads on the next main-looper turn, unless the view is destroyed before. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mapView.destroyed)
                return;
            style = new Style(uri);
            callback.onStyleLoaded(style);
        });
    }

    public Style getStyle() {
        return style;
    }

    /**
     * Stand-in only (not in the real SDK): the live list of the annotation managers (SymbolManager,
     * LineManager) made on this map, so tests can read what is placed and tap it.
     */
    public List<Object> getAnnotationManagers() {
        return annotationManagers;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
