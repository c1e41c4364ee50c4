/*
 * Wraps one Mapbox MapView. The constructor puts the view into a placeholder and asks for the map
 * and its style asynchronously; onStyleLoaded then creates the line and symbol managers, an
 * optional scale bar and, with a location permission, the location component. initMap marks a load
 * as pending, and startLoad runs it once the style exists: the callback's loadMapData runs on a
 * worker thread, and processToMap places the result on the UI thread only if that load is still
 * the latest. Placed MapData objects keep the annotation-to-tag maps that tagOf reads on each tap.
 * The destroyed flag, set by onDestroy, stops later loads and lifecycle forwarding.
 */
package it.drabevan.android.midalib.mapbox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.List;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.mapbox.plugins.ScaleBarPlugin;

/**
 * Controller of one Mapbox map: puts a MapView into a placeholder, loads the caller's MapData off the
 * UI thread and places its icons, lines and symbols, opens an info window when a tagged symbol or
 * line is tapped, moves the camera and forwards the view lifecycle.
 */
public class MapViewHelper {

    /** What a screen gives the map: its data, what to do after each load, and tap answers. */
    public interface OnMapCallback {
        /** Runs off the UI thread. */
        MapData loadMapData(MapViewHelper helper);

        /** On the UI thread, after the data is placed. */
        boolean postLoad(MapViewHelper helper);

        /**
         * Called with true when a load starts. The matching false comes only from a load that is
         * still the latest when its result reaches the UI thread.
         */
        void toggleProgress(boolean visible);

        /** The area centerContent frames; null for the area of the last loaded MapData. */
        default LatLngBounds getContentArea() { return null; }

        /**
         * Receives the inflated view after title and description are filled and the view is added
         * to the map, so the layout's other views can be set here.
         */
        default void onInfoWindowOpen(View view, Object tag) { }

        /** False closes the info window. */
        default boolean onInfoWindowClick(Object tag) { return false; }

        /** True opens the info window. */
        default boolean onLineClick(Line line, Object tag) { return true; }

        /**
         * Called only for symbols that have a tag. True opens the info window, filled from the
         * symbol's JSON data.
         */
        default boolean onSymbolClick(Symbol symbol, Object tag) { return true; }
    }

    /** Given by small maps; this helper has no map-tap hook, so it is not called. */
    public interface OnMiniMapClick {
        void onMiniMapClick();
    }

    /**
     * Initial camera target of every new map, used with DEFAULT_ZOOM. Being a mutable static, a
     * change affects only helpers built afterwards.
     */
    public static LatLng MAP_DEFAULT_CENTER = new LatLng(42.5, 12.5);
    /**
     * Read at each tap. fillText fills infowindow_title and infowindow_description when the layout
     * has them.
     */
    protected static int INFOW_LAYOUT = R.layout.my_map_infowindow;

    // Set by customInitOpts overrides; the scale bar is added when the style is loaded.
    protected boolean SHOW_SCALE = false;
    /**
     * Four values handed in order to ScaleBarPlugin.setMargins; null skips that call.
     */
    protected int[] SCALE_MARGINS = null;
    /**
     * A color resource id passed to ScaleBarPlugin.
     */
    protected int SCALE_COLOR = android.R.color.black;

    private static final double DEFAULT_ZOOM = 6;
    /**
     * Minimum zoom for centerUser; a camera that is already closer keeps its zoom.
     */
    private static final double USER_ZOOM = 15;
    /**
     * Converted to pixels with the display density: at density 2.0, 32 dp gives 64 px on each
     * side.
     */
    private static final int CONTENT_PADDING_DP = 32;

    private final Context context;
    private final OnMapCallback callback;
    private final MapView mapView;
    /**
     * Carries load results from the worker thread back to the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private MapboxMap map;
    private Style style;
    private SymbolManager symbolManager;
    private LineManager lineManager;
    private LocationEngine locationEngine;
    /**
     * MapData placed since the last clear, searched in order by tagOf. clearPlaced empties it at
     * the start of each load.
     */
    private final List<MapData> placed = new ArrayList<>();
    /**
     * Bounds of the last non-null MapData, the fallback for centerContent. A load that returns
     * null keeps the previous value.
     */
    private LatLngBounds loadedArea;
    private View infoWindow;
    /**
     * Set by initMap when a load is asked for before the style exists; onStyleLoaded then starts
     * it.
     */
    private boolean loadPending = false;
    /**
     * Incremented at each load start and by abortLoadings. A finished load delivers only if the id
     * it captured still matches.
     */
    private int loadId = 0;
    private boolean destroyed = false;

