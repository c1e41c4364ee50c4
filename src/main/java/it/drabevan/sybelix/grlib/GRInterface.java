/*
 * Builds GeoRouter requests and turns their answers into the app's models. RPC calls are JSON
 * bodies made by rpcQuery; rpc either posts them or looks them up in GRCache under a key joining
 * the RPC URL and the body. REST lists go through rest and features the same way, keyed by their
 * URL. When a request fails, results and features give empty arrays, so list methods return empty
 * lists, while single-item methods return null. Fetching methods resolve their domain through dom,
 * so null targets the main domain; the sign-in calls always use the main domain.
 */
package it.drabevan.sybelix.grlib;

import android.content.Context;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.sybelix.grlib.model.MAccomodation;
import it.drabevan.sybelix.grlib.model.MBanner;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MPOI;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;
import it.drabevan.sybelix.grlib.model.MyUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the GeoRouter backend (JSON-RPC at <domain>rpc, lists and tours as GeoJSON under
 * <domain>api/). With AppConfig.IS_GEOROUTER false only the resource type helpers, the language
 * and domain (those of GPInterface) and the user sign-in calls run; the rest is the plain form
 * the GR branches, GRCache and the models' GR parsers expect. A null domain means the main one.
 */
public class GRInterface {

    /**
     * The six kinds of resource: resourceToAPIslug gives each one its URL and RPC spelling, and
     * resourceToLabelR its label.
     */
    public enum GRResourceType {
        ACCOMODATION, POI, SERVICE, TRACK, STATICTRACK, TOUR
    }

    // URL segment and "resource_type" value of each kind
    public static String resourceToAPIslug(GRResourceType type) {
        switch (type) {
            case ACCOMODATION: return "accomodation";
            case POI: return "poi";
            case SERVICE: return "service";
            case TRACK: return "track";
            case STATICTRACK: return "statictrack";
            // TOUR is the only kind left for the default branch, so it yields "tour".
            default: return "tour";
        }
    }

    // label naming the kind of a resource
    public static int resourceToLabelR(GRResourceType type) {
        switch (type) {
            case ACCOMODATION: return R.string.res_label_accomodation;
            case POI: return R.string.res_label_poi;
            case SERVICE: return R.string.res_label_service;
            case TOUR: return R.string.res_label_tour;
            // TRACK and STATICTRACK both reach the default and share the track label.
            default: return R.string.res_label_track;
        }
    }

    public static String getLanguage() {
        return GPInterface.getLanguage();
    }

    public static String getMainDomain() {
        return GPInterface.getMainDomain();
    }

    private static String dom(String domain) {
        // Only null means the main domain; any other value, empty included, is used as given.
        return domain != null ? domain : getMainDomain();
    }

    /* ------------------
     *     RPC
     * ------------------ */

    public static String getRPCBase(String domain) {
        // The domain is concatenated without a separator, so it has to carry its own trailing
        // slash, as every URL builder here expects.
        return domain + "rpc";
    }

    // cache key of an RPC answer
    public static String fakeXMLRPC_URL(String domain, String postData) {
        // The key is the RPC URL, a question mark and the whole JSON body, so the same query on
        // two domains, or with different params, gets a different entry.
        return getRPCBase(domain) + "?" + postData;
    }

