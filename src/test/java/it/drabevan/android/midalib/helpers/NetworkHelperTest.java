package it.drabevan.android.midalib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** What a GET hands back by status (the body on 200, null otherwise) and charset, and what a multipart POST sends. */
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
        // /latin answers in the charset its Content-Type names; /form answers the body it got
        server.createContext("/latin", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            ex.getResponseHeaders().set("Content-Encoding", "identity");
            byte[] body = "Arquà".getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/form", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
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
            assertEquals("Arquà", NetworkHelper.httpsGetRequest(base + "latin"));
            // a multipart form sends its text parts as UTF-8, empty values and '=' inside values kept
            String sent = NetworkHelper.httpsPostRequest(base + "form", "nome=Arquà Petrarca&note=&link=a=b", new NetworkHelper.MultiPartBinaryItem[0]);
            assertTrue(sent.contains("name=\"nome\"\r\nContent-Type: text/plain\r\n\r\nArquà Petrarca\r\n"));
            assertTrue(sent.contains("name=\"note\"\r\nContent-Type: text/plain\r\n\r\n\r\n"));
            assertTrue(sent.contains("name=\"link\"\r\nContent-Type: text/plain\r\n\r\na=b\r\n"));
        } finally {
            server.stop(0);
        }
    }
}
