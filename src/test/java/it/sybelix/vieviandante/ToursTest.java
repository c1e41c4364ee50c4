/*
 * Drives the tour screens of the launched app end to end in one test: it opens Itinerari, waits
 * for the two tours and their covers, and checks each row's activity icon. It then switches the
 * bike and foot filters, opens one tour and checks its title, text, gallery, mini-map lines and
 * stage labels. The rest covers share, an offline stage tap, opening a stage, and the list sort
 * rule. Loading is asynchronous throughout, so every check that depends on loaded data sits behind
 * AppDriver.waitUntil rather than being asserted at once.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourListFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRConfig;
import it.drabevan.sybelix.grlib.model.MTour;

import java.util.ArrayList;
import java.util.List;

/** Job: the tour list with its foot and bike filters, a tour's detail (map, gallery, stages), share. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    /**
     * One sequential scenario: each step relies on the screen left by the one before, so moving a
     * block changes what the following assertions see.
     */
    @Test
    public void listFiltersDetailShareAndStage() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, "Itinerari");
        // The list fragment is attached asynchronously after the tap, so findViewById would give
        // null before this wait.
        AppDriver.waitUntil(() -> main.findViewById(R.id.lvContent) != null);
        ListView lv = main.findViewById(R.id.lvContent);
        // The check is on equality, so the list must show exactly these two tours, in this order,
        // with no extra rows.
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Cammino dei Colli", "Giro Euganeo in bici")));
        ImageView cover = AppDriver.row(lv, "Cammino dei Colli").findViewById(R.id.imgBg);
        // Waits until the row's image holds a bitmap, that is, until the cover has actually
        // loaded.
        AppDriver.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_f_piedi, iconOf(lv, "Cammino dei Colli"));
        assertEquals(R.drawable.ic_f_bici, iconOf(lv, "Giro Euganeo in bici"));

        // Bike shows only the bike tour; the foot click that follows must then show only the foot
        // tour, which proves the filters replace each other rather than add up.
        main.findViewById(R.id.btFiltBike).performClick();
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Giro Euganeo in bici")));
        main.findViewById(R.id.btFiltFoot).performClick();
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Cammino dei Colli")));

        AppDriver.tapRow(lv, "Cammino dei Colli");
        // Share tapped while the tour still loads does nothing.
        main.getSupportFragmentManager().executePendingTransactions();
        // If this early click did start an activity, getNextStartedActivity after the second share
        // would return that one first.
        shadowOf(main).clickMenuItem(R.id.mnShare);
        // The detail counts as loaded only when it is the shown fragment and its progress bar is
        // GONE; the type check alone passes while data still loads.
        AppDriver.waitUntil(() -> shown(main) instanceof TourDetailFragmentSkel
                && shown(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
        View detail = shown(main).getView();
        assertEquals("Cammino dei Colli", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtText)).getText().toString().startsWith("Due tappe a piedi"));
        // The gallery pager is expected to hold exactly one page.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        // The mini map draws the tour's path: its two stages, from Teolo.
        LineManager lines = AppDriver.manager(detail, LineManager.class);
        // Lines are added once the map is ready: one Line per stage, so two for this tour.
        AppDriver.waitUntil(() -> lines.getAnnotations().size() == 2);
        // valueAt(0) takes the entry at index 0 of the annotation map; its first point must start
        // at latitude 45.348.
        Line first = lines.getAnnotations().valueAt(0);
        assertEquals(45.348, first.getLatLngs().get(0).getLatitude(), 1e-6);
        assertEquals(asList("Salita al Monte Venda", "Sentiero del Monte Rua"), AppDriver.labels(detail.findViewById(R.id.llTracks)));

        shadowOf(main).clickMenuItem(R.id.mnShare);
        // The share starts a chooser; the ACTION_SEND intent sits inside it as EXTRA_INTENT, and
        // its text is the main domain plus "it/resource/tour/" plus the slug.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GPInterface.getMainDomain() + "it/resource/tour/cammino-dei-colli", send.getStringExtra(Intent.EXTRA_TEXT));

        // Offline, a stage not stored on the device does not open.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver.tap(detail, "Salita al Monte Venda");
        assertEquals(main.getString(R.string.offline_track_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof TourDetailFragmentSkel);
        // Restores connectivity; without it the next tap on the stage would give the same toast.
        shadowOf(cm).setActiveNetworkInfo(online);

        AppDriver.tap(detail, "Salita al Monte Venda");
        AppDriver.waitUntil(() -> shown(main) instanceof RouteDetailFragmentSkel
                && shown(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
        assertEquals("Salita al Monte Venda", ((TextView) shown(main).getView().findViewById(R.id.txtTitle)).getText().toString());

        // A tour without a category sorts after the foot tours, whichever comes first.
        List<MTour> tours = new ArrayList<>(asList(new MTour("1", "z", "Z", "", GRConfig.TOUR_FOOT_CAT_FILTER), new MTour("2", "a", "A", "", "")));
        // The anonymous subclass calls mySortItems from its initializer, sorting the list in place
        // without attaching a fragment. "A" would come first by name, so "Z" staying at index 0
        // shows the category decides the order.
        new TourListFragmentSkel() {{ mySortItems(tours); }};
        assertEquals("Z", tours.get(0).name);
    }

    /**
     * Reads the resource id the row's left icon drawable was created from, through its Robolectric
     * shadow, so R.drawable values can be compared.
     */
    private static int iconOf(ListView lv, String name) {
        return shadowOf(((ImageView) AppDriver.row(lv, name).findViewById(R.id.imgLeft)).getDrawable()).getCreatedFromResId();
    }
}
