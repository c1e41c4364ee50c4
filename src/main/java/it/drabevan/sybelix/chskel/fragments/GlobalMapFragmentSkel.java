/*
 * Shows a Mapbox map of tour paths, track markers and optional POI, accommodation and service
 * markers for an optional comprensorio, read through GRInterface or GPInterface or, for tracks and
 * tours when the cached argument is set, from LocalStorage installed items. The map helper is
 * built in onViewCreated and initialised in onActivityCreated, and it gets its content from
 * mapCallback, whose loadMapData fills the fragment's lists the first time each is needed and
 * reuses them on later reloads. The filter menu opens a dialog whose filterCallback changes the
 * three layer flags and reloads the map. The camera is captured on pause, written into the saved
 * state and applied again by postLoad after the next load. Lifecycle events reach the helper once
 * it exists, and tapping an info window opens a route, point or tour detail fragment unless login
 * is required.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.sybelix.chskel.ARActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.components.FilterPopupDialog;
import it.drabevan.sybelix.chskel.components.MyMapViewHelper;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.data.MapDataHelper;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRInterface.GRResourceType;
import it.drabevan.sybelix.grlib.GRUser;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can replace the protected fields DISCLAIMER_MESSAGE_R, buttonListener, mapCallback
 * and filterCallback, or override launchAR and the loaders, to change behaviour without touching
 * the lifecycle wiring.
 */
public class GlobalMapFragmentSkel extends Fragment {
    //Skel field
    protected int DISCLAIMER_MESSAGE_R = R.string.global_map_disclaimer_message;

    /**
     * Assigned in onViewCreated and null before that, which is why every lifecycle forwarder below
     * checks it for null.
     */
    protected MapViewHelper mapView;

    /**
     * Read from the "cached" argument, default false; when true, loadTracks and loadTours read
     * LocalStorage installed items, and the other loaders pass the flag to the interfaces.
     */
    protected boolean cached;
    /**
     * Layer lists start null, meaning not loaded yet; loadMapData calls a loader only while its
     * list is null, so a reload after a filter change reuses what was already fetched.
     */
    private List<MBase> tracks;
    private List<MTour> tours;
    private List<MBase> pois;
    private List<MBase> accs;
    private List<MBase> srvs;
    /**
     * Optional area from the "comprensorio" argument; when it is null, GR calls get a null url and
     * GP calls get null directly.
     */
    protected MComprensorio comprensorio;

    //State
    private CameraPosition lastCamera = null;

    /**
     * Layer flags start false and change only through the filter dialog; they are not saved in the
     * instance state, so a recreated fragment starts with all three off.
     */
    private boolean showPOIs = false;
    private boolean showAccs = false;
    private boolean showSrvs = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The fragment must be created with an arguments Bundle; getArguments() is dereferenced
        // here without a check.
        cached = getArguments().getBoolean("cached", false);
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        if (!AppConfig.FEAT_SERVICES_ON_MAP)
            showSrvs = false;

