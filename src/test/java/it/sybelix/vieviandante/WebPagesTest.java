package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.back;
import static it.sybelix.vieviandante.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.sybelix.vieviandante.fragments.HomeFragment;

/**
 * Job: the INFO, viaggi and eventi pages in the in-app browser; back steps through the pages
 * followed, then returns home. The WebView does not load pages here: the test does what a page
 * would, asking the client about each link and pushing the pages loaded to the history.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void pagesOpenInAppAndBackStepsThroughHistoryThenHome() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        String base = GPInterface.getMainDomain();
        for (String[] button : new String[][]{{"Viaggi", "viaggi"}, {"Eventi", "eventi"}}) {
            AppDriver.tap(root, button[0]);
            assertEquals(base + button[1], shadowOf(page(main)).getLastLoadedUrl());
            back(main, 1);
            assertTrue(shown(main) instanceof HomeFragment);
        }

        AppDriver.tap(root, "Info");
        WebView web = page(main);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(base + "info-app", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(base + "info-app");
        // the info page links viaggi: the in-app browser keeps it
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, base + "viaggi"));
        shadow.pushEntryToHistory(base + "viaggi");

        back(main, 1);
        assertEquals(web, page(main));
        assertEquals(base + "info-app", web.getUrl());
        back(main, 1);
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(AppDriver.texts(root).contains("Info"));
    }

    private static WebView page(MainActivitySkel main) {
        return (WebView) AppDriver.screen(main);
    }
}
