/*
 * Shows a list of areas. The list is either fetched from a backend or, when the "cached" argument
 * is true, taken from the areas installed in LocalStorage. Loading runs in an AsyncTask, and the
 * result is bound through an ArrayAdapter whose rows are filled by setupRow. The loaded list is
 * kept in a field, so when the view is rebuilt while the fragment instance survives, the list is
 * shown again without reloading. Tapping a row opens that area's detail fragment with the same
 * cached flag.
 */
package it.drabevan.sybelix.chskel.fragments.localnet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

public class LocalNetListFragmentSkel extends Fragment
{
    /**
     * Stays null until a load succeeds; onActivityCreated uses it to decide whether to load again.
     */
    private List<MComprensorio> contents;
    /**
     * Kept so an in-flight load can be cancelled in onDestroyView.
     */
    private AsyncTask<Void, Void, List<MComprensorio>> asLoad;

    /**
     * Chooses installed areas (true) or the remote list (false); it is also forwarded to image
     * loading and to the detail screen.
     */
    protected boolean cached = false;
    protected BannerHelper banner;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing key gives false, which selects the remote list.
        cached = getArguments().getBoolean("cached");

        // tracking
        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recLocalNetList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must provide lvContent, prgBar, scrContent and topButtons, which are looked
        // up by id here and in later steps.
        View layout = inflater.inflate(R.layout.list_fragment, container, false);
        ((ListView)layout.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);
        ViewHelper.setProgressIndeterminateColor(layout.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        // housekeeping
        layout.findViewById(R.id.topButtons).setVisibility(View.GONE);
        return layout;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, R.string.localnet_home_lbl);

        // banner
        banner = new BannerHelper(this, GPInterface.BannerSection.LOCALNET_LIST);

        // contents outlives the view, so returning to a retained instance reuses the list and
        // skips the progress phase.
        if (contents == null)
            loadData();
        else
        {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
        }
    }

    protected void loadData()
    {
        // The task is stored in asLoad so onDestroyView can cancel it.
        asLoad = new AsyncTask<Void, Void, List<MComprensorio>>() {
            // Runs on the main thread before loading, hiding the content and showing the spinner.
            protected void onPreExecute()
            {
                getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            }

            // In the remote branch, cached is always false, so the backends are always asked for
            // fresh data.
            protected List<MComprensorio> doInBackground(Void... params)
            {
                // remote list, or installed areas when cached
                if (!cached)
                {
                    if (AppConfig.IS_GEOROUTER)
                        return GRInterface.getComprensori(getActivity(), cached);
                    else
                        return GPInterface.getLocalNetList(getActivity(), cached);
                } else
                    return new ArrayList<>(LocalStorage.getInstalledComprensori());
            }

            // After cancel() in onDestroyView, AsyncTask skips this method, so no views are touched.
            protected void onPostExecute(List<MComprensorio> result)
            {
                // A null result means the load failed: a toast is shown and the screen is left
                // through onBackPressed.
                if (result != null)
                {
                    contents = result;
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    setupUI();
                } else
                {
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        };

        // start background loading
        asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The adapter works directly on contents, so the list must be loaded before this runs.
     */
    protected void setupUI()
    {
        ListView lv = getView().findViewById(R.id.lvContent);

        // list
        ArrayAdapter<MComprensorio> aa = new ArrayAdapter<MComprensorio>(getActivity(), R.layout.comprensori_list_item, R.id.txtLabel, contents)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // super.getView recycles convertView and writes the item's toString into txtLabel;
                // setupRow then overwrites that with the name.
                View row = super.getView(position, convertView, parent);
                return setupRow(row, getItem(position));
            }
        };
        lv.setAdapter(aa);
    }

    /**
     * Because rows are recycled, both branches set the image, so a reused row never keeps another
     * area's picture; an area without an image shows the accent resource instead.
     */
    protected View setupRow(View row, MComprensorio comp)
    {
        // data
        if (comp.image != null)
            GRUtils.imageLoad((ImageView)row.findViewById(R.id.imgBg), comp.image, cached);
        else
            ((ImageView)row.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);
        ((TextView)row.findViewById(R.id.txtLabel)).setText(comp.name);
        // font
        ViewHelper.setTextFont(row.findViewById(R.id.txtLabel), AppTheme.fontBold);

        return row;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // cleanup; a pause lets the load finish
        if (asLoad != null)
            asLoad.cancel(true);
    }

    /**
     * Initialised at construction, so the listener already exists when onCreateView registers it.
     */
    private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        MComprensorio item = (MComprensorio)parent.getItemAtPosition(position);
        // open detail
        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeLocalNetDetailFragment(item, cached));
    };
}
