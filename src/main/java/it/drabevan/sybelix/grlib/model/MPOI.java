/*
 * Point of interest that adds a description, address, contact fields, images and its own point to
 * MBase. parseJSON builds it from a WKT geometry with language-suffixed name and description.
 * parseJSONGP uses flat keys, latitude and longitude, and a cover-plus-gallery image list. Both
 * pass contact fields through MAccomodation.optNotNullString.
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

public class MPOI extends MBase implements Serializable {
	private static final long serialVersionUID = 8391430934524568301L;

	public final String description;
	public String address_street, address_city, address_country, address_region, address_zip;
	public String phone;
	public String email;
	public String website;
	public String mediaurl;
	/**
	 * The same object that the constructor passes up as basepoint.
	 */
	public final MyLatLng point;
	public String[] images;

	public MPOI(String pk, String slug, String name, String description, MCategory category, MyLatLng point) {
		super(pk, slug, name, category, point);
		this.description = description;
		this.point = point;
	}

	/**
	 * The first WKT coordinate gives the point, with x as longitude and y as latitude. "slug",
	 * "geom" and the suffixed name and description throw when missing, while address fields
	 * default to "".
	 */
	public static MPOI parseJSON(String language, String pk, MCategory category, JSONObject json, String[] images) throws Exception {
		WKTReader wktReader = new WKTReader();
		Geometry geom = wktReader.read(json.getString("geom"));
		MPOI content = new MPOI(pk, json.getString("slug"), json.getString("name_" + language), json.getString("description_" + language), category, new MyLatLng(geom.getCoordinate().y, geom.getCoordinate().x));
		content.address_street = json.optString("address_street", "");
		content.address_city = json.optString("address_city", "");
		content.address_country = json.optString("address_country", "");
		content.address_region = json.optString("address_region", "");
		content.address_zip = json.optString("address_zip", "");
		// A JSON null here becomes "" rather than the text "null".
		content.phone = MAccomodation.optNotNullString(json,"phone", "");
		content.email = MAccomodation.optNotNullString(json,"email", "");
		content.website = MAccomodation.optNotNullString(json,"website", "");
        content.mediaurl = MAccomodation.optNotNullString(json,"media_url", "");
		content.images = images;

		return content;
	}

    /**
     * Slug comes from "poi_slug", and a missing latitude or longitude becomes NaN through
     * optDouble.
     */
    public static MPOI parseJSONGP(String pk, MCategory category, JSONObject json) throws Exception {
        MPOI content = new MPOI(pk, json.getString("poi_slug"), json.getString("name"), json.getString("description"), category,
                new MyLatLng(json.optDouble("latitude"), json.optDouble("longitude")));
        content.address_street = json.optString("address_street", "");
        content.address_city = json.optString("address_city", "");
        content.address_country = json.optString("address_country", "");
        content.address_region = json.optString("address_region", "");
        content.address_zip = json.optString("address_zip", "");
        content.phone = MAccomodation.optNotNullString(json,"phone", "");
        content.email = MAccomodation.optNotNullString(json,"email", "");
        content.website = MAccomodation.optNotNullString(json,"website", "");
        content.mediaurl = MAccomodation.optNotNullString(json,"media_url", "");
        // images
        List<String> imgs = new ArrayList<String>();

        // The cover comes first when present and not null, then the gallery "image" values in
        // order. With neither, the array is empty.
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
