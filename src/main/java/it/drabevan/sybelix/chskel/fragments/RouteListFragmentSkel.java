/*
 * Shows a scrollable list of tracks, loaded on a background thread either from the network,
 * category by category, or from the locally installed tracks when the "cached" argument is set.
 * The loader hands its result to the UI thread, where it becomes the shared contents list, is
 * sorted by distance or by name, and is bound to a ListView through an ArrayAdapter whose rows
 * setupRow fills. Filter buttons narrow the categories by slug and start a reload, the sort button
 * reorders the list in place, and location callbacks recompute distances and re-sort. Arguments
 * must be set before onCreate.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.BannerHelper;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRConfig;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUser;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Track/Route listing container
 */
public class RouteListFragmentSkel extends Fragment {

    /**
     * Starts in distance mode; the sort button swaps between DISTANCE and ALPHABETICAL, and
     * location updates re-sort only while DISTANCE is active.
     */
    protected CHSkelHelper.SortMode currentSort = CHSkelHelper.SortMode.DISTANCE;
    /**
     * Row layout handed to the ArrayAdapter; it must contain txtLabel, txtSubLabel, imgBg and
     * imgLeft, which setupRow looks up.
     */
    protected int item_list_layout = R.layout.route_list_item;
    /**
     * The three show flags are read only in onCreateView, so a subclass has to set them before the
     * view is inflated for them to take effect.
     */
    protected boolean showHorseCat = false;
    protected boolean showBikeCat = true;
    protected boolean showFootCat = true;
    /**
     * Category slug filter; null means every category is kept. The filter listener assigns one of
     * the GRConfig route filter arrays or null.
     */
    protected String[] tpFilter = null;
    /**
     * Taken from the arguments. When true, installed tracks are read from LocalStorage instead of
     * the network, and images load with the cached flag.
     */
    protected boolean cached = false;
    /**
     * May be null, in which case network calls get a null URL and the other calls get a null area.
     */
    protected MComprensorio comprensorio = null;
    protected ArrayAdapter<MTrack> adp;
    protected BannerHelper banner;
    /**
     * The most recently started loader. A loader publishes its result only while it is still this
     * thread, so older loads are dropped.
     */
    private Thread asLoad;
    /**
     * Null until the first load finishes; the fragment keeps it when its view is destroyed, so a
     * recreated view reuses it without reloading.
     */
    private List<MTrack> contents;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; inputs
     * arrive through the arguments Bundle instead.
     */
    public RouteListFragmentSkel() {

    }

