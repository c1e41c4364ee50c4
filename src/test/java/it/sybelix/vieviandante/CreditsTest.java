package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.App;

/**
 * Credits (not linked from the home): the static page of the app's assets with its titles, image,
 * markdown text and a button that opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    @Test
    public void creditsPageFromAssets() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeCreditsFragment());
        // Both conditions are needed because the text and the image can arrive separately, and the
        // checks below read each of them.
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Mappe") != null
                && ((ImageView) root.findViewById(R.id.imgMain)).getDrawable() != null);

        // Positions in this list matter: index 1 is the page title, index 2 the markdown body, and
        // the last entry the link button's label.
        List<String> shown = AppDriver.texts(root);
        assertEquals("Vie Viandante", shown.get(1));
        assertEquals("Licenza dei dati OpenStreetMap", shown.get(shown.size() - 1));
        // markdown: **a piedi** is bold, without its marks
        TextView md = (TextView) AppDriver.byText(root, shown.get(2));
        Spanned text = (Spanned) md.getText();
        assertFalse(text.toString().contains("**"));
        int at = text.toString().indexOf("a piedi");
        // Only spans covering the first character of the phrase are fetched, so a bold span
        // elsewhere in the text would not pass.
        StyleSpan[] bold = text.getSpans(at, at + 1, StyleSpan.class);
        assertTrue(bold.length > 0 && bold[0].getStyle() == Typeface.BOLD);

        AppDriver.tap(root, "Licenza dei dati OpenStreetMap");
        // Robolectric records the intents the activity starts instead of launching them; this
        // takes the one the tap fired.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.openstreetmap.org/copyright", web.getDataString());
    }
}
