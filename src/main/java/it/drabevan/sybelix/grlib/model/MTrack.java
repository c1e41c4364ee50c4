/*
 * Builds track records for map display from two JSON feed shapes: parseJSON reads WKT geometry and
 * language-suffixed keys, while parseJSONGP reads GPX text and plain keys. Both turn the geometry
 * into lists of MyLatLng polylines. If the geometry fails to parse, both fall back to a single
 * line holding the default map center. Both then take the first point as the base point. HTML text
 * fields are reduced to plain text with Jsoup. diffFromIndex, through the two label methods, maps
 * the difficulty codes to string resource ids for display.
 */
package it.drabevan.sybelix.grlib.model;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class MTrack extends MBase implements Serializable {
	private static final long serialVersionUID = 6588631416897037611L;

	/**
	 * One inner list per line segment of the track, with points in geometry order.
	 */
	public final List<List<MyLatLng>> lines;

	public String description;

	// other track information
	public String climb_up;
	public String climb_down;
	public String max_height;
	public String length;
	public String suggested_time;
	public String start_info;
	public String end_info;
	public String signals;

	public boolean inTour;

	public String cycle_percent;
	public String offroad_percent;
	public String coated_percent;
	public String diff_cycle;
	public String diff_walk;
	public String elevation_profile_img;
	public String[] images;

	public MTrack (
			String pk,
			String slug,
			String name,
			String description,
			MCategory category,
			List<List<MyLatLng>> lines,
			MyLatLng basepoint) {
		super(pk, slug, name, category, basepoint);
		this.description = description;
		this.lines = lines;
		// Starts false; only parseJSONGP sets it, from the "tour" key.
		this.inTour = false;
	}

	/**
	 * Returns a plain MBase with the shared fields only, dropping the paths and track details.
	 */
	public MBase toBase() {
		return new MBase(pk, slug, name, category, basepoint);
	}

	public static MTrack parseJSON(String lang, String pk, MCategory category, JSONObject t, String[] images) throws Exception {
		List<List<MyLatLng>> path;
		try {
			WKTReader reader = new WKTReader();
			Geometry g = reader.read(t.getString("geom"));
			path = new ArrayList<List<MyLatLng>>();
			// Each component geometry, such as each part of a MultiLineString, becomes one
			// polyline.
			for (int i = 0; i < g.getNumGeometries(); i++) {
				Geometry geometryN = g.getGeometryN(i);
				Coordinate[] cl = geometryN.getCoordinates();
				List<MyLatLng> line = new ArrayList<MyLatLng>();
				for (Coordinate c: cl) {
					// WKT coordinates come as x then y, and MyLatLng is given (y, x), so x is
					// taken as longitude.
					line.add(new MyLatLng(c.y, c.x));
				}
				path.add(line);
			}
		} catch (Exception e) {
			// Any failure, such as a missing "geom" key or bad WKT, leaves one line with one
			// default-center point, so the base point lookup below has a point to read.
			path = new ArrayList<List<MyLatLng>>();
			path.clear();
			path.add(new ArrayList<MyLatLng>());
			path.get(0).add(new MyLatLng(MapViewHelper.MAP_DEFAULT_CENTER));
			e.printStackTrace();
		}
		// The base point is the first point of the first line. Name and description keys carry the
		// language suffix: lang "en" reads "name_en". getString throws if a key is missing, which
		// aborts the parse.
		MTrack trk = new MTrack(pk, t.getString("slug"), t.getString("name_"+lang), t.getString("rb_description_"+lang), category, path, path.get(0).get(0));
		int climb_up = t.optInt("climb_up", 0);
		// Zero and absent are both shown as empty: climb_up 0 gives "", and 350 gives "350".
		trk.climb_up = (climb_up != 0) ? String.valueOf(climb_up) : "";
		int climb_down = t.optInt("climb_down", 0);
		trk.climb_down = (climb_down != 0) ? String.valueOf(climb_down) : "";
		int max_height = t.optInt("max_height", 0);
		trk.max_height = (max_height != 0) ? String.valueOf(max_height) : "";
		int length = t.optInt("length", 0);
		trk.length = (length != 0)      ? String.valueOf(length) : "";
		// Jsoup.parse(...).text() drops markup and keeps only the text content.
		trk.suggested_time = Jsoup.parse(t.optString("suggested_time_"+lang, "")).text();
		trk.start_info = Jsoup.parse(t.optString("start_info_"+lang, "")).text();
		trk.end_info = Jsoup.parse(t.optString("end_info_"+lang, "")).text();
		trk.signals = Jsoup.parse(t.optString("signals_"+lang, "")).text();
		// Bike and foot fields default to empty strings, so they are non-null when the feed flags
		// below are off.
		trk.cycle_percent = "";
		trk.offroad_percent = "";
		trk.coated_percent = "";
		trk.diff_cycle = "";
		trk.diff_walk = "";
		trk.elevation_profile_img = null;

		// extended fields
		if (t.optBoolean("show_foot_info", false)) {
			trk.diff_walk = t.optString("difficulty_foot", "");
		}
		if (t.optBoolean("show_bike_info", false)) {
			int cycle_perc = t.optInt("cyclability_percent", 0);
			trk.cycle_percent = (cycle_perc != 0)      ? String.valueOf(cycle_perc) : "";
			int offroad_perc = t.optInt("offroad_percent", 0);
			trk.offroad_percent = (offroad_perc != 0)   ? String.valueOf(offroad_perc) : "";
			int coated_perc = t.optInt("coated_percent", 0);
			trk.coated_percent = (coated_perc != 0)    ? String.valueOf(coated_perc) : "";
			trk.diff_cycle = t.optString("difficulty_cycle", "");
		}
		// Gallery images come from the caller here, not from the JSON.
		trk.images = images;

		return trk;
	}

	/**
	 * GP feed variant: geometry comes from GPX text, keys have no language suffix, and the slug is
	 * read from "track_slug".
	 */
	public static MTrack parseJSONGP(String pk, MCategory category, JSONObject t) throws Exception {
		List<List<MyLatLng>> path;
		try {
			path = GPInterface.parseTrackGPX(t.optString("gpx"));
		} catch (Exception e) {
			path = new ArrayList<List<MyLatLng>>();
			path.clear();
			path.add(new ArrayList<MyLatLng>());
			path.get(0).add(new MyLatLng(MapViewHelper.MAP_DEFAULT_CENTER));
			e.printStackTrace();
		}
		MTrack trk = new MTrack(pk, t.getString("track_slug"), t.getString("name"), t.getString("rb_description"), category, path, path.get(0).get(0));
		trk.climb_up = MAccomodation.optIntString(t, "climb_up", "");
		trk.climb_down = MAccomodation.optIntString(t, "climb_down", "");
		trk.max_height = MAccomodation.optIntString(t, "max_height", "");
		trk.length = MAccomodation.optIntString(t, "length", "");
		trk.suggested_time = Jsoup.parse(t.optString("suggested_time", "")).text();
		trk.start_info = Jsoup.parse(t.optString("start_info", "")).text();
		trk.end_info = Jsoup.parse(t.optString("end_info", "")).text();
		trk.signals = Jsoup.parse(t.optString("signals", "")).text();
		// Only this variant sets an elevation profile image; parseJSON leaves it null.
		trk.elevation_profile_img = MAccomodation.optNotNullString(t, "elevation_profile_img", null);
		trk.cycle_percent = "";
		trk.offroad_percent = "";
		trk.coated_percent = "";
		trk.diff_cycle = "";
		trk.diff_walk = "";

		// extended fields
		if (t.optBoolean("show_foot_info", false)) {
			trk.diff_walk = t.optString("difficulty_foot", "");
		}
		if (t.optBoolean("show_bike_info", false)) {
			trk.cycle_percent = MAccomodation.optIntString(t, "cyclability_percent", "");
			trk.offroad_percent = MAccomodation.optIntString(t, "offroad_percent", "");
			trk.coated_percent = MAccomodation.optIntString(t, "coated_percent", "");
			trk.diff_cycle = t.optString("difficulty_cycle", "");
		}
		// The cover image comes first when non-null, followed by each gallery entry's "image" in
		// array order.
		List<String> images = new ArrayList<String>();
		if (!t.isNull("cover_image")) {
			images.add(t.optString("cover_image"));
		}
		if (t.optJSONArray("gallery") != null) {
			JSONArray gallery = t.optJSONArray("gallery");
			for (int i=0; i<gallery.length(); i++)
				images.add(gallery.optJSONObject(i).optString("image"));
		}
		trk.images = images.toArray(new String[0]);
		// True when "tour" is present and not JSON null.
		trk.inTour = !t.isNull("tour");
		return trk;
	}

	/**
	 * Reads a GeoJSON-style geometry object. A MultiLineString gives one list per line, a Point
	 * gives an empty list, and any other type or any parse error gives null, so callers must tell
	 * empty apart from null.
	 */
	public static List<List<MyLatLng>> extractPath(JSONObject o) {
		try {
			if (o.getString("type").equals("MultiLineString")) {
				List<List<MyLatLng>> ret = new ArrayList<List<MyLatLng>>();
				JSONArray path = o.getJSONArray("coordinates");
				for (int i=0;i<path.length(); i++) {
					JSONArray path_i = path.getJSONArray(i);
					List<MyLatLng> path_line = new ArrayList<MyLatLng>();
					for (int j=0;j<path_i.length(); j++) {
						JSONArray point = path_i.getJSONArray(j);
						// GeoJSON positions are [longitude, latitude], so index 1 is the latitude.
						path_line.add(new MyLatLng(point.getDouble(1), point.getDouble(0)));
					}
					ret.add(path_line);
				}
				return ret;
			} else if (o.getString("type").equals("Point")) {
				return new ArrayList<List<MyLatLng>>();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps "1" to "4" to their labels. Any other number, a non-numeric string such as "" or "x",
	 * or null (parseInt throws, which is caught) gives track_diff_x.
	 */
	public static int diffFromIndex(String diff) {
		try {
			int d = Integer.parseInt(diff);
			switch (d) {
				case 1: return R.string.track_diff_1;
				case 2: return R.string.track_diff_2;
				case 3: return R.string.track_diff_3;
				case 4: return R.string.track_diff_4;
				default: return R.string.track_diff_x;
			}
		} catch (Exception e) {
			return R.string.track_diff_x;
		}
	}

	public int diffCycleLabel() {
		return diffFromIndex(this.diff_cycle);
	}

	public int diffWalkLabel() {
		return diffFromIndex(this.diff_walk);
	}
}
