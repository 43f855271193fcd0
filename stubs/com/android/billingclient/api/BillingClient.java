/*
 * Stand-in for Play Billing's client, which no registry here serves. It connects at once and
 * answers unpaid: it never delivers a purchase to its listener.
 */
package com.android.billingclient.api;

import android.content.Context;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        // Nothing is held open.
    }

    public static final class Builder {

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        /**
         * Builds without checks, unlike Play Billing, which throws when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }
}
