// Stands in for Appunta (AR library over camera and sensors; not served): the points in front of
// the camera, placed by bearing (x) and elevation angle (y) against the phone's orientation.
package com.appunta.android.ui;

import android.content.Context;
import android.location.Location;

import com.appunta.android.point.Point;

public class EyeView extends AppuntaView {
    /** Field of view in degrees across the width and the height. */
    private static final float H_FOV = 60, V_FOV = 45;
    private int phoneRotation;

    public EyeView(Context context) {
        super(context);
    }

    /** A Surface.ROTATION_* value, each step turning the view 90 degrees. */
    public void setPhoneRotation(int phoneRotation) {
        this.phoneRotation = phoneRotation;
    }

    @Override
    protected void calculatePointCoordinates(Point point) {
        Location user = getLocation();
        Location loc = point.getLocation();
        float pitch = getOrientation() == null ? 0 : getOrientation().getPitch();
        float rel = user.bearingTo(loc) - getAzimuth() - phoneRotation * 90;
        rel = ((rel % 360) + 540) % 360 - 180;
        double elev = Math.toDegrees(Math.atan2(loc.getAltitude() - user.getAltitude(), point.getDistance()));
        point.setX(getWidth() / 2f + rel / H_FOV * getWidth());
        point.setY((float) (getHeight() / 2f - (elev - pitch) / V_FOV * getHeight()));
    }
}
