/*
 * A Robolectric test that grants a location near Torreglia, then opens three home lists in turn
 * through openList and checks their row order, subtitles, sort toggle and a row tap. openList
 * proceeds only once the home screen is back, so each list is closed with onBackPressed before the
 * next one opens.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.names;
import static it.sybelix.vieviandante.AppDriver.screen;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.drabevan.sybelix.chskel.MainActivitySkel;

/** Job: the POI, accommodation and services lists of the home, sorted by distance; a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class PointListTest {

    @Test
    public void listsSortedByDistanceOpenTheDetail() {
        AppDriver.grantLocation(45.34, 11.73);
        MainActivitySkel main = AppDriver.launch();

        ListView lv = openList(main, "Cosa vedere");
        assertEquals(Arrays.asList("Pieve di Santa Maria", "Museo della Civiltà Contadina", "Terrazza del Monte Rua",
                "Museo Geologico del Venda", "Belvedere del Monte Venda", "Chiesa di San Giorgio"), names(lv));
        // The subtitle puts the category on the first line and the distance from the granted
        // location on the second.
        assertEquals("Chiese\nA 888 m da te", ((TextView) lv.getChildAt(0).findViewById(R.id.txtSubLabel)).getText().toString());
        // Only the first row's thumbnail is awaited, as proof that images load into the list.
        AppDriver.waitUntil(() -> ((ImageView) lv.getChildAt(0).findViewById(R.id.imgLeft)).getDrawable() != null);
        screen(main).findViewById(R.id.btSort).performClick();
        // The sort button switches from distance order to name order; the list is polled until its
        // first row changes.
        AppDriver.waitUntil(() -> names(lv).get(0).equals("Belvedere del Monte Venda"));
        assertEquals(Arrays.asList("Belvedere del Monte Venda", "Chiesa di San Giorgio", "Museo Geologico del Venda",
                "Museo della Civiltà Contadina", "Pieve di Santa Maria", "Terrazza del Monte Rua"), names(lv));
        main.onBackPressed();

        ListView acc = openList(main, "Dormire");
        assertEquals(Arrays.asList("Hotel Terme dei Colli", "Agriturismo Monte Rua", "Agriturismo Le Vigne"), names(acc));
        main.onBackPressed();

        ListView srv = openList(main, "Servizi");
        assertEquals(Arrays.asList("Ciclofficina dei Colli", "Noleggio Bici Galzignano", "Noleggio Bici Teolo"), names(srv));
        assertEquals("Noleggio bici\nA 3.6 km da te", ((TextView) srv.getChildAt(1).findViewById(R.id.txtSubLabel)).getText().toString());
        // Position 1 is the second row in distance order, so the detail that opens must be that
        // rental's.
        srv.performItemClick(srv.getChildAt(1), 1, 0);
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.txtTitle) != null && screen(main).findViewById(R.id.txtTitle).isShown());
        assertEquals("Noleggio Bici Galzignano", ((TextView) screen(main).findViewById(R.id.txtTitle)).getText().toString());
    }

    /** Taps the home button, leaves the app a moment while the list loads, and waits for the rows with their distances from the user. */
    private static ListView openList(MainActivitySkel main, String button) {
        // No lvContent and a visible button mean the home is showing, not a list left over from
        // the previous step.
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.lvContent) == null && AppDriver.byText(screen(main), button) != null);
        AppDriver.leaveWhileLoading(main, () -> AppDriver.tap(screen(main), button));
        AppDriver.waitUntil(() -> {
            ListView lv = screen(main).findViewById(R.id.lvContent);
            // A "da te" text means the distances have been computed, not just the names loaded.
            return lv != null && lv.isShown() && lv.getChildCount() > 0 && AppDriver.texts(lv).toString().contains("da te");
        });
        return screen(main).findViewById(R.id.lvContent);
    }
}
