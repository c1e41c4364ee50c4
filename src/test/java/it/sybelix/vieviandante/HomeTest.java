/*
 * Launches the app and matches each home label with the icon resource drawn beside it. It then
 * waits for the banner and taps it three times, advancing the main looper by one banner delay
 * between taps, to see its link cycle.
 */
package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.grlib.GPInterface;

/** Job: the home's buttons with their labels and icons, and its banner rotating and opening its link. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void buttonsShowTheirIconsAndBannerRotatesThroughItsLinks() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        // Labels and icons are parallel arrays: icon i belongs to label i.
        String[] labels = {"Mappa", "Itinerari", "Viaggi", "Cosa vedere", "Dormire", "Eventi", "Servizi", "Info", "Cerca"};
        int[] icons = {R.drawable.ic_map, R.drawable.ic_tracks, R.drawable.ic_viaggi, R.drawable.ic_pois,
                R.drawable.ic_accs, R.drawable.ic_eventi, R.drawable.ic_service, R.drawable.ic_info, R.drawable.ic_search};
        for (int i = 0; i < labels.length; i++) {
            // The icon is looked up in the label's parent, the row that holds both.
            ImageView icon = ((View) AppDriver.byText(root, labels[i]).getParent()).findViewById(R.id.imgIcon);
            // The label is the failure message, so a mismatch names its button.
            assertEquals(labels[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        ImageView banner = main.findViewById(R.id.imgBanner);
        AppDriver.waitUntil(() -> banner.getDrawable() != null);
        String base = GPInterface.getMainDomain();
        // The sequence viaggi, eventi, viaggi shows the banner showing two links in turn and
        // wrapping back to the first.
        for (String page : new String[]{"viaggi", "eventi", "viaggi"}) {
            banner.performClick();
            assertEquals(base + page, shadowOf(main).getNextStartedActivity().getDataString());
            // Advancing the clock by BANNER_DELAY brings on the next banner before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.BANNER_DELAY));
        }
    }
}
