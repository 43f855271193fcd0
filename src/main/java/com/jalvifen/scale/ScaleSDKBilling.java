/*
 * Connects a Play Billing client when constructed and forwards each completed purchase to the
 * engine as a JSON message. The constructor builds the client on the current activity with the
 * update listener, then calls connect. Updates reported as OK reach handlePurchase one purchase at
 * a time, and only purchases in the PURCHASED state are serialized and sent as OnNativePurchase. A
 * dropped service connection makes connect run again.
 */
package com.jalvifen.scale;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleSDKBilling {

    PurchasesUpdatedListener billingListener =  new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Non-OK results send nothing. An OK result with a null list is also ignored.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
               if (list != null) {
                   for (Purchase p : list) {
                       handlePurchase(p);
                   }
               }
            }

        }
    };

    BillingClient scaleBillingClient;

    ScaleSDKBilling() {
        // Pending purchases are allowed, but handlePurchase skips them, so they produce a message
        // only when a later update reports them as PURCHASED.
        scaleBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases().setListener(billingListener).build();
        connect();
    }

    private void handlePurchase(Purchase purchase) {

        // Only the PURCHASED state is forwarded. PENDING and any other state send nothing from
        // here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("productId", purchase.getSku());
                payload.put("transactionId", purchase.getOrderId());
                // The raw purchase JSON and its signature travel together, so the receiver gets
                // the receipt exactly as the library reported it.
                payload.put("purchaseReceipt", purchase.getOriginalJson());
                payload.put("purchaseTime", purchase.getPurchaseTime());
                payload.put("receiptSignature", purchase.getSignature());
                ScaleSDK.getInstance().unitySendMessageWithPayload("OnNativePurchase", null, payload);
            } catch (JSONException e) {
                // A JSON error drops the message for this purchase only. The listener loop still
                // handles the rest of the list.
                e.printStackTrace();
            }
        }

    }

    private void connect() {
        scaleBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    ScaleSDK.logNative("Billing client is connected");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                ScaleSDK.logNative("Billing client disconnected");
                // Reconnects at once after each drop, with the same listener setup as the first
                // connection.
                connect();
            }
        });
    }

    public void disconnect() {
        // Ends the connection opened by connect. The constructor is the only place that starts the
        // first connection.
        scaleBillingClient.endConnection();
    }
}
