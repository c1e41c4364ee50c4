// Stands in for Appunta (AR library over camera and sensors; not served): the phone's orientation.
package com.appunta.android.orientation;

public class Orientation {
    /** Degrees: azimuth clockwise from north, pitch up from the horizon, roll. */
    private final float azimuth, pitch, roll;

    public Orientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getAzimuth() { return azimuth; }
    public float getPitch() { return pitch; }
    public float getRoll() { return roll; }
}
