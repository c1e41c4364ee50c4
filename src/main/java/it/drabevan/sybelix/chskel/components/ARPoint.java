/*
 * An AR point that renders either a small copy of its marker or, when selected or within
 * detailThresh of the viewer, an ARMixDrawable tag with its name and whole-number distance. Each
 * drawOnCanvas rebuilds the bounds around the point's screen position, draws, then keeps the drawn
 * marker's final bounds, which isHit tests against. The detail tag is built lazily and dropped by
 * setDistance, so its distance text is rebuilt on the next draw.
 */
package it.drabevan.sybelix.chskel.components;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.appunta.android.point.impl.SimplePoint;
import com.appunta.android.point.renderer.PointRenderer;

import org.apache.commons.lang.StringUtils;

/**
 * Simple point overrider
 */
public class ARPoint extends SimplePoint {
    private Drawable actualMarker;
    private Drawable myMarker = null;
    private Drawable myDetailMarker = null;
    private Drawable srcMarker;
    private int markerSize, markerTextColor, detailThresh;
    private static final int STR_LIMITER = 15;
    private Rect drwBounds;
    private Object relatedObject;

    public ARPoint(String name, Drawable markerDr, Location loc, PointRenderer renderer, int msize, int textClr, int thresh) {
        // The id is the hash of the full name, taken before the name is abbreviated to 15
        // characters; equal names therefore give equal ids.
        super(name.hashCode(), loc, renderer, name);
        setName(StringUtils.abbreviate(name, STR_LIMITER));
        this.srcMarker = markerDr;
        this.markerSize = msize;
        this.markerTextColor = textClr;
        this.detailThresh = thresh;
        initStandardMarker();
        drwBounds = new Rect();
        this.relatedObject = null;
    }

    protected void initStandardMarker() {
        // A new instance from the constant state, so setting its bounds does not move srcMarker.
        myMarker = srcMarker.getConstantState().newDrawable();
    }

    protected Rect getSelectedBounds() {
        // Both rectangles put the marker's bottom center on the point; with markerSize 100 the
        // selected box is (-50,-100,50,0) and the standard one is (-30,-60,30,0).
        return new Rect(-Math.round(markerSize * 0.5f), -markerSize, Math.round(markerSize * 0.5f), 0);
    }

    protected Rect getStandardBounds() {
        return new Rect(-Math.round(markerSize * 0.3f), -Math.round(markerSize * 0.6f), Math.round(markerSize * 0.3f), 0);
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return this.relatedObject;
    }

    public void drawOnCanvas(Canvas c) {
        // Get current bounds
        if (isSelected()) {
            drwBounds.set(getSelectedBounds());
            if (myDetailMarker == null)
                myDetailMarker = new ARMixDrawable(getName() + "\n( " + ((int) getDistance()) + " m. )", markerTextColor, srcMarker, false);
            actualMarker = myDetailMarker;
        }
        else {
            drwBounds.set(getStandardBounds());
            actualMarker = myMarker;
        }

        // Offset
        drwBounds.offset((int) getX(), (int) getY());
        actualMarker.setBounds(drwBounds);

        // Draw marker
        actualMarker.draw(c);
        // For the detail tag, draw has widened its bounds to include the text box, so hit tests
        // also cover the label.
        drwBounds = actualMarker.copyBounds();
    }

    @Override
    public void setDistance(double distance) {
        super.setDistance(distance);

        // Drop detailed marker so it is rebuilt with the new distance
        myDetailMarker = null;
    }

    @Override
    public boolean isHit(float x, float y) {
        return drwBounds.contains((int) x, (int) y);
    }

    @Override
    public boolean isSelected() {
        // Points close enough count as selected, so they always get the detail tag.
        return super.isSelected() || isInDetailView();
    }

    private boolean isInDetailView() {
        return getDistance() <= detailThresh;
    }
}
