/*
 * Tests the full-screen in-app message activity with a plain Robolectric activity set as Unity's
 * current activity. Each test asks that activity to start a message, builds the message activity
 * from the intent it recorded, and then calls the page callbacks that the WebView would make.
 * Results are read back from the Unity-tagged log lines the UnityPlayer stub writes. Together the
 * tests fix the 3000 ms presentation timeout, the rule of one result per message, the wording of
 * errors, how a new intent replaces or closes the message, and the restart of a message that is
 * destroyed without being closed.
 */
package com.jalvifen.scale.inappmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageFullScreenActivityTest {

    /**
     * Unity gets this method name for both a presented and a failed result; only the error field
     * tells them apart.
     */
    private static final String PRESENT_RESULT = "OnInAppMessagePresentResultNative";

    private Activity unityActivity;

    @Before
    public void startUnity() {
        // Each test gets a fresh host activity; message activities are started from it, and its
        // started intents are inspected.
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unityActivity;
    }

    /** Unity's call, then Android's launch of the intent that it started. */
    private ActivityController<InAppMessageFullScreenActivity> show(String campaignId,
            String instanceId, String filePath, int callbackId) {
        // The static entry only records the intent on unityActivity; setup() then creates, starts
        // and resumes the message activity from that intent.
        InAppMessageFullScreenActivity.startInAppMessageFullScreenActivity(unityActivity,
                campaignId, instanceId, filePath, callbackId);
        return Robolectric.buildActivity(InAppMessageFullScreenActivity.class, nextStarted())
                .setup();
    }

    private Intent nextStarted() {
        // Removes the intent as it returns it, so each call gives the next started intent, or null
        // when none is left.
        return shadowOf(unityActivity).getNextStartedActivity();
    }

    private static WebView webView(Activity activity) {
        // Takes the WebView to be the first child of the content view; any other layout makes this
        // cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void advance(long millis) {
        // Runs every main-looper task that falls due within the given time, which is how the
        // presentation timeout is made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int unityMessageCount() {
        // Counts every message sent to Unity so far in this test, since the stub logs each one
        // under tag Unity.
        return ShadowLog.getLogsForTag("Unity").size();
    }

    /** The JSON of the last message Unity got, checked to be for the given method. */
    private static JSONObject lastToUnity(String method) throws JSONException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the latest message is checked; earlier messages in the same test are ignored.
        String message = logs.get(logs.size() - 1).msg;
        String prefix = "ScaleSDK." + method + " ";
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length()));
    }

    private static void assertIds(JSONObject message, String campaignId, String instanceId,
            int callbackId) throws JSONException {
        JSONObject payload = message.getJSONObject("payload");
        assertEquals(campaignId, payload.getString("campaignId"));
        assertEquals(instanceId, payload.getString("instanceId"));
        assertEquals(callbackId, payload.getInt("callbackId"));
    }

    @Test
    public void showsMessageAndReportsPresented() throws JSONException {
        InAppMessageFullScreenActivity activity = show("c1", "i1", "data/msg.html", 7).get();
        assertEquals("file:///data/msg.html", shadowOf(webView(activity)).getLastLoadedUrl());

        activity.onPresented();

        // Presenting reports exactly once and sends nothing else.
        assertEquals(1, unityMessageCount());
        JSONObject message = lastToUnity(PRESENT_RESULT);
        assertFalse(message.has("error"));
        assertIds(message, "c1", "i1", 7);
        // Presenting leaves the message open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedPresentationIsReportedAndCloses() throws JSONException {
        InAppMessageFullScreenActivity timedOut = show("c1", "i1", "a.html", 1).get();
        // At 2500 ms the timeout has not fired; the next 500 ms reaches 3000 ms, and then it
        // fires.
        advance(2500);
        assertEquals(0, unityMessageCount());
        advance(500);
        assertEquals("IAM failed to present in time.", lastToUnity(PRESENT_RESULT).getString("error"));
        assertTrue(timedOut.isFinishing());

        InAppMessageFullScreenActivity failed = show("c2", "i2", "b.html", 2).get();
        // With no console errors collected, the text given to onPresentFailed becomes the error
        // unchanged.
        failed.onPresentFailed("no banner");
        JSONObject message = lastToUnity(PRESENT_RESULT);
        assertEquals("no banner", message.getString("error"));
        assertIds(message, "c2", "i2", 2);
        assertTrue(failed.isFinishing());

        InAppMessageFullScreenActivity broken = show("c3", "i3", "c.html", 3).get();
        WebView webView = webView(broken);
        // A load error is reported as the description, then ", path: ", then the failing URL; the
        // code -6 does not appear in the text.
        shadowOf(webView).getWebViewClient()
                .onReceivedError(webView, -6, "net::ERR_FAILED", "file:///c.html");
        assertEquals("net::ERR_FAILED, path: file:///c.html",
                lastToUnity(PRESENT_RESULT).getString("error"));
        assertTrue(broken.isFinishing());
    }

    @Test
    public void actionIsReportedAndCloses() throws JSONException {
        InAppMessageFullScreenActivity activity = show("c1", "i1", "a.html", 7).get();
        activity.onPresented();

        // The arguments are id, type, auto as text and payload as text; the test expects "true" to
        // arrive as a JSON boolean.
        activity.onAction("buy", "button", "true", "{\"sku\":\"gems\"}");

        // Two messages are sent: the presented result first, then the action.
        assertEquals(2, unityMessageCount());
        JSONObject message = lastToUnity("OnInAppMessageClosedActionNative");
        assertIds(message, "c1", "i1", 7);
        // The action arrives as a JSON string inside the payload, not as an object, so it has to
        // be parsed a second time.
        JSONObject action = new JSONObject(message.getJSONObject("payload").getString("action"));
        assertEquals("buy", action.getString("id"));
        assertEquals("button", action.getString("type"));
        assertTrue(action.getBoolean("auto"));
        // The action's payload text is passed through as a string and is not parsed.
        assertEquals("{\"sku\":\"gems\"}", action.getString("payload"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeCurrentClosesTheMessageForGood() {
        ActivityController<InAppMessageFullScreenActivity> controller = show("c1", "i1", "a.html", 7);

        // closeCurrent starts the message activity again; when its intent reaches the running
        // message as a new intent, that message finishes.
        InAppMessageFullScreenActivity.closeCurrent(unityActivity);
        controller.newIntent(nextStarted());
        assertTrue(controller.get().isFinishing());

        // Destroying a message after it was closed must not start it again, so no intent follows.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());

        // With no message up, the activity that closeCurrent starts shows and reports nothing.
        InAppMessageFullScreenActivity.closeCurrent(unityActivity);
        controller = Robolectric.buildActivity(InAppMessageFullScreenActivity.class, nextStarted())
                .setup();
        // The launch from closeCurrent's intent finishes at once.
        assertTrue(controller.get().isFinishing());
        // 3000 ms would fire a presentation timeout if one had been set, yet the count stays at
        // zero.
        advance(3000);
        assertEquals(0, unityMessageCount());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }

    @Test
    public void nextMessageReplacesTheCurrentOne() throws JSONException {
        ActivityController<InAppMessageFullScreenActivity> controller = show("c1", "i1", "a.html", 7);
        // This is 2000 ms into the first message's 3000 ms window.
        advance(2000);

        InAppMessageFullScreenActivity.startInAppMessageFullScreenActivity(unityActivity,
                "c2", "i2", "b.html", 8);
        // The second request reaches the running activity as a new intent, and the same WebView
        // loads the new file.
        controller.newIntent(nextStarted());
        assertEquals("file:///b.html", shadowOf(webView(controller.get())).getLastLoadedUrl());

        // Here 2000 ms have passed since the switch and 4000 ms since the first start, and nothing
        // has fired. The new message restarts the timeout, which then fires at 3000 ms with the
        // second message's ids.
        advance(2000);
        assertEquals(0, unityMessageCount());
        advance(1000);
        JSONObject message = lastToUnity(PRESENT_RESULT);
        assertEquals("IAM failed to present in time.", message.getString("error"));
        assertIds(message, "c2", "i2", 8);
    }

    @Test
    public void messageStaysUpUntilClosed() {
        ActivityController<InAppMessageFullScreenActivity> controller = show("c1", "i1", "a.html", 7);
        Intent original = controller.getIntent();

        // Back is ignored, and the message does not finish.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        controller.pause().stop().destroy();
        // Runs whatever was posted to the main looper during destroy before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = nextStarted();
        // filterEquals compares action, data, type and component but not extras, so the campaignId
        // extra is checked separately.
        assertTrue(original.filterEquals(restarted));
        assertEquals("c1", restarted.getStringExtra("campaignId"));
    }

    @Test
    public void resultBranches() throws JSONException {
        // Console errors collected so far are appended to the failure text.
        InAppMessageFullScreenActivity failed = show("c1", "i1", "a.html", 1).get();
        // ERROR-level console messages are collected; the LOG-level one that follows is not.
        shadowOf(webView(failed)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught x", "a.js", 3, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(webView(failed)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "just a note", "a.js", 4, ConsoleMessage.MessageLevel.LOG));
        failed.onPresentFailed("load failed");
        // Traced: "load failed", a space, then "Uncaught x, source: a.js(3)." closed by a period;
        // the LOG line is absent.
        assertEquals("load failed Uncaught x, source: a.js(3).",
                lastToUnity(PRESENT_RESULT).getString("error"));

        // After a result, the timeout sends nothing.
        InAppMessageFullScreenActivity presented = show("c2", "i2", "b.html", 2).get();
        presented.onPresented();
        // Baseline taken after the presented result, so later checks count only new messages.
        int sent = unityMessageCount();
        advance(3000);
        assertEquals(sent, unityMessageCount());
        assertFalse(presented.isFinishing());

        // A null auto fails to send the action, and the message closes all the same.
        presented.onAction("x", "close", null, null);
        assertEquals(sent, unityMessageCount());
        assertTrue(presented.isFinishing());
    }
}
