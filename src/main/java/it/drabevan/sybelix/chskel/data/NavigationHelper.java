/*
 * Central factory for the app's screens. Overridable getters return activity classes and new
 * fragment instances, and subclasses override them to swap in their own screen types; every
 * subclass must supply getLocalNetDetailFragment. The forge methods obtain a fragment through
 * App.navigation's getters, not this instance's, so the helper installed there decides which
 * classes are built. Each forge then attaches an arguments Bundle; most bundles share the keys
 * "cached" and "comprensorio", with extra keys per screen.
 */
package it.drabevan.sybelix.chskel.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.sybelix.chskel.ARActivitySkel;
import it.drabevan.sybelix.chskel.LandscapeActivitySkel;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.NavigatorActivitySkel;
import it.drabevan.sybelix.chskel.PageActivitySkel;
import it.drabevan.sybelix.chskel.TutorialActivitySkel;
import it.drabevan.sybelix.chskel.fragments.GlobalMapFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.PointListFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteListFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteMapFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.SearchFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.StaticPageFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourListFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.extras.GalleryFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.extras.ImageViewerFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetListFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.user.UserRegistrationFragmentSkel;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

public abstract class NavigationHelper {

    // Types of activity
    public Class<? extends MainActivitySkel> getMainActivity() {
        // The activity getters return classes, not instances, so callers use them as Intent
        // targets. forgePointDetailIntent, for example, targets whatever getPageActivity returns,
        // so overriding a getter redirects every such Intent.
        return MainActivitySkel.class;
    }

    public Class<? extends PageActivitySkel> getPageActivity() {
        return PageActivitySkel.class;
    }

    public Class<? extends ARActivitySkel> getARActivity() {
        return ARActivitySkel.class;
    }

    public Class<? extends NavigatorActivitySkel> getNavigatorActivity() {
        return NavigatorActivitySkel.class;
    }

    public Class<? extends LandscapeActivitySkel> getLandscapeActivity() {
        return LandscapeActivitySkel.class;
    }

    public Class<? extends TutorialActivitySkel> getTutorialActivity() {
        return TutorialActivitySkel.class;
    }

    // Types of fragments
    public HomeFragmentSkel getHomeFragment() {
        // Every fragment getter creates a new instance per call, so each forge gets its own
        // fragment and sets fresh arguments on it.
        return new HomeFragmentSkel();
    }

    public LocalNetListFragmentSkel getLocalNetListFragment() {
        return new LocalNetListFragmentSkel();
    }

    /**
     * No default exists for this getter, so each concrete subclass has to return its own
     * LocalNetDetailFragmentSkel. forgeLocalNetDetailFragment depends on it.
     */
    public abstract LocalNetDetailFragmentSkel getLocalNetDetailFragment();

    /**
     * These protected getters are called here by the forge methods, which also attach the
     * arguments each fragment receives.
     */
    protected TourListFragmentSkel getTourListFragment() {
        return new TourListFragmentSkel();
    }

    protected RouteListFragmentSkel getRouteListFragment() {
        return new RouteListFragmentSkel();
    }
    
    protected PointListFragmentSkel getPointListFragment() {
        return new PointListFragmentSkel();
    }
    
    protected TourDetailFragmentSkel getTourDetailFragment() {
        return new TourDetailFragmentSkel();
    }

    protected RouteDetailFragmentSkel getRouteDetailFragment() {
        return new RouteDetailFragmentSkel();
    }

    protected PointDetailFragmentSkel getPointDetailFragment() {
        return new PointDetailFragmentSkel();
    }

    protected GlobalMapFragmentSkel getGlobalMapFragment() {
        return new GlobalMapFragmentSkel();
    }

    protected RouteMapFragmentSkel getRouteMapFragment() {
        return new RouteMapFragmentSkel();
    }

    public SearchFragmentSkel getSearchFragment() {
        return new SearchFragmentSkel();
    }

    public StaticPageFragmentSkel getPageFragment() {
        return new StaticPageFragmentSkel();
    }

    public GalleryFragmentSkel getGalleryFragment() {
        return new GalleryFragmentSkel();
    }

    public ImageViewerFragmentSkel getImageViewerFragment() {
        return new ImageViewerFragmentSkel();
    }

