/*
 * Shows one in-app message as a full-screen web page loaded from a local file, and reports to the
 * engine whether it presented and which action closed it. It keeps itself on screen until it is
 * closed on purpose. The static starters launch it with SINGLE_TOP, so a second message or a close
 * request reaches an instance on top through onNewIntent. init builds a fresh WebView and arms a
 * three-second timer, and the page's script answers through the ScaleSDK interface with
 * onPresented, onPresentFailed or onAction. Failures, actions and close requests all end in
 * close(). The closedOnPurpose flag decides whether onDestroy restarts the activity with its
 * current intent.
 */
package com.jalvifen.scale.inappmessages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvifen.scale.ScaleSDK;

import org.json.JSONObject;

public class InAppMessageFullScreenActivity extends Activity {
    private String campaignId;
    private String instanceId;
    /**
     * Sent back unchanged in every payload so results can be matched to the request. It is 0 when
     * the extra is missing.
     */
    private int callbackId;
    private WebView webView;

    private Handler handler;
    /**
     * Volatile because the JavascriptInterface methods run on a WebView background thread, while
     * the timeout runs on the main looper.
     */
    private volatile boolean timeoutCanceled;

    /**
     * Set by every close() path, including failures and closeCurrent.
     */
    private boolean closedOnPurpose;

    /**
     * Holds console ERROR text from the page, so a later failure report can include it. It is
     * cleared when a new message replaces the current one.
     */
    private final StringBuilder webViewConsoleErrors = new StringBuilder();

