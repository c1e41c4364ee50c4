/*
 * Removes the active network, then taps each home button that needs stored data or a connection.
 * Each tap must raise exactly one new toast with the expected text, and the home fragment must
 * stay on show. The test then marks POIs as installed for the null net and checks three things:
 * the same button now opens the point list, back returns home, and the map opens with no
 * connection. AppDriver.launch must run first, since it yields the main activity whose views are
 * tapped.
 */
package it.drabevan.sybelix.chskel.fragments;

import static it.sybelix.vieviandante.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.sybelix.vieviandante.AppDriver;

/** Offline rules of the home buttons: data lists open only when stored, online-only screens say so. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentSkelTest {

    @Test
    public void offlineButtonsThatNeedDataSaySoUnlessTheDataIsStored() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        // A null active network info is how the shadow makes the app see no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[][] toasts = {{"Itinerari", "Dati non disponibili offline"}, {"Cosa vedere", "Dati non disponibili offline"},
                {"Dormire", "Dati non disponibili offline"}, {"Servizi", "Dati non disponibili offline"},
                {"Info", "Serve una connessione a internet"}, {"Cerca", "Serve una connessione a internet"}};
        for (String[] t : toasts) {
            // The count taken before the tap lets the check demand exactly one new toast, not a
            // toast text left over from an earlier button.
            int shown = ShadowToast.shownToastCount();
            AppDriver.tap(root, t[0]);
            assertEquals(t[0], shown + 1, ShadowToast.shownToastCount());
            assertEquals(t[0], t[1], ShadowToast.getTextOfLatestToast());
            // Each refused tap must leave home on show, so the next loop pass still finds its
            // button.
            assertTrue(t[0], shown(main) instanceof HomeFragmentSkel);
        }

        // Only the POI flag is stored, so only the Cosa vedere rule changes for the next tap.
        LocalStorage.setInstalledPOIs(true, null);
        AppDriver.tap(root, "Cosa vedere");
        assertTrue(shown(main) instanceof PointListFragmentSkel);
        main.onBackPressed();
        assertTrue(shown(main) instanceof HomeFragmentSkel);
        // The map is not among the refused buttons and opens with no connection.
        AppDriver.tap(root, "Mappa");
        assertTrue(shown(main) instanceof GlobalMapFragmentSkel);
    }
}
