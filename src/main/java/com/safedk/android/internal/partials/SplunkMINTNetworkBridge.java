/*
 * Provides static wrappers around URLConnection, HttpURLConnection and WebView calls. Each wrapper
 * logs the call and passes the URL, streams or headers, tagged with MINT_PACKAGE, to recorders
 * before returning the real result. The input-stream wrapper returns whatever stream
 * CreativeInfoManager.a gives back. When that stream is of type f and the connection is HTTP, the
 * pair is stored in NetworkBridge.a, and httpUrlConnectionDisconnect removes it before the real
 * disconnect.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.internal.i;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SplunkMINTNetworkBridge {

    private static final String MINT_PACKAGE = "com.splunk.mint";

    public static InputStream urlConnectionGetInputStream(URLConnection conn) throws IOException {
        Logger.d("SplunkMINTNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SplunkMINTNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = conn.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: "+url);

        Map<String, List<String>> headerFields = conn.getHeaderFields();
        InputStream urlConnectionInputStream = conn.getInputStream();
        // The caller receives this returned stream, not necessarily the connection's own stream.
        InputStream inputStream = CreativeInfoManager.a(MINT_PACKAGE, url, urlConnectionInputStream, headerFields);
        if (conn instanceof HttpURLConnection) {
            // Only this combination gets an entry in NetworkBridge.a. For any other stream,
            // disconnect finds nothing to remove.
            if (inputStream instanceof f) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:"+conn+" and stream: "+inputStream);

                f bridgedInputStream = (f) inputStream;
                HttpURLConnection httpUrlConnection = (HttpURLConnection) conn;
                NetworkBridge.a.put(httpUrlConnection, bridgedInputStream);
                bridgedInputStream.a(httpUrlConnection);
            }

        }
        return inputStream;
    }



    public static OutputStream urlConnectionGetOutputStream(URLConnection conn) throws IOException {
        Logger.d("SplunkMINTNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SplunkMINTNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        // The real stream is fetched first, so an IOException from getOutputStream propagates
        // before anything is logged or passed on.
        OutputStream outputStream = conn.getOutputStream();

        String url = conn.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url="+url);

        return CreativeInfoManager.a(MINT_PACKAGE, url, outputStream);
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection conn) throws IOException {
        Logger.d("SplunkMINTNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SplunkMINTNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = conn.getResponseCode();

        // Only 2xx codes pass the body on. For example, 204 does, while 304 or 404 do not. The
        // real code is returned either way.
        if ((responseCode >= 200) && (responseCode < 300)){
            String url = conn.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url="+url);

            // The value returned here is discarded.
            CreativeInfoManager.a(MINT_PACKAGE, url, conn.getInputStream(), conn.getHeaderFields());
        }
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection conn) {
        Logger.d("SplunkMINTNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SplunkMINTNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");

        try {

            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");

            // remove both looks up and drops the entry, so a second disconnect of the same
            // connection finds null.
            f bridgedInputStream = NetworkBridge.a.remove(conn);
            if (bridgedInputStream != null) {
                bridgedInputStream.a();
            }
        } catch (Throwable e) {
        }

        // Any Throwable from the cleanup above is swallowed, so this real disconnect still runs.
        conn.disconnect();
    }

    public static void webviewLoadUrl(WebView webView, String url) {
        Logger.d("SplunkMINTNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/SplunkMINTNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");

        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: "+url);

        // Both recorders see the URL before the load starts, and the load itself is unchanged.
        NetworkBridge.logWebviewLoadURLRequest(MINT_PACKAGE, webView, url);
        i.a(MINT_PACKAGE, webView, url);

        webView.loadUrl(url);
    }
}
