/*
 * Empties the disclaimer's once-per-process memory, opens the global map from the home and accepts
 * the disclaimer, then counts routes as symbols and tour stages as lines. The filter dialog is
 * driven twice, to add and then drop categories, with the symbol count checked each time. The
 * camera buttons are checked against a granted location. openAndReturn clicks an annotation,
 * follows its info window to the matching detail fragment and comes back through map(), which
 * waits for the rebuilt map so its camera can be compared with the one left.
 */
package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Annotation;
import com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.TourDetailFragmentSkel;

/** Global map from the home's "Mappa": disclaimer, tours and routes, layer filter, camera, info windows. */
@RunWith(RobolectricTestRunner.class)
public class GlobalMapTest {
    /**
     * Route names expected as symbols before the filter changes; the list's size is the first
     * symbol count.
     */
    private static final List<String> ROUTES = Arrays.asList("Anello di Torreglia", "Salita al Monte Venda",
            "Sentiero del Monte Rua", "Ciclabile dei Colli", "Salita di Arquà");

    @Test
    public void globalMap() throws Exception {
        // the first opening of a fresh process, even if an earlier test in this JVM opened the map
        Field opened = CHSkelHelper.class.getDeclaredField("firstOpenings");
        // setAccessible is needed because the field is private, and get(null) reads it as a static
        // field.
        opened.setAccessible(true);
        ((Set<?>) opened.get(null)).clear();
        MainActivitySkel main = AppDriver.launch();
        AppDriver.tap(main.getWindow().getDecorView(), "Mappa");
        AppDriver.waitUntil(() -> AppDriver.mapView(main.getWindow().getDecorView()) != null);
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        assertTrue(AppDriver.texts(disclaimer.getWindow().getDecorView()).contains(main.getString(R.string.global_map_disclaimer_message)));
        // Accepting the disclaimer lets the content be read; map(main, null) then takes whichever
        // map view is shown.
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MapboxMap map = map(main, null);
        assertEquals(ROUTES.size(), symbols(map).size());
        assertTrue(AppDriver.symbolNames(map).containsAll(ROUTES));
        assertEquals(4, lines(map).size());   // two tours of two stages

        shadowOf(main).clickMenuItem(R.id.mnFilter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Switch) filter.findViewById(R.id.swPOI)).setChecked(true);
        ((Switch) filter.findViewById(R.id.swAcc)).setChecked(true);
        ((Switch) filter.findViewById(R.id.swSrv)).setChecked(true);
        filter.findViewById(R.id.btOk).performClick();
        // Seventeen symbols are the five routes plus twelve from the three categories just
        // switched on.
        AppDriver.waitUntil(() -> symbols(map).size() == 17);
        assertTrue(AppDriver.symbolNames(map).containsAll(Arrays.asList("Belvedere del Monte Venda", "Hotel Terme dei Colli", "Ciclofficina dei Colli")));
        shadowOf(main).clickMenuItem(R.id.mnFilter);
        filter = ShadowDialog.getLatestDialog();
        // The dialog reopens with its switches as they were last confirmed.
        assertTrue(((Switch) filter.findViewById(R.id.swAcc)).isChecked());
        ((Switch) filter.findViewById(R.id.swPOI)).setChecked(false);
        filter.findViewById(R.id.btOk).performClick();
        // Dropping points of interest leaves 11, so that layer held 17 - 11 = 6 symbols and the
        // other two layers held 12 - 6 = 6.
        AppDriver.waitUntil(() -> symbols(map).size() == 11);
        assertFalse(AppDriver.symbolNames(map).contains("Belvedere del Monte Venda"));

        AppDriver.grantLocation(45.3155, 11.7025);
        main.findViewById(R.id.btCenterUser).performClick();
        // Centering on the user moves the camera target exactly to the granted location.
        assertEquals(new LatLng(45.3155, 11.7025), map.getCameraPosition().target);
        double zoom = map.getCameraPosition().zoom;
        main.findViewById(R.id.btZoomIn).performClick();
        // Zoom in adds exactly one level; the tolerance only absorbs floating-point error.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 1e-9);
        // Snapshot of the camera that each return from a detail must restore.
        CameraPosition camera = map.getCameraPosition();

        // each info window opens what it names; back returns to the map as it was left
        MapboxMap back = openAndReturn(main, map, AppDriver.symbol(map, "Salita al Monte Venda"), "Salita al Monte Venda", RouteDetailFragmentSkel.class);
        assertEquals(camera.target, back.getCameraPosition().target);
        assertEquals(camera.zoom, back.getCameraPosition().zoom, 1e-9);
        // This is an identity check: any dialog shown after the filter would now be the latest
        // one.
        assertEquals(filter, ShadowDialog.getLatestDialog());   // no disclaimer again
        // A tour's line opens the tour detail; each call returns the new map, because the earlier
        // view was replaced.
        back = openAndReturn(main, back, lines(back).get(0), "Cammino dei Colli", TourDetailFragmentSkel.class);
        // The hotel symbol is still placed only because accommodation stayed switched on in the
        // filter.
        openAndReturn(main, back, AppDriver.symbol(back, "Hotel Terme dei Colli"), "Hotel Terme dei Colli", PointDetailFragmentSkel.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static MapboxMap openAndReturn(MainActivitySkel main, MapboxMap map, Object annotation, String name, Class<?> detail) {
        MapView view = AppDriver.mapView(main.getWindow().getDecorView());
        ((AnnotationManager) map.getAnnotationManagers().get(annotation instanceof Symbol ? 1 : 0)).fireClick((Annotation) annotation);
        // The info window is read as the last child added to the map view.
        View info = view.getChildAt(view.getChildCount() - 1);
        assertEquals(name, AppDriver.texts(info).get(0));
        info.performClick();
        AppDriver.waitUntil(() -> detail.isInstance(AppDriver.shown(main)));
        main.onBackPressed();
        // Passing the current view makes map() wait for a different map view to be shown.
        return map(main, view);
    }

    /** The map shown once its content is placed (a new one when old is given). */
    private static MapboxMap map(MainActivitySkel main, MapView old) {
        // A one-element array lets the lambdas store the map they find.
        MapboxMap[] map = new MapboxMap[1];
        AppDriver.waitUntil(() -> {
            MapView v = AppDriver.mapView(main.getWindow().getDecorView());
            // This rejects the view left behind and any view not yet present or visible.
            if (v == null || v == old || !v.isShown()) return false;
            v.getMapAsync(m -> map[0] = m);
            // Two annotation managers with at least one symbol mean the content has been placed,
            // not just the map created.
            return map[0].getAnnotationManagers().size() == 2 && symbols(map[0]).size() > 0;
        });
        return map[0];
    }

    private static List<Symbol> symbols(MapboxMap map) {
        return AppDriver.placed(map, SymbolManager.class);
    }

    private static List<Line> lines(MapboxMap map) {
        return AppDriver.placed(map, LineManager.class);
    }
}
