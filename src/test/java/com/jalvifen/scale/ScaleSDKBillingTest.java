/*
 * Drives ScaleSDKBilling's purchase listener by hand, because the stubbed BillingClient never
 * calls it. What reaches Unity is read back from the Android log lines that the UnityPlayer stub
 * writes under tag "Unity". One test expects a completed purchase to arrive as a single
 * OnNativePurchase message with its fields mapped. The other expects a pending purchase, a non-OK
 * code and a null list to send nothing.
 */
package com.jalvifen.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDKBillingTest {

    private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK);
    /**
     * Matches Play Billing's PurchaseState.PENDING, which the Purchase stub does not define.
     */
    private static final int PENDING = 2;

    @Before
    public void startUnity() {
        // UnityPlayer.currentActivity is static, so each test replaces it with a fresh Robolectric
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The JSON has the fields the Purchase stub parses, and the second argument comes back from
     * getSignature(), which the test expects as receiptSignature.
     */
    private static Purchase purchase(int state) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA.1234\",\"productId\":\"gems_100\","
                + "\"purchaseTime\":1765843200000,\"purchaseState\":" + state + "}", "c2lnbmVk");
    }

    @Test
    public void completedPurchaseReachesUnity() throws JSONException {
        Purchase purchase = purchase(Purchase.PurchaseState.PURCHASED);

        ScaleSDK.getInstance().billing.billingListener
                .onPurchasesUpdated(OK, Collections.singletonList(purchase));

        // ShadowLog is cleared between tests, so exactly one Unity line means exactly one message
        // was sent.
        List<ShadowLog.LogItem> toUnity = ShadowLog.getLogsForTag("Unity");
        assertEquals(1, toUnity.size());
        // The stub logs "gameObject.method message", so removing this prefix leaves the JSON built
        // by unitySendMessageWithPayload.
        String prefix = "ScaleSDK.OnNativePurchase ";
        assertTrue(toUnity.get(0).msg.startsWith(prefix));
        JSONObject message = new JSONObject(toUnity.get(0).msg.substring(prefix.length()));
        assertFalse(message.has("error"));
        JSONObject payload = message.getJSONObject("payload");
        assertEquals("gems_100", payload.getString("productId"));
        // orderId is expected under transactionId, and getSku() under productId.
        assertEquals("GPA.1234", payload.getString("transactionId"));
        assertEquals(purchase.getOriginalJson(), payload.getString("purchaseReceipt"));
        assertEquals(1765843200000L, payload.getLong("purchaseTime"));
        assertEquals("c2lnbmVk", payload.getString("receiptSignature"));
    }

    @Test
    public void pendingPurchasesOtherCodesAndNoListSendNothing() throws JSONException {
        ScaleSDKBilling billing = ScaleSDK.getInstance().billing;

        // Each of the three calls must be dropped: state 2 with OK, a PURCHASED purchase with
        // response code 1, and OK with a null list.
        billing.billingListener.onPurchasesUpdated(OK, Collections.singletonList(purchase(PENDING)));
        billing.billingListener.onPurchasesUpdated(new BillingResult(1),
                Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED)));
        billing.billingListener.onPurchasesUpdated(OK, null);

        // An empty Unity log shows that none of the three calls reached UnitySendMessage.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
