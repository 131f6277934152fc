package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.smb.SambaServers;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import amo.utils.VideoWV;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.cookie.Cookie;

/**
 * Main activity. It receives media path changes, playlist results, device list clicks and device
 * discovery events. The static fields below belong to the class rather than the instance, so they
 * survive this activity being destroyed and re-created within the same process.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
    /**
     * Request code for the multiple-permissions request; the result callback must compare against
     * this same value.
     */
    final public static int REQUEST_ID_MULTIPLE_PERMISSIONS = 12277;
    public static String TAG = "CastieGUI";
    public static String TAG_YTH = "CastieYTH";
    public static String CDash = "Castie-";
    public static boolean isXboxInstalled = false;
    public static boolean isRokuInstalled = false;
    public static int dls = 0;
    public static boolean aftvInstall = false;
    public static boolean rokuInstall = false;
    public static String torrentSel = "";
    public static boolean isAFTVInstalled = false;
    public static boolean isTorrentStream = false;
    public static int lastSTS = 0;
    public static boolean hasSTSupport = false;
    public static CastieBookmark bml;
    public static Boolean bmLoading = false;
    public static Boolean webLoading = false;
    public static String webLoadUrl = "";
    public static MediaInfo lastMI = null;
    public static String rokuIP = "";
    public static int versionCode;
    public static String versionName;
    public static String readyToPlayFile = "";
    public static String readyToPlayTitle = "";
    public static String lastreadyToPlayFile = "";
    public static String rokuPO = "";
    public static boolean launchFolder = false;
    public static Purchase consumePurchase = null;
    public static String viewFile = "";
    public static String viewTitle = "";
    public static String viewTag = null;
    public static boolean isPaid = false;
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static int plPos = 0;
    public static boolean isFFRW = false;
    public static String searchE = "";
    public static String lastPathURI = "";
    public static String lastPlay = "";
    public static int timeJump = 30;
    public static String savePL = "";
    public static String regionCode;
    public static String regionLang;
    public static String curTitle;
    public static String curDesc;
    public static String curYTShareUrl;
    public static String curImageUrl;
    public static String curShareUrl;
    public static String curMime;
    public static boolean autoSelectXbox = false;
    public static String autoSelectFName = "";
    public static boolean isPlaylist = false;
    public static boolean showPU = false;
    public static String curRating = "";
    public static String curRuntime = "";
    public static String infoPlayUrl = "";
    public static String moreInfoUrl = "";
    public static boolean isCastieUWP = false;
    public static boolean castieInstall = false;
    public static boolean isCastieUWPE = false;
    public static Boolean mayPlay = false;
    public static Boolean mayDL = false;
    public static String liStreams = "LiveInternetStreams";
    public static boolean xboxInstall = false;
    public static String aDirectory = "";
    public static boolean clearWVCache = false;
    public static boolean onConnectPlay = false;
    public static boolean orTryPos = false;
    public static int wvi = 0;
    public static ActionBar actB;
    private static boolean isAdFree = false;
    private static boolean isTrialActive = false;
    public List<SambaServers> ss;
    public ListView listview;
    public View footerView;
    public AlertDialog pairingAlertDialog, pairingCodeDialog;
    public Map<String, ConnectableDevice> allDevices;
    public TextView deviceselect, tablet;
    public TextView txtCur, txtMax;
    public Timer scanTimer = null;
    public AlertDialog dlg = null;
    public ConnectableDevice cDevice;
    public PowerManager pm;
    public PowerManager.WakeLock wl;
    public WifiManager.WifiLock wifil;
    public ProgressDialog dialog;
    public FrameLayout fragLayout;
    public RelativeLayout playbackLayout, wvRelLayout;
    public TextView wvUrlText;
    public Button play, pause, stop, rwdBtn, ffBtn;
    public ImageView btnRepeat, btnInfo;
    public SeekBar sb;
    public int devicePosition;
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL;
    public int ucpause = 0, ucreward = 0, ucstop = 0, pTime = 60, lastSMBPort = 0, lastLANPort = 0;
    public String castie_lastVer, pblLimit = "30";
    public Context tContext;
    public String tryDurFrom = "";
    public boolean castiePaused = false;
    public boolean isPBEnding = false;
    public boolean needsInterS = false;
    public boolean isitShowing = false;
    public boolean needsReward = false;
    public boolean israShowing = false;
    public boolean ispbLReward = false;
    public boolean ispbReward = false;
    public boolean isdlReward = false;
    public boolean isbmReward = false;
    public boolean allowNextBM = false;
    public boolean hasRewarded = false;
    public boolean userEarned = false;
    public boolean isXboxCastie = false;
    public boolean triggerReward = false;
    public boolean rewardTriggered = false;
    public boolean loadRAWhenReady = false;
    public boolean isMirrorEngaged = false;
    public boolean PBLimitReached = false;
    public boolean pblHandled = false;
    public boolean isCastieInfo = false;
    public String lastPUAction = "";
    public String htmlCode;
    public String jsCode;
    public long jumpSeek;
    public LaunchSession mLaunchSession;
    public MediaControl mMediaControl;
    public WebView mScrape;
    public ProgressDialog spinDialog;
    public TimerTask curTTask;
    public Timer mediaInfoTimer, getMediaInfoTimer;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    public String castie_id, castie_sessionId, castie_itemId;
    public ConnectableDevice mDevice;
    public DiscoveryManager mDiscoveryManager;
    public Toolbar tBar;
    public ProgressBar wvPBar;
    public List<String> lastPStates = new ArrayList<String>();
    public long lastIShow = 0;
    public long lastRShow = 0;
    public long lastPStop = 0;
    public long lastPSRes = 0;
    public long lastPBErr = 0;
    public int cDownloads = 0;
    public long lastTPos = 0;
    public long lastTPosR = 0;
    public long lastCInfo = 0;
    public int infoErr = 0;
    public String lastInfoErr = "";
    public boolean shYT = false;
    public boolean isHLS = false;
    public boolean isCastieM3u = false;
    public String lastPState = "";
    public String remOld = "";
    private boolean hasStarted = false;
    public boolean showSuccess = false;
    public PrintStream ps = System.out;
    private String subtitleLang = "";
    public boolean stAuto = true;
    private boolean isSearching = false;
    public boolean openDialogOnce = true;
    public boolean openAppPSettings = false;
    public String xboxInstalls="";
    public String allInstalls="";
    public long lastPSLRun = 0;
    public String pslRun = "";
    public String lastPopup = "";
    public int tBrowseMF = 0;
    public boolean volChange = false;
    private int remCount = 0;
    private String remKey = "rem";
    public int tpips = 0;
    public int wvTop = 0, wvLeft = 0, tYDown = 0, tXDown = 0, pLoads = 0;;
    public int mRedirectCount = 0;
    public String lastUrl = "";
    public String loadingUrl = "";
    public int llHideW = 0, wvWidth = 0, wvMul = 0;
    public String curAWUrl = "";
    public String scrapeURL = "";
    public String currentIP = "";
    private String previousIP = "";
    public String curWVURL = "";
    public String lastYTUrl = "";
    public String curDevice = "";
    public String expDevice = "";
    public String curDID = "";
    public String lastDID = "";
    public String detectedDeviceNow = "";
    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread that
     * creates the activity, which is the main thread, so their posted work runs on the UI thread.
     */
    final Handler delayHandler = new Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();
    Handler updateHandler = new Handler();
    private Handler postHandler = new Handler();
    private boolean dialogShown = false;
    private int scanCount = 0;
    private int playCount = 0;
    private int errorCount = 0;
    private int adCount = 0;
    public Intent servers = null;
    public boolean isDebug = true;
    public boolean isWVDebug = false;
    public boolean seekTrack = false;
    private boolean billingReady = false;
    private boolean adsReady = false;
    public long cMediaP = 0;
    public boolean isCastie = false;
    public long lastCCheck = 0;
    public long lastSCheck = 0;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public boolean checkPlay = false;
    public boolean isStream = true;
    public boolean lastYTA = false;
    public boolean openYTLocal = false;
    public boolean infoPlay = false;
    public boolean allowRoaming = false;
    public boolean setBuff = false;
    public Boolean autoStart = false;
    public Boolean onLoaded = false;
    public Boolean pbCounted = false;
    public int ccErrC = 0;
    public long lastRS = 0;
    public long curRS = 0;
    public long posCT = 0;
    public boolean portMapSet = false;
    public boolean saUPNP = true;
    public boolean noCount = false;
    public boolean tryPos = false;
    public boolean retrySeek = false;
    public boolean isImage = false;
    public boolean isImageSS = false;
    public boolean isValid = false;
    public boolean ccSelected = false;
    public boolean upgradeCancel = false;
    public boolean ccStatusError = false;
    public boolean repeatAll = false;
    public boolean runningCancel = false;
    public boolean isPortrait = false;
    public boolean playbackEnding = false;
    public boolean doStopNow = false;
    public boolean upnp = false;
    private List<String> pendingStates = null;
    private List<String> pendingPaths = null;
    protected AQuery aq;
    protected AQuery aq2;
    DrawerLayout drawerLayout;
    Activity activity;
    ActionBarDrawerToggle drawerToggle;
    public DeviceAdapter adapter;
    NavigationView navigationView;
    private Animation popupShowAnim;
    Animation popupHideAnim;
    TransparentPanel infoPanel;
    private ImageView imgInfo;
    private TextView infoTitle;
    private TextView descriptionView;
    private ImageView imgIcon;
    private ImageView imgLogo;
    FAHelper analytics;
    SharedPreferences prefs;
    public ArrayList<HashMap<String, String>> LIST;
    public int lastUrlIN = 0, lastUrlMax = 4, lastUrlC = 0;
    public boolean isReloading = false, safeReload = false;
    public String ytSig = "";
    public String lastC = "";
    public String creds = "";
    public long wvBlocks = 0;
    public String webHome = "";
    List<Cookie> cookies = new ArrayList<>();
    public String cookieHdr = "";
    List<siteList> siteLists = new ArrayList<>();
    List<VideoWV> videoList = new ArrayList<>();
    public boolean isSVMChecking = false;
    public boolean wvVideoFound = false;
    public boolean disableADs = true;
    public boolean procOnce = false, userRated = false, dontask = false;
    public String wvTitle = "";
    public String wvDesc = "";
    /**
     * sVolume starts from the same value as mVolume, full volume 1.0.
     */
    public Float mVolume = 1.0f, sVolume = mVolume;
    public String wvArtUrl = "";
    public boolean tabletLV = true;
    public boolean mPP = false, mPPU = false;
    public String castie_QS = "";
    public int scanT = 0;
    /**
     * A device matches this filter only if it supports all three capabilities: video playback, any
     * media control and volume up/down.
     */
    CapabilityFilter videoFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    /**
     * Separate filter for devices that can only show images, so image-only receivers are not
     * excluded by the video requirements.
     */
    CapabilityFilter imageFilter = new CapabilityFilter("MediaPlayer.Display.Image");
    public String lastToast = "";
    public String wifiPIN = "";
    public String ytTitle = "";
    public int fMI = 0, dpPadding90;
    public LinearLayout llHide;
    public boolean isTablet = false;
    public Boolean isStopped = false;
    public Boolean isMuted = false;
    public Boolean autoRestart = true;
    public Boolean forceNWV = false;
    public String clientWANIP = "";
    private BillingClientLifecycle billingLifecycle;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    RewardedAd rewardedAd;
    private Menu optionsMenu;
    public long curTime = 0, curTimeM = 0, lastcurTime = 0, curDur = 0, curDurM = 0, lCurDur = 0, curPos = 0, lastPos = 0, curPosM = 0, curSeek = 0, curSeekM = 0;
    public int curD = 0;
    private ArrayAdapter<DeviceDisplay> displayAdapter;

    // Grants playback/download packs for a consumed purchase, then refreshes the permissions
    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public final void onConsumeResponse(BillingResult result, String purchaseToken) {
            // Code 0 is the billing library's OK response. Any other code grants nothing, but the
            // permission refresh below still runs.
            if (result.getResponseCode() == 0) {
                try {
                    // Defaults fit castie_ppbp: 3 playback packs, 0 download packs. The mapping is
                    // castie_pandudp gives 5/3, castie_ppbp gives 3/0, castie_pdlp gives 0/5, and
                    // any other SKU gives 0/0.
                    int playPacks = 3;
                    int dlPacks = 0;
                    // consumePurchase is a static set outside this listener. If it is null here,
                    // getSku throws, the empty catch swallows it, and no packs are granted.
                    if (consumePurchase.getSku().equals("castie_pandudp")) {
                        playPacks = 5;
                        dlPacks = 3;
                    } else if (!consumePurchase.getSku().equals("castie_ppbp")) {
                        boolean isDownloadPack = consumePurchase.getSku().equals("castie_pdlp");
                        playPacks = 0;
                        if (isDownloadPack) {
                            dlPacks = 5;
                        }
                    }
                    // Called once per successful consume, with the pair chosen above, possibly 0/0
                    // for an unmatched SKU.
                    Utils.setPBPacks(playPacks, dlPacks);
                } catch (Exception e) {}
            }
            // Runs on every response, failed or not and with or without an exception, so mayPlay
            // and mayDL always reflect the current pack state afterwards.
            mayPlaySet();
            mayDLSet();
        }
    };

    /**
     * Posting through runOnUiThread lets this runnable be started from any thread while the flag
     * changes still happen on the UI thread.
     */
    public Runnable sbRunnable = new Runnable() {
        @Override
        public final void run() {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Acts only while setBuff is set and clears it at once. A buffering or
                    // finished state then marks playback as playing once per setBuff, not on every
                    // run.
                    if ((lastPState == "Buffering" || lastPState == "Finished") && setBuff) {
                        setBuff = false;
                        isPlaying = true;
                    }
                }
            });
        }
    };

    /**
     * Restarts device discovery on the UI thread. The null check covers runs before the discovery
     * manager exists, and any exception from the restart is only printed, so a failed rescan does
     * not end the activity.
     */
    public Runnable rsRunnable = new Runnable() {
        @Override
        public final void run() {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (mDiscoveryManager != null) {
                            mDiscoveryManager.reStart();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    // Reports a finished or failed playback at most once every five seconds
    public Runnable ecRunnable = new Runnable() {
        @Override
        public final void run() {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Reports only when a device is connected, the last state is "Finished" or
                        // begins with "Error", more than 5000 ms have passed since the previous
                        // report, and the media is not an image. For example, a report at 10000 ms
                        // blocks further reports until after 15000 ms.
                        if (mDevice != null && (lastPState.equals("Finished") || lastPState.startsWith("Error"))
                                && System.currentTimeMillis() - lastPBErr > 5000L && !isImage) {
                            // The timestamp is stored before any other step. Repeated runs inside
                            // the five-second window are then skipped even if a later step throws.
                            lastPBErr = System.currentTimeMillis();
                            if (isDebug) Log.i(TAG, "eCheck: " + setBuff + " : " + curTime);
                            // Clears the buffering flag and records the stop time before polling
                            // and notifications are cancelled, so later checks see playback as
                            // stopped. The popup comes last, after the cleanup.
                            setBuff = false;
                            lastPStop = System.currentTimeMillis();
                            cancelMediaInfo("End");
                            cancelNotifications("ecRunnable: " + lastPBErr);
                            // Uses the "pbError" tag as the popup's action key, alongside the
                            // localized message.
                            showPopup("Playback error", getResources().getString(R.string.pbError), "pbError");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * The response body is ignored. Only the request status message is logged, and only when
     * isDebug is set.
     */
    AjaxCallback<String> gsvCallback = new AjaxCallback<String>() {
        @Override
        public final void callback(String url, String result, AjaxStatus status) {
            if (isDebug) Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

}
