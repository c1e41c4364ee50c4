package it.sybelix.vieviandante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.NavigatorActivitySkel;
import it.drabevan.sybelix.grlib.model.MTrack;

/** Navigator along route 402: remaining distance as the user walks, the off-track alert, no fixes after leaving. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @Test
    public void navigator() {
        MainActivitySkel main = AppDriver.launch();
        AppDriver.grantLocation(45.317, 11.679);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Uri tone = Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.distance_alert_notification);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // the route as a track of two lines that meet at its third point
        MTrack track = RouteMapTest.loadTrack(main, "402");
        List<MyLatLng> line = track.lines.remove(0);
        track.lines.add(new ArrayList<>(line.subList(0, 3)));
        track.lines.add(new ArrayList<>(line.subList(2, line.size())));
        ActivityController<NavigatorActivitySkel> ctl = Robolectric.buildActivity(NavigatorActivitySkel.class,
                NavigatorActivitySkel.forgeNavigatorActivity(main, track, false)).setup();
        NavigatorActivitySkel nav = ctl.get();
        TextView remaining = nav.findViewById(R.id.txtEDA);
        View alert = nav.findViewById(R.id.boxAlert);

        // Along the route: at its start, at its second point, then at its fifth point
        fix(45.317, 11.679);
        assertEquals("2.7 km", remaining.getText().toString());
        fix(45.316, 11.684);
        assertEquals("2.3 km", remaining.getText().toString());
        fix(45.3195, 11.6975);
        assertEquals("1.1 km", remaining.getText().toString());

        // Away from the route (more than 50 m) the alert sounds once 15 s have passed
        ((Switch) nav.findViewById(R.id.swAlert)).setChecked(true);
        long left = System.currentTimeMillis();
        int[] n = {0};
        AppDriver.waitUntil(() -> {
            fix(45.3225 + (n[0]++ % 2) * 1e-4, 11.70);
            return alert.getVisibility() == View.VISIBLE;
        });
        assertTrue(System.currentTimeMillis() - left >= NavigatorActivitySkel.ALERT_TIMEOUT);
        assertEquals("---", remaining.getText().toString());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying() && player.isLooping());

        // Back on the route the alert stops
        fix(45.321, 11.702);
        assertEquals(View.INVISIBLE, alert.getVisibility());
        assertFalse(player.isPlaying());

        // Leaving the navigator ends its location updates and releases its alert tones
        ctl.pause().stop().destroy();
        for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /** A GPS fix one second after the previous one, as a device delivers it. */
    private static void fix(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.grantLocation(lat, lon);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
