/*
 * Navigates a single MTrack: a Mapbox map draws its lines and follows the GPS position, while
 * locUpd turns each fix into a remaining distance and an off-track alert. Each onStart builds a
 * new map helper whose location component asks for one fix per second into locUpd. onPause pauses
 * the map, hides the alert and, if background permission is granted, registers a separate engine
 * with the same request and callback; onResume removes that engine. The alert switch decides
 * whether 15 seconds away from every track vertex shows the alert box and loops a tone.
 */
package it.drabevan.sybelix.chskel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.chskel.components.MyMapViewHelper;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.MapDataHelper;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.List;

public class NavigatorActivitySkel extends AppCompatActivity {

    //PERMISSIONS
    protected int PERM_REQ_CODE = 234;

    public static Intent forgeNavigatorActivity(Context context, MTrack content, boolean cached) {
        Intent i = new Intent(context, App.navigation.getNavigatorActivity());
        // The track travels as a Serializable extra; onCreate reads it back with
        // getSerializableExtra and casts it to MTrack.
        i.putExtra("track", content);
        i.putExtra("cached", cached);
        return i;
    }


    protected MTrack content;
    protected boolean cached;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get content
        content = (MTrack) getIntent().getSerializableExtra("track");
        // content must be set before setupUI, the analytics call and onStart, because the map data
        // and every location check read content.lines.
        cached = getIntent().getBooleanExtra("cached", false);

        setContentView(R.layout.navigator_activity);

        //init action bar
        initAB();

        //setup layout
        setupUI();

