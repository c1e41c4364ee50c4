// Stand-in for Mapbox core location (device): one location answer of the engine.
package com.mapbox.android.core.location;

import android.location.Location;

public final class LocationEngineResult {
    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(location);
    }

    /** May be null. */
    public Location getLastLocation() {
        return location;
    }
}