        // Rebuilds the camera written by onSaveInstanceState; for example lat 46.5, lon 11.3 and
        // zoom 12 give a camera centred there at zoom 12, which postLoad applies once and then
        // clears.
        if (savedInstanceState != null) {
            lastCamera = new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble("last_camera_lat"), savedInstanceState.getDouble("last_camera_lon")))
                    .zoom(savedInstanceState.getDouble("last_camera_zoom"))
                    .build();
        }

        // onCreate runs again whenever the fragment is recreated, so each recreation records
        // another map open.
        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recGlobalMapOpen();
    }

    /**
     * Every button shares buttonListener, which dispatches on the view id; the AR button is made
     * INVISIBLE rather than GONE when AR is disabled, so it keeps its slot and the other controls
     * do not shift.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.global_map_fragment, container, false);

        // Tints the indeterminate progress bar with the theme accent color, the same color the
        // center and AR buttons receive below.
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // setup buttons interaction
        v.findViewById(R.id.btCenterUser).setOnClickListener(buttonListener);
        v.findViewById(R.id.btCenterContent).setOnClickListener(buttonListener);
        v.findViewById(R.id.btAR).setOnClickListener(buttonListener);
        v.findViewById(R.id.btZoomIn).setOnClickListener(buttonListener);
        v.findViewById(R.id.btZoomOut).setOnClickListener(buttonListener);

        ((ImageView) v.findViewById(R.id.btCenterUser)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        ((ImageView) v.findViewById(R.id.btCenterContent)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        ((ImageView) v.findViewById(R.id.btAR)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        //AR
        v.findViewById(R.id.btAR).setVisibility(AppConfig.AR_FUNCTIONS ? View.VISIBLE : View.INVISIBLE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds the helper in the map placeholder, with mapCallback as its data source; the
        // anonymous subclass adjusts the map options before the map is created.
        super.onViewCreated(view, savedInstanceState);

        //Setup custom MapView with attribution and scale placement
        mapView = new MyMapViewHelper(getActivity(), savedInstanceState, view.findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, true) {
            // Attribution margins follow the left, top, right, bottom order labelled in
            // enableScale, and only the bottom uses its own dimension; enableScale runs before the
            // base options are built, then attribution is anchored to the bottom-start corner.
            @Override
            protected MapboxMapOptions customInitOpts(Context context, boolean extraSettings, MapboxMapOptions opts) {
                int[] attr_margins = new int[]{context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom)};

                //enable scale
                enableScale();

                return super.customInitOpts(context, extraSettings, opts)
                        .attributionMargins(attr_margins)
                        .attributionGravity(Gravity.START | Gravity.BOTTOM);
            }

            private void enableScale() {
                //customization
                int[] scale_margins = new int[]{
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),      //Left
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),      //Top
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),      //Right
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom)};  //Bottom
                // Sets the helper's scale fields: scale shown, with the margins above and the
                // quasinero color resource.
                SHOW_SCALE = true;
                SCALE_MARGINS = scale_margins;
                SCALE_COLOR = R.color.quasinero;
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title is set with the bold theme font, and the map is initialised here, after the
        // helper exists; the filter callback later calls initMap(false) to reload.
        super.onActivityCreated(savedInstanceState);

        //Set font
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.map_lbl);

        //Map
        mapView.initMap(true);

        //Show warning messages to users
        if (AppConfig.GLOBAL_MAP_SHOW_DISCLAIMER && CHSkelHelper.isFirstOpening("globalmap")) {
            // The dialog is shown only when the disclaimer feature is on and
            // isFirstOpening("globalmap") is true.
            AlertDialog dialog;

            // With setCancelable(false), back press and outside taps do not close the dialog; the
            // positive button has a null listener, so pressing it just dismisses.
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                    .setMessage(DISCLAIMER_MESSAGE_R)
                    .setPositiveButton(R.string.global_map_disclaimer_button, null)
                    .setCancelable(false)
                    .create();

            dialog.show();
        }

        // Runs whether or not the dialog was shown, so the "globalmap" opening is marked done on
        // every pass through here.
        CHSkelHelper.setFirstOpeningDone("globalmap");
    }


    /**
     * listeners
     */
    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        // Ids other than the five buttons fall through every branch and are ignored.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btCenterUser) {
                mapView.centerUser();
            } else if (v.getId() == R.id.btCenterContent) {
                mapView.centerContent();
            } else if (v.getId() == R.id.btAR) {
                launchAR();
            } else if (v.getId() == R.id.btZoomIn) {
                mapView.zoomIn();
            } else if (v.getId() == R.id.btZoomOut) {
                mapView.zoomOut();
            }
        }
    };

    /**
     * Launch the AR view at the user's last known location
     */
    protected void launchAR() {
        try {
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    if (result.getLastLocation() != null) {
                        ARActivitySkel.startForSlug(getActivity(), result.getLastLocation(), comprensorio, cached);
                    } else {
                        Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * firstLoad and globalArea belong to the callback instance rather than the fragment;
     * globalArea is recomputed on every data load.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        private boolean firstLoad = true;
        private LatLngBounds globalArea = null;

        @Override
        public MapData loadMapData(MapViewHelper helper) {
            // Tours load before tracks because the non-georouter branch of loadTracks iterates the
            // tours list; a path is added only for tours whose hasAbTrack is true.
            MapData data = new MapData();
            Context c = helper.getMapView().getContext();

            // tour paths first, then track markers
            if (tours == null)
                loadTours();
            if (tours != null)
                for (MTour m : tours) {
                    if (m.hasAbTrack())
                        MapDataHelper.addPath(c, data, m.abTrack, m);
                }

            if (tracks == null)
                loadTracks();
            if (tracks != null)
                MapDataHelper.addMarkers(c, data, tracks, true, cached, true);

            // Optional layers are fetched on first use only; turning a layer off and on again
            // reuses the list already loaded.
            if (showPOIs) {
                if (pois == null)
                    loadPOIs();
                MapDataHelper.addMarkers(c, data, pois, true, cached, false);
            }

            if (showAccs) {
                if (accs == null)
                    loadAccs();
                MapDataHelper.addMarkers(c, data, accs, true, cached, false);
            }

            if (showSrvs) {
                if (srvs == null)
                    loadServices();
                MapDataHelper.addMarkers(c, data, srvs, true, cached, false);
            }

            // Stores the bounds of everything added above so getContentArea can return them;
            // disabled layers add nothing, so the area shrinks when layers are filtered out.
            globalArea = data.area();

            return data;
        }

        @Override
        public LatLngBounds getContentArea() {
            return globalArea;
        }

        @Override
        public boolean postLoad(MapViewHelper helper) {
            // After a resume with a saved camera, that camera is applied and cleared; on the very
            // first load the view is fitted to the content; a reload from the filter dialog hits
            // neither branch and leaves the camera where it is.
            if (lastCamera != null) {
                helper.centerTo(lastCamera);
                lastCamera = null;
            } else if(firstLoad) {
                helper.centerContent();
                firstLoad = false;
            }

            return true;
        }

        @Override
        public void toggleProgress(boolean visible) {
            // The view may already be destroyed when the helper toggles progress, so a null view
            // is skipped.
            if (getView() != null)
                getView().findViewById(R.id.flPrgBar).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onInfoWindowOpen(View view, Object tag) {
            TextView txDesc = view.findViewById(R.id.infowindow_description);
            TextView txTitle = view.findViewById(R.id.infowindow_title);

            ViewHelper.setTextFont(txDesc, AppTheme.fontStd);
            ViewHelper.setTextFont(txTitle, AppTheme.fontBold);

            // Only MTour tags fill the info window, with the tour name and the tours label; any
            // other tag leaves both texts as inflated.
            if (tag instanceof MTour) {
                txTitle.setText(((MTour) tag).name);
                txTitle.setVisibility(View.VISIBLE);
                txDesc.setText(R.string.tours_home_lbl);
                txDesc.setVisibility(View.VISIBLE);
            }
        }

        // Returns false on every path. If content needs login and the user is logged out, the
        // restriction message is shown and nothing opens. MBase tags whose category type is TRACK
        // or STATICTRACK open route detail and other MBase tags open point detail; MTour tags open
        // tour detail; any other tag does nothing. Each detail is pushed with back navigation.
        @Override
        public boolean onInfoWindowClick(Object tag) {
            // login control
            if (AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn()) {
                CHSkelHelper.displayContentRestricted(getActivity());
                return false;
            }

            if (tag instanceof MBase) {
                MBase base = (MBase) tag;
                if (base.category.resourceType == GRResourceType.TRACK || base.category.resourceType == GRResourceType.STATICTRACK)
                    FragmentHelpers.changeFragmentWithBack(
                            getFragmentManager(),
                            App.navigation.forgeRouteDetailFragment(base, cached, null, comprensorio)
                    );
                else
                    FragmentHelpers.changeFragmentWithBack(
                            getFragmentManager(),
                            App.navigation.forgePointDetailFragment(base, cached, comprensorio)
                    );
            } else if (tag instanceof MTour) {
                MTour data = (MTour) tag;
                FragmentHelpers.changeFragmentWithBack(
                        getFragmentManager(),
                        App.navigation.forgeTourDetailFragment(data, cached, comprensorio)
                );
            }
            return false;
        }

        // This and onSymbolClick return true for every line and symbol and take no other action.
        @Override
        public boolean onLineClick(Line line, Object tag) {
            return true;
        }

        @Override
        public boolean onSymbolClick(Symbol symbol, Object tag) {
            return true;
        }
    };

    protected FilterPopupDialog.FilterPopupCallback filterCallback = new FilterPopupDialog.FilterPopupCallback() {
        @Override
        public void onOk(boolean showPOIs, boolean showAccs, boolean showServices) {
            // Stores the dialog's choices before reloading, because loadMapData reads these flags
            // to decide which layers to add.
            GlobalMapFragmentSkel.this.showPOIs = showPOIs;
            GlobalMapFragmentSkel.this.showAccs = showAccs;
            GlobalMapFragmentSkel.this.showSrvs = showServices;

            // Rebuilds the map data; layers just enabled load their lists now, while already
            // loaded lists are reused.
            mapView.initMap(false);
        }

        @Override
        public void onViewSetup(Dialog v) {
            // text setup
            ViewHelper.setTextFont(v.findViewById(R.id.txtSwPOI), AppTheme.fontBold);
            ViewHelper.setTextFont(v.findViewById(R.id.txtSwAcc), AppTheme.fontBold);
            ViewHelper.setTextFont(v.findViewById(R.id.txtSwSrv), AppTheme.fontBold);
        }
    };

    /**
     * data loadings
     */
    protected void loadTracks() {
        // The list is replaced before fetching, so after an exception it stays empty or partly
        // filled but never null, and loadMapData will not call this loader again.
        this.tracks = new ArrayList<MBase>();
        if (!cached) {
            try {
                List<MCategory> cats = new ArrayList<MCategory>();
                // On GeoRouter, categories of both TRACK and STATICTRACK are collected, then the
                // tracks of each category are appended in order.
                if (AppConfig.IS_GEOROUTER) {
                    // TRACK
                    cats.addAll(GRInterface.getCategoryList(getActivity(), GRResourceType.TRACK, cached, comprensorio == null ? null : comprensorio.url()));
                    // STATICTRACK
                    cats.addAll(GRInterface.getCategoryList(getActivity(), GRResourceType.STATICTRACK, cached, comprensorio == null ? null : comprensorio.url()));
                    // get tracks
                    for (MCategory mc : cats)
                        tracks.addAll(GRInterface.getTracksResourceList(getActivity(), mc, false, cached, comprensorio == null ? null : comprensorio.url()));
                } else {
                    // get tracks
                    cats.addAll(GPInterface.getCategoryList(getActivity(), GRResourceType.TRACK, cached, comprensorio, false));
                    for (MCategory mc : cats)
                        tracks.addAll(GPInterface.getTracksResourceList(getActivity(),
                                mc,
                                true,
                                cached,
                                comprensorio
                        ));
                    // get Tours tracks
                    for (MTour t : tours) {
                        // Each tour is fetched in full to reach its tracks, which are added to the
                        // track markers.
                        MTour fullTour = GPInterface.getTour(getActivity(), t.pk, t.category, cached, comprensorio);
                        for (MTrack at : fullTour.tracks) {
                            // A tour track with a basepoint and a category icon that is not empty
                            // can be used as a marker as it is; otherwise its full resource is
                            // fetched first.
                            if (at.basepoint != null && at.category != null && !at.category.icon.isEmpty())
                                tracks.add(at);
                            else
                                tracks.add(GPInterface.getResource(getActivity(), at, cached, comprensorio));
                        }
                    }
                }
            } catch (Exception e) {
                // A failure ends loading at that point, keeping whatever tracks were already
                // added.
                e.printStackTrace();
            }
        } else {
            // cached
            for (MBase m : LocalStorage.getInstalledTrack(getActivity(), comprensorio)) {
                // Each installed track is turned into a full resource through the interface that
                // matches the IS_GEOROUTER setting.
                if (AppConfig.IS_GEOROUTER)
                    tracks.add(GRInterface.getResource(getActivity(), m, cached, comprensorio == null ? null : comprensorio.url()));
                else
                    tracks.add(GPInterface.getResource(getActivity(), m, cached, comprensorio));
            }
        }
    }

    protected void loadTours() {
        // Same pattern as loadTracks: the list is replaced first and remote errors are printed,
        // leaving the list empty or partial.
        this.tours = new ArrayList<MTour>();
        if (!cached) {
            try {
                if (AppConfig.IS_GEOROUTER) {
                    tours.addAll(GRInterface.getTours(getActivity(), cached, comprensorio == null ? null : comprensorio.url()));
                } else {
                    // get tours
                    List<MTour> tourList = GPInterface.getTourList(getActivity(),
                            cached,
                            comprensorio);
                    tours.addAll(tourList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // cached
            for (MTour m : LocalStorage.getInstalledTour(getActivity(), comprensorio)) {
                // Installed tours are fetched one by one by pk and category, passing null in place
                // of the comprensorio.
                if (AppConfig.IS_GEOROUTER)
                    tours.add(GRInterface.getTour(getActivity(), m.pk, m.category, cached, null));
                else
                    tours.add(GPInterface.getTour(getActivity(), m.pk, m.category, cached, null));
            }
        }
    }

    /**
     * No try block here, so an exception reaches loadMapData; a null category list or a null
     * per-category list adds nothing.
     */
    protected void loadPOIs() {
        this.pois = new ArrayList<>();
        List<MCategory> cats = AppConfig.IS_GEOROUTER
                ? GRInterface.getCategoryList(getActivity(), GRResourceType.POI, cached, comprensorio == null ? null : comprensorio.url())
                : GPInterface.getCategoryList(getActivity(), GRResourceType.POI, cached, comprensorio, false);

        if (cats != null)
            for (MCategory c : cats) {
                List<MBase> tmp = AppConfig.IS_GEOROUTER
                        ? GRInterface.getBaseResourceList(getActivity(), c, cached, comprensorio == null ? null : comprensorio.url())
                        : GPInterface.getBaseResourceList(getActivity(), c, cached, comprensorio);
                if (tmp != null)
                    pois.addAll(tmp);
            }
    }

    /**
     * Same as loadPOIs but for the ACCOMODATION resource type.
     */
    protected void loadAccs() {
        this.accs = new ArrayList<>();
        List<MCategory> cats = AppConfig.IS_GEOROUTER
                ? GRInterface.getCategoryList(getActivity(), GRResourceType.ACCOMODATION, cached, comprensorio == null ? null : comprensorio.url())
                : GPInterface.getCategoryList(getActivity(), GRResourceType.ACCOMODATION, cached, comprensorio, false);

        if (cats != null)
            for (MCategory c : cats) {
                List<MBase> tmp = AppConfig.IS_GEOROUTER
                        ? GRInterface.getBaseResourceList(getActivity(), c, cached, comprensorio == null ? null : comprensorio.url())
                        : GPInterface.getBaseResourceList(getActivity(), c, cached, comprensorio);
                if (tmp != null)
                    accs.addAll(tmp);
            }
    }

    /**
     * On GeoRouter no category list is requested, so the services list stays empty and the layer
     * shows no markers.
     */
    protected void loadServices() {
        this.srvs = new ArrayList<>();
        List<MCategory> cats = AppConfig.IS_GEOROUTER
                ? null : GPInterface.getCategoryList(getActivity(), GRResourceType.SERVICE, cached, comprensorio, false);

        if (cats != null)
            for (MCategory c : cats) {
                List<MBase> tmp = GPInterface.getBaseResourceList(getActivity(), c, cached, comprensorio);
                if (tmp != null)
                    srvs.addAll(tmp);
            }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_filter_menu, menu);

        // tint the filter icon white
        Drawable d = menu.findItem(R.id.mnFilter).getIcon();
        // Tints the filter icon white so it shows on the action bar.
        DrawableHelper.tintDrawable(getActivity(), d, android.R.color.white);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnFilter) {
            // The dialog opens with the current flags so it shows the layers already on.
            FilterPopupDialog.showFilterDialog(getActivity(), cached, comprensorio, showPOIs, showAccs, showSrvs, filterCallback);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //MapView methods
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // The camera is captured before loads are aborted and the map paused, so
            // onSaveInstanceState and the next postLoad can use it.
            lastCamera = mapView.getCameraPosition();
            mapView.abortLoadings();
            mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        // The helper is destroyed together with the view, since it was built in onViewCreated.
        super.onDestroyView();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // Camera values are written only when a camera was captured, and the helper saves its
            // own state before super runs.
            if (lastCamera != null) {
                outState.putDouble("last_camera_lat", lastCamera.target.getLatitude());
                outState.putDouble("last_camera_lon", lastCamera.target.getLongitude());
                outState.putDouble("last_camera_zoom", lastCamera.zoom);
            }
            mapView.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }
}