    public MapViewHelper(Context context, Bundle savedInstanceState, View rootLayout, String styleUrl,
                         OnMapCallback mapOkCallback, boolean extraSettings) {
        // The full constructor without a mini-map listener.
        this(context, savedInstanceState, rootLayout, styleUrl, mapOkCallback, null, extraSettings);
    }

    public MapViewHelper(Context context, Bundle savedInstanceState, View rootLayout, String styleUrl,
                         OnMapCallback mapOkCallback, OnMiniMapClick miniMapCallback, boolean extraSettings) {
        this.context = context;
        this.callback = mapOkCallback;

        // The token is the string resource "mapbox_access_token", when the app has one.
        int tokenR = context.getResources().getIdentifier("mapbox_access_token", "string", context.getPackageName());
        // With no such resource, the token passed is null.
        Mapbox.getInstance(context, tokenR != 0 ? context.getString(tokenR) : null);

        MapboxMapOptions options = customInitOpts(context, extraSettings, MapboxMapOptions.createFromAttributes(context)
                .camera(new CameraPosition.Builder().target(MAP_DEFAULT_CENTER).zoom(DEFAULT_ZOOM).build()));
        mapView = new MapView(context, options);

        // A helper rebuilt into the same placeholder replaces the previous map view.
        ViewGroup root = (ViewGroup) rootLayout;
        // Walks backwards, so a removal does not shift indexes still to be visited.
        for (int i = root.getChildCount() - 1; i >= 0; i--)
            if (root.getChildAt(i) instanceof MapView)
                root.removeViewAt(i);
        // Index 0 puts the map beneath the placeholder's other children.
        root.addView(mapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Must come before the other lifecycle calls the helper forwards.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(mapboxMap -> {
            map = mapboxMap;
            // Until the style callback runs, style is null and every load waits.
            map.setStyle(styleUrl, this::onStyleLoaded);
        });
    }

    private void onStyleLoaded(Style loadedStyle) {
        // The style may finish loading after onDestroy; then nothing is created.
        if (destroyed)
            return;
        style = loadedStyle;
        // Lines first, so symbols lie over them.
        lineManager = new LineManager(mapView, map, style);
        lineManager.addClickListener(line -> onAnnotationTap(line, tagOf(line), null));
        symbolManager = new SymbolManager(mapView, map, style);
        // Only symbols carry JSON data for the info window; line taps pass null.
        symbolManager.addClickListener(symbol -> onAnnotationTap(symbol, tagOf(symbol), symbol.getData()));

        if (SHOW_SCALE) {
            ScaleBarPlugin scaleBar = new ScaleBarPlugin(mapView, map, SCALE_COLOR);
            // SCALE_MARGINS must hold at least four values.
            if (SCALE_MARGINS != null)
                scaleBar.setMargins(SCALE_MARGINS[0], SCALE_MARGINS[1], SCALE_MARGINS[2], SCALE_MARGINS[3]);
        }

        // Either permission is enough. Without both, the component is not activated and the two
        // location hooks are not called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationComponent locationComponent = map.getLocationComponent();
            LocationComponentOptions locationOptions = initLocationComponentOptions(context, LocationComponentOptions.builder(context)).build();
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(context, style)
                    .locationComponentOptions(locationOptions).build());
            locationComponent.setLocationComponentEnabled(true);
            initLocationComponent(context, locationComponent);
        }

