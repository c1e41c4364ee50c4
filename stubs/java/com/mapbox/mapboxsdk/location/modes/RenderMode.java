// Stand-in for the Mapbox Maps SDK v9 (renderer): how the user location is drawn.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int GPS = 0x00000008;
}
