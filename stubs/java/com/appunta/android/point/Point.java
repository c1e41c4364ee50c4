// Stands in for Appunta (AR library over camera and sensors; not served): a point of interest.
package com.appunta.android.point;

import android.location.Location;

import com.appunta.android.point.renderer.PointRenderer;

public interface Point {
    Location getLocation();
    PointRenderer getRenderer();
    /** Distance from the user in metres, set by the views. */
    double getDistance();
    void setDistance(double distance);
    /** Screen position, set by the views before drawing. */
    float getX();
    float getY();
    void setX(float x);
    void setY(float y);
    boolean isSelected();
    void setSelected(boolean selected);
    /** true if the screen position (x, y) touches the drawn point. */
    boolean isHit(float x, float y);
}
