/*
 * Holds the typefaces, colour resource ids and drawable ids that the app's screens read, plus
 * tourIcon, which picks a tour's drawable from its category slug. Every field is a mutable static,
 * so a value assigned at run time is what later readers get.
 */
package it.drabevan.sybelix.chskel.data;

import android.graphics.Typeface;

import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.grlib.GRConfig;

/**
 * Fonts, colours and drawables of the app built on the skeleton.
 */
public class AppTheme {

    /**
     * Plain platform typefaces until something reassigns them.
     */
    public static Typeface fontBold = Typeface.DEFAULT_BOLD;
    public static Typeface fontStd = Typeface.DEFAULT;

    /**
     * These are resource ids, not colour values, so they must be resolved through the resources
     * before drawing.
     */
    public static int COLOR_ACCENT_R = R.color.theme_accent;
    public static int COLOR_ALERT_BG_R = R.color.theme_alert_bg;
    public static int COLOR_TRACK_R = R.color.theme_track;

    // download / delete buttons (points lists, route detail)
    public static int DRW_DWN_RES = R.drawable.ic_download;
    public static int DRW_DEL_RES = R.drawable.ic_delete;
    /**
     * The track buttons point at the same drawables as the resource buttons but stay separate
     * fields, so either pair can be changed on its own.
     */
    public static int DRW_DWN_TRACK = R.drawable.ic_download;
    public static int DRW_DEL_TRACK = R.drawable.ic_delete;

    // route detail data rows
    public static int ic_distance = R.drawable.ic_generic;
    public static int ic_start_info = R.drawable.ic_generic;
    public static int ic_end_info = R.drawable.ic_generic;
    public static int ic_length = R.drawable.ic_tracks;
    /**
     * Walking and cycling difficulty reuse the foot and bike drawables that tourIcon returns for
     * those categories.
     */
    public static int ic_diff_walk = R.drawable.ic_f_piedi;
    public static int ic_diff_cycle = R.drawable.ic_f_bici;
    public static int ic_climb_up = R.drawable.ic_generic;
    public static int ic_climb_down = R.drawable.ic_generic;
    public static int ic_max_height = R.drawable.ic_generic;
    public static int ic_cycle_percent = R.drawable.ic_f_bici;
    public static int ic_offroad_percent = R.drawable.ic_generic;
    public static int ic_coated_percent = R.drawable.ic_generic;
    public static int ic_suggested_time = R.drawable.ic_generic;

    // icon of a tour by its category slug
    public static int tourIcon(String slug) {
        // Foot, bike and horse filters are tried in that order; any other slug gets the generic
        // tours drawable.
        if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(slug))
            return R.drawable.ic_f_piedi;
        if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(slug))
            return R.drawable.ic_f_bici;
        if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(slug))
            return R.drawable.ic_f_horse;
        return R.drawable.ic_tours;
    }
}
