package amo.castie.xbox.playstation;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that discovers devices, connects to one and casts media. The static fields are shared
 * by every instance of it.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener,
        DiscoveryManagerListener {
    /**
     * Set on device ready when the device supports SRT or WebVTT subtitles.
     */
    public static boolean hasSTSupport;
    public static MediaInfo lastMI;
    /**
     * When set, connecting to a Castie receiver replays lastMI.
     */
    public static boolean onConnectPlay;
    public static boolean orTryPos;
    /**
     * Filled from the Roku service description of the connected device; the port is kept as a
     * decimal string.
     */
    public static String rokuIP = "";
    public static String rokuPO = "";
    /**
     * Friendly-name prefix of Castie receiver devices.
     */
    public static String CDash = "Castie-";
    /**
     * Log tag.
     */
    public static String TAG = "CastieGUI";
    public static boolean rokuInstall;
    public static boolean xboxInstall;
    public static String lastPathURI = ""; //URI of the last played path
    /**
     * Name of the device last played on.
     */
    public static String lastPlay = "";
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    public ConnectableDevice cDevice;
    public TextView deviceselect;
    public ConnectableDevice mDevice;
    public LaunchSession mLaunchSession;
    public MediaControl mMediaControl;
    public AlertDialog pairingAlertDialog;
    public AlertDialog pairingCodeDialog;
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;
    public String tryDurFrom = "";
    public boolean isCastieInfo = false;
    public long lastPBErr = 0;
    public long lastTPos = 0;
    public long lastCInfo = 0;
    public boolean showSuccess = false;
    public String xboxInstalls = "";
    public long lastPSLRun = 0;
    public String pslRun = "";
    List<siteList> siteLists = new ArrayList<>();
    public String curDevice = "";
    public String expDevice = "";
    public String curDID = "";
    public String lastDID = "";
    public String lastToast = "";
    public int curD = 0;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean isStopped = false;
    /**
     * Cleared on every successful launch.
     */
    public Boolean pbCounted = false;
    public boolean tryPos = false;
    public boolean isImage = false;
    public boolean isStream = true;
    public boolean setBuff = false;
    /**
     * These Handlers bind to the looper of the thread that builds the activity. posHandler runs
     * posRunnable; pslHandler runs the play-state, info and replay tasks.
     */
    final Handler handler = new Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();
    /**
     * Turns on debug logging.
     */
    public boolean isDebug = true;
    AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
        public void callback(String url, String html, AjaxStatus status) {
            if (isDebug) {
                Log.i(TAG, "gsv: " + status.getMessage());
            }
        }
    };
    /**
     * Receives media info from the device.
     */
    public MediaPlayer.MediaInfoListener infoL = new MediaPlayer.MediaInfoListener() {
        @Override
        public void onSuccess(MediaInfo mediaInfo) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };
    GestureDetector gestureDetector = new GestureDetector(gestureListener);
    private Menu optionsMenu;
    private int retryCount = 0;
    public ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            mDevice = device;
            String nDevice = mDevice.getFriendlyName();
            try {
                if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT") || mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                    hasSTSupport = true;
                } else {
                    hasSTSupport = false;
                }
            } catch (Exception e) {
            }
            try {
                mMediaControl = mDevice.getCapability(com.connectsdk.service.capability.MediaControl.class).getMediaControl();
            } catch (Exception e) {
            }
            // expDevice holds the name captured by cdRunnable before connect. If the ready device
            // reports a different name, that name is overwritten with the expected one, and
            // expDevice is cleared either way so it applies to one connection only.
            if (!expDevice.equals("") && nDevice.equals(expDevice)) {
                expDevice = "";
            } else if (!expDevice.equals("")) {
                Log.i(TAG, "exp mismatch, fixing..." + expDevice);
                mDevice.setFriendlyName(expDevice);
                nDevice = expDevice;
                expDevice = "";
            }
            if (isDebug) {
                Log.i(TAG, "ODR: " + nDevice);
            }
            String dIP = mDevice.getIpAddress();
            if (nDevice.startsWith(CDash) && dIP.contains(".CC")) {
                Log.i(TAG, "CC: " + dIP.replace(".CC", ""));
                String xIP = dIP.replace(".CC", "");
                if (!xboxInstalls.contains(xIP)) {
                    saveUWPDevice(xIP);
                }
                isCastieInfo = true;
                if (onConnectPlay) {
                    Log.i(TAG, "onConnectPlay ON");
                    String sURL;
                    // lastMI must be non-null whenever onConnectPlay is set, or this throws and
                    // the rest of onDeviceReady is skipped. onConnectPlay is not cleared here.
                    SubtitleInfo sinfo = lastMI.getSubtitleInfo();
                    if (sinfo != null) {
                        sURL = sinfo.getUrl();
                    } else {
                        sURL = "";
                    }
                    // Replays the last media 500 ms after connect. sURL is assigned exactly once
                    // on each branch, so the anonymous Runnable can capture it.
                    pslHandler.postDelayed(new Runnable() {
                        public void run() {
                            Log.i(TAG, "onConnectPlay...");
                            playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), "", lastMI.getArtUrl(), sURL);
                        }
                    }, 500);
                } else {
                    Log.i(TAG, "onConnectPlay OFF");
                }
            }
            if (hasCastieXBOXCousin(mDevice) || isFireTVCastie(mDevice)) {
                Log.i(TAG, "Has Cousin...");
                isCastieInfo = true;
                setupCastieListeners();
            } else {
                Log.i(TAG, "No Cousin...");
            }
            // Cleared so the next cousin info request is not held back by an older timestamp.
            lastCInfo = 0;
            // Other code strips exactly this label plus one space to get the name back, so keep
            // the two formats in step.
            curDevice = getResources().getString(R.string.title_section1) + " " + nDevice;
            try {
                // An exception from any service ends the loop, so the services after it are not
                // checked.
                for (DeviceService service : device.getServices()) {
                    if (service.getServiceName().equals("Roku")) {
                        if (service.getServiceDescription() != null) {
                            rokuIP = service.getServiceDescription().getIpAddress();
                            rokuPO = Integer.toString(service.getServiceDescription().getPort());
                            if (!rokuInstall) {
                                checkRokuInstall(rokuIP);
                            }
                        }
                    } else if (service.getServiceName().equals("FireTV")) {
                        if (service.getServiceDescription() != null) {
                            service.getServiceDescription().getCastie();
                        }
                    } else if (device.getModelName() != null && service.getServiceName().equals("DLNA") && service.getServiceDescription() != null) {
                        if (!xboxInstall) {
                            if (isUWPDevice(device.getFriendlyName(), device.getModelName())) {
                                checkCastieUWPInstall(service.getServiceDescription().getIpAddress());
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            curDID = mDevice.getId();
            lastDID = curDID;
            // Views and dialogs are touched only through runOnUiThread. The try block covers
            // pairing dialogs that have not been created yet.
            runOnUiThread(new Runnable() {
                public void run() {
                    deviceselect.setText(curDevice);
                    updateDID();
                    try {
                        if (pairingAlertDialog.isShowing()) {
                            pairingAlertDialog.dismiss();
                        }
                        if (pairingCodeDialog.isShowing()) {
                            pairingCodeDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Order matters: a pending play-state subscription is cancelled, media info is fetched
            // after 250 ms, and the position/duration poll starts after 6 s.
            pslHandler.removeCallbacks(pslRunnable);
            pslHandler.postDelayed(infoRunnable, 250);
            setupVolumeListener();
            // Only a label, shown in the "PSL Run..." log line.
            pslRun = "ODR";
            posHandler.postDelayed(posRunnable, 6000);
            storeLP(mDevice.getFriendlyName());
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (isDebug) {
                Log.i(TAG, "ODD: " + device.getFriendlyName());
            }
            // A disconnect while playing or paused does not end the connection.
            if (!isPlaying && !isPaused) {
                connectEnded(device);
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            try {
                switch (pairingType) {
                    case FIRST_SCREEN:
                        pairingAlertDialog.show();
                        break;
                    case PIN_CODE:
                    case MIXED:
                        pairingCodeDialog.show();
                        break;

                    case NONE:
                    default:
                        break;
                }
            } catch (Exception e) {
                if (isDebug) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (isDebug) {
                Log.e(TAG, ServiceCommandError.getError(0).getMessage());
            }
            connectFailed(device);
        }
    };
    /**
     * Connects to cDevice on the UI thread. The listener is attached before connect() so the ready
     * callback is not missed. isCastieInfo is cleared so onDeviceReady decides it again.
     */
    public Runnable cdRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        isCastieInfo = false;
                        cDevice.addListener(deviceListener);
                        cDevice.setPairingType(null);
                        cDevice.connect();
                        // The name is remembered only when it is non-empty, so onDeviceReady can
                        // restore it if the device reports another.
                        if (!cDevice.getFriendlyName().equals("")) {
                            expDevice = cDevice.getFriendlyName();
                        }
                        Log.i(TAG, "Attempting connect..." + cDevice.getFriendlyName());
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });

        }
    };
    /**
     * Requests position and duration info for the current playback.
     */
    public Runnable posRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    posHandler.removeCallbacks(posRunnable);
                    // Runs at most once per second, measured with lastTPos. tryPos stays true
                    // after an attempt until psl, durL or playL clears it, so repeated posts do
                    // not re-query.
                    if (System.currentTimeMillis() - lastTPos >= 1000) {
                        lastTPos = System.currentTimeMillis();
                        if (isDebug) {
                            Log.i(TAG, "TPos: " + tryPos);
                        }
                        if (isDebug) {
                            Log.i(TAG, "LP: " + lastPlay + "\r\n" + curDevice);
                        }
                        // lastPlay holds a bare device name, but curDevice carries the
                        // title_section1 label and a space in front of it, so that prefix is
                        // stripped before comparing. This must match the format built in
                        // onDeviceReady. orTryPos forces one attempt even when the names differ or
                        // an attempt is already pending.
                        if ((lastPlay.equals(curDevice.replace(getResources().getString(R.string.title_section1) + " ", "")) && !tryPos) || orTryPos) {
                            tryPos = true;
                            orTryPos = false;
                            if (isCastieInfo) {
                                tryCastieInfo();
                            } else {
                                tryDurFrom = "8155";
                                tryDurationInfo();
                                tryPositionInfo();
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Subscribes psl to the play state of the media control.
     */
    public Runnable pslRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Throttled: a run within 1000 ms of the previous one does nothing. The old
                    // subscription is removed first so psl is subscribed at most once. Images
                    // never subscribe.
                    if (System.currentTimeMillis() - lastPSLRun > 1000) {
                        if (isDebug) {
                            Log.i(TAG, "PSL Run..." + pslRun);
                        }
                        try {
                            lastPSLRun = System.currentTimeMillis();
                            try {
                                if (ssPSL != null) {
                                    ssPSL.removeListener(psl);
                                }
                            } catch (Exception e) {
                            }
                            if (mMediaControl != null) {
                                if (!isImage) {
                                    ssPSL = mMediaControl.subscribePlayState(psl);
                                }
                            } else {
                                // If mDevice is null here, the outer catch swallows the failure
                                // and no subscription is made.
                                mMediaControl = mDevice.getCapability(com.connectsdk.service.capability.MediaControl.class).getMediaControl();
                                if (!isImage) {
                                    ssPSL = mMediaControl.subscribePlayState(psl);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    };
    /**
     * Requests media info from the device if supported.
     */
    public Runnable infoRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Drops any other queued copy, so one post gives one request.
                    pslHandler.removeCallbacks(infoRunnable);
                    if (isDebug && !isCastieInfo) {
                        Log.i(TAG, "Info Run...");
                    }
                    try {
                        if (mDevice != null && mDevice.hasCapability("MediaPlayer.MediaInfo.Get")) {
                            mDevice.getMediaPlayer().getMediaInfo(infoL);
                        } else if (isDebug) {
                            Log.i(TAG, "Info not supported on device.");
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };
    public Runnable ccSRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {

                }
            });
        }
    };

    /**
     * JavaScript bridge that passes page HTML to interpretHtml().
     */
    final class HtmlBridge {
        Context context;

        HtmlBridge(Context c) {
            context = c;
        }

        /**
         * Passes the HTML to interpretHtml().
         */
        @JavascriptInterface
        public void showHTML(String html) {
            interpretHtml(html);
        }
    }

    MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject mediaLauchObject) {
            MediaPlayer.MediaLaunchObject o = mediaLauchObject;
            mLaunchSession = o.launchSession;
            if (isDebug) {
                Log.i(TAG, "Play Success");
            }
            // Only Castie receivers are marked playing here; other devices become playing through
            // psl.
            if (curDevice.contains(CDash)) {
                isPlaying = true;
                isPaused = false;
            }
            mMediaControl = o.mediaControl;
            dialogShow(false);
            setupNewPlayback();
            showSuccess = true;
            pbCounted = false;
            if (mDevice != null) {
                // Devices without a duration capability cannot report the end of playback, so the
                // success prompt is shown straight away.
                if (!mDevice.hasCapability("MediaControl.Duration")) {
                    showSuccessPrompt();
                }
            }
            if (isStream && !isImage) {
                // Media served from this device's LAN port or through stream.smb needs the app to
                // keep running, so background use is requested if not already allowed.
                if ((lastPathURI.contains(Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort())) || lastPathURI.contains("stream.smb"))) {
                    if (!Utils.detectBO(CastieGUI.this)) {
                        showPopup("Allow Background Use", getResources().getString(R.string.pop_batt), "batt");
                    }
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            String mErr = error.getMessage();
            // A "Not connected" error from CastClient only closes the progress dialog: no error
            // toast, no popup and no state change.
            if (mErr != null && mErr.contains("Not connected")) {
                if (mErr.contains("CastClient")) {
                    dialogShow(false);
                    return;
                }
            }
            dialogShow(false);
            if (mErr != null) {
                if (isDebug) {
                    Log.i(TAG, "Display failure: " + mErr);
                }
            }
            // Time of the last playback error, in epoch milliseconds.
            lastPBErr = System.currentTimeMillis();
            lastToast = "";
            isPlaying = false;
            showPlaybackControls(false, "9498");
            showToast(getResources().getString(R.string.stPBE), 1);
            showPopup("Playback error", getResources().getString(R.string.pbError), "pbError");
        }
    };
    /**
     * Play state listener; updates playback state and controls.
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {
        @Override
        public void onStateChange(MediaControl.PlayStateStatus playState) {
            if (isDebug) {
                Log.e(TAG, "State: " + playState.toString());
            }
            // Every play-state change resets the duration retry counter used by durL.onError.
            curD = 0;
            // States are matched by their toString() names: Playing, Paused, Finished and
            // Buffering. Other states are ignored.
            if (playState.toString().equals("Playing")) {
                /**
                 * Castie Cousin Available so use its on Duration Listener.
                 */
                if (isCastieInfo) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        tryPos = false;
                        if (isDebug) {
                            Log.i(TAG, "DurFrom: " + tryDurFrom);
                        }
                        // On SDK levels below GINGERBREAD_MR1 the controls stay hidden and the
                        // state is forced to playing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                            showPlaybackControls(false, "9662_0");
                            return;
                        }
                        if (!isPlaying && isDebug) {
                            Log.i(TAG, "SetPB From PSL");
                        }
                        isPlaying = true;
                        isPaused = false;
                        isStopped = false;
                        showPlaybackControls(true, "9891");
                        tryPos = false;
                        tryDurationInfo();
                    }
                });
            } else if (playState.toString().equals("Paused")) {
                /**
                 * Castie Cousin Available so use its on Duration Listener.
                 */
                if (isCastieInfo) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isDebug) {
                            Log.i(TAG, "Paused Status");
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                            showPlaybackControls(false, "9662_0");
                            isPlaying = true;
                            isStopped = false;
                            isPaused = false;
                            return;
                        }
                        isPaused = true;
                        isStopped = false;
                        if (mDevice != null)
                            showPlaybackControls(true, "9817_0");
                        setBuff = false;
                    }
                });
            } else if (playState.toString().equals("Finished")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isDebug) {
                            Log.i(TAG, "Finished Status");
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                            isPlaying = true;
                            isStopped = false;
                            isPaused = false;
                            return;
                        }
                        if (isCastieInfo) {
                            return;
                        }
                        if ((mDevice != null && !setBuff)) {
                            isPaused = false;
                            showPlaybackControls(true, "qp2_0");
                            if (!showSuccess) {
                                showSuccessPrompt();
                                showSuccess = true;
                            }
                        }
                        tryPos = false;
                    }
                });
            } else if (playState.toString().equals("Buffering")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isDebug) {
                            Log.i(TAG, "Buffering Status");
                        }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                            isPlaying = true;
                            isStopped = false;
                            isPaused = false;
                            return;
                        }
                        if (!isPlaying && isDebug) {
                            Log.i(TAG, "SetPB Buffer");
                        }
                        isPaused = false;
                        isPlaying = true;
                        if (mDevice != null)
                            showPlaybackControls(true, "9902");
                        if (curDevice.contains(CDash) && !isCastieInfo) {
                            // setBuff marks that the buffering dialog is up. Paused clears it, and
                            // Finished is ignored while it is set.
                            setBuff = true;
                            dialogShow(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };
    /**
     * Duration listener; retries duration info on error.
     */
    public MediaControl.DurationListener durL = new MediaControl.DurationListener() {
        /**
         * Passes the duration to handleDuration().
         */
        @Override
        public void onSuccess(final Object dur) {
            // The duration must arrive as a Long; any other type throws here.
            Long mDur = (Long) dur;
            handleDuration(mDur);
        }

        /**
         * Retries duration info up to three times.
         */
        @Override
        public void onError(ServiceCommandError error) {
            if (error != null) {
                if (error.getMessage() != null) {
                    if (isDebug) {
                        Log.i(TAG, "DurationErr: " + error.getMessage());
                    }
                }
            }
            // Each error with curD at 0, 1 or 2 schedules one more duration request, so there are
            // at most three retries until curD is reset. The increment happens at once on the
            // callback thread, not inside the posted Runnable.
            if (curD <= 2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        tryPos = false;
                        if (isDebug) {
                            Log.i(TAG, "TPos: " + tryPos);
                        }
                        if (isDebug) {
                            Log.i(TAG, "Retry for: " + lastPlay + "\r\n" + curDevice);
                        }
                        if (lastPlay.equals(curDevice.replace(getResources().getString(R.string.title_section1) + " ", "")) && !tryPos) {
                            tryPos = true;
                            tryDurFrom = "9888";
                            tryDurationInfo();
                        }
                    }
                });
                curD = curD + 1;
            }
        }
    };
    /**
     * Position listener.
     */
    public MediaControl.PositionListener posL = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Object object) {
            // The cast is outside the try block, so a non-Long value still throws.
            Long mPos = (Long) object;
            try {
                handlePosition(mPos);
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null) {
                if (error.getMessage() != null) {
                    if (isDebug) {
                        Log.i(TAG, "PositionErr: " + error.getMessage());
                    }
                }
            }
        }
    };
    /**
     * Response Success / Failure listener for Play request.
     */
    public ResponseListener playL = new ResponseListener() {
        @Override
        public void onSuccess(Object response) {
            if (isDebug) {
                Log.i(TAG, "Success doPlay()");
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    tryPos = false;
                    isPaused = false;
                    isStopped = false;
                    setBuff = false;
                    showPlaybackControls(true, "10189");
                    runMediaInfoTimer();
                    if (!isPlaying) {
                        if (isDebug) {
                            Log.i(TAG, "SetPB From TPI");
                        }
                    }
                }
            });
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null) {
                if (error.getMessage() != null) {
                    if (isDebug) {
                        Log.i(TAG, "PlayErr: " + error.getMessage());
                    }
                }
            }
            showToast(getResources().getString(R.string.stPBED), 1);
            // A failed play request stops playback.
            doStop();
        }
    };
    /**
     * Runs initViews() on the UI thread.
     */
    public Runnable interstitial_run = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    initViews();
                }
            });
        }
    };
}
