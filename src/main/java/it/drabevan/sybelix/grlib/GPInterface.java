package it.drabevan.sybelix.grlib;

import android.content.Context;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.grlib.model.MAccomodation;
import it.drabevan.sybelix.grlib.model.MBanner;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MPOI;
import it.drabevan.sybelix.grlib.model.MService;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default implementation of the plugin API, to be used to interface with
 * a GP endpoint
 */
public class GPInterface {
	/* Constants */
	private static final String API_PATH = "wp-json/mgp/v1/";

	/* Configuration */
	private static String API_ENDPOINT = null, API_AUTH_HEADER = null;
	/**
	 * Default language until setLanguage is called. URLs read it on every call, so a change
	 * affects only later calls.
	 */
	private static String CURRENT_LOCALE = "it";

	/**
	 * Basic configuration
	 *
	 * @param endPointURL The base domain URL to which to attach the path wp-json/mgp/v1/
	 *                    so to call the API
	 * @param authToken The HTTP Basic Auth token, that is username:password encoded in B64
	 */
	public static void init (String endPointURL, String authToken) {
		// The token is stored without the "Basic " prefix; every call adds it. Call this before
		// any URL builder, otherwise URLs begin with the text "null".
		API_ENDPOINT = endPointURL;
		API_AUTH_HEADER = authToken;
	}

	public static String getMainDomain () {
		return API_ENDPOINT;
	}

	public static String getMainAuthentication () { return API_AUTH_HEADER; }

	public static void setLanguage (String lang) {
		CURRENT_LOCALE = lang;
	}

	public static String getLanguage () {
		return CURRENT_LOCALE;
	}

	/* ------------------
	 *     WEB ROUTE
	 * ------------------ */

	/**
	 * Get the URL of the privacy page
	 *
	 * @return The URL on the current language on the main domain
	 */
	public static String getPrivacyPageURL () {
		return getPageURL ("privacy-app");
	}

	/**
	 * Get the URL of the info page
	 *
	 * @return The URL on the current language on the main domain
	 */
	public static String getInfoPageURL () {
		return getInfoPageURL (getMainDomain ());
	}

	/**
	 * Get the URL of the info page
	 *
	 * @param mainDomain The desired domain, from which to call the page (useful for secondary areas)
	 * @return The URL on the current language on the specified domain
	 */
	public static String getInfoPageURL (String mainDomain) {
		// "it" is passed as lang, so the short unprefixed URL is produced only while the app
		// language is "it".
		return getPageURL ("info-app", mainDomain, "it");
	}

	/**
	 * Build the page URL
	 *
	 * @param slug The slug identifying the page, without language extension
	 * @return The URL in the app language
	 */
	public static String getPageURL (String slug) {
		// Same rule as the info page: only the "it" locale gets the unprefixed URL.
		return getPageURL(slug, getMainDomain(), "it");
	}

	/**
	 * Build the page URL
	 *
	 * @param slug The slug identifying the page, without language extension
	 * @param domain The URL on which to build the page
	 * @param lang The language for the URL
	 * @return The fully formatted URL
	 */
	public static String getPageURL (String slug, String domain, String lang) {
		// When lang equals the current locale, the page has no language prefix or suffix.
		// Otherwise the current locale, not lang, is used for both. With locale "en" and slug
		// "info-app" this gives domain + "en/info-app-en"; with locale "it" and lang "it" it gives
		// domain + "info-app". The locale must not be null here, since equals is called on it.
		if (lang != null && CURRENT_LOCALE.equals (lang))
			return domain + slug;
		else
			return domain + CURRENT_LOCALE + "/" + slug + "-" + CURRENT_LOCALE;
	}

	/* ------------------
	 *     API ROUTE
	 * ------------------ */

	public static String getCategoryListURL (String mainDomain, GRInterface.GRResourceType type) {
		// mainDomain must end with "/", since API_PATH is appended directly. With locale "EN" and
		// a type slug S this gives mainDomain + "wp-json/mgp/v1/en/S/categories"; page URLs,
		// unlike these, do not lowercase the locale.
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase () + "/" + GRInterface.resourceToAPIslug (type) + "/categories";
	}

