/*
 * Holds mutable static category names used to filter tours and routes by travel mode. Tour filters
 * are single strings that setGPCategories overwrites with an alternative set, while route filters
 * are arrays checked through isInFilter.
 */
package it.drabevan.sybelix.grlib;

/**
 * Group static configuration vars here
 */
public class GRConfig {

	public static String TOUR_BIKE_CAT_FILTER = "By bike";
	public static String TOUR_FOOT_CAT_FILTER = "By foot";
	public static String TOUR_HORSE_CAT_FILTER = "On horseback";
	public static String[] ROUTE_BIKE_CAT_FILTER = { "bici" };
	public static String[] ROUTE_FOOT_CAT_FILTER = { "piedi" };
	public static String[] ROUTE_HORSE_CAT_FILTER = { "cavallo" };

	// call to apply the alternative tour category names
	public static void setGPCategories() {
		TOUR_BIKE_CAT_FILTER = "tour-bybike";
		TOUR_FOOT_CAT_FILTER = "tour-byfoot";
		TOUR_HORSE_CAT_FILTER = "tour-onhorseback";
	}

	/**
	 * Exact, case-sensitive match that stops at the first hit; an empty array gives false.
	 */
	public static boolean isInFilter(String[] filter, String what) {
		for (String f: filter)
			if (f.equals(what))
				return true;
		return false;
	}
}
