package it.drabevan.sybelix.chskel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.grlib.model.MBase;
import it.sybelix.vieviandante.AppDriver;

/** The detail shows only the contacts and multimedia that a point has (initMeta). */
@RunWith(RobolectricTestRunner.class)
public class PointDetailFragmentSkelTest {

    private MainActivitySkel main;

    @Test
    public void buttonsFollowWhatThePointHas() {
        main = AppDriver.launch();
        AppDriver.tap(screen(), "Cosa vedere");

        // A museum without a media url: its site opens from the multimedia button, not from "Sito web".
        open("Museo Geologico del Venda");
        List<String> shown = AppDriver.texts(screen());
        assertFalse(shown.contains("Sito web") || shown.contains("Guarda il video"));
        AppDriver.tap(screen(), "Multimedia");
        assertEquals("https://www.example.org/museo-geologico-venda", shadowOf(main).getNextStartedActivity().getDataString());
        main.onBackPressed();

        // A church with a phone only.
        open("Pieve di Santa Maria");
        assertEquals(List.of("Chiama", "Portami qui"), AppDriver.texts(screen().findViewById(R.id.boxContacts)));
        assertFalse(screen().findViewById(R.id.boxMultimedia).isShown());
    }

    /** Taps the named point in the POI list; waits for its detail. */
    private void open(String name) {
        AppDriver.waitUntil(() -> screen().findViewById(R.id.lvContent) != null && ((ListView) screen().findViewById(R.id.lvContent)).getAdapter() != null);
        ListView lv = screen().findViewById(R.id.lvContent);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MBase) lv.getAdapter().getItem(i)).name.equals(name))
                lv.performItemClick(null, i, 0);
        AppDriver.waitUntil(() -> screen().findViewById(R.id.txtTitle) != null && screen().findViewById(R.id.txtTitle).isShown()
                && name.equals(((TextView) screen().findViewById(R.id.txtTitle)).getText().toString()));
    }

    /** The view of the fragment on show. */
    private View screen() {
        return main.getSupportFragmentManager().findFragmentById(FragmentHelpers.FRAGMENT_PLACEHOLDER).getView();
    }
}
