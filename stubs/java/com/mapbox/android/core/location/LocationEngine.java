// Stand-in for Mapbox core location (device): the location engine interface.
package com.mapbox.android.core.location;

import android.os.Looper;

/**
 * Unlike Mapbox's interface, this one has no PendingIntent overloads for requesting or removing
 * updates.
 */
public interface LocationEngine {
    void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) throws SecurityException;

    void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback,
                                Looper looper) throws SecurityException;

    void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback);
}