    // {"method": method, "params": {key: value, ...}}
    private static JSONObject rpcQuery(String method, String... params) {
        try {
            JSONObject p = new JSONObject();
            // Params are read as key, value pairs, and the loop condition drops a trailing key
            // that has no value: ("id", "7", "lang") gives params {"id": "7"}.
            for (int a = 0; a + 1 < params.length; a += 2)
                p.put(params[a], params[a + 1]);
            return new JSONObject().put("method", method).put("params", p);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getCanaleMetaRPC(String pk) {
        return rpcQuery("get_canale_meta", "id", pk);
    }

    public static JSONObject getCategoryListRPC(GRResourceType type) {
        return rpcQuery("get_category_list", "resource_type", resourceToAPIslug(type));
    }

    public static JSONObject getResourceRPC(GRResourceType type, String pk) {
        // For example, POI and "42" give {"method": "get_resource", "params": {"resource_type":
        // "poi", "id": "42"}}.
        return rpcQuery("get_resource", "resource_type", resourceToAPIslug(type), "id", pk);
    }

    public static JSONObject getImageRPC(String name) {
        return rpcQuery("get_image", "name", name);
    }

    public static String getGalleryRPC(String name) {
        // Unlike the other builders, this returns the serialized text, not the JSONObject.
        return rpcQuery("get_gallery", "name", name).toString();
    }

    // answer of an RPC query, from the cache (as GRCache.pushInCacheRPC stored it) or the network
    private static JSONObject rpc(Context ctx, String domain, JSONObject query, boolean cacheIt) {
        String post = query.toString();
        try {
            // With cacheIt the answer comes only from GRCache under the fakeXMLRPC_URL key, and
            // this method sends no request. Without it, the body is posted through
            // GRCache.doRPCCall and the returned blob is parsed as text.
            return cacheIt ? GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(dom(domain), post))
                    : new JSONObject(GRUtils.blobToString(GRCache.doRPCCall(getRPCBase(dom(domain)), post)));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, parse errors included, comes back as null, which results turns into an
            // empty array.
            return null;
        }
    }

    // the "result" array of an RPC answer, empty on failure
    private static JSONArray results(Context ctx, String domain, JSONObject query, boolean cacheIt) {
        JSONObject answ = rpc(ctx, domain, query, cacheIt);
        JSONArray res = answ != null ? answ.optJSONArray("result") : null;
        // A missing or non-array "result" also gives an empty array, so callers can loop over it
        // without null checks.
        return res != null ? res : new JSONArray();
    }

    /* ------------------
     *     USERS
     * ------------------ */

    public static MyUser rpcCheckUser(String user, String pwd) {
        // Both sign-in calls go through rpcUser, so they always hit the main domain and never the
        // cache.
        return rpcUser(rpcQuery("check_user", "username", user, "password", pwd), pwd);
    }

    public static MyUser rpcRegisterUser(String user, String pwd, String email, String fname, String lname) {
        return rpcUser(rpcQuery("register_user", "username", user, "password", pwd, "email", email,
                "first_name", fname, "last_name", lname), pwd);
    }

    // null on a communication failure; the password sent is kept, as the server does not echo it
    private static MyUser rpcUser(JSONObject query, String pwd) {
        try {
            String answ = NetworkHelper.httpsPostJSONRequest(getRPCBase(getMainDomain()), query.toString());
            // A reply that is not JSON makes new JSONObject throw here and gives null, not a user
            // with the COMM error that forgeFromJSON sets for unreadable text.
            return answ == null ? null : MyUser.forgeFromJSON(new JSONObject(answ).put("password", pwd).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* ------------------
     *     REST (GeoJSON)
     * ------------------ */

    public static String getBaseSimpleResourceListURL(String domain, MCategory category) {
        // For example, a POI category with pk 12 gives <domain>api/poi/list/12. The domain is used
        // as passed, so callers resolve it with dom first.
        return domain + "api/" + resourceToAPIslug(category.resourceType) + "/list/" + category.pk;
    }

    public static String getTourURL(String domain, String pk) {
        return domain + "api/tour/" + pk;
    }

    public static String getAltProfileURL(GRResourceType type, String pk, String slug, String domain) {
        // For example, TRACK, pk "5" and slug "anello" give
        // <domain>api/track/5/anello_profile.png; here a null domain is resolved.
        return dom(domain) + "api/" + resourceToAPIslug(type) + "/" + pk + "/" + slug + "_profile.png";
    }

    private static JSONObject rest(Context ctx, String url, boolean cacheIt) {
        try {
            // With cacheIt the document comes only from GRCache, keyed by the URL; otherwise it is
            // a fresh GET. Any failure gives null.
            return cacheIt ? GRCache.getFromCacheJSON(ctx, url) : new JSONObject(NetworkHelper.httpsGetRequest(url));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONArray features(Context ctx, String url, boolean cacheIt) {
        JSONObject j = rest(ctx, url, cacheIt);
        JSONArray res = j != null ? j.optJSONArray("features") : null;
        // A missing "features" array gives an empty one, so the list builders return empty lists
        // on failure.
        return res != null ? res : new JSONArray();
    }

    /* ------------------
     *     RESOURCES
     * ------------------ */

    public static List<MCategory> getCategoryList(Context ctx, GRResourceType type, boolean cacheIt, String domain) {
        List<MCategory> res = new ArrayList<>();
        JSONArray items = results(ctx, domain, getCategoryListRPC(type), cacheIt);
        for (int a = 0; a < items.length(); a++) {
            try {
                // Each item is parsed with its own "icon". An item that fails to parse is dropped
                // and the rest are kept.
                res.add(MCategory.parseJSON(type, items.getJSONObject(a), items.getJSONObject(a).optString("icon")));
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static List<MBase> getBaseResourceList(Context ctx, MCategory category, boolean cacheIt, String domain) {
        List<MBase> res = new ArrayList<>();
        JSONArray items = features(ctx, getBaseSimpleResourceListURL(dom(domain), category), cacheIt);
        for (int a = 0; a < items.length(); a++) {
            JSONObject it = items.optJSONObject(a), p = it.optJSONObject("properties");
            // The display name is the field for the current language, such as "name_it", and
            // optString gives "" when that translation is missing. The base point comes from the
            // GeoJSON geometry.
            res.add(new MBase(it.optString("id"), p.optString("slug"), p.optString("name_" + getLanguage()),
                    category, MBase.extractBasePoint(it.optJSONObject("geometry"))));
        }
        return res;
    }

    public static List<MTrack> getTracksResourceList(Context ctx, MCategory category, boolean skipTracksInTour, boolean cacheIt, String domain) {
        List<MTrack> res = new ArrayList<>();
        JSONArray items = features(ctx, getBaseSimpleResourceListURL(dom(domain), category), cacheIt);
        for (int a = 0; a < items.length(); a++) {
            JSONObject it = items.optJSONObject(a), p = it.optJSONObject("properties");
            // With skipTracksInTour, features flagged in_tour are left out; a missing flag reads
            // as false, so that feature is kept.
            if (skipTracksInTour && p.optBoolean("in_tour"))
                continue;
            // The description is left empty, and the same geometry yields both the full path and
            // the base point.
            res.add(new MTrack(it.optString("id"), p.optString("slug"), p.optString("name_" + getLanguage()), "",
                    category, MTrack.extractPath(it.optJSONObject("geometry")), MBase.extractBasePoint(it.optJSONObject("geometry"))));
        }
        return res;
    }

    public static List<MTour> getTours(Context ctx, boolean cacheIt, String domain) {
        List<MTour> res = new ArrayList<>();
        // Makes one category RPC, then one list request per tour category. The result follows
        // category order, and a tour listed under two categories appears once for each.
        for (MCategory cat : getCategoryList(ctx, GRResourceType.TOUR, cacheIt, domain))
            for (MBase b : getBaseResourceList(ctx, cat, cacheIt, domain))
                res.add(new MTour(b.pk, b.slug, b.name, "", cat.slug));
        return res;
    }

    public static MTour getTour(Context ctx, String pk, String sourceCategorySlug, boolean cacheIt, String domain) {
        try {
            // Only the first feature's properties are read. A missing document or array throws
            // into the catch and gives null.
            JSONObject p = rest(ctx, getTourURL(dom(domain), pk), cacheIt).getJSONArray("features").getJSONObject(0).getJSONObject("properties");
            // The category is overwritten with the caller's slug before parsing, so the tour keeps
            // the category it was reached from.
            p.put("category", sourceCategorySlug);
            // The only image is main_image_url, or "" if it is absent.
            return MTour.parseJSON(getLanguage(), pk, p, new String[]{p.optString("main_image_url")});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static MBase getResource(Context ctx, MBase basicInfo, boolean cacheIt, String domain) {
        return getResource(ctx, basicInfo.category, basicInfo.pk, cacheIt, domain);
    }

    // the GR detail parsers cover accomodations, POIs and tracks
    public static MBase getResource(Context ctx, MCategory category, String pk, boolean cacheIt, String domain) {
        try {
            // The data sits in the "fields" object of the get_resource answer, and its image_url
            // becomes the only image.
            JSONObject f = rpc(ctx, domain, getResourceRPC(category.resourceType, pk), cacheIt).getJSONObject("result").getJSONObject("fields");
            String[] images = new String[]{f.optString("image_url")};
            // SERVICE and TOUR match no case and fall through to the null below, as does any
            // failure.
            switch (category.resourceType) {
                case ACCOMODATION: return MAccomodation.parseJSON(getLanguage(), pk, category, f, images);
                case POI: return MPOI.parseJSON(getLanguage(), pk, category, f, images);
                case TRACK:
                case STATICTRACK: return MTrack.parseJSON(getLanguage(), pk, category, f, images);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // an item of a neighbours or search answer, null for a kind not listed
    private static MBase parseItem(JSONObject o) throws Exception {
        // The kind is found by comparing "resource_type" with each slug in enum order; the first
        // match wins.
        for (GRResourceType type : GRResourceType.values()) {
            if (resourceToAPIslug(type).equals(o.optString("resource_type"))) {
                JSONObject c = o.getJSONObject("category");
                // A missing "id" or "category" throws, and the caller then skips the item. The
                // base point is parsed from the "geom" text according to the item's kind.
                return new MBase(o.getString("id"), o.optString("slug"), o.optString("name_" + getLanguage()),
                        MCategory.parseJSON(type, c, c.optString("icon")), MBase.extractBasePoint(type, o.optString("geom")));
            }
        }
        return null;
    }

    private static List<MBase> parseItems(JSONArray items) {
        List<MBase> res = new ArrayList<>();
        for (int a = 0; a < items.length(); a++) {
            try {
                MBase it = parseItem(items.getJSONObject(a));
                // Unknown kinds come back null and are left out, so the list can be shorter than
                // the answer.
                if (it != null)
                    res.add(it);
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static List<MBase> getNeighbours(Context ctx, GRResourceType type, String pk, double meters, String excludeSlug, String domain) {
        // The radius is truncated to whole meters, so 1500.9 becomes "1500". Neighbour and search
        // answers are never cached.
        return parseItems(results(ctx, domain, rpcQuery("get_neighbours", "resource_type", resourceToAPIslug(type), "id", pk,
                "radius", String.valueOf((int) meters), "exclude_category", excludeSlug), false));
    }

    public static List<MNeighboor> getRouteNeighbours(Context ctx, String trackID, double meters, String filterSlug, String domain) {
        List<MNeighboor> res = new ArrayList<>();
        JSONArray items = results(ctx, domain, rpcQuery("get_route_neighbours", "id", trackID,
                "radius", String.valueOf((int) meters), "category", filterSlug), false);
        for (int a = 0; a < items.length(); a++) {
            try {
                JSONObject o = items.getJSONObject(a);
                MBase it = parseItem(o);
                if (it != null)
                    res.add(new MNeighboor(it, o.optDouble("distance_from_start"), o.optDouble("distance_to_line")));
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static List<MBase> getResourceSearch(Context ctx, String keyword, String domain) {
        return parseItems(results(ctx, domain, rpcQuery("search", "keyword", keyword, "lang", getLanguage()), false));
    }

    /* ------------------
     *     CHANNELS
     * ------------------ */

    public static List<MComprensorio> getComprensori(Context ctx, boolean cacheIt) {
        List<MComprensorio> res = new ArrayList<>();
        // Channels are always listed from the main domain, and each one's url is reduced to its
        // base URL.
        JSONArray items = results(ctx, null, rpcQuery("get_canali"), cacheIt);
        for (int a = 0; a < items.length(); a++) {
            JSONObject o = items.optJSONObject(a);
            res.add(new MComprensorio(o.optString("id"), o.optString("name"), o.optString("image"),
                    o.optString("description"), GRUtils.extractBaseURL(o.optString("url"))));
        }
        return res;
    }

    public static Boolean getComprensorioResources(Context ctx, MComprensorio it, boolean cacheIt) {
        try {
            JSONObject f = rpc(ctx, null, getCanaleMetaRPC(it.pk), cacheIt).getJSONObject("result").getJSONObject("fields");
            // The counts are written into the passed channel, and a missing count reads as 0.
            it.setFeatures(f.optInt("geohub_route_count"), f.optInt("geohub_map_count"), f.optInt("vgi_map_count"),
                    f.optInt("geohub_track_count"), f.optInt("vgi_track_count"), f.optInt("vgi_sa_count"), f.optInt("vgi_poi_count"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The result is a Boolean: true on success, but null rather than false on any failure.
            return null;
        }
    }

    public static List<MBanner> getBanners(Context ctx, String domain) {
        List<MBanner> res = new ArrayList<>();
        // Banners come in the current language and are never cached.
        JSONArray items = results(ctx, domain, rpcQuery("get_banners", "lang", getLanguage()), false);
        for (int a = 0; a < items.length(); a++)
            res.add(new MBanner(items.optJSONObject(a).optString("image"), items.optJSONObject(a).optString("link")));
        return res;
    }
}