    /**
     * @return the contextually relevant title for the page
     */
    protected String getTitle() {
        return getString(R.string.tracks_home_lbl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; a missing "cached" key falls back to false.
        cached = getArguments().getBoolean("cached", false);
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recRoutesList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);

        // setup buttons and listener
        int[] filterButtons = new int[]{R.id.btFiltFoot, R.id.btFiltBike, R.id.btFiltHorse};
        for (int x = 0; x < filterButtons.length; x++) {
            v.findViewById(filterButtons[x]).setOnClickListener(filterListener);
        }
        ((ListView) v.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        v.findViewById(R.id.btDownload).setVisibility(View.GONE);

        int[] buttons = new int[]{R.id.btMap, R.id.btSort};
        for (int x = 0; x < buttons.length; x++) {
            v.findViewById(buttons[x]).setOnClickListener(buttonListener);
        }

        v.findViewById(R.id.btFiltFoot).setVisibility(showFootCat ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btFiltBike).setVisibility(showBikeCat ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btFiltHorse).setVisibility(showHorseCat ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set title
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, getTitle());

        // load data
        if (contents == null) {
            // First display loads the data; a recreated view skips the spinner and rebinds the
            // list it already holds.
            loadData();
        } else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            setupUI();
        }

        // display banner
        banner = new BannerHelper(this, GPInterface.BannerSection.TRACK_LIST);
    }
    /**
     * Load data
     */
    protected void loadData() {

        // display spinner
        getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        // refresh list
        asLoad = new Thread(() -> {
            // Built entirely off the UI thread and swapped into contents only on the UI thread, so
            // the adapter's list is never changed from the worker.
            List<MTrack> tmpResults = new ArrayList<>();

            if (!cached) {
                List<MCategory> tmpCat = new ArrayList<>();

                try {
                    List<MCategory> categories = new ArrayList<>();

                    // load from network
                    if (AppConfig.IS_GEOROUTER) {
                        categories.addAll(GRInterface.getCategoryList(this.getActivity(), GRInterface.GRResourceType.TRACK, cached, comprensorio == null ? null : comprensorio.url()));
                        categories.addAll(GRInterface.getCategoryList(this.getActivity(), GRInterface.GRResourceType.STATICTRACK, cached, comprensorio == null ? null : comprensorio.url()));
                    } else {
                        List<MCategory> cats = GPInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.TRACK, cached, comprensorio, false);
                        categories.addAll(cats);
                    }

                    // remove undesired categories
                    if (tpFilter != null) {
                        // Keeps a category only when its slug matches the active filter, for
                        // example only the bike categories after the bike button is pressed.
                        for (MCategory c : categories) {
                            if (GRConfig.isInFilter(tpFilter, c.slug)) {
                                tmpCat.add(c);
                            }
                        }
                    } else {
                        tmpCat.addAll(categories);
                    }
                } catch (Exception e) {
                    // A failed category fetch empties the category list, so the screen shows an
                    // empty list instead of a partial one.
                    e.printStackTrace();
                    tmpCat.clear();
                }

                // Sort categories list by title
                Collections.sort(tmpCat, (c1, c2) -> c1.name.compareTo(c2.name));

                // populate route list
                for (MCategory c : tmpCat) {
                    if (AppConfig.IS_GEOROUTER) {
                        tmpResults.addAll(GRInterface.getTracksResourceList(this.getActivity(), c, true, cached, comprensorio == null ? null : comprensorio.url()));
                    } else {
                        tmpResults.addAll(GPInterface.getTracksResourceList(this.getActivity(), c, true, cached, comprensorio));
                    }
                }
            } else {
                tmpResults.addAll(LocalStorage.getInstalledTrack(getActivity(), comprensorio));
            }

            // update ui, unless a newer load has replaced this one or the view is gone
            if (getActivity() != null && getView() != null && asLoad == Thread.currentThread()) {
                // Both getView checks are needed: the view can be destroyed between this check and
                // the moment the posted block runs.
                getActivity().runOnUiThread(() -> {
                    if (getView() == null) return;
                    contents = tmpResults;
                    // Calculate distances here
                    LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                    setupUI();
                });
            }
        });
        asLoad.start();
    }

    /**
     * Setup UI components
     */
    protected void setupUI() {
        // Sorting runs before the new adapter is attached, so the list shows up already ordered.
        sortList();
        ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
    }

    /**
     * @return populated list adapter
     */
    private ListAdapter getAdapter() {
        // The adapter is built on the contents list itself, so sorting that list in place and
        // calling notifyDataSetChanged reorders the rows.
        adp = new ArrayAdapter<MTrack>(getActivity(),
                item_list_layout,
                R.id.txtLabel, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or recycles the row and writes the item's text into
                // txtLabel; setupRow then overwrites the labels.
                View v = super.getView(position, convertView, parent);

                MTrack item = getItem(position);

                return setupRow(v, item);
            }
        };
        return adp;
    }

    /**
     * Setup a row with contextually relevant data
     */
    protected View setupRow(View v, MTrack item) {
        // image
        if (item.images != null && item.images.length > 0) {
            GRUtils.imageLoad((ImageView) v.findViewById(R.id.imgBg), item.images[0], cached);
        } else {
            ((ImageView) v.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);
        }

        // category icon
        GRUtils.imageLoadPlain((ImageView) v.findViewById(R.id.imgLeft), item.category.icon, cached);

        // main labels
        ((TextView) v.findViewById(R.id.txtLabel)).setText(item.name);
        // The sublabel holds the category name, then appends lines for difficulty, length and
        // distance, each only when its value is non-empty.
        ViewHelper.setTextFont(v.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ((TextView) v.findViewById(R.id.txtSubLabel)).setText(item.category.name);
        ViewHelper.setTextFont(v.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

        // main details
        if (GRConfig.isInFilter(GRConfig.ROUTE_BIKE_CAT_FILTER, item.category.slug)) {
            // difficoltà
            if (StringUtils.isNotEmpty(item.diff_cycle))
                ((TextView) v.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.lbl_diff) + " " + getString(item.diffCycleLabel()));
        } else if (GRConfig.isInFilter(GRConfig.ROUTE_FOOT_CAT_FILTER, item.category.slug)) {
            // difficoltà
            if (StringUtils.isNotEmpty(item.diff_walk))
                ((TextView) v.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.lbl_diff) + " " + getString(item.diffWalkLabel()));
        }

        // length must be numeric text, since it is parsed as a double before it is formatted as a
        // distance.
        if (StringUtils.isNotEmpty(item.length))
            ((TextView) v.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.lbl_length) + " " + GRUtils.formatDistance(Double.parseDouble(item.length)));

        // Distance stays empty until a location has updated the items, so this line is left out on
        // the first display.
        if (StringUtils.isNotEmpty(item.getDistanceFormatted()))
            ((TextView) v.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.track_distance_from,item.getDistanceFormatted()));

        return v;
    }

    /**
     * Does nothing before the first load. The icon shows the mode in force: the km icon for
     * distance order, the A-Z icon for alphabetical order.
     */
    protected void sortList() {
        if (contents != null) {
            ImageView sortBt = (ImageView) getView().findViewById(R.id.btSort);
            sortBt.setImageResource(currentSort == CHSkelHelper.SortMode.DISTANCE ? R.drawable.ic_sort_km
                    : R.drawable.ic_sort_az);
            CHSkelHelper.sortList(contents, currentSort);
            if (adp != null)
                adp.notifyDataSetChanged();
        }
    }

    /**
     * Array equals compares identity, which works here because tpFilter only ever holds one of
     * these same constant arrays or null; the active filter gets the plain icon and the others get
     * the _b variant.
     */
    protected void refreshFilterIcons() {
        ((ImageView) getView().findViewById(R.id.btFiltBike)).setImageResource(GRConfig.ROUTE_BIKE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_bici : R.drawable.ic_f_bici_b);
        ((ImageView) getView().findViewById(R.id.btFiltFoot)).setImageResource(GRConfig.ROUTE_FOOT_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_piedi : R.drawable.ic_f_piedi_b);
        ((ImageView) getView().findViewById(R.id.btFiltHorse)).setImageResource(GRConfig.ROUTE_HORSE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_horse : R.drawable.ic_f_horse_b);
    }

    /**
     * When login is required and the user is not logged in, this shows the restriction notice
     * instead of opening the detail page.
     */
    private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        if (AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn()) {
            CHSkelHelper.displayContentRestricted(getActivity());
        } else {
            MBase item = (MBase) parent.getItemAtPosition(position);
            // The detail opens in offline mode only when the list is in cached mode and this track
            // is stored offline for the current area.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                    App.navigation.forgeRouteDetailFragment(item, cached && LocalStorage.isTrackOffline(item.pk, comprensorio), null, comprensorio));
        }
    };

    protected View.OnClickListener buttonListener = v -> {
        if (v.getId() == R.id.btMap) {
            // open the global map
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                    App.navigation.forgeGlobalMapFragment(getActivity(), comprensorio));
        } else if (v.getId() == R.id.btSort) {
            // Only the sort order changes; the data is not reloaded.
            currentSort = (currentSort == CHSkelHelper.SortMode.DISTANCE) ? CHSkelHelper.SortMode.ALPHABETICAL
                    : CHSkelHelper.SortMode.DISTANCE;
            sortList();
        }
    };

    /**
     * Each button toggles its filter: pressing the active one clears it, while pressing another
     * switches straight to that one. Example: bike active, then foot pressed, leaves the foot
     * filter set.
     */
    protected View.OnClickListener filterListener = view -> {
        if (view.getId() == R.id.btFiltBike) {
            if (GRConfig.ROUTE_BIKE_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.ROUTE_BIKE_CAT_FILTER;
            // Each change reloads, because filtering happens in the loader on the fetched
            // categories.
            loadData();
        } else if (view.getId() == R.id.btFiltFoot) {
            if (GRConfig.ROUTE_FOOT_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.ROUTE_FOOT_CAT_FILTER;
            loadData();
        } else if (view.getId() == R.id.btFiltHorse) {
            if (GRConfig.ROUTE_HORSE_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.ROUTE_HORSE_CAT_FILTER;
            loadData();
        }

        // Called after loadData, so the icons reflect the new filter while the spinner is still
        // showing.
        refreshFilterIcons();
    };

    protected LocationEngineHelpers.LocationHelperCallback locationListener = new LocationEngineHelpers.LocationHelperCallback() {
        @Override
        public void onLocation(Location location) {
            // update locations
            if (contents != null && location!=null) {
                // Location callbacks can arrive before any data exists; they are ignored until
                // contents is set and a location is known.
                MBase.updateDistance(contents, location);
                if (currentSort == CHSkelHelper.SortMode.DISTANCE)
                    sortList();
            }
        }
    };

    @Override
    public void onResume() {
        // Distances are refreshed on every resume, since the user may have moved while the
        // fragment was in the background.
        super.onResume();
        // refresh locations
        LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
    }

    @Override
    public void onDestroyView() {
        // Interrupting only signals the loader; the view checks in loadData are what keep a late
        // result from touching a destroyed view.
        super.onDestroyView();
        if (asLoad != null)
            asLoad.interrupt();
    }

}
