/*
 * Checks that MapData.area grows to cover every marker and line added.
 */
package it.drabevan.android.midalib.mapbox;

import static org.junit.Assert.assertEquals;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The area a map frames grows with every line and marker added. */
public class MapDataTest {

    @Test
    public void areaCoversAllContent() {
        MapData data = new MapData();
        data.addArea(new LatLng(45.30, 11.70));   // a lone marker: 0.01 degrees around it
        data.addArea(Arrays.asList(new LatLng(45.33, 11.65), new LatLng(45.35, 11.68)));
        data.addArea(new LatLng(45.28, 11.75));
        data.addArea(Collections.singletonList(new LatLng(45.40, 11.70)));
        // Expected edges: west 11.65 comes from the line, south 45.28 and east 11.75 from the
        // third marker taken exactly, and north 45.41 from the one-point list plus 0.01. The first
        // marker's 0.01 box falls inside these.
        LatLngBounds area = data.area();
        assertEquals(45.41, area.getLatNorth(), 1e-9);
        assertEquals(45.28, area.getLatSouth(), 1e-9);
        assertEquals(11.75, area.getLonEast(), 1e-9);
        assertEquals(11.65, area.getLonWest(), 1e-9);
    }
}
