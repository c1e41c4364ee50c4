package it.drabevan.android.midalib.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The areas that maps frame and offline maps download around routes. */
public class BBoxHelperTest {

    private static void assertBox(double n, double e, double s, double w, LatLngBounds b) {
        assertEquals(n, b.getLatNorth(), 1e-9);
        assertEquals(e, b.getLonEast(), 1e-9);
        assertEquals(s, b.getLatSouth(), 1e-9);
        assertEquals(w, b.getLonWest(), 1e-9);
    }

    @Test
    public void routeAreas() {
        // one point gets a box 0.01 degrees each way; several lines merge into one box
        List<MyLatLng> single = Collections.singletonList(new MyLatLng(45.3, 11.7));
        assertBox(45.31, 11.71, 45.29, 11.69, BBoxHelper.mergeBBoxMy(Collections.singletonList(single)));
        List<MyLatLng> a = Arrays.asList(new MyLatLng(45.30, 11.70), new MyLatLng(45.32, 11.66));
        List<MyLatLng> b = Arrays.asList(new MyLatLng(45.34, 11.72), new MyLatLng(45.33, 11.71));
        LatLngBounds both = BBoxHelper.mergeBBoxMy(Arrays.asList(a, b));
        assertBox(45.34, 11.72, 45.30, 11.66, both);
        assertNull(BBoxHelper.mergeBBoxMy(null));
        assertNull(BBoxHelper.mergeBBoxMy(new ArrayList<>()));

        // grown by span * (factor - 1) on every side
        assertBox(45.42, 11.84, 45.22, 11.54, BBoxHelper.increaseBBox(both, 3.0f));
        assertEquals(90, BBoxHelper.increaseBBox(LatLngBounds.from(89, 1, 80, 0), 2f).getLatNorth(), 0);
    }
}
