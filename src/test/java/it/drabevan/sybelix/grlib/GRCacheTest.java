package it.drabevan.sybelix.grlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.sybelix.vieviandante.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class GRCacheTest {

    @Test
    public void entriesReadBackByCallAndCleanOnlyTheirRelease() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] big = new byte[1024 * 1024 + 1];
        big[big.length - 1] = 7;
        GRCache.pushInCacheRaw(ctx, "pois", "http://h/poi/101", "{\"id\":101}".getBytes());
        // A body over 1 MiB is kept outside the database; the push still hands back the body.
        assertArrayEquals(big, GRCache.pushInCacheRaw(ctx, "route_401", "http://h/route/401", big));
        assertEquals(101, GRCache.getFromCacheJSON(ctx, "http://h/poi/101").getInt("id"));
        // A fresh push of a cached call is what lookups read next, in its own release or another.
        GRCache.pushInCacheRaw(ctx, "pois", "http://h/poi/102", "{\"id\":1}".getBytes());
        GRCache.pushInCacheRaw(ctx, "route_401", "http://h/poi/102", "{\"id\":2}".getBytes());
        assertEquals(2, GRCache.getFromCacheJSON(ctx, "http://h/poi/102").getInt("id"));
        GRCache.pushInCacheRaw(ctx, "pois", "http://h/poi/102", "{\"id\":3}".getBytes());
        assertEquals(3, GRCache.getFromCacheJSON(ctx, "http://h/poi/102").getInt("id"));
        // The large body reads back whole.
        assertArrayEquals(big, GRCache.getFromCacheRaw(ctx, "http://h/route/401"));

        GRCache.cleanCache(ctx, "pois");
        AppDriver.waitUntil(() -> GRCache.getFromCacheRaw(ctx, "http://h/poi/101") == null);
        assertEquals(2, GRCache.getFromCacheJSON(ctx, "http://h/poi/102").getInt("id"));
        assertArrayEquals(big, GRCache.getFromCacheRaw(ctx, "http://h/route/401"));
    }
}
