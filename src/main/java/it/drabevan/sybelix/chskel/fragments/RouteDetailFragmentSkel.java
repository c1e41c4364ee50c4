/*
 * Shows one route track. onCreate reads a base record and options from the fragment arguments, and
 * onActivityCreated loads the full track on a background thread or reuses one the fragment already
 * holds. Once content is set, setupUI fills the title, the HTML description, the metadata rows,
 * the gallery, the altitude profile and the map, then starts the first neighbour load. The radius
 * seek bar reloads the neighbour list, each time on a new thread, and only the latest thread may
 * publish. The map helper is rebuilt on each onResume and is stopped or destroyed by the other
 * lifecycle callbacks, while buttons and the share item do nothing until content exists.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.sybelix.chskel.LandscapeActivitySkel;
import it.drabevan.sybelix.chskel.NavigatorActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.components.MyMapViewHelper;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.BannerHelper;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.data.MapDataHelper;
import it.drabevan.sybelix.chskel.data.ShareHelper;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.components.GRSlideMiniGallery;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.List;

/**
 * A route track detail page.
 */

public class RouteDetailFragmentSkel extends Fragment {

    /**
     * Background loaders for the track and its neighbours. They are kept so onDestroyView can
     * interrupt them.
     */
    private Thread asLoad, asNeigh;
    /**
     * Null until the background load succeeds. setupUI and the init methods it calls assume it is
     * set, and the click and menu handlers return early while it is null.
     */
    protected MTrack content;
    /**
     * Summary record from the required "base" argument. Its category and pk drive the full load,
     * and its pk also decides the offline icon in the menu, which can be built before content
     * arrives.
     */
    protected MBase baseContent;
    /**
     * Passed on to every loader, the gallery, the map markers and the activities started from
     * here.
     */
    protected boolean cached = false;
    /**
     * May be null. The georouter backend receives its url() or null, while the other backend
     * receives the object itself.
     */
    protected MComprensorio comprensorio = null;
    /**
     * Replaced on every onResume, so it holds nothing across a pause.
     */
    protected MapViewHelper mapView;
    protected BannerHelper banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created with
        // arguments holding "base", whose pk and slug are read just below.
        baseContent = (MBase) getArguments().getSerializable("base");
        cached = getArguments().getBoolean("cached");
        comprensorio =(MComprensorio) getArguments().getSerializable("comprensorio");
        setHasOptionsMenu(true); //mandatory for onCreateOptionsMenu to work!
        if (AppConfig.ANALYTICS_REPORT) AnalyticsHelper.recRouteDetail(baseContent.pk, baseContent.slug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View w = inflater.inflate(R.layout.route_detail_fragment, container, false);
        //apply theme
        ViewHelper.setProgressIndeterminateColor(w.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(w.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(w.findViewById(R.id.prgBarNeighboor), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setSeekbarColor(w.findViewById(R.id.skbNeighboorRadius), AppTheme.COLOR_ACCENT_R, AppTheme.COLOR_ACCENT_R);
        //button listeners
        for (int button : new int[]{R.id.btMap, R.id.btNavigation, R.id.imgAltim, R.id.btOpenProfile})  //buttons listener
            w.findViewById(button).setOnClickListener(buttonListener);
        //buttons theme
        for (int s : new int[]{R.id.btMap, R.id.btNavigation}) //button theme
            w.findViewById(s).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        //text
        ((TextView)w.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));    //theme text links
        //neighboors
        SeekBar skb = (SeekBar) w.findViewById(R.id.skbNeighboorRadius);
        // The progress is set before the listener is attached, so this call does not start a
        // neighbour load. The first load is started by setupUI once content exists.
        skb.setProgress(AppConfig.ROUTE_NEIGHBOORS_INITIAL_RADIUS);
        skb.setOnSeekBarChangeListener(skbNeighboorListener);   //neighboors listeners
        // initNeighboors decides later whether the box becomes visible.
        w.findViewById(R.id.boxNeighboors).setVisibility(View.GONE);    //hide neighboors at first
        //complete
        return w;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, R.string.track_lbl);
        // This is a single static slot, so the fragment created most recently owns it. A finished
        // offline download refreshes this menu through it, which is how the download icon swaps
        // after startTrackDownloadUI. A fragment that has left its activity since then is skipped.
        LocalStorage.offlineNotification = () -> { if (getActivity() != null) getActivity().invalidateOptionsMenu(); };    //set offline endNotification to update menu on complete
        // The fragment instance, and so content, outlives its view when it sits on the back stack,
        // so a recreated view skips the network load and goes straight to setupUI.
        if (content == null) {
            getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            asLoad = new Thread(() -> {
                // IS_GEOROUTER picks the backend for the whole screen. The same switch recurs in
                // initProfile and initNeighboors.
                final MTrack result = (AppConfig.IS_GEOROUTER ? (MTrack) GRInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, ((comprensorio == null) ? null : comprensorio.url()))
                        : (MTrack) GPInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, comprensorio));
                // if cache load completed, check if need to set user on track
                if (result != null && AppConfig.ANALYTICS_REPORT && AnalyticsHelper.needUserOnTrack(result.pk)) LocationEngineHelpers.getLastLocationAsync(getActivity(), CHSkelHelper.forgeUserOnTrackCallback(result));
                //perform UI updates
                if (getActivity() == null || getView() == null) return;
                // The UI changes must run on the main thread. The check above skips posting when
                // the fragment was detached while the load ran, and the one below drops the result
                // when the view goes before the posted task runs.
                getActivity().runOnUiThread(() -> {
                    // The view can be gone between posting and running, so the check is repeated
                    // on the main thread.
                    if (getView() == null) return;
                    if (result != null) {
                        content = result;
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                        setupUI();
                    } else {
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT ).show();
                        // On a failed load the screen is left at once, so setupUI never runs with
                        // null content.
                        getActivity().onBackPressed();
                    }
                });
            });
            asLoad.start();
        } else { //if content is already present, done
            // The view is new even though content is cached, so progress and content visibility
            // must be reset here too.
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
        }
        // A new banner helper is created each time the activity is created, in both branches.
        banner = new BannerHelper(this, GPInterface.BannerSection.TRACK_DETAIL);
    }

    /** starts the UI once content is fetched */
    protected void setupUI() {
        //title, desc
        ((TextView)getView().findViewById(R.id.txtTitle)).setText(content.name);
        // The font is applied after the text is set, and the same pattern is used for the
        // description and for every meta row.
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);
        HTMLTextViewHelpers.setTextViewHTML(
                (TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null)
        );
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);
        //map
        if (mapView != null) mapView.initMap(true);
        //initialize the various rows
        initMeta();
        initGallery();
        initProfile();
        // trigger neighbours loading
        SeekBar skb = (SeekBar) getView().findViewById(R.id.skbNeighboorRadius);
        // Calling the listener directly with fromUser false makes it refresh the radius label and
        // run initNeighboors with the current progress. The seekBar argument is passed as null
        // because the listener reads only progress.
        skbNeighboorListener.onProgressChanged(null, skb.getProgress(), false);
    }

    /** called by the starter if texts were retrieved correctly */
    protected void initGallery() {
        // content.images is read without a null check, so the loader must supply an array, empty
        // when there are no images.
        if (content.images.length > 0) {
            //set correct height to images
            ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
            //config the gallery
            ((GRSlideMiniGallery)getView().findViewById(R.id.imgGlr)).setCached(cached);
            ((GRSlideMiniGallery)getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
            ((GRSlideMiniGallery)getView().findViewById(R.id.imgGlr)).initGallery(content.images, R.drawable.glr_ind_on, R.drawable.glr_ind_off);
        } else {    //hide the image gallery
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
        }
    }

    /**
     * loadMapData reads content.lines and content, so the map may only be initialised once content
     * is set. That is why both onResume and setupUI guard the initMap call.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public MapData loadMapData(MapViewHelper m) {
            MapData data = new MapData();
            Context c = m.getMapView().getContext();
            // The track line is added first and the marker for the track second, both into the
            // same MapData.
            MapDataHelper.addPath(c, data, content.lines);
            MapDataHelper.addMarker(c, data, content, false, cached, true);
            return data;
        }
        @Override
        public boolean postLoad(MapViewHelper m) {
            // Returns true after centring on the loaded content.
            m.centerContent();
            return true;
        }
        @Override
        public void toggleProgress(boolean visible) {
            // Map loading can report progress after the view has been destroyed, so the missing
            // view is ignored.
            if (getView() == null) return;
            getView().findViewById(R.id.mapProgress).setVisibility((visible ? View.VISIBLE : View.GONE));
        }
    };

    /** called by the starter if texts were retrieved correctly */
    protected void initMeta() {
        //prepare meta list
        ViewGroup list = (ViewGroup) getView().findViewById(R.id.llMeta);
        // Each row below is appended in this fixed order, and a field holding an empty string gets
        // no row. Numeric fields are parsed with Float.parseFloat, so they must hold a number
        // whenever they are not empty.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //fill fields
        if (!content.getDistanceFormatted().isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_distance, R.string.lbl_distance, content.getDistanceFormatted()));
        if (!content.start_info.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_start_info, R.string.lbl_start_info, content.start_info));
        if (!content.end_info.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_end_info, R.string.lbl_end_info, content.end_info));
        // length is parsed as a float and then passed to GRUtils.formatDistance, the same
        // formatter used for the radius label and the neighbour distances.
        if (!content.length.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_length, R.string.lbl_length, GRUtils.formatDistance(Float.parseFloat(content.length))));
        if (!content.diff_walk.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_diff_walk, R.string.lbl_diff, getString(MTrack.diffFromIndex(content.diff_walk))));
        if (!content.diff_cycle.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_diff_cycle, R.string.lbl_diff, getString(MTrack.diffFromIndex(content.diff_cycle))));
        // Passes 0 for the icon, the only row without a theme icon.
        if (!content.signals.isEmpty()) list.addView(forgeMetaItem(list, inflater, 0, R.string.lbl_signals, content.signals));
        // "%.0f" rounds to a whole number, so "812.6" becomes "813". The same rounding is used for
        // climb down and maximum height, with the default locale.
        if (!content.climb_up.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_climb_up, R.string.lbl_climb_up, String.format("%.0f", Float.parseFloat(content.climb_up))));
        if (!content.climb_down.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_climb_down, R.string.lbl_climb_down, String.format("%.0f", Float.parseFloat(content.climb_down))));
        if (!content.max_height.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_max_height, R.string.lbl_max_height, String.format("%.0f", Float.parseFloat(content.max_height))));
        if (!content.cycle_percent.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_cycle_percent, R.string.lbl_perc_cycle, content.cycle_percent));
        if (!content.offroad_percent.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_offroad_percent, R.string.lbl_perc_offroad, content.offroad_percent));
        if (!content.coated_percent.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_coated_percent, R.string.lbl_perc_coated, content.coated_percent));
        if (!content.suggested_time.isEmpty()) list.addView(forgeMetaItem(list, inflater, AppTheme.ic_suggested_time, R.string.lbl_suggested_time, content.suggested_time));
    }

    /** forges a single meta item for the passed ViewGroup */
    protected View forgeMetaItem(ViewGroup parent, LayoutInflater inflater, int iconRes, int label, String value) {
        // The row is inflated against parent for layout parameters but not attached. initMeta adds
        // it with addView.
        View w = inflater.inflate(R.layout.meta_list_item, parent, false);
        ((TextView) w.findViewById(R.id.txtLabelLeft)).setText(getString(label));
        ViewHelper.setTextFont(w.findViewById(R.id.txtLabelLeft), AppTheme.fontBold);
        ((TextView) w.findViewById(R.id.txtLabelRight)).setText(value);
        ViewHelper.setTextFont(w.findViewById(R.id.txtLabelRight), AppTheme.fontStd);
        return w;
    }

    /** prepares the altitude profile. Responds to theme */
    protected void initProfile() {
        ViewHelper.setTextFont(getView().findViewById(R.id.txtAltim), AppTheme.fontBold);
        //prepare the url; if null, hide box
        String profileURL = null;
        // On georouter the URL is always built, so this branch never hides the box. The other
        // branch hides it only when the track has no profile image.
        if (AppConfig.IS_GEOROUTER) profileURL = GRInterface.getAltProfileURL(content.category.resourceType, content.pk, content.slug, (comprensorio == null) ? null : comprensorio.url());
        else {
            profileURL = content.elevation_profile_img;
            if (profileURL == null) getView().findViewById(R.id.boxAltim).setVisibility(View.GONE);
        }
        //save it to tag for future clicking and use
        getView().findViewById(R.id.imgAltim).setTag(profileURL);
        GRUtils.imageLoadPlain((ImageView)getView().findViewById(R.id.imgAltim), profileURL, cached);
    }

    /** activated by the listener on the seekbar. Forges a list of neighboors and displays them */
    protected synchronized void initNeighboors() {
        // Neighbours are hidden when the feature is off or the device is offline. The online check
        // runs again on every radius change.
        if (!AppConfig.ROUTE_NEIGHBOORS || !HardwareHelper.isDeviceOnline(getActivity())) getView().findViewById(R.id.boxNeighboors).setVisibility(View.GONE);
        else {
            //not present in GR and not a track: hide
            if (AppConfig.IS_GEOROUTER && (content.category.resourceType != GRInterface.GRResourceType.STATICTRACK)) {
                // On georouter only static tracks have neighbours, so the method returns before
                // any thread starts.
                getView().findViewById(R.id.boxNeighboors).setVisibility(View.GONE);
                return;
            } else getView().findViewById(R.id.boxNeighboors).setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.llNeighboors);
            LayoutInflater inflater = getLayoutInflater();
            // The seek bar position is mapped to a distance by CHSkelHelper, the same mapping the
            // listener uses for the radius label.
            final double radius = CHSkelHelper.getNeighboorRadius(((SeekBar)getView().findViewById(R.id.skbNeighboorRadius)).getProgress());
            //prepare loading
            layout.setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.VISIBLE);
            // Old rows are cleared while the list is hidden and the progress bar is shown.
            layout.removeAllViews();
            // Storing the new thread in asNeigh makes any earlier request fail its currentThread
            // check. The earlier thread keeps running, but its result is never published.
            asNeigh = new Thread(() -> {
                //store list here to allow variable to be final
                final List<MNeighboor> result = (AppConfig.IS_GEOROUTER ? GRInterface.getRouteNeighbours(getActivity(), content.pk, radius, AppConfig.ROUTE_NEIGHBOUR_FILTER_SLUG, (comprensorio == null ? null : comprensorio.url()))
                        : GPInterface.getRouteNeighbours(getActivity(), content.pk, radius, AppConfig.ROUTE_NEIGHBOUR_FILTER_SLUG, comprensorio));
                // Only the most recently started request publishes, so an older one that finishes
                // later is dropped; so are results that arrive after the view is gone, when
                // onDestroyView has interrupted the request.
                if (getActivity() == null || getView() == null || asNeigh != Thread.currentThread() || asNeigh.isInterrupted()) return;
                getActivity().runOnUiThread(() -> {
                    if (getView() == null) return;
                    // Clearing again on the main thread leaves exactly this result's rows,
                    // whatever was added since the clear above.
                    layout.removeAllViews();
                    if (result != null) {
                        for (MNeighboor l : result) {
                            View listItem = inflater.inflate(R.layout.point_list_item, layout, false);
                            // The tag carries the neighbour record to neighboorListener.
                            listItem.setTag(l); listItem.setOnClickListener(neighboorListener);
                            ViewHelper.setTextFont(listItem.findViewById(R.id.txtLabel), AppTheme.fontBold);
                            ViewHelper.setTextFont(listItem.findViewById(R.id.txtSubLabel), AppTheme.fontStd);
                            // Neighbour icons are loaded with cached false, whatever the screen's
                            // cached flag is.
                            GRUtils.imageLoadPlain((ImageView) listItem.findViewById(R.id.imgLeft), l.content.category.icon, false);
                            ((TextView) listItem.findViewById(R.id.txtLabel)).setText(l.content.name);
                            ((TextView) listItem.findViewById(R.id.txtSubLabel)).setText(l.content.category.name);
                            ((TextView) listItem.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.track_distance_from, GRUtils.formatDistance(l.distanceFromRelated)));
                            ((TextView) listItem.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.neighbour_distance_from, GRUtils.formatDistance(l.distanceFromTrack)));
                            layout.addView(listItem);
                        }
                    }
                    // A null result still hides the progress and shows the list, which is then
                    // empty.
                    getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                });
            });
            asNeigh.start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_detail_menu, menu);
        //adds item dynamically after complete inflation
        if (HardwareHelper.isDeviceOnline(getActivity()) && (AppConfig.OFFLINE_LOCAL_NETS || comprensorio == null)) {
            // The download item appears only when the device is online and either
            // OFFLINE_LOCAL_NETS is set or the screen has no comprensorio.
            menu.findItem(R.id.mnDownload).setVisible(true);
            ((ImageView)menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg))
                    .setImageResource(LocalStorage.isTrackOffline(baseContent.pk, comprensorio) ? AppTheme.DRW_DEL_TRACK : AppTheme.DRW_DWN_TRACK);
            // The button is disabled while any download is running. The offlineNotification set in
            // onActivityCreated rebuilds the menu when a download ends.
            menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg).setEnabled(!LocalStorage.isSomethingDownloading());
            // Shares buttonListener, whose btImg branch either deletes or downloads the track.
            menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg).setOnClickListener(buttonListener);
        }
        else menu.findItem(R.id.mnDownload).setVisible(false);
        //correctly setup share button
        menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);
        // The share icon is tinted white only when sharing is enabled.
        if (menu.findItem(R.id.mnShare).isVisible()) DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnShare) {
            // The menu exists before the load finishes, so a tap on share before then is consumed
            // and ignored.
            if (content == null) return true; //content not loaded yet
            ShareHelper.launchShare(getActivity(), content.name, ShareHelper.getShareURL(content, comprensorio));
            AnalyticsHelper.recShareTrack(content.pk, content.slug);
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        //map initialization
        if (mapView != null) { mapView.onDestroy(); mapView = null; }
        (mapView = new MyMapViewHelper(getActivity(), null, getView().findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, () -> { }, false)).onStart();
        // The helper is started and resumed in that order right after it is built.
        mapView.onResume();
        // loadMapData reads content; before it arrives, setupUI starts the map instead.
        if (content != null) mapView.initMap(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loads are aborted before the map is stopped. onStop repeats the same calls.
        if (mapView != null) { mapView.abortLoadings(); mapView.onStop(); }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {mapView.abortLoadings(); mapView.onStop(); }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The neighbour thread checks isInterrupted before publishing. The track loader instead
        // relies on its getView null checks.
        if (asLoad != null) asLoad.interrupt();
        if (asNeigh != null) asNeigh.interrupt();
        // The map is destroyed together with the view that holds it.
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }


    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {
        @Override
        public void onImageChanged(Object passData) {}
        @Override
        public void onImageClick(Object passData) {
            // Every image gets the track name as its label, so three images give three copies of
            // content.name.
            String[] images = content.images;
            String[] labels = new String[images.length];
            for (int i = 0; i < images.length; i++) labels[i] = content.name;
            getActivity().startActivity(LandscapeActivitySkel.forgeGalleryBundle(getActivity(), images, labels, cached));
        }
    };

    protected View.OnClickListener neighboorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the neighbour record when the row was built in initNeighboors.
            MNeighboor source = (MNeighboor)v.getTag();
            // The point screen receives the current track wrapped as a neighbour with the same two
            // distances, so the relation is reversed and can point back to this track.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                    App.navigation.forgePointDetailFragment(source.content, cached, comprensorio, new MNeighboor(content, source.distanceFromRelated, source.distanceFromTrack)));   //reverse neighboors
        }
    };

    protected SeekBar.OnSeekBarChangeListener skbNeighboorListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            //refresh text label
            ((TextView)getView().findViewById(R.id.txtNeighboorRadius)).setText(GRUtils.formatDistance(CHSkelHelper.getNeighboorRadius(progress)));
            // While the user drags, only the label changes. A user's change loads on
            // onStopTrackingTouch, and a change made in code loads right away.
            if (!fromUser) initNeighboors();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // One reload per completed drag, using the bar's final progress.
            initNeighboors();
        }
    };

    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every button depends on the loaded track, so taps before the load finishes do
            // nothing.
            if (content == null) return; //content not loaded yet

            if (v.getId() == R.id.btMap) {
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteMapFragment(content, cached, comprensorio));
            }
            else if (v.getId() == R.id.btNavigation) {
                // Navigation first pushes the same map fragment as btMap, then starts the
                // navigator activity on top of it.
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteMapFragment(content, cached, comprensorio));
                getActivity().startActivity(NavigatorActivitySkel.forgeNavigatorActivity(getActivity(), content, cached));
            }
            else if (v.getId() == R.id.imgAltim || v.getId() == R.id.btOpenProfile) {
                // Opens the profile URL saved on imgAltim by initProfile.
                getActivity().startActivity(LandscapeActivitySkel.forgeProfileBundle(
                        getActivity(), getView().findViewById(R.id.imgAltim).getTag().toString(), cached));
            }
            else if (v.getId() == R.id.btImg) {
                // Toggles the stored state. A delete refreshes the menu through its callback, and
                // a download refreshes it through LocalStorage.offlineNotification when it
                // completes.
                if (LocalStorage.isTrackOffline(content.pk, comprensorio))
                    LocalStorage.startTrackDeleteUI(getActivity(), content.pk, comprensorio, () -> getActivity().invalidateOptionsMenu());
                else {
                    // The tour comes from the optional "tour" argument and is null when the caller
                    // did not pass one.
                    LocalStorage.startTrackDownloadUI(
                            getActivity(), content, (MTour)getArguments().getSerializable("tour"),    //explicitly pass the tour
                            comprensorio);
                }
            }
        }
    };
}
