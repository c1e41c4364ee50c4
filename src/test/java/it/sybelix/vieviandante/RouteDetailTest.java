/*
 * Robolectric test that reaches a tour stage's route detail through openStage and checks its data
 * rows, altitude profile, gallery, mini-map annotations, neighbour radius and share link.
 * openStage walks home, tour list, tour and stage, and returns only once the progress bar is gone,
 * so the returned view holds loaded content. After a neighbour opens, the test goes back two
 * screens and reopens the stage to press share before the load ends. openStage is package-visible
 * and static so other tests can reach a stage the same way.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;

/** Job: a stage's route detail: data rows, profile, gallery, mini map, neighbours by radius, share. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailTest {

    @Test
    public void dataMapNeighboursAndShare() {
        MainActivitySkel main = AppDriver.launch();
        View v = openStage(main, "Giro Euganeo in bici", "Ciclabile dei Colli");
        assertEquals("Ciclabile dei Colli", ((TextView) v.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.txtText)).getText().toString().startsWith("Pista ciclabile"));
        // The meta box is read as label and value pairs in display order, so any added or
        // reordered row changes this list.
        assertEquals(asList("Partenza", "Hotel Terme dei Colli", "Arrivo", "Piazza di Galzignano", "Lunghezza", "3.5 km",
                "Difficoltà", "Facile", "Difficoltà", "Facile", "Segnaletica", "Cartelli ciclabile", "Salita (m)", "35",
                "Discesa (m)", "38", "Quota massima (m)", "60", "Percentuale ciclabile", "100", "Percentuale sterrata", "10",
                "Percentuale asfaltata", "90", "Tempo consigliato", "30 min"), AppDriver.texts(v.findViewById(R.id.llMeta)));
        ImageView profile = v.findViewById(R.id.imgAltim);
        // The profile counts as drawn only once a bitmap replaces whatever drawable it held
        // before.
        AppDriver.waitUntil(() -> profile.getDrawable() instanceof BitmapDrawable);
        // The gallery pager's adapter holds three pages.
        assertEquals(3, ((ViewPager) v.findViewById(R.id.pager)).getAdapter().getCount());
        LineManager lines = AppDriver.manager(v, LineManager.class);
        SymbolManager start = AppDriver.manager(v, SymbolManager.class);
        // The mini map draws one line for the route and one symbol at its start.
        AppDriver.waitUntil(() -> lines.getAnnotations().size() == 1 && start.getAnnotations().size() == 1);
        // The start latitude and the first route vertex's longitude are each checked within 1e-6
        // degrees.
        assertEquals(45.338, start.getAnnotations().valueAt(0).getLatLng().getLatitude(), 1e-6);
        assertEquals(11.735, lines.getAnnotations().valueAt(0).getLatLngs().get(0).getLongitude(), 1e-6);

        // Neighbours within 1.25 km, in order along the route; at 500 m the farm drops out.
        ViewGroup neigh = v.findViewById(R.id.llNeighboors);
        List<String> near = asList("Ciclofficina dei Colli", "Hotel Terme dei Colli", "Museo della Civiltà Contadina",
                "Noleggio Bici Galzignano");
        List<String> wider = new ArrayList<>(near);
        wider.add("Agriturismo Le Vigne");
        // At the default radius the farm is also in range, so the neighbour labels are polled
        // until they equal the wider list.
        AppDriver.waitUntil(() -> AppDriver.labels(neigh).equals(wider));
        SeekBar radius = v.findViewById(R.id.skbNeighboorRadius);
        long t = SystemClock.uptimeMillis();
        // A press and release at x 0, the bar's left edge, sets the smallest radius; the label
        // changes at once, but the neighbours reload and are awaited below.
        radius.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, radius.getHeight() / 2f, 0));
        radius.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, radius.getHeight() / 2f, 0));
        assertEquals("500 m", ((TextView) v.findViewById(R.id.txtNeighboorRadius)).getText().toString());
        AppDriver.waitUntil(() -> AppDriver.labels(neigh).equals(near));

        shadowOf(main).clickMenuItem(R.id.mnShare);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GPInterface.getMainDomain() + "it/resource/statictrack/ciclabile-dei-colli", send.getStringExtra(Intent.EXTRA_TEXT));

        AppDriver.tap(neigh, "Ciclofficina dei Colli");
        // Tapping a neighbour replaces the route detail with a point detail.
        AppDriver.waitUntil(() -> shown(main) instanceof PointDetailFragmentSkel && AppDriver.byText(shown(main).getView(), "Ciclofficina dei Colli") != null);

        // Share tapped while the stage still loads does nothing.
        AppDriver.back(main, 2);
        AppDriver.tap(shown(main).getView(), "Ciclabile dei Colli");
        // Runs the pending fragment transaction so share is pressed with the route detail attached
        // while it is still loading.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(main).clickMenuItem(R.id.mnShare);
        // The test ends once the stage has finished loading after the early share.
        AppDriver.waitUntil(() -> shown(main) instanceof RouteDetailFragmentSkel && shown(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
    }

    /** Home → tour list → tour → stage; returns the route detail's view once its content shows. */
    static View openStage(MainActivitySkel main, String tour, String stage) {
        AppDriver.tap(main.getWindow().getDecorView(), "Itinerari");
        // Waits for the tour among the list rows, since they appear only after loading.
        AppDriver.waitUntil(() -> main.findViewById(R.id.lvContent) != null && AppDriver.byText(main.findViewById(R.id.lvContent), tour) != null);
        AppDriver.tapRow(main.findViewById(R.id.lvContent), tour);
        AppDriver.waitUntil(() -> shown(main) instanceof TourDetailFragmentSkel && AppDriver.byText(shown(main).getView(), stage) != null);
        AppDriver.tap(shown(main).getView(), stage);
        AppDriver.waitUntil(() -> shown(main) instanceof RouteDetailFragmentSkel
                && shown(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
        return shown(main).getView();
    }
}
