package it.sybelix.vieviandante;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.SplashActivitySkel;
import it.drabevan.sybelix.grlib.model.MBase;

/** Drives the app as a user would: start from the launcher, wait for screens, read and tap views. */
public class AppDriver {

    /** The splash of the last launch. */
    public static SplashActivitySkel splash;

    /** Launcher to home: answers the permission dialogs as a user granting them, follows the splash. */
    public static MainActivitySkel launch() {
        ActivityController<SplashActivitySkel> ctl = Robolectric.buildActivity(SplashActivitySkel.class).setup();
        splash = ctl.get();
        Dialog pre = ShadowDialog.getLatestDialog();
        assertNotNull("permission explanation", pre);
        ((AlertDialog) pre).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // the system dialog, started by the request, covers the splash while it asks, as on a device
        shadowOf(splash).getNextStartedActivity();
        ctl.pause();
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
        ctl.resume();
        return Robolectric.buildActivity(MainActivitySkel.class, started(splash)).setup().get();
    }

    /** Opens a screen and, while it loads (its requests held back meanwhile), the user leaves the app a moment and comes back. */
    public static void leaveWhileLoading(MainActivitySkel main, Runnable open) {
        ProxySelector proxies = ProxySelector.getDefault();
        CountDownLatch back = new CountDownLatch(1);
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                try { back.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return proxies.select(uri);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            open.run();
            waitUntil(() -> screen(main).findViewById(R.id.prgBar) != null && screen(main).findViewById(R.id.prgBar).isShown());
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        } finally {
            ProxySelector.setDefault(proxies);
            back.countDown();
        }
    }

    /** Waits for the next activity the given one starts. */
    public static Intent started(Activity act) {
        Intent[] i = new Intent[1];
        waitUntil(() -> (i[0] = shadowOf(act).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Grants location (and camera) and feeds a GPS fix stamped with the clock's times, as a device does. */
    public static void grantLocation(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Runs the main looper, as the device would, until the condition holds (background work is real). */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, v -> { if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString()); return false; });
        return out;
    }

    /** The first shown view under root whose text is the given one. */
    public static View byText(View root, String text) {
        View[] found = new View[1];
        collect(root, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (found[0] = v) != null);
        return found[0];
    }

    /** Taps the clickable view that holds the given text. */
    public static void tap(View root, String text) {
        View v = byText(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The fragment on show in the main activity, once the main looper has run. */
    public static Fragment shown(MainActivitySkel main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(FragmentHelpers.FRAGMENT_PLACEHOLDER);
    }

    /** The view of the fragment on show. */
    public static View screen(MainActivitySkel main) {
        return shown(main).getView();
    }

    /** Steps back the given times, letting each step run. */
    public static void back(MainActivitySkel main, int times) {
        for (int i = 0; i < times; i++) { main.onBackPressed(); waitUntil(() -> true); }
    }

    /** The names of the list's items, in the list's order. */
    public static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((MBase) lv.getAdapter().getItem(i)).name);
        return out;
    }

    /** Waits for the list on show, then taps its item of the given name. */
    public static void tapItem(MainActivitySkel main, String name) {
        waitUntil(() -> screen(main).findViewById(R.id.lvContent) != null && ((ListView) screen(main).findViewById(R.id.lvContent)).getAdapter() != null);
        ListView lv = screen(main).findViewById(R.id.lvContent);
        lv.performItemClick(null, names(lv).indexOf(name), 0);
    }

    /** The ListView row that shows the text. */
    public static View row(View root, String text) {
        View v = byText(root, text);
        assertNotNull("no row shows " + text, v);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the list row that shows the text, as a finger on a ListView row does. */
    public static void tapRow(View root, String text) {
        View v = row(root, text);
        ListView lv = (ListView) v.getParent();
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
    }

    /** The labels (txtLabel) of the box's rows; none while the box is not visible. */
    public static List<String> labels(ViewGroup box) {
        List<String> out = new ArrayList<>();
        if (box.getVisibility() == View.VISIBLE)
            for (int i = 0; i < box.getChildCount(); i++)
                out.add(((TextView) box.getChildAt(i).findViewById(R.id.txtLabel)).getText().toString());
        return out;
    }

    /** The first MapView (Mapbox stand-in) under root, or null. */
    public static MapView mapView(View root) {
        View[] found = new View[1];
        collect(root, v -> v instanceof MapView && (found[0] = v) != null);
        return (MapView) found[0];
    }

    /** The map of the first MapView under root, or null (the stand-in answers at once). */
    public static MapboxMap map(View root) {
        MapboxMap[] map = new MapboxMap[1];
        if (mapView(root) != null) mapView(root).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The first annotation manager of the type on the map under root. */
    public static <T> T manager(View root, Class<T> type) {
        return type.cast(map(root).getAnnotationManagers().stream().filter(type::isInstance).findFirst().get());
    }

    /** What the map's managers of the given type (AnnotationManager for all) have placed. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> placed(MapboxMap map, Class<?> manager) {
        List<T> out = new ArrayList<>();
        for (Object m : map.getAnnotationManagers())
            for (int i = 0; manager.isInstance(m) && i < ((AnnotationManager<?, ?>) m).getAnnotations().size(); i++)
                out.add((T) ((AnnotationManager<?, ?>) m).getAnnotations().valueAt(i));
        return out;
    }

    /** The names of the map's symbols; "start <latitude>" for one without data. */
    public static List<String> symbolNames(MapboxMap map) {
        List<String> out = new ArrayList<>();
        for (Symbol s : AppDriver.<Symbol>placed(map, SymbolManager.class))
            out.add(s.getData() != null ? s.getData().getAsJsonObject().get("name").getAsString() : "start " + s.getLatLng().getLatitude());
        return out;
    }

    /** The map's symbol of the given name. */
    public static Symbol symbol(MapboxMap map, String name) {
        return AppDriver.<Symbol>placed(map, SymbolManager.class).get(symbolNames(map).indexOf(name));
    }

    private interface Visit { boolean on(View v); }

    private static boolean collect(View v, Visit visit) {
        if (visit.on(v)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (collect(((ViewGroup) v).getChildAt(i), visit)) return true;
        return false;
    }

    public static void screenshot(Activity act, File png) throws Exception {
        View root = act.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
