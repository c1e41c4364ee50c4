/*
 * Builds a home screen of tappable tiles split into a left and a right column, and sends each tap
 * to the matching screen. onCreate works out the info page address. onCreateView inflates the
 * layout, sets the title and asks homeLayoutConfig for an ordered array of button descriptions.
 * populateButtons places each one in a column, and forgeButton inflates it by size and labels it
 * by target. Every tile stores its description as its view tag and shares this fragment as click
 * listener, so onClick reads the tag back and navigates, first checking connectivity and offline
 * data where the target needs them. Subclasses can swap the layout, the header, the button list
 * and the EXTRA drawing and handling hooks.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.BannerHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUser;
import it.drabevan.sybelix.grlib.GRUtils;

/**
 * Implementing OnClickListener lets one listener instance serve every tile; the HomeButtonStruct
 * kept in each view's tag tells them apart.
 */
public class HomeFragmentSkel extends Fragment implements View.OnClickListener {

    /**
     * Assigned only in onActivityCreated, so it is null before that callback runs.
     */
    protected BannerHelper banner;

    /**
     * Empty until onCreate fills it. The INFO tap opens whatever value it holds at click time, so
     * a subclass can replace it after calling super.onCreate.
     */
    protected String INFO_URL = "";
    /**
     * Layout inflated by onCreateView. It must contain txtTitle, homeLeftColumn and
     * homeRightColumn, because setHeader and populateButtons use those views without null checks.
     */
    protected int LAYOUT_R = R.layout.home_fragment;

    /**
     * Selects which of three button layouts inflateButton inflates.
     */
    public enum HomeButtonSize {
        SMALL, MED, LARGE
    }

    /**
     * Selects the column a tile is appended to; populateButtons sends anything that is not LEFT to
     * the right column.
     */
    public enum HomeButtonSide {
        LEFT, RIGHT
    }

    /**
     * Drives both the label and icon set in forgeButton and the action in onClick. EXTRA hands
     * both jobs to the drawExtra and handleExtra hooks.
     */
    public enum HomeButtonTarget {
        TOUR, ROUTE, POI, SA, SERVICE, LOCALNETS, SEARCH, INFO, MAP, EXTRA, ACCOUNT;
    }

    /**
     * Immutable description of one tile. The same instance is stored as the tile's view tag and
     * read back in onClick.
     */
    public static class HomeButtonStruct {
        public final HomeButtonTarget target;
        public final String extra;
        public final HomeButtonSide side;
        public final HomeButtonSize size;

        /**
         * Leaves extra null. If EXTRA is passed here, the hooks receive null.
         */
        public HomeButtonStruct(HomeButtonTarget target,
                                HomeButtonSide side,
                                HomeButtonSize size) {
            this.target = target;
            this.extra = null;
            this.side = side;
            this.size = size;
        }

        /**
         * Always yields an EXTRA tile. The extra string is passed untouched to drawExtra and
         * handleExtra, so its meaning is up to the subclass that overrides them.
         */
        public HomeButtonStruct(String extra,
                                HomeButtonSide side,
                                HomeButtonSize size) {
            this.target = HomeButtonTarget.EXTRA;
            this.extra = extra;
            this.side = side;
            this.size = size;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config flag picks the backend: one path builds the address from the current
        // language, the base URL derived from the main domain and the domain itself; the other
        // asks GPInterface for it directly.
        if (AppConfig.IS_GEOROUTER) {
            INFO_URL = GRUtils.getDefaultInfoURL(
                    GRInterface.getLanguage(),
                    GRUtils.extractBaseURL(GRInterface.getMainDomain()),
                    GRInterface.getMainDomain());
        } else {
            INFO_URL = GPInterface.getInfoPageURL();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it itself.
        final View v = inflater.inflate(LAYOUT_R, container, false);

        setHeader(v);

        ViewGroup leftColumn = v.findViewById(R.id.homeLeftColumn);
        ViewGroup rightColumn = v.findViewById(R.id.homeRightColumn);

        // Buttons are built on every onCreateView, so a recreated view gets a fresh set of tiles
        // instead of duplicates.
        populateButtons(leftColumn, rightColumn);

        return v;
    }

    /**
     * Overridable. The default sets the bold font and the app name on txtTitle.
     */
    protected void setHeader(View v) {
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), AppTheme.fontBold);
        ((TextView) v.findViewById(R.id.txtTitle)).setText(AppConfig.APP_NAME);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(),
                AppTheme.fontBold,
                AppConfig.APP_NAME);

