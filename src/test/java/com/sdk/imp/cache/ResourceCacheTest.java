/*
 * Runs ResourceCache.load against a local com.sun HttpServer on a free loopback port and records
 * each outcome in a Result callback. One test shows a URL downloaded once and then answered from
 * the same cached file, counting server hits. The other shows a cache-only miss and an HTTP 404
 * both ending in onError with different codes, and the 404 leaving nothing in CacheStore.
 */
package com.sdk.imp.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sdk.ad.ErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {
    static class Result implements ResourceCache.DownloadCallback {
        String path;
        /**
         * Boxed so that null means no answer yet; await stops at the first non-null fromCache or
         * error.
         */
        Boolean fromCache;
        ErrorCode error;

        public void onSuccess(String url, String file, boolean cached) {
            path = file;
            fromCache = cached;
        }

        public void onError(String url, ErrorCode errorCode) {
            error = errorCode;
        }

        /**
         * Idles the main looper, where the callback may be posted, and sleeps 10 ms, for at most
         * 500 rounds; it returns this even when nothing arrived, leaving the fields null.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 500 && fromCache == null && error == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Test
    public void downloadsOnceThenServesTheCachedFile() throws Exception {
        final byte[] body = "image bytes".getBytes("UTF-8");
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the OS pick a free port, read back through getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            Result first = new Result();
            // The third argument false permits the network fetch; the later call passes true,
            // which the other test shows fails when nothing is cached.
            ResourceCache.load(RuntimeEnvironment.getApplication(), url, false, first);
            first.await();
            assertFalse(first.fromCache);
            assertArrayEquals(body, Files.readAllBytes(Paths.get(first.path)));

            Result second = new Result();
            ResourceCache.load(RuntimeEnvironment.getApplication(), url, true, second);
            second.await();
            assertTrue(second.fromCache);
            assertEquals(first.path, second.path);
            // A single hit proves the second answer came from the stored file rather than a second
            // download.
            assertEquals(1, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheOnlyMissAndHttpErrorFail() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path under / answers 404, and a length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Result cacheOnly = new Result();
            ResourceCache.load(RuntimeEnvironment.getApplication(), base + "/absent.png", true, cacheOnly);
            assertEquals(ErrorCode.UNKNOWN_ERROR.getCode(), cacheOnly.await().error.getCode());

            Result missing = new Result();
            ResourceCache.load(RuntimeEnvironment.getApplication(), base + "/missing.png", false, missing);
            assertEquals(ErrorCode.NETWORK_OTHER_ERROR.getCode(), missing.await().error.getCode());
            assertFalse(CacheStore.contains(base + "/missing.png"));
        } finally {
            server.stop(0);
        }
    }
}
