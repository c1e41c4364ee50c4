package it.sybelix.vieviandante;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;

/** Job: the tour list with its foot and bike filters, a tour's detail (map, gallery, stages), share. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {

    @Test
    public void listFiltersDetailShareAndStage() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        AppDriver.tap(root, "Itinerari");
        AppDriver.waitUntil(() -> main.findViewById(R.id.lvContent) != null);
        ListView lv = main.findViewById(R.id.lvContent);
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Cammino dei Colli", "Giro Euganeo in bici")));
        ImageView cover = row(lv, "Cammino dei Colli").findViewById(R.id.imgBg);
        AppDriver.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_f_piedi, iconOf(lv, "Cammino dei Colli"));
        assertEquals(R.drawable.ic_f_bici, iconOf(lv, "Giro Euganeo in bici"));

        main.findViewById(R.id.btFiltBike).performClick();
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Giro Euganeo in bici")));
        main.findViewById(R.id.btFiltFoot).performClick();
        AppDriver.waitUntil(() -> AppDriver.texts(lv).equals(asList("Cammino dei Colli")));

        View tour = row(lv, "Cammino dei Colli");
        lv.performItemClick(tour, lv.getPositionForView(tour), 0);
        AppDriver.waitUntil(() -> top(main) instanceof TourDetailFragmentSkel
                && top(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
        View detail = top(main).getView();
        assertEquals("Cammino dei Colli", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtText)).getText().toString().startsWith("Due tappe a piedi"));
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        // The mini map draws the tour's path: its two stages, from Teolo.
        LineManager lines = manager(detail, LineManager.class);
        AppDriver.waitUntil(() -> lines.getAnnotations().size() == 2);
        Line first = lines.getAnnotations().valueAt(0);
        assertEquals(45.348, first.getLatLngs().get(0).getLatitude(), 1e-6);
        assertEquals(asList("Salita al Monte Venda", "Sentiero del Monte Rua"),
                asList(text(detail.findViewById(R.id.llTracks), 0), text(detail.findViewById(R.id.llTracks), 1)));

        shadowOf(main).clickMenuItem(R.id.mnShare);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(GPInterface.getMainDomain() + "it/resource/tour/cammino-dei-colli", send.getStringExtra(Intent.EXTRA_TEXT));

        // Offline, a stage not stored on the device does not open.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver.tap(detail, "Salita al Monte Venda");
        assertEquals(main.getString(R.string.offline_track_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof TourDetailFragmentSkel);
        shadowOf(cm).setActiveNetworkInfo(online);

        AppDriver.tap(detail, "Salita al Monte Venda");
        AppDriver.waitUntil(() -> top(main) instanceof RouteDetailFragmentSkel
                && top(main).getView().findViewById(R.id.prgBar).getVisibility() == View.GONE);
        assertEquals("Salita al Monte Venda", ((TextView) top(main).getView().findViewById(R.id.txtTitle)).getText().toString());
    }

    private static Fragment top(MainActivitySkel main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    private static View row(ListView lv, String name) {
        View v = AppDriver.byText(lv, name);
        while (v.getParent() != lv) v = (View) v.getParent();
        return v;
    }

    private static int iconOf(ListView lv, String name) {
        return shadowOf(((ImageView) row(lv, name).findViewById(R.id.imgLeft)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View list, int i) {
        return ((TextView) ((ViewGroup) list).getChildAt(i).findViewById(R.id.txtLabel)).getText().toString();
    }

    private static <T> T manager(View fragmentView, Class<T> type) {
        List<Object> out = new ArrayList<>();
        ((MapView) ((ViewGroup) fragmentView.findViewById(R.id.mapPlaceholder)).getChildAt(0))
                .getMapAsync(map -> map.getAnnotationManagers().stream().filter(type::isInstance).forEach(out::add));
        return type.cast(out.get(0));
    }
}