	public static String getResourceListURL (String mainDomain, MCategory category) {
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase () + "/" + GRInterface.resourceToAPIslug (category.resourceType) + "/list/" + category.pk;
	}

	public static String getResourceURL (String mainDomain, GRInterface.GRResourceType type, String resourceID) {
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase () + "/" + GRInterface.resourceToAPIslug (type) + "/" + resourceID;
	}

	public static String getTrackNeighboursURL (String mainDomain, String trackID, String radius) {
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase () + "/track_neighboors/" + trackID + "/" + radius;
	}

	public static String getResourceNeighboursURL (String mainDomain, GRInterface.GRResourceType type, String resourceID, String radius) {
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase () + "/neighboors/" + GRInterface.resourceToAPIslug (type) + "/" + resourceID + "/" + radius;
	}

	public static String getLocalNetListURL (String mainDomain) {
		return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase() + "/localnets";
	}

	public static String getSearchURL (String mainDomain, String keyword) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20". If encoding
			// throws, as it does on a null keyword, the raw keyword is appended instead.
			return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase() + "/search/" + URLEncoder.encode(keyword, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return mainDomain + API_PATH + CURRENT_LOCALE.toLowerCase() + "/search/" + keyword;
		}
	}

	public static String getCanaleMetaURL (String mainDomain) {
		// Unlike the other API routes, this one has no language segment, so the URL is the same
		// for every locale.
		return mainDomain + API_PATH + "appmetas";
	}


	/* ----------------------
	 *     REST API CALLS
	 * ---------------------- */

	private static String overrideCallDomain (MComprensorio override) {
		// A null override means the values set by init are used. overrideAuthToken makes the same
		// choice, so domain and token always come from the same source.
		if (override == null)
			return getMainDomain ();

		return override.url ();
	}

	private static String overrideAuthToken (MComprensorio override) {
		if (override == null)
			return API_AUTH_HEADER;

		return override.token;
	}


	/**
	 * Load the categories for a given resource type
	 *
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 * @param forTourList If true, include also child categories, otherwise only parent ones
	 */
	public static List<MCategory> getCategoryList (Context ctx, GRInterface.GRResourceType resourceType, boolean cacheIt, MComprensorio override, boolean forTourList) {
		JSONArray j_cats;
		String apiURL = getCategoryListURL (overrideCallDomain (override), resourceType);

		try {
			if (cacheIt)
				j_cats = GRCache.getFromCacheJSONArray (ctx, apiURL);
			else
				j_cats = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (override)));

			List<MCategory> res = new ArrayList<> ();
			for (int a = 0; a < j_cats.length (); a ++) {
				try {
					// A missing parent_id reads as 0, so such entries count as parent categories.
					// A null entry throws here and is skipped.
					if (!forTourList && j_cats.optJSONObject(a).optInt("parent_id") != 0)
						continue; // Only keep parent categories in app

					// Any item that fails to parse, including one without an icon, is dropped
					// silently and the rest are kept.
					res.add (MCategory.parseGPJSON(resourceType, j_cats.getJSONObject(a), j_cats.getJSONObject(a).getString("icon")));
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			// On a failed request or an unparsable body this returns an empty list, whereas
			// several sibling calls return null.
			return new ArrayList<> ();
		}
	}

	/**
	 * Gather a basic list of resources belonging to a category.
	 * The items have not all details, only name, lat/lng and id
	 *
	 * @param category The category to load
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static List<MBase> getBaseResourceList (Context ctx, MCategory category, boolean cacheIt, MComprensorio override) {
		JSONArray j_base_items;
		String apiURL = getResourceListURL (overrideCallDomain (override), category);

		try {
			if (cacheIt)
				j_base_items = GRCache.getFromCacheJSONArray (ctx, apiURL);
			else
				j_base_items = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (override)));

			List<MBase> res = new ArrayList<> ();
			for (int a = 0; a < j_base_items.length (); a ++) {
				try {
					JSONObject cur_item = j_base_items.getJSONObject (a);

					// optDouble gives NaN for a missing coordinate, so the item is kept with a NaN
					// position. id defaults to "", while slug and name are required.
					MyLatLng pos = new MyLatLng (cur_item.optDouble ("latitude"), cur_item.optDouble ("longitude"));
					res.add (new MBase (cur_item.optString ("id"), cur_item.getString ("slug"), cur_item.getString ("name"), category, pos));
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			// Returns null on failure, not an empty list; callers must handle both.
			return null;
		}
	}

	/**
	 * Gather a list of track resources, to be processed in the main App.
	 * Those items have not all details, only the basic ones, like
	 * title, position and difficulty
	 *
	 * @param ctx Android context
	 * @param category The main category with those tracks
	 * @param skipTracksInTour If true, tracks belonging to a tour are skipped
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static List<MTrack> getTracksResourceList (Context ctx, MCategory category, boolean skipTracksInTour, boolean cacheIt, MComprensorio override) {
		JSONArray j_tracks;
		String apiURL = getResourceListURL (overrideCallDomain (override), category);

		try {
			if (cacheIt)
				j_tracks = GRCache.getFromCacheJSONArray (ctx, apiURL);
			else
				j_tracks = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (override)));

			List<MTrack> res = new ArrayList<> ();
			for (int a = 0; a < j_tracks.length (); a ++) {
				try {
					JSONObject cur_track = j_tracks.getJSONObject (a);

					// A missing in_tour reads as false, so the track is kept.
					if (skipTracksInTour && cur_track.optBoolean("in_tour"))
						continue;

					String pk = cur_track.getString("id");
					String slug = cur_track.getString("slug");
					String title = cur_track.getString("name");

					double lat = cur_track.optDouble ("latitude");
					double lng = cur_track.optDouble ("longitude");
					MyLatLng pos = new MyLatLng (lat, lng);

					// The track is added before the optional fields are filled. Those fields use
					// optString, which does not throw, so the track is complete once added.
					MTrack new_item = new MTrack (pk, slug, title, "", category, null, pos);
					res.add (new_item);
					new_item.diff_cycle = cur_track.optString("difficulty_cycle");
					new_item.diff_walk = cur_track.optString("difficulty_foot");
					new_item.length = cur_track.optString("length");

					// isNull is true for both a missing and a JSON null cover_image; in that case
					// images keeps its default.
					if (!cur_track.isNull("cover_image"))
						new_item.images = new String [] {
								cur_track.optString("cover_image")
						};
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return new ArrayList<> ();
		}
	}

	/**
	 * Search for resources on the GP instance, matching the given keyword
	 *
	 * @param ctx Android context
	 * @param keyword For search format
	 * @param override If not null, override the default URL and athentication
	 */
	public static List<MBase> getResourceSearch (Context ctx, String keyword, MComprensorio override) {
		JSONArray j_res = null;
		String apiURL = getSearchURL (overrideCallDomain (override), keyword);

		try {
			// Search is a POST with an empty body and is never cached.
			j_res = new JSONArray (NetworkHelper.httpsPostRequest (apiURL, "", "Basic " + overrideAuthToken (override)));
			List<MBase> res = new ArrayList<> ();

			for (int a = 0; a < j_res.length (); a ++) {
				try {
					JSONObject cur_item = j_res.getJSONObject (a);
					String resource_type = cur_item.getString ("resource_type");

					// The four handled branches differ only in resource type. Each needs at least
					// one category and uses only the first. A missing categories array throws and
					// the item is skipped. The slug is left empty because results carry none.
					if (GRInterface.resourceToAPIslug (GRInterface.GRResourceType.ACCOMODATION).equals (resource_type)) {
						if (cur_item.optJSONArray ("categories").length () > 0) {
							JSONObject cat_item = cur_item.optJSONArray ("categories").optJSONObject (0);
							MCategory category = MCategory.parseGPJSON (GRInterface.GRResourceType.ACCOMODATION, cat_item, cat_item.getString ("icon"));

							MBase it = new MBase (cur_item.getString ("id"), "", cur_item.getString("name"), category, new MyLatLng (cur_item.optDouble ("latitude"), cur_item.optDouble ("longitude")));
							res.add (it);
						}
					} else if (GRInterface.resourceToAPIslug (GRInterface.GRResourceType.POI).equals (resource_type)) {
						if (cur_item.optJSONArray ("categories").length () > 0) {
							JSONObject cat_item = cur_item.optJSONArray ("categories").optJSONObject (0);
							MCategory category = MCategory.parseGPJSON (GRInterface.GRResourceType.POI, cat_item, cat_item.getString ("icon"));

							MBase it = new MBase (cur_item.getString ("id"), "", cur_item.getString("name"), category, new MyLatLng (cur_item.optDouble ("latitude"), cur_item.optDouble ("longitude")));
							res.add (it);
						}
					} else if (GRInterface.resourceToAPIslug (GRInterface.GRResourceType.TRACK).equals (resource_type)) {
						if (cur_item.optJSONArray ("categories").length () > 0) {
							JSONObject cat_item = cur_item.optJSONArray ("categories").optJSONObject (0);
							MCategory category = MCategory.parseGPJSON (GRInterface.GRResourceType.TRACK, cat_item, cat_item.getString ("icon"));

							MBase it = new MBase (cur_item.getString ("id"), "", cur_item.getString("name"), category, new MyLatLng (cur_item.optDouble ("latitude"), cur_item.optDouble ("longitude")));
							res.add (it);
						}
					} else if (GRInterface.resourceToAPIslug (GRInterface.GRResourceType.TOUR).equals (resource_type)) {
						// Tours are not included in the search results
					} else if (GRInterface.resourceToAPIslug (GRInterface.GRResourceType.SERVICE).equals (resource_type)) {
						if (cur_item.optJSONArray ("categories").length () > 0) {
							JSONObject cat_item = cur_item.optJSONArray ("categories").optJSONObject (0);
							MCategory category = MCategory.parseGPJSON (GRInterface.GRResourceType.SERVICE, cat_item, cat_item.getString ("icon"));

							MBase it = new MBase (cur_item.getString ("id"), "", cur_item.getString("name"), category, new MyLatLng (cur_item.optDouble ("latitude"), cur_item.optDouble ("longitude")));
							res.add (it);
						}
					}
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}

	/**
	 * Load the full details for a resource object.
	 *
	 * @param ctx Android context
	 * @param basicInfo An item with at least the category and id set
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static MBase getResource (Context ctx, MBase basicInfo, boolean cacheIt, MComprensorio override) {
		// basicInfo needs category and pk set; its other fields are ignored.
		return getResource (ctx, basicInfo.category, basicInfo.pk, cacheIt, override);
	}


	/**
	 * Load the full details for a resource object.
	 *
	 * @param ctx Android context
	 * @param category The main category to which this object belongs
	 * @param pk The ID of the object
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static MBase getResource (Context ctx, MCategory category, String pk, boolean cacheIt, MComprensorio override) {
		JSONObject j_res;
		String apiURL = getResourceURL (overrideCallDomain (override), category.resourceType, pk);

		try {
			if (cacheIt)
				j_res = GRCache.getFromCacheJSON (ctx, apiURL);
			else
				j_res = new JSONObject (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (override)));

			// Only the id from the response is used, not pk. TOUR is not handled here and yields
			// null; tours are loaded through getTour.
			switch (category.resourceType) {
				case ACCOMODATION:
					return MAccomodation.parseJSONGP (j_res.optString ("id"), category, j_res);

				case POI:
					return MPOI.parseJSONGP (j_res.optString("id"), category, j_res);

				case SERVICE:
					return MService.parseJSONGP (j_res.optString("id"), category, j_res);

				case TRACK:
					return MTrack.parseJSONGP (j_res.optString ("id"), category, j_res);
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}

	/**
	 * Utility to interpret a neighbour object from the JSON API
	 *
	 * @param neighbour_resource The JSON object describing the neighbour
	 * @param excludeSlug If valid, only items matching (or if inverse is true, not matching)
	 * 		this slug will be returned. This allows to return only items of the same category or
	 * 		not, according to the context.
	 * @param inverse_exclusion Valid if excludeSlug is a valid string: if false, only resources
	 * 		with the same category slug will be returned, if true, only resources belonging
	 * 		to other categories will be returned
	 * @param types The resource types accepted as neighbours
	 */
	private static MBase parseNeighbourJSON (JSONObject neighbour_resource, String excludeSlug, Boolean inverse_exclusion, ArrayList<GRInterface.GRResourceType> types) {
		String resource_type = neighbour_resource.optString ("resource_type");
		try {
			for (GRInterface.GRResourceType type : types) {
				if (GRInterface.resourceToAPIslug (type).equals(resource_type)) {
					if (neighbour_resource.optJSONArray("categories").length() > 0) {
						JSONObject cat_item = neighbour_resource.optJSONArray("categories").optJSONObject(0);
						MCategory category = MCategory.parseGPJSON (type, cat_item, cat_item.getString ("icon"));

						// Skip when the slug test equals inverse_exclusion. With false, neighbours
						// outside the excludeSlug category are dropped; with true, those inside it
						// are dropped. The continue moves on to the next accepted type, so a
						// skipped item normally ends as null.
						if (excludeSlug != null && excludeSlug.equals (category.slug) == inverse_exclusion)
							continue;

						return new MBase(neighbour_resource.getString("id"), "", neighbour_resource.getString("name"), category, new MyLatLng(neighbour_resource.optDouble("latitude"), neighbour_resource.optDouble("longitude")));
					} else {
						return null;
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}


	/**
	 * Load a list of resources near a route.
	 * Returned resources should include only not-Tour resources for the specified instance
	 *
	 * @param ctx Android context
	 * @param track_id The ID of the track
	 * @param meters The maximum distance of the matching objects from the track
	 * @param excludeSlug When set, exclude category matching or not matching this one
	 * @param overrideAPI If not null, override the default URL and athentication
	 */
	public static List<MNeighboor> getRouteNeighbours (Context ctx, String track_id, double meters, String excludeSlug, MComprensorio overrideAPI) {
		JSONArray j_res;
		// The distance is truncated to whole meters, so 1500.9 becomes "1500".
		String apiURL = getTrackNeighboursURL (overrideCallDomain (overrideAPI), track_id, String.valueOf ((int)meters));

		try {
			// TRACK is not among the accepted types, so track neighbours are always dropped.
			ArrayList<GRInterface.GRResourceType> types = new ArrayList<> ();
			types.add (GRInterface.GRResourceType.ACCOMODATION);
			types.add (GRInterface.GRResourceType.POI);
			types.add (GRInterface.GRResourceType.SERVICE);

			j_res = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (overrideAPI)));
			List<MNeighboor> res = new ArrayList<> ();

			for (int a = 0; a < j_res.length (); a ++) {
				try {
					JSONObject cur_item = j_res.getJSONObject (a);
					// With inverse false, a set excludeSlug keeps only neighbours in that same
					// category.
					MBase neighbour = parseNeighbourJSON (cur_item, excludeSlug, false, types);
					if (neighbour != null)
						res.add (new MNeighboor(neighbour, cur_item.optDouble ("distance_from_start"), cur_item.optDouble ("distance_to_line")));
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}


	/**
	 * Load a list of resources near a given specific resource.
	 * Returned resources should include only resources belonging to the specified instance
	 *
	 * @param type The resource type of the resource
	 * @param pk		The ID of the resource
	 * @param meters The maximum distance of the matching objects from the resource
	 * @param excludeSlug When set, exclude category matching or not matching this one
	 * @param overrideAPI If not null, override the default URL and athentication
	 */
	public static List<MBase> getNeighbours (GRInterface.GRResourceType type, String pk, double meters, String excludeSlug, MComprensorio overrideAPI) {
		JSONArray j_res;
		String apiURL = getResourceNeighboursURL (overrideCallDomain (overrideAPI), type, pk, String.valueOf ((int)meters));

		try {
			ArrayList<GRInterface.GRResourceType> types = new ArrayList<> ();
			types.add (GRInterface.GRResourceType.ACCOMODATION);
			types.add (GRInterface.GRResourceType.POI);
			types.add (GRInterface.GRResourceType.SERVICE);

			// Tracks are accepted only when no category filter is given.
			if (excludeSlug == null)
				types.add (GRInterface.GRResourceType.TRACK);

			j_res = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (overrideAPI)));
			List<MBase> res = new ArrayList<> ();

			for (int a = 0; a < j_res.length (); a ++) {
				try {
					JSONObject cur_item = j_res.getJSONObject (a);
					// With inverse true, a set excludeSlug drops neighbours in that category.
					MBase neighbour = parseNeighbourJSON(cur_item, excludeSlug, true, types);
					if (neighbour != null)
						res.add (neighbour);
				} catch (Exception e2) {
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}


	/**
	 * Gather all tours and their basic information.
	 *
	 * @param ctx Android context
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static List<MTour> getTourList (Context ctx, boolean cacheIt, MComprensorio override) {
		// forTourList is false, so only parent tour categories are queried, with one list request
		// per category.
		List<MCategory> categories = getCategoryList (ctx, GRInterface.GRResourceType.TOUR, cacheIt, override, false);

		List<MTour> res = new ArrayList<> ();

		// A tour listed under two categories appears twice; no deduplication is done.
		for (MCategory cat : categories) {
			// Obtain the url of the resource belonging to a specific type
			String apiURL = getResourceListURL(overrideCallDomain(override), cat);

			// A failure on one category is logged and the remaining categories are still loaded.
			try {
				JSONArray j_res;
				// Load the list of all resources of a specific type with an API call
				if (cacheIt)
					j_res = GRCache.getFromCacheJSONArray(ctx, apiURL);
				else
					j_res = new JSONArray(NetworkHelper.httpsGetRequest(apiURL, "Basic " + overrideAuthToken(override)));

				// Add each element found into the global list
				for (int b = 0; b < j_res.length(); b++) {
					try {
						JSONObject tour_json = j_res.getJSONObject(b);

						MTour new_tour = new MTour(tour_json.optString("id"), tour_json.getString("slug"), tour_json.getString("name"), "", cat.slug);
						// The tour is added before the image and GPX are read, so a bad path
						// leaves it in the list without an ab track.
						res.add(new_tour);

						if (!tour_json.isNull("cover_image"))
							new_tour.images = new String[]{
									tour_json.optString("cover_image")
							};

						// Load the ab track together with the basic details
						try {
							// A missing or empty path skips GPX parsing.
							if (StringUtils.isNotEmpty(tour_json.optString("path")))
								new_tour.setAbTrack (parseTrackGPX(tour_json.optString("path")));
						} catch (Exception e2) {
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Gather the full information for a given tour.
	 *
	 * @param ctx Android context
	 * @param tourID The ID of the tour
	 * @param sourceCategorySlug Slug of the parent category where we need to return to
	 * @param cacheIt Use the cache for this call
	 * @param override If not null, override the default URL and athentication
	 */
	public static MTour getTour (Context ctx, String tourID, String sourceCategorySlug, boolean cacheIt, MComprensorio override) {

		// Obtain the url of the resource belonging to a specific type
		String apiURL = getResourceURL(overrideCallDomain(override), GRInterface.GRResourceType.TOUR, tourID);

		try {
			JSONObject j_res;
			// Load the tour details with an API call
			if (cacheIt)
				j_res = GRCache.getFromCacheJSON(ctx, apiURL);
			else
				j_res = new JSONObject(NetworkHelper.httpsGetRequest(apiURL, "Basic " + overrideAuthToken(override)));

			// This endpoint uses "tour_slug", "gpx", "track_id", "track_slug" and "cover", unlike
			// the list endpoints.
			MTour res = new MTour(j_res.optString("id"), j_res.optString("tour_slug"), j_res.optString("name"), j_res.optString("rb_description"), sourceCategorySlug);
			// parseTrackGPX returns null on a bad document, so the ab track can be null.
			res.setAbTrack (parseTrackGPX (j_res.optString("gpx")));

			// Load tracks for accessing them if user select one of the tracks in the tour detail page
			List<MTrack> tracks = new ArrayList<> ();

			JSONArray tracks_json = j_res.optJSONArray("tracks");
			// There is no per-track catch here: a missing tracks array or a null entry makes the
			// whole call return null.
			for (int b = 0; b < tracks_json.length(); b ++) {
				JSONObject track_json = tracks_json.optJSONObject (b);
				// Tracks without a category are left out.
				if (track_json.optJSONArray ("categories").length () == 0)
					continue;

				MyLatLng startPos;
				// A start position is set only when both coordinates are present; otherwise it
				// stays null.
				if (track_json.isNull("latitude") || track_json.isNull("longitude"))
					startPos = null;
				else
					startPos = new MyLatLng(track_json.optDouble ("latitude"), track_json.optDouble ("longitude"));

				// The category name is the tour name, and its icon is the first category's icon,
				// or "" when absent.
				MCategory category = new MCategory (GRInterface.GRResourceType.TRACK, res.name, track_json.optJSONArray("categories").optJSONObject(0).optString("icon", ""));
				MTrack new_track = new MTrack (track_json.optString ("track_id"), track_json.optString ("track_slug"), track_json.optString("name"), "", category, null, startPos);
				new_track.diff_cycle = track_json.optString("difficulty_cycle");
				new_track.diff_walk = track_json.optString("difficulty_foot");
				new_track.length =	track_json.optString("length");
				if (!track_json.isNull("cover"))
					new_track.images = new String [] {
							track_json.optString ("cover")
					};
				tracks.add (new_track);
			}
			res.setTracks (tracks);

			// cover_image applies to the tour itself; track covers come from "cover".
			if (!j_res.isNull("cover_image"))
				res.images = new String[] {
						j_res.optString("cover_image")
				};

			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Retrieve a list of all available localnets.
	 *
	 * @param ctx Android context
	 * @param useCache Use the cache for this call
	 */
	public static List<MComprensorio> getLocalNetList (Context ctx, boolean useCache) {
		JSONArray j_res;
		// Always uses the main domain and the init token; local nets are never loaded through an
		// override.
		String apiURL = getLocalNetListURL (getMainDomain ());

		try {
			if (useCache)
				j_res = GRCache.getFromCacheJSONArray (ctx, apiURL);
			else
				j_res = new JSONArray (NetworkHelper.httpsGetRequest (apiURL, "Basic " + API_AUTH_HEADER));

			List<MComprensorio> res = new ArrayList<> ();
			// There is no per-item catch: one null entry fails the whole list and the call returns
			// null.
			for (int a = 0; a < j_res.length (); a ++) {
				JSONObject cur_obj = j_res.optJSONObject(a);
				MComprensorio it = new MComprensorio(cur_obj.optString("id"), cur_obj.optString("name"), cur_obj.optString("cover"), "", cur_obj.optString("url_info_page"), GRUtils.extractBaseURL(cur_obj.optString("url")), cur_obj.optString("token"));
				res.add (it);
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}


	/**
	 * Load the list of resource types and counts for by given localnet/comprensorio
	 *
	 * @param ctx Android context
	 * @param it The comprensorio to update under the given endpoint with the given credentials
	 * @param useCache Use the cache for this call
	 */
	public static Boolean getLocalNetResources (Context ctx, MComprensorio it, boolean useCache) {
		JSONObject j_res;
		String apiURL = getCanaleMetaURL (it.url ());

		try {
			if (useCache)
				j_res = GRCache.getFromCacheJSON (ctx, apiURL);
			else
				j_res = new JSONObject (NetworkHelper.httpsGetRequest (apiURL, "Basic " + it.token));

			// Returns true after updating it, false when count_resources is absent, and null on a
			// request or parse failure. In the last two cases the comprensorio is left untouched.
			// Missing counts read as 0.
			if (j_res.optJSONObject("count_resources") != null) {
				JSONObject j_metas = j_res.optJSONObject("count_resources");

				it.setFeatures(j_metas.optInt("tour"), j_metas.optInt("track"), j_metas.optInt("accomodation"), j_metas.optInt("poi"), j_metas.optInt("service"));
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}

	/**
	 * Load banners for a given section ID.
	 *
	 * @param section The ID of the section belonging to the GP API
	 * @param override If not null, override the default URL and athentication
	 */
	public static List<MBanner> getBanners (BannerSection section, MComprensorio override) {
		String apiURL = getCanaleMetaURL (overrideCallDomain (override));

		try {
			// Banners are always fetched from the network; the cache is never used.
			JSONObject j_res = new JSONObject (NetworkHelper.httpsGetRequest (apiURL, "Basic " + overrideAuthToken (override)));

			JSONArray jo_entries;
			switch (section) {
				case HOME: jo_entries = j_res.optJSONArray ("gallery"); break;
				case TOUR_LIST: jo_entries = j_res.optJSONArray ("banner_lista_tour"); break;
				case TOUR_DETAIL: jo_entries = j_res.optJSONArray ("banner_dettaglio_tour"); break;
				case TRACK_LIST: jo_entries = j_res.optJSONArray ("banner_lista_itinerari"); break;
				case TRACK_DETAIL: jo_entries = j_res.optJSONArray ("banner_dettaglio_itinerario_giornaliero"); break;
				case POI_LIST: jo_entries = j_res.optJSONArray ("banner_lista_poi"); break;
				case POI_DETAIL: jo_entries = j_res.optJSONArray ("banner_dettagio_poi"); break;
				case SA_LIST: jo_entries = j_res.optJSONArray ("banner_lista_sa"); break;
				case SA_DETAIL: jo_entries = j_res.optJSONArray ("banner_dettaglio_sa"); break;
				case LOCALNET_LIST: jo_entries = j_res.optJSONArray ("banner_lista_reti_locali"); break;
				// SERVICE_LIST and SERVICE_DETAIL have no key here and so get an empty list.
				default: jo_entries = null;
			}

			// isNull(0) is true both for an empty array and for a JSON null first entry; both give
			// an empty list. Other failures return null.
			if (jo_entries == null || jo_entries.isNull (0))
				return new ArrayList<> ();

			List<MBanner> res = new ArrayList<> ();

			for (int a = 0; a < jo_entries.length (); a ++) {
				// A null entry after the first one throws, and the whole call returns null.
				JSONObject cur_obj = jo_entries.optJSONObject(a);
				MBanner it = new MBanner(cur_obj.optString("image"), cur_obj.optString("link"));
				res.add (it);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}


	/**
	 * Parse a GPX list of tracks in the main application.
	 * The GPX document is inserted as a GPX string in the JSON details of the resource,
	 * which is then parsed here, so this function obtains
	 * the same type returned by user tracks.
	 *
	 * @param gpx_content The content of the GPX associated with the JSON details of the tracks of a tour.
	 * @return A list of list of tracks, each tracks representing a separate day
	 */
	public static List<List<MyLatLng>> parseTrackGPX (String gpx_content) {
		try {
			GPXParser parser = new GPXParser ();
			// The GPX string is read as UTF-8. The result is null when parsing fails.
			InputStream stream = IOUtils.toInputStream (gpx_content, StandardCharsets.UTF_8);
			parser.parse (stream);
			return parser.trackPoints;
		} catch (Exception e) {
			e.printStackTrace ();
			return null;
		}
	}

	public enum BannerSection {
		HOME,
		TOUR_LIST,
		TRACK_LIST,
		POI_LIST,
		SA_LIST,
		SERVICE_LIST,
		TOUR_DETAIL,
		TRACK_DETAIL,
		POI_DETAIL,
		SA_DETAIL,
		SERVICE_DETAIL,
		LOCALNET_LIST
	}
}
