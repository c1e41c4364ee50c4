/*
 * Opens the Info screen, whose view is a WebView, and takes the WebViewClient that the shadow
 * records. It then asks shouldOverrideUrlLoading about each kind of link. A true answer must come
 * with exactly one started intent whose action fits the scheme and whose data is the link itself.
 * False answers must start nothing. The AppConfig override list is static, so the test swaps in
 * its own list and restores the old one in finally.
 */
package it.drabevan.sybelix.chskel.fragments.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.grlib.GPInterface;
import it.sybelix.vieviandante.AppDriver;

/** The in-app browser's rules for links that leave the app (mail, phone, YouTube, site forms, overrides). */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserFragmentSkelTest {

    @Test
    public void mailTelYoutubeFormAndOverrideLinksLeaveTheApp() {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.tap(main.getWindow().getDecorView(), "Info");
        WebView web = (WebView) AppDriver.screen(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Links under the main domain are built from it, so the checks hold whatever domain is
        // configured.
        String base = GPInterface.getMainDomain();
        String[] override = AppConfig.WEBVIEW_OVERRIDE;
        // A single override entry lets one path on a host leave the app while a sibling path on
        // that host stays.
        AppConfig.WEBVIEW_OVERRIDE = new String[]{"https://example.org/mappa"};
        try {
            String[][] leaving = {{"mailto:info@example.org", Intent.ACTION_SENDTO}, {"tel:+390491234567", Intent.ACTION_DIAL},
                    {"https://www.youtube.com/watch?v=abc", Intent.ACTION_VIEW}, {base + "contatti-form", Intent.ACTION_VIEW},
                    {"https://example.org/mappa", Intent.ACTION_VIEW}};
            for (String[] link : leaving) {
                // The next started activity is read right after each true answer, so each intent
                // is matched to its own link.
                assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
                Intent out = shadowOf(main).getNextStartedActivity();
                assertEquals(link[1], out.getAction());
                assertEquals(link[0], out.getDataString());
            }
            // the site's pages and other sites' pages stay in the app
            assertFalse(client.shouldOverrideUrlLoading(web, base + "eventi"));
            assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/form"));
            // Null here proves that neither in-app answer started an activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            AppConfig.WEBVIEW_OVERRIDE = override;
        }
    }
}