    private final WebViewClient webViewClient = new WebViewClient() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error reports failure with its description and URL. Through
            // sendPresentResult, this also cancels the timeout and closes the activity.
            onPresentFailed(description + ", path: " + failingUrl);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                // Each error appends text such as " msg, source: a.js(12).", so several errors
                // join in the order they arrived.
                webViewConsoleErrors.append(" ")
                        .append(consoleMessage.message())
                        .append(", source: ").append(consoleMessage.sourceId())
                        .append("(").append(consoleMessage.lineNumber()).append(")")
                        .append(".");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };

    public static void startInAppMessageFullScreenActivity(Context context,
                                                    String campaignId,
                                                    String instanceId,
                                                    String filePath,
                                                    int callbackId) {
        Intent myIntent = new Intent(context, InAppMessageFullScreenActivity.class);

        // SINGLE_TOP sends a second start to onNewIntent of an existing top instance instead of
        // stacking another activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myIntent.putExtra("campaignId", campaignId);
        myIntent.putExtra("instanceId", instanceId);
        myIntent.putExtra("filePath", filePath);
        myIntent.putExtra("callbackId", callbackId);

        context.startActivity(myIntent);
    }

    public static void closeCurrent(Context context) {
        Intent i = new Intent(context, InAppMessageFullScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Read in onNewIntent, and in onCreate when no message is running.
        i.putExtra("shouldFinish", true);
        context.startActivity(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("shouldFinish", false)) {
            close();
            return;
        }

        // Clears the per-message state, so the timeout, the onDestroy restart and the error text
        // apply only to the new message.
        this.timeoutCanceled = false;
        this.closedOnPurpose = false;
        webViewConsoleErrors.setLength(0);
        // onDestroy restarts with getIntent(), so it must be this message.
        setIntent(intent);
        // The old timer and WebView must be released before init builds new ones and replaces the
        // fields that point to them.
        resetView();
        init(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i.getBooleanExtra("shouldFinish", false)) {
            closedOnPurpose = true;
            finish();
            return;
        }
        // requestFeature has to run before setContentView, which init calls.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(i);
    }

    @Override
    public void onBackPressed() {
        // Do nothing: back action is disabled.
    }

    private void init(Intent intent) {
        // Hides the status and navigation bars and lays the content out behind them. IMMERSIVE
        // keeps the bars hidden until the user swipes from an edge.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        this.campaignId = intent.getStringExtra("campaignId");
        this.instanceId = intent.getStringExtra("instanceId");

        String filePath = intent.getStringExtra("filePath");
        this.callbackId = intent.getIntExtra("callbackId", 0);

        this.webView = buildWebView();

        setContentView(webView);

        // Loading is asynchronous. The outcome arrives through onPresented, onPresentFailed or
        // onReceivedError, or through the timeout.
        webView.loadUrl("file:///" + filePath);

        handler = new Handler(Looper.getMainLooper());

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (timeoutCanceled) {
                    return;
                }
                onPresentFailed("IAM failed to present in time.");
            }
        };

        // After 3000 ms without onPresented or onPresentFailed, the message is reported as failed
        // and the activity closes.
        handler.postDelayed(timeoutRunnable, 3000);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView buildWebView() {
        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Exposes this activity's JavascriptInterface methods to the page under the name ScaleSDK.
        webView.addJavascriptInterface(this, "ScaleSDK");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowContentAccess(true);
        // File access is on because the page itself is loaded from a file: URL.
        webSettings.setAllowFileAccess(true);
        return webView;
    }

    /**
     * Reset the fullscreen web view and timer task, make ready for recycling.
     */
    public void resetView() {
        // Cancelling first keeps a pending timeout from reporting failure for a message that is
        // being replaced or closed.
        handler.removeCallbacks(timeoutRunnable);
        destroyWebView();
    }

    
    public void close() {
        resetView();
        // With closedOnPurpose set, onDestroy does not start the activity again.
        timeoutCanceled = true;
        closedOnPurpose = true;
        finish();
    }

    /**
     * Resets the webview fully. Prevents potential leaks.
     */
    @SuppressWarnings("deprecation")
    public void destroyWebView() {
        if (webView == null) {
            return;
        }

        webView.clearHistory();
        // Passing true also clears the disk cache.
        webView.clearCache(true);

        webView.onPause();
        webView.removeAllViews();

        webView.destroyDrawingCache();
        webView.destroy();
        // Nulling the field turns a second call into a no-op, so calling close or resetView twice
        // does no harm.
        webView = null;
    }

    /**
     * Replaced by each init, and read by resetView to cancel the pending timeout.
     */
    Runnable timeoutRunnable;

    @JavascriptInterface
    public void onAction(String id, String type, String auto, String payload) {
        try {
            JSONObject action = new JSONObject();
            action.put("id", id);
            action.put("type", type);
            // Only the exact text "true" becomes true. A null auto throws, which skips the
            // message, but the finally block still closes the activity.
            action.put("auto", auto.equals("true"));
            action.put("payload", payload);

            JSONObject payloadToUnity = new JSONObject();
            payloadToUnity.put("campaignId", campaignId);
            payloadToUnity.put("instanceId", instanceId);
            payloadToUnity.put("callbackId", callbackId);
            // The action is nested as a JSON string, not as an object, so the receiver must parse
            // it a second time.
            payloadToUnity.put("action", action.toString());
            ScaleSDK.getInstance().unitySendMessageWithPayload("OnInAppMessageClosedActionNative",
                    null,
                    payloadToUnity);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send OnInAppMessageClosedActionNative with " +
                    "payload to unity", e);
        } finally {
            // This runs on a script thread, so close, which touches views, is posted to the UI
            // thread. Because it sits in finally, the activity closes even when sending fails.
            InAppMessageFullScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InAppMessageFullScreenActivity.this.close();
                }
            });
        }
    }

    @JavascriptInterface
    public void onPresented() {
        // Success only cancels the timeout and reports. The message stays on screen until an
        // action or a close request arrives.
        sendPresentResult(null);
    }

    @JavascriptInterface
    public void onPresentFailed(String error) {
        if (webViewConsoleErrors.length() > 0) {
            // For example, an error "x" with collected text " e, source: a.js(3)." becomes "x e,
            // source: a.js(3).".
            error += webViewConsoleErrors.toString();
        }
        sendPresentResult(error);
    }

    private void sendPresentResult(String error) {
        // Set before sending, so a timeout that fires during the send does nothing.
        this.timeoutCanceled = true;
        try {
            JSONObject payloadToUnity = new JSONObject();
            payloadToUnity.put("campaignId", campaignId);
            payloadToUnity.put("instanceId", instanceId);
            payloadToUnity.put("callbackId", callbackId);
            ScaleSDK.getInstance().unitySendMessageWithPayload("OnInAppMessagePresentResultNative",
                    error, payloadToUnity);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send OnInAppMessagePresentResultNative to unity",
                    e);
        } finally {
            // A null error means success, and in that case the message stays open.
            if (error != null) {
                InAppMessageFullScreenActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InAppMessageFullScreenActivity.this.close();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without close(), the activity is started again with its current message.
        if (!closedOnPurpose) {
            // Releases this instance's WebView. The restarted instance builds a new one from the
            // same intent, so the timeout and the present report run again.
            resetView();
            final Intent intentToRestart = getIntent();
            // Posted instead of called directly, so the start happens after onDestroy has
            // returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Resurface the Activity.
                    try {
                        InAppMessageFullScreenActivity.this.startActivity(intentToRestart);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
