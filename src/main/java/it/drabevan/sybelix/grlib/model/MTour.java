/*
 * Tour that adds an optional abTrack, a track list and image paths to MTourLite. toLite drops
 * those extras, and setTracks sorts the given list in place by name.
 */
package it.drabevan.sybelix.grlib.model;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.grlib.model.lites.MTourLite;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MTour extends MTourLite implements Serializable {
    /**
     * Null means none is set, which is what hasAbTrack reports.
     */
    public List<List<MyLatLng>> abTrack = null;
	public List<MTrack> tracks = null;
	public String[] images = new String[]{};

	public MTour(String pk, String slug, String name, String description, String category) {
		super(pk, slug, name, description, category);
	}

    public MTourLite toLite() {
        return new MTourLite(pk, slug, name, description, category);
    }

	public static MTour parseJSON(String language, String pk, JSONObject json, String[] images) throws Exception {
		MTour content = new MTour(pk, json.getString("slug"), json.getString("name_" + language), json.getString("rb_description_" + language), json.optString("category",""));
		content.images = images;
		return content;
	}

	public void setAbTrack(List<List<MyLatLng>> abTrack) {
		this.abTrack = abTrack;
	}

	public boolean hasAbTrack() {
		return abTrack != null;
	}

	public void setTracks(List<MTrack> tracks) {
		this.tracks = tracks;

		// The field keeps the caller's reference, so the caller's list is reordered too. A
		// comparison that throws, such as on a null name, counts as equal.
		Collections.sort(tracks, (track1, track2) -> {
            try {
                return track1.name.compareTo(track2.name);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        });
	}
}
