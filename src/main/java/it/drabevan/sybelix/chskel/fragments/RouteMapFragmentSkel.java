/*
 * Shows one track on a Mapbox map with its path and marker, plus optional layers of points of
 * interest, accommodations and services that lie near the track. onCreate reads the track, the
 * cached flag and the area from the fragment arguments. onStart builds a fresh map helper that
 * draws through mapCallback, which loads each enabled layer into its list on first need and keeps
 * that list for later redraws. The filter menu flips the three show flags and reinitialises the
 * map. onPause stores the camera in lastCamera, which postLoad restores after the next draw and
 * onSaveInstanceState writes to the bundle so onCreate can rebuild it.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.sybelix.chskel.ARActivitySkel;
import it.drabevan.sybelix.chskel.NavigatorActivitySkel;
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
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragmentSkel extends Fragment
{
    /**
     * Replaced by a new helper on every onStart; the lifecycle methods below forward to it only
     * when it is non-null.
     */
    protected MapViewHelper mapView;
    protected MTrack content;
    /**
     * True when the fragment should use offline data; each layer is read offline only if this is
     * true and LocalStorage also reports that layer as offline for the area.
     */
    protected boolean cached;
    protected MComprensorio comprensorio;

    /**
     * Camera captured in onPause or rebuilt from saved state; postLoad consumes it once and sets
     * it back to null.
     */
    private CameraPosition lastCamera = null;
    /**
     * Layer visibility flags, changed by the filter dialog; showSrvs is forced to false in
     * onCreate when the config disables services on the map.
     */
    private boolean showPOIs = true;
    private boolean showAccs = true;
    private boolean showSrvs = true;
    /**
     * Layer lists filled on first need: null means not loaded yet, while an empty list means
     * loaded with nothing near the track, so a failed category fetch is not retried.
     */
    private List<MBase> pois;
    private List<MBase> accs;
    private List<MBase> srvs;

    /**
     * Shared by all seven buttons bound in onCreateView; it dispatches on the view id, and an
     * unknown id does nothing.
     */
    protected View.OnClickListener buttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.btCenterUser)
                mapView.centerUser();
            else if (view.getId() == R.id.btCenterContent)
                mapView.centerContent();
            else if (view.getId() == R.id.btIssues)
                launchIssue();
            else if (view.getId() == R.id.btNavigation)
                getActivity().startActivity(NavigatorActivitySkel.forgeNavigatorActivity(getActivity(), content, cached));
            else if (view.getId() == R.id.btAR)
                launchAR();
            else if (view.getId() == R.id.btZoomIn)
                mapView.zoomIn();
            else if (view.getId() == R.id.btZoomOut)
                mapView.zoomOut();
        }
    };

    /**
     * The same instance is passed to every new map helper and survives across onStart calls, so
     * its firstLoad state spans the fragment's whole life.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback()
    {
        // Ensures only the very first draw frames the whole track; later draws keep the current
        // view.
        private boolean firstLoad = true;

        @Override
        public MapData loadMapData(MapViewHelper mapView)
        {
            // Adds the path and the track marker first, then POIs, accommodations and services,
            // each only if its flag is on.
            MapData mapData = new MapData();
            Context ctx = mapView.getMapView().getContext();

            // Route
            MapDataHelper.addPath(ctx, mapData, content.lines);

            // Marker
            MapDataHelper.addMarker(ctx, mapData, content, false, cached, true);

            // Analytics User on Track
            if (AppConfig.ANALYTICS_REPORT && AnalyticsHelper.needUserOnTrack(content.pk))
                LocationEngineHelpers.getLastLocationAsync(getActivity(), CHSkelHelper.forgeUserOnTrackCallback(content));

            // POIs
            if (showPOIs)
            {
                // The first draw with this layer enabled runs the load synchronously here; turning
                // the flag off and on later reuses the same list.
                if (pois == null)
                    loadPOIs();
                if (pois != null)
                {
                    // For example, cached true but POIs not stored offline gives false, so these
                    // markers are added with the non-cached flag.
                    boolean cachedLayer = cached && LocalStorage.arePOIsOffline(comprensorio);
                    MapDataHelper.addMarkers(ctx, mapData, pois, true, cachedLayer, false);
                }
            }

            // Accomodations
            if (showAccs)
            {
                if (accs == null)
                    loadAccs();
                if (accs != null)
                {
                    boolean cachedLayer = cached && LocalStorage.areAccomodationsOffline(comprensorio);
                    MapDataHelper.addMarkers(ctx, mapData, accs, true, cachedLayer, false);
                }
            }

            // Services
            if (showSrvs)
            {
                if (srvs == null)
                    loadSrvs();
                if (srvs != null)
                {
                    boolean cachedLayer = cached && LocalStorage.areServicesOffline(comprensorio);
                    MapDataHelper.addMarkers(ctx, mapData, srvs, true, cachedLayer, false);
                }

            }

            return mapData;
        }

        @Override
        public boolean postLoad(MapViewHelper mapView)
        {
            // A stored camera wins, as when returning to this screen; otherwise the first draw
            // centres on the track, and any later draw keeps the current view.
            if (lastCamera != null)
            {
                mapView.centerTo(lastCamera);
                lastCamera = null;
            }
            else if (firstLoad)
            {
                mapView.centerContent();
                firstLoad = false;
            }
            else
            {
                CameraPosition cam = mapView.getCameraPosition();
                // Re-centres on the current target at a zoom reduced by 0.01, so zoom 14.0 becomes
                // 13.99 and the view stays almost unchanged after a redraw.
                mapView.centerTo(cam.target, cam.zoom - 0.01);
            }

            return true;
        }

        @Override
        public void toggleProgress(boolean enable)
        {
            // Progress can be reported after the fragment's view is gone; without this check
            // findViewById would be called on a null view.
            if (getView() == null)
                return;
            getView().findViewById(R.id.flPrgBar).setVisibility(enable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onInfoWindowOpen(View v, Object data)
        {
            ViewHelper.setTextFont(v.findViewById(R.id.infowindow_title), AppTheme.fontBold);
            ViewHelper.setTextFont(v.findViewById(R.id.infowindow_description), AppTheme.fontStd);
        }

        @Override
        public boolean onInfoWindowClick(Object data)
        {
            // Only markers whose data is an MBase open a detail page; any other data object is
            // ignored.
            if (data instanceof MBase)
            {
                MBase resource = (MBase) data;
                // Pushes the point detail with a back entry so Back returns to this map, and
                // passes on the cached flag and the area.
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePointDetailFragment(resource, cached, comprensorio));
            }
            return false;
        }
    };

    protected FilterPopupDialog.FilterPopupCallback filterCallback = new FilterPopupDialog.FilterPopupCallback()
    {
        @Override
        public void onOk(boolean showPoi, boolean showAccomodation, boolean showServices)
        {
            showPOIs = showPoi;
            showAccs = showAccomodation;
            showSrvs = showServices;
            // Reinitialises the map with the new flags; the lists already loaded are kept, so
            // re-enabling a layer shows it again without fetching it.
            mapView.initMap(false);
        }

        @Override
        public void onViewSetup(Dialog dialog)
        {
            // Set font
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwPOI), AppTheme.fontBold);
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwAcc), AppTheme.fontBold);
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwSrv), AppTheme.fontBold);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run and add the filter item.
        setHasOptionsMenu(true);

        // Arguments
        content = (MTrack) getArguments().getSerializable("track");
        // The arguments must carry a track, because content.lines is read on every draw and layer
        // load; comprensorio may be null, and the georouter lookups then get a null url.
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        // Config
        if (!AppConfig.FEAT_SERVICES_ON_MAP)
            showSrvs = false;

        // Restore Status
        if (savedInstanceState != null && savedInstanceState.containsKey("last_camera_lat"))
        {
            // The three camera keys are written together by onSaveInstanceState, and only when a
            // camera was captured.
            lastCamera = new CameraPosition.Builder().target(new LatLng(
                    savedInstanceState.getDouble("last_camera_lat"), savedInstanceState.getDouble("last_camera_lon")))
                    .zoom(savedInstanceState.getDouble("last_camera_zoom")).build();
        }

        // Analytics
        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recRouteMap(content.pk, content.slug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // UI
        View view = inflater.inflate(R.layout.route_map_fragment, container, false);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.map_lbl);

        // Progress
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // Buttons
        int[] buttonIds = new int[] {R.id.btCenterUser, R.id.btCenterContent, R.id.btNavigation, R.id.btIssues, R.id.btZoomIn, R.id.btZoomOut, R.id.btAR};
        // Each id must exist in route_map_fragment, or findViewById returns null and
        // setOnClickListener throws.
        for (int id: buttonIds)
            view.findViewById(id).setOnClickListener(this.buttonListener);

        // Buttons Icons
        int[] imageButtonIds = new int[] {R.id.btCenterUser, R.id.btCenterContent, R.id.btAR, R.id.btNavigation, R.id.btIssues};
        // The zoom buttons are not tinted; only these five are cast to ImageView, so each of them
        // must be one.
        for (int id: imageButtonIds)
            ((ImageView)view.findViewById(id)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        // AR Button (on Config)
        view.findViewById(R.id.btAR).setVisibility(!AppConfig.AR_FUNCTIONS ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.map_lbl);
    }

    /**
     * Reports a problem with the track: a target starting with "http" is opened as a web page, and
     * any other target goes through CHSkelHelper.openIssueIntent with the user's last location.
     */
    protected void launchIssue()
    {
        // Web fallback
        if (AppConfig.ISSUES_TARGET.startsWith("http"))
        {
            IntentHelper.openWeb(getActivity(), AppConfig.ISSUES_TARGET);
            return;
        }

        // Any exception thrown while asking the location engine is swallowed, and the button then
        // does nothing.
        try
        {
            // App
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>()
            {
                @Override
                public void onSuccess(LocationEngineResult result)
                {
                    // Analytics is recorded only when the intent actually opened; a failed
                    // location lookup still opens it, passing a null location.
                    if (CHSkelHelper.openIssueIntent(getActivity(), content, result.getLastLocation()))
                    {
                        if (AppConfig.ANALYTICS_REPORT)
                            AnalyticsHelper.recFeedbackRouteSend(content.pk, content.slug);
                    }
                }

                @Override
                public void onFailure(Exception exception)
                {
                    if (CHSkelHelper.openIssueIntent(getActivity(), content, null))
                    {
                        if (AppConfig.ANALYTICS_REPORT)
                            AnalyticsHelper.recFeedbackRouteSend(content.pk, content.slug);
                    }
                }
            });
        } catch (Exception e) {/*IGNORED*/}
    }

    /**
     * Starts the AR view at the user's last known location; a null location, a lookup failure or
     * any thrown exception all show the same toast instead.
     */
    protected void launchAR()
    {
        try
        {
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>()
            {
                @Override
                public void onSuccess(LocationEngineResult result)
                {
                    if (result.getLastLocation() != null)
                        ARActivitySkel.startForSlug(getActivity(), result.getLastLocation(), comprensorio, cached);
                    else
                        Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Exception exception)
                {
                    Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Collects the POIs of every category for the area whose base point lies inside the track's
     * bounding box enlarged by BBoxHelper.increaseBBox with factor 3.0. The category and resource
     * lookups run on the calling thread.
     */
    protected void loadPOIs()
    {
        boolean cachedLayer = cached && LocalStorage.arePOIsOffline(comprensorio);
        // Set before any lookup, so even when the categories are null the field ends up empty
        // rather than null, and loadMapData does not call this again.
        pois = new ArrayList<>();

        List<MCategory> categories = null;
        // GRInterface takes the area's url, while GPInterface takes the area object itself.
        if (AppConfig.IS_GEOROUTER)
            categories = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.POI, cachedLayer, comprensorio == null ? null : comprensorio.url());
        else
            categories = GPInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.POI, cachedLayer, comprensorio, false);
        // Computed before the null check, so content.lines is read even when there are no
        // categories.
        LatLngBounds bbox = BBoxHelper.increaseBBox(BBoxHelper.mergeBBoxMy(content.lines), 3.0f);
        if (categories == null)
            return;

        for (MCategory cat: categories)
        {
            List<MBase> catPois = null;
            if (AppConfig.IS_GEOROUTER)
                catPois = GRInterface.getBaseResourceList(getActivity(), cat, cachedLayer, comprensorio == null ? null : comprensorio.url());
            else
                catPois = GPInterface.getBaseResourceList(getActivity(), cat, cachedLayer, comprensorio);

            // A null list for one category skips only that category.
            if (catPois == null)
                continue;
            for (MBase p: catPois)
            {
                // Each returned resource needs a non-null basepoint for this test.
                if (bbox.contains(p.basepoint.getLatLng()))
                    pois.add(p);
            }
        }

    }

    /**
     * Works like loadPOIs for accommodations, with its own offline check.
     */
    protected void loadAccs()
    {
        boolean cachedLayer = cached && LocalStorage.areAccomodationsOffline(comprensorio);
        accs = new ArrayList<>();

        List<MCategory> categories = null;
        if (AppConfig.IS_GEOROUTER)
            categories = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.ACCOMODATION, cachedLayer, comprensorio == null ? null : comprensorio.url());
        else
            categories = GPInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.ACCOMODATION, cachedLayer, comprensorio, false);
        LatLngBounds bbox = BBoxHelper.increaseBBox(BBoxHelper.mergeBBoxMy(content.lines), 3.0f);
        if (categories == null)
            return;

        for (MCategory cat: categories)
        {
            List<MBase> catAccs = null;
            if (AppConfig.IS_GEOROUTER)
                catAccs = GRInterface.getBaseResourceList(getActivity(), cat, cachedLayer, comprensorio == null ? null : comprensorio.url());
            else
                catAccs = GPInterface.getBaseResourceList(getActivity(), cat, cachedLayer, comprensorio);

            if (catAccs == null)
                continue;
            for (MBase p: catAccs)
            {
                if (bbox.contains(p.basepoint.getLatLng()))
                    accs.add(p);
            }
        }
    }

    /**
     * Services come only from GPInterface; in georouter mode the category list stays null, so srvs
     * becomes an empty list and no service markers are drawn.
     */
    protected void loadSrvs() {
        boolean cachedLayer = cached && LocalStorage.areServicesOffline(comprensorio);
        srvs = new ArrayList<>();

        List<MCategory> categories = null;
        if (AppConfig.IS_GEOROUTER)
            categories = null;
        else
            categories = GPInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.SERVICE, cachedLayer, comprensorio, false);
        LatLngBounds bbox = BBoxHelper.increaseBBox(BBoxHelper.mergeBBoxMy(content.lines), 3.0f);
        if (categories == null)
            return;

        for (MCategory cat: categories)
        {
            List<MBase> catSrvs = GPInterface.getBaseResourceList(getActivity(), cat, cachedLayer, comprensorio);
            if (catSrvs == null)
                continue;
            for (MBase p: catSrvs)
            {
                if (bbox.contains(p.basepoint.getLatLng()))
                    srvs.add(p);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.map_filter_menu, menu);

        // Tint Icon
        DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnFilter).getIcon(), android.R.color.white);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.mnFilter)
        {
            // Passes the current flags as the dialog's starting state; filterCallback.onOk applies
            // the user's choice.
            FilterPopupDialog.showFilterDialog(getActivity(), cached, comprensorio, showPOIs, showAccs, showSrvs, filterCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the new helper to mapPlaceholder in the current view, so getView must be non-null
     * here; any previous helper is destroyed first.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Map Initialization
        if (mapView != null)
        {
            mapView.onDestroy();
            mapView = null;
        }
        // The anonymous subclass places the attribution at bottom-start with its own margins and
        // turns on the scale bar.
        this.mapView = new MyMapViewHelper(getActivity(), null, getView().findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, false)
        {
            @Override
            protected MapboxMapOptions customInitOpts(Context ctx, boolean extraSettings, MapboxMapOptions def)
            {
                // UI setup
                int attributionMarginPadding = ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin);
                int attributionMarginPaddingBottom = ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom);
                // Margins in left, top, right, bottom order; only the bottom one uses a separate
                // dimension.
                int[] attributionMargins = new int[] {attributionMarginPadding, attributionMarginPadding, attributionMarginPadding, attributionMarginPaddingBottom};

                // Scale
                enableScale();

                return super.customInitOpts(ctx, extraSettings, def)
                        .attributionMargins(attributionMargins)
                        .attributionGravity(Gravity.START|Gravity.BOTTOM);
            }

            // Sets the helper's inherited scale fields: scale shown, margins in the same left,
            // top, right, bottom layout, and the quasinero colour.
            private void enableScale()
            {
                int scaleMarginPadding = RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin);
                int scaleMarginPaddingBottom = RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom);
                int[] scaleMargins = new int[] {scaleMarginPadding, scaleMarginPadding, scaleMarginPadding, scaleMarginPaddingBottom};

                SHOW_SCALE = true;
                SCALE_MARGINS = scaleMargins;
                SCALE_COLOR = R.color.quasinero;
            }

        };
        // Forwards the start to the new helper, which did not exist yet when the fragment itself
        // started.
        mapView.onStart();
        mapView.initMap(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mapView != null)
        {
            // Captured here so the next draw after resume, or a saved state, returns to this
            // camera.
            lastCamera = mapView.getCameraPosition();
            mapView.abortLoadings();
            mapView.onPause();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The camera keys are written only when a helper exists and lastCamera is set, which
        // matches the containsKey check in onCreate.
        if (mapView != null)
        {
            if (lastCamera != null)
            {
                state.putDouble("last_camera_lat", lastCamera.target.getLatitude());
                state.putDouble("last_camera_lon", lastCamera.target.getLongitude());
                state.putDouble("last_camera_zoom", lastCamera.zoom);
            }
            mapView.onSaveInstanceState(state);
        }
        super.onSaveInstanceState(state);
    }
}
