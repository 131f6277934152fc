package amo.castie.xbox.playstation;

import amo.utils.Utils;
import amo.utils.VideoWV;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.cookie.Cookie;

/**
 * Activity that drives casting to a connected device and shows interstitial and rewarded ads. It
 * receives path, playlist, list-click and discovery callbacks.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";

    /**
     * Static, so its value is shared across instances of this activity.
     */
    public static Boolean mayPlay = false;

    public boolean needsInterS = false;

    public boolean isitShowing = false;
    public boolean israShowing = false;

    public boolean ispbLReward = false;
    public boolean ispbReward = false;
    public boolean isdlReward = false;
    public boolean isbmReward = false;
    public boolean allowNextBM = false;
    public boolean hasRewarded = false;
    public boolean userEarned = false;

    public boolean loadRAWhenReady = false;
    public boolean isDebug = true;
    public static boolean isPaid = false;

    /**
     * sVolume holds the level last requested; mVolume only takes it once the device confirms, or
     * when a read returns.
     */
    public Float mVolume = 1f, sVolume = 1f;
    private int retryCount = 0;
    private int counter = 0;
    private boolean pending = false;

    public ProgressDialog dialog;

    List<Cookie> cookies = new ArrayList<Cookie>();
    List<siteList> siteLists = new ArrayList<siteList>();

    List<VideoWV> videoWVs = new ArrayList<VideoWV>();

    public ConnectableDevice mDevice;

    public String curDevice = "";
    /**
     * curTimeM and curSeekM hold milliseconds; curTime, lastcurTime and curSeek hold whole seconds
     * derived from them.
     */
    public long curTime = 0, curTimeM = 0, lastcurTime = 0, curSeek = 0, curSeekM = 0;

    public boolean isTablet = false;
    public Boolean isPlaying = false, isPaused = false, isStopped = false;
    public Boolean autoStart = false;
    public boolean retrySeek = false, isImage = false, doStopNow = false, setBuff = false;
    private Menu optionsMenu;

    private InterstitialAd interstitialAd;

    RewardedAd rewardedAd;

    final Handler handler = new Handler();
    Handler pslHandler = new Handler();

    /**
     * Posted 30 s after an interstitial shows and 60 s after it closes, so both can be pending and
     * initViews may run twice.
     */
    public Runnable interstitial_run = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                            initViews();
                            }});
        }
    };

    /**
     * Forces onPlaybackLost only while mayPlay is false. If reading the dialog throws, the same
     * check still runs, so a broken dialog does not block it.
     */
    public Runnable pblRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if(dialog!=null) {
                            if (dialog.isShowing()) {
                                if(isDebug)Log.i(TAG,"Paused for too long...PBL force");
                                if(!mayPlay) {
                                    onPlaybackLost();
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        if(!mayPlay) {
                            onPlaybackLost();
                        }
                    }

                }});
        }
    };

    /**
     * Delayed retry of the rewarded ad load, run on the UI thread.
     */
    public Runnable pblftlRunnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tryLoadRewardAd();
                }});
        }
    };

    /**
     * Any exception from markPlaybackLimit is dropped so the handler callback cannot crash the
     * activity.
     */
    public Runnable pbr_Runnable = new Runnable() {
        @Override
        public void run() {
            CastieGUI.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        markPlaybackLimit();
                    }
                    catch(Exception e){}
                }});
        }
    };

    public ResponseListener pauseL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            if(isDebug)Log.i(TAG, " Pause Success: "+ curDevice);
            isPlaying = false;
            isPaused = true;
            isStopped = false;
            setBuff = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null) {
                if(isDebug)Log.i(TAG, "PauseErr: " + e.getMessage());
            }
        }
    };

    public ResponseListener ffwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null) {
                if(isDebug)Log.i(TAG, "FFwdErr: " + e.getMessage());
            }
        }
    };

    public ResponseListener rwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null) {
                if(isDebug)Log.i(TAG, "RwdErr: " + e.getMessage());
            }
        }
    };

    public ResponseListener stopL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            try {
                if(isDebug)Log.i(TAG, " Stop Success: " + mDevice.getFriendlyName());

            }
            catch(Exception e){if(isDebug) e.printStackTrace();}
            isStopped = true;
            isPaused = false;
            isPlaying = false;

            // doStopNow suppresses the automatic restart; autoStart is cleared first so the
            // restart happens once.
            if(autoStart && !doStopNow)

            {
                autoStart = false;
                doPlay();
            }
            else
            {
                cancelMediaInfo("End");
            }
            if(doStopNow)
            {
                // The welcome screen is skipped for paid users and for images, and doStopNow is
                // reset either way.
                if(!isPaid && !isImage) {
                    showWelcomeScreen(0);
                }
                doStopNow = false;
            }
            // Runs after every successful stop, whichever branch was taken.
            triggerInter();
        }

        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null){
                if(isDebug) Log.i(TAG, "StopErr: " + e.getMessage());
            }
        }
    };

    public ResponseListener seekL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {

            try
            {
                if (isDebug) Log.i(TAG, "Seek complete");
            }
            catch(Exception e){}
            setBuff = false;
            isStopped = false;
            isPaused = false;
            isPlaying = true;
            // Seek target is in milliseconds; integer division truncates, e.g. 90500 ms gives
            // curTime 90.
            curTimeM = curSeekM;
            curTime = curTimeM / 1000;
            curSeek = curSeekM / 1000;
            lastcurTime = curTime;
            // curSeek is always left at 0 once a seek succeeds, even though it was just derived.
            curSeek = 0;
            if(retrySeek)
            {
                retrySeek = false;

            }
        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null){
                if(isDebug) Log.i(TAG, "SeekErr: " + e.getMessage());
            }
        }
    };


    public MediaPlayer.MediaInfoListener infoL = new MediaPlayer.MediaInfoListener() {
        @Override
        public void onSuccess(MediaInfo object) {

       }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };

    public ResponseListener volSL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {
            mVolume = sVolume;
            if (isDebug) Log.i(TAG, "Volume from set: " + mVolume);
        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null){
                if(isDebug) Log.i(TAG, "VolumeErr: " + e.getMessage());
            }
        }
    };

    public VolumeControl.VolumeListener volGL = new VolumeControl.VolumeListener() {
        @Override
        public void onSuccess(Float object) {
            Float volu = object;
            mVolume = volu.floatValue();
            if(isDebug) Log.i(TAG, "Volume from get: " + mVolume);
        }
        @Override
        public void onError(ServiceCommandError e) {
            if(e!=null && e.getMessage()!=null){
                if(isDebug) Log.i(TAG, "VolumeGetErr: " + e.getMessage());
            }
        }
    };

    /**
     * A move counts as a swipe only beyond 50 px on an axis. Any vertical swipe toggles the list;
     * horizontal swipes do so only on tablets.
     */
    GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            try {
                Boolean swipeR = false, swipeL = false;
                String swipe = "";
                Boolean swipeU = false;
                Boolean swipeD = false;

                // swipeR marks a leftward move and swipeL a rightward one; both lead to the same
                // call.
                if (e1.getX() - e2.getX() > 50) {
                    swipe = "Swipe Left\n";
                    swipeR = true;
                } else if (e2.getX() - e1.getX() > 50) {
                    swipeL = true;
                    swipe = "Swipe Right\n";
                } else {
                    swipe = "\n";
                }
                if (e1.getY() - e2.getY() > 50) {
                    swipe += "Swipe Up\n";
                    swipeU = true;
                } else if (e2.getY() - e1.getY() > 50) {
                    swipe += "Swipe Down\n";
                    swipeD = true;
                } else {
                    swipe += "\n";
                }
                if (swipeD) {
                    swapVisibilityLV(0);
                } else if (swipeU) {
                    swapVisibilityLV(0);
                }
                if((swipeR || swipeL) && isTablet)
                {
                    swapVisibilityLV(0);
                }
            } catch (Exception e) {
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    private final FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            isitShowing = false;
            if(isDebug)Log.i(TAG,"int Opened...start timer override...");
            // Fallback timer in case the dismiss callback never arrives.
            pslHandler.postDelayed(interstitial_run,30000);
            super.onAdShowedFullScreenContent();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // An interstitial can be shown only once, so the reference is dropped and a new one
            // must be loaded.
            interstitialAd = null;
            isitShowing = false;
            if(isDebug)Log.i(TAG,"int Closed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Playback paused for the ad resumes only if it is still in the paused state.
                    if(isPaused)
                    {
                        doPlay();
                    }
                }
            });
            pslHandler.postDelayed(interstitial_run,60000);
            super.onAdDismissedFullScreenContent();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            isitShowing = false;
            // Marks that an interstitial is still owed so a later trigger can try again.
            needsInterS = true;
            if(isDebug)Log.i(TAG,"int err: " + adError.getMessage());
            super.onAdFailedToShowFullScreenContent(adError);
        }
    };

    private final FullScreenContentCallback rewardCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            if(isDebug) Log.i(TAG,"RAOSFSC");
            israShowing = true;
        }
        @Override
        public void onAdDismissedFullScreenContent() {
            // A rewarded ad is single use; clearing it lets tryLoadRewardAd fetch a fresh one.
            rewardedAd = null;
            if(isDebug) Log.i(TAG,"RAODFSC: " + userEarned + " " + ispbLReward + " : " + isdlReward + " : " + isbmReward);
            israShowing = false;
            loadRAWhenReady = false;
            // The download reward takes precedence; the bookmark reward is checked only when no
            // download reward was pending.
            if(isdlReward)
            {
                isdlReward = false;
                if(userEarned)
                {
                    // Credit is granted only if the user earned the reward before closing.
                    Utils.setPBPacks(0,1);
                    mayDLSet();
                    hasRewarded = false;
                }
            }
            else
            if(isbmReward)
            {
                isbmReward = false;
                if(userEarned)
                {
                    allowNextBM = true;
                    hasRewarded = false;
                }
            }
            if(ispbReward)
            {
                ispbReward = false;
            }
            // All reward flags are cleared after the checks, whatever was earned, so the next ad
            // starts from a clean state.
            userEarned = false;
            ispbLReward = false;
            // Preloads the next rewarded ad straight after dismissal.
            tryLoadRewardAd();
        }
    };

}
