// Stand-in for the Mapbox Maps SDK v9 (renderer): colour to style-string conversion.
package com.mapbox.mapboxsdk.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ColorUtils {
    /** E.g. 0xFFFF0000 gives "rgba(255, 0, 0, 1)"; alpha as #.### of 1. */
    public static String colorToRgbaString(int color) {
        String alpha = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US)).format(((color >> 24) & 0xFF) / 255.0f);
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
    }
}
