// Stand-in for Mapbox core location (device): gives an engine that answers from Android's
// LocationManager (last known GPS/network fix, and its updates).
package com.mapbox.android.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class LocationEngineProvider {

    private LocationEngineProvider() {
    }

    public static LocationEngine getBestLocationEngine(Context context) {
        return new AndroidEngine((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static class AndroidEngine implements LocationEngine {
        private final LocationManager manager;
        private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();

        AndroidEngine(LocationManager manager) {
            this.manager = manager;
        }

        /** Answers at once on the calling thread with the newest GPS or network fix. */
        @Override
        public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = manager.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime()))
                        best = l;
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: try the next one
                }
            }
            if (best != null)
                callback.onSuccess(LocationEngineResult.create(best));
            else
                callback.onFailure(new Exception("Last location unavailable"));
        }

        /** GPS updates for high accuracy (or no request), network ones otherwise; every 1 s without a request. */
        @Override
        public synchronized void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
            LocationListener listener = listeners.get(callback);
            if (listener == null) {
                listener = location -> callback.onSuccess(LocationEngineResult.create(location));
                listeners.put(callback, listener);
            }
            String provider = request == null || request.getPriority() == LocationEngineRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager.requestLocationUpdates(provider, request != null ? request.getInterval() : 1000L, 0f, listener, looper);
        }

        @Override
        public synchronized void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null)
                manager.removeUpdates(listener);
        }
    }
}
