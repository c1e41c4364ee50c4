/*
 * Shows the tours for the MComprensorio passed in the arguments. A background thread loads them
 * either from the network or from locally installed tours, sorts them by category and then by
 * name, and shows them through an ArrayAdapter whose rows setupRow fills. Three filter buttons
 * toggle a single category filter, and each tap starts a new load; only the most recently started
 * load may publish its result. Tapping a row opens the tour detail fragment, behind a login check
 * when configured. Subclasses change the row layout, visible filters and title through the
 * protected fields and overridable methods.
 */
package it.drabevan.sybelix.chskel.fragments;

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
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TourListFragmentSkel extends Fragment {

    /**
     * Content
     */
    private List<MTour> contents;
    /**
     * Replaced by a new adapter each time setupUI runs, so it always refers to the adapter
     * currently on the list.
     */
    protected ArrayAdapter<MTour> adp;
    protected BannerHelper banner;

    /**
     * The most recently started loader thread; a finishing load compares itself with this field to
     * tell whether a newer load has replaced it.
     */
    private Thread asLoad;

    /**
     * Da personalizzare in classi figlie
     */
    protected int item_list_layout = R.layout.tour_list_item;
    /**
     * Read only in onCreateView, so a subclass must set these before the view is created; they
     * only show or hide the filter buttons.
     */
    protected boolean showHorseCat = false;
    protected boolean showBikeCat = true;
    protected boolean showFootCat = true;
    /**
     * Null means no filter; otherwise it holds one of the three GRConfig category constants set by
     * filterListener.
     */
    protected String tpFilter = null;
    /**
     * Taken from the "cached" argument: true lists locally installed tours instead of downloading,
     * and the flag is also passed to image loading and to the detail fragment.
     */
    protected boolean cached = false;
    protected MComprensorio comprensorio = null;

    /**
     * Called from onActivityCreated to set the action bar title; subclasses override it to change
     * the title.
     */
    protected String getTitle() {
        return getString(R.string.tours_home_lbl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set on the fragment, since getArguments() is read without a null
        // check; a missing "cached" key reads as false.
        this.cached = getArguments().getBoolean("cached", false);
        this.comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recToursList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Layout
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        // All three buttons share one listener, which tells them apart by view id.
        for (int view: new int[]{R.id.btFiltFoot, R.id.btFiltBike, R.id.btFiltHorse})
            v.findViewById(view).setOnClickListener(filterListener);

        ListView lv = v.findViewById(R.id.lvContent);

        lv.setOnItemClickListener(itemClickListener);

        // Colora la progress bar
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // Nascondo i widget opzionali
        for (int view: new int[]{R.id.boxDownload, R.id.boxMap, R.id.boxSort})
            v.findViewById(view).setVisibility(View.GONE);

        // Mostro i filtri a seconda dei flag
        v.findViewById(R.id.btFiltFoot).setVisibility(showFootCat ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btFiltBike).setVisibility(showBikeCat ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btFiltHorse).setVisibility(showHorseCat ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, getTitle());

        // When the view is rebuilt on the same fragment instance, for example on returning from
        // the detail fragment, contents still holds the last list, so it is shown again without
        // reloading.
        if (contents == null)
            loadData();
        else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
        }

        // A new BannerHelper is created each time the activity is created around this fragment.
        this.banner = new BannerHelper(this, GPInterface.BannerSection.TOUR_LIST);
    }

    protected void loadData() {
        // The list stays hidden and the progress bar visible until the posted UI update reverses
        // both.
        getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        asLoad = new Thread(() -> {
            // The thread fills this private list and hands it to contents only on the UI thread,
            // so the adapter never sees a half-built list.
            List<MTour> conTmp = new ArrayList<MTour>();

            // Scarico le gite da Sybelix
            if (!cached) {
                // tpFilter applies only in this network branch; in cached mode every installed
                // tour is listed, whatever filter is set.
                try {
                    List<MTour> tmps;
                    // IS_GEOROUTER chooses the source; the GeoRouter call gets the comprensorio
                    // URL, or null when there is none.
                    if (AppConfig.IS_GEOROUTER)
                        tmps = GRInterface.getTours(getActivity(), cached, comprensorio == null ? null : comprensorio.url());
                    else
                        tmps = GPInterface.getTourList(getActivity(), cached, comprensorio);

                    // Applica filtro
                    if (tpFilter != null)
                        //noinspection ForLoopReplaceableByForEach
                        for (Iterator<MTour> it = tmps.iterator(); it.hasNext();) {
                            MTour tour = it.next();
                            // The filter keeps tours whose category equals tpFilter exactly; for
                            // example, with the bike constant set, one foot tour and two bike
                            // tours leave the two bike tours.
                            if (tpFilter.equals(tour.category)) {
                                conTmp.add(tour);
                            }
                        }
                    else
                        conTmp.addAll(tmps);
                } catch (Exception e) {
                    // After an exception the thread carries on with whatever conTmp holds, so the
                    // list shows empty or partly filtered rather than staying on the progress bar.
                    e.printStackTrace();
                }
            }
            // Carico di cache quelle installate in locale
            else
                conTmp.addAll(LocalStorage.getInstalledTour(getActivity(), comprensorio));

            // Ordino la lista
            mySortItems(conTmp);

            // The fragment may be detached by the time loading ends, or its view gone before the
            // posted update runs, and a newer load may have replaced this one. The UI update is
            // then skipped and the result dropped.
            if (getActivity() != null && getView() != null && asLoad == Thread.currentThread())
                getActivity().runOnUiThread(() -> {
                    if (getView() == null) return;
                    // Init UI
                    contents = conTmp;
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    setupUI();
                });
        });
        asLoad.start();
    }

    /**
     * Ordina per categoria (a piedi, bici, cavallo, altre) e poi per nome
     */
    protected void mySortItems(List<MTour> conTmp) {
        // A null or empty list is left as it is.
        if (conTmp == null || conTmp.size() == 0)
            return;

        // A foot tour sorts before bike and horse tours, a bike tour before horse tours, and a
        // horse tour before other categories. Within one category, tours compare by name. When m1
        // has none of these categories, it sorts after m2 if m2 has one, else the names are
        // compared. Example: bike "C" vs foot "Z" gives 1, so foot "Z" comes first.
        Collections.sort(conTmp, (m1, m2) -> {
            // Names compare with String.compareTo, which orders by character code, so uppercase
            // sorts before lowercase: "Zeta" comes before "alpe".
            if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(m1.category)) {
                if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(m2.category))
                    return m1.name.compareTo(m2.name);
                else
                    return -1;
            } else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(m1.category)) {
                if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(m2.category))
                    return 1;
                else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(m2.category))
                    return m1.name.compareTo(m2.name);
                else
                    return -1;
            } else if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(m1.category)) {
                if (!GRConfig.TOUR_FOOT_CAT_FILTER.equals(m2.category) && !GRConfig.TOUR_BIKE_CAT_FILTER.equals(m2.category)) {
                    if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(m2.category))
                        return m1.name.compareTo(m2.name);
                    else
                        return -1;
                } else
                    return 1;
            } else if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(m2.category) || GRConfig.TOUR_BIKE_CAT_FILTER.equals(m2.category) || GRConfig.TOUR_HORSE_CAT_FILTER.equals(m2.category))
                return 1;
            else
                return m1.name.compareTo(m2.name);
        });

    }

    protected void setupUI() {
        // Each call installs a new adapter, which is how a finished reload replaces the previous
        // list.
        ListView lv = getView().findViewById(R.id.lvContent);
        lv.setAdapter(getAdapter());
    }

    private ListAdapter getAdapter() {
        // The ArrayAdapter wraps contents directly and fills R.id.txtLabel itself, so any row
        // layout in item_list_layout must contain txtLabel, imgBg and imgLeft.
        return adp = new ArrayAdapter<MTour>(getActivity(), item_list_layout, R.id.txtLabel, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses convertView when one is given, so setupRow has to set the
                // background, icon and label on every bind; otherwise a recycled row would keep
                // the previous tour's values. The toString text written by ArrayAdapter is
                // replaced by the tour name.
                View v = super.getView(position, convertView, parent);
                return setupRow(v, getItem(position));
            }
        };
    }

    /**
     * Adatta il layout di riga degli elementi con il relativo tour
     */
    protected View setupRow(View v, MTour item) {
        // Imposto img di sfondo
        if (item.images != null && item.images.length > 0)
            GRUtils.imageLoad((ImageView) v.findViewById(R.id.imgBg), item.images[0], cached);
        else
            ((ImageView) v.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);

        ((ImageView) v.findViewById(R.id.imgLeft)).setImageResource(AppTheme.tourIcon(item.category));
        ((TextView) v.findViewById(R.id.txtLabel)).setText(item.name);

        ViewHelper.setTextFont(v.findViewById(R.id.txtLabel), AppTheme.fontBold);

        return v;
    }

    /********************  LISTENERS  ********************/

    protected View.OnClickListener filterListener = v -> {
        // Each button toggles its own category: tapping the active one clears the filter, tapping
        // another replaces it. For example, with bike active, tapping foot sets foot, and tapping
        // foot again sets null. Every tap reloads with the new filter.
        if (v.getId() == R.id.btFiltBike) {
            if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(tpFilter)) {
                tpFilter = null;
            } else {
                tpFilter = GRConfig.TOUR_BIKE_CAT_FILTER;
            }
            loadData();
        } else if (v.getId() == R.id.btFiltFoot) {
            if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(tpFilter)) {
                tpFilter = null;
            } else {
                tpFilter = GRConfig.TOUR_FOOT_CAT_FILTER;
            }
            loadData();
        } else if (v.getId() == R.id.btFiltHorse) {
            if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(tpFilter)) {
                tpFilter = null;
            } else {
                tpFilter = GRConfig.TOUR_HORSE_CAT_FILTER;
            }
            loadData();
        }

        // Imposta icone
        refreshFilterIcons();
    };

    /**
     * The active category's button gets one drawable and the others get the alternate one, so at
     * most one button shows as selected.
     */
    protected void refreshFilterIcons() {
        ((ImageView) getView().findViewById(R.id.btFiltBike))
                .setImageResource(GRConfig.TOUR_BIKE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_bici : R.drawable.ic_f_bici_b);
        ((ImageView) getView().findViewById(R.id.btFiltFoot))
                .setImageResource(GRConfig.TOUR_FOOT_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_piedi : R.drawable.ic_f_piedi_b);
        ((ImageView) getView().findViewById(R.id.btFiltHorse))
                .setImageResource(GRConfig.TOUR_HORSE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_horse : R.drawable.ic_f_horse_b);
    }

    private final AdapterView.OnItemClickListener itemClickListener = (av, v, p, l) -> {
        // When login is required and the user is not logged in, the restricted-content notice is
        // shown instead and no navigation happens.
        if (AppConfig.CONTENT_RESTRICTED_BY_LOGIN)
            if (!GRUser.isLoggedIn()) {
                CHSkelHelper.displayContentRestricted(getActivity());
                return;
            }

        // getItemAtPosition returns the MTour held by the adapter, which is passed on with the
        // same cached flag and comprensorio.
        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                App.navigation.forgeTourDetailFragment((MTour) av.getItemAtPosition(p), cached, comprensorio));
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Signals the running loader; if it still finishes, the getActivity and getView checks
        // drop its result.
        if (asLoad != null)
            asLoad.interrupt();
    }

}
