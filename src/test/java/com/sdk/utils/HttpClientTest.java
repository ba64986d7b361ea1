package com.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.ad.ErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Test
    public void requestFollowsRedirectsByHandAndStopsAtTheMarketUrl() throws Exception {
        final String market = "market://details?id=com.example.game";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/click", exchange -> {
            exchange.getResponseHeaders().add("Location", "/hop?n=1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/hop", exchange -> {
            exchange.getResponseHeaders().add("Location", market);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final int[] status = {0};
            final CountDownLatch done = new CountDownLatch(1);
            HttpClient.HttpResponse2 response = HttpClient.request(base + "/click", new HttpClient.HttpCallback() {
                public void onError(int statusCode, ErrorCode errorCode) {
                    done.countDown();
                }

                public void onResponse(int statusCode, InputStream body, String encoding, int contentLength) {
                    status[0] = statusCode;
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(302, status[0]);
            assertEquals(market, response.getRedirectUrl());
            assertEquals(2, response.getRedirectCount());
            assertEquals(Arrays.asList(base + "/click", base + "/hop?n=1", market), response.getUrlList());
        } finally {
            server.stop(0);
        }
    }
}
