/*
 * Shows a list of accommodations, POIs or services, picked by the "macrotype" argument. The data
 * is loaded in the background by fetching every category and joining each category's resources,
 * optionally limited to a comprensorio and to cached data. onCreate reads the arguments.
 * onActivityCreated loads data only while contents is still null, and setupUI then sorts it and
 * binds an ArrayAdapter built over that same list. Location fixes rewrite distances in contents
 * and re-sort in distance mode. The sort button switches between distance and alphabetical order.
 * The download button starts offline download or deletion for the current type. Tapping a row
 * opens a detail fragment unless login is required.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.location.Location;
import android.os.AsyncTask;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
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
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUser;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PointListFragmentSkel extends Fragment {

    /**
     * Built in getAdapter over the contents list itself, so sorting contents in place and calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    protected ArrayAdapter<MBase> adp;
    /**
     * Stays null until a background load succeeds. While it is non-null, a recreated view reuses
     * it instead of loading again.
     */
    private List<MBase> contents;
    protected BannerHelper banner;

    protected CHSkelHelper.SortMode currentSort = CHSkelHelper.SortMode.DISTANCE;
    /**
     * Rows from this layout must contain imgLeft, txtLabel and txtSubLabel, because setupRow looks
     * them up by id.
     */
    protected int item_list_layout = R.layout.point_list_item;

    /**
     * Chooses the title, analytics event, banner section and the LocalStorage download and delete
     * calls.
     */
    protected GRInterface.GRResourceType macroType = null;

    //Pointers to parent structures
    protected boolean cached = false;
    /**
     * Null means no comprensorio scope. The georouter backend then gets a null url, and the other
     * backend gets the null object.
     */
    protected MComprensorio comprensorio = null;

    //LOAD ASYNC TASK
    private AsyncTask<Void, Void, List<MBase>> asLoad;

    /**
     * Any type outside these three cases yields "?".
     */
    protected String getTitle() {
        switch (macroType) {
            case ACCOMODATION:
                return getString(R.string.accs_home_lbl);
            case POI:
                return getString(R.string.pois_home_lbl);
            case SERVICE:
                return getString(R.string.srvs_home_lbl);
        }
        return "?";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments bundle exists. getBoolean gives false when "cached" is absent.
        macroType = (GRInterface.GRResourceType) getArguments().getSerializable("macrotype");
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        if (AppConfig.ANALYTICS_REPORT)
            switch (macroType) {
                case ACCOMODATION:
                    AnalyticsHelper.recSAList();
                    break;
                case SERVICE:
                    AnalyticsHelper.recSRVList();
                    break;
                case POI:
                    AnalyticsHelper.recPOIList();
                    break;
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toR = inflater.inflate(R.layout.list_fragment, container, false);
        toR.findViewById(R.id.boxFilters).setVisibility(View.GONE);

        //Main list observer
        ((ListView) toR.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);

        //Setup progress bar, download button and map button
        ViewHelper.setProgressIndeterminateColor(toR.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        // Receives toR explicitly because getView() still returns null inside onCreateView.
        refreshDownloadButton(toR);
        toR.findViewById(R.id.btMap).setVisibility(View.GONE);

        //Download and sort buttons
        for (int i : new int[]{R.id.btDownload, R.id.btSort})
            toR.findViewById(i).setOnClickListener(buttonListener);

        // Hidden while the device is offline, or when a comprensorio is set and OFFLINE_LOCAL_NETS
        // is off. INVISIBLE keeps the button's space in the layout.
        toR.findViewById(R.id.btDownload).setVisibility(!HardwareHelper.isDeviceOnline(getActivity()) || (comprensorio != null && !AppConfig.OFFLINE_LOCAL_NETS) ? View.INVISIBLE : View.VISIBLE);

        //Done
        return toR;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it needs the hosting activity.
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, getTitle());

        //Setup download/deletion notification callback (skipped once this view is gone)
        LocalStorage.offlineNotification = () -> { if (getView() != null) refreshDownloadButton(getView()); };

        //Fill available items
        if (contents == null) {

            asLoad = new AsyncTask<Void, Void, List<MBase>>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread after onCreateView, so getView() is non-null here. The
                    // list area is hidden while the spinner shows.
                    getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected List<MBase> doInBackground(Void... voids) {
                    List<MBase> toR = new ArrayList<>();

                    //Extract list
                    List<MCategory> catz = null;
                    // The georouter backend takes the comprensorio's url, the other backend takes
                    // the object plus a false flag.
                    if (AppConfig.IS_GEOROUTER)
                        catz = GRInterface.getCategoryList(getActivity(), macroType, cached, comprensorio == null ? null : comprensorio.url());
                    else
                        catz = GPInterface.getCategoryList(getActivity(), macroType, cached, comprensorio, false);
                    // Only a null category list counts as failure. An empty list returns an empty
                    // result, which shows an empty list. Categories whose resources come back null
                    // are skipped, so two categories with 3 and null resources give 3 items.
                    if (catz != null) {
                        for (MCategory cat : catz) {
                            List<MBase> resources = null;
                            if (AppConfig.IS_GEOROUTER)
                                resources = GRInterface.getBaseResourceList(getActivity(), cat, cached, comprensorio == null ? null : comprensorio.url());
                            else
                                resources = GPInterface.getBaseResourceList(getActivity(), cat, cached, comprensorio);
                            if (resources != null)
                                toR.addAll(resources);
                        }

                        //Done
                        return toR;
                    } else
                        return null;
                }

                @Override
                protected void onPostExecute(List<MBase> mBases) {
                    // A cancelled task calls onCancelled instead of this method, so this code does
                    // not run once onDestroyView has cancelled it.
                    if (mBases != null) {
                        //Extract content
                        contents = mBases;

                        //Update current position
                        LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);

                        //Display content
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        // contents is assigned before the location request, so a quick callback
                        // already sees the data when it computes distances.
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                        setupUI();
                    } else {
                        // A null result, meaning the category list failed, shows a short toast and
                        // leaves the screen through back navigation.
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                }
            };

            // Runs on the shared thread pool rather than the default serial executor, so it is not
            // queued behind other AsyncTasks.
            asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        //CONTENT ALREADY EXTRACTED, SET UI
        else {
            // Reached when the view is recreated while contents survived. No location request
            // here; onResume makes one.
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
        }

        //Setup banner if available
        switch (macroType) {
            // Other types leave banner as it was.
            case ACCOMODATION:
                banner = new BannerHelper(this, GPInterface.BannerSection.SA_LIST);
                break;
            case POI:
                banner = new BannerHelper(this, GPInterface.BannerSection.POI_LIST);
                break;
            case SERVICE:
                banner = new BannerHelper(this, GPInterface.BannerSection.SERVICE_LIST);
                break;
        }

    }

    /**
     * Sorting happens before the adapter is set. On the first call adp is still null, so sortList
     * only reorders the data.
     */
    protected void setupUI() {
        //Sort immediately
        sortList();

        //Set adapter to list
        ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
    }

    private ListAdapter getAdapter() {
        // super.getView inflates item_list_layout and fills txtLabel from the item's toString.
        // setupRow then overwrites every field, which matters because rows are recycled.
        adp = new ArrayAdapter<MBase>(getActivity(), item_list_layout, R.id.txtLabel, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return setupRow(super.getView(position, convertView, parent), getItem(position));
            }
        };
        return adp;
    }

    /**
     * The sub label is reset with setText before the distance is appended. Without that, a
     * recycled row would keep stacking distance lines.
     */
    protected View setupRow(View item, MBase obj) {
        //ICON
        GRUtils.imageLoadPlain(item.findViewById(R.id.imgLeft), obj.category.icon, cached);
        //LABEL
        ((TextView) item.findViewById(R.id.txtLabel)).setText(obj.name);
        ViewHelper.setTextFont(item.findViewById(R.id.txtLabel), AppTheme.fontBold);
        //SUB TEXT
        ((TextView) item.findViewById(R.id.txtSubLabel)).setText(obj.category.name);
        ViewHelper.setTextFont(item.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

        // No distance line is added while the formatted distance is empty.
        if (StringUtils.isNotEmpty(obj.getDistanceFormatted())) {
            ((TextView) item.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.std_distance_from, obj.getDistanceFormatted()));
        }

        //Done
        return item;
    }

    /**
     * Does nothing before the data loads or when there is no view. CHSkelHelper.sortList reorders
     * contents in place, which the adapter shares.
     */
    protected void sortList() {
        if (contents != null && getView() != null) {
            //Show the current sort mode icon
            ((ImageView) getView().findViewById(R.id.btSort)).setImageResource(currentSort == CHSkelHelper.SortMode.DISTANCE ?
                    R.drawable.ic_sort_km : R.drawable.ic_sort_az);

            //Sort!
            CHSkelHelper.sortList(contents, currentSort);

            //Trigger repaint (if any)
            if (adp != null)
                adp.notifyDataSetChanged();
        }
    }

    /**
     * Shows the delete icon when the data of this type, for this comprensorio or none, is already
     * stored offline, and the download icon otherwise. Other types leave the icon untouched.
     */
    protected void refreshDownloadButton(View toR) {
        ImageView btDownload = ((ImageView) toR.findViewById(R.id.btDownload));

        if (macroType == GRInterface.GRResourceType.ACCOMODATION) {
            btDownload.setImageResource(LocalStorage.areAccomodationsOffline(comprensorio) ? AppTheme.DRW_DEL_RES : AppTheme.DRW_DWN_RES);
        } else if (macroType == GRInterface.GRResourceType.POI) {
            btDownload.setImageResource(LocalStorage.arePOIsOffline(comprensorio) ? AppTheme.DRW_DEL_RES : AppTheme.DRW_DWN_RES);
        } else if (macroType == GRInterface.GRResourceType.SERVICE) {
            btDownload.setImageResource(LocalStorage.areServicesOffline(comprensorio) ? AppTheme.DRW_DEL_RES : AppTheme.DRW_DWN_RES);
        }
    }

    /**
     * Asks for a location on every resume. The callback ignores it until contents has loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Update current position
        LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt the background thread and stops onPostExecute, which would
        // otherwise call getView() on a destroyed view.
        super.onDestroyView();
        //Stop load async (if running); a pause lets it finish
        if (asLoad != null)
            asLoad.cancel(true);
    }

    private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        //CONTENT PROTECTION
        if (AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn()) {
            CHSkelHelper.displayContentRestricted(getActivity());
        } else {
            MBase sel = (MBase) parent.getItemAtPosition(position);
            // The detail fragment receives the same cached flag and comprensorio, so it reads from
            // the same source as this list.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePointDetailFragment(sel, cached, comprensorio));
        }
    };

    protected View.OnClickListener buttonListener = view -> {
        if (view.getId() == R.id.btSort) {
            // Toggles between the two modes. For example, DISTANCE becomes ALPHABETICAL, and
            // sortList updates the icon and the order.
            currentSort = currentSort == CHSkelHelper.SortMode.DISTANCE ? CHSkelHelper.SortMode.ALPHABETICAL : CHSkelHelper.SortMode.DISTANCE;
            sortList();
        } else if (view.getId() == R.id.btDownload) {
            if (macroType == GRInterface.GRResourceType.ACCOMODATION) {
                // Deletion passes a callback that refreshes the icon. The download call passes
                // none, so only the offlineNotification hook set in onActivityCreated can refresh
                // the icon afterwards.
                if (LocalStorage.areAccomodationsOffline(comprensorio))
                    LocalStorage.startAccomodationDeleteUI(getActivity(), comprensorio, () -> refreshDownloadButton(getView()));
                else
                    LocalStorage.startAccomodationsDownloadUI(getActivity(), comprensorio);
            } else if (macroType == GRInterface.GRResourceType.POI) {
                if (LocalStorage.arePOIsOffline(comprensorio))
                    LocalStorage.startPOIDeleteUI(getActivity(), comprensorio, () -> refreshDownloadButton(getView()));
                else
                    LocalStorage.startPOIsDownloadUI(getActivity(), comprensorio);
            } else if (macroType == GRInterface.GRResourceType.SERVICE) {
                if (LocalStorage.areServicesOffline(comprensorio))
                    LocalStorage.startServiceDeleteUI(getActivity(), comprensorio, () -> refreshDownloadButton(getView()));
                else
                    LocalStorage.startServicesDownloadUI(getActivity(), comprensorio);
            }
        }

    };

    /**
     * Fed by both onResume and onPostExecute, so a location can arrive before or after the data.
     */
    protected LocationEngineHelpers.LocationHelperCallback locationListener = new LocationEngineHelpers.LocationHelperCallback() {
        @Override
        public void onLocation(Location location) {
            // A null location or an unloaded list is ignored. Otherwise every item's distance is
            // recomputed from this fix.
            if (contents != null && location != null) {
                //Update all distances and sort list
                MBase.updateDistance(contents, location);
                // Alphabetical order does not depend on distance, so the list is re-sorted only in
                // distance mode; otherwise the rows are redrawn with their new distances.
                if (currentSort == CHSkelHelper.SortMode.DISTANCE)
                    sortList();
                else if (adp != null)
                    adp.notifyDataSetChanged();
            }
        }
    };
}
