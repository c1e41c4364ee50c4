package it.drabevan.sybelix.chskel.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.point.Point;
import com.appunta.android.point.impl.SimplePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The AR view's altitudes (unknown = 0) and the radar's range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ARDataHelperTest {

    private static Point point(double altitude, double distance) {
        Point p = new SimplePoint(0, LocationFactory.createLocation(45.3, 11.7, altitude), null, "p");
        p.setDistance(distance);
        return p;
    }

    @Test
    public void altitudesAndDistances() {
        Point unknown = point(0, 100), known = point(300, 500);
        List<Point> points = Arrays.asList(unknown, known);
        Location user = LocationFactory.createLocation(45.31, 11.7, 120);

        // points of unknown altitude are put level with the user, the others keep theirs
        ARDataHelper.correctAltitude(points, user);
        assertEquals(120, unknown.getLocation().getAltitude(), 0);
        assertEquals(300, known.getLocation().getAltitude(), 0);
        assertEquals(210, ARDataHelper.extractAverageAltitude(points), 1e-9);
        assertEquals(0, ARDataHelper.extractAverageAltitude(new ArrayList<>()), 0);

        // the radar reaches past its farthest point, so that every point is drawn
        assertEquals(551, ARDataHelper.extractMaxDistance(points), 1e-9);
        assertEquals(1000, ARDataHelper.extractMaxDistance(new ArrayList<>()), 0);
    }
}
