// Stands in for Appunta (AR library over camera and sensors; not served): the sensor reader. The
// sensors are not read, so the listener is never called.
package com.appunta.android.orientation;

import android.app.Activity;

public class OrientationManager {
    public enum AxisMode { MODE_AR }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(Orientation orientation);
    }

    public OrientationManager(Activity activity, AxisMode mode, OnOrientationChangedListener listener) {
    }

    public void startSensor() {
    }

    public void stopSensor() {
    }

    /** The display rotation, one of Surface.ROTATION_0..ROTATION_270. */
    public static int getPhoneRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }
}
