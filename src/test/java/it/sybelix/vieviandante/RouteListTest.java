/*
 * Robolectric test that opens the route list directly through the app's navigation, since no home
 * button leads there, and checks its content, filters, sort, a row tap and the map button. Every
 * filter click is followed by a wait for the progress bar to hide, because the list reloads.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.fragments.GlobalMapFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;

/**
 * Route list (not linked from the home): the routes of the route categories that are in no tour,
 * foot/bike filters, sort, the map button, and a tap to the route's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {

    @Test
    public void routesFilteredSortedAndOpened() {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.grantLocation(45.348, 11.672);
        View root = main.getWindow().getDecorView();
        // Pushed with a back entry, so onBackPressed later returns from the route detail to this
        // list.
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeRouteListFragment(main, null));
        AppDriver.waitUntil(() -> AppDriver.texts(root).toString().contains("Distanza: 3.9 km"));
        // The whole window's text: the title, the single route, and a subtitle with mode,
        // difficulty, length and distance from the granted position.
        assertEquals("[Percorsi, Anello di Torreglia, A piedi\nDifficoltà Facile\nLunghezza 2.8 km\nDistanza: 3.9 km]",
                AppDriver.texts(root).toString());

        filter(main, R.id.btFiltBike);
        assertNull(AppDriver.byText(root, "Anello di Torreglia"));
        filter(main, R.id.btFiltFoot);
        assertTrue(AppDriver.byText(root, "Anello di Torreglia") != null);

        ImageView sort = main.findViewById(R.id.btSort);
        sort.performClick();
        // After the click the sort icon shows the name-order drawable.
        assertEquals(R.drawable.ic_sort_az, shadowOf(sort.getDrawable()).getCreatedFromResId());

        ListView lv = main.findViewById(R.id.lvContent);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // "Segnavia giallo" appears only once the route detail has loaded its data.
        AppDriver.waitUntil(() -> shown(main) instanceof RouteDetailFragmentSkel && AppDriver.byText(root, "Segnavia giallo") != null);
        assertTrue(AppDriver.texts(root).contains("Anello di Torreglia"));

        main.onBackPressed();
        // The list screen is rebuilt after going back, so the map button is looked up again rather
        // than reused.
        AppDriver.waitUntil(() -> main.findViewById(R.id.btMap) != null);
        main.findViewById(R.id.btMap).performClick();
        AppDriver.waitUntil(() -> shown(main) instanceof GlobalMapFragmentSkel);
    }

    private static void filter(MainActivitySkel main, int button) {
        main.findViewById(button).performClick();
        AppDriver.waitUntil(() -> main.findViewById(R.id.prgBar).getVisibility() == View.GONE);
    }
}
