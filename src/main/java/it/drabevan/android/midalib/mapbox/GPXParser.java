/*
 * Reads a GPX document into two public lists: waypoints with optional elevation and name, and
 * track points grouped by segment. parse(InputStream) wraps the stream in a reader, and the
 * private parse sets up a pull parser without namespace processing, moves to the root tag and
 * hands it to parseGPX, closing the reader whether parsing ends or throws. Each read method
 * requires the parser to sit on its own start tag and consumes up to the matching end tag, which
 * keeps the nested readers in step; unrecognised elements are skipped whole with their children.
 * Results accumulate across calls on one instance, since the lists are never cleared.
 */
package it.drabevan.android.midalib.mapbox;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {
    /**
     * Elevation given to points that have no ele child, stored as the point's elevation.
     */
    public static final int INVALID_ELEVATION=-999;

    public static class Waypoint implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized waypoints readable across compatible changes
         * to the class.
         */
        private static final long serialVersionUID = -7164011927267467795L;

        public MyLatLng point;
        public String description;
        public Waypoint() {}
    }


    /**
     * A null namespace makes require match the tag name in any namespace.
     */
    private static final String ns = null;

    /**
     * Each inner list is one trkseg; segments from every trk element are appended to one flat
     * list, so track boundaries are not kept.
     */
    public final List<List<MyLatLng>> trackPoints=new ArrayList<>();
    public final List<Waypoint> wayPoints=new ArrayList<>();

    /**
     * Concatenates all segments in order into one route; a null input gives an empty list.
     */
    public static List<MyLatLng> mergeTracks(List<List<MyLatLng>> trackPoints) {
        List<MyLatLng> mergedRoute=new ArrayList<>();
        if (trackPoints != null) {
            for (List<MyLatLng> trackSeg : trackPoints) {
                mergedRoute.addAll(trackSeg);
            }
        }
        return mergedRoute;
    }

    public void parse(InputStream inFile) throws XmlPullParserException, IOException {
        // On newer Android versions, strip a leading byte order mark before parsing
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // InputStreamReader decodes with the platform default charset, so an encoding declared
            // in the XML header is not applied.
            parse(new InputStreamReader(new BOMInputStream(inFile)));
        } else {
            parse(new InputStreamReader(inFile));
        }
    }

    private void parse(Reader reader) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            // nextTag moves past leading whitespace to the root element; parseGPX then requires it
            // to be gpx or throws.
            parser.nextTag();
            parseGPX(parser);
        } finally {
            reader.close();
        }
    }

    private void parseGPX(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "gpx");
        // The loop ends at the root's end tag; the root name check in require is case-sensitive,
        // while child names here match in any case.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the wpt tag
            if (name.equalsIgnoreCase("wpt")) {
                wayPoints.add(readWaypoint(parser));
            } else if (name.equalsIgnoreCase("trk")) {
                trackPoints.addAll(readTrack(parser));
            } else {
                skip(parser);
            }
        }
    }

    private static Waypoint readWaypoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        Waypoint waypoint = new Waypoint();
        parser.require(XmlPullParser.START_TAG, ns, "wpt");

        // Missing lat or lon attributes make parseDouble throw a NullPointerException, and
        // non-numeric values a NumberFormatException; neither is caught, so parsing stops.
        waypoint.point=new MyLatLng(
                Double.parseDouble(parser.getAttributeValue(null, "lat")),
                Double.parseDouble(parser.getAttributeValue(null, "lon")),
                INVALID_ELEVATION
        );

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ele")) {
                // The int cast truncates toward zero, so 123.9 becomes 123 and -4.7 becomes -4; an
                // empty ele gives an empty string and parseDouble throws.
                waypoint.point=new MyLatLng(waypoint.point.getLatitude(),waypoint.point.getLongitude(),(int)Double.parseDouble(readText(parser)));
            } else if (name.equalsIgnoreCase("name")) {
                // If several name children appear, the last one is kept.
                waypoint.description = readText(parser);
            } else {
                skip(parser);
            }
        }
        return waypoint;
    }

    private static List<List<MyLatLng>> readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<List<MyLatLng>> trackSegs = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "trk");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("trkseg")) {
                // Each trkseg becomes one list, which stays empty when the segment has no trkpt.
                trackSegs.add(readTrackSeg(parser));
            } else {
                skip(parser);
            }
        }
        return trackSegs;
    }

    private static List<MyLatLng> readTrackSeg(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<MyLatLng> route = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "trkseg");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("trkpt")) {
                route.add(readTrackPoint(parser));
            } else {
                skip(parser);
            }
        }
        return route;
    }

    private static MyLatLng readTrackPoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "trkpt");

        MyLatLng myLatLng=new MyLatLng(
                Double.parseDouble(parser.getAttributeValue(null,"lat")),
                Double.parseDouble(parser.getAttributeValue(null,"lon")),
                INVALID_ELEVATION
        );

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ele")) {
                // Rebuilds the point with the parsed elevation, keeping the attribute coordinates.
                myLatLng=new MyLatLng(myLatLng.getLatitude(),myLatLng.getLongitude(),readTrackPointEle(parser));
            } else {
                skip(parser);
            }
        }

        return myLatLng;
    }

    private static int readTrackPointEle(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "ele");

        // Same truncating cast as for waypoint elevations.
        return (int) Double.parseDouble(readText(parser));
    }

    /**
     * With text content the text is returned and the parser advanced to the end tag; for an empty
     * element next already returns the end tag and the empty string is returned. In both cases the
     * caller's loop resumes right after the element.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the current start tag and ends on its matching end tag: for
        // a-b-/b-/a the start of b gives 2, its end gives 1 and the end of a gives 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
