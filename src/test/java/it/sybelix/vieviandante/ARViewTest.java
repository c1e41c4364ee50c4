/*
 * Drives the AR flow from the global map. Without a location fix the AR button only shows a toast.
 * With a fix but the camera denied, it requests camera and fine location and starts the permission
 * activity. Once the camera is granted, it starts ARActivitySkel, which the test builds from that
 * intent. The test then reads the activity's private point lists and radar by reflection, checks
 * the two points and the radar range, taps a point twice to select it and open its detail page,
 * and presses back twice to leave.
 */
package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.appunta.android.point.Point;
import com.appunta.android.ui.RadarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import it.drabevan.sybelix.chskel.ARActivitySkel;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.PageActivitySkel;
import it.drabevan.sybelix.chskel.components.ARPoint;
import it.drabevan.sybelix.grlib.model.MBase;

/** AR view from the global map: permissions, the AR category's points around the user, radar, tap to detail, back. */
@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

    @Test
    public void arView() throws Exception {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.tap(main.getWindow().getDecorView(), "Mappa");
        AppDriver.waitUntil(() -> main.findViewById(R.id.btAR) != null);
        if (ShadowDialog.getLatestDialog().isShowing())   // the disclaimer, once per process
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.btAR).performClick();
        // No fix has been fed yet, so the button refuses with this toast instead of starting
        // anything.
        assertEquals(main.getString(R.string.ar_location_not_available), ShadowToast.getTextOfLatestToast());

        // 556 m south of the Terrazza del Monte Rua, looking north; the camera is not yet allowed
        AppDriver.grantLocation(45.3155, 11.7025);
        // grantLocation also grants the camera, so it must be denied again here to reach the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btAR).performClick();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        // the system's permission dialog starts, not the AR view
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // With the camera granted, the same click now goes straight to the AR activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btAR).performClick();
        Intent toAR = shadowOf(main).getNextStartedActivity();
        assertEquals(ARActivitySkel.class.getName(), toAR.getComponent().getClassName());
        // setup takes the activity to resumed, which starts its point loading before the lists are
        // read.
        ARActivitySkel ar = Robolectric.buildActivity(ARActivitySkel.class, toAR).setup().get();

        List<Point> points = field(ar, "arPoints"), radar = field(ar, "radarPoints");
        // Points load in the background, so the lists are polled until each holds two entries.
        AppDriver.waitUntil(() -> points.size() == 2 && radar.size() == 2);
        ARPoint terrazza = null;
        for (Point p : points) {
            String name = ((MBase) ((ARPoint) p).getRelatedObject()).name;
            assertTrue(name, name.equals("Belvedere del Monte Venda") || name.equals("Terrazza del Monte Rua"));
            if (name.startsWith("Terrazza")) terrazza = (ARPoint) p;
        }
        float[] metres = new float[1];
        // The expected distance uses the same platform formula between user and terrace, so a 1 m
        // tolerance covers rounding.
        Location.distanceBetween(45.3155, 11.7025, 45.3205, 11.7025, metres);
        assertEquals(metres[0], terrazza.getDistance(), 1);
        double farthest = Math.max(radar.get(0).getDistance(), radar.get(1).getDistance());
        RadarView rd = field(ar, "rdView");
        // The range must exceed the farthest point but stay under twice its distance: for a
        // farthest point at 1200 m, a range of 1500 m passes.
        assertTrue(farthest > 1000 && rd.getMaxDistance() > farthest && rd.getMaxDistance() < 2 * farthest);

        // first tap selects, the second opens the point's detail
        View eye = field(ar, "eyView");
        tapPoint(eye, terrazza);
        assertTrue(terrazza.isSelected());
        // peek leaves the queue as it is; String.valueOf turns no intent into the text null, which
        // also passes.
        assertFalse(String.valueOf(shadowOf(ar).peekNextStartedActivity()).contains("PageActivitySkel"));
        tapPoint(eye, terrazza);
        Intent toPage = shadowOf(ar).getNextStartedActivity();
        assertEquals(PageActivitySkel.class.getName(), toPage.getComponent().getClassName());
        PageActivitySkel page = Robolectric.buildActivity(PageActivitySkel.class, toPage).setup().get();
        // The detail fills in after loading, so the test waits for the point's name.
        AppDriver.waitUntil(() -> AppDriver.byText(page.getWindow().getDecorView(), "Terrazza del Monte Rua") != null);

        ar.onBackPressed();
        // A first back press only warns and keeps the activity running.
        assertFalse(ar.isFinishing());
        assertEquals(ar.getString(R.string.ar_press_back_again), ShadowToast.getTextOfLatestToast());
        ar.onBackPressed();
        assertTrue(ar.isFinishing());
    }

    /** Draws the view, then taps just above the point's anchor, where its marker lies. */
    private static void tapPoint(View eye, Point p) {
        // Drawing into an offscreen bitmap places each point on screen, giving the x and y that
        // are checked next.
        eye.draw(new Canvas(Bitmap.createBitmap(eye.getWidth(), eye.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(p.getX() > 0 && p.getX() < eye.getWidth() && p.getY() > 0 && p.getY() < eye.getHeight());
        long t = SystemClock.uptimeMillis();
        // Both events fall five pixels above the anchor and 50 ms apart, a short press at one
        // spot.
        eye.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY() - 5, 0));
        eye.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.getX(), p.getY() - 5, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(ARActivitySkel ar, String name) throws Exception {
        // getDeclaredField finds only fields that ARActivitySkel itself declares; setAccessible
        // opens the private one.
        Field f = ARActivitySkel.class.getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong type fails only where the caller uses the value.
        return (T) f.get(ar);
    }
}
