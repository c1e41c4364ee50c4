/*
 * Serializable point holding latitude, longitude and elevation that converts to and from Mapbox
 * LatLng and Android Location. getLatLng builds a new LatLng on each call, and distanceTo and the
 * list conversions work through it. castHalfLatLng thins long routes to every second or third
 * point depending on size, keeping the first and last point of a non-empty list.
 */
package it.drabevan.android.midalib.mapbox;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyLatLng implements Serializable {
    protected double latitude;
    protected double longitude;
    protected double elevation;

    /**
     * A null location gives the point (0, 0) with elevation 0 instead of throwing.
     */
    public MyLatLng(Location location) {
        if (location!=null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.elevation = location.getAltitude();
        } else {
            this.latitude = 0;
            this.longitude = 0;
            this.elevation = 0;
        }
    }

    public MyLatLng(LatLng latLng) {
        this.latitude = latLng.getLatitude();
        this.longitude = latLng.getLongitude();
        this.elevation = latLng.getAltitude();
    }

    /**
     * Elevation defaults to 0.0.
     */
    public MyLatLng(double latitude,double longitude) {
        this(latitude,longitude,0.0);
    }

    public MyLatLng(double latitude,double longitude,double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getElevation() { return elevation; }

    public double distanceTo(MyLatLng locationBTo) {
        // Distance comes from Mapbox LatLng.distanceTo on freshly built LatLng copies.
        return this.getLatLng().distanceTo(locationBTo.getLatLng());
    }

    public LatLng getLatLng() {
        return new LatLng(latitude,longitude, elevation);
    }

    public String toPrettyDegreeString() {
        // Prints six decimals with at least five characters per value, in the default locale, for
        // example 45.123456 , 9.000000.
        return String.format("%1$5f , %2$5f",latitude,longitude);
    }

    public static List<LatLng> castLatLng(List<MyLatLng> myLatLngs) {
        List<LatLng> latLngs=new ArrayList<>();
        for (MyLatLng otherPoint: myLatLngs) {
            latLngs.add(otherPoint.getLatLng());
        }
        return latLngs;
    }

    public static List<LatLng> castHalfLatLng(List<MyLatLng> myLatLngs) {
        // A 400-point route gets step 2, keeping indices 0 to 398; since 399 % 2 is 1, the last
        // point 399 is then appended. A 1000-point route gets step 3, and index 999 is reached by
        // the loop itself.
        int factorSize=getReduceFactor(myLatLngs.size());

        List<LatLng> latLngs=new ArrayList<>();
        for (int i=0;i<myLatLngs.size();i+=factorSize) {
            latLngs.add(myLatLngs.get(i).getLatLng());
        }

        // Add the last point if the loop did not reach it
        if (((myLatLngs.size()-1) % factorSize)!=0)
            latLngs.add(myLatLngs.get(myLatLngs.size()-1).getLatLng());

        return latLngs;
    }

    private static int getReduceFactor(int routeSize) {
        // Routes over 900 points keep every third point, 301 to 900 every second, and up to 300
        // every point, so an empty list returns an empty list.
        if (routeSize > 900) {
            return 3;
        } else if (routeSize > 300) {
            return 2;
        } else {
            return 1;
        }
    }

}
