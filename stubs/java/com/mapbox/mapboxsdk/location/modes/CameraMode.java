// Stand-in for the Mapbox Maps SDK v9 (renderer): how the camera follows the user location.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    public static final int TRACKING_GPS = 0x00000022;
}
