/*
 * Service point built from the flat JSON layout, with the same extra fields as MAccomodation on
 * top of MPOI. parseJSONGP takes the slug from "service_slug" and the position from "latitude" and
 * "longitude". It fills optional texts with empty-string defaults and takes images from the cover
 * and gallery.
 */
package it.drabevan.sybelix.grlib.model;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MService extends MPOI implements Serializable {
    private static final long serialVersionUID = -2274953638154713972L;

    public String how_to_arrive, opening, services_list, notes, acc_type, height, price_category;
    public String phone2;

	public MService(String pk, String slug, String name, String description, MCategory category, MyLatLng point) {
		super(pk, slug, name, description, category, point);
	}

	/**
	 * Slug, name and description are required and throw when absent; the other fields fall back to
	 * "".
	 */
	public static MService parseJSONGP(String pk, MCategory category, JSONObject json) throws Exception {

        MService content = new MService(pk, json.getString("service_slug"), json.getString("name"), json.getString("description"), category,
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

        // Plain optString here, so a JSON null arrives as the text "null" rather than "".
        content.phone = json.optString("phone", "");
        content.phone2 = json.optString("phone2", "");
        content.email = json.optString("email", "");
        content.website = json.optString("website", "");
        content.mediaurl = json.optString("media_url", "");

        content.height = json.optString("height", "");
        content.price_category = json.optString("price_category", "");

        // images
        List<String> imgs = new ArrayList<String>();

        // Cover "a.jpg" with gallery [{"image":"b.jpg"}] gives ["a.jpg","b.jpg"]: the cover comes
        // first, then gallery entries in order.
        if (!json.isNull("cover_image")) {
            imgs.add(json.optString("cover_image"));
        }

        // A missing or non-array "gallery" adds nothing.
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
