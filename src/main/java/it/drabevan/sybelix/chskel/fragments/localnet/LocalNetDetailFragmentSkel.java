/*
 * Shows the detail screen for one area passed in the fragment arguments, downloads that area's
 * resources off the main thread and then fills a column with one button per feature the area
 * offers. A subclass must supply customizeView, and it can override setHeader, homeLayoutConfig,
 * populateButtons or forgeButton to change the header or the buttons. Each button carries its
 * HomeButtonStruct as its view tag, and onClick reads that tag back to pick the next fragment. For
 * most targets, onClick first checks connectivity or local storage. The arguments must hold
 * "comprensorio" and "cached" before onCreate runs, because most later steps read the fields
 * filled from them.
 */
package it.drabevan.sybelix.chskel.fragments.localnet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for an area's home screen; the fragment itself listens for clicks on every button it
 * builds.
 */
public abstract class LocalNetDetailFragmentSkel extends Fragment implements View.OnClickListener
{
    /**
     * The area being shown. It stays null until onCreate reads it from the arguments.
     */
    protected MComprensorio comprensorio;
    /**
     * Passed on to the resource download to choose between cached and fresh data.
     */
    protected boolean cached = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A missing key leaves comprensorio null, and
        // setHeader later dereferences it.
        comprensorio = (MComprensorio)getArguments().getSerializable("comprensorio");
        // getBoolean yields false when the key is absent, so the download then runs with cached
        // false.
        cached = getArguments().getBoolean("cached");

        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recLocalNetDetail(comprensorio.pk, comprensorio.url());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated layout must contain txtTitle, imgBanner and homeColumn, because setHeader,
        // the cleanup below and populateButtons look them up by id.
        View layout = inflater.inflate(R.layout.home_localnet_fragment, container, false);
        // customizeView runs before setHeader, so any title text a subclass puts in txtTitle is
        // overwritten by the area name.
        customizeView(layout);
        setHeader(layout);
        // housekeeping
        layout.findViewById(R.id.imgBanner).setVisibility(View.GONE);

