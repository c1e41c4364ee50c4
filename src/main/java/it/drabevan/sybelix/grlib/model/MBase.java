/*
 * Base for map content: identity fields, a base point, a category and a cached distance from the
 * user. Distances are refreshed per item or per list from an Android Location and formatted for
 * display, with -1 meaning unknown. The extractBasePoint helpers derive the point from a WKT
 * string or a GeoJSON-like object, returning null on an unhandled type or a parse failure.
 */
package it.drabevan.sybelix.grlib.model;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MBase implements Serializable {
	private static final long serialVersionUID = 8178330605638591847L;

	public final String pk, slug, name;
	public final MyLatLng basepoint;
    /**
     * Stays -1 until updateDistance gets a non-null location and goes back to -1 on null.
     * getDistanceFormatted shows "" for -1.
     */
    public double distanceFromUser = -1;
    public MCategory category;

	public MBase(String pk, String slug, String name, MCategory category, MyLatLng basepoint) {
		this.pk = pk;
		this.slug = slug;
		this.name = name;
		this.basepoint = basepoint;
        this.category = category;
	}

    public void updateDistance(Location loc) {
        if (loc == null) {
            distanceFromUser = -1;
        } else {
            distanceFromUser = basepoint.distanceTo(new MyLatLng(loc));
        }
    }

    public String getDistanceFormatted() {
        if (distanceFromUser == -1) {
            return "";
        } else {
            return GRUtils.formatDistance(distanceFromUser);
        }
    }

    public static void updateDistance(List<? extends MBase> contents, Location loc) {
        for (MBase content : contents) {
            content.updateDistance(loc);
        }
    }

    /**
     * Accommodations and POIs use the geometry's first coordinate. Tracks use the first coordinate
     * of the first sub-geometry, so MULTILINESTRING((10 45, 11 46)) gives latitude 45 and
     * longitude 10. Other types, and parse errors, return null.
     */
    public static MyLatLng extractBasePoint(GRInterface.GRResourceType resourceType, String geometryString) {
        MyLatLng basepoint = null;
        WKTReader wktReader = new WKTReader();

        try {
            if (resourceType == GRInterface.GRResourceType.ACCOMODATION || resourceType == GRInterface.GRResourceType.POI) {
                Geometry geom = wktReader.read(geometryString);
                basepoint = new MyLatLng(geom.getCoordinate().y, geom.getCoordinate().x);
            } else if (resourceType == GRInterface.GRResourceType.TRACK || resourceType == GRInterface.GRResourceType.STATICTRACK) {
                Coordinate c = wktReader.read(geometryString).getGeometryN(0).getCoordinates()[0];
                basepoint = new MyLatLng(c.y, c.x);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return basepoint;
    }

    /**
     * Coordinates are ordered longitude then latitude, so index 1 becomes latitude. A
     * MultiLineString uses the first point of its first line.
     */
    public static MyLatLng extractBasePoint(JSONObject geometry) {
        try {
            if (geometry.getString("type").equals("MultiLineString")) {
                JSONArray coords = geometry.getJSONArray("coordinates").getJSONArray(0).getJSONArray(0);
                return new MyLatLng(coords.getDouble(1), coords.getDouble(0));
            } else if (geometry.getString("type").equals("Point")) {
                JSONArray coords = geometry.getJSONArray("coordinates");
                return new MyLatLng(coords.getDouble(1), coords.getDouble(0));

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
