// Stand-in for the Mapbox Maps SDK v9 (renderer): the user-location component. It keeps its modes,
// request and engine (the default engine, from activation on); it draws nothing and does not move
// the camera.
package com.mapbox.mapboxsdk.location;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;

public final class LocationComponent {
    private LocationEngine locationEngine;
    private LocationEngineRequest request;
    private boolean enabled;
    private int renderMode;
    private int cameraMode;

    public LocationComponent() {
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        if (locationEngine == null)
            locationEngine = LocationEngineProvider.getBestLocationEngine(options.context);
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setLocationEngineRequest(LocationEngineRequest request) {
        this.request = request;
    }

    public LocationEngineRequest getLocationEngineRequest() {
        return request;
    }

    /** Null until activated. */
    public LocationEngine getLocationEngine() {
        return locationEngine;
    }
}
