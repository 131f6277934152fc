package amo.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * The app's one connection to Play billing (owned by the Application). Screens observe it: it
 * connects on their ON_CREATE, posts "ready" on readyEvent and the owned purchases on
 * purchaseUpdateEvent. Only destroy() ends the connection, so a second screen may observe it too.
 */
public class BillingClientLifecycle implements LifecycleEventObserver, PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingLifecycle";

    /** The owned purchases, after each query and each purchase update. */
    public final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();
    /** "ready" once connected; any other value means not ready. Never null. */
    public final MutableLiveData<String> readyEvent = new MutableLiveData<>();

    private final Application app;
    private BillingClient billingClient;

    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) create();
    }

    // A client that was ended cannot reconnect, so a new one is built.
    private void create() {
        if (billingClient == null || !billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(app).setListener(this).build();
            billingClient.startConnection(this);
        }
    }

    public void recreateBC() {
        destroy();
        create();
    }

    public void destroy() {
        if (billingClient != null) billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        int code = result.getResponseCode();
        Log.d(TAG, "setup: " + code);
        readyEvent.postValue(code == BillingResponseCode.OK ? "ready" : "error " + code);
        if (code == BillingResponseCode.OK) queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        readyEvent.postValue("disconnected");
    }

    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingResponseCode.OK) purchaseUpdateEvent.postValue(result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.d(TAG, "purchase update: " + result.getResponseCode());
        queryPurchases();
    }

    /** Starts the store's purchase screen for sku; the outcome arrives on purchaseUpdateEvent. */
    public BillingResult launchBillingFlow(Activity activity, String sku) {
        return billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).build());
    }

    public void acknowledgePurchase(String purchaseToken) {
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                result -> Log.d(TAG, "acknowledge: " + result.getResponseCode()));
    }

    public void consumeNow(Purchase purchase, ConsumeParams params, ConsumeResponseListener listener) {
        Log.d(TAG, "consume: " + purchase.getSku());
        billingClient.consumeAsync(params, listener);
    }
}
