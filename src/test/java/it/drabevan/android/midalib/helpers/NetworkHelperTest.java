package it.drabevan.android.midalib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** What a GET hands back by status: the body on 200, an empty answer on 304, null otherwise. */
public class NetworkHelperTest {

    @Test
    public void getAnswersByStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // /echo answers the Authorization header it got; /same is unchanged when asked conditionally
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean conditional = ex.getRequestHeaders().containsKey("If-Modified-Since");
            int status = ex.getRequestURI().getPath().equals("/echo") ? 200 : conditional ? 304 : 404;
            byte[] body = (status == 304 ? "" : String.valueOf(auth)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("Basic bWFyaW86dmlhbmRhbnRl", NetworkHelper.httpsGetRequest(base + "echo", "Basic bWFyaW86dmlhbmRhbnRl"));
            assertNull(NetworkHelper.httpsGetRequest(base + "same", "Basic bWFyaW86dmlhbmRhbnRl"));
            assertEquals("", NetworkHelper.httpsGetRequest(base + "same", 1700000000000L));
            // the raw form, which fills the offline cache, refuses the same way
            assertNull(NetworkHelper.httpsGetRawRequest(base + "same", "Basic bWFyaW86dmlhbmRhbnRl"));
        } finally {
            server.stop(0);
        }
    }
}
