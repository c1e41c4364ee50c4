package it.drabevan.sybelix.chskel.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.point.Point;
import com.appunta.android.point.impl.SimplePoint;

import it.drabevan.sybelix.chskel.ARActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.components.ARPoint;
import it.drabevan.sybelix.grlib.model.MBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the augmented-reality and radar points from the resources, and derives their altitudes
 * and distances.
 */
public class ARDataHelper {

    /** Points nearer than this (metres) always show their detail label. */
    private static final int DETAIL_THRESH = 50;
    /** Radar range (metres) when there are no points. */
    private static final double DEFAULT_MAX_DISTANCE = 1000;

    private static Location toLocation(MBase base) {
        return LocationFactory.createLocation(base.basepoint.getLatitude(), base.basepoint.getLongitude(),
                base.basepoint.getElevation());
    }

    /**
     * Radar points, drawn by the activity's radar renderer. Items without a position are skipped.
     */
    public static List<SimplePoint> forgeARRadarItems(ARActivitySkel act, List<MBase> items) {
        final List<SimplePoint> points = new ArrayList<>();
        for (MBase base : items) {
            if (base.basepoint != null) {
                points.add(new SimplePoint(points.size(), toLocation(base), act.getRadarRenderer(), base.name));
            }
        }
        return points;
    }

    /**
     * AR points with the category icon as marker (the generic icon when it is null), each tied to
     * its resource for the detail. Items without a position are skipped.
     */
    public static List<ARPoint> forgeARItems(ARActivitySkel act, List<MBase> items, Bitmap icon) {
        final Drawable marker = icon != null ? new BitmapDrawable(act.getResources(), icon)
                : act.getResources().getDrawable(R.drawable.ic_generic);
        final List<ARPoint> points = new ArrayList<>();
        for (MBase base : items) {
            if (base.basepoint != null) {
                final ARPoint pt = new ARPoint(base.name, marker, toLocation(base), act.getArRenderer(),
                        act.getMarkerSize(), act.getMarkerTextColor(), DETAIL_THRESH);
                pt.setRelatedObject(base);
                points.add(pt);
            }
        }
        return points;
    }

    /**
     * An altitude of 0 means unknown: such points are put at the user's altitude, level with the
     * eye.
     */
    public static void correctAltitude(List<Point> points, Location user) {
        for (Point p : points) {
            if (p.getLocation().getAltitude() == 0) {
                p.getLocation().setAltitude(user.getAltitude());
            }
        }
    }

    /**
     * The mean altitude of the points, 0 when there are none.
     */
    public static double extractAverageAltitude(List<Point> points) {
        double sum = 0;
        for (Point p : points) {
            sum += p.getLocation().getAltitude();
        }
        return points.isEmpty() ? 0 : sum / points.size();
    }

    /**
     * 10% (plus 1 m) beyond the farthest point, since the views draw only points nearer than the
     * maximum; DEFAULT_MAX_DISTANCE when there are no points.
     */
    public static double extractMaxDistance(List<Point> points) {
        if (points.isEmpty()) return DEFAULT_MAX_DISTANCE;
        double max = 0;
        for (Point p : points) {
            max = Math.max(max, p.getDistance());
        }
        return max * 1.1 + 1;
    }
}
