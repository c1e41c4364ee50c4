/*
 * Builds Mapbox LatLngBounds boxes from single points, point lists, a radius or sets of routes,
 * and merges, enlarges and queries them. A lone point has no area, so single-point cases go
 * through singlePointBBoxAreaSource, which pads the point by a fixed degree offset before the
 * builder runs; forgeBBox(List) and forgeBBoxMy divert to that path when given exactly one point,
 * since the builder needs at least two points. mergeBBoxMy builds one box per route with
 * forgeBBoxMy and unions them in mergeBBoxes. The remaining helpers pick or test points against
 * these boxes.
 */
package it.drabevan.android.midalib.mapbox;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BBoxHelper {

    /**
     * Degrees added and subtracted on both axes; a point at (45.0, 9.0) yields corners (44.99,
     * 8.99) and (45.01, 9.01), a box 0.02 degrees wide.
     */
    private static final double BBOX_SINGLE_POINT_AREA=0.01;

    public static List<LatLng> singlePointBBoxAreaSource(LatLng singlePoint) {
        List<LatLng> bboxPoints = new ArrayList<>();

        bboxPoints.add(singlePoint);
        bboxPoints.add(new LatLng(singlePoint.getLatitude()-BBOX_SINGLE_POINT_AREA,singlePoint.getLongitude()-BBOX_SINGLE_POINT_AREA));
        bboxPoints.add(new LatLng(singlePoint.getLatitude()+BBOX_SINGLE_POINT_AREA,singlePoint.getLongitude()+BBOX_SINGLE_POINT_AREA));

        return bboxPoints;
    }

    public static LatLngBounds forgeBBox(LatLng point) {
        LatLngBounds.Builder bboxBuilder=new LatLngBounds.Builder();

        bboxBuilder.includes(singlePointBBoxAreaSource(point));

        return bboxBuilder.build();
    }


    // Bbox around a point, radius in meters
    public static LatLngBounds forgeBBox(LatLng point, double radius) {
        // Dividing by 6378137, the Earth's equatorial radius in meters, gives the angle in
        // radians, converted to degrees next; 1000 m gives about 0.000157 rad, roughly 0.009
        // degrees.
        double dNorthSouth = radius/6378137.0f;
        dNorthSouth = dNorthSouth * 180/Math.PI;

        // A degree of longitude shrinks with cos(latitude), so the east-west offset grows away
        // from the equator; at latitude 60 the cosine is 0.5 and 1000 m gives about 0.018 degrees.
        double dEastWest = radius / (6378137.0f*Math.cos(Math.PI*point.getLatitude()/180));
        dEastWest = dEastWest * 180/Math.PI;
        // The two opposite corners are passed as a two-point list, so forgeBBox(List) builds
        // directly without the single-point padding.
        return forgeBBox(Arrays.asList(
                new LatLng(point.getLatitude() + dNorthSouth, point.getLongitude() + dEastWest),
                new LatLng(point.getLatitude() - dNorthSouth, point.getLongitude() - dEastWest)));

    }

    public static LatLngBounds mergeBBoxMy(List<List<MyLatLng>> routesMyLatLng) {

        // A null list gives null; an empty outer list also gives null, through mergeBBoxes.
        if (routesMyLatLng==null) return null;

        List<LatLngBounds> bboxes=new ArrayList<>();
        for (List<MyLatLng> route : routesMyLatLng) {
            bboxes.add(forgeBBoxMy(route));
        }

        return mergeBBoxes(bboxes);
    }

    public static LatLngBounds forgeBBoxMy(List<MyLatLng> points) {

        // Two or more points build the tight box; a single point gets the padded box instead.
        if (points.size()==1) {
            // Special case, 1 Point bbox
            return BBoxHelper.forgeBBox(points.get(0).getLatLng());
        }

        LatLngBounds.Builder bboxBuilder=new LatLngBounds.Builder();

        for (MyLatLng singlePoint : points) {
            bboxBuilder.include(singlePoint.getLatLng());
        }

        return bboxBuilder.build();
    }

    public static LatLngBounds increaseBBox(LatLngBounds bbox,float zoomLevel) {
        try {
            // Each side moves outward by span times (zoomLevel - 1); a latitude span of 0.02 with
            // zoomLevel 1.5 moves north and south by 0.01 each, doubling the span, while zoomLevel
            // 1 leaves it unchanged.
            double latIncrement = bbox.getLatitudeSpan()*(zoomLevel-1);
            double lonIncrement = bbox.getLongitudeSpan()*(zoomLevel-1);

            LatLngBounds.Builder bboxBuilder=new LatLngBounds.Builder();
            // Latitudes are clamped to the range -90 to 90, longitudes are not clamped.
            bboxBuilder.include(new LatLng(Math.min(bbox.getLatNorth() + latIncrement,90),bbox.getLonEast()+lonIncrement));
            bboxBuilder.include(new LatLng(Math.max(bbox.getLatSouth() - latIncrement,-90),bbox.getLonWest() - lonIncrement));
            bbox=bboxBuilder.build();
        } catch (Exception e) {
        }

        // If anything above throws, the input box is returned unchanged.
        return bbox;
    }

    public static LatLngBounds forgeBBox(List<LatLng> points) {
        if (points.size()==1) {
         // Special case, 1 Point bbox
            return BBoxHelper.forgeBBox(points.get(0));
        }

        LatLngBounds.Builder bboxBuilder=new LatLngBounds.Builder();
        bboxBuilder.includes(points);
        return bboxBuilder.build();
    }

    public static LatLngBounds mergeBBoxes(List<LatLngBounds> bboxes) {

        // One or less, return as is
        if (bboxes.size()==0) return null;
        // A single box is returned as the same object, not a copy.
        if (bboxes.size()==1) return bboxes.get(0);

        LatLngBounds mergedBBox=null;

        for (LatLngBounds bbox: bboxes) {
            // The first box seeds the accumulator and each later box is unioned into it.
            mergedBBox=mergedBBox!=null?mergedBBox.union(bbox):bbox;
        }

        return mergedBBox;
    }

    public static boolean bboxContains(LatLngBounds bbox, List<List<LatLng>> points) {
        for (List<LatLng> pointList: points) {
            for (LatLng point : pointList) {
                // Returns on the first point of any list inside the box; empty lists give false.
                if (bbox.contains(point)) return true;
            }
        }
        return false;
    }

    /**
     * Flattens all lines in order and takes index size/2: five points give index 2, four points
     * also give index 2, the upper of the two middle points. A null or empty input throws inside
     * the try and gives null.
     */
    public static MyLatLng extractMiddlePoint(List<List<MyLatLng>> lines) {
        try {
            List<MyLatLng> mergedLines=new ArrayList<>();
            for (List<MyLatLng> line: lines) {
                mergedLines.addAll(line);
            }

            return mergedLines.get(mergedLines.size()/2);
        } catch (Exception e) {
            return null;
        }
    }


    // Get the nearest point in a list, the one that is closest to the center of the area and is inside the area
    // Note: no cycle optimization
    public static LatLng getNearestPointToAreaCenter(List<LatLng> points, LatLngBounds bbox) {
        // The first point is taken even when outside the bbox; a later point inside replaces an
        // outside one, or an inside one that is farther. An empty list gives null.
        LatLng bestPoint=null;
        double bestDistance=0;
        LatLng middlePoint=bbox.getCenter();

        for (LatLng point: points) {
            if (bestPoint!=null) {
                // While the current best lies outside the box, any inside point wins without a
                // distance check; only once both are inside does the distance to the center
                // decide.
                if (bbox.contains(point) && (!bbox.contains(bestPoint) || point.distanceTo(middlePoint) < bestDistance)) {
                    bestPoint=point;
                    bestDistance=point.distanceTo(middlePoint);
                }
            } else {
                bestPoint=point;
                bestDistance=point.distanceTo(middlePoint);
            }
        }

        return bestPoint;
    }


}
