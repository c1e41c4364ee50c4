/*
 * Shows the detail page of one tour: onCreate reads a base tour, a cached flag and an optional
 * comprensorio from the arguments, and onActivityCreated loads the full tour on a background
 * thread through GRInterface or GPInterface, chosen by AppConfig.IS_GEOROUTER. Once the result
 * reaches the UI thread it is stored in content and setupUI fills the title, the HTML description,
 * the map, the image gallery and one row per track. The content field is shared by the loader,
 * setupUI, the menu and every listener. The map helper is built in onViewCreated and receives each
 * lifecycle event after that. Tapping a track row opens the route detail, unless the device is
 * offline and the track is not stored locally.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.sybelix.chskel.LandscapeActivitySkel;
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
import it.drabevan.sybelix.grlib.GRConfig;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.components.GRSlideMiniGallery;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

import org.apache.commons.lang.StringUtils;

/**
 * Implement the behavior of the tour detail fragment.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class TourDetailFragmentSkel extends Fragment {

    // When true, loads and image requests use cached data, and rows of tracks not stored offline
    // are drawn in greyscale.
    protected boolean cached = false;

    // Built in onViewCreated for the TOUR_DETAIL banner section; nothing else in this class reads
    // it.
    protected BannerHelper banner;

    // May be null; it is passed as-is to the offline checks, the share URL and GPInterface, while
    // the GRInterface path only receives its url().
    protected MComprensorio comprensorio;

    // Subclasses may swap this layout, but forgeTrackItem expects the ids txtLabel, txtSubLabel,
    // imgBg and imgLeft in it.
    protected int item_list_layout = R.layout.route_list_item;

    // Comes from the arguments; only its pk, category and slug are read, to start the load and for
    // analytics.
    protected MTour baseContent;
    // Null until the background load succeeds; setupUI, the gallery, the map callback and the
    // track listener all dereference it.
    protected MTour content;

    protected MapViewHelper mapView;

    // Kept so onDestroyView can interrupt the load if the view goes away first.
    private Thread asLoad;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() and the "base" entry must be present, or the analytics call and the load
        // fail with a NullPointerException.
        baseContent = (MTour) getArguments().getSerializable("base");
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
        // Without this call onCreateOptionsMenu would never run, and the share item would not
        // appear.
        setHasOptionsMenu(true);

        if (AppConfig.ANALYTICS_REPORT) {
            AnalyticsHelper.recTourDetail(baseContent.pk, baseContent.slug);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tour_detail_fragment, container, false);

        // Both progress bars and the description links take the theme accent colour.
        ViewHelper.setProgressIndeterminateColor(root.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(root.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);

        ((TextView) root.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper gets mapCallback, which supplies the track path and toggles mapProgress, and
        // savedInstanceState so the map can restore its own state.
        mapView = new MyMapViewHelper(getActivity(), savedInstanceState, view.findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, () -> {}, false);
        banner = new BannerHelper(this, GPInterface.BannerSection.TOUR_DETAIL);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.tours_home_lbl);

        // content is an instance field, so when the view is rebuilt on the same fragment instance
        // the tour is shown again without reloading.
        if (content == null) {
            // Content stays invisible, with the spinner shown, until the load finishes.
            getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

            // The load runs off the UI thread; the result is then handed back through
            // runOnUiThread.
            asLoad = new Thread(() -> {
                MTour tmp = AppConfig.IS_GEOROUTER ?
                        GRInterface.getTour(getActivity(), baseContent.pk, baseContent.category, cached, comprensorio == null ? null : comprensorio.url()) :
                        GPInterface.getTour(getActivity(), baseContent.pk, baseContent.category, cached, comprensorio);

                // The fragment may have been detached, or its view destroyed, while the load ran
                // or before the posted task runs. Touching getView() or getActivity() then would
                // throw, so the result is dropped.
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Checked again here because the view can be destroyed between posting the
                        // task and running it.
                        if (getView() == null) return;
                        if (tmp != null) {
                            content = tmp;
                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                            setupUI();
                        } else {
                            // A null result means the load failed: a toast is shown and the screen
                            // is left via the back action.
                            Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        }
                    });
                }
            });

            asLoad.start();

        } else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            setupUI();
        }
    }

    /**
     * Initialize main UI.
     */
    protected void setupUI() {

        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
        // setupUI needs both content and the view to be present; it is called only after one of
        // them has been checked.
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

        // Images are stripped from the description HTML before it is rendered, and link taps go to
        // the library's default listener.
        HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

        initMap();
        initGallery();
        initTracks();
    }

    /**
     * Init the map.
     */
    protected void initMap() {
        // The map box is shown only for tours with an abTrack; mapCallback.loadMapData reads that
        // same field.
        if (content.abTrack != null)
            mapView.initMap(true);
        else
            getView().findViewById(R.id.boxMap).setVisibility(View.GONE);
    }

    /**
     * Initialize the gallery
     */
    protected void initGallery() {
        // images must not be null, because its length is read directly; an empty array hides the
        // gallery.
        if (content.images.length > 0) {
            // The gallery height is computed by CHSkelHelper instead of being taken from the
            // layout.
            ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(cached);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(content.images, R.drawable.glr_ind_on, R.drawable.glr_ind_off);
        } else {
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
        }
    }

    /**
     * Initialize the tracks list.
     */
    protected void initTracks() {
        // Rows are appended to whatever llTracks already contains, one for each element of
        // content.tracks, which must not be null.
        ViewGroup root = (ViewGroup) getView().findViewById(R.id.llTracks);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (MTrack track : content.tracks) {
            View trackView = forgeTrackItem(root, inflater, track);
            root.addView(trackView);

            // A saturation-0 ColorMatrix turns both images grey, marking tracks that cannot be
            // opened without a network; all other rows get their filter cleared.
            if (cached && !LocalStorage.isTrackOffline(track.pk, comprensorio)) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ((ImageView) trackView.findViewById(R.id.imgBg)).setColorFilter(new ColorMatrixColorFilter(matrix));
                ((ImageView) trackView.findViewById(R.id.imgLeft)).setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
                ((ImageView) trackView.findViewById(R.id.imgBg)).setColorFilter(null);
                ((ImageView) trackView.findViewById(R.id.imgLeft)).setColorFilter(null);
            }
        }
    }

    /**
     * Forge the item for a given track.
     * <p/>
     * Default implementation should be compatible with route_list_item layout.
     *
     * @param root The parent view of the item.
     * @param inflater The inflater.
     * @param track The item.
     * @return The view to build in the list view.
     */
    protected View forgeTrackItem(ViewGroup root, LayoutInflater inflater, MTrack track) {
        // Inflated with attachToRoot false so that the layout params come from root while
        // initTracks performs the actual addView.
        View trackView = inflater.inflate(item_list_layout, root, false);

        ViewHelper.setTextFont(trackView.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ViewHelper.setTextFont(trackView.findViewById(R.id.txtSubLabel), AppTheme.fontStd);
        // Uses the first track image; without images the accent colour resource fills the
        // background.
        if (track.images != null && track.images.length > 0)
            GRUtils.imageLoadPlain((ImageView) trackView.findViewById(R.id.imgBg), track.images[0], cached);
        else
            ((ImageView) trackView.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);

        if (track.category != null)
            GRUtils.imageLoadPlain((ImageView) trackView.findViewById(R.id.imgLeft), track.category.icon, cached);

        ((TextView) trackView.findViewById(R.id.txtSubLabel)).setText("");
        // Difficulty depends on the tour category: walking difficulty for foot tours, cycling
        // difficulty for bike tours, none for horse tours or unknown categories.
        if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(content.category)) {
            if (StringUtils.isNotEmpty(track.diff_walk))
                ((TextView) trackView.findViewById(R.id.txtSubLabel)).append(getString(R.string.lbl_diff) + ": " + getString(track.diffWalkLabel()));
        } else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(content.category)) {
            if (StringUtils.isNotEmpty(track.diff_cycle))
                ((TextView) trackView.findViewById(R.id.txtSubLabel)).append(getString(R.string.lbl_diff) + ": " + getString(track.diffCycleLabel()));
        } else if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(content.category)) {
            // Horse tours show no difficulty.
        }
        // length is a numeric string, for example "1500" parsed to 1500.0 for formatDistance; a
        // non-numeric value throws NumberFormatException. When no difficulty was written, the
        // sublabel starts with this newline.
        if (StringUtils.isNotEmpty(track.length))
            ((TextView) trackView.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.lbl_length) + ": " + GRUtils.formatDistance(Double.parseDouble(track.length)));

        ((TextView) trackView.findViewById(R.id.txtLabel)).setText(track.name);

        // trackItemListener reads the track back from this tag.
        trackView.setTag(track);
        trackView.setOnClickListener(trackItemListener);

        return trackView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tour_detail_menu, menu);

        // The share item follows AppConfig.SHARE_FUNCTIONS, and its icon is tinted white only when
        // it is visible.
        menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);
        if (menu.findItem(R.id.mnShare).isVisible())
            DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnShare) {
            // Sharing needs the loaded tour for its name and URL, so taps made before the load
            // finishes are consumed and ignored.
            if (content == null) return true; //content not loaded yet
            ShareHelper.launchShare(getActivity(), content.name, ShareHelper.getShareURL(content, comprensorio));
            AnalyticsHelper.recShareTour(content.pk, content.slug);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // mapView is null before onViewCreated, so each lifecycle call is forwarded only once it
        // exists.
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
            // Pending map loads are cancelled before the map itself is paused.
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
        super.onDestroyView();

        // Interrupting only signals the loader thread; any result that still arrives is dropped by
        // the view checks in the loader.
        if (asLoad != null)
            asLoad.interrupt();

        if (mapView != null)
            mapView.onDestroy();
    }

    /*
     * Listeners
     */

    /**
     * The default listener for the image gallery.
     */
    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {

        @Override
        public void onImageClick(Object content_obj) {
            // Each image gets the tour name as its label, so both arrays passed to the landscape
            // gallery have the same length.
            String[] imgs = content.images;
            String[] labels = new String[imgs.length];
            for (int i = 0; i < imgs.length; i++)
                labels[i] = content.name;
            getActivity().startActivity(LandscapeActivitySkel.forgeGalleryBundle(getActivity(), imgs, labels, cached));
        }

        // Page changes need no handling.
        @Override
        public void onImageChanged(Object content_obj) {

        }
    };

    /**
     * The default map callback.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {

        @Override
        public MapData loadMapData(MapViewHelper helper) {
            // The map data holds only the path of content.abTrack, with no symbols.
            MapData tmp = new MapData();
            MapDataHelper.addPath(helper.getMapView().getContext(), tmp, content.abTrack);
            return tmp;
        }

        @Override
        public boolean onSymbolClick(Symbol symbol, Object content_obj) {
            // Returning false leaves symbol taps unhandled here.
            return false;
        }

        @Override
        public boolean postLoad(MapViewHelper helper) {
            // Centres the map on the loaded path; getContentArea returns null, so no fixed area is
            // supplied instead.
            helper.centerContent();
            return true;
        }

        @Override
        public void toggleProgress(boolean show) {
            // The map may report progress after the view has been destroyed.
            if (getView() == null)
                return;

            getView().findViewById(R.id.mapProgress).setVisibility(show ? View.VISIBLE : View.GONE);
        }

        @Override
        public LatLngBounds getContentArea() {
            return null;
        }
    };

    /**
     * Go to the route detail fragment.
     */
    protected View.OnClickListener trackItemListener = view -> {
        // Only rows built by forgeTrackItem carry an MTrack tag; taps on any other view are
        // ignored.
        if (view.getTag() instanceof MTrack) {
            MTrack currT = (MTrack) view.getTag();

            // A track opens if the device is online or the track is stored locally; the offline
            // flag is then passed on to the route detail fragment.
            if (!HardwareHelper.isDeviceOnline(getActivity()) && !LocalStorage.isTrackOffline(currT.pk, comprensorio)) {
                Toast.makeText(getActivity(), R.string.offline_track_not_available, Toast.LENGTH_LONG).show();
            } else {
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteDetailFragment(currT, LocalStorage.isTrackOffline(currT.pk, comprensorio), content, comprensorio));
            }
        }
    };

}
