package it.drabevan.android.midalib.mapbox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.drabevan.sybelix.grlib.GPInterface;

/** A route's GPX as the app reads it (GPInterface.parseTrackGPX): one line per trkseg, elevations, refusals. */
@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {

    @Test
    public void segmentsOfAllTracksWithTruncatedOrInvalidElevation() {
        // A byte order mark, metadata, a waypoint and elements the parser does not know are passed over.
        List<List<MyLatLng>> segs = GPInterface.parseTrackGPX("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\"><metadata><name>Colli</name><time>2020-05-01</time></metadata>"
                + "<wpt lat=\"45.30\" lon=\"11.70\"><ele>401.5</ele><name>Fonte</name></wpt>"
                + "<trk><name>Tappa</name><trkseg><trkpt lat=\"45.1\" lon=\"11.1\"><ele>12.9</ele><time>t</time></trkpt>"
                + "<trkpt lat=\"45.2\" lon=\"11.2\"/></trkseg><trkseg><trkpt lat=\"45.3\" lon=\"11.3\"><ele>-3.7</ele></trkpt></trkseg></trk>"
                + "<trk><trkseg><trkpt lat=\"45.4\" lon=\"11.4\"><extensions><hr>90</hr></extensions></trkpt></trkseg></trk></gpx>");
        assertEquals(asList(asList("45.1 11.1 12.0", "45.2 11.2 -999.0"), asList("45.3 11.3 -3.0"), asList("45.4 11.4 -999.0")),
                texts(segs));
    }

    @Test
    public void malformedDocumentsAreRefused() {
        assertNull(GPInterface.parseTrackGPX("<kml><trk/></kml>"));
        // a waypoint without its position spoils the whole document, tracks included
        assertNull(GPInterface.parseTrackGPX("<gpx><wpt lon=\"11.7\"/><trk><trkseg><trkpt lat=\"45.1\" lon=\"11.1\"/></trkseg></trk></gpx>"));
    }

    private static List<List<String>> texts(List<List<MyLatLng>> segs) {
        List<List<String>> out = new ArrayList<>();
        for (List<MyLatLng> seg : segs) {
            List<String> pts = new ArrayList<>();
            for (MyLatLng p : seg) pts.add(p.getLatitude() + " " + p.getLongitude() + " " + p.getElevation());
            out.add(pts);
        }
        return out;
    }
}