    protected UserLoginFragmentSkel getUserLoginFragment() {
        return new UserLoginFragmentSkel();
    }

    protected UserRegistrationFragmentSkel getUserRegistrationFragment() {
        return new UserRegistrationFragmentSkel();
    }

    public UserProfileFragmentSkel getUserProfileFragment() {
        return new UserProfileFragmentSkel();
    }

    // Fragment forges to skin how the fragments are instantiated
    public GlobalMapFragmentSkel forgeGlobalMapFragment(Context context, MComprensorio comprensorio) {
        // cached records whether the device was offline when the fragment was forged. The value is
        // fixed in the Bundle and does not follow later connectivity changes.
        GlobalMapFragmentSkel mapFragment = App.navigation.getGlobalMapFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(context));
        args.putSerializable("comprensorio", comprensorio);
        mapFragment.setArguments(args);
        return mapFragment;
    }

    public TourListFragmentSkel forgeTourListFragment(Context context, MComprensorio comprensorio) {
        // Builds the same argument pair as the global map forge: cached from the network state and
        // comprensorio, here for a tour list.
        TourListFragmentSkel tourListFragment = App.navigation.getTourListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(context));
        args.putSerializable("comprensorio", comprensorio);
        tourListFragment.setArguments(args);
        return tourListFragment;
    }

    public RouteListFragmentSkel forgeRouteListFragment(Context context, MComprensorio comprensorio) {
        // Builds the same two arguments for the route list, so offline state again depends only on
        // connectivity at forge time.
        RouteListFragmentSkel routeListFragment = App.navigation.getRouteListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(context));
        args.putSerializable("comprensorio", comprensorio);
        routeListFragment.setArguments(args);
        return routeListFragment;
    }

    public PointListFragmentSkel forgePOIListFragment(MComprensorio comprensorio) {
        // The three point-list forges share one fragment class and differ only in the macrotype
        // value and in which LocalStorage check sets cached. Here cached tells whether this
        // comprensorio's POIs are stored offline, not whether the network is up.
        PointListFragmentSkel pointListFragment = App.navigation.getPointListFragment();
        Bundle args = new Bundle();
        args.putSerializable("macrotype", GRInterface.GRResourceType.POI);
        args.putBoolean("cached", LocalStorage.arePOIsOffline(comprensorio));
        args.putSerializable("comprensorio", comprensorio);
        pointListFragment.setArguments(args);
        return pointListFragment;
    }

    public PointListFragmentSkel forgeAccomodationListFragment(MComprensorio comprensorio) {
        // The macrotype is ACCOMODATION, and cached comes from whether this comprensorio's
        // accommodations are stored locally.
        PointListFragmentSkel pointListFragment = App.navigation.getPointListFragment();
        Bundle args = new Bundle();
        args.putSerializable("macrotype", GRInterface.GRResourceType.ACCOMODATION);
        args.putBoolean("cached", LocalStorage.areAccomodationsOffline(comprensorio));
        args.putSerializable("comprensorio", comprensorio);
        pointListFragment.setArguments(args);
        return pointListFragment;
    }

    public PointListFragmentSkel forgeServiceListFragment(MComprensorio comprensorio) {
        // The macrotype is SERVICE, and cached comes from the offline check for services of the
        // given comprensorio.
        PointListFragmentSkel pointListFragment = App.navigation.getPointListFragment();
        Bundle args = new Bundle();
        args.putSerializable("macrotype", GRInterface.GRResourceType.SERVICE);
        args.putBoolean("cached", LocalStorage.areServicesOffline(comprensorio));
        args.putSerializable("comprensorio", comprensorio);
        pointListFragment.setArguments(args);
        return pointListFragment;
    }

    public LocalNetListFragmentSkel forgeLocalNetListFragment(Context context) {
        // Unlike the other list forges, this one passes no comprensorio, so the only argument is
        // cached, taken from network state.
        LocalNetListFragmentSkel localNetListFragment = App.navigation.getLocalNetListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(context));
        localNetListFragment.setArguments(args);
        return localNetListFragment;
    }

    public LocalNetDetailFragmentSkel forgeLocalNetDetailFragment(MComprensorio comprensorio, boolean offline) {
        // Here the caller decides cached, instead of a network or storage check, and the fragment
        // comes from the subclass-supplied getter.
        LocalNetDetailFragmentSkel localNetDetailFragment = App.navigation.getLocalNetDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cached", offline);
        bundle.putSerializable("comprensorio", comprensorio);
        localNetDetailFragment.setArguments(bundle);
        return localNetDetailFragment;
    }

    public TourDetailFragmentSkel forgeTourDetailFragment(MTour base, boolean offline, MComprensorio comprensorio) {
        // The tour is stored under "base", next to the caller's offline flag and the comprensorio.
        TourDetailFragmentSkel fragment = App.navigation.getTourDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("base", base);
        bundle.putBoolean("cached", offline);
        bundle.putSerializable("comprensorio", comprensorio);
        fragment.setArguments(bundle);
        return fragment;
    }

    public RouteDetailFragmentSkel forgeRouteDetailFragment(MBase base, boolean offline, MTour parent, MComprensorio comprensorio) {
        RouteDetailFragmentSkel fragment = App.navigation.getRouteDetailFragment();
        Bundle bundle = new Bundle();
        // The route goes under "base" and its parent tour under "tour", so the detail screen
        // receives both objects.
        bundle.putSerializable("base", base);
        bundle.putBoolean("cached", offline);
        bundle.putSerializable("tour", parent);
        bundle.putSerializable("comprensorio", comprensorio);
        fragment.setArguments(bundle);
        return fragment;
    }

    public RouteMapFragmentSkel forgeRouteMapFragment(MTrack track, boolean offline, MComprensorio comprensorio) {
        RouteMapFragmentSkel fragment = App.navigation.getRouteMapFragment();
        Bundle bundle = new Bundle();
        // The track is stored under "track" rather than "base", and cached is whatever the caller
        // passed.
        bundle.putSerializable("track", track);
        bundle.putBoolean("cached", offline);
        bundle.putSerializable("comprensorio", comprensorio);
        fragment.setArguments(bundle);
        return fragment;
    }

    public Intent forgePointDetailIntent(Context context, MBase base, boolean isOffline, MComprensorio comprensorio, MNeighboor relatedTrack) {
        // Returns an Intent for the page activity instead of a fragment. Its extras use the same
        // four keys as the bundle built by forgePointDetailFragment.
        Intent intent = new Intent(context, App.navigation.getPageActivity());
        intent.putExtra("base", base);
        intent.putExtra("cached", isOffline);
        intent.putExtra("comprensorio", comprensorio);
        intent.putExtra("relatedTrack", relatedTrack);
        return intent;
    }

    public PointDetailFragmentSkel forgePointDetailFragment(MBase base, boolean isOffline, MComprensorio comprensorio) {
        // The three-argument form delegates with a null relatedTrack, so the "relatedTrack" key is
        // present but holds null.
        return forgePointDetailFragment(base, isOffline, comprensorio, null);
    }

    public PointDetailFragmentSkel forgePointDetailFragment(MBase base, boolean isOffline, MComprensorio comprensorio, MNeighboor relatedTrack) {
        PointDetailFragmentSkel fragment = App.navigation.getPointDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("base", base);
        bundle.putBoolean("cached", isOffline);
        bundle.putSerializable("comprensorio", comprensorio);
        bundle.putSerializable("relatedTrack", relatedTrack);
        fragment.setArguments(bundle);
        return fragment;
    }

    public StaticPageFragmentSkel forgeCreditsFragment() {
        // Only "page_slug" is set, to "credits"; no cached or comprensorio key is added.
        StaticPageFragmentSkel fragment = App.navigation.getPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("page_slug", "credits");
        fragment.setArguments(bundle);
        return fragment;
    }

    public UserLoginFragmentSkel forgeUserLoginFragment(boolean inlineHome) {
        // The inlineHome parameter is stored under the key "inline_exit". The registration forge
        // below does the same.
        UserLoginFragmentSkel fragment = App.navigation.getUserLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("inline_exit", inlineHome);
        fragment.setArguments(args);
        return fragment;
    }

    public UserRegistrationFragmentSkel forgeUserRegistrationFragment(boolean inlineHome) {
        UserRegistrationFragmentSkel fragment = App.navigation.getUserRegistrationFragment();
        Bundle args = new Bundle();
        args.putBoolean("inline_exit", inlineHome);
        fragment.setArguments(args);
        return fragment;
    }
}
