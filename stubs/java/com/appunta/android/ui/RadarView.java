// Stands in for Appunta (AR library over camera and sensors; not served): the points seen from
// above, the user at the centre and maxDistance at the edge, turned with the phone's azimuth.
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.appunta.android.point.Point;

public class RadarView extends AppuntaView {
    private Drawable rotableBackground;

    public RadarView(Context context) {
        super(context);
    }

    /** A drawable drawn under the points and turned against the azimuth. */
    public void setRotableBackground(int resId) {
        rotableBackground = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    protected void preRender(Canvas canvas) {
        if (rotableBackground == null) return;
        canvas.save();
        canvas.rotate(-getAzimuth(), getWidth() / 2f, getHeight() / 2f);
        rotableBackground.setBounds(0, 0, getWidth(), getHeight());
        rotableBackground.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void calculatePointCoordinates(Point point) {
        double angle = Math.toRadians(getLocation().bearingTo(point.getLocation()) - getAzimuth());
        double r = point.getDistance() / getMaxDistance() * Math.min(getWidth(), getHeight()) / 2;
        point.setX((float) (getWidth() / 2f + Math.sin(angle) * r));
        point.setY((float) (getHeight() / 2f - Math.cos(angle) * r));
    }
}
