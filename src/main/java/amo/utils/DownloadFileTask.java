/*
 * Downloads one URL into the app's files directory and shows its progress in a notification of its
 * own. doInBackground builds a file name, streams the body in 16 KB chunks and publishes the
 * percentage and kilobytes only when the percentage changes. onProgressUpdate and onPostExecute
 * turn these values into notification updates on the main thread. Each task takes its id from a
 * static counter, so parallel downloads show separate notifications, and each later update
 * replaces its own.
 */
package amo.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import amo.castie.xbox.playstation.CastieNotificationService;
import amo.castie.xbox.playstation.R;

// Downloads (url, title) into <files>/Castie/Downloads with a progress notification.
public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    /**
     * Notification ids start at 600 and grow by one for each task created.
     */
    private static int nextId = 600;
    private final Context ctx;
    private final int id = nextId++;
    private String title = "";
    /**
     * Written in doInBackground and read by onProgressUpdate; it is -1 when the server sends no
     * length.
     */
    private long total;

    public DownloadFileTask(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection c = null;
        try {
            // A non-empty title argument wins; otherwise the decoded last path segment of the URL
            // is used.
            String name = params.length > 1 && params[1] != null && !params[1].equals("") ? params[1] : Utils.getFileNameFromUri(params[0]);
            // Characters not allowed in file names become underscores, so "a/b:c" is saved as
            // "a_b_c".
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
            String ext = Utils.getMimeExt(params[0]);
            // A known extension from the URL is added only when the name lacks it, so "Clip" from
            // ".../x.mp4" becomes "Clip.mp4".
            if (!ext.equals("") && !name.toLowerCase().endsWith("." + ext)) name = name + "." + ext;
            title = name;
            c = (HttpURLConnection) new URL(params[0]).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // A status outside 2xx ends the task with text such as "HTTP 404", which is then shown
            // as a failure.
            if (c.getResponseCode() / 100 != 2) return "HTTP " + c.getResponseCode();
            File dir = new File(Utils.getFilesDirStringAbsolute(ctx) + "/Castie/Downloads");
            dir.mkdirs();
            total = c.getContentLengthLong();
            long done = 0;
            int last = -1;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] b = new byte[16384];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    done += n;
                    // With a known length, 5 MB of 20 MB gives 25. Without one the value is -1,
                    // which makes the bar indeterminate.
                    int pct = total > 0 ? (int) (done * 100 / total) : -1;
                    // Without a length the percentage stays -1, so only the first chunk is
                    // published.
                    if (pct != last) { last = pct; publishProgress(pct, (int) (done / 1024)); }
                }
            }
            // null tells onPostExecute the download succeeded.
            return null;
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... p) {
        // The second value is the kilobytes received; the total is appended only when it is known.
        notify(p[0], p[1] + " KB" + (total > 0 ? " / " + total / 1024 + " KB" : ""));
    }

    @Override
    protected void onPostExecute(String error) {
        // The final notification always shows a full bar, on success and on failure.
        notify(100, error == null ? "Complete" : "Failed: " + error);
    }

    private void notify(int pct, String totals) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every update rebuilds the custom view and posts it under the task's id. setOnlyAlertOnce
        // keeps the repeated updates silent.
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.custom_pbarnote);
        rv.setProgressBar(R.id.progressBar, 100, Math.max(pct, 0), pct < 0);
        rv.setTextViewText(R.id.totals, totals);
        rv.setTextViewText(R.id.dlTitle, title);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CastieNotificationService.CHANNEL_ID)
                .setCustomContentView(rv).setSmallIcon(R.drawable.castie_device_48_w)
                .setContentTitle("Castie").setOnlyAlertOnce(true);
        nm.notify(id, b.build());
    }
}
