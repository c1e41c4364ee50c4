/*
 * Tunes the shared map helper: the static block sets the info window layout, map options turn off
 * tilt and rotate gestures and place an accent-tinted attribution at the top start, and the user
 * location marker is tinted from three overridable color resources. Both constructors pass
 * straight through to MapViewHelper.
 */
package it.drabevan.sybelix.chskel.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;

/**
 * Map configuration tuning and other map helpers
 */
public class MyMapViewHelper extends MapViewHelper {
    /**
     * Color resource ids read each time location options are built, so changes must come before
     * the map is set up.
     */
    public static int userBgColorR = R.color.bianco_trasp;
    public static int userColorR = R.color.quasinero;
    public static int userAccColorR = R.color.bianco_trasp;

    static {
        // Runs once when this class is initialized and sets the inherited static layout field,
        // which is shared with the base helper.
        INFOW_LAYOUT = R.layout.my_map_infowindow;
    }

    public MyMapViewHelper(Context context, Bundle savedInstanceState,
                           View rootLayout,
                           String styleUrl,
                           OnMapCallback mapOkCallback,
                           boolean extraSettings) {
        super(context, savedInstanceState, rootLayout, styleUrl, mapOkCallback, extraSettings);
    }

    public MyMapViewHelper(Context context, Bundle savedInstanceState,
                           View rootLayout,
                           String styleUrl,
                           OnMapCallback mapOkCallback,
                           OnMiniMapClick miniMapCallback,
                           boolean extraSettings) {
        super(context, savedInstanceState, rootLayout, styleUrl, mapOkCallback, miniMapCallback, extraSettings);
    }

    @Override
    protected MapboxMapOptions customInitOpts(Context context, boolean extraSettings, MapboxMapOptions initOpts) {
        // Adjusts the options built by the base class rather than replacing them.
        return initOpts
                .tiltGesturesEnabled(false)
                .rotateGesturesEnabled(false)
                .attributionGravity(Gravity.START | Gravity.TOP)
                .attributionTintColor(context.getResources().getColor(AppTheme.COLOR_ACCENT_R));
    }

    /**
     * Starts from the base class's location options and overrides only the four tints, resolving
     * the color resources through the given context.
     */
    @Override
    protected LocationComponentOptions.Builder initLocationComponentOptions(Context context, LocationComponentOptions.Builder optionsBuilder) {
        // A fully transparent bearing tint, so the bearing indicator takes no color.
        return super.initLocationComponentOptions(context, optionsBuilder)
                .bearingTintColor(Color.TRANSPARENT)
                .backgroundTintColor(context.getResources().getColor(userBgColorR))
                .foregroundTintColor(context.getResources().getColor(userColorR))
                .accuracyColor(context.getResources().getColor(userAccColorR));
    }
}
