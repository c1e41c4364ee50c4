/*
 * Checks that LocalStorage keeps its offline-install flags apart for each data kind and for each
 * local net, with null as one of the net keys. It also checks that track and tour flags are keyed
 * by id and net, and that the downloading marker follows what was last set. The flags persist
 * across calls within the single test, so each assertion depends on the set calls made before it.
 */
package it.drabevan.sybelix.chskel.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.drabevan.sybelix.grlib.GRInterface.GRResourceType;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.lites.MTourLite;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    @Test
    public void installedFlagsAreKeptPerKindAndPerLocalNet() {
        MComprensorio est = new MComprensorio("62", "Colli Euganei Est", "", "", "https://localhost/");
        LocalStorage.setInstalledServices(true, null);
        // POIs are set for est alone, so the next checks can show the flag does not carry over to
        // the null net or to other kinds.
        LocalStorage.setInstalledPOIs(true, est);
        assertTrue(LocalStorage.areServicesOffline(null) && LocalStorage.arePOIsOffline(est));
        assertFalse(LocalStorage.arePOIsOffline(null) || LocalStorage.areAccomodationsOffline(null) || LocalStorage.areServicesOffline(est));
        // Clearing with false must turn the flag back off, not just leave the earlier true in
        // place.
        LocalStorage.setInstalledServices(false, null);
        assertFalse(LocalStorage.areServicesOffline(null));

        MBase track = new MBase("401", "salita", "Salita al Monte Venda", new MCategory(GRResourceType.TRACK, "41", "Piedi", "piedi", ""), null);
        LocalStorage.setInstalledTrack(track, null);
        LocalStorage.setInstalledTour(new MTourLite("501", "cammino", "Cammino dei Colli", "", "tour-byfoot"), null);
        assertTrue(LocalStorage.isTrackOffline("401", null) && LocalStorage.isTourOffline("501", null));
        assertFalse(LocalStorage.isTrackOffline("402", null) || LocalStorage.isTrackOffline("401", est) || LocalStorage.isTourOffline("501", est));

        // A name sets the marker and null clears it.
        LocalStorage.setSomethingDownloading("pois");
        assertTrue(LocalStorage.isSomethingDownloading());
        LocalStorage.setSomethingDownloading(null);
        assertFalse(LocalStorage.isSomethingDownloading());
    }
}