        //analytics
        if (AppConfig.ANALYTICS_REPORT) {
            AnalyticsHelper.recRouteNavi(content.pk, content.slug);
        }
    }

    //INITIALIZE
    protected void initAB() {
        //init toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> onBackPressed());

        //set background color
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);

        //set action bar as home button
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        //set action bar as back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Applies theme colours and fonts to the loader, switch, distance text, alert box and icons,
     * and attaches switchListener to the switch.
     */
    protected void setupUI(){
        //init loader
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        //init switch
        ViewHelper.setSwitchColor(findViewById(R.id.swAlert), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppTheme.fontBold);
        ((Switch) findViewById(R.id.swAlert)).setOnCheckedChangeListener(switchListener);

        //style alert box
        ViewHelper.setTextFont(findViewById(R.id.txtAlert), AppTheme.fontBold);
        findViewById(R.id.boxAlert).setBackgroundResource(AppTheme.COLOR_ALERT_BG_R);

        //init icons
        for(int id: new int[]{R.id.imgEDA, R.id.imgAlert})
            ((ImageView) findViewById(id)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
    }

    /**
     * Only switching off acts at once, hiding the box and releasing the tone. Switching on takes
     * effect at the next fix that locUpd handles.
     */
    protected CompoundButton.OnCheckedChangeListener switchListener = (view, checked) -> {
        if(!checked) destroyAlert();
    };


    //ALERT BOX
    public static final int ALERT_TIMEOUT = 15000;
    /**
     * ALERT_TIMEOUT is the milliseconds spent off track before the alert fires. ALERT_THRESH is
     * the largest MyLatLng.distanceTo value between the user and a track vertex that still counts
     * as on track.
     */
    public static final int ALERT_THRESH = 50;

    protected MediaPlayer alertTone;

    protected void initAlert(){
        try {
            // A new looping player is created only when none is playing, so repeated off-track
            // fixes don't stack tones; a stopped one is released first. On failure alertTone stays
            // null and start is skipped.
            if(alertTone == null || !alertTone.isPlaying()) {
                if(alertTone != null) alertTone.release();
                alertTone = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.distance_alert_notification));
                alertTone.setLooping(true);
            }
        } catch (Exception e){
            e.printStackTrace();
            alertTone = null;
        }
    }

    /**
     * Hides the alert box and releases the player. Turning the switch off calls this too.
     */
    protected void destroyAlert(){
        findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);
        if(alertTone != null) {
            // The player is stopped, then released, and the field is nulled so that initAlert
            // creates a new one next time.
            alertTone.stop();
            alertTone.release();
            alertTone = null;
        }
    }

    protected boolean isAlertOn(){
        // The switch widget itself holds the on/off state; because saved state is cleared, a
        // recreated activity starts from the layout's setting.
        return ((Switch) findViewById(R.id.swAlert)).isChecked();
    }


    //MAP
    protected MapViewHelper mapView;

    /**
     * Called on every onStart, so any earlier helper is destroyed first, and its overridden
     * onDestroy also removes the location updates it requested.
     */
    protected void initMap(){
        //destroy on prev
        if(mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        //backdrop content
        mapView = new MyMapViewHelper(this, null, findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, () -> {}, false){
            @Override
            protected MapboxMapOptions customInitOpts(Context context, boolean extraSettings, MapboxMapOptions opts) {
                // Attribution margins are left, top, right, bottom in pixels; only the bottom one
                // has its own dimension.
                int attr_margin = context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin);
                int attr_margin_bottom = context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom);

                // Sets this helper's scale flag, margins and colour while the map options are
                // being built.
                enableScale();

                return super.customInitOpts(context, extraSettings, opts)
                        .tiltGesturesEnabled(false)
                        .rotateGesturesEnabled(false)
                        .attributionMargins(new int[]{attr_margin, attr_margin, attr_margin, attr_margin_bottom})
                        .attributionGravity(Gravity.START | Gravity.BOTTOM);
            }

            @Override
            protected LocationComponentOptions.Builder initLocationComponentOptions(Context context, LocationComponentOptions.Builder locationComponentOptionsBuilder) {
                return super.initLocationComponentOptions(context, locationComponentOptionsBuilder)
                        .backgroundDrawable(R.drawable.marker_navigator_circle)
                        .gpsDrawable(R.drawable.marker_navigator);
            }

            @Override
            protected void initLocationComponent(Context context, LocationComponent locationComponent) {
                //init stuff on load
                locationComponent.setRenderMode(RenderMode.GPS);
                locationComponent.setCameraMode(CameraMode.TRACKING_GPS);

                //create control stuff
                locReq = new LocationEngineRequest.Builder(1000L)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                        .build();

                //apply
                locationComponent.setLocationEngineRequest(locReq);
                // locReq is kept on the activity so that onPause can reuse this one-second,
                // high-accuracy request for the background engine. Until this runs, locReq is null
                // and no background tracking starts.
                locationComponent.getLocationEngine().requestLocationUpdates(locReq, locUpd, getMainLooper());
            }

            @Override
            public void onDestroy() {
                // the fixes asked in initLocationComponent end with this map
                getLocationEngine().removeLocationUpdates(locUpd);
                super.onDestroy();
            }

            private void enableScale(){
                int attr_margin = getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin);
                int attr_margin_bottom = getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom);

                SHOW_SCALE = true;
                SCALE_MARGINS = new int[]{attr_margin, attr_margin, attr_margin, attr_margin_bottom};
                SCALE_COLOR = R.color.quasinero;
            }
        };
    }

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {


        @Override
        public MapData loadMapData(MapViewHelper component) {
            MapData data = new MapData();
            // Each time the helper loads its data, the track's lines become the drawn navigation
            // path.
            MapDataHelper.addPathForNav(component.getMapView().getContext(), data, content.lines);
            return data;
        }

        @Override
        public boolean postLoad(MapViewHelper helper) {
            //tilt & zoom in
            helper.getRealMap().setCameraPosition(new CameraPosition.Builder()
                    .tilt(30.)
                    .zoom(17.)
                    .build());

            //config location component
            LocationComponent lc = helper.getRealMap().getLocationComponent();

            //reset render/camera mode (GPS tracking)
            lc.setRenderMode(RenderMode.GPS);
            // The same modes as in initLocationComponent are applied again after the camera is
            // placed, so the map follows the GPS position at this tilt and zoom.
            lc.setCameraMode(CameraMode.TRACKING_GPS);

            return false;
        }

        @Override
        public void toggleProgress(boolean on) {
            // GONE removes the loader from the layout, so it takes no space when hidden.
            findViewById(R.id.flPrgBar).setVisibility(on? View.VISIBLE: View.GONE);
        }
    };


    //LOCATION UPDATES
    public static final int ALERT_MINTIME = 2000;
    /**
     * A fix is a repeat when it is less than ALERT_MINDIST metres (Location.distanceTo) from the
     * last accepted fix and arrives less than ALERT_MINTIME milliseconds after it.
     */
    public static final int ALERT_MINDIST = 5;

    /**
     * Last accepted fix and its wall-clock time, read by isRedundant.
     */
    private Location lastLocation = null;
    private long lastTs = 0;

    protected LocationEngineRequest locReq = null;
    protected LocationEngine locationEngine = null;
    /**
     * When true, onPause starts no background tracking.
     */
    protected boolean exitingNavigator = false;

    protected LocationEngineCallback<LocationEngineResult> locUpd = new LocationEngineCallback<LocationEngineResult>() {
        // lastOnTrackTs is 0 while on track and otherwise holds the time of the first off-track
        // fix. locOnTrack holds the line and vertex matched by the last accepted fix, or null.
        private long lastOnTrackTs = 0;
        private Pair<Integer, Integer> locOnTrack = null;

        @Override
        public void onSuccess(LocationEngineResult result) {
            //filter & update
            if(result.getLastLocation() != null && !isRedundant(result.getLastLocation(), System.currentTimeMillis())){
                // Only accepted fixes change the position and on-track state. A filtered or null
                // fix still runs the display and alert code below, using the previous state.
                lastLocation = result.getLastLocation();
                lastTs = System.currentTimeMillis();

                if((locOnTrack = isUserOnTrack(lastLocation)) != null)
                    lastOnTrackTs = 0;
                else {
                    // Only the first off-track fix sets the time, so the timeout counts from
                    // leaving the track, not from the latest fix.
                    if (lastOnTrackTs == 0)
                        lastOnTrackTs = System.currentTimeMillis();
                }
            }

            //update display
            if(locOnTrack != null) {
                ((TextView) findViewById(R.id.txtEDA)).setText(GRUtils.formatDistance(calculateEDA(locOnTrack)));
                // The on-track event is recorded on every callback while locOnTrack is set,
                // filtered fixes included.
                if(AppConfig.ANALYTICS_REPORT)
                    AnalyticsHelper.recUserOnTrack(content.pk, content.slug);
            } else {
                ((TextView) findViewById(R.id.txtEDA)).setText("---");
            }

            //update alert
            if(isAlertOn()) {
                if(locOnTrack != null) {
                    findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);

                    // Back on track, the tone is stopped but the player is kept; because it is no
                    // longer playing, initAlert will replace it next time.
                    if (alertTone != null)
                        alertTone.stop();
                } else {
                    // Example: if the first off-track fix arrives at 100000 ms, the alert appears
                    // on the first callback at or after 115000 ms.
                    if (lastOnTrackTs + ALERT_TIMEOUT <= System.currentTimeMillis()) {
                        findViewById(R.id.boxAlert).setVisibility(View.VISIBLE);

                        initAlert();
                        // initAlert can leave alertTone null, so it is checked again; a tone that
                        // is already playing keeps looping.
                        if(alertTone != null && !alertTone.isPlaying())
                            alertTone.start();
                    }
                }
            }
        }

        // Failed fixes are ignored, and the display keeps its last values.
        @Override
        public void onFailure(Exception exception) {
        }
    };

    protected boolean isRedundant(Location now, long nowMillis){
        if(lastLocation == null)
            return false;
        if(lastLocation.distanceTo(now) >= ALERT_MINDIST)
            return false;
        // Example: a fix accepted at 10000 ms, then one 3 m away at 11500 ms, gives redundant. The
        // same fix at 12000 ms is accepted, and so is one 5 m or more away at any time.
        return nowMillis < lastTs + ALERT_MINTIME;
    }

    /**
     * Remaining distance is the sum of vertex-to-vertex lengths from the matched position onward:
     * the rest of the matched line, then every later line whole. A null position gives 0.
     */
    protected double calculateEDA(Pair<Integer, Integer> segment){
        double eda = 0;

        //consider segment: start vertices & distance to next
        if(segment != null){
            for(int l = segment.first; l < content.lines.size(); l++)
                for(int p = l == segment.first ? segment.second : 0; p < content.lines.get(l).size() - 1; p++)
                    eda += content.lines.get(l).get(p).distanceTo(content.lines.get(l).get(p + 1));
        }

        //eda
        return eda;
    }

    /**
     * Scans lines and then vertices in order and returns the first vertex within ALERT_THRESH, not
     * the nearest one. The pair is (line index, vertex index), and null means no vertex is close
     * enough.
     */
    protected Pair<Integer, Integer> isUserOnTrack(Location loc){
        MyLatLng user = new MyLatLng(loc);
        for(List<MyLatLng> line: content.lines)
            for(MyLatLng p: line)
                if(p.distanceTo(user) <= ALERT_THRESH)
                    return new Pair<>(content.lines.indexOf(line), line.indexOf(p));
        return null;
    }


    //PERMISSIONS
    protected boolean isBackgroundLocationPermissionGranted(){
        // Android versions before Q have no separate background location permission, so the check
        // passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void checkAndInitLocationBackgroundPermission(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isBackgroundLocationPermissionGranted()) {
                final String opt = "maps_background_29";
                // The dialog comes back on each resume until "No thanks" or "Turn on" stores the
                // flag; the privacy button leaves the flag unset.
                if (!App.shPrefs.getBoolean(opt, false)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.location_background_permission_rationale)
                            .setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> IntentHelper.openWeb(this, getPrivacyPolicyURL()))
                            .setNegativeButton(R.string.no_thanks, (dialog, which) -> App.shPrefs.edit().putBoolean(opt, true).apply())
                            .setPositiveButton(R.string.turn_on, (dialog, which) -> {
                                //mark opt as done
                                App.shPrefs.edit().putBoolean(opt, true).apply();
                                //and finally request permission
                                ActivityCompat.requestPermissions(NavigatorActivitySkel.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERM_REQ_CODE);
                            })
                            .create()
                            .show();
                }
            }
        } else {
            // Before Q the dialog only informs, and OK stores the flag so that it is not shown
            // again.
            final String opt = "maps_background_pre29";
            if(!App.shPrefs.getBoolean(opt, false)){
                new AlertDialog.Builder(this)
                        .setMessage(R.string.location_background_permission_rationale)
                        .setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> IntentHelper.openWeb(this, getPrivacyPolicyURL()))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> App.shPrefs.edit().putBoolean(opt, true).apply())
                        .create().show();
            }
        }
    }

    public String getPrivacyPolicyURL() {
        // Used by the dialogs' privacy button; gives null when IS_GEOROUTER is set.
        return AppConfig.IS_GEOROUTER ? null : GPInterface.getPrivacyPageURL();
    }


    //LIFECYCLE
    @Override
    protected void onStart() {
        super.onStart();
        // A new map helper is built on every start and started at once.
        initMap();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //permissions
        checkAndInitLocationBackgroundPermission();

        //destroy background listener
        if (locationEngine != null) {
            // Once back in the foreground, the background engine started in onPause is removed.
            locationEngine.removeLocationUpdates(locUpd);
            locationEngine = null;
        }

        //destroy alert (disable - safety net)
        destroyAlert();

        //lifecycle
        if(mapView != null){
            mapView.onResume();
            mapView.initMap(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //lifecycle
        if(mapView != null) {
            // Pending map loads are aborted before the map is paused.
            mapView.abortLoadings();
            mapView.onPause();
        }

        //kill stuff
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locUpd);
            locationEngine = null;
        }

        //destroy alert
        destroyAlert();

        //keep tracking in background if permissions are given (and the map has set the request up)
        if(!exitingNavigator && locReq != null && isBackgroundLocationPermissionGranted()){
            // While paused, a separate engine keeps feeding locUpd with the map's request, so the
            // distance and alert logic keep running. This needs exitingNavigator to be false, a
            // map that has set locReq, and background permission.
            locationEngine = LocationEngineProvider.getBestLocationEngine(this);
            locationEngine.requestLocationUpdates(locReq, locUpd, getMainLooper());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //lifecycle
        if(mapView != null)
            mapView.onStop();

        //kill data
        alertTone = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the background engine if onPause started one; the map's own updates end in the
        // helper's onDestroy.
        if (locationEngine != null)
            locationEngine.removeLocationUpdates(locUpd);
        if(mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null)
            mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Clearing drops all saved state, the switch position included, and the track and flags
        // are read again from the intent.
        savedInstanceState.clear();
    }

}