        // Creates the banner for the HOME section each time the activity is created.
        banner = new BannerHelper(this, GPInterface.BannerSection.HOME);
    }

    /**
     * Array order is placement order within each column. With this default, the left column gets
     * MAP, POI, INFO from top to bottom, and the right column gets ROUTE, SA, SEARCH, each pair
     * shrinking from LARGE to SMALL. Targets such as TOUR, SERVICE, LOCALNETS or ACCOUNT only show
     * up if an override includes them.
     */
    protected HomeButtonStruct[] homeLayoutConfig() {
        final HomeButtonStruct[] layout = {
                new HomeButtonStruct(HomeButtonTarget.MAP, HomeButtonSide.LEFT, HomeButtonSize.LARGE),
                new HomeButtonStruct(HomeButtonTarget.ROUTE, HomeButtonSide.RIGHT, HomeButtonSize.LARGE),
                new HomeButtonStruct(HomeButtonTarget.POI, HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.SA, HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.INFO, HomeButtonSide.LEFT, HomeButtonSize.SMALL),
                new HomeButtonStruct(HomeButtonTarget.SEARCH, HomeButtonSide.RIGHT, HomeButtonSize.SMALL)
        };

        return layout;
    }

    protected void populateButtons(ViewGroup leftColumn, ViewGroup rightColumn) {
        // The inflater comes from the activity context, so this must run while the fragment is
        // attached.
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (HomeButtonStruct struct : homeLayoutConfig()) {
            // A null side also lands in the right column, since only LEFT is tested.
            final ViewGroup column = ((struct.side == HomeButtonSide.LEFT) ? leftColumn : rightColumn);
            // The column is passed down as the inflation parent so the button gets that column's
            // layout params without being attached twice.
            column.addView(forgeButton(column, inflater, struct));
        }
    }

    /**
     * Inflates the tile, sets the bold font on txtLabel and fills label and icon by target. It
     * then registers this fragment as the click listener and stores the struct as the tag, which
     * onClick depends on. Any inflated layout must provide txtLabel and imgIcon.
     */
    protected View forgeButton(ViewGroup column, LayoutInflater inflater, HomeButtonStruct struct) {
        // inflate
        final View v = inflateButton(column, inflater, struct);

        // set font
        ViewHelper.setTextFont(v.findViewById(R.id.txtLabel), AppTheme.fontBold);

        // set content
        switch (struct.target) {
            // Each case below sets a string resource as the label and a drawable as the icon; only
            // EXTRA does neither.
            case MAP:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.map_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_map);
                break;

            case ROUTE:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.tracks_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tracks);
                break;

            case TOUR:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.tours_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tours);
                break;

            case LOCALNETS:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.localnet_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tours);
                break;

            case POI:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.pois_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_pois);
                break;

            case SA:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.accs_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_accs);
                break;

            case SERVICE:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.services_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_service);
                break;

            case INFO:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.credits);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_info);
                break;

            case SEARCH:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.search);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_search);
                break;

            case ACCOUNT:
                ((TextView) v.findViewById(R.id.txtLabel)).setText(R.string.account_home_lbl);
                ((ImageView) v.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_credits);
                break;

            // The default drawExtra does nothing, so an EXTRA tile keeps whatever label and icon
            // its layout defines.
            case EXTRA:
                drawExtra(struct.extra, v);
                break;
        }

        // click events
        v.setOnClickListener(this);

        // set tag with target
        v.setTag(struct);

        return v;
    }

    /**
     * Maps SMALL, MED and LARGE to the three button layouts. A null size makes the switch throw
     * NullPointerException.
     */
    protected View inflateButton(ViewGroup column, LayoutInflater inflater, HomeButtonStruct struct) {
        View b = null;

        switch (struct.size) {
            case SMALL:
                b = inflater.inflate(R.layout.home_btsmall, column, false);
                break;

            case MED:
                b = inflater.inflate(R.layout.home_btmed, column, false);
                break;

            case LARGE:
                b = inflater.inflate(R.layout.home_btbig, column, false);
                break;
        }

        return b;
    }

    public void onClick(View v) {
        // The tag check skips views not built by forgeButton. The activity check drops taps that
        // arrive after the fragment is detached, when getActivity returns null.
        if ((v.getTag() != null) && (getActivity() != null)) {
            // The cast relies on forgeButton having stored a HomeButtonStruct as the tag.
            HomeButtonStruct struct = (HomeButtonStruct) v.getTag();
            switch (struct.target) {
                case MAP:
                    // MAP opens with no connectivity or offline-data check.
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                            App.navigation.forgeGlobalMapFragment(getActivity(), null));
                    break;

                case ROUTE:
                    // Online, the route list opens directly. Offline, it opens only if at least
                    // one track is installed; with zero installed tracks the user gets a toast.
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgeRouteListFragment(getActivity(), null));
                    } else {
                        if (LocalStorage.getInstalledTrack(getActivity(), null).size() > 0) {
                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                    App.navigation.forgeRouteListFragment(getActivity(), null));
                        } else {
                            Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case TOUR:
                    // Same rule as ROUTE, but counting installed tours.
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgeTourListFragment(getActivity(), null));
                    } else {
                        if (LocalStorage.getInstalledTour(getActivity(), null).size() > 0) {
                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                    App.navigation.forgeTourListFragment(getActivity(), null));
                        } else {
                            Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case LOCALNETS:
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgeLocalNetListFragment(getActivity()));
                    } else {
                        // Offline access needs both the config flag and at least one installed
                        // item. With the flag off, short-circuiting means storage is never
                        // queried.
                        if (AppConfig.OFFLINE_LOCAL_NETS && LocalStorage.getInstalledComprensori().size() > 0) {
                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                    App.navigation.forgeLocalNetListFragment(getActivity()));
                        } else {
                            Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case POI:
                    // The list opens whenever either the network is up or POIs are stored offline.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.arePOIsOffline(null)) {
                        // network is avail, or pois are avail offline
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgePOIListFragment(null));
                    } else {
                        // pois are not avail at all
                        Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case SA:
                    // Same rule as POI, applied to accommodations.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areAccomodationsOffline(null)) {
                        // network is avail, or sa are avail offline
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgeAccomodationListFragment(null));
                    } else {
                        // sa are not avail at all
                        Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case SERVICE:
                    // Same rule as POI, applied to services.
                    if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areServicesOffline(null)) {
                        // network is avail, or services are avail offline
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.forgeServiceListFragment(null));
                    } else {
                        // services are not avail at all
                        Toast.makeText(getActivity(), R.string.offline_data_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case INFO:
                    // INFO is online only. The analytics page hit, when enabled, is recorded
                    // before the browser fragment opens.
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        if (AppConfig.ANALYTICS_REPORT) {
                            AnalyticsHelper.recPageDetail("info", INFO_URL);
                        }
                        Log.d("SYBELIX-CHSKEL", "Info URL " + INFO_URL);
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                WebBrowserFragmentSkel.forgeFragment(INFO_URL));
                    } else {
                        Toast.makeText(getActivity(), R.string.only_online_activity,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case SEARCH:
                    // Search is online only; no offline fallback is checked.
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                App.navigation.getSearchFragment());
                    } else {
                        Toast.makeText(getActivity(), R.string.only_online_activity,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case ACCOUNT:
                    if (HardwareHelper.isDeviceOnline(getActivity())) {
                        // When online, logged-in users go to their profile and others to the login
                        // screen built with false.
                        if (GRUser.isLoggedIn()) {
                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                    App.navigation.getUserProfileFragment());
                        } else {
                            FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                                    App.navigation.forgeUserLoginFragment(false));
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.only_online_activity,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case EXTRA:
                    // Delegates to the subclass hook with the string from the struct.
                    handleExtra(struct.extra);
                    break;
            }
        }
    }

    /**
     * Hook for EXTRA tiles. The default leaves the inflated view unchanged.
     */
    protected void drawExtra(String extra, View v) {
        // substitute here
    }

    /**
     * Hook for EXTRA taps. The default is empty, so tapping an EXTRA tile does nothing unless a
     * subclass overrides this.
     */
    protected void handleExtra(String extra) {
        // substitute here
    }

}
