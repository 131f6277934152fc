package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.castie.http.LocalProxyService;
import amo.utils.Utils;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

// The Application: sets up the static helpers, the notification channel and the local server,
// and owns the one billing connection.
public class CastieLoader extends Application {
    private static final String TAG = "CastieLoader";
    private static CastieLoader instance;
    private BillingClientLifecycle billingClientLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        AdBlocker.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CastieNotificationService.CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        CastieNotificationService.init(this);
        restartIfNeeded();
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        if (billingClientLifecycle == null)
            billingClientLifecycle = new BillingClientLifecycle(this);
        return billingClientLifecycle;
    }

    // Starts the local server again when it has stopped (or its port has changed).
    public static void restartIfNeeded() {
        if (LocalProxyService.isAlive()) return;
        try {
            LocalProxyService.start(instance);
        } catch (Exception e) {
            Log.e(TAG, "Local server failed to start", e);
        }
    }
}
