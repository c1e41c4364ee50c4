// Stand-in for the Mapbox Maps SDK v9 (renderer): a north/east/south/west box (no antimeridian
// wrapping).
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    /**
     * Takes the four values with no checks, while the SDK's from throws IllegalArgumentException
     * for a NaN value or a latitude outside -90..90.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public double getLatitudeSpan() {
        return Math.abs(latNorth - latSouth);
    }

    public double getLongitudeSpan() {
        return Math.abs(lonEast - lonWest);
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    /** Edges count as inside. */
    public boolean contains(LatLng latLng) {
        double lat = latLng.getLatitude(), lon = latLng.getLongitude();
        return lat <= latNorth && lat >= latSouth && lon <= lonEast && lon >= lonWest;
    }

    public LatLngBounds include(LatLng latLng) {
        return new LatLngBounds(Math.max(latNorth, latLng.getLatitude()), Math.max(lonEast, latLng.getLongitude()),
                Math.min(latSouth, latLng.getLatitude()), Math.min(lonWest, latLng.getLongitude()));
    }

    public LatLngBounds union(LatLngBounds b) {
        return new LatLngBounds(Math.max(latNorth, b.latNorth), Math.max(lonEast, b.lonEast),
                Math.min(latSouth, b.latSouth), Math.min(lonWest, b.lonWest));
    }

    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder {
        private final List<LatLng> latLngs = new ArrayList<>();

        public Builder include(LatLng latLng) {
            latLngs.add(latLng);
            return this;
        }

        public Builder includes(List<LatLng> list) {
            latLngs.addAll(list);
            return this;
        }

        /** Throws InvalidLatLngBoundsException for fewer than 2 points. */
        public LatLngBounds build() {
            if (latLngs.size() < 2)
                throw new InvalidLatLngBoundsException(latLngs.size());
            LatLng first = latLngs.get(0);
            LatLngBounds b = new LatLngBounds(first.getLatitude(), first.getLongitude(), first.getLatitude(), first.getLongitude());
            for (LatLng l : latLngs)
                b = b.include(l);
            return b;
        }
    }
}
