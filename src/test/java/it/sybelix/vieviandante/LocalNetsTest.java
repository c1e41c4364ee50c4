/*
 * Pushes the local network list fragment, opens the second network and checks the buttons shown
 * for it. Each content button is tapped in turn to find this network's item and not one belonging
 * to the first network. The map gets the same check through its annotation data, and Info must
 * load an https page on a local server.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mapbox.mapboxsdk.plugins.annotation.Annotation;
import com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.App;

/**
 * Local networks (not linked from the home): the list from the main endpoint, a network's detail
 * with the buttons its app metas enable, each opening that network's own content over https.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNetsTest {

    @Test
    public void listDetailAndContentOfANetwork() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.leaveWhileLoading(main, () -> FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeLocalNetListFragment(main)));
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Colli Euganei Est") != null);
        // The exact list is the header and the two networks, in this order.
        assertEquals(Arrays.asList("Reti di cammini", "Colli Euganei Ovest", "Colli Euganei Est"), AppDriver.texts(root));

        ListView lv = main.findViewById(R.id.lvContent);
        // Position 1 is the second row, Colli Euganei Est, as the next list of texts confirms.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Info") != null);
        assertEquals(Arrays.asList("Reti di cammini", "Colli Euganei Est", "Mappa", "Tour", "Percorsi", "Dormire",
                "Cosa vedere", "Servizi", "Info"), AppDriver.texts(root));

        // each list holds this network's items (from its https address with its token), not the other's
        String[][] opens = {{"Tour", "Giro Euganeo in bici", "Cammino dei Colli"}, {"Percorsi", "Anello di Torreglia", null},
                {"Dormire", "Hotel Terme dei Colli", "Agriturismo Monte Rua"},
                {"Cosa vedere", "Chiesa di San Giorgio", "Museo Geologico del Venda"},
                {"Servizi", "Ciclofficina dei Colli", "Noleggio Bici Teolo"}};
        // Each row holds a button label, an item of this network to wait for, and an item that
        // must be absent, or null when there is none to check.
        for (String[] o : opens) {
            AppDriver.tap(root, o[0]);
            AppDriver.waitUntil(() -> AppDriver.byText(root, o[1]) != null);
            if (o[2] != null)
                assertNull(o[2], AppDriver.byText(root, o[2]));
            // Going back waits for the detail's Info label, so the next tap lands on the detail.
            back(main, root);
        }

        AppDriver.tap(root, "Mappa");
        // The builder collects the data from every poll, so the later absence check covers all of
        // them.
        StringBuilder placed = new StringBuilder();
        AppDriver.waitUntil(() -> placed.append(mapData(root)).indexOf("Giro Euganeo in bici") >= 0);
        assertTrue(placed.indexOf("Cammino dei Colli") < 0);
        back(main, root);

        AppDriver.tap(root, "Info");
        AppDriver.waitUntil(() -> screen(main) instanceof WebView);
        String url = shadowOf((WebView) screen(main)).getLastLoadedUrl();
        // Any port is accepted; only the https scheme, the local host and the path are fixed.
        assertTrue(url, url.matches("https://localhost:\\d+/info-app"));
    }

    private static void back(MainActivitySkel main, View root) {
        main.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Info") != null);
    }

    /** The data of every annotation placed on the map shown under root. */
    private static String mapData(View root) {
        StringBuilder out = new StringBuilder();
        // While no map is shown no annotations are read, and the result is an empty string.
        if (AppDriver.map(root) != null)
            for (Annotation a : AppDriver.<Annotation>placed(AppDriver.map(root), AnnotationManager.class))
                out.append(a.getData());
        return out.toString();
    }
}
