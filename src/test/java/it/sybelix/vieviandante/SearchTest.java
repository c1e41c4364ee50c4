/*
 * Robolectric tests of the search screen opened from the home: one checks matches ordered by
 * distance and by name and opens a route from the results, the other forces a refused token and
 * expects an error toast and a return home. search types the keyword, fires the search editor
 * action and returns the list, which may still be empty, so callers wait on it. rows rebuilds each
 * row through the adapter, so rows off screen are read too.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.model.MBase;
import it.sybelix.vieviandante.fragments.HomeFragment;

/** Job: search from the home; matches listed with their kind, sorted, each opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void keywordListsMatchesByDistanceOrNameAndOpensDetail() {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.grantLocation(45.3395, 11.736); // at the Ciclofficina dei Colli
        ListView list = search(main, "dei colli");
        // A non-empty distance on the first item means the distances from the granted position are
        // in, not just the matches.
        AppDriver.waitUntil(() -> list.getAdapter() != null
                && !((MBase) list.getAdapter().getItem(0)).getDistanceFormatted().isEmpty());
        // tour 501 matches too, but the app leaves tours out
        assertEquals(Arrays.asList("Ciclofficina dei Colli / Servizio", "Ciclabile dei Colli / Itinerario",
                "Hotel Terme dei Colli / Struttura ricettiva", "Museo della Civiltà Contadina / Punto di interesse",
                "Belvedere del Monte Venda / Punto di interesse", "Museo Geologico del Venda / Punto di interesse"), rows(list));

        // by name as String.compareTo orders them: upper case before lower case
        shown(main).getView().findViewById(R.id.btSort).performClick();
        assertEquals(Arrays.asList("Belvedere del Monte Venda / Punto di interesse", "Ciclabile dei Colli / Itinerario",
                "Ciclofficina dei Colli / Servizio", "Hotel Terme dei Colli / Struttura ricettiva",
                "Museo Geologico del Venda / Punto di interesse", "Museo della Civiltà Contadina / Punto di interesse"), rows(list));

        // After the name sort, position 1 is the route, so a route detail must open.
        list.performItemClick(null, 1, 1);
        // Checked without waiting: the fragment switch happens right after the tap, while its
        // content loads afterwards.
        assertTrue(shown(main) instanceof RouteDetailFragmentSkel);
        View detail = shown(main).getView();
        AppDriver.waitUntil(() -> AppDriver.byText(detail, "Ciclabile dei Colli") != null);
    }

    @Test
    public void failingSearchSaysSoAndReturnsHome() {
        MainActivitySkel main = AppDriver.launch();
        // The current token is kept so the finally block can restore it, since init changes static
        // state shared by the other tests in the same run.
        String token = GPInterface.getMainAuthentication();
        GPInterface.init(GPInterface.getMainDomain(), "bm90Omtub3du"); // a token the server refuses
        try {
            search(main, "colli");
            AppDriver.waitUntil(() -> "Impossibile caricare i dati".equals(ShadowToast.getTextOfLatestToast()));
            // After the failed load the app returns to the home fragment.
            assertTrue(shown(main) instanceof HomeFragment);
        } finally {
            GPInterface.init(GPInterface.getMainDomain(), token);
        }
    }

    private static ListView search(MainActivitySkel main, String keyword) {
        AppDriver.tap(main.getWindow().getDecorView(), "Cerca");
        View screen = shown(main).getView();
        EditText field = screen.findViewById(R.id.edSearch);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return screen.findViewById(R.id.lvContent);
    }

    /** Each row as the list draws it: name / kind (the first line under the name). */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            // Only the first line of the subtitle is kept, which is the kind; later lines such as
            // the distance are dropped.
            out.add(((TextView) row.findViewById(R.id.txtLabel)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.txtSubLabel)).getText().toString().split("\n")[0]);
        }
        return out;
    }
}
