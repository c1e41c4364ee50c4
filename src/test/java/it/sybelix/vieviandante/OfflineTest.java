/*
 * Downloads the services category and one stage of a tour, then browses them with the network gone
 * and every connection sent to a closed port, and deletes both downloads again. A download runs by
 * building DataDownloaderService from the intent that confirm() captures and waiting for the
 * service to stop itself. Holding the cache's session lock keeps a download at its first write.
 * The first test uses this to ask for another download mid-way, and the second to cancel a
 * download from its progress notification. After each removal the test waits for the category list
 * to leave the cache.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.util.Collections;
import java.util.List;

import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.service.AbortReceiver;
import it.drabevan.sybelix.chskel.service.DataDownloaderService;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRCache;
import it.drabevan.sybelix.grlib.GRInterface.GRResourceType;

/** Offline job: download services and a tour's route, browse them with no network, delete them; cancel a download. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read by lastNotification, and by the cancel test to find the progress notification.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void downloadBrowseOfflineAndDelete() throws Exception {
        MainActivitySkel main = launch();
        View root = main.getWindow().getDecorView();
        tap(root, "Servizi");
        waitUntil(() -> byText(root, "Ciclofficina dei Colli") != null);
        ImageView bt = main.findViewById(R.id.btDownload);
        bt.performClick();
        runDownload(confirm());
        assertEquals("Scaricamento di 'Servizi' completato", lastNotification());
        assertTrue(LocalStorage.areServicesOffline(null));
        // Once the services are offline, the same button shows the delete icon.
        assertEquals(AppTheme.DRW_DEL_RES, shadowOf(bt.getDrawable()).getCreatedFromResId());

        back(main, 1);
        tap(root, "Itinerari");
        waitUntil(() -> byText(root, "Cammino dei Colli") != null);
        tapRow(root, "Cammino dei Colli");
        waitUntil(() -> byText(root, "Salita al Monte Venda") != null);
        tap(root, "Salita al Monte Venda");
        waitUntil(() -> byText(root, "Piazza di Teolo") != null && main.findViewById(R.id.btImg) != null);
        main.findViewById(R.id.btImg).performClick();
        // Confirming the stage's download returns the intent of the service the app started; the
        // test runs it by hand below.
        Intent route = confirm();
        // another download asked while the route's runs (held at its first write, as by a slow network) leaves it whole
        ServiceController<DataDownloaderService> running;
        // The service is started while this thread holds the lock, so by the rule on sessions() it
        // cannot get past its first write until the block ends.
        synchronized (sessions()) {
            running = Robolectric.buildService(DataDownloaderService.class, route).create().startCommand(0, 1);
            DataDownloaderService.forgePOIArgs(null);
        }
        // Once the lock is released, the route's download runs to its end and stops itself.
        waitUntil(() -> shadowOf(running.get()).isStoppedBySelf());
        running.destroy();
        // Downloading stage 401 also leaves its tour, 501, offline.
        assertTrue(LocalStorage.isTrackOffline("401", null) && LocalStorage.isTourOffline("501", null));
        // regionsOf counts the offline map regions whose metadata names the track.
        assertTrue(regionsOf("401") > 0);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network info and proxy selector are kept so the finally block can restore
        // them.
        ProxySelector proxies = ProxySelector.getDefault();
        try {
            // No network: the device reports none and every connection goes to a closed port.
            shadowOf(cm).setActiveNetworkInfo(null);
            // Every URI resolves to an HTTP proxy on port 1 of the loopback address, so any
            // request fails to connect.
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) { return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
                public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
            });
            // a download asked with no network stops at once
            runDownload(new Intent(app, DataDownloaderService.class).putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgePOIArgs(null)));
            back(main, 3);
            tap(root, "Dormire");
            // Accommodation was never downloaded, so opening its list is refused with this toast.
            assertEquals("Dati non disponibili offline", ShadowToast.getTextOfLatestToast());
            tap(root, "Servizi");
            waitUntil(() -> byText(root, "Ciclofficina dei Colli") != null);
            tapRow(root, "Ciclofficina dei Colli");
            // The service detail, with its Chiama button, opens from the downloaded data.
            waitUntil(() -> byText(root, "Chiama") != null);
            back(main, 2);
            tap(root, "Itinerari");
            waitUntil(() -> byText(root, "Cammino dei Colli") != null);
            // Only the downloaded tour is listed; the other tour is left out.
            assertNull(byText(root, "Giro Euganeo in bici"));
            tapRow(root, "Cammino dei Colli");
            waitUntil(() -> byText(root, "Sentiero del Monte Rua") != null);
            tap(root, "Salita al Monte Venda");
            // The stage's track lines are still drawn on its map with no network.
            waitUntil(() -> byText(root, "Piazza di Teolo") != null && placed(map(root), LineManager.class).size() > 0);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
            ProxySelector.setDefault(proxies);
        }

        back(main, 1);
        tap(root, "Salita al Monte Venda");
        waitUntil(() -> byText(root, "Piazza di Teolo") != null && main.findViewById(R.id.btImg) != null);
        ImageView item = main.findViewById(R.id.btImg);
        // The stage's button now shows the delete icon, so pressing it removes the download.
        assertEquals(AppTheme.DRW_DEL_TRACK, shadowOf(item.getDrawable()).getCreatedFromResId());
        item.performClick();
        confirm();
        assertFalse(LocalStorage.isTrackOffline("401", null));
        // Deleting the track also removes its offline map regions.
        assertEquals(0, regionsOf("401"));
        back(main, 3);
        tap(root, "Servizi");
        waitUntil(() -> byText(root, "Ciclofficina dei Colli") != null);
        // On offline services the same button now deletes them once confirmed.
        main.findViewById(R.id.btDownload).performClick();
        confirm();
        assertFalse(LocalStorage.areServicesOffline(null));
        String list = GPInterface.getCategoryListURL(GPInterface.getMainDomain(), GRResourceType.SERVICE);
        waitUntil(() -> GRCache.getFromCacheJSONArray(app, list) == null);
    }

    @Test
    public void cancelFromTheNotification() throws Exception {
        MainActivitySkel main = launch();
        View root = main.getWindow().getDecorView();
        tap(root, "Cosa vedere");
        waitUntil(() -> byText(root, "Museo della Civiltà Contadina") != null);
        main.findViewById(R.id.btDownload).performClick();
        Intent start = confirm();
        ServiceController<DataDownloaderService> service;
        // With the lock held, the download stays at its first write long enough to be cancelled.
        synchronized (sessions()) {
            service = Robolectric.buildService(DataDownloaderService.class, start).create().startCommand(0, 1);
            // The first notification is taken as the download's progress, and its first action as
            // the cancel one.
            Notification progress = shadowOf(nm).getAllNotifications().get(0);
            // AbortReceiver is an activity here, so it is built from the intent saved in the
            // action's pending intent.
            Robolectric.buildActivity(AbortReceiver.class, shadowOf(progress.actions[0].actionIntent).getSavedIntent()).setup();
            // Cancelling asks the system to stop the download service.
            assertNotNull(shadowOf(app).getNextStoppedService());
            // The service is destroyed while its write is still held.
            service.destroy();
        }
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Scaricamento di 'Punti di interesse' non riuscito", lastNotification());
        // Nothing of the points of interest stays offline, and their list must also leave the
        // cache.
        assertFalse(LocalStorage.arePOIsOffline(null));
        String list = GPInterface.getCategoryListURL(GPInterface.getMainDomain(), GRResourceType.POI);
        waitUntil(() -> GRCache.getFromCacheJSONArray(app, list) == null);
    }

    /** The cache's connection lock: holding it keeps a download at its first write, as a slow network would. */
    private static Object sessions() throws ReflectiveOperationException {
        // sessions is a private static field of SQLiteDBHelper; get(null) returns the shared lock
        // object.
        Field sessions = SQLiteDBHelper.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        return sessions.get(null);
    }

    /** Answers yes to the confirmation dialog; returns the service the app then started, if any. */
    private Intent confirm() {
        // The dialog can appear after pending work runs, so the click waits for it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        // Returns null when no service was started.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the started download service as the system would, until it stops itself. */
    private static void runDownload(Intent start) {
        // A null intent fails here with a message instead of inside buildService.
        assertNotNull("download service started", start);
        // create and then startCommand, with flags 0 and start id 1, is the order the system would
        // call them in.
        ServiceController<DataDownloaderService> c = Robolectric.buildService(DataDownloaderService.class, start).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        waitUntil(() -> true);
    }

    private String lastNotification() {
        // The first notification in the list is read, and its text is taken as the download's
        // result message.
        return shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Offline map regions made for the track. */
    private int regionsOf(String track) {
        // A one-element array lets the callback keep a count.
        int[] n = new int[1];
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] all) {
                // A region belongs to the track when its metadata, read as a string, holds a
                // TRACK_ID entry with that id.
                for (OfflineRegion r : all) if (new String(r.getMetadata()).contains("\"TRACK_ID\":\"" + track + "\"")) n[0]++;
            }
            public void onError(String error) { }
        });
        return n[0];
    }
}
