// Stands in for Appunta (AR library over camera and sensors; not served): a plain point.
package com.appunta.android.point.impl;

import android.location.Location;

import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;

public class SimplePoint implements Point {
    /** Half side in pixels of the square that counts as a hit. */
    private static final float HIT_SIZE = 20;
    private final int id;
    private final Location location;
    private final PointRenderer renderer;
    private String name;
    private double distance;
    private float x, y;
    private boolean selected;

    public SimplePoint(int id, Location location, PointRenderer renderer, String name) {
        this.id = id;
        this.location = location;
        this.renderer = renderer;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public Location getLocation() { return location; }
    @Override public PointRenderer getRenderer() { return renderer; }
    @Override public double getDistance() { return distance; }
    @Override public void setDistance(double distance) { this.distance = distance; }
    @Override public float getX() { return x; }
    @Override public float getY() { return y; }
    @Override public void setX(float x) { this.x = x; }
    @Override public void setY(float y) { this.y = y; }
    @Override public boolean isSelected() { return selected; }
    @Override public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public boolean isHit(float x, float y) {
        return Math.abs(x - this.x) <= HIT_SIZE && Math.abs(y - this.y) <= HIT_SIZE;
    }
}
