/*
 * Records usage events by writing one info-level log line per event: the event name, a space, then
 * the values joined by spaces. Each public rec method fixes an event name and passes its arguments
 * in order. recUserOnTrack also stores the track key in a static set, so needUserOnTrack can tell
 * whether that key was already recorded while this process runs.
 */
package it.drabevan.sybelix.chskel.data;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Usage events. Stands in for an analytics service: each event is written to the log (tag
 * "Analytics") as its name followed by its values.
 */
public class AnalyticsHelper {

    private static final String TAG = "Analytics";
    // tracks on which the user has been seen during this run
    private static final Set<String> usersOnTrack = new HashSet<>();

    /**
     * With no values, the line is the name followed by a space, as in "ar_open ".
     * recTourDetail("12", "via") logs "tour_detail 12 via".
     */
    private static void rec(String event, String... values) {
        Log.i(TAG, event + " " + TextUtils.join(" ", values));
    }

    /**
     * True until recUserOnTrack stores this key. The set is in memory only, so it starts empty in
     * each new process.
     */
    public static boolean needUserOnTrack(String pk) {
        return !usersOnTrack.contains(pk);
    }

    public static void recUserOnTrack(String pk, String slug) {
        // The key is stored before the log line is written. A repeat call logs again, so
        // needUserOnTrack is what lets a caller record a key only once.
        usersOnTrack.add(pk);
        rec("user_on_track", pk, slug);
    }

    public static void recAROpen() { rec("ar_open"); }
    public static void recGlobalMapOpen() { rec("global_map_open"); }
    public static void recToursList() { rec("tours_list"); }
    public static void recRoutesList() { rec("routes_list"); }
    public static void recPOIList() { rec("poi_list"); }
    public static void recSAList() { rec("sa_list"); }
    public static void recSRVList() { rec("srv_list"); }
    public static void recLocalNetList() { rec("localnet_list"); }
    /**
     * The keyword is one value, so spaces inside it cannot be told apart from the separators in
     * the log line.
     */
    public static void recSearch(String keyword) { rec("search", keyword); }
    public static void recPageDetail(String page, String url) { rec("page_detail", page, url); }
    public static void recLocalNetDetail(String pk, String url) { rec("localnet_detail", pk, url); }
    public static void recTourDetail(String pk, String slug) { rec("tour_detail", pk, slug); }
    public static void recRouteDetail(String pk, String slug) { rec("route_detail", pk, slug); }
    public static void recRouteMap(String pk, String slug) { rec("route_map", pk, slug); }
    public static void recRouteNavi(String pk, String slug) { rec("route_navi", pk, slug); }
    public static void recFeedbackRouteSend(String pk, String slug) { rec("feedback_route_send", pk, slug); }
    public static void recPOIDetail(String pk, String slug) { rec("poi_detail", pk, slug); }
    public static void recSADetail(String pk, String slug) { rec("sa_detail", pk, slug); }
    public static void recSRVDetail(String pk, String slug) { rec("srv_detail", pk, slug); }
    public static void recShareTour(String pk, String slug) { rec("share_tour", pk, slug); }
    public static void recShareTrack(String pk, String slug) { rec("share_track", pk, slug); }
    public static void recSharePOI(String pk, String slug) { rec("share_poi", pk, slug); }
    public static void recShareSA(String pk, String slug) { rec("share_sa", pk, slug); }
}
