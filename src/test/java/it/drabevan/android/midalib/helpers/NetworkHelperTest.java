package it.drabevan.android.midalib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** What a GET hands back by status: the body on 200, null otherwise. */
public class NetworkHelperTest {

    @Test
    public void getAnswersByStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // /echo answers the Authorization header it got; anything else is not found
        server.createContext("/", ex -> {
            int status = ex.getRequestURI().getPath().equals("/echo") ? 200 : 404;
            byte[] body = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("Basic bWFyaW86dmlhbmRhbnRl", NetworkHelper.httpsGetRequest(base + "echo", "Basic bWFyaW86dmlhbmRhbnRl"));
            assertNull(NetworkHelper.httpsGetRequest(base + "same", "Basic bWFyaW86dmlhbmRhbnRl"));
            // the raw form, which fills the offline cache, refuses the same way
            assertNull(NetworkHelper.httpsGetRawRequest(base + "same", "Basic bWFyaW86dmlhbmRhbnRl"));
        } finally {
            server.stop(0);
        }
    }
}
