/*
 * Accommodation point that adds arrival, opening, services, notes, type, height, price category
 * and a second phone to MPOI. parseJSON reads a WKT geometry and language-suffixed keys.
 * parseJSONGP reads flat keys, latitude and longitude, and builds images from the cover and
 * gallery. MPOI also uses optNotNullString.
 */
package it.drabevan.sybelix.grlib.model;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MAccomodation extends MPOI implements Serializable {
    private static final long serialVersionUID = -2272933430154713972L;

    public String how_to_arrive, opening, services_list, notes, acc_type, height, price_category;
    public String phone2;
    
	public MAccomodation(String pk, String slug, String name, String description, MCategory category, MyLatLng point) {
		super(pk, slug, name, description, category, point);
	}

    /**
     * Returns fallback when the key is missing or its value is the text "null". A JSON null reads
     * back as "null" through optString, so {"phone": null} with fallback "" yields "".
     */
    public static String optNotNullString(JSONObject json, String key, String fallback) {
        boolean isNull = "null".equals(json.optString(key, fallback));
        String output = json.optString(key, fallback);
        if (isNull) {
            return fallback;
        }
        return output == null ? fallback : output;
    }

    /**
     * Returns the value as decimal text. Zero, a missing key or a non-numeric value give the
     * fallback, since optInt yields 0 then; for example, 5 gives "5".
     */
    public static String optIntString(JSONObject json, String key, String fallback) {
        int res = json.optInt(key,0);
        if (res == 0) {
            return fallback;
        } else {
            return String.valueOf(res);
        }
    }

	/**
	 * The point is the first coordinate of the WKT in "geom", with y as latitude and x as
	 * longitude, so POINT(11.2 43.7) gives latitude 43.7. "slug", "geom" and the language-suffixed
	 * name and description are required and throw when absent.
	 */
	public static MAccomodation parseJSON(String language, String pk, MCategory category, JSONObject json, String[] images) throws Exception {
		WKTReader wktReader = new WKTReader();
		Geometry geom = wktReader.read(json.getString("geom"));
		MAccomodation content = new MAccomodation(pk, json.getString("slug"), json.getString("name_" + language), json.getString("description_" + language), category, new MyLatLng(geom.getCoordinate().y, geom.getCoordinate().x));

        content.how_to_arrive = json.optString("how_to_arrive_" + language, "");
		content.opening = json.optString("opening_" + language, "");
		content.services_list = json.optString("services_" + language, "");
		content.notes = json.optString("notes_" + language, "");
		content.acc_type = json.optString("accomodation_type_" + language, "");

        content.address_street = json.optString("address_street", "");
		content.address_city = json.optString("address_city", "");
		content.address_country = json.optString("address_country", "");
		content.address_region = json.optString("address_region", "");
		content.address_zip = json.optString("address_zip", "");

		// A JSON null in these fields becomes an empty string rather than the text "null".
		content.phone = optNotNullString(json,"phone", "");
		content.phone2 = optNotNullString(json,"phone2", "");
		content.email = optNotNullString(json,"email", "");
		content.website = optNotNullString(json,"website", "");
		content.mediaurl = optNotNullString(json,"media_url", "");

		content.height = optNotNullString(json,"height", "");
		content.price_category = optNotNullString(json,"price_category", "");

        content.images = images;
		return content;
	}

    /**
     * Slug comes from "accomodation_slug" and the position from "latitude" and "longitude", where
     * optDouble gives NaN when a key is absent. Texts carry no language suffix.
     */
    public static MAccomodation parseJSONGP(String pk, MCategory category, JSONObject json) throws Exception {
        MAccomodation content = new MAccomodation(pk, json.getString("accomodation_slug"), json.getString("name"), json.getString("description"), category,
                new MyLatLng(json.optDouble("latitude"), json.optDouble("longitude")));

        content.how_to_arrive = json.optString("how_to_arrive", "");
        content.opening = json.optString("opening", "");
        content.services_list = json.optString("services", "");
        content.notes = json.optString("notes", "");
        content.acc_type = json.optString("acc_type", "");

        content.address_street = json.optString("address_street", "");
        content.address_city = json.optString("address_city", "");
        content.address_country = json.optString("address_country", "");
        content.address_region = json.optString("address_region", "");
        content.address_zip = json.optString("address_zip", "");

        // These use plain optString, so a JSON null arrives as the text "null" rather than the
        // fallback.
        content.phone = json.optString("phone", "");
        content.phone2 = json.optString("phone2", "");
        content.email = json.optString("email", "");
        content.website = json.optString("website", "");
        content.mediaurl = json.optString("media_url", "");

        content.height = json.optString("height", "");
        content.price_category = json.optString("price_category", "");

        // images
        List<String> imgs = new ArrayList<String>();

        // The cover, when present and not null, comes first, then each gallery "image" in array
        // order. A cover plus two gallery items gives three paths.
        if (!json.isNull("cover_image")) {
            imgs.add(json.optString("cover_image"));
        }

        if (json.optJSONArray("gallery") != null) {
            JSONArray galleryImages = json.optJSONArray("gallery");
            for (int i=0; i<galleryImages.length(); i++) {
                imgs.add(galleryImages.optJSONObject(i).optString("image"));
            }
        }

        content.images = imgs.toArray(new String[0]);

        return content;
    }
}
