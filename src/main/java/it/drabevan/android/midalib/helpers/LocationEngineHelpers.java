/*
 * Fetches the device's last known location through Mapbox's best available location engine, in
 * three forms: blocking, as a Future, or through a callback. Each engine request is one-shot. A
 * failure is printed and turned into a null location rather than an error, so every caller must
 * handle null.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.location.Location;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineResult;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

public class LocationEngineHelpers {

    public interface LocationHelperCallback {
        void onLocation(Location lastLocation);
    }


    /**
     * Blocks the caller for at most 1500 ms. A timeout, interruption or any other exception yields
     * null, the same as an engine failure.
     */
    public static Location getLastLocation(Context ctx) {
        try { return getLastLocationFuture(ctx).get(1500, TimeUnit.MILLISECONDS); } catch (Exception e) { return null; }
    }

    public static Future<Location> getLastLocationFuture(Context ctx) {
        // Completed from the engine's callback, never exceptionally, so get() returns null on
        // failure instead of throwing.
        final CompletableFuture<Location> future = new CompletableFuture<>();
        LocationEngineProvider.getBestLocationEngine(ctx).getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override public void onSuccess(LocationEngineResult result) { future.complete(result.getLastLocation()); }
            @Override public void onFailure(Exception exception) { exception.printStackTrace(); future.complete(null); }
        });
        return future;
    }

    public static void getLastLocationAsync(Context ctx, final LocationHelperCallback callback) {
        LocationEngineProvider.getBestLocationEngine(ctx).getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override public void onSuccess(LocationEngineResult result) { callback.onLocation(result.getLastLocation()); }
            @Override public void onFailure(Exception exception) { exception.printStackTrace(); callback.onLocation(null); }
        });
    }
}
