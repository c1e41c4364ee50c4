// Stands in for Appunta (AR library over camera and sensors; not served): builds Locations.
package com.appunta.android.location;

import android.location.Location;

public class LocationFactory {
    public static Location createLocation(double lat, double lon) {
        Location loc = new Location("appunta");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public static Location createLocation(double lat, double lon, double alt) {
        Location loc = createLocation(lat, lon);
        loc.setAltitude(alt);
        return loc;
    }
}
