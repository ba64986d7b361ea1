/*
 * Runs a JDK HttpServer on a free loopback port. It serves bodies registered in files by path with
 * status 200, answers every other path with an empty 404, and records each request URI in arrival
 * order. Its static await pumps the Robolectric main looper until a condition holds, so callbacks
 * posted by background work get a chance to run.
 */
package com.sdk.impression;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Test server on 127.0.0.1: serves the bodies put in files (by path) and records every request. */
final class LocalHttp {
    /**
     * Keyed by path only, so a query string never changes which body is served; the map is
     * concurrent because tests write to it while the server thread reads it.
     */
    final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Holds the path and query as sent, such as "/t?e=mute&d=30&p=1", so tests can match on both.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalHttp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; this covers the 404 case and a
            // file registered with an empty string, which still gets 200.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Matches against path plus query, so "/t?e=mute" matches "/t?e=mute&d=30&p=1".
     */
    List<String> matching(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    long count(String prefix) {
        return matching(prefix).size();
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the main looper until cond holds (background work posts its results there). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // The wait is 10 seconds of wall-clock time; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Results posted to the main looper run only when it is idled here; the sleep gives
            // background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
