// Stand-in for Google Play's billing service: it connects, owns nothing and every purchase flow ends cancelled by the user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // What the service reports as owned; only tests add to it.
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connecting;
    private boolean ready;

    /** For tests only: the service reports this purchase as owned until it is consumed. */
    public static void addTestPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** For tests only: forgets every purchase added by addTestPurchase. */
    public static void clearTestPurchases() {
        owned.clear();
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    // The answer arrives later on the main thread, unless the connection was ended first.
    public void startConnection(BillingClientStateListener stateListener) {
        connecting = true;
        main.post(() -> {
            if (connecting) {
                connecting = false;
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connecting = false;
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(BillingResponseCode.SERVICE_DISCONNECTED, null);
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(owned));
    }

    // No purchase screen here: the flow starts and the user cancels it.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = new BillingResult(owns(params.getPurchaseToken()));
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = owns(token);
        if (code == BillingResponseCode.OK) owned.removeIf(p -> p.getPurchaseToken().equals(token));
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }

    private int owns(String token) {
        if (!ready) return BillingResponseCode.SERVICE_DISCONNECTED;
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) return BillingResponseCode.OK;
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }
}
