// Stand-in for the Mapbox Maps SDK v9 (renderer): Web Mercator maths over the view's size (512 px
// tiles scaled by the screen density); before layout the screen size stands for the view's.
package com.mapbox.mapboxsdk.maps;

import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private static final double EARTH_RADIUS_M = 6378137;

    private final MapView mapView;
    private final MapboxMap map;

    Projection(MapView mapView, MapboxMap map) {
        this.mapView = mapView;
        this.map = map;
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / worldSize(map.getCameraPosition().zoom);
    }

    /**
     * Ignores tilt and fills only the bounds, while the SDK's VisibleRegion also gives the
     * farLeft, farRight, nearLeft and nearRight corner points.
     */
    public VisibleRegion getVisibleRegion() {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c.zoom);
        double cx = x(c.target.getLongitude()) * ws, cy = y(c.target.getLatitude()) * ws;
        return new VisibleRegion(LatLngBounds.from(lat((cy - height() / 2.0) / ws), lon((cx + width() / 2.0) / ws),
                lat((cy + height() / 2.0) / ws), lon((cx - width() / 2.0) / ws)));
    }

    CameraPosition cameraFor(LatLngBounds b, int[] padding, double maxZoom) {
        double dx = x(b.getLonEast()) - x(b.getLonWest()), dy = y(b.getLatSouth()) - y(b.getLatNorth());
        double w = Math.max(1, width() - padding[0] - padding[2]), h = Math.max(1, height() - padding[1] - padding[3]);
        double scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
        double zoom = Math.max(0, Math.min(maxZoom, Math.log(scale / worldSize(0)) / Math.log(2)));
        double midY = (y(b.getLatSouth()) + y(b.getLatNorth())) / 2;
        return new CameraPosition.Builder().target(new LatLng(lat(midY), (b.getLonEast() + b.getLonWest()) / 2)).zoom(zoom).build();
    }

    private double worldSize(double zoom) {
        return 512 * density().density * Math.pow(2, zoom);
    }

    private DisplayMetrics density() {
        return mapView.getResources().getDisplayMetrics();
    }

    private int width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : density().widthPixels;
    }

    private int height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : density().heightPixels;
    }

    // Mercator position as a fraction (0..1) of the world, and back.
    private static double x(double lon) {
        return (lon + 180) / 360;
    }

    private static double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    private static double lon(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
