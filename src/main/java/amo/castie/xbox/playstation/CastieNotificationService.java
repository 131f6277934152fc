/*
 * Posts and removes one ongoing notification that reopens CastieGUI when tapped. init must run
 * before getInstance returns anything but null; CastieLoader calls it after creating the channel,
 * and cancelAllNow does nothing while no instance exists. Every post uses NOTIFICATION_ID, so a
 * new media item replaces the one shown instead of adding another.
 */
package amo.castie.xbox.playstation;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.connectsdk.core.MediaInfo;

// The "now casting" notification on channel castie_media_pb_channel; CastieLoader sets it up.
public class CastieNotificationService {
    public static final String CHANNEL_ID = "castie_media_pb_channel";
    private static final int NOTIFICATION_ID = 526;
    private static CastieNotificationService instance;
    private final Context ctx;

    private CastieNotificationService(Context ctx) {
        this.ctx = ctx;
    }

    static void init(Context ctx) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        instance = new CastieNotificationService(ctx.getApplicationContext());
    }

    public static CastieNotificationService getInstance() {
        return instance;
    }

    public void createNotification(MediaInfo mi) {
        Intent open = new Intent(ctx, CastieGUI.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post;
        // FLAG_IMMUTABLE gives the mutability flag that newer Android versions demand.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.castie_device_48_w)
                .setColor(ContextCompat.getColor(ctx, R.color.holocyan2))
                .setContentTitle(mi.getTitle())
                .setContentText(mi.getDescription())
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // With setOnlyAlertOnce, a repost under the same id updates the notification without
        // sounding again.
        manager(ctx).notify(NOTIFICATION_ID, b.build());
    }

    public void removeAllNotifications() {
        manager(ctx).cancel(NOTIFICATION_ID);
    }

    public static void cancelAllNow() {
        if (instance != null) instance.removeAllNotifications();
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
