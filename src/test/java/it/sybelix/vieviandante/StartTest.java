package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.AppConfig;

/** Job: the start, from the launcher to the home with its buttons and the banner of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithButtonsAndBanner() {
        MainActivitySkel main = AppDriver.launch();
        ImageView banner = main.findViewById(R.id.imgBanner);
        // the banner has no placeholder: an image shows only once the stand-in's banner is loaded
        AppDriver.waitUntil(() -> banner.getDrawable() != null);
        assertTrue(banner.isShown());
        assertEquals(Arrays.asList("Vie Viandante", "Mappa", "Itinerari", "Cosa vedere", "Eventi", "Info",
                "Viaggi", "Dormire", "Servizi", "Cerca"), AppDriver.texts(main.getWindow().getDecorView()));
        // the permission result and the resume after the system dialog start the main activity once
        try { Thread.sleep(2 * AppConfig.SPLASH_DELAY); } catch (InterruptedException e) { throw new RuntimeException(e); }
        AppDriver.waitUntil(() -> true);
        assertNull(shadowOf(AppDriver.splash).getNextStartedActivity());
    }
}
