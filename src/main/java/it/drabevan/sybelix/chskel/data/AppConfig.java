package it.drabevan.sybelix.chskel.data;

import it.drabevan.sybelix.chskel.R;

/**
 * Configuration of the app built on the skeleton: backend, feature flags and their settings.
 */
public class AppConfig {

    // backend: false selects GPInterface, true GRInterface
    public static boolean IS_GEOROUTER = false;
    public static boolean IS_DEBUG = false;

    // features
    public static boolean FEAT_TUTORIAL = false;
    public static boolean AR_FUNCTIONS = true;
    public static boolean SHARE_FUNCTIONS = true;
    public static boolean ROUTE_NEIGHBOORS = true;
    public static boolean FEAT_SERVICES_ON_MAP = true;
    public static boolean OFFLINE_LOCAL_NETS = true;
    public static boolean GLOBAL_MAP_SHOW_DISCLAIMER = true;
    public static boolean ANALYTICS_REPORT = true;
    public static boolean MULTIMEDIA_ON_POINTS = true;
    public static boolean ACCOMODATION_ADDITIONAL_INFOS = true;
    public static boolean SERVICE_ADDITIONAL_INFOS = true;
    public static boolean CONTENT_RESTRICTED_BY_LOGIN = false;

    // category slugs
    public static String AR_SLUG = "punti-panoramici";
    public static String MULTIMEDIA_CAT_SLUG = "musei";
    public static String ROUTE_NEIGHBOUR_FILTER_SLUG = null;
    public static String POI_NEIGHBOUR_FILTERED_SLUG = null;

    // neighbours radius: {min, max} metres, initial slider position in %
    public static int[] ROUTE_NEIGHBOORS_RADIUS = {500, 2000};
    public static int ROUTE_NEIGHBOORS_INITIAL_RADIUS = 50;

    // issue reports: an e-mail address, or a URL starting with "http"
    public static String ISSUES_TARGET = "segnalazioni@localhost";
    public static int ISSUES_SUBJECT_R = R.string.cfg_issues_subject;
    public static int ISSUES_TEXT_R = R.string.cfg_issues_text;

    // maps
    public static String MAPBOX_STYLE = "mapbox://styles/mapbox/outdoors-v11";
    public static double MAP_OFFLINE_MIN_ZOOM = 10;
    public static double MAP_OFFLINE_MAX_ZOOM = 15;

    // look and timing
    public static String APP_NAME = "Vie Viandante";
    public static long SPLASH_DELAY = 1500;
    public static long BANNER_DELAY = 5000;
    public static double BANNER_RATIO = 3.0;
    public static double IMG_ASPECT_RATIO = 1.5;

    // URLs the in-app browser hands to an external app
    public static String[] WEBVIEW_OVERRIDE = new String[]{};
}