        // Runs a load that initMap asked for before the style was ready.
        if (loadPending)
            startLoad();
    }

    // Overridable setup

    protected MapboxMapOptions customInitOpts(Context context, boolean extraSettings, MapboxMapOptions initOpts) {
        // Called from the constructor, so subclass fields with initializers are not yet assigned
        // when an override runs. SHOW_SCALE, SCALE_MARGINS and SCALE_COLOR belong to this class
        // and are read later, in onStyleLoaded.
        return initOpts;
    }

    /**
     * Hook to adjust the location display before activation; the returned builder is built and
     * used.
     */
    protected LocationComponentOptions.Builder initLocationComponentOptions(Context context, LocationComponentOptions.Builder optionsBuilder) {
        return optionsBuilder;
    }

    /** Called once the location component is activated (only with a location permission). */
    protected void initLocationComponent(Context context, LocationComponent locationComponent) {
    }

    // Loading

    /**
     * Clears what is placed and loads the callback's data again; waits for the style if it is not
     * loaded yet. Both values of the flag run the same load.
     */
    public void initMap(boolean firstLoad) {
        if (destroyed)
            return;
        loadPending = true;
        if (style != null)
            startLoad();
    }

    private void startLoad() {
        loadPending = false;
        // Captures this load's id, which a later initMap or abortLoadings makes stale. For
        // example, two quick initMap calls give ids 1 and 2, and only load 2's result is placed.
        final int id = ++loadId;
        // Removes the placed annotations and the info window on the UI thread before the new data
        // arrives.
        clearPlaced();
        callback.toggleProgress(true);
        // A new thread for each load. A stale thread still runs loadMapData to the end, but its
        // result is dropped.
        new Thread(() -> {
            MapData data = null;
            // An exception is printed and treated like null data: nothing is placed, but postLoad
            // and toggleProgress(false) still run.
            try {
                data = callback.loadMapData(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final MapData loaded = data;
            uiHandler.post(() -> {
                // Stale or destroyed loads stop here, so neither postLoad nor the progress-off
                // call happens.
                if (id != loadId || destroyed)
                    return;
                if (loaded != null) {
                    // area() is read before processToMap, which calls clean() on the data.
                    loadedArea = loaded.area();
                    processToMap(loaded);
                }
                callback.postLoad(this);
                callback.toggleProgress(false);
            });
        }).start();
    }

    /** Cancels a waiting or running load: none of its callbacks follow. */
    public void abortLoadings() {
        // Making the current id stale is enough: the running thread finishes, but its posted
        // result is dropped.
        loadId++;
        loadPending = false;
    }

    /** Places the data's icons, lines and symbols, keeping the link to their tags in the MapData. */
    public void processToMap(MapData data) {
        // Data passed in before the style exists is dropped, not queued.
        if (style == null || destroyed)
            return;
        // Icons go in first, so symbols that name them as their image find them. Null bitmaps are
        // skipped.
        for (Pair<String, Bitmap> icon : data.srcIcons)
            if (icon.second != null)
                style.addImage(icon.first, icon.second);
        for (Pair<LineOptions, Object> line : data.srcLines)
            data.placedLines.put(lineManager.create(line.first), line.second);
        for (Pair<SymbolOptions, Object> symbol : data.srcSymbols)
            data.placedSymbols.put(symbolManager.create(symbol.first), symbol.second);
        // Data stays until clearPlaced, so extra calls add to what is shown instead of replacing
        // it.
        placed.add(data);
        // Runs only after the placed maps are filled from the source lists.
        data.clean();
    }

    private void clearPlaced() {
        // Needs the managers, which exist only once the style has loaded. startLoad runs only
        // after that.
        closeInfoWindow();
        lineManager.deleteAll();
        symbolManager.deleteAll();
        placed.clear();
    }

    // Taps and info window

    private Object tagOf(Object annotation) {
        // Linear search over every placed MapData, checking symbols before lines; the first match
        // wins.
        for (MapData data : placed) {
            if (data.placedSymbols.containsKey(annotation))
                return data.placedSymbols.get(annotation);
            if (data.placedLines.containsKey(annotation))
                return data.placedLines.get(annotation);
        }
        // Annotations with no stored tag make onAnnotationTap ignore the tap.
        return null;
    }

    /** Annotations placed without a tag do not answer taps. */
    private boolean onAnnotationTap(Object annotation, Object tag, JsonElement data) {
        // False leaves the tap unconsumed.
        if (tag == null)
            return false;
        // The only listeners are the line and symbol managers', so a tapped annotation is one of
        // those two types.
        boolean open = annotation instanceof Symbol ? callback.onSymbolClick((Symbol) annotation, tag)
                : callback.onLineClick((Line) annotation, tag);
        if (open)
            openInfoWindow(tag, data);
        // True even when the callback declines to open, so the tap counts as handled.
        return true;
    }

    private void openInfoWindow(Object tag, JsonElement data) {
        // At most one info window is shown at a time.
        closeInfoWindow();
        // Inflated without attaching, then added to the MapView at its centre rather than at the
        // tapped point.
        View view = LayoutInflater.from(context).inflate(INFOW_LAYOUT, mapView, false);
        if (data != null && data.isJsonObject()) {
            fillText(view, R.id.infowindow_title, data.getAsJsonObject(), MapData.PROPERTY_NAME);
            fillText(view, R.id.infowindow_description, data.getAsJsonObject(), MapData.PROPERTY_SNIPPET);
        }
        view.setOnClickListener(v -> {
            if (!callback.onInfoWindowClick(tag))
                closeInfoWindow();
        });
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = view;
        callback.onInfoWindowOpen(view, tag);
    }

    private static void fillText(View infoView, int id, JsonObject data, String key) {
        TextView text = infoView.findViewById(id);
        // A missing view, a missing key or a JSON null leaves the view as the layout defines it. A
        // value sets the text and makes the view visible.
        if (text != null && data.has(key) && !data.get(key).isJsonNull()) {
            text.setText(data.get(key).getAsString());
            text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing visible when no window is open.
     */
    private void closeInfoWindow() {
        if (infoWindow != null)
            mapView.removeView(infoWindow);
        infoWindow = null;
    }

    // Camera

    public void centerContent() {
        // The callback's area wins over loadedArea. With neither, or before the map exists, the
        // camera stays where it is.
        LatLngBounds area = callback.getContentArea();
        if (area == null)
            area = loadedArea;
        if (area == null || map == null)
            return;
        int pad = (int) (CONTENT_PADDING_DP * context.getResources().getDisplayMetrics().density);
        map.setCameraPosition(map.getCameraForLatLngBounds(area, new int[]{pad, pad, pad, pad}));
    }

    /** Centres on the last known user location, if any. */
    public void centerUser() {
        // Asynchronous: the camera moves later, and only if a last location exists, the map is
        // ready and the helper is not destroyed.
        getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult result) {
                Location l = result.getLastLocation();
                // Zoom is at least USER_ZOOM: from zoom 12 it goes to 15, while at 17 it stays 17.
                if (l != null && map != null && !destroyed)
                    centerTo(new LatLng(l.getLatitude(), l.getLongitude()), Math.max(USER_ZOOM, map.getCameraPosition().zoom));
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    public void centerTo(CameraPosition cameraPosition) {
        if (map != null)
            map.setCameraPosition(cameraPosition);
    }

    public void centerTo(LatLng target, double zoom) {
        centerTo(new CameraPosition.Builder().target(target).zoom(zoom).build());
    }

    public void zoomIn() {
        if (map != null)
            centerTo(new CameraPosition.Builder().zoom(map.getCameraPosition().zoom + 1).build());
    }

    public void zoomOut() {
        if (map != null)
            centerTo(new CameraPosition.Builder().zoom(Math.max(0, map.getCameraPosition().zoom - 1)).build());
    }

    public CameraPosition getCameraPosition() {
        return map != null ? map.getCameraPosition() : null;
    }

    public LatLngBounds getVisibleArea() {
        // Null until the map is ready.
        return map != null ? map.getProjection().getVisibleRegion().latLngBounds : null;
    }

    // Accessors

    public MapView getMapView() {
        return mapView;
    }

    public MapboxMap getRealMap() {
        return map;
    }

    public Context getContext() {
        return context;
    }

    /** The location component's engine once activated, else an engine of its own. */
    public LocationEngine getLocationEngine() {
        if (map != null && map.getLocationComponent().getLocationEngine() != null)
            return map.getLocationComponent().getLocationEngine();
        // Created on first use and reused afterwards.
        if (locationEngine == null)
            locationEngine = LocationEngineProvider.getBestLocationEngine(context);
        return locationEngine;
    }

    // Lifecycle (each call may come more than once)

    public void onStart() {
        // Each forward below is skipped after onDestroy, when the MapView has already been
        // destroyed.
        if (!destroyed)
            mapView.onStart();
    }

    public void onResume() {
        if (!destroyed)
            mapView.onResume();
    }

    public void onPause() {
        if (!destroyed)
            mapView.onPause();
    }

    public void onStop() {
        if (!destroyed)
            mapView.onStop();
    }

    public void onLowMemory() {
        if (!destroyed)
            mapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (!destroyed)
            mapView.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        if (destroyed)
            return;
        // Makes any running load stale first, so a result posted later is dropped.
        abortLoadings();
        destroyed = true;
        // Both managers are created together when the style loads, so one check covers both.
        if (symbolManager != null) {
            symbolManager.onDestroy();
            lineManager.onDestroy();
        }
        mapView.onDestroy();
    }
}
