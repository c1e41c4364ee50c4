/*
 * Places route tracks and category markers onto a MapData. Each track list becomes a line in one
 * shared style, and its points also feed the map's area. Each marker registers a category icon
 * bitmap under the key that iconName derives, then adds a symbol that refers to that same key.
 */
package it.drabevan.sybelix.chskel.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapDataHelper {

    /**
     * Draws each track as a line tagged with object and adds its points to the area, then returns
     * the first point of the first track. An empty outer or first inner list, or any failure while
     * adding, is caught and printed and yields null. Lines already added stay on the map.
     */
    public static LatLng addPath(Context context, MapData mapData, List<List<MyLatLng>> trackPoints, Object object) {
        try {
            for (List<MyLatLng> tracks : trackPoints) {
                mapData.addLine(lineOptions(context, tracks), object);
                mapData.addArea(MyLatLng.castLatLng(tracks));
            }
            return trackPoints.get(0).get(0).getLatLng();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static LatLng addPath(Context context, MapData mapData, List<List<MyLatLng>> trackPoints) {
        return addPath(context, mapData, trackPoints, null);
    }

    /**
     * The colour resource is converted to an RGBA string and the width dimension resource is read
     * in pixels, so every track line gets the same style.
     */
    public static LineOptions lineOptions(Context context, List<MyLatLng> tracks) {
        return new LineOptions()
            .withLatLngs(MyLatLng.castLatLng(tracks))
            .withLineColor(ColorUtils.colorToRgbaString(context.getResources().getColor(AppTheme.COLOR_TRACK_R)))
            .withLineWidth(context.getResources().getDimension(R.dimen.map_track_width));
    }

    /**
     * Draws the same lines and area as addPath but computes no start point, so an empty
     * trackPoints list simply adds nothing.
     */
    public static void addPathForNav(Context context, MapData mapData, List<List<MyLatLng>> trackPoints, Object object) {
        try {
            for (List<MyLatLng> tracks : trackPoints) {
                mapData.addLine(lineOptions(context, tracks), object);
                mapData.addArea(MyLatLng.castLatLng(tracks));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addPathForNav(Context context, MapData mapData, List<List<MyLatLng>> trackPoints) {
        addPathForNav(context, mapData, trackPoints, null);
    }

    public static void addMarker(Context context, MapData mapData, MBase base, boolean addOnClick, boolean onlyForNav, boolean computeArea) {
        // A base without a basepoint has no position, so it is skipped before any icon is
        // registered.
        if (base.basepoint == null) return;
        addIcon(context, onlyForNav, mapData, base.category);
        addSymbol(context, mapData, base, addOnClick, onlyForNav, computeArea);
    }

    private static void addSymbol(Context context, MapData mapData, MBase base, boolean addOnClick, boolean onlyForNav, boolean computeArea) {
        SymbolOptions symbolOptions = new SymbolOptions()
            .withLatLng(base.basepoint.getLatLng())
            .withIconImage(iconName(base.category));

        // The name and category name are attached as symbol data only when clicks are wanted. Only
        // then is the base passed along with the symbol; otherwise null is passed.
        if (addOnClick) {
            JsonObject properties = new JsonObject();
            properties.addProperty("name", base.name);
            properties.addProperty("snippet", base.category.name);
            symbolOptions = symbolOptions.withData(properties);
        }

        mapData.addSymbol(symbolOptions, addOnClick ? base : null);

        if (computeArea) {
            mapData.addArea(symbolOptions.getLatLng());
        }
    }

    public static void addMarkers(Context context, MapData mapData, List<MBase> bases, boolean addOnClick, boolean onlyForNav, boolean computeArea) {
        if (bases == null) return;
        // Icons are registered once per iconName within one call. For example, three bases of one
        // category give one addIcon and three symbols. Categories that share an iconName all use
        // the bitmap of whichever base comes first.
        Set<String> addedIcons = new HashSet<>();
        for (MBase base : bases) {
            if (base.basepoint == null) continue;
            if (!addedIcons.contains(iconName(base.category))) {
                addIcon(context, onlyForNav, mapData, base.category);
                addedIcons.add(iconName(base.category));
            }
            addSymbol(context, mapData, base, addOnClick, onlyForNav, computeArea);
        }
    }

    public static int mapMarkerSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
    }

    public static String iconName(MCategory category) {
        // Picks the first non-empty value of slug, icon and pk. For example, an empty slug and
        // icon with pk "7" gives "7". Categories with all three empty share the constant key and
        // so share one icon. A null field throws here, since isEmpty is called on it.
        if (!category.slug.isEmpty()) {
            return category.slug;
        } else if (!category.icon.isEmpty()) {
            return category.icon;
        } else if (!category.pk.isEmpty()) {
            return category.pk;
        } else {
            return "_EMPTY_CATEGORY_";
        }
    }

    public static void addIcon(Context context, boolean onlyForNav, MapData mapData, MCategory category) {
        // The bitmap is built at the marker pixel size and varies with onlyForNav, then it is
        // registered under iconName.
        Bitmap bitmap = category.getIcon(mapMarkerSize(context), onlyForNav, context);
        mapData.addIcon(iconName(category), bitmap);
    }
}
