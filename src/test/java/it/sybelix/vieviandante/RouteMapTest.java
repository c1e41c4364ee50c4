/*
 * Robolectric test that loads route 402 through loadTrack, opens its route map and drives the map
 * controls, filter dialog, issue report, navigation and a symbol's info window. The map view and
 * map are kept in one-element arrays so the polling lambdas can fill them. The first annotation
 * manager holds the route line and the second the point and start symbols; the filter and info
 * window steps reuse that symbol manager.
 */
package it.sybelix.vieviandante;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.NavigatorActivitySkel;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MTrack;

/** Route map of route 402: route and start, the layers in its area, filter, camera, info window, issue mail, navigator. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

    @Test
    public void routeMap() {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.grantLocation(45.319, 11.70);
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeRouteMapFragment(loadTrack(main, "402"), false, null));
        MapView[] mv = new MapView[1];
        // The map view appears only after the fragment is attached, so it is polled for and stored
        // in the array.
        AppDriver.waitUntil(() -> (mv[0] = AppDriver.mapView(main.getWindow().getDecorView())) != null);
        MapboxMap[] map = new MapboxMap[1];
        mv[0].getMapAsync(m -> map[0] = m);
        View progress = main.findViewById(R.id.flPrgBar);
        // Two managers and a hidden progress bar mean both the route and the area's points have
        // been drawn.
        AppDriver.waitUntil(() -> map[0].getAnnotationManagers().size() == 2 && progress.getVisibility() == View.GONE);
        Line route = ((LineManager) map[0].getAnnotationManagers().get(0)).getAnnotations().valueAt(0);
        // The route line has eight vertices.
        assertEquals(8, route.getLatLngs().size());
        SymbolManager symbols = (SymbolManager) map[0].getAnnotationManagers().get(1);
        // A TreeSet sorts the symbol names so the order in which the map adds them does not
        // matter; the start symbol is labelled "start" with its latitude.
        assertEquals("[Agriturismo Monte Rua, Belvedere del Monte Venda, Museo della Civiltà Contadina, Noleggio Bici Galzignano, Terrazza del Monte Rua, start 45.317]",
                new TreeSet<>(AppDriver.symbolNames(map[0])).toString());
        assertTrue(map[0].getCameraPosition().zoom > 12);

        // Zoom, centre on the user, back on the route
        double zoom = map[0].getCameraPosition().zoom;
        main.findViewById(R.id.btZoomIn).performClick();
        // Each zoom-in step raises the zoom by exactly one.
        assertEquals(zoom + 1, map[0].getCameraPosition().zoom, 1e-6);
        main.findViewById(R.id.btCenterUser).performClick();
        // Centres on the position given to grantLocation.
        assertEquals(new LatLng(45.319, 11.70), map[0].getCameraPosition().target);
        main.findViewById(R.id.btCenterContent).performClick();
        // Centring on the content restores the zoom that was there before the zoom-in.
        assertEquals(zoom, map[0].getCameraPosition().zoom, 1e-6);

        // Filter: POI and services off leave the accommodation
        shadowOf(main).clickMenuItem(R.id.mnFilter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Switch) filter.findViewById(R.id.swPOI)).setChecked(false);
        ((Switch) filter.findViewById(R.id.swSrv)).setChecked(false);
        filter.findViewById(R.id.btOk).performClick();
        // With POI and services switched off, the accommodation symbol and the start remain, two
        // in all.
        AppDriver.waitUntil(() -> symbols.getAnnotations().size() == 2 && progress.getVisibility() == View.GONE);
        assertEquals("[Agriturismo Monte Rua, start 45.317]", new TreeSet<>(AppDriver.symbolNames(map[0])).toString());

        // Reporting an issue mails the configured address with the user's position
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registers an activity for mailto intents, so the package manager finds a mail app for
        // the issue report.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        main.findViewById(R.id.btIssues).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{AppConfig.ISSUES_TARGET}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body holds the user's position; 11.70 is written as 11.7.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("45.319, 11.7"));

        // Navigation starts on this route
        main.findViewById(R.id.btNavigation).performClick();
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals(NavigatorActivitySkel.class.getName(), nav.getComponent().getClassName());
        // The navigator receives the whole track as a serializable extra, checked here by its pk.
        assertEquals("402", ((MTrack) nav.getSerializableExtra("track")).pk);

        // The info window of a point opens its detail
        symbols.fireClick(AppDriver.symbol(map[0], "Agriturismo Monte Rua"));
        // The info window is taken as the map view's last child, added by the symbol click.
        View info = mv[0].getChildAt(mv[0].getChildCount() - 1);
        assertTrue(AppDriver.texts(info).contains("Agriturismo Monte Rua"));
        info.performClick();
        AppDriver.waitUntil(() -> AppDriver.shown(main) instanceof PointDetailFragmentSkel
                && AppDriver.texts(main.getWindow().getDecorView()).contains("Agriturismo Monte Rua"));
    }

    /** The full route, as the route detail loads it. */
    static MTrack loadTrack(MainActivitySkel main, String pk) {
        // Holder filled by the background thread and polled until it is set.
        MTrack[] track = new MTrack[1];
        // The lookup runs on its own thread while the test waits on it with waitUntil.
        new Thread(() -> {
            // Only the category with slug "piedi" is searched for this pk; if none matches,
            // track[0] is never set.
            for (MCategory c : GPInterface.getCategoryList(main, GRInterface.GRResourceType.TRACK, false, null, false))
                if (c.slug.equals("piedi"))
                    track[0] = (MTrack) GPInterface.getResource(main, c, pk, false, null);
        }).start();
        AppDriver.waitUntil(() -> track[0] != null);
        return track[0];
    }
}
