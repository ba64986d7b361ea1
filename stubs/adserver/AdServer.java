/*
 * Stand-in for the ad server. The SDK asks the real one for ads, their files, click redirects
 * and reports; this small HTTP server on 127.0.0.1 plays that part in the start and the tests.
 * Its data lives beside it: ads.json (one {"msg":"ok","ads":[...]} answer holding every ad, each
 * naming its posId in "pos") and files/ (VAST, mp4, png). "{base}" in the data, also inside the
 * Base64 "ad" fields, becomes baseUrl() when served.
 *
 * GET /ads?posid=P&num=N  the ads whose "pos" is P, at most N of them (N missing or below 1: all),
 *                         as {"msg":"ok","ads":[...]}; no ads for P: {"msg":"no ads","ads":[]},
 *                         which MarketResponse takes as not isSuccess; HTTP 503 while setDown(true).
 * GET /files/NAME         a file of files/ (404 when missing).
 * GET /click/NAME         302 to /click/NAME/hop, which 302s to market://details?id=PKG, PKG being
 *                         the package of the ad whose curl, less its query, is this URL (404 when none).
 * /report..., /track...   any method: recorded in reports(), answered 200 with no body.
 * Every request is recorded in requests() as "METHOD /path?query", followed by " " and the body
 * when it has one.
 *
 * posIds: banner_mraid (style 2, MRAID HTML, tact "2"), banner_image (style 2, clickable image
 * HTML), native_1 (style 1, icon, image, title, desc, button text), video_landscape (style 3,
 * inline VAST, 320x180, companion and icon), video_portrait (style 3, Wrapper VAST whose
 * VASTAdTagURI is files/vast_portrait.xml, 180x320), interstitial_mix (native, image banner and
 * landscape video), filter_mix (one ad filterAds keeps, then one each it drops: package
 * com.jz.shooter.bubble installed, already shown, ctype 0).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    private static final int PORT = 18733;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    // Robolectric loads this class once per sandbox, so the one server's state is kept where every
    // copy of the class finds it.
    private static final String STATE = "adserver.AdServer.state";
    private static AdServer instance;

    private final Path dir = Paths.get(System.getProperty("basedir", "."), "stubs", "adserver");
    private final List<String> requests;
    private final List<String> reports;
    private final AtomicBoolean down;
    private String ads;

    @SuppressWarnings("unchecked")
    private AdServer() throws IOException, InterruptedException {
        Object[] state = (Object[]) System.getProperties().get(STATE);
        if (state == null) {
            state = new Object[]{Collections.synchronizedList(new ArrayList<String>()),
                    Collections.synchronizedList(new ArrayList<String>()), new AtomicBoolean()};
            ads = new String(Files.readAllBytes(dir.resolve("ads.json")), StandardCharsets.UTF_8).replace("{base}", BASE);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "adserver");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so that its dispatcher thread is one too and never keeps
            // the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.getProperties().put(STATE, state);
        }
        requests = (List<String>) state[0];
        reports = (List<String>) state[1];
        down = (AtomicBoolean) state[2];
    }

    /** Starts the server on the first call in this JVM; every call returns the one server. */
    public static AdServer start() {
        synchronized (System.getProperties()) {
            if (instance == null) {
                try {
                    instance = new AdServer();
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return instance;
        }
    }

    public static String baseUrl() {
        return BASE;
    }

    public static List<String> requests() {
        List<String> list = start().requests;
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static List<String> reports() {
        List<String> list = start().reports;
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static void clear() {
        start().requests.clear();
        start().reports.clear();
    }

    /** While down, /ads answers 503. */
    public static void setDown(boolean isDown) {
        start().down.set(isDown);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "");
            requests.add(line);
            if (path.startsWith("/report") || path.startsWith("/track")) {
                reports.add(line);
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.equals("/ads")) {
                serveAds(exchange, params(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.startsWith("/click/")) {
                redirect(exchange, path.substring("/click/".length()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serveAds(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        if (down.get()) {
            send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        String posId = params.get("posid");
        int num = params.containsKey("num") ? Integer.parseInt(params.get("num")) : 0;
        JSONArray all = new JSONObject(ads).getJSONArray("ads");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length() && (num < 1 || found.length() < num); i++) {
            JSONObject ad = all.getJSONObject(i);
            if (ad.getString("pos").equals(posId)) {
                if (ad.has("ad")) {
                    String markup = new String(Base64.getDecoder().decode(ad.getString("ad")), StandardCharsets.UTF_8);
                    ad.put("ad", Base64.getEncoder().encodeToString(markup.replace("{base}", BASE).getBytes(StandardCharsets.UTF_8)));
                }
                found.put(ad);
            }
        }
        JSONObject answer = new JSONObject().put("msg", found.length() > 0 ? "ok" : "no ads").put("ads", found);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = dir.resolve("files").resolve(name);
        if (name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type;
        if (name.endsWith(".xml")) {
            type = "text/xml; charset=utf-8";
        } else if (name.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".mp4")) {
            type = "video/mp4";
        } else {
            type = "application/octet-stream";
        }
        if (type.startsWith("text/")) {
            data = new String(data, StandardCharsets.UTF_8).replace("{base}", BASE).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, data);
    }

    /** Two hops: /click/NAME, then /click/NAME/hop, then the ad's market URL. */
    private void redirect(HttpExchange exchange, String name) throws IOException, JSONException {
        boolean lastHop = name.endsWith("/hop");
        if (lastHop) {
            name = name.substring(0, name.length() - "/hop".length());
        }
        String clickUrl = BASE + "/click/" + name;
        String pkg = null;
        JSONArray all = new JSONObject(ads).getJSONArray("ads");
        for (int i = 0; i < all.length() && pkg == null; i++) {
            if (clickUrl.equals(all.getJSONObject(i).optString("curl").split("\\?")[0])) {
                pkg = all.getJSONObject(i).getString("pkg");
            }
        }
        if (pkg == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // The first hop is relative, as a server may send it: the client resolves it against the click URL.
        exchange.getResponseHeaders().set("Location", lastHop ? "market://details?id=" + pkg : "/click/" + name + "/hop");
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean noBody = data.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
