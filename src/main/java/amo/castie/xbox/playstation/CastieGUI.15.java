package amo.castie.xbox.playstation;
import amo.utils.Utils;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";

    DrawerLayout drawerLayout;

    /**
     * Static fields are shared by every instance of the activity.
     */
    public static MediaInfo lastMI;
    public static boolean isPaid = false;

    // Bridge that lets page JavaScript hand its HTML back to the activity
    final class HtmlInterface {
        Context context;

        HtmlInterface(Context context) {
            this.context = context;
        }

        /**
         * Only methods with this annotation can be called from page JavaScript. The WebView calls
         * it on its own thread, not the main thread.
         */
        @JavascriptInterface
        public final void showHTML(String html) {
            interpretHtml(html);
        }
    }

    /**
     * Rows are matched on "title" in the form title + ":::" + id. Only the first matching row
     * whose icon differs is updated, and the adapter is refreshed only then.
     */
    public void updateLISTIcon(DeviceDisplay display) {
        boolean changed = false;
        try {
            String icon = "";
            int pos;
            for (pos = 0; pos < LIST.size(); pos++) {
                if (LIST.get(pos).get("title").equals(display.title + ":::" + display.id)) {
                    icon = getListIcon(display.device.getFriendlyName(),
                            display.device.getModelName() + " " + display.device.getConnectedServiceNames());
                    if (!icon.equals(LIST.get(pos).get("icon"))) {
                        changed = true;
                        break;
                    }
                }
            }
            if (changed && !icon.equals("")) {
                if (isDebug) Log.i(TAG, "Updating icon for: " + pos + " to: " + icon);
                LIST.get(pos).put("icon", icon);
                adapter.refresh(LIST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        if (isDebug) Log.i(TAG, error.getMessage() + " error...");
    }

    /**
     * Both names are lowercased so the checks are case-insensitive. Any xbox model counts.
     */
    public boolean isUWPDevice(String friendlyName, String modelName) {
        String frien_name = friendlyName.toLowerCase();
        String model_name = modelName.toLowerCase();
        return model_name.contains("windows") || frien_name.contains("windows") || is_XBOX(model_name);
    }

    /**
     * Expects lowercase input. Returns true for any name containing "xbox".
     */
    public boolean is_XBOX(String name) {
        if (name.contains("xbox")) {
            if (!name.contains("one") && name.contains("360")) {
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in order and the first match wins. For example, a model containing "xbox" with a
     * friendly name containing "tv" gets the xbox result, because xbox is tested before the
     * friendly-name checks.
     */
    public String getListIcon(String friend, String model){
        String model_name = model.toLowerCase();
        String frien_name = friend.toLowerCase();

        // A friendly name starting with "castie-" takes precedence over every model check.
        if(frien_name.startsWith("castie-")){
            return "43";
        }else if(model_name.contains("windows") || frien_name.contains("windows")){
            return "0";
        }else if((model_name.contains("apple") || model_name.contains("mac") || model_name.contains("airplay"))){
            return "1";
        }else if(model_name.contains("google") || model_name.contains("playPoint") || model_name.contains("packetvideo") ||
                model_name.contains("nsz-gs")){
            return "6";
        }else if(model_name.contains("chromecast")){
            return "21";
        }else if(model_name.contains("xbox")){
            return "2";
        }else if(model_name.contains("playstation")){
            return "3";
        } else if(model_name.contains("roku")){
            return "5";
        }else if(model_name.contains("firetv")){
            return "12";
        }else if((frien_name.contains("samsung") || frien_name.contains("tv"))
                || (frien_name.contains("tcl")) || (frien_name.contains("lg"))
                || frien_name.contains("sony")){
            return "4";
        }else if (model_name.contains("xbmc")) {
            return "8";
        } else if (model_name.contains("sonos")) {
            return "10";
        } else if (model_name.contains("dlna")) {
            return "11";
        }else{
            return "9";
        }
    }

    public ArrayList<HashMap<String, String>> LIST;
    public DeviceAdapter adapter;
    FAHelper analytics;
    public ConnectableDevice mDevice;
    private Menu optionsMenu;

    public TextView txtCur;
    public TextView txtMax;
    public SeekBar sb;
    public MediaControl mMediaControl;
    public Timer mediaInfoTimer;
    public int pTime = 60;
    public String tryDurFrom = "";
    public boolean isCastieInfo = false;
    public long lastCInfo = 0;
    public int infoErr = 0;
    public String lastInfoErr = "";
    public boolean isCastieM3u = false;
    public static int plPos = 0;
    public static boolean isPlaylist = false;
    public static boolean isFFRW = false;

    private String durationMode = "rem";
    List<Cookie> cookies = new ArrayList<>();
    List<siteList> sites = new ArrayList<>();
    public long curTime = 0;
    public long lastcurTime = 0;
    public long curDur = 0;
    public long lCurDur = 0;
    public Boolean isPlaying = Boolean.FALSE;
    public Boolean isPaused = Boolean.FALSE;
    public Boolean pbCounted = Boolean.FALSE;
    public boolean noCount = false;
    public boolean tryPos = false;
    public boolean setBuff = false;
    Handler pslHandler = new Handler();
    private int counter = 0;
    private int pendingCount = 0;
    public boolean isDebug = true;
    public boolean seekTrack = false;

    /**
     * Compares pixel width with height. A square display counts as landscape.
     */
    private int getOrientation() {
        getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width < height ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Masks out the size bits of screenLayout. Sizes at XLARGE or above return true.
     */
    public static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Calls less than 25 ms apart are dropped. Each accepted call queues another infoRunnable one
     * second later, and earlier ones are not removed.
     */
    public void tryCastieInfo() {
        if ((System.currentTimeMillis() - lastCInfo) >= 25) {
            lastCInfo = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  pslHandler.postDelayed(infoRunnable, 1000);
                              }
                          }
            );
        }
    }

    /**
     * With isCastieInfo set, position comes from tryCastieInfo. Otherwise the device is asked
     * directly, and any failure, including a null device, is only printed when isDebug is true.
     */
    public void tryPositionInfo() {
        int runAnyway = 1;
        if (isCastieInfo) {
            tryCastieInfo();
        } else {
            try {
                if (!mDevice.hasCapability(MediaControl.Position)) {
                    if (isDebug) Log.i(TAG, "noPosition");
                    runAnyway = 0;
                }
                if (runAnyway == 1) {
                    // For a Castie player the device is not queried for position, unless its model
                    // name is exactly "FireTV" or "Roku".
                    if ((hasCastiePlayer(mDevice) && (mDevice.getModelName() != null && !mDevice.getModelName().equals("FireTV") && !mDevice.getModelName().equals("Roku")))) {
                        // position is not queried for this player
                    } else {
                        if (mMediaControl != null) {
                            mMediaControl.getPosition(posL);
                        } else {
                            // The media control is looked up once and cached in mMediaControl for
                            // later calls.
                            mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                            mMediaControl.getPosition(posL);
                        }
                    }
                }
            } catch (Exception e) {
                if (isDebug) e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as tryPositionInfo, but without the Castie player check.
     */
    public void tryDurationInfo() {
        int runAnyway = 1;
        Log.i(TAG, "TDR: " + tryDurFrom + " : " + isCastieInfo);

        if (isCastieInfo) {
            tryCastieInfo();
        } else {
            try {
                if (!mDevice.hasCapability(MediaControl.Duration)) {
                    if (isDebug) Log.i(TAG, "noDuration");
                    runAnyway = 0;
                }
                if (runAnyway == 1) {
                    if (mMediaControl != null) {
                        mMediaControl.getDuration(durL);
                    } else {
                        mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                        mMediaControl.getDuration(durL);
                    }
                }
            } catch (Exception e) {
                if (isDebug) e.printStackTrace();
            }
        }
    }

    final Handler handler = new Handler();

    /**
     * Restarts the one-second playback ticker. curTime advances by one per tick while playing and
     * not buffering, so it counts estimated seconds rather than reading the device clock.
     */
    public void runMediaInfoTimer() {
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.removeMessages(0);
                // Timer runs its task on a background thread. All label and seek bar updates are
                // posted to handler, which was created with the activity, so they run on that
                // thread's looper.
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            pendingCount++;

                            if (pendingCount % 5 == 0) {
                                getOrientation();
                                if (isDebug)
                                    Log.i(TAG, "RMIT: cTime: " + curTime + " cDur: " + curDur + " sb: " + setBuff + " nc: " + noCount);
                            }

                            // Polling needs curTime strictly above pTime and an exact multiple of
                            // it. With pTime 60 the first query runs at 120 s, then at 180 s, 240
                            // s and so on.
                            if ((curTime > pTime)) {

                                if (!noCount) {

                                    if ((curTime % pTime) == 0) {
                                        if (curTime != lastcurTime) {
                                            tryPos = false;
                                            tryPositionInfo();
                                            // Duration is re-queried only while it is still under
                                            // 5 s or still equals lCurDur.
                                            if (curDur < 5 || lCurDur == curDur) {
                                                tryDurFrom = "8357";
                                                tryDurationInfo();
                                            }

                                        }
                                    }


                                    // Every 600 counted seconds, for example at 600 and 1200, a
                                    // page view is tracked and triggerInter runs.
                                    if ((curTime % 600) == 0) {
                                        if (curTime != lastcurTime) {
                                            if (analytics != null) {
                                                analytics.trackPageView("/IsPlaying");
                                            }
                                            triggerInter();
                                        }
                                    }
                                }
                            }

                            // Mime types containing "x-mpeg", such as "application/x-mpegURL", are
                            // treated as stream info. isCastieM3u also counts.
                            boolean isCastieMediaInfo = ((lastMI != null) && (lastMI.getMimeType() != null) && (lastMI.getMimeType().contains("x-mpeg")));
                            if (!isCastieMediaInfo) {
                                isCastieMediaInfo = isCastieM3u;
                            }

                            if (isPlaying && !setBuff) {
                                lastcurTime = curTime;
                                curTime = (curTime + 1);

                                checkPBLimit();

                                // pbCounted makes this fire once per playback. With curDur 1000 it
                                // fires at curTime 901, where cPer is 90.1.
                                if (!pbCounted && curDur > 0 && curTime > 0) {
                                    double cPer = (((double) curTime / (double) curDur) * 100);
                                    if (cPer > 90) {
                                        String cDP = Double.toString(cPer);

                                        pbCounted = true;

                                        // Logs only the first four characters, for example "90.1".
                                        if (isDebug && cDP.length() > 4) {
                                            Log.i(TAG, "CDP: " + cDP.substring(0, 4) + "%");
                                        }

                                        if (!isPaid) {
                                            Utils.subtractAndSavePB();
                                        }
                                    }
                                }
                            }

                            if (curTime > 6 && curDur > 6) { //To prevent 0 = 0

                                // Non-stream media: at or past the duration, either stop or move
                                // to the next playlist entry. curTime is reset and the return
                                // skips the label update for this tick.
                                if ((curTime == curDur) || (curTime > curDur)) {
                                    if (!isCastieMediaInfo) {
                                        if (isDebug)
                                            Log.i(TAG, "End cTime: " + curTime + " cDur: " + curDur + " :" + isCastieMediaInfo);
                                        if (!isPlaylist && !isCastieM3u) {
                                            cancelMediaInfo("End");
                                        } else {
                                            if (!isFFRW) {
                                                startPlaylist(plPos + 1);
                                            }
                                        }
                                        curTime = 0;
                                        return;
                                    } else if (isCastieM3u) {

                                        // M3u streams are given 2 s past the reported duration
                                        // before info is re-fetched. lastCInfo is cleared so the
                                        // 25 ms throttle in tryCastieInfo cannot block the call.
                                        if ((curTime - curDur) >= 2) {
                                            if (isCastieInfo) {
                                                if (isDebug)
                                                    Log.i(TAG, "Transitional...");

                                                lastCInfo = 0;
                                                // Retries stop and playback is ended once infoErr
                                                // exceeds 3 or the last error text contains
                                                // "failed".
                                                if (!lastInfoErr.contains("failed") && infoErr <= 3) {
                                                    tryCastieInfo();
                                                } else {
                                                    cancelMediaInfo("End");
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (curTime > 0) {
                                // The millisecond value is formatted as HH:mm:ss in UTC so Date
                                // renders an elapsed time, not a clock time. Example: 75 s gives
                                // "00:01:15", then "01:15", then "1:15".
                                int time = (int) (curTime * 1000);
                                SimpleDateFormat dateFormat = null;

                                boolean hs = false;
                                boolean xhs = false;

                                TimeZone tz = TimeZone.getTimeZone("UTC");
                                dateFormat = new SimpleDateFormat("HH:mm:ss");
                                dateFormat.setTimeZone(tz);

                                String localTime = dateFormat.format(new Date(time));

                                if (localTime.startsWith("00:")) {
                                    localTime = localTime.substring(3);
                                }

                                // Runs after "00:" is stripped, so it also drops the leading zero
                                // of minutes 01 and 02. Example: 3725 s gives "01:02:05", which
                                // becomes "1:02:05".
                                if (localTime.startsWith("01:") || localTime.startsWith("02:")) {
                                    localTime = localTime.substring(1);
                                }

                                // A 7- or 4-character result is marked so the padded text can be
                                // trimmed by one character or given a trailing space.
                                if (localTime.length() == 7) {
                                    hs = true;
                                }
                                if (localTime.length() == 4) {
                                    xhs = true;
                                }

                                if (!setBuff && !noCount) {
                                    if (localTime.length() < 8) {
                                        // Appends one e_str per character short of 8, whatever
                                        // e_str holds.
                                        for (int i = localTime.length(); i < 8; i++) {
                                            localTime = localTime + getString(amo.castie.xbox.playstation.R.string.e_str);
                                        }
                                    }

                                    if (hs) {
                                        localTime = localTime.substring(0, (localTime.length() - 1));
                                        hs = false;
                                    } else if (xhs) {
                                        localTime = (localTime + " ");
                                        xhs = false;
                                    }

                                    txtCur.setText(localTime);
                                    sb.setProgress((int) curTime);
                                } else if (noCount && curTime > 5 && isPaused
                                        && txtCur.getText().equals("buffering")) {
                                    txtCur.setText(localTime);
                                    sb.setProgress((int) curTime);
                                }

                                // Stream info with a duration of 600 s or less shows "live" in
                                // place of the remaining time.
                                if (isCastieMediaInfo && curDur <= 600 && !isCastieM3u) {
                                    String infText = getString(amo.castie.xbox.playstation.R.string.e_str) + getString(amo.castie.xbox.playstation.R.string.e_str) + "live" + getString(amo.castie.xbox.playstation.R.string.e_str);

                                    // While seekTrack is set, txtMax is left unchanged.
                                    if (!seekTrack) {
                                        txtMax.setText(infText);
                                    }
                                    sb.setProgress((int) curTime);
                                } else {
                                    if (durationMode.equals("rem")) {
                                        if (curDur > 5) {

                                            // Example: curDur 600 and curTime 75 give 525000 ms.
                                            // That formats to "00:08:45", then "08:45", then
                                            // "8:45".
                                            int rTime = (int) ((curDur - curTime) * 1000);

                                            if (rTime > 0) {
                                                try {
                                                    TimeZone rtz = TimeZone.getTimeZone("UTC");
                                                    SimpleDateFormat rdf = new SimpleDateFormat("HH:mm:ss");
                                                    rdf.setTimeZone(rtz);

                                                    String remTime = rdf.format(new Date(rTime));

                                                    if (remTime.startsWith("00:")) {
                                                        remTime = remTime.substring(3);
                                                    }

                                                    if (remTime.startsWith("0")) {
                                                        remTime = remTime.substring(1);
                                                    }

                                                    if (remTime.length() == 7) {
                                                        hs = true;
                                                    }
                                                    if (remTime.length() == 4) {
                                                        xhs = true;
                                                    }

                                                    if (!setBuff && !noCount) {
                                                        if (remTime.length() < 8) {
                                                            for (int i = remTime.length(); i < 8; i++) {
                                                                // Padding goes before the remaining time, so the
                                                                // text ends flush against the right edge.
                                                                remTime = getString(amo.castie.xbox.playstation.R.string.e_str) + remTime;
                                                            }
                                                        }
                                                        if (hs) {
                                                            remTime = remTime.substring(1);
                                                        } else if (xhs) {
                                                            remTime = " " + remTime;
                                                        }
                                                        if (!seekTrack) {
                                                            txtMax.setText(remTime);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    if (isDebug) e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exc) {
                            if (isDebug) exc.printStackTrace();
                        }
                    }
                });
            }
        };

        try {
            // Any earlier timer is cancelled first. Two live timers would each add a second per
            // tick and double the count.
            if (mediaInfoTimer != null) {
                mediaInfoTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isDebug)
            Log.i(TAG, "setting rmi");

        mediaInfoTimer = new Timer();
        // First tick comes after 1000 ms, then one every 1000 ms. pTime is set below, before that
        // first tick reads it.
        mediaInfoTimer.schedule(doAsynchronousTask, 1000, 1000);

        if (lastMI != null) {
            if (lastMI.getMimeType() != null) {
                if (lastMI.getMimeType().startsWith("video/")) {
                    pTime = 60; //(60 * 1);
                    // Videos longer than 600 s are polled every 300 s instead of every 60 s.
                    if (curDur > 600) {
                        pTime = 300; //(60 * 5);
                    }
                } else if (lastMI.getMimeType().startsWith("audio/")) {
                    pTime = 60;
                } else {
                    pTime = 60;
                }
            } else {
                pTime = 60;
            }
        }

        if (isDebug)
            Log.i(TAG, "rmi set");
    }
}
