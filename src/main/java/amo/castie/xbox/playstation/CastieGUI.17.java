package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import amo.utils.VideoWV;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.google.android.material.navigation.NavigationView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity
        implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String curDesc;
    public static String curImageUrl;
    public static String curMime;
    public static String curTitle;
    public static MediaInfo lastMI;
    public static String lastPathURI = "";
    public static String lastPlay = "";
    public static int timeJump = 30;
    public static Boolean mayPlay = false;
    public static Boolean mayDL = false;

    public ConnectableDevice mDevice;
    public MediaControl mMediaControl;
    private Menu optionsMenu;

    SharedPreferences prefs;

    public Button ffBtn;
    public Button pause;
    public Button play;
    public Button rwdBtn;
    public SeekBar sb;
    public List<SambaServers> ss;
    public TextView txtCur;
    public TextView txtMax;
    public int pTime = 60;
    public static String TAG = "CastieGUI";
    public boolean castiePaused = false;
    public boolean needsReward = false;
    public boolean ispbLReward = false;
    public boolean hasRewarded = false;
    public boolean userEarned = false;
    public static boolean isPaid = false;
    public static boolean isPlaylist = false;
    public RelativeLayout playbackLayout;
    public boolean isXboxCastie = false;
    public boolean triggerReward = false;
    public boolean rewardTriggered = false;
    public boolean PBLimitReached = false;
    public static boolean isFFRW = false;
    public boolean isCastieInfo = false;
    public List<String> lastPStates = new ArrayList<>();
    public long lastRShow = 0;
    public long lastPStop = 0;
    public long lastTPosR = 0;
    public boolean isCastieM3u = false;
    public boolean showSuccess = false;
    public long lastPSLRun = 0;
    public String pslRun = "";
    private int retryCount = 0;
    private String durationMode = "rem";
    public long cMediaP = 0;
    List<siteList> siteLists = new ArrayList<>();
    List<Cookie> cookies = new ArrayList<>();
    List<VideoWV> videoList = new ArrayList<>();

    public boolean userRated = false;
    public boolean dontask = false;
    public String curAWUrl = "";
    public String curDevice = "";

    public long curTime = 0;
    public long lastcurTime = 0;
    public long curDur = 0;
    public long curDurM = 0;
    public long lCurDur = 0;
    public long curPos = 0;
    public long lastPos = 0;
    public long curPosM = 0;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean isStopped = false;
    public boolean noCount = false;
    public boolean tryPos = false;
    public boolean isImage = false;
    public boolean upgradeCancel = false;
    public boolean setBuff = false;

    final Handler handler = new Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();
    private int unusedCount = 0;
    public boolean isDebug = true;

    AjaxCallback<String> statusCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String result, AjaxStatus status) {
            if (isDebug) Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

    public Runnable pbr_Runnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        markPlaybackLimit();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    };

    public static String CDash = "Castie-";

    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;

    /**
     * Only 10, 30 and 60 second jumps have images; any other timeJump leaves both button
     * backgrounds as they are.
     */
    public void swapTimeImages() {
        switch (timeJump) {
            case 10:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_10);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_10);
                break;
            case 30:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_30);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_30);
                break;
            case 60:
                ffBtn.setBackgroundResource(R.drawable.time_jump_right_60);
                rwdBtn.setBackgroundResource(R.drawable.time_jump_left_60);
                break;
        }
    }

    public void sendNewNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When no title was set, the text fields are taken from the last MediaInfo so
                    // the notification still has a title and art.
                    if (curTitle.equals("") && lastMI != null) {
                        curTitle = lastMI.getTitle();
                        curDesc = lastMI.getDescription();
                        curMime = lastMI.getMimeType();
                        curImageUrl = lastMI.getArtUrl();
                    }
                    if (isDebug) Log.i(TAG, "Title: " + curTitle);
                    if (isDebug) Log.i(TAG, "Desc: " + curDesc);
                    if (isDebug) Log.i(TAG, "Mime: " + curMime);
                    if (isDebug) Log.i(TAG, "Art: " + curImageUrl);
                    if (isDebug) Log.i(TAG, "DID: " + mDevice.getId());
                    MediaInfo.Builder builder = new MediaInfo.Builder("", "");
                    builder.setDeviceID(mDevice.getId())
                            .setArtUrl(curImageUrl)
                            .setIcon(curImageUrl)
                            .setDescription(curDesc)
                            .setTitle(curTitle);

                    // lastMI is only filled here when empty, so an existing MediaInfo keeps its
                    // own mime type for updatePollTime.
                    if (lastMI == null) lastMI = builder.build();
                    // Images get no media notification.
                    if (!isImage) {
                        CastieNotificationService.getInstance().createNotification(builder.build());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    public void cancelNotifications(String message) {

        if (isDebug) Log.i(TAG, message);
        try {
            CastieNotificationService.getInstance().removeAllNotifications();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs once each time showSuccess is set, and counts one finished media item per run.
     */
    public void showSuccessPrompt() {
        if(!showSuccess) return;
        // The pre-increment runs on every call, so cMediaP goes up even when no popup shows. The
        // checks are tried in order and only the first match shows. For example, 35 hits the 5
        // rule, so the rating question is not asked then; 63 reaches the 7 rule. "%,d" groups
        // digits, so 1000 is shown as "1,000".
        if(++cMediaP % 5 == 0 && !mayDL) {
            String pbT = getResources().getString(R.string.pbThanks).replace("%x", String.format("%,d", cMediaP));
            showPopup(getResources().getString(R.string.pbSupportTitle), pbT, "upgrade");
        }
        else if (cMediaP % 7 == 0 && (!userRated || !dontask)) {
            dontask = true;
            Log.i(TAG,"UR: " + userRated);
            if (!userRated) showPopup(getResources().getString(R.string.pbHow), getResources().getString(R.string.pbRateQ), "rateQ");

        } else if (cMediaP % 9 == 0 && (!userRated || !dontask) && !isPaid) {
            showPopup(getResources().getString(R.string.pbSupportTitle), getResources().getString(R.string.pbSupport), "support");
        }
        updateMediaCount();
        showSuccess = false;
    }

    public void hideRating() {
        try {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_rate);
            menuItem.setVisible(false);
            // commit() writes the flag at once, before the method returns.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("rated", true);
            edit.commit();
            userRated = true;
        } catch (Exception ex) {
        }
    }

    public void resetRate() {
        try {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_rate);
            menuItem.setVisible(true);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("rated", false);
            edit.commit();
            userRated = true;
        } catch (Exception ex) {
        }
    }

    public void setupNewPlayback() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) Log.i(TAG, "SNPlay");

                // Images have no duration callback, so they are counted here instead of in
                // showSuccessPrompt.
                if (isImage) {
                    ++cMediaP;
                    updateMediaCount();
                }

                isPlaying = true;

                isPaused = false;
                isStopped = false;
                try {
                    lastPlay = mDevice.getFriendlyName();
                } catch (Exception ex) {
                }

                // The first position poll waits 6 s so the receiver has time to start playback.
                if (!isImage) posHandler.postDelayed(posRunnable, 6000);

                pslRun = "SNPB";

                if (!isImage) pslHandler.postDelayed(pslRunnable, 250);
                // A null mime type skips the controls, the notification and the timer.
                if (curMime != null && !curMime.contains("image/")) {
                    showPlaybackControls(true, "9659");
                    sendNewNotification();
                    curTime = 0;
                    runMediaInfoTimer();
                }
            }
        });
    }

    public void resetLastPStates() {

        // Starts over with five "Unknown" entries.
        try {
            lastPStates = new ArrayList<>();
            lastPStates.add("Unknown");
            lastPStates.add("Unknown");
            lastPStates.add("Unknown");
            lastPStates.add("Unknown");
            lastPStates.add("Unknown");

        } catch (Exception e) {

        }
    }

    public void handleFinished() {

        Log.i(TAG, "HF: " + isPlaying + " : " + isPaused + " : " + curPos + " " + curDur);
        isPlaying = false;
        isCastieM3u = false;
        isPaused = false;
        setBuff = false;
        // handlePosition compares against this time and waits at least 5 s after a stop before it
        // forces play again.
        lastPStop = System.currentTimeMillis();
        cancelMediaInfo("End");
        if (!isPlaylist) {

            Log.i(TAG,"IP: " + isPlaylist);
            showPlaybackControls(false, "9889");
        }
        cancelNotifications("handleFinished");
    }

    public void setupNewPlaying(int idx) {

        final int positionX = idx;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CastieGUI.isFFRW = false;
                noCount = false;
                isPlaying = true;
                isPaused = false;
                setBuff = false;
                togglePlayback(true);

                // Controls, timer and notification are set up only when the controls are hidden,
                // so a repeated call does not start them twice.
                if (playbackLayout.getVisibility() == View.GONE) {
                    play.setBackgroundResource(R.drawable.ic_action_pause);
                    showPlaybackControls(true, "9909");
                    runMediaInfoTimer();

                    curAWUrl = curImageUrl;
                    sendNewNotification();
                }

                // A positive index also asks for fresh media info after 1 s.
                if (positionX > 0) {

                    try {
                        pslRun = "info";
                        pslHandler.postDelayed(pslRunnable, 1000);


                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }

            }
        });
    }

    public void checkPSL() {

        // The PSL check only runs while nothing is playing or paused. It is also limited to once
        // per 10 s, counted from lastPSLRun.
        if (isPlaying || isPaused) return;

        pslRun = "cPSL";
        if ((System.currentTimeMillis() - lastPSLRun) > 10000) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pslHandler.postDelayed(pslRunnable, 1000);
                }
            });
        }
    }

    /**
     * d is in milliseconds and curDur is in whole seconds. For example, 5,400,000 ms gives 5400 s.
     */
    public void handleDuration( long d) {
        if (isDebug) Log.i(TAG, "Dur: " + d);
        noCount = false;
        curDurM = d;
        curDur = d / 1000;

        // This must come after curDur is set, because the poll interval depends on it.
        updatePollTime();

        // A duration under 5 s is taken as not yet known. Position is polled again after 2 s, up
        // to three times (retryCount 0, 1 and 2). After that the short value is shown as it is.
        if ( curDur < 5) {
            if (isDebug) Log.i(TAG, "Invalid Dur, retry..." + retryCount);
            if (retryCount <= 2) {
                tryPos = false;
                posHandler.postDelayed(posRunnable, 2000);
                retryCount++;
                return;
            }
        }

        else if(curDur > 600 && !rewardTriggered && !isPaid) {

            rewardTriggered = true;
            pslHandler.postDelayed(pbr_Runnable, 10000);
        }

        runOnUiThread(new Runnable() {
            public void run() {

                if (sb.getVisibility() == View.GONE) sb.setVisibility(View.VISIBLE);
                // The millisecond count is formatted as a UTC time of day, so the hours wrap after
                // 24. For example, 5,400,000 ms gives "01:30:00".
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(tz);
                String time = df.format(new Date(curDurM));


                try {


                    String[] units = time.split(":"); //will break the string up into an array
                    int[] nums = new int[units.length];
                    for (int i = 0; i < units.length; i++)
                      nums[i] = Integer.parseInt(units[i]);

                    // The seek bar maximum is rebuilt from the formatted fields. For example,
                    // "01:30:00" gives 3600 + 1800 + 0 = 5400.
                    int hours = nums[0] * 3600; //first element of the array is hours
                    int minutes = nums[1] * 60; //second element is minutes
                    int seconds = nums[2]; //third is seconds


                    // A zero hour is dropped, and then a leading "01:" or "02:" loses its zero. By
                    // then that part may be the minutes. For example, "00:01:30" becomes "1:30".
                    if (time.startsWith("00:")) {
                        time = time.substring(3);
                    }

                    if( time.startsWith("01:") || time.startsWith("02:")) time = time.substring(1);

                    String ept = "";
                    // Left-padded with spaces to 8 characters. For example, "04:05" becomes "
                    // 04:05".
                    if (time.length() < 8) {

                        int mx = time.length();
                        while (mx < 8) {

                            ept += " ";
                            mx++;
                        }

                        time = ept + time;
                    }


                    int durationSeconds = (int) (hours + minutes + seconds);

                    if (!durationMode.equals("rem") && curDur > 5)
                        txtMax.setText(time);
                    sb.setMax(durationSeconds);

                    // The current-time label shows "buffering" in the first 3 s, or when the clock
                    // is exactly 2 s past its last recorded value while playing.
                    if (
                            ((curTime == lastcurTime +2) && isPlaying) || (curTime <= 3)) {
                        txtCur.setText("buffering");
                        lCurDur = 0L;
                    }


                } catch (Exception ex) {

                    if (ex.getMessage() != null) Log.i(TAG, ex.getMessage());
                }


                // The success prompt only counts media with a real duration.
                if (curDur > 5) {
                    showSuccessPrompt();
                    lCurDur = curDur;
                }
            }
        });

        checkPSL();
    }

    /**
     * Polling is every 60 s, or every 300 s for video or x-mpeg media longer than 10 minutes.
     */
    final void updatePollTime() {

        if (lastMI == null || lastMI.getMimeType() == null) {

            pTime = 60;
            return;
        }

        if (lastMI.getMimeType().startsWith("video/") || lastMI.getMimeType().contains("x-mpeg")) {

            pTime = 60;

            if (curDur > 600) {

                pTime = 300;
            }
        } else if (lastMI.getMimeType().startsWith("audio/")) {

            pTime = 60;
        } else {
            pTime = 60;
        }
    }

    public void handlePosition( long l) {

        if(mDevice != null) {

            if(CastieGUI.isFireTVCastie(mDevice)) isCastieInfo = true;
        }
        if (isDebug) Log.i(TAG, "Pos: " + l);
        upgradeCancel = false;

        try {
            curPosM = l;
            long lastCPos = curPos;
            long nCP = curPosM / 1000;

            // If the position falls back to 0, that is treated as the end of playback, except for
            // m3u streams, which restart at 0 between entries.
            if (lastCPos > nCP && nCP == 0) {

                Log.i(TAG, "OCP: " + lastCPos);
                boolean isM3u = false;
                if (lastMI != null) isM3u = lastMI.getMimeType().toLowerCase().contains("mpegu");
                if (!(isM3u || isCastieM3u) && isPlaying) {

                    Log.i(TAG, "OCP Ending...");
                    cancelMediaInfo("End");
                }

            }

            Log.i(TAG,"LCP: " + lastCPos +" nCP: " + nCP);

            // Any backward jump in a playlist or m3u means a new item started, so media info is
            // fetched again after 3.5 s.
            if(lastCPos > nCP) {

                if(isPlaylist || isCastieM3u) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.i(TAG,"Launching new info...");
                            pslHandler.postDelayed(infoRunnable, 3500);
                        }
                    });
                }

            }

            curPos = curPosM / 1000;
            lastTPosR = System.currentTimeMillis();


            // The position moving forward while we think nothing plays means playback started on
            // the receiver side.
            if (curPos > lastPos) {

                if (!isPlaying && !isPaused) {

                    try {
                        // For devices named "Castie-", local playing state is restored, and an
                        // info refresh is queued by the index 1.
                        if (curDevice.contains(CDash)) {

                            if (mDevice != null) {
                                setupNewPlaying(1);
                            }
                        } else if ((System.currentTimeMillis() - lastPStop) >= 5000) {

                            if (isDebug) Log.i(TAG, "exp onPlay w PB");
                            if (mDevice != null) if (mMediaControl != null) {
                                if (isDebug) Log.i(TAG, "exp onPause");
                                mMediaControl.pause(null);
                            }

                            if (mDevice != null) if (mMediaControl != null) {
                                if (isDebug) Log.i(TAG, "exp onPlay");
                                mMediaControl.play(null);



                                for (DeviceService ds : mDevice.getServices()) {



                                    if (ds.getServiceDescription() == null) continue;

                                    if (ds.getServiceName().equals("FireTV")) {


                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                Log.i(TAG, "Launching new info...");
                                                pslHandler.postDelayed(infoRunnable, 1500);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // curTime and lastPos are both in seconds and are used as the baseline for the next
            // callback.
            curTime = lastPos = curPos;
        } catch (Exception ex) {

        }
        checkPSL();
    }

    public void checkPBLimit() {

        if (hasRewarded) return;


        if(mayPlay) {

            if(isPaid)return;
        }

        if(!mayPlay) {

            // YouTube links are never limited.
            if (lastPathURI.contains("youtube.com")) return;

            // Only media longer than 10 minutes, or with an unknown (0) duration, is limited.
            if(curDur > 600 || curDur == 0) {

                long pbDuration = curTime;

                // curTime is in seconds, so 1800 means 30 minutes played.
                if (pbDuration >= 1800 || pbDuration <= -1800) {

                    // At least 30 minutes must pass after the last reward prompt (lastRShow)
                    // before another one.
                    long diffMin = (System.currentTimeMillis() - lastRShow) / 1000 / 60;
                    if (isDebug) Log.i(TAG, "NRS: false : " + diffMin + " : " + 30 + " : " + needsReward + ":" +hasRewarded) ;
                    boolean showReward = false;
                    if (diffMin >= 30) {

                        showReward = true;
                    }

                    if (!showReward) return;

                    tryPos = false;
                    isPlaying = true;

                    // upgradeCancel lets only one prompt be raised until handlePosition resets it.
                    if (!upgradeCancel && !hasRewarded) {

                        if (castiePaused) PBLimitReached = true;
                        upgradeCancel = true;
                        if (needsReward) {
                            clearPlaybackLimit();
                            onPlaybackLost();
                        } else {

                            markPlaybackLimit();


                        }
                    }

                } else {

                    if (!upgradeCancel && triggerReward) {

                        triggerReward = false;
                        upgradeCancel = true;
                        markPlaybackLimit();
                    }
                }
            }
        }
        else if(isXboxCastie) {

            if (lastPathURI.contains("youtube.com")) return;
            if(upgradeCancel)return;

            if(curDur > 600 || curDur == 0) {

                long diffMin = (System.currentTimeMillis() - lastRShow) / 1000 / 60;


                if (isDebug) Log.i(TAG, "NRS: false : " + diffMin + " : " + 30 + " : " + needsReward + ":" +hasRewarded) ;
                boolean showReward = false;
                if (diffMin >= 30) {

                    showReward = true;
                }

                if (!showReward) return;

                if (triggerReward && !userEarned && !needsReward) {

                    triggerReward = false;
                    upgradeCancel = true;
                    markPlaybackLimit();
                }
            }
        }
    }

    /**
     * Does nothing once the user has been rewarded, while Castie is paused, or while a reward is
     * already pending.
     */
    private void markPlaybackLimit() {

        if (isDebug) Log.i(TAG, "SPBR: " + hasRewarded);
        if (hasRewarded || castiePaused) return;
        if(needsReward) return;
        if(!upgradeCancel) upgradeCancel = true;

        ispbLReward = true;
        if (!isXboxCastie) {
            showPopup(getResources().getString(R.string.pbReward), getResources().getString(R.string.pbRewardPB), "watchad");

            // On non-Xbox builds, pblRunnable follows 180,000 ms (3 minutes) after the prompt.
            pslHandler.postDelayed(pblRunnable, 180000);
        }
        else { showPopup(getResources().getString(R.string.pbReward), getResources().getString(R.string.pbRewardPB), "watchad"); }
    }

    private void clearPlaybackLimit() {

        showPopup("Playback limit reached", getResources().getString(R.string.pbLimit), "upgrade");
    }

}
