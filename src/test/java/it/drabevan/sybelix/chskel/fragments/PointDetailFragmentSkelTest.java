package it.drabevan.sybelix.chskel.fragments;

import static it.sybelix.vieviandante.AppDriver.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.sybelix.vieviandante.AppDriver;

/** The detail shows only the contacts and multimedia that a point has (initMeta). */
@RunWith(RobolectricTestRunner.class)
public class PointDetailFragmentSkelTest {

    private MainActivitySkel main;

    @Test
    public void buttonsFollowWhatThePointHas() {
        main = AppDriver.launch();
        AppDriver.tap(screen(main), "Cosa vedere");

        // A museum without a media url: its site opens from the multimedia button, not from "Sito web".
        open("Museo Geologico del Venda");
        List<String> shown = AppDriver.texts(screen(main));
        assertFalse(shown.contains("Sito web") || shown.contains("Guarda il video"));
        AppDriver.tap(screen(main), "Multimedia");
        assertEquals("https://www.example.org/museo-geologico-venda", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();

        // A church with a phone only.
        open("Pieve di Santa Maria");
        assertEquals(List.of("Chiama", "Portami qui"), AppDriver.texts(screen(main).findViewById(R.id.boxContacts)));
        assertFalse(screen(main).findViewById(R.id.boxMultimedia).isShown());
    }

    /** Taps the named point in the POI list; waits for its detail. */
    private void open(String name) {
        AppDriver.tapItem(main, name);
        AppDriver.waitUntil(() -> screen(main).findViewById(R.id.txtTitle) != null && screen(main).findViewById(R.id.txtTitle).isShown()
                && name.equals(((TextView) screen(main).findViewById(R.id.txtTitle)).getText().toString()));
    }
}
