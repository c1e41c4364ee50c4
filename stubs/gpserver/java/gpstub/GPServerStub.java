/*
 * Stands in for the app's GP server (WordPress plugin API; can't be had). Serves the API paths
 * that GPInterface builds under <base>wp-json/mgp/v1/ from the data set in stubs/gpserver/data
 * (answers computed by GPData), the images and web pages the app opens, and the sign-in RPC
 * behind GRInterface.rpcCheckUser/rpcRegisterUser. It also answers over HTTPS, with the
 * certificate in stubs/gpserver/tls/localhost.p12, for the local networks.
 */
package gpstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GPServerStub {
    /** Paths are relative to the project root, the working directory of runs and tests. */
    static final Path ROOT = Paths.get("stubs", "gpserver");
    static final String API = "/wp-json/mgp/v1/";

    private final GPData data;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private GPServerStub(GPData data) {
        this.data = data;
    }

    /** Starts the server on the given ports (0 = any free port). */
    public static GPServerStub start(int httpPort, int httpsPort) {
        try {
            GPServerStub s = new GPServerStub(GPData.load(ROOT.resolve("data/data.json")));
            InetAddress lo = InetAddress.getLoopbackAddress();
            s.pool = Executors.newCachedThreadPool();
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
            s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer srv : new HttpServer[] {s.http, s.https}) {
                srv.createContext("/", s::handle);
                srv.setExecutor(s.pool);
                srv.start();
            }
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("GP server stand-in did not start", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] pwd = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ROOT.resolve("tls/localhost.p12").toFile())) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** "http://localhost:<port>/", the domain to give GPInterface.init. */
    public String endpoint() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public String token() {
        return data.token;
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        GPServerStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println(s.endpoint());
        System.out.println("https port " + s.httpsPort() + ", token " + s.token());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String base = (ex instanceof HttpsExchange ? "https" : "http") + "://localhost:" + ex.getLocalAddress().getPort() + "/";
            if (path.startsWith(API)) {
                GPData.View view = data.view(ex.getRequestHeaders().getFirst("Authorization"));
                if (view == null) {
                    json(ex, 401, "{\"code\":\"rest_forbidden\",\"message\":\"Unauthorized\"}", base);
                    return;
                }
                String[] seg = path.substring(API.length()).split("/", -1);
                for (int i = 0; i < seg.length; i++)
                    seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
                JsonElement res = data.api(view, seg);
                if (res == null)
                    json(ex, 404, "{\"code\":\"rest_no_route\",\"message\":\"Not found\"}", base);
                else
                    json(ex, 200, GPData.GSON.toJson(res), base);
            } else if (path.equals("/rpc") && "POST".equals(ex.getRequestMethod())) {
                JsonObject req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject res = data.rpc(req);
                if (res == null)
                    json(ex, 404, "{\"error\":\"NO-METHOD\"}", base);
                else
                    json(ex, 200, GPData.GSON.toJson(res), base);
            } else if (path.matches("/img/[a-z0-9-]+\\.png") && Files.exists(ROOT.resolve(path.substring(1)))) {
                send(ex, 200, "image/png", Files.readAllBytes(ROOT.resolve(path.substring(1))));
            } else {
                // Web pages by their last segment; a non-"it" page is "<loc>/<slug>-<loc>".
                String name = path.replaceAll("/+$", "").replaceAll(".*/", "");
                Path page = ROOT.resolve("pages/" + name + ".html");
                if (!Files.exists(page))
                    page = ROOT.resolve("pages/" + name.replaceAll("-[a-z]{2}$", "") + ".html");
                if (name.matches("[a-z-]+") && Files.exists(page))
                    send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
                else
                    send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** JSON answer: "{base}" and "{tls}" in the data become this server's and the HTTPS addresses. */
    private void json(HttpExchange ex, int status, String body, String base) throws IOException {
        body = body.replace("{base}", base).replace("{tls}", "https://localhost:" + httpsPort() + "/");
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
