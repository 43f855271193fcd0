/*
 * Exercises SplunkMINTNetworkBridge's static wrappers against a real HTTP server on a free
 * loopback port, with the SafeDK stubs in place of that runtime. The server records each request
 * body. It answers /missing with 404 and no body, and any other path with 200 and BODY. One test
 * reads a response and then disconnects, checking that the stream is registered in NetworkBridge.a
 * and removed again. The other posts a body, reads status codes and loads a URL into a WebView.
 */
package com.safedk.android.internal.partials;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplunkMINTNetworkBridgeTest {

    private static final byte[] BODY = "{\"ad\":\"banner\"}".getBytes(UTF_8);

    private HttpServer server;
    /**
     * Request bodies from every exchange pile up here, so the POST test can check what the server
     * received.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress() when
        // URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().transferTo(received);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // A length of -1 means no body, and a positive length is the exact byte count of BODY.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
            if (!missing) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
                + path).openConnection();
    }

    @Test
    public void readsTheBodyAndDisconnects() throws IOException {
        HttpURLConnection conn = open("/ad");

        InputStream in = SplunkMINTNetworkBridge.urlConnectionGetInputStream(conn);

        assertEquals(new String(BODY, UTF_8), new String(in.readAllBytes(), UTF_8));
        // The stream returned is the one registered for this connection in NetworkBridge.a.
        assertSame(in, NetworkBridge.a.get(conn));

        SplunkMINTNetworkBridge.httpUrlConnectionDisconnect(conn);
        assertFalse(NetworkBridge.a.containsKey(conn));
        assertTrue(ShadowLog.getLogsForTag("SafeDKNetwork").stream()
                .anyMatch(item -> item.msg.equals("done with " + conn.getURL())));
        // A second disconnect, once the connection is no longer in the map, must complete without
        // throwing.
        SplunkMINTNetworkBridge.httpUrlConnectionDisconnect(conn);
    }

    @Test
    public void writesReportsCodesAndLoadsWebView() throws IOException {
        HttpURLConnection post = open("/event");
        // doOutput must be set before the output stream is requested, or HttpURLConnection refuses
        // to write.
        post.setDoOutput(true);
        // Closing the stream ends the request body before the response code is read.
        try (OutputStream out = SplunkMINTNetworkBridge.urlConnectionGetOutputStream(post)) {
            out.write("clicked".getBytes(UTF_8));
        }
        assertEquals(200, SplunkMINTNetworkBridge.httpUrlConnectionGetResponseCode(post));
        // The server received the bytes written through the wrapped stream unchanged.
        assertEquals("clicked", received.toString(UTF_8));

        // The 404 comes back as a value, and no body is read, so no FileNotFoundException comes
        // up.
        assertEquals(404, SplunkMINTNetworkBridge.httpUrlConnectionGetResponseCode(open("/missing")));

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Robolectric's WebView makes no request; this checks only that the URL was passed through
        // to loadUrl.
        SplunkMINTNetworkBridge.webviewLoadUrl(webView, "https://ads.example.com/page");
        assertEquals("https://ads.example.com/page", shadowOf(webView).getLastLoadedUrl());
    }
}
