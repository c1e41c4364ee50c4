/*
 * Robolectric tests that drive the app from launch to a point's detail screen and check what it
 * shows and which intents its buttons start. Each test begins with openDetail, which stores the
 * activity in the main field that text, started and waitDetail then read, so openDetail must run
 * before any of them. waitDetail is also reused after tapping a neighbour, because a new detail
 * replaces the old view and every lookup goes through screen(main) again rather than through a
 * saved view. Outgoing intents are compared as "action data" strings built by started.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.grlib.GPInterface;

/** Job: the point detail of each kind, opened from its list: contacts, multimedia, extra infos, neighbours, share. */
@RunWith(RobolectricTestRunner.class)
public class PointDetailTest {

    /**
     * Set by openDetail; every helper reaches the current screen through it, so it must be
     * assigned before any lookup.
     */
    private MainActivitySkel main;

    @Test
    public void poiDetail() {
        openDetail("Cosa vedere", "Museo della Civiltà Contadina");
        assertTrue(text(R.id.txtText).startsWith("Attrezzi e mestieri"));
        // Checks that the part of the description after its embedded image is not dropped.
        assertTrue("the text after the description's image stays", text(R.id.txtText).contains("Euganei. Aperto la domenica."));
        assertTrue(screen(main).findViewById(R.id.imgGlr).isShown());
        assertNull("the museum's site opens from its multimedia box", AppDriver.byText(screen(main), "Sito web"));

        AppDriver.tap(screen(main), "Chiama");
        // The call button first asks for confirmation in a dialog that shows the number; the dial
        // intent follows only the positive button.
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("+39 049 0000101"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_DIAL + " tel:+39 049 0000101", started());
        AppDriver.tap(screen(main), "Scrivi una email");
        assertEquals(Intent.ACTION_SENDTO + " mailto:museo.civilta@example.org", started());
        AppDriver.tap(screen(main), "Portami qui");
        // The coordinates appear twice, as the map centre and as the query, so the map app both
        // centres on the point and pins it.
        assertEquals(Intent.ACTION_VIEW + " geo:45.3265,11.7385?q=45.3265,11.7385", started());
        AppDriver.tap(screen(main), "Guarda il video");
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/video/museo-civilta-contadina", started());
        shadowOf(main).clickMenuItem(R.id.mnShare);
        // Share goes through a chooser, so the text to share sits in the intent carried as the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GPInterface.getMainDomain() + "it/resource/poi/museo-civilta-contadina", share.getStringExtra(Intent.EXTRA_TEXT));

        // A route among the neighbours opens; its point opened from there names the route.
        AppDriver.tap(screen(main), "Ciclabile dei Colli");
        // The route detail has no txtRelatedTrack, so its absence plus the museum's name among the
        // route's neighbours means the route screen has replaced the point.
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.txtRelatedTrack) == null && AppDriver.byText(screen(main), "Museo della Civiltà Contadina") != null);
        AppDriver.tap(screen(main), "Museo della Civiltà Contadina");
        waitDetail("Museo della Civiltà Contadina");
        // Opened from a route, the related-track box gives the route name, the point's distance
        // from the user and its distance from the route, on separate lines.
        assertEquals("Ciclabile dei Colli\nDistanza: 1.3 km\nDal percorso: 188 m", text(R.id.txtRelatedTrack));
    }

    @Test
    public void accommodationAndServiceDetail() {
        openDetail("Dormire", "Hotel Terme dei Colli");
        List<String> shown = AppDriver.texts(screen(main));
        // Rows are checked by position after the price band; if that row were missing, indexOf
        // would give -1 and the sublist would start at the top of the screen.
        int i = shown.indexOf("Fascia di prezzo: Media");
        assertEquals(List.of("Apertura: Tutto l'anno", "Servizi offerti: Piscina, deposito bici, parcheggio"), shown.subList(i + 1, i + 3));
        assertTrue(shown.get(i + 3).startsWith("Albergo con piscina"));
        assertEquals("Note: Colazione dalle 7.", shown.get(i + 4));
        AppDriver.tap(screen(main), "Sito web");
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/hotel-terme-colli", started());

        // The radius bar narrows the neighbours; a service among them opens its detail.
        assertTrue(shown.contains("Pieve di Santa Maria"));
        ((SeekBar) screen(main).findViewById(R.id.skbNeighboorRadius)).setProgress(0);
        // Progress 0, set just above, is the smallest radius, shown as 500 m; this waits for the
        // neighbour box to show again after the change reloads it.
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.llNeighboors).isShown());
        assertEquals("500 m", text(R.id.txtNeighboorRadius));
        assertNull(AppDriver.byText(screen(main), "Pieve di Santa Maria"));
        AppDriver.tap(screen(main), "Ciclofficina dei Colli");
        waitDetail("Ciclofficina dei Colli");
        shown = AppDriver.texts(screen(main));
        assertTrue(shown.contains("Apertura: 8.30-12.30, 15-19"));
        // The service has a phone number but no email or website, so only the call button appears.
        assertTrue(shown.contains("Chiama") && !shown.contains("Scrivi una email") && !shown.contains("Sito web"));
        shadowOf(main).clickMenuItem(R.id.mnShare);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GPInterface.getMainDomain() + "it/resource/service/ciclofficina-colli", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Launches the app near Torreglia, opens the home list and taps the named row; the user leaves the app a moment while it loads. */
    private void openDetail(String home, String name) {
        AppDriver.grantLocation(45.34, 11.73);
        main = AppDriver.launch();
        AppDriver.tap(screen(main), home);
        AppDriver.waitUntil(() -> AppDriver.byText(screen(main), name) != null);
        // Tapping the row inside leaveWhileLoading checks that the detail still arrives when the
        // app is sent away during the load.
        AppDriver.leaveWhileLoading(main, () -> AppDriver.tapItem(main, name));
        waitDetail(name);
    }

    /** Waits for the detail of the named point, with its neighbours. */
    private void waitDetail(String name) {
        // Both conditions matter: the title can show before the neighbours have loaded, and an
        // earlier detail's title would not match name.
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.txtTitle) != null && name.equals(text(R.id.txtTitle))
                && screen(main).findViewById(R.id.llNeighboors).isShown());
    }

    private String text(int id) {
        return ((TextView) screen(main).findViewById(id)).getText().toString();
    }

    /** The action and address of the next intent that left the app. */
    private String started() {
        Intent i = AppDriver.started(main);
        // For a dial intent this gives the dial action, a space, then "tel:" followed by the
        // number.
        return i.getAction() + " " + i.getData();
    }
}
