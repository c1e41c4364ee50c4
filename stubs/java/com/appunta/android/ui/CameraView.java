// Stands in for Appunta (AR library over camera and sensors; not served): the camera preview. No
// camera is opened, so it shows nothing.
package com.appunta.android.ui;

import android.content.Context;
import android.view.View;

public class CameraView extends View {
    public CameraView(Context context) {
        super(context);
    }

    public void stopCamera() {
    }
}
