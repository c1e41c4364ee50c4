// Stands in for Appunta (AR library over camera and sensors; not served): draws one point.
package com.appunta.android.point.renderer;

import android.graphics.Canvas;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

public interface PointRenderer {
    void drawPoint(Point point, Canvas canvas, Orientation orientation);
}
