/*
 * Checks the URLs built for pages when the language is not Italian. It then starts a local HTTP
 * server on a free port and points GPInterface at it to check how answers are parsed. The server
 * answers by path: the tour body for paths ending in /tour/5, the track body for /track/8, and the
 * neighbours list for any other path. GPInterface keeps language, endpoint and token across calls,
 * so each test saves them first and restores them in finally.
 */
package it.drabevan.sybelix.grlib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MTrack;

/** Page URLs by language, and the answers the stand-in's data never gives: filtered neighbours, stages without category, tracks without gallery. */
@RunWith(RobolectricTestRunner.class)
public class GPInterfaceTest {

    /**
     * One-category JSON fragment; the first placeholder is the category id, the second its slug.
     */
    private static final String CAT = "\"categories\":[{\"id\":\"%s\",\"label\":\"L\",\"slug\":\"%s\",\"icon\":\"i\"}]";
    /**
     * Three neighbours: two POIs with slugs musei and chiese, and one track with slug piedi.
     */
    private static final String NEIGHBOURS = "[" + item("1", "Museo", "poi", "musei") + "," + item("2", "Chiesa", "poi", "chiese") + ","
            + item("3", "Sentiero", "track", "piedi") + "]";
    /**
     * Two stages: the first has one category, the second an empty categories array.
     */
    private static final String TOUR = "{\"id\":\"5\",\"name\":\"Giro\",\"gpx\":\"<gpx/>\",\"tracks\":[{\"track_id\":\"8\",\"name\":\"Tappa 1\","
            + String.format(CAT, "41", "piedi") + "},{\"track_id\":\"9\",\"name\":\"Tappa 2\",\"categories\":[]}]}";
    /**
     * A track with a cover image, no gallery field and a one-point GPX; the escaped quotes become
     * attribute quotes inside the JSON string.
     */
    private static final String TRACK = "{\"id\":\"8\",\"track_slug\":\"t\",\"name\":\"Sentiero\",\"rb_description\":\"\",\"cover_image\":\"c.jpg\","
            + "\"gpx\":\"<gpx><trk><trkseg><trkpt lat=\\\"45.3\\\" lon=\\\"11.7\\\"/></trkseg></trk></gpx>\"}";

    @Test
    public void pagesOffItalianCarryTheLocale() {
        String lang = GPInterface.getLanguage();
        GPInterface.setLanguage("en");
        try {
            // With en the slug gets an en/ prefix and an -en suffix: eventi becomes en/eventi-en
            // after the main domain.
            assertEquals(GPInterface.getMainDomain() + "en/eventi-en", GPInterface.getPageURL("eventi"));
            assertEquals("https://est.example.org/en/info-app-en", GPInterface.getInfoPageURL("https://est.example.org/"));
        } finally {
            GPInterface.setLanguage(lang);
        }
    }

    @Test
    public void neighbourFiltersAndStagesWithoutCategory() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress when building the
        // endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path.endsWith("/tour/5") ? TOUR : path.endsWith("/track/8") ? TRACK : NEIGHBOURS).getBytes(StandardCharsets.UTF_8);
            // A positive length makes the server send a fixed-length body rather than a chunked
            // one.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Both values are saved so finally can restore them; init reuses the current token
        // unchanged.
        String endpoint = GPInterface.getMainDomain(), token = GPInterface.getMainAuthentication();
        GPInterface.init("http://localhost:" + server.getAddress().getPort() + "/", token);
        try {
            // along a route a filter keeps only its own category, and routes never come
            List<MNeighboor> along = GPInterface.getRouteNeighbours(null, "401", 500, "musei", null);
            // Worked through: Museo matches musei and stays, Chiesa has another slug and goes, and
            // Sentiero is a track and goes, leaving one.
            assertEquals(1, along.size());
            assertEquals("Museo", along.get(0).content.name);
            // around a point a filter drops its own category, and routes with it
            assertEquals(asList("Chiesa"), names(GPInterface.getNeighbours(GRInterface.GRResourceType.POI, "101", 500, "musei", null)));

            // Only Tappa 1 is left, since Tappa 2 has an empty categories array.
            assertEquals(asList("Tappa 1"), names(GPInterface.getTour(null, "5", "tour-byfoot", false, null).tracks));
            // a track without gallery keeps its cover image alone
            MTrack track = (MTrack) GPInterface.getResource(null, new MCategory(GRInterface.GRResourceType.TRACK, "i"), "8", false, null);
            // images holds just c.jpg, the cover, because the track body has no gallery.
            assertEquals(asList("c.jpg"), asList(track.images));
        } finally {
            GPInterface.init(endpoint, token);
            server.stop(0);
        }
    }

    private static String item(String id, String name, String type, String slug) {
        // Fixed coordinates for every item; the category reuses the item's id and takes the given
        // slug.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"resource_type\":\"" + type + "\",\"latitude\":45.3,\"longitude\":11.7,"
                + String.format(CAT, id, slug) + "}";
    }

    private static List<String> names(List<? extends MBase> items) {
        List<String> out = new ArrayList<>();
        for (MBase b : items) out.add(b.name);
        return out;
    }
}
