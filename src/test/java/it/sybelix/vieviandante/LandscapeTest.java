/*
 * Opens a route stage, taps its first gallery page and builds the landscape activity from the
 * intent that tap started. It checks the three-image gallery, its decoded image, the hidden
 * caption, and that Up finishes the activity. The profile button is then followed the same way to
 * a landscape screen whose only text is its title.
 */
package it.sybelix.vieviandante;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.drabevan.sybelix.chskel.LandscapeActivitySkel;
import it.drabevan.sybelix.chskel.MainActivitySkel;

/** Job: a route's gallery and elevation profile, opened full screen in the landscape activity. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeTest {

    @Test
    public void galleryAndProfile() {
        MainActivitySkel main = AppDriver.launch();
        // Reaches the stage through its tour, using the helper shared with RouteDetailTest.
        View route = RouteDetailTest.openStage(main, "Cammino dei Colli", "Salita al Monte Venda");

        ((ViewPager) route.findViewById(R.id.pager)).getChildAt(0).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        String name = "Salita al Monte Venda";
        // The gallery intent carries one entry per image, here three, each naming the stage.
        assertArrayEquals(new String[]{name, name, name}, gallery.getStringArrayExtra("dids"));
        // The landscape activity is built by hand from the captured intent.
        LandscapeActivitySkel land = Robolectric.buildActivity(LandscapeActivitySkel.class, gallery).setup().get();
        assertTrue(AppDriver.texts(land.getWindow().getDecorView()).contains("Galleria"));
        ViewPager pager = land.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        ImageView first = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.imgMain);
        // Waits until the view holds a decoded bitmap.
        AppDriver.waitUntil(() -> first.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, land.findViewById(R.id.boxDidascalia).getVisibility());
        shadowOf(land).clickMenuItem(android.R.id.home);
        assertTrue(land.isFinishing());

        route.findViewById(R.id.btOpenProfile).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        // Only the end of the image path is checked, so the base location can vary.
        assertTrue(profile.getStringExtra("image").endsWith("img/profile.png"));
        land = Robolectric.buildActivity(LandscapeActivitySkel.class, profile).setup().get();
        assertEquals(asList("Profilo altimetrico"), AppDriver.texts(land.getWindow().getDecorView()));
        ImageView image = land.findViewById(R.id.imgMain);
        AppDriver.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
    }
}
