package amo.castie.xbox.playstation;

import amo.utils.Utils;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity
        implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {
    public static String TAG = "CastieGUI";
    FAHelper analytics;

    // Design support
    NavigationView navigationView;

    public static String lastPathURI = "";
    public static String lastPlay = "";
    public static String curTitle;
    public static String curImageUrl;
    public static String curMime;
    public static String curShareUrl;
    public static String curDesc;
    public static String curRating = "";
    public static String curRuntime = "";
    public static String infoPlayUrl = "";
    public int ucreward = 0;
    public boolean hasRewarded = false;
    public boolean userEarned = false;
    public boolean triggerReward = false;
    public boolean isCastieInfo = false;
    public long lastPBErr = 0;
    public boolean isHLS = false;
    public boolean isCastieM3u = false;
    private String subtitleLang = "";
    public boolean stAuto = true;
    public String lastPopup = "";
    private int retryCount = 0;
    public int tpips = 0;

    // Cookies
    List<Cookie> cookies = new ArrayList<>();

    List<siteList> siteLists = new ArrayList<>();

    public String curAWUrl = "";
    public String curDevice = "";
    public String lastToast = "";

    // Playback info
    public long curTime = 0;
    public long curDur = 0;
    public long curDurM = 0;
    public long lCurDur = 0;
    public long curPos = 0;
    public long curPosM = 0;

    public boolean isTablet = false;

    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public static boolean autoSelectXbox = false;
    public static String autoSelectFName = "";
    public static MediaInfo lastMI;
    public static boolean onConnectPlay = false;
    public int ccErrC = 0;

    private Menu optionsMenu;

    public boolean isImage = false;
    public boolean ccSelected = false;
    public boolean upgradeCancel = false;

    public boolean repeatAll = false;
    public boolean isPortrait = false;
    public boolean isStream = true;
    final android.os.Handler handler = new android.os.Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();
    private int pendingRetry = 0;
    public boolean isDebug = true;
    public boolean seekTrack = false;
    public static boolean isTorrentStream = false;
    // Timers
    public Timer mediaInfoTimer;
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;
    // View to access playback options
    public Button stop;
    // View to show current position in playback
    public TextView txtCur;
    // View to show max position in playback
    public TextView txtMax;
    public ListView listview;
    public ConnectableDevice mDevice;

    /**
     * @see MediaControl.PlayStateListener
     */
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {
        // On error, setPlayback runs again only for the Castie playlist stream. A successful state
        // report always calls it.
        @Override
        public void onError(ServiceCommandError arg0) {
            if (isCastieM3u) {
                setPlayback();
            }
        }

        @Override
        public void onSuccess(MediaControl.PlayStateStatus arg0) {
            setPlayback();
        }

    };

    /**
     * Shows the device list and asks the user to select a device.
     * @param whichError   selects the message; null shows the short one.
     */
    public void showPleaseSelect(String whichError) {
        // The list is forced visible when it is hidden, and always on a tablet in landscape.
        if ((listview.getVisibility() == View.GONE)||(isTablet && !isPortrait)) {
            swapVisibilityLV(1);
        }
        lastToast = "";
        if (whichError != null) {
            showToast(getResources().getString(R.string.stSPS), 1);
        } else {
            showToast(getResources().getString(R.string.stSPSO), 0);
        }
    }

    /**
     * Displays visual for splash screen.
     * @param noContent 1 to load the remote welcome image instead of the local one.
     */
    public void showWelcomeScreen(int noContent) {

        // Skip for Chromecast, Fire TV and Roku
        if (mDevice != null) {
            try {
                Collection<DeviceService> mDevs = mDevice.getServices();
                boolean hasWebService = false;
                for (DeviceService ds : mDevs) {
                    if (ds.getServiceName().equals("Chromecast")||ds.getServiceName().equals("FireTV")||ds.getServiceName().equals("Roku")) {
                        hasWebService = true;
                    }
                }
                if (hasWebService) {
                    return;
                }
            } catch (Exception e) {
            }
        }

        // Hide playback controls and stop polling
        showPlaybackControls(false, "5067");

        try {
            // Both runnables are removed and the timer is cancelled so nothing keeps running while
            // the welcome image is up. A cancelled Timer cannot be reused, so a new one is needed
            // later.
            if (posHandler != null) {
                posHandler.removeCallbacks(posRunnable);
            }
            if (pslHandler != null) {
                pslHandler.removeCallbacks(pslRunnable);
            }
            // Reset seekers
            if (mediaInfoTimer != null) {
                mediaInfoTimer.cancel();
            }
        } catch (Exception e) {
        }
        try {
            if (isDebug) {
                Log.i(TAG, "Prep SWS");
            }
            String url = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie/welcome.jpg?pin=" + Utils.getWifiPIN();
            if (noContent == 1) {
                 url = "http://welcome.example/welcome.jpg";
            }
            // Remove the subscription
            if (ssPSL != null) {
                // The listener is removed before the image is shown so that state reports for the
                // image do not call setPlayback.
                ssPSL.removeListener(psl);
            }
            // If mDevice is null this throws, and the exception is swallowed, leaving isPlaying,
            // isImage and isPaused unchanged.
            mDevice.getMediaPlayer().displayImage(new MediaInfo.Builder(url, "image/jpg").build(), null);
            isPlaying = false;
            isImage = true;
            isPaused = false;
            if (isDebug) {
                Log.i(TAG, "SWS");
            }
        } catch (Exception e) {
        }
        showPlaybackControls(false, "5092");
    }

    /**
     * Nothing happens if cd or mDevice is null. The media is always sent to mDevice; cd is only
     * checked for null.
     */
    public void playContent(final String url,
                            final ConnectableDevice cd,
                            final String title,
                            final String description,
                            final String icon,
                            final String subtitle) {
        if (cd == null) {
            return;
        }
        if (mDevice == null) {
            return;
        }
        // Default cancel
        userEarned = false;
        // isCastieM3u is set by substring match here, and psl.onError depends on it.
        if (url.contains("castie.m3u8")){
            isCastieM3u = true;
        } else {
            isCastieM3u = false;
        }
        // Reset our cc error count
        ccErrC = 0;
        if ((url != null) && (!url.equals(""))) {
            // This records the time in milliseconds at which this playback attempt started.
            lastPBErr = System.currentTimeMillis();
            // Check URL - stop if it no worky.
            if (!url.startsWith("http")) {
                if (isDebug) { Log.i(TAG, url); }
                lastToast = "";
                showToast(getResources().getString(R.string.stPBED), 1);
                showPlaybackControls(false, "5120");
                dialogShow(false);
                return;
            }
            // Show loading spinner
            if (!onConnectPlay) {
                dialogShow(true);
            }
            onConnectPlay = false;
            // Ensure the media is stopped on the device
            try {
                // The device is stopped before new media is loaded. Any failure is only logged so
                // that it cannot block the new item.
                mDevice.getMediaControl().stop(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset seekbar positions
            txtCur.setText("00:00:00");
            txtMax.setText("00:00:00");
            seekTrack = false;
            resetLastPStates();
            retryCount = 0;
            curPos = 0;
            curPosM = 0;
            curDur = 0;
            curDurM = 0;
            lCurDur = 0;
            curTime = 0;
            tpips = 0;
            curRating = "";
            curRuntime = "";
            upgradeCancel = false;
            lastToast = "";
            isImage = false;
            isHLS = false; 	// reset for this video
            lastPathURI = url;
            lastPopup = "";
            // Start playback after 1.5 seconds
            pslHandler.postDelayed(new Runnable() {
                public void run() {
                    Utils.getDLNAFlags(url);

                    // The lowercased decode is used for mime and extension detection so the match
                    // ignores case. The original-case decode keeps the file name intact for the
                    // title.
                    String decodedLowUrl = Utils.doDecode(url.toLowerCase());
                    String decodedUrl = Utils.doDecode(url);
                    String mime = Utils.getMime(decodedLowUrl);
                    String fext = Utils.getMimeExt(decodedLowUrl);

                    // Special case for the 360
                    if (mDevice != null && mDevice.getModelName() != null && mDevice.getModelName().equals("Xbox 360")) {
                        if (mime.contains("mkv") || fext.contains("m3u8")) {
                            dialogShow(false);
                            String errText = "";
                            try {
                                errText = getResources().getString(R.string.help_video);
                                errText = errText.replace("%s", mDevice.getModelName()).replace("%z", mime.replace("video/", "").replace("application/x-mpegURL", "m3u8"));
                            } catch (Exception e) {
                            }
                            showPopup("Playback Error", errText, "pbError");
                            return;
                        }
                    }

                    String vTitle = Utils.getFileNameFromUri(decodedUrl);
                    // A non-empty title overrides the name taken from the file URI.
                    if (!title.equals("")) {
                        vTitle = title;
                    }

                    // If we have a subtitle then this should appear
                    MediaInfo mediaInfo;
                    MediaInfo.Builder mb;
                    if ((subtitle != null) && (!subtitle.equals(""))) {
                        mb = new MediaInfo.Builder(url, mime);
                        mb.setTitle(vTitle);
                        mb.setDescription(description);
                        mb.setIcon(icon);
                        mb.setArtUrl(icon);
                        // The device ID is set only when the device reports one.
                        if (mDevice != null && mDevice.getId() != null) {
                            mb.setDeviceID(mDevice.getId());
                        }
                        // A subtitle is attached only when its URL starts with http and stAuto is
                        // on. Otherwise the media is sent without one.
                        if (subtitle.startsWith("http")) {
                            com.connectsdk.core.SubtitleInfo.Builder sb = new SubtitleInfo.Builder(subtitle);
                            sb.setLanguage(new Locale(subtitleLang).getISO3Language());
                            sb.setLabel(title);
                            // Determine the mime disposition
                            if (subtitle.toLowerCase().contains(".vtt")) {
                                sb.setMimeType("text/vtt");
                            } else
                                if (subtitle.toLowerCase().contains(".srt")) {
                                    sb.setMimeType("text/srt");
                                } else
                                    if (subtitle.toLowerCase().contains(".ttml")) {
                                        sb.setMimeType("text/ttml");
                                    } else {
                                        sb.setMimeType("text/plain");
                                    }
                            // Build the subtitle block
                            SubtitleInfo si = sb.build();
                            if (stAuto) {
                                mb.setSubtitleInfo(si);
                                lastToast = "";
                                showToast(getResources().getString(R.string.stSUB), 0);
                            }
                        }
                    } else {
                        // No subs
                        mb = new MediaInfo.Builder(url, mime);
                        mb.setTitle(vTitle);
                        mb.setDescription(description);
                        mb.setIcon(icon);
                        mb.setArtUrl(icon);
                        if (mDevice != null && mDevice.getId() != null) {
                            mb.setDeviceID(mDevice.getId());
                        }
                    }
                    mediaInfo = mb.build();
                    // lastMI is static and keeps the most recently built media info across
                    // instances.
                    lastMI = mediaInfo;

                    String lUrl = url.toLowerCase();
                    // The order of these three checks matters because a later match overrides an
                    // earlier one. A URL containing ".jpg" whose mime is video or audio still
                    // plays as a stream, and an x-mpeg mime always sets isHLS.
                    if (lUrl.contains(".png") ||
                            lUrl.contains(".gif") ||
                            lUrl.contains(".jpg") ||
                            lUrl.contains(".bmp") ||
                            lUrl.contains(".jpeg") ||
                            mime.contains("image/")) {
                        // this image
                        curAWUrl = "";
                        isStream = false;
                        isImage = true;
                }
                    // Detect content media
                    if (mime.contains("video/") || mime.contains("audio/")) {
                        // stream
                        isStream = true;
                        isImage = false;
                    }
                    // HLS - no image show!
                    if (mime.contains("x-mpeg")) {
                        isStream = true;
                        if (!isImage) {
                            isImage = false;
                        }
                        isHLS = true;
                        if (isDebug) {
                            Log.i(TAG, "HLS imcoming...");
                        }
                    }

                    try {
                        // The DIAL Xbox path hands off to playViaDial and returns at once. curMime
                        // is not set and setPlayback is not called on this path.
                        if (isDialXboxCastie(mDevice)) {
                            // do our Xbox play
                            Log.i(TAG, "Setting autoSelect");
                            autoSelectXbox = true;
                            isCastieInfo = true;
                            autoSelectFName = mDevice.getFriendlyName();
                            playViaDial(mediaInfo, mDevice);
                            return;
                        } else
                            if (isFireTVCastie(mDevice)) {
                                isCastieInfo = true;
                            } else {
                                Log.i(TAG, "CD Not found...");
                        }
                        if (isDebug) { Log.i(TAG, "mime: " + mime); }
                        curMime = mime;
                        if (isImage) {
                            mDevice.getMediaPlayer().displayImage(mediaInfo, launchListener);
                        } else {
                            // repeatAll is passed as the loop flag. Images go through displayImage
                            // instead.
                            mDevice.getMediaPlayer().playMedia(mediaInfo, repeatAll, launchListener);
                        }
                        // Setup local playback
                        setPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        } else {
            if (isDebug) { Log.i(TAG, "Sending to play: null?"); }
        }
    }

     /**
     * Allow m3u to open to sub-menu
     */
    public void handleM3uOpen(final String url, final String title, final String description, final String icon, final String subtitle) {
        // Show a list of Live TV channels
        runOnUiThread(new Runnable() {
            public void run() {
                MediaFragment mffrag;
                mffrag = (MediaFragment) getFragmentManager().findFragmentByTag("4");
                try {
                    if (mffrag != null) {
                        showHideFragment(true);
                        mffrag.browseToLiveTV(url);
                    } else {
                        Log.i(TAG, "unknown frag...");
                    }
                } catch (Exception e) {
                    if (isDebug) e.printStackTrace();
                }
            }
        });
    }

    // Local browser
    public void handleDLNAOpen(final String name, final String url, final String cUrl) {
        // Show Media Server
        if (isDebug) { Log.i(TAG, "cURL " + url); }
        // This also runs on the UI thread, and like the M3U case it only logs when fragment "4" is
        // missing.
        runOnUiThread(new Runnable() {
            public void run() {
                MediaFragment mffrag;
                mffrag = (MediaFragment) getFragmentManager().findFragmentByTag("4");
                try {
                    if (mffrag != null) {
                        showHideFragment(true);
                        mffrag.browseToDLNA(name, url, cUrl);
                    } else {
                        Log.i(TAG, "unknown frag...");
                    }
                } catch (Exception e) {
                    if (isDebug) e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the fragment callback to
     * perform playback of file and set screenshot image
     * 0 shUrl, 1 title, 2 desc, 3 avUrl, 4 subUrl
     * @param curSharePath full path URI of file (non-encoded)
     * @param aw             full path URI to image data
     */
    @Override
    public void OnPlaybackURI(String curSharePath, String title, String description, String aw, String subPath) {
        hasRewarded = false;
        userEarned = false;
        if ((curSharePath != null) && (!curSharePath.equals("")))
            if (curSharePath.toLowerCase().contains(".m3u") && !curSharePath.toLowerCase().contains(".m3u8")) {
            handleM3uOpen(curSharePath, title, description, aw, subPath);
            return;
        }
        ucreward++;
        // Trigger a reward every third playback
        if (ucreward % 3 == 0) {
            triggerReward = true;
            ucreward = 0;
        }
        if (title == null) { title = ""; }
        if (description == null) { description = ""; }
        if (aw == null) { aw = ""; }
        if (subPath == null) { subPath = ""; }
        curAWUrl = aw;
        curImageUrl = aw;
        curTitle = title;
        curMime = Utils.getMime(curSharePath);
        curDesc = description;
        curShareUrl = curSharePath;
        infoPlayUrl = curShareUrl;
        try {
            lastPlay = mDevice.getFriendlyName();
        } catch (Exception e) {
            // No name
        }
        // Store metadata
        storeMeta();
        // The section-title prefix plus one space is stripped before the device lookup. The null
        // check below uses mDevice as it stands after that lookup.
        String cDev = curDevice.replace(getResources().getString(R.string.title_section1) + " ", "");
        findDeviceBy(cDev, 0);
        if (mDevice == null) {
            showPleaseSelect(null);
            return;
        }
        // Set our variable to play
        if (curSharePath.contains("stream.smb")) {
            if (isDebug) { Log.i(TAG, curSharePath); }
            if (analytics != null) analytics.trackPageView("/PlaybackSMB");
            isTorrentStream = false;
            playContent(curSharePath + "?pin=" + Utils.getWifiPIN(), mDevice, title, description, aw, subPath);
        } else
            // Castie playlist stream
            if (curSharePath.contains("castie.m3u8")) {
                if (analytics != null) analytics.trackPageView("/PlayAll");
                isCastieM3u = true;
                // curSharePath is ignored here; the playlist is always fetched from the local
                // server's /castie.m3u8.
                playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, title, description, aw, subPath);
            } else
                // Local or remote file
                if (curSharePath.startsWith("http")) {
                    isTorrentStream = false;
                    if (analytics != null) analytics.trackPageView("/Playback");
                    playContent(curSharePath, mDevice, title, description, aw, subPath);
                } else {
                    if (analytics != null) analytics.trackPageView("/Playback");
                    // Local paths are served through the LAN server with the unwise characters
                    // encoded, plus the PIN.
                    playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + Utils.doEncodeUnwise(curSharePath) +
                            "?pin=" + Utils.getWifiPIN(), mDevice, title, description, aw, subPath);
                }
    }
    /**
     * Adapter override without description or subtitle
     */
    @Override
    public void OnPlaybackURI(String curSharePath, String title, String aw) {
        ConnectableDevice tmpCD;
        if (title == null) { title = ""; }
        if (aw == null) { aw = ""; }
        curAWUrl = aw;
        curImageUrl = aw;
        curTitle = title;
        curMime = Utils.getMime(curSharePath);
        curDesc = "";
        curShareUrl = curSharePath;
        infoPlayUrl = curShareUrl;
        // Unlike the other overload, curDevice is used as is, without stripping the prefix. A
        // failed lookup clears ccSelected.
        tmpCD = findDeviceBy(curDevice, 0);
        // Null if not set
        if (tmpCD == null) {
            ccSelected = false;
        }
        // The user is prompted only when there is neither a device nor a cc selection.
        if ((mDevice == null) && (!ccSelected)) {
                // No device and no cc
                showPleaseSelect(null);
                return;
        }
        // This overload only records metadata and analytics; it does not start playback.
        if (curSharePath.contains("stream.smb")) {
            if (isDebug) { Log.i(TAG, curSharePath); }
            if (analytics != null) {
                analytics.trackPageView("/PlaybackSMB");
            }
        } else
            // Castie playlist stream
            if (curSharePath.contains("castie.m3u8")) {
                if (analytics != null) {
                    analytics.trackPageView("/PlayAll");
                }
            } else {
            if (analytics != null) {
                analytics.trackPageView("/Playback");
            }
        }
    }

    public void setLayoutAnim_slidedown(ViewGroup panel, Context ctx) {
        // Set listview animation
        AnimationSet set = new AnimationSet(true);
        // Each child slides down from one full height above its slot to its place.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(800);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        set.addAnimation(animation);
        // A delay of 0.25 times the 800 ms animation starts each child 200 ms after the previous
        // one.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        panel.setLayoutAnimation(controller);
    }
}