        return layout;
    }

    protected void setHeader(View layout)
    {
        // set font
        ViewHelper.setTextFont(layout.findViewById(R.id.txtTitle), AppTheme.fontBold);
        ((TextView)layout.findViewById(R.id.txtTitle)).setText(comprensorio.name);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The action bar gets a fixed label; the area's own name goes into txtTitle in setHeader.
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, R.string.localnet_home_lbl);

        // scarica risorse comprensorio
        final AlertDialog pd = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
        // The download blocks, so it runs on a plain thread; only the UI updates are posted back
        // to the main thread.
        new Thread(() -> {
            // A boxed Boolean, because null is the failure signal; any non-null value, even false,
            // counts as success at the check below.
            Boolean result;
            // IS_GEOROUTER picks which backend supplies the resources; both receive the same area
            // and cached flag.
            if (AppConfig.IS_GEOROUTER)
                result = GRInterface.getComprensorioResources(getActivity(), comprensorio, cached);
            else
                result = GPInterface.getLocalNetResources(getActivity(), comprensorio, cached);

            // If the fragment has already lost its activity or view, nothing is posted and the
            // result is dropped.
            if (getActivity() != null && getView() != null)
                getActivity().runOnUiThread(() -> {
                    // The dialog is dismissed before the second view check, so it closes even when
                    // the view has gone meanwhile.
                    pd.dismiss();
                    // The view may have gone since the check above.
                    if (getView() == null)
                        return;
                    if (result != null)
                        populateButtons((ViewGroup) getView().findViewById(R.id.homeColumn));
                    else
                    {
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        // On failure, popping the back stack returns the user to the screen that
                        // opened this one.
                        getFragmentManager().popBackStack();
                    }
                });
        }).start();
    }

    /**
     * Builds the button list in a fixed order: map, tour, route, SA, POI, service, then INFO,
     * which is always added. For example, an area with only hasMap and hasPOIs set yields [MAP,
     * POI, INFO]. Every entry is SMALL, and its second argument is null.
     */
    protected HomeFragmentSkel.HomeButtonStruct[] homeLayoutConfig()
    {
        List<HomeFragmentSkel.HomeButtonStruct> list = new ArrayList<>();
        if (comprensorio.hasMap)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.MAP, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        if (comprensorio.hasTours)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.TOUR, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        if (comprensorio.hasRoutes)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.ROUTE, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        if (comprensorio.hasSAs)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.SA, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        if (comprensorio.hasPOIs)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.POI, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        if (comprensorio.hasServices)
            list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.SERVICE, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        list.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.INFO, null, HomeFragmentSkel.HomeButtonSize.SMALL));
        // A zero-length array lets toArray allocate one of exactly the list's size.
        return list.toArray(new HomeFragmentSkel.HomeButtonStruct[0]);
    }

    /**
     * Appends one inflated cell per configured button to the container without clearing it first,
     * so any existing children remain above the new buttons.
     */
    protected void populateButtons(ViewGroup container)
    {
        // bottoni
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        HomeFragmentSkel.HomeButtonStruct[] bts = homeLayoutConfig();
        for (HomeFragmentSkel.HomeButtonStruct bt : bts)
            container.addView(forgeButton(container, inflater, bt));
    }

    /**
     * bt.size picks one of three layouts. Each layout must contain txtLabel and imgIcon, because
     * both are looked up unconditionally below.
     */
    protected View forgeButton(ViewGroup container, LayoutInflater inflater, HomeFragmentSkel.HomeButtonStruct bt)
    {
        // bottone
        View cell = null;
        // Only LARGE, MED and SMALL inflate a view; any other size leaves cell null, and the next
        // line would then fail.
        switch (bt.size)
        {
            case LARGE: cell = inflater.inflate(R.layout.home_btbig, container, false); break;
            case MED: cell = inflater.inflate(R.layout.home_btmed, container, false); break;
            case SMALL: cell = inflater.inflate(R.layout.home_btsmall, container, false); break;
        }
        ViewHelper.setTextFont(cell.findViewById(R.id.txtLabel), AppTheme.fontBold);

        // Sets the label and icon for the target; a target missing from this switch keeps the
        // layout's defaults but still gets a click listener.
        switch (bt.target)
        {
            case MAP:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.map_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_map);
                break;
            case ROUTE:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.tracks_home_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tracks);
                break;
            case TOUR:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.tours_home_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tours);
                break;
            case POI:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.pois_home_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_pois);
                break;
            case SA:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.accs_home_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_accs);
                break;
            case SERVICE:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.services_lbl);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_service);
                break;
            case INFO:
                ((TextView)cell.findViewById(R.id.txtLabel)).setText(R.string.credits);
                ((ImageView)cell.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_info);
                break;
        }
        cell.setOnClickListener(this);
        // The tag is how onClick learns which target the tapped cell stands for.
        cell.setTag(bt);
        return cell;
    }

    /**
     * Dispatches on the tapped cell's HomeButtonStruct; views without a tag are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getTag() != null)
        {
            HomeFragmentSkel.HomeButtonStruct bt = (HomeFragmentSkel.HomeButtonStruct)view.getTag();
            switch (bt.target)
            {
                // Info is a web page, so it opens only when the device is online; otherwise a long
                // toast explains this.
                case INFO: // necessita di accesso alla rete
                    if (HardwareHelper.isDeviceOnline(getActivity()))
                    {
                        // open info page
                        String infoURL;
                        if (AppConfig.IS_GEOROUTER)
                        {
                            // For the GeoRouter backend, the URL is derived from the current
                            // language and the area's base URL and url().
                            infoURL = GRUtils.getDefaultInfoURL(GRInterface.getLanguage(), comprensorio.baseUrl, comprensorio.url());
                        } else
                        {
                            infoURL = comprensorio.infoUrl;
                            // When the area has no infoUrl of its own, the GPInterface default
                            // page for the area's url() is used instead.
                            if (infoURL.isEmpty())
                                infoURL = GPInterface.getInfoPageURL(comprensorio.url());
                        }

                        // The page is recorded under a key built from the area's pk; for example,
                        // pk 12 gives "info_12".
                        if (AppConfig.ANALYTICS_REPORT)
                            AnalyticsHelper.recPageDetail("info_" + comprensorio.pk, infoURL);
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(infoURL));
                    } else
                        Toast.makeText(getActivity(), R.string.only_online_activity, Toast.LENGTH_LONG).show();
                    break;
                // The map opens whatever the connectivity state.
                case MAP: // not checked for connectivity
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeGlobalMapFragment(getActivity(), comprensorio));
                    break;
                case POI:
                    // POIs open when online, or offline when LocalStorage reports the area's POIs
                    // as stored.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.arePOIsOffline(comprensorio))
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePOIListFragment(comprensorio));
                    else
                        Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
                    break;
                case TOUR:
                    // Both branches open the same tour list; offline, it requires at least one
                    // installed tour for this area.
                    if (HardwareHelper.isDeviceOnline(getActivity()))
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), comprensorio));
                    else if (LocalStorage.getInstalledTour(getActivity(), comprensorio).size() > 0)
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), comprensorio));
                    else
                        Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
                    break;
                case ROUTE:
                    // Same rule as tours, using installed tracks: online, or at least one
                    // installed track.
                    if (HardwareHelper.isDeviceOnline(getActivity()))
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListFragment(getActivity(), comprensorio));
                    else if (LocalStorage.getInstalledTrack(getActivity(), comprensorio).size() > 0)
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListFragment(getActivity(), comprensorio));
                    else
                        Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
                    break;
                case SA:
                    // Accommodations follow the POI rule, using the offline accommodations check.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areAccomodationsOffline(comprensorio))
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeAccomodationListFragment(comprensorio));
                    else
                        Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
                    break;
                case SERVICE:
                    // Services follow the same rule, using the offline services check.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areServicesOffline(comprensorio))
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeServiceListFragment(comprensorio));
                    else
                        Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Receives the freshly inflated layout before it is attached to the container and before the
     * title is set.
     */
    protected abstract void customizeView(View layout);
}
