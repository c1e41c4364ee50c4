/*
 * Shows a searchable list of resources. Pressing the keyboard's search key starts a background
 * thread that fetches matches; then, on the UI thread, the results are stored in contents, bound
 * to the list through an ArrayAdapter, and the last location is requested. The adapter wraps that
 * same contents list, so sortList and the location callback reorder it in place and only need to
 * notify the adapter. asSearch holds the one search thread whose result may still be shown, and a
 * new search or a pause replaces or clears it. Tapping a row opens a route or point detail
 * fragment, and protected fields and methods let subclasses change row layout and row content.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchFragmentSkel extends Fragment {

    // Thread
    private Thread asSearch;

    // Data
    private List<MBase> contents;
    /**
     * Set only by getAdapter, so it stays null until the first results are bound, which is why
     * sortList checks it before notifying.
     */
    protected ArrayAdapter<MBase> adp;
    protected CHSkelHelper.SortMode currentSort;
    /**
     * Row layout handed to the adapter; it must contain txtLabel, txtSubLabel and imgLeft, since
     * the adapter and setupRow look them up.
     */
    protected int item_list_layout;


    public SearchFragmentSkel() {
        // Results start sorted by distance; a subclass constructor can change both defaults after
        // this one runs.
        currentSort = CHSkelHelper.SortMode.DISTANCE;
        item_list_layout = R.layout.point_list_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);

        // Preparo un po' di componenti
        ((ListView) v.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setEditTextColor(v.findViewById(R.id.edSearch), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setTextFont(v.findViewById(R.id.edSearch), AppTheme.fontStd);
        // Each id in this array gets buttonListener, which tells buttons apart by view id.
        for (int clickableID : new int[]{ R.id.btSort })
            v.findViewById(clickableID).setOnClickListener(buttonListener);

        // Mi preparo alla ricerca :)
        ((EditText) v.findViewById(R.id.edSearch)).setOnEditorActionListener((textView, i, keyEvent) -> {
            // Only the keyboard's search action runs a query; returning false for other actions
            // leaves them to default handling.
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                launchSearch();
                textView.clearFocus();
                ViewHelper.forceCloseKeyboard(textView);
                return true;
            } else
                return false;
        });

        // Ritorna
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);

        // contents outlives the view, for example on coming back from a detail fragment, so
        // earlier results are re-sorted and bound to the new ListView without searching again.
        if (contents != null) {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvContent).setVisibility(View.VISIBLE);
            sortList();
            ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume puts focus in the search box and opens the keyboard.
        ViewHelper.focusAndDisplayKeyboard(getView().findViewById(R.id.edSearch));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nascondo la tastiera al pause
        ViewHelper.forceCloseKeyboard(getView());
        // The pending search thread is interrupted and its reference cleared, so the next
        // launchSearch starts with no thread recorded.
        if (asSearch != null) {
            asSearch.interrupt();
            asSearch = null;
        }
    }

    // ******************************************************************************* *********** LISTENERS
    protected View.OnClickListener buttonListener = view -> {
        if (view.getId() == R.id.btSort) {
            // Toggles the mode: DISTANCE becomes ALPHABETICAL and any other mode becomes DISTANCE,
            // then the list is re-sorted in place.
            currentSort = currentSort == CHSkelHelper.SortMode.DISTANCE ? CHSkelHelper.SortMode.ALPHABETICAL : CHSkelHelper.SortMode.DISTANCE;
            sortList();
        }
    };
    private final AdapterView.OnItemClickListener itemClickListener = (parent, rowView, position, id) -> {
        MBase pt = (MBase) parent.getItemAtPosition(position);
        // Both track kinds open the route detail, which is told whether the track is stored
        // offline; every other resource type opens the point detail.
        if (pt.category.resourceType == GRInterface.GRResourceType.TRACK || pt.category.resourceType == GRInterface.GRResourceType.STATICTRACK) {
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteDetailFragment(pt, LocalStorage.isTrackOffline(pt.pk, null), null, null));
        } else {
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePointDetailFragment(pt, false, null));
        }
    };

    // ******************************************************************************* ******** DATA ELABORATION
    protected void sortList() {
        if (contents != null) {
            ((ImageView) getView().findViewById(R.id.btSort)).setImageResource(currentSort == CHSkelHelper.SortMode.DISTANCE ? R.drawable.ic_sort_km : R.drawable.ic_sort_az);
            // Sorts the shared list in place; because the adapter was built on this same list
            // object, notifying it is enough to redraw rows in the new order.
            CHSkelHelper.sortList(contents, currentSort);
            if (adp != null)
                adp.notifyDataSetChanged();
        }
    }

    protected LocationEngineHelpers.LocationHelperCallback locationListener = new LocationEngineHelpers.LocationHelperCallback() {
        @Override
        public void onLocation(Location loc) {
            // The callback may fire with no location or before any results exist, and in either
            // case it does nothing.
            if (contents != null && loc != null) {
                MBase.updateDistance(contents, loc);
                // Alphabetical order does not depend on distance, so only distance sorting is
                // redone.
                if (currentSort == CHSkelHelper.SortMode.DISTANCE)
                    sortList();
            }
        }
    };


    // ******************************************************************************* ******** DATA ELABORATION
    protected void launchSearch() {
        // The previous search is cancelled before the text is read, so even an empty query stops
        // it.
        if (asSearch != null) {
            asSearch.interrupt();
            asSearch = null;
        }
        String search = ViewHelper.getEditableText(getView().findViewById(R.id.edSearch));
        // An empty query goes no further, and the list and progress bar keep their current state.
        if (StringUtils.isEmpty(search))
            return;
        // INVISIBLE rather than GONE keeps the list's layout space while the progress bar shows.
        getView().findViewById(R.id.lvContent).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        // Analytics: LAUNCH - SEARCH
        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recSearch(search);

        asSearch = new Thread(
                () -> {
                    // This local list shadows the field and becomes the field's value only on the
                    // UI thread. IS_GEOROUTER picks the backend: GRInterface searches the main
                    // domain, while GPInterface gets null as its third argument.
                    List<MBase> contents = AppConfig.IS_GEOROUTER ?
                            GRInterface.getResourceSearch(getActivity(), search, GRInterface.getMainDomain()) :
                            GPInterface.getResourceSearch(getActivity(), search, null);

                    // Se l'activity non è più attiva bruschiamente termina questo processo inutile
                    if (getActivity() == null || getView() == null)
                        return;

                    // Views may be touched only on the UI thread, so results are handed over
                    // there, unless a newer search has started or the view is gone by then.
                    Thread me = Thread.currentThread();
                    getActivity().runOnUiThread(() -> {
                        // Skipped when the view is gone, or when asSearch now holds a different
                        // thread, meaning a newer search was launched after this one.
                        if (getView() == null || asSearch != null && asSearch != me)
                            return;
                        // A null result means the search failed; any non-null list, even an empty
                        // one, replaces the shown results.
                        if (contents != null) {
                            SearchFragmentSkel.this.contents = contents;
                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            getView().findViewById(R.id.lvContent).setVisibility(View.VISIBLE);
                            // Update distance in background
                            LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
                            sortList();
                            ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
                        } else {
                            Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                            // On failure the user sees a toast and the fragment is left through
                            // back navigation.
                            getActivity().onBackPressed();
                        }
                    });
                });
        asSearch.start();
    }


    // ******************************************************************************* ******** ROW DISPLAY
    private ListAdapter getAdapter() {
        // A new adapter is built over contents each time results are bound; ArrayAdapter first
        // fills txtLabel with the item's text, and setupRow then overwrites it along with the
        // other row fields.
        adp = new ArrayAdapter<MBase>(getActivity(), item_list_layout, R.id.txtLabel, contents) {
            @Override
            public View getView(int p, View convertView, ViewGroup parent) {
                return setupRow(super.getView(p, convertView, parent), this.getItem(p));
            }
        };
        return adp;
    }

    protected View setupRow(View v, MBase item) {
        // Every row, new or recycled, has its icon and both labels rewritten, so no text from a
        // previously shown item survives.
        GRUtils.imageLoadPlain((ImageView) v.findViewById(R.id.imgLeft), item.category.icon, false);

        ((TextView) v.findViewById(R.id.txtLabel)).setText(item.name);
        ViewHelper.setTextFont(v.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ((TextView) v.findViewById(R.id.txtSubLabel)).setText(GRInterface.resourceToLabelR(item.category.resourceType));
        ViewHelper.setTextFont(v.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

        // Without a formatted distance the sub-label holds just the resource type label; with one,
        // the distance text goes on a second line below it.
        if (StringUtils.isNotEmpty(item.getDistanceFormatted())) {
            ((TextView) v.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.std_distance_from, item.getDistanceFormatted()));
        }

        return v;
    }

}
