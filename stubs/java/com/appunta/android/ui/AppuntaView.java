// Stands in for Appunta (AR library over camera and sensors; not served): a view that draws the
// points nearer than maxDistance, each through its renderer, and reports taps on them.
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

import java.util.ArrayList;
import java.util.List;

public abstract class AppuntaView extends View {
    public interface OnPointPressedListener {
        void onPointPressed(Point point);
    }

    private List<? extends Point> points;
    private final List<Point> drawnPoints = new ArrayList<>();
    private Location location;
    private double maxDistance = Double.MAX_VALUE;
    private Orientation orientation;
    private OnPointPressedListener onPointPressedListener;

    public AppuntaView(Context context) {
        super(context);
    }

    /** Sets x/y of a point that is about to be drawn. */
    protected abstract void calculatePointCoordinates(Point point);

    /** Draws under the points. */
    protected void preRender(Canvas canvas) {
    }

    public void setPoints(List<? extends Point> points) {
        this.points = points;
        invalidate();
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public Location getLocation() { return location; }

    /** Sets the user's location and each point's distance from it in metres. */
    public void setPosition(Location location) {
        this.location = location;
        if (points != null) {
            for (Point p : points) {
                p.setDistance(location.distanceTo(p.getLocation()));
            }
        }
        invalidate();
    }

    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
        invalidate();
    }

    public double getMaxDistance() { return maxDistance; }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public Orientation getOrientation() { return orientation; }

    /** Azimuth in degrees, 0 (north) before any orientation arrives. */
    protected float getAzimuth() {
        return orientation == null ? 0 : orientation.getAzimuth();
    }

    public void setOnPointPressedListener(OnPointPressedListener listener) {
        this.onPointPressedListener = listener;
    }

    public void startView() {
        invalidate();
    }

    public void stopView() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawnPoints.clear();
        preRender(canvas);
        if (points == null || location == null) return;
        for (Point p : points) {
            if (p.getDistance() < maxDistance) {
                calculatePointCoordinates(p);
                p.getRenderer().drawPoint(p, canvas, orientation);
                drawnPoints.add(p);
            }
        }
    }

    /** A tap (down then up) on a drawn point calls the listener with the topmost point hit. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onPointPressedListener != null) {
            for (int i = drawnPoints.size() - 1; i >= 0; i--) {
                Point p = drawnPoints.get(i);
                if (p.isHit(event.getX(), event.getY())) {
                    onPointPressedListener.onPointPressed(p);
                    invalidate();
                    break;
                }
            }
        }
        return true;
    }
}
