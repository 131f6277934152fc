package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.castie.http.HttpConnection;
import amo.castie.http.LocalProxyService;
import amo.castie.http.MyScrape;
import amo.castie.torrents.CastieTorrentFS;
import amo.smb.SambaServers;
import amo.utils.Base642;
import amo.utils.BookmarkUtil;
import amo.utils.CastieAsyncResponse;
import amo.utils.CastieAsyncTask;
import amo.utils.DownloadFileTask;
import amo.utils.DrawableTextView;
import amo.utils.ErrorHandler;
import amo.utils.PlaylistItem;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import amo.utils.VideoWV;
import amo.utils.flipperCrypto;
import amo.utils.subtitles.AsyncSubtitles;
import amo.utils.subtitles.ORequest;
import amo.utils.subtitles.OSubtitle;
import amo.utils.yth2.ExtractorException;
import amo.utils.yth2.YoutubeStreamExtractor;
import amo.utils.yth2.model.YTMedia;
import amo.utils.yth2.model.YTSubtitles;
import amo.utils.yth2.model.YoutubeMeta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.amazon.whisperplay.install.RemoteInstallService;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.ByteArrayBuffer;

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
    public int wvTop = 0, wvLeft = 0, tYDown = 0, tXDown = 0, pLoads = 0;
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
    /**
     * These Handlers bind to the looper of the thread that builds the activity. posHandler runs
     * posRunnable; pslHandler runs the play-state, info and replay tasks.
     */
    final Handler handler = new Handler();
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
    public MediaPlayer.MediaInfoListener infoL = new InfoListener(this);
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
                mMediaControl = null;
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
                            if (!service.getServiceDescription().getCastie()) {
                                checkCastieFTV(service.getServiceDescription(), device.getId());
                            }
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
            mLaunchSession = mediaLauchObject.launchSession;
            if (isDebug) {
                Log.i(TAG, "Play Success");
            }
            // Only Castie receivers are marked playing here; other devices become playing through
            // psl.
            if (curDevice.contains(CDash)) {
                isPlaying = true;
                isPaused = false;
            }
            mMediaControl = mediaLauchObject.mediaControl;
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
            showToast(getResources().getString(R.string.stPBE), Toast.LENGTH_LONG);
            showPopup("Playback error", getResources().getString(R.string.pbError), "pbError");
        }
    };
    /**
     * Play state listener; updates playback state and controls.
     */
    public MediaControl.PlayStateListener psl = new PlayStateHandler(this);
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
            showToast(getResources().getString(R.string.stPBED), Toast.LENGTH_LONG);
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
    private int counter = 0;
    private boolean pending = false;

    List<VideoWV> videoWVs = new ArrayList<VideoWV>();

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
            mVolume = object.floatValue();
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
                Boolean swipeLeft = false, swipeRight = false;
                String swipe = "";
                Boolean swipeU = false;
                Boolean swipeD = false;

                // Both horizontal swipes lead to the same call.
                if (e1.getX() - e2.getX() > 50) {
                    swipe = "Swipe Left\n";
                    swipeLeft = true;
                } else if (e2.getX() - e1.getX() > 50) {
                    swipeRight = true;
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
                if((swipeLeft || swipeRight) && isTablet)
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
            pslHandler.removeCallbacks(interstitial_run);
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

    private String durationMode = "rem";
    private ImageView imgShare;

    // INFO POPUP
    private Animation fadeAnimation;
    private ImageView hidePopupButton;
    private boolean billingBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView throws when the system WebView is missing or being updated. In that case
        // the store page for it is opened and the activity finishes. Exceptions whose message
        // lacks "webview" are thrown on.
        try {
            setContentView(R.layout.castie_gui);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("webview")) {
                Utils.sendToast(CastieGUI.this, "Android missing WebView, or updating, please try again in a minute.", Toast.LENGTH_LONG);
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
                    startActivity(marketIntent);
                } catch (Exception ignored) {
                }
                finish();
                return;
            }
            throw e;
        }

        // Register un-caught exception listener
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());

        tContext = this;
        activity = this;
        isDebug = Constants.isDebug;
        castie_id = getResources().getString(R.string.castie_cid);

        aq = new AQuery(this);
        aq2 = new AQuery(this);

        aq.hardwareAccelerated11();
        // The cache limits set here are overwritten further down by 20 and 80.
        BitmapAjaxCallback.clearCache();

        // SET MEMORY LIMITS FOR IMAGES
        BitmapAjaxCallback.setCacheLimit(55);
        BitmapAjaxCallback.setIconCacheLimit(55);
        BitmapAjaxCallback.setNetworkLimit(12);

        // GRAB TOOLBAR
        tBar = (Toolbar) findViewById(R.id.toolbar);
        tBar.setTitle("Castie");
        tBar.setBackgroundColor(getResources().getColor(R.color.subtitle_lite));
        tBar.setTitleTextColor(getResources().getColor(R.color.awhite));
        tBar.setOverflowIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.castie_expand_48_w, getTheme()));

        // INIT DRAWER LAYOUT
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.navigation);
        navigationView.setItemIconTintList(null);
        // Rebuilding the options menu on each open and close keeps toolbar actions in step with
        // the drawer state.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                tBar,  /* nav drawer icon to replace 'Up' caret */
                R.string.str_drawer_open,  /* "open drawer" description */
                R.string.str_drawer_closed  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);
        
        setSupportActionBar(tBar);

        try {getSupportActionBar().setDisplayShowTitleEnabled(true);}
        catch(Exception ignored) {}
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (isTablet)
        {
            // ON TABLETS THE NAVIGATION DRAWER SITS AT THE END EDGE
            @SuppressLint("RtlHardcoded") DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // END gravity is applied only on API 17 and up. Below that, lp keeps its default
            // gravity.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.gravity = GravityCompat.END;
            navigationView.setLayoutParams(lp);
        }

        navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this));

        try {
            tBar.setNavigationIcon(R.drawable.castie_96);

            // NAVIGATION MENU ICONS DRAWN FROM TEXT
            try {
                Drawable homeIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_tv), 20);
                navigationView.getMenu().findItem(R.id.ni_home).setIcon(homeIcon);
                Drawable webIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_web), 20);
                navigationView.getMenu().findItem(R.id.ni_wb).setIcon(webIcon);
                Drawable favIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_star), 20);
                navigationView.getMenu().findItem(R.id.ni_fe).setIcon(favIcon);
                Drawable settingsIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_set), 20);
                navigationView.getMenu().findItem(R.id.ni_set).setIcon(settingsIcon);
                Drawable mirrorIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_mir), 20);
                navigationView.getMenu().findItem(R.id.ni_mi).setIcon(mirrorIcon);
                Drawable downloadIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_dl), 20);
                navigationView.getMenu().findItem(R.id.ni_down).setIcon(downloadIcon);
                Drawable bookmarkIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_bm), 20);
                navigationView.getMenu().findItem(R.id.ni_bm).setIcon(bookmarkIcon);
                Drawable upgradeIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_gem), 20);
                navigationView.getMenu().findItem(R.id.ni_up).setIcon(upgradeIcon);
                Drawable aboutIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_que), 20);
                navigationView.getMenu().findItem(R.id.ni_ab).setIcon(aboutIcon);
                Drawable helpIcon = new DrawableTextView().DrawableTextView(this, getResources().getText(R.string.icon_help), 20);
                navigationView.getMenu().findItem(R.id.ni_help).setIcon(helpIcon);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lifts StrictMode thread checks, so main-thread disk and network access carries no
        // penalty from here on.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // API 24 and up read the first entry of the locale list; older versions read the single
        // locale. regionCode comes from the app configuration, while regionLang is the system
        // language as a three-letter ISO 639-2 code, such as "eng".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            regionCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            regionLang = Resources.getSystem().getConfiguration().getLocales().get(0).getISO3Language();
        } else {
            regionCode = getResources().getConfiguration().locale.getCountry();
            regionLang = Resources.getSystem().getConfiguration().locale.getISO3Language();
        }

        displayAdapter = new ArrayAdapter<>(this, R.layout.listitem_test);

        listview = (ListView)findViewById(R.id.listview);
        LIST = new ArrayList<>();

        adapter = new DeviceAdapter(CastieGUI.this, LIST,
                R.layout.layout_devices, new String[] { "title", "icon" },
                new int[] {R.id.label, R.id.icon } );

        listview.setAdapter(adapter);
        listview.invalidateViews();
        listview.setPadding(0, 0, 0, 0);

        sb = (SeekBar)findViewById(R.id.seekBar1);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress = 0;
            boolean longFormat = false;
            boolean shortFormat = false;
            String padding = "";

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                String time = "";
                long currentM;
                // txtMax shows the dragged-to position only while a finger is on the bar. Updates
                // made by code while not tracking are ignored.
                if (seekTrack)
                {
                    try
                    {
                        // progress is in seconds. The product is formed in int before it widens to
                        // long, so it stays exact only up to 2,147,483 seconds.
                        currentM = progress * 1000;
                        // A second count is formatted as a UTC Date so that no zone offset shifts
                        // the hours. Because HH is hour of day, values of 24 hours or more wrap,
                        // e.g. 90,061 s shows as "01:01:01".
                        TimeZone timeZone = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        simpleDateFormat.setTimeZone(timeZone);

                        time = simpleDateFormat.format(new Date(currentM));

                        if (time.startsWith("00:"))
                            time = time.substring(3);
                        // 3725 s gives "01:02:05", which becomes "1:02:05". Length 7 marks the
                        // long format.
                        if (time.startsWith("0"))
                            time = time.substring(1);
                        longFormat = shortFormat = false;
                        if (time.length() == 7)
                            longFormat = true;
                        if (time.length() == 4)
                            shortFormat = true;
                        padding = "";
                        // Left-pads with one e_str per missing character, up to 8. The long format
                        // then drops its first character, and the short format gets an extra
                        // leading space.
                        if (time.length() < 8)
                        {
                            for (int p = time.length(); p < 8; p ++)
                                padding += getString(R.string.e_str);
                            time = padding + time;
                        }
                        if (longFormat)
                            time = time.substring(1);
                        else if (shortFormat)
                            time = " " + time;

                        txtMax.setText(time);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                seekTrack = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // The seek is sent once, on release, and only when playback is active. curSeekM
                // keeps the position in seconds, while doSeekTo gets milliseconds.
                seekTrack = false;
                if (isPlaying) {
                    String time = "";
                    long currentM = progress * 1000;
                    curSeekM = progress;

                    if (!ccSelected)
                    {
                        TimeZone timeZone = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        simpleDateFormat.setTimeZone(timeZone);
                        time = simpleDateFormat.format(new Date(currentM));
                    }

                    doSeekTo(currentM);
                }
            }
        });

        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // Returns false when displayAdapter has no item at index, so the event is not
                // consumed. Returning true consumes the long press, so no normal click follows.
                try {
                    DeviceDisplay deviceDisplay = displayAdapter.getItem(index);
                } catch (Exception e) {
                    return false;
                }

                return true;
            }
        });


        playbackLayout = (RelativeLayout) findViewById(R.id.BottomLayout);
        fragLayout = (FrameLayout) findViewById(R.id.fragmentHolder);
        deviceselect = (TextView) findViewById(R.id.deviceselect);

        // BUTTONS INITIALIZE
        play = (Button) findViewById(R.id.play);
        pause = (Button) findViewById(R.id.pause);
        stop = (Button) findViewById(R.id.stop);
        rwdBtn = (Button) findViewById(R.id.prev);
        ffBtn = (Button)findViewById(R.id.next);
        btnRepeat = (ImageView)findViewById(R.id.btnRepeat);
        btnInfo = (ImageView)findViewById(R.id.btnInfo);

        // TEXTVIEWS INITIALIZE
        txtCur = (TextView)findViewById(R.id.txtCur);
        txtMax = (TextView)findViewById(R.id.txtMax);

        imgShare = (ImageView)findViewById(R.id.imgShare);

        mScrape = (WebView) findViewById(R.id.mScrape);
        wvPBar = (ProgressBar) findViewById(R.id.wvPBar);
        wvRelLayout = (RelativeLayout) findViewById(R.id.wvUrlLayout);
        wvUrlText = (TextView)findViewById(R.id.wvUrlText);

        wvUrlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the page URL when a device is selected, and otherwise asks for one. With a
                // device but no URL, the toast is shown and, if the playback bar is hidden,
                // infoRunnable runs after 1250 ms.
                if (!curWVURL.equals("")) {
                    if (mDevice != null)
                        OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, "");
                    else {
                        showPleaseSelect(null);
                    }
                }
                else if (mDevice == null) {
                    showPleaseSelect(null);
                }
                else {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stNMF), Toast.LENGTH_LONG);
                    if (playbackLayout.getVisibility() == View.GONE)
                        pslHandler.postDelayed(infoRunnable, 1250);
                }
            }
        });

        // TXTMAX CLICK FOR CHANGING TXTTIME VIEW
        txtMax = (TextView)findViewById(R.id.txtMax);
        txtMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to "dur" only from "rem" with curDur above 5 and a positive curDurM.
                // Any other tap resets to "rem" and returns without touching txtMax.
                if (durationMode.equals("rem") && (curDur > 5) && (curDurM > 0)) {
                    durationMode = "dur";
                }
                else {
                    durationMode = "rem";
                    return;
                }
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                simpleDateFormat.setTimeZone(timeZone);
                // curDurM is read as milliseconds. For example, 5,400,000 gives "01:30:00", and
                // stripping gives "1:30:00". Parsing the three fields throws on a malformed
                // string, and the catch then leaves txtMax unchanged.
                String time = simpleDateFormat.format(new Date(curDurM));

                try {
                    StringTokenizer tk = new StringTokenizer(time, ":");
                    int hour = Integer.parseInt(tk.nextToken());
                    int minute = Integer.parseInt(tk.nextToken());
                    int second = Integer.parseInt(tk.nextToken());
                    // 125,000 ms goes from "00:02:05" to "02:05" to "2:05", which is then
                    // left-padded with four e_str.
                    if (time.startsWith("00:"))
                        time = time.substring(3);
                    if (time.startsWith("0"))
                        time = time.substring(1);
                    if (time.length() < 8) {
                        String padding = "";
                        for (int p = time.length(); p < 8; p++)
                            padding += getString(R.string.e_str);
                        time = padding + time;
                    }
                    txtMax.setText(time);
                } catch (Exception ignored) {
                }

            }
        });

        deviceselect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gestures are read only in portrait or on tablets. A true result from the
                // detector consumes the touch, so the click listener below does not fire for it.
                if (isPortrait || isTablet)
                    return gestureDetector.onTouchEvent(event);
                else return false;
            }
        });

        // CHANGE MEDIA VOLUME
        deviceselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDevice != null && !curDevice.equals("")) {
                    try {
                        boolean volExists = false;
                        // Volume options open only when the device lists exactly
                        // "VolumeControl.Set". Otherwise the stNVC toast is shown.
                        List<String> capabilities = mDevice.getCapabilities();
                        String caps;
                        for (int x = 0; x < capabilities.size(); x++) {
                            caps = capabilities.get(x);
                            if (caps.equals("VolumeControl.Set")) {
                                volExists = true;
                                break;
                            }
                        }
                        if (volExists) {
                            showDeviceOptions();
                            return;
                        }
                        lastToast = "";
                        showToast(getResources().getString(R.string.stNVC), Toast.LENGTH_LONG);
                    }
                    catch (Exception e) {
                        if (Constants.isDebug) { e.printStackTrace(); }
                    }
                }
                else
                    showPleaseSelect(null);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "Share clicked: " + curShareUrl); }
                if (isDebug) {
                    Log.i(TAG, "Share clicked: " + infoPlayUrl); }
                if (infoPlay) {
                    if (isDebug) {
                        Log.i(TAG, "INFOPLAY"); }
                    if (!infoPlayUrl.startsWith("http://www.youtube.com"))
                        OnShareURI(infoPlayUrl);
                }
                else {
                    if (!curShareUrl.startsWith("http://www.youtube.com")) {
                        OnShareURI(curShareUrl);
                    }
                }
                triggerInter();
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatAll) {
                    repeatAll = false;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_normal);
                }
                else {
                    // The "pressed" image stands for repeat-all on, and the "normal" image for
                    // off.
                    repeatAll = true;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_pressed);
                }
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoPanel.getVisibility() == View.VISIBLE) {
                    infoPanel.startAnimation(popupHideAnim);
                    infoPanel.setVisibility(View.GONE);
                    infoPlay = false;
                }
                else {
                    infoPlay = true;
                    showMoreInfo(curTitle, curDesc, curImageUrl, infoPlayUrl);
                }
            }
        });

        // SET BUTTON HANDLERS
        rwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnRWD: " + setBuff + " " + isPlaying + " " + isPaused);
                }
                handleRWD();
            }
        });

        ffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnFWD: " + setBuff + " " + isPlaying + " " + isPaused);
                }
                handleFWD();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnPlay: " + setBuff + " " + isPlaying + " " + isPaused);
                }
                // Play toggles. It resumes only from a paused state and pauses while playing, and
                // both are blocked while ccSelected is set. Every third pause triggers the
                // interstitial and resets the counter.
                if (!isPlaying) {
                    if (isPaused && !ccSelected)
                        doPlay();
                }
                else {
                    if (!ccSelected)
                    {
                        doPause();
                        ucpause++;
                        if (ucpause % 3 == 0) {
                            triggerInter();
                            ucpause = 0;
                        }
                    }
                }
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnPause: " + ccSelected);
                }
                if (!isPlaying) {
                    if (isPaused) {
                        if (!ccSelected)
                            doPlay();
                    }
                }
                else {
                    if (!ccSelected)
                        doPause();
                }
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    Log.i(TAG, "OnStop: " + ccSelected);
                }
                // The playlist is cleared before doStop, and every third stop sets needsInterS
                // before triggering. The flags and the ecRunnable removal below apply even when
                // ccSelected blocks the stop.
                if (!ccSelected) {
                    stopPlaylistAndClear();
                    doStop();
                    ucstop++;
                    if (ucstop % 3 == 0) {
                        needsInterS = true;
                        triggerInter();
                        ucstop = 0;
                    }
                }
                isTorrentStream = false;
                doStopNow = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        delayHandler.removeCallbacks(ecRunnable);
                    }
                });

            }
        });

        // INITIALIZE POPUP WINDOW
        showPU = false;
        infoPanel = (TransparentPanel)findViewById(R.id.popup_window);
        infoPanel.setVisibility(View.GONE);

        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        popupHideAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide);

        hidePopupButton = (ImageView)findViewById(R.id.hide_popup_button);
        hidePopupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                infoPanel.startAnimation(popupHideAnim);
                infoPanel.setVisibility(View.GONE);
                infoPlay = false;
            }
        });

        infoTitle = (TextView)findViewById(R.id.location_name);
        infoTitle.setTextColor(Color.parseColor("#FFA000"));
        descriptionView = (TextView)findViewById(R.id.location_description);
        imgInfo = (ImageView)findViewById(R.id.imgInfo);
        infoPanel.setVisibility(View.GONE);

        checkTabletAndPortrait();

        // Phones without an extra-large screen are locked to portrait.
        if (!isXLargeScreen(getApplicationContext()) && !isTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        analytics = new FAHelper("CastieGUI", this);
        if (analytics != null) {
            analytics.trackPageView("/CastieLoad" + Constants.castieVer);
        }

        // Initialise the PowerManager
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // SET AQUERY NETWORK LIMIT
        AjaxCallback.setNetworkLimit(8);

        String deviceName;

        versionName = "";
        deviceName = Utils.getDeviceName();

        // GET APP VERSION NUMBER
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.i(TAG, deviceName + " " + versionName + " vc:" + versionCode);
            Log.i(TAG, "Region: " + regionCode + " Lang: " + regionLang);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // SET AQUERY NETWORK AGENT, TIMEOUT AND IMAGE LIMITS
        AjaxCallback.setAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");
        // Requests time out after 2000 ms. At most 8 text requests and 12 image requests run at
        // once.
        AjaxCallback.setTimeout(2000);
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(80);
        // Images above 4,000,000 pixels are limited, for example anything larger than 2000 by
        // 2000.
        BitmapAjaxCallback.setMaxPixelLimit(4000000);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();

        // CHECK FOR FIRST INSTALL OR VERSION UPDATE
        castie_lastVer = prefs.getString("lastVer", "first");
        // A new install or a version change is only logged here.
        if (castie_lastVer.equals("first") || !castie_lastVer.equals(versionName))
        {
            Log.i(TAG, "LVC: " + castie_lastVer);
        }
        String amoPaid = prefs.getString("amoPaid", "Invalid");
        String installToken = prefs.getString("installToken", "");
        boolean firstRun = false;
        // An empty token means first run. A token is made once from a generated key,
        // Base64-encoded, and committed synchronously before creds is built from it. If generation
        // fails, the token stays empty, creds gets no suffix, and the next launch tries again.
        if (installToken.equals(""))
        {
            // First run -
            firstRun = true;
            byte[] encoded;
            String encodedToken;
            try {
                encoded = Utils.generateKey().getEncoded();
                encodedToken = Base642.encode(encoded);
                installToken = encodedToken;
                if (isDebug) {
                    Log.i(TAG, "Set IT"); }
                editor.putString("installToken", encodedToken);
                editor.commit();
                if (analytics != null) {
                    analytics.trackPageView("/CastieNewInstall" + Constants.castieVer);
                }
            }
            catch (Exception e) {
                if (isDebug) {
                    Log.i(TAG, "Error grabbing token"); }
            }
        }

        // SETUP FINAL STRING FOR VALIDATION AND SET CREDENTIALS
        creds = Utils.getCredentials() + installToken;

        isXboxCastie = true;
        ucreward = 1;

        try
        {
            // Paid status holds only when decrypting amoPaid with creds yields exactly "isValid".
            // A missing value, any other result or any exception leaves isPaid false.
            if (amoPaid.equals("Invalid"))
            {
                isPaid = false;
                if (isDebug)
                    Log.i(TAG, "STF_OL2");
            }
            else
            {
                if (flipperCrypto.decrypt(amoPaid, creds).equals("isValid")) {
                    isPaid = true;
                    lastC = amoPaid;
                }
                else {
                    if (isDebug) {
                    Log.i(TAG, "STF_OL1"); }
                    isPaid = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isPaid = false;
        }

        // SET MAYPLAY AND MAYDL AFTER BILLING CHECK
        mayPlaySet();
        mayDLSet();

        // Set before the observers are attached. readyEvent reports the client state, and
        // checkReConnect runs before billingReady becomes true.
        billingBusy = true;

        // CREATE BILLING OBJECT
        billingLifecycle = ((CastieLoader) getApplication()).getBillingClientLifecycle();
        getLifecycle().addObserver(billingLifecycle);

        // LiveData delivers only while this activity is at least started. Null purchase lists are
        // ignored.
        billingLifecycle.purchaseUpdateEvent.observe(this, purchases -> {
            if (purchases != null) {
                handlePurchases(this, purchases);
            }
        });
        billingLifecycle.readyEvent.observe(this, message -> {
            if (message.equals("ready")) {
                checkReConnect();
                billingReady = true;
            }
            else {
                billingReady = false;
            }
        });
        repeatAll = prefs.getBoolean("repeatAll", false);
        if (repeatAll)
            btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_pressed);
        allowRoaming = prefs.getBoolean("roaming", true);
        disableADs = prefs.getBoolean("adBlocker", true);
        userRated = prefs.getBoolean("rated", false);
        lastPlay = prefs.getString("lastPlay", "");
        lastPathURI = prefs.getString("lastPath", "");
        curTitle = prefs.getString("curTitle", "");
        curDesc = prefs.getString("curDesc", "");
        curShareUrl = prefs.getString("curShareUrl", "");
        infoPlayUrl = prefs.getString("infoPlayUrl", "");
        curImageUrl = curAWUrl = prefs.getString("curImageUrl", "");
        castie_itemId = prefs.getString("lastItemId", "");
        castie_sessionId = prefs.getString("lastSessionId", "");
        clientWANIP = prefs.getString("userWAN", "");
        xboxInstalls = prefs.getString("xboxInstalls", "");
        allInstalls = prefs.getString("allInstalls", "");
        wvBlocks = prefs.getLong("adsBlocked", 0);
        cMediaP = prefs.getLong("castiePlayed", 0);
        // Preference values loaded here override the field defaults and the repeat image state set
        // earlier in onCreate.
        webHome = prefs.getString("webHome", "http://castie.example/castie/main.html");
        searchE = prefs.getString("searchEngine", "Bing");
        subtitleLang = prefs.getString("subtitleLang", "en");
        stAuto = prefs.getBoolean("subtitleAD", true);
        dls = prefs.getInt("downloads", 0);
        cDownloads = prefs.getInt("curd", 0);
        wvi = prefs.getInt("wvi", 0);
        durationMode = prefs.getString("timeDisplay", "rem");
        // The jump is stored as a string. Anything that does not parse as an int falls back to 30.
        String timeJumpStr = prefs.getString("timeJump", "30");

        try { timeJump = Integer.parseInt(timeJumpStr); }
        catch (Exception ignored) { timeJump = 30; }

        autoRestart = prefs.getBoolean("autoRestart", true);

        lastDID = prefs.getString("castieDID", "");

        if (isDebug) {
            Log.i(TAG, "Last play info: " + curTitle);
            Log.i(TAG, "Desc: " + curDesc);
            Log.i(TAG, "LPD: " + lastPlay);
            Log.i(TAG, "Art: " + curImageUrl);
            Log.i(TAG, "DID: " + lastDID);
        }
        checkPlay = true;

        wifiPIN = Utils.getWifiPIN();

        int randInt = Utils.getWifiRandom(4);
        if (isDebug) { Log.i(TAG, "Random: " + randInt); }

        if (isDebug) {
            Log.i(TAG, "wifi PIN set");
        }

        String ipAddress = Utils.getLocalIpAddress();

        if (isDebug) {
            Log.i(TAG, "UserLAN: " + ipAddress);
        }

        // currentIP is set before tidyUpIfNeeded and discovery run.
        currentIP = ipAddress;
        tidyUpIfNeeded();

        loadMediaFragment();
        lastSMBPort = Utils.getSMBPort();
        lastLANPort = Utils.getLANPort();

        initDiscovery();
        setupStatusBar();
        setupSaveMeCookies();
        Utils.removeExpiredSS();

        handleIntent(getIntent());

        registerForContextMenu(wvUrlText);

        // Help opens only on the run that created the install token, after the launch intent has
        // been handled.
        if (firstRun) {
            try
            {
                Intent mediaIntent = new Intent(CastieGUI.this, Help.class);
                startActivity(mediaIntent);
            }
            catch (Exception ignored) {}
        }
        getWindow().setBackgroundDrawableResource(R.drawable.bg_grad);

        // CALL DYNAMIC ADS N ADSETTINGS HERE
        setupADs();
    }

    public void checkTabletAndPortrait() {
        isPortrait = getResources().getBoolean(R.bool.portrait_only);
        isTablet = getResources().getBoolean(R.bool.isTabletA);
    }

    @SuppressWarnings("deprecation")
    public void setupStatusBar() {
        // setStatusBarColor exists only from API 21, so older versions keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                // The translucent flag must be cleared and the bar-background flag set, or the
                // color below is not drawn.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.holocyan2));
            } catch (Exception e) {
            }
        }
    }

    public void initDiscovery() {
        try {
            // The manager is fetched and the listener added only once, and repeated calls skip
            // straight to the setup steps below.
            if (mDiscoveryManager == null) {
                mDiscoveryManager = DiscoveryManager.getInstance();
                mDiscoveryManager.addListener(this);
                mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
                mDiscoveryManager.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These setup steps run on every call, even when discovery threw while starting.
        setupWebView();
        setupPairing();
        addSupportedSV();
        showDeviceHelp();
    }

    // Looks for an existing entry matching the device by name and IP before it is added again
    public void removeOld(ConnectableDevice device) {
        try {
            DeviceDisplay d1 = findDeviceBy(device.getFriendlyName(), 0);
            DeviceDisplay d2 = findDeviceBy(device.getIpAddress(), 3);
            // This second pair of lookups uses the name without the CDash prefix and the IP
            // without ".CC".
            DeviceDisplay d3 = findDeviceBy(device.getFriendlyName().replace(CDash, ""), 0);
            DeviceDisplay d4 = findDeviceBy(device.getIpAddress().replace(".CC", ""), 3);

            boolean matchByName = false;
            boolean matchByIP = false;
            boolean otherNameMatch = false;
            boolean otherIPMatch = false;

            if (d1 != null) {
                matchByName = true;
            }
            if (d2 != null) {
                matchByIP = true;
            }
            if (d3 != null) {
                otherNameMatch = true;
            }
            if (d4 != null) {
                otherIPMatch = true;
            }

            // Only a match on both name and IP removes an entry, and the IP-matched entry d2 is
            // the one dropped.
            if (matchByName && matchByIP) {
                remOld = "DPA: " + d2.title;
                Log.i(TAG, "Removing dupe prior to add: " + device.getFriendlyName());
                displayAdapter.remove(d2);
                removeFromLIST(d2);
                adapter.notifyDataSetChanged();
                return;
            } else if (otherNameMatch && otherIPMatch) {
                Log.i(TAG, "Removing dupe prior to add: " + device.getFriendlyName());
                return;
            }

            // Once remOld records a removal with "DPA:", later calls leave it unchanged.
            if (!remOld.contains("DPA:")) {
                remOld = "No Dupes " + device.getFriendlyName();
            }
            Log.i(TAG, "No Dupes: " + device.getFriendlyName());
        } catch (Exception exception) {
        }
    }
    public void removeOld2(ConnectableDevice device) {
        if (mDiscoveryManager != null) {
            try {
                // Refresh the snapshot so the matchers below see the manager's current device map.
                allDevices = mDiscoveryManager.getAllDevices();
                if (device != null) {
                    // Nothing is removed unless a known device already has the same friendly name.
                    if (deviceMatcher(0, device) == null) {
                        return;
                    }
                    // The entry removed belongs to the device found by IP, looked up again by that
                    // device's id.
                    ConnectableDevice findDevice = deviceMatcher(1, device);
                    if (findDevice != null) {
                        String findDevId = new DeviceDisplay(findDevice).device.getId();
                        DeviceDisplay removeDisplay = findDeviceBy(findDevId, 1);
                        if (removeDisplay != null) {
                            Log.i(TAG, "Removing dupe prior to add: " + findDevId);
                            displayAdapter.remove(removeDisplay);
                            removeFromLIST(removeDisplay);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    // matchBy: 0 = friendly name, 1 = IP address, 2 = id
    public ConnectableDevice deviceMatcher(int matchBy, ConnectableDevice device) {
        // This stays null until removeOld2 has filled it, so every lookup returns null before
        // then.
        if (allDevices == null) {
            return null;
        }
        boolean match = false;
        // Returns the first matching value in map iteration order. An unrecognised matchBy never
        // matches and yields null.
        for (ConnectableDevice value : allDevices.values()) {
            if (matchBy == 0) {
                if (value.getFriendlyName().equals(device.getFriendlyName())) {
                    match = true;
                }
            } else if (matchBy == 1) {
                if (value.getIpAddress().equals(device.getIpAddress())) {
                    match = true;
                }
            } else if (matchBy == 2) {
                if (value.getId().equals(device.getId())) {
                    match = true;
                }
            }
            if (match) {
                return value;
            }
        }
        return null;
    }

    // matchBy: 0 = friendly name, 2 = id
    public ConnectableDevice deviceMatcher(int matchBy, String nameOrId) {
        if (allDevices == null) {
            return null;
        }
        boolean match = false;
        // There is no IP case here, so matchBy 1 returns null.
        for (ConnectableDevice value : allDevices.values()) {
            if (matchBy == 0) {
                if (value.getFriendlyName().equals(nameOrId)) {
                    match = true;
                }
            } else if (matchBy == 2) {
                if (value.getId().equals(nameOrId)) {
                    match = true;
                }
            }
            if (match) {
                return value;
            }
        }
        return null;
    }


    public void rescanDM() {
        try {
            // Does nothing until initDiscovery has created the manager.
            if (mDiscoveryManager != null) {
                mDiscoveryManager.reStart();
            }
        } catch (Exception exception) {
        }
    }
     private String pendingUrl = "";

    public void setupWebView() {


        mScrape.getSettings().setJavaScriptEnabled(true);
        mScrape.getSettings().setPluginState(WebSettings.PluginState.ON);
        mScrape.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mScrape.setVerticalScrollBarEnabled(true);
        mScrape.getSettings().setDomStorageEnabled(true);
        mScrape.getSettings().setDefaultTextEncodingName("utf-8");
        mScrape.getSettings().setSupportMultipleWindows(true);
        if (mySwipeRefreshLayout == null) {
            mySwipeRefreshLayout = findViewById(R.id.swipeRefresh);
        }

        mySwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                procOnce=false;
                safeReload=true;
                isReloading = true;
                mScrape.reload();
                mySwipeRefreshLayout.setRefreshing(false);
            }

        });

        mScrape.addJavascriptInterface(new HtmlBridge(this), "amoHTML");

        mScrape.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && wvPBar.getVisibility() == ProgressBar.GONE) {
                    if (isDebug) Log.i(TAG, "WV reset OPC");
                    procOnce = false;
                    mRedirectCount = 0;
                    lastUrl = "";
                        if (!bmLoading) {
                            resetWVItems();
                        }
                    wvPBar.setVisibility(ProgressBar.VISIBLE);
                }
                wvPBar.setProgress(progress);
                if (progress == 100) {
                    mySwipeRefreshLayout.setRefreshing(false);
                    wvPBar.setVisibility(ProgressBar.GONE);
                    if (!procOnce) {
                        if (isWVDebug) Log.i(TAG, "Custom Scrape...");
                        procOnce=true;
                        mScrape.loadUrl("javascript:window.amoHTML.showHTML(''+document.getElementsByTagName('html')[0].innerHTML+'');");
                    }
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.i(TAG, "OCW: " + resultMsg.toString());
                try {
                    WebView newWebView = new WebView(view.getContext());
                    WebView.WebViewTransport transport =
                            (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    newWebView.destroy();
                } catch (Exception ex) {
                    Log.i(TAG, "OCWErr");
                }
                if (isDialog) {
                    if (isDebug) Log.i("CastieJS", "Blocked alertOCW: " + resultMsg.toString());
                    wvBlocks++;

                    return true;
                } else {
                    wvBlocks++;
                }


                return true;
            }

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (isDebug) Log.i("CastieJS", "Blocked alert: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                if (isDebug) Log.i("CastieJS", "Blocked alertBU: " + message);
                result.cancel();
                mScrape.goBackOrForward(-2);
                wvBlocks++;
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (isDebug) Log.i("CastieJS", "Blocked confirm: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (isDebug) Log.i("CastieJS", "Blocked prompt: " + message);
                result.cancel();
                wvBlocks++;
                return true;
            }

            public boolean onConsoleMessage(ConsoleMessage message) {
                return true;
            }

        });

        mScrape.setWebViewClient(new WebViewClient() {
            boolean pageFinished=true;

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingUrl = url;
                pageFinished=false;
                if (url != null) {
                    try {
                        if (mScrape.getUrl() != null) {
                            if (url.equals(mScrape.getUrl())) if (!bmLoading) resetWVItems();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wvVideoFound=false;
                if (pageFinished) mRedirectCount=0;
                procOnce=false;

                if (isDebug) Log.i(TAG, "R: " + url);
                if (isDebug) Log.i(TAG, "rC: " + mRedirectCount);
                if (url.equals(lastUrl) && !isReloading) {
                    if (isWVDebug) Log.i(TAG, "RLB: " + url);
                    return true;
                }

                if (url.startsWith("data")) return true;
                if (!url.startsWith("http") || !url.startsWith("www")) {
                    if (url.startsWith("market") || url.equals("about:blank")) {
                        if (url.contains("=amo.castie")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                            }
                        }
                        return true;
                    }
                    if (url.startsWith("whatsapp://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            lastToast = "";
                            showToast("whatsApp not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    }
                    if (url.startsWith("castie://")) {
                        if (url.contains("rokuremote")) {
                                    mScrape.loadUrl("file:///android_asset/castie_rr.html?ip=" + rokuIP + "&lip=" + amo.utils.Utils.getLocalIpAddress() + "&p=" + amo.utils.Utils.getLANPort() + "&rp=" + rokuPO);
                                    return true;
                                } else {
                                    if (url.contains("mirror")) {
                                        isMirrorEngaged=true;
                                        showToast("Mirror Enabled",Toast.LENGTH_LONG);
                                        castLocalScreen();
                                        return true;
                                    }
                                }

                    }
                    if (url.startsWith("magnet:?") || url.endsWith(".torrent")) {
                        handleTorrent(url);
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            lastToast = "";
                            showToast("Email application not found.", Toast.LENGTH_SHORT);
                        }
                        return true;
                    }
                    if (url.startsWith("upgrade://castie")) {
                        if (Constants.castieVer.contains("ultimate") || url.endsWith("/version")) {
                            try {
                                Intent iUpgrade = new Intent(getApplicationContext(), amoUpgrade.class);
                                startActivity(iUpgrade);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=amo.castie.app"));
                                startActivity(intent);
                            } catch (Exception e) {
                                lastToast = "";
                                showToast(getResources().getString(R.string.stPMNF), Toast.LENGTH_SHORT);
                            }
                        }
                        return true;
                    }
                    if (url.startsWith("https://twitter.com")) {

                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            List<ResolveInfo> resolvedInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);


                            for (ResolveInfo resolveInfo : resolvedInfoList) {
                                if (url.startsWith("https://twitter.com")) {
                                    if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                                        getApplication().startActivity(shareIntent);
                                        return true;
                                    }
                                } else if (url.startsWith("https://facebook.com")) {
                                    if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                        shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                                        getApplication().startActivity(shareIntent);
                                        return true;
                                    }
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (url.startsWith("https://facebook.com")) {

                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

                                List<ResolveInfo> resolvedInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);


                                for (ResolveInfo resolveInfo : resolvedInfoList) {
                                    if (url.startsWith("https://facebook.com")) {
                                        if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                            shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                                            getApplication().startActivity(shareIntent);
                                            return true;
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }


                detectSSFromUrl(url);

                    if (url.contains("youtube.com") && !lastUrl.equals(url)) {
                        showHideADS(false);
                    } else {
                        if (lastUrl.contains("youtube.com") && !url.equals(lastUrl)) showHideADS(true);
                    }


                if (url.contains("youtube.com/watch?v=")) {
                    grabGetInfo(url);
                } else if (url.contains("dailymotion.com")) {
                    return false;
                }
                isReloading=false;

                if (disableADs) {
                    boolean ret = AdBlocker.isAd(url);
                    if (ret) {
                        wvBlocks++;

                        if (isWVDebug) Log.i(TAG, "LB: " + url);
                    }
                    return ret;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            public void onLoadResource(WebView view, String url) {

                if (isWVDebug) Log.i(TAG, "on load res: " + url);
                if (url.contains("redirector?")) handleRedirector(url);
                if (url.contains("youtube") && (url.startsWith("https://www.youtube.com/get_video_info?") || url.startsWith("https://m.youtube.com/get_video_info?") || url.contains("youtube-nocookie.com/get_video_info?") ||  url.contains("/watch?v=") || url.contains("/embed/"))) {
                    ytSig = "";
                    if (mScrape.getOriginalUrl() != null && (mScrape.getOriginalUrl().contains("youtube") || mScrape.getOriginalUrl().contains("bing"))) {
                        if (!wvVideoFound) {
                            grabGetInfo(url);
                        }
                    } else {
                        if (!wvVideoFound) {
                            if (url.contains("youtube-nocookie")) {
                                grabGetInfo(url);
                            }
                        }
                    }
                }
                if (!wvVideoFound || curWVURL.contains(".m3u8")) detectSSFromUrl(url);
                super.onLoadResource(view, url);
            }
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                if (isWVDebug) Log.i(TAG, "SIR: " + url);
                boolean ret = false;
                if (disableADs) ret = AdBlocker.isAd(url);

                    if (url.contains("googlechrome:")) ret = true;

                if (disableADs) {
                    if (!ret) ret = AdBlocker.isOddUrl(url);
                }

                if (!ret) {
                    findMimeTypesFromUrl(url);
                    return super.shouldInterceptRequest(v, url);
                } else {

                    wvBlocks++;
                    if (isDebug) if (url.length() > 15) {

                        if (url.contains("google")) {
                            if (isDebug) Log.i(TAG, "RE: Google");
                        } else {
                            if (isDebug) Log.i(TAG, "RE: " + url);
                        }
                    }
                }

                return AdBlocker.createEmptyResource();
            }

            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {

                mySwipeRefreshLayout.setRefreshing(false);
                if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) return;
                showLoadError(v, errorCode, failingUrl, description);
            }

            private void showLoadError(WebView v, int errorCode, String failingUrl, String description) {
                boolean isGoogleURL = false;

                    if (failingUrl.contains("google") || failingUrl.contains("favicon")) isGoogleURL = true;
                    if (!isGoogleURL) Log.e(TAG, "Failed to load: " + errorCode + " " + failingUrl);
                    if (Utils.validateMimeWV(failingUrl) && !curWVURL.equals(failingUrl)) {
                        setWVMediaItem(failingUrl);
                    } else {
                        if (!failingUrl.equals(loadingUrl) || failingUrl.contains("favicon")) return;
                        if (v != null) {
                            v.stopLoading();
                        }
                        try {
                            String data = "<html><body>" +
                                    "<div align=\"center\">" +
                                    "<img src=\"http://castie.example/castie/castie_96.png\">" +
                                    "<br><br>" +
                                    "The website <b>" + TextUtils.htmlEncode(String.valueOf(new URL(failingUrl).getHost())) + "</b> was unable to load: " + errorCode + "<br><br>" +
                                    "Error: " + TextUtils.htmlEncode(String.valueOf(description)) + "</div>" +
                                    "</body>";
                            final String jsData = escapeForJsString(data);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                v.loadUrl("javascript:document.open();document.write('" + jsData + "');document.close();");
                            } else {
                                v.evaluateJavascript("javascript:document.open();document.write('" + jsData + "');document.close();", null);
                            }

                        } catch (Exception ex) { }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String d = "The website was unable to load.\r\nError: " + description;
                                Utils.sendToast(CastieGUI.this, d, Toast.LENGTH_LONG);
                            }
                        });
                    }
            }

            private String escapeForJsString(String s) {
                StringBuilder sb = new StringBuilder(s.length());
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    switch (c) {
                        case '\\': sb.append("\\\\"); break;
                        case '\'': sb.append("\\'"); break;
                        case '"': sb.append("\\\""); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case 0x2028: sb.append("\\u2028"); break;
                        case 0x2029: sb.append("\\u2029"); break;
                        default: sb.append(c);
                    }
                }
                return sb.toString();
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
                showLoadError(v, errorResponse.getStatusCode(), request.getUrl().toString(), errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                onReceivedError(v, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The render process has gone away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Not required in API levels lower than O (26).
                    return false;
                }
                super.onRenderProcessGone(view, detail);

                boolean systemKilled = false;
                final int vs = view.getVisibility();

                if (!detail.didCrash()) {
                    // Renderer was killed by the system rather than crashing.
                    Log.e(TAG, "System killed WV, Castie restoring...");
                    systemKilled = true;
                }
                if (!systemKilled) { Log.e(TAG, "WV Crashed, Castie restoring..."); }

                // Remove the WebView from the view hierarchy.
                if (view != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                    // Destroy the WebView
                    try {
                        view.destroy();
                    } catch (Exception ex) {}
                } else {
                    Log.e(TAG, "WV Crashed, null...");
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        wvi++;
                        updateWVI();
                        recreateWV(vs);


                    }
                }, 500L);

                return true; // The app continues executing.
            }

            @Override
            public void onPageFinished(WebView v, String url) {

                if (v != null) {
                    try {
                        v.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');}}}");
                    } catch (Exception ex) {}
                }

                if (isWVDebug) Log.i(TAG, "rC: " + mRedirectCount);
                pageFinished = true;
                pLoads += 1;
                checkPageLoads(pLoads);
                mySwipeRefreshLayout.setRefreshing(false);
                if (!wvVideoFound) detectSSFromUrl(url);
                if (url != null) {
                    if (!procOnce) {
                        if (isWVDebug) Log.i(TAG, "Custom Scrape...");
                        procOnce = true;
                        try {
                            mScrape.loadUrl("javascript:window.amoHTML.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        } catch (Exception ex) {
                        }
                    }
                }


            }


            @Override
            public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
                super.doUpdateVisitedHistory(v, url, isReload);

                if (v==null) return;
                if (url != null && !url.equals(lastUrl) && !pageFinished) {
                        lastUrl = url;

                        bmLoading = false;
                        if (!url.contains("castie.example")) { if (isDebug) Log.i(TAG, "rC++: " + url); }
                        mRedirectCount++;
                } else {
                        if (!isReload) {
                            if (mRedirectCount > 1) {
                                mRedirectCount--;
                            }
                        }
                }


            }
        });

        mScrape.loadUrl(getWebHome());
    }
    private Menu menu;

    public void setupSaveMeCookies()
    {
        if (isDebug)
            Log.i(TAG, "Setting gsv");
        aq.ajax("http://savevideo.me/", String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String html, AjaxStatus status)
            {
                if (isDebug)
                    Log.i(TAG, "gsv1: " + (html == null));
            }
        });
    }

    public void genSaveVideo(String url)
    {
        if (isDebug)
            Log.d(TAG, "gsvR: " + url);
        try
        {
            List<BasicNameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("form", "Download"));
            data.add(new BasicNameValuePair("url", url));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(data, "UTF-8");
            Map<String, Object> params = new HashMap<>();
            params.put("%entity", ent);
            aq.ajax("http://savevideo.me/get/", params, String.class, ajaxCallback);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getMimeTypeWV(String fileUrl)
    {
        String type = null;
        String fe = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        if (fe != null)
        {
            if (fe.equals("js"))
                return "text/javascript";
            if (fe.equals("woff"))
                return "application/font-woff";
            if (fe.equals("woff2"))
                return "application/font-woff2";
            if (fe.equals("ttf"))
                return "application/x-font-ttf";
            if (fe.equals("eot"))
                return "application/vnd.ms-fontobject";
            if (fe.equals("svg"))
                return "image/svg+xml";
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fe);
        }
        return type;
    }

    public void interpretHtml(String html)
    {
        if (html != null)
        {
            html = html.replace("<body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "");
            html = html.replace("</body>", "");
            html = html.replace("<head></head>", "");
            Log.i(TAG, "HTML IN: " + html.length());
            if (lastUrlIN != html.length())
            {
                lastUrlIN = html.length();
                lastUrlC = 0;
            } else
            {
                lastUrlC++;
                if (lastUrlC >= lastUrlMax && !lastUrl.contains("/castie.net/") &&
                        !lastUrl.startsWith("file") && !lastUrl.startsWith("magnet") && !lastUrl.endsWith(".torrent") && !safeReload)
                {
                    if (isDebug)
                        Log.i(TAG, "Detected misbehaving URL.  Aborting...");
                    pslHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (isDebug)
                                    Log.i(TAG, "Aborting...1");
                                mScrape.stopLoading();
                                if (isDebug)
                                    Log.i(TAG, "Aborting...2");
                                mScrape.goBackOrForward(-4);
                                mScrape.goBack();
                                if (isDebug)
                                    Log.i(TAG, "Aborting...3");
                                lastUrlC = 0;
                            } catch (Exception ex)
                            {
                                lastUrlC = 0;
                            }
                            lastToast = "";
                            showToast(getResources().getString(R.string.stWMB), Toast.LENGTH_LONG);
                        }
                    }, 1000);
                    return;
                }

            }
            if (html.length() < 1000)
            {
                httpGetTries = 0;
                runHTTPGet(lastUrl);
                procOnce = false;
            } else
            {
                if (html.startsWith("\"\\"))
                {
                    html = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
                }

                findMimeTypesFromHtml(html);
                findMediaInfoFromUrl(html);
                safeReload = false;
            }
        }
    }

    // An empty or near-empty answer is fetched again, at most twice after the first try.
    private int httpGetTries = 0;

    public void runHTTPGet(String url)
    {
        aq.ajax(url, String.class, -1L, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String html, AjaxStatus status)
            {
                if (html == null)
                    return;
                html = html.replace("<body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "");
                if (html.length() < 1000)
                {
                    if ((html.equals("") || html.length() < 30) && ++httpGetTries < 3)
                    {
                        runHTTPGet(lastUrl);
                    }
                } else
                {
                    if (html.startsWith("\"\\"))
                    {
                        html = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
                    }
                    findMimeTypesFromHtml(html);
                    findMediaInfoFromUrl(html);
                }

            }
        });
    }

    public void findMimeTypesFromUrl(String url)
    {
        if (wvVideoFound && !curWVURL.contains(".m3u8"))
            return;

        boolean ytc = url.contains("itag=22") || url.contains("itag=37");
        if ((url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) || ytc)
        {
            if (isDebug)
                Log.i(TAG, "ytc: " + ytc + " url: " + url);
            if (!url.contains("dailymotion") && !url.endsWith(".torrent") && !url.startsWith("magnet")
                    && !url.contains("videogoodput") && !url.contains("o.com/videoplayback?"))
            {
                String mime = Utils.validateMimeWVS(url);
                Log.i(TAG, "VMime: " + mime);
                setWVMediaItem(url);
            }
            if (url.contains("o.com/videoplayback?") && url.contains("&dur="))
            {
                int dur = url.indexOf("dur=");
                if (dur >= 0)
                {
                    String durStr = url.substring(dur + 4);
                    dur = durStr.indexOf("&");
                    if (dur >= 0)
                    {
                        durStr = durStr.substring(0, dur);
                        try
                        {
                            double d = Double.parseDouble(durStr);
                            if (d > 60)
                            {
                                Log.i(TAG, "YTC allowed, dur is: " + d);
                                setWVMediaItem(url);
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                }
            }
        }

    }

    public void findMimeTypesFromHtml(String html)
    {
        if (wvVideoFound)
            return;
        if (html.startsWith("#EXTM3U"))
        {
            Log.i(TAG, "m3u raw found...");
            handleM3uOpen(lastUrl, "", "", "", "");
            return;
        }
        html = html.replace("='", "=\"");
        String[] strarr = html.split("href=\"");
        String[] strarrS = html.split("src=\"");
        for (String aStrarr : strarr)
        {
            int hpos = aStrarr.indexOf("\"");
            if (hpos > 0)
            {
                String url = aStrarr.substring(0, hpos);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)
                        && !url.contains("share") && !url.endsWith(".torrent") && !url.startsWith("magnet"))
                {
                    if (isDebug) Log.i(TAG, " urlh: " + url);
                    if (url.contains("mediafire.com") && url.endsWith("file"))
                        handleRedirector(url);
                    else
                        setWVMediaItem(url);
                    return;
                }
            }
        }
        for (String aStrarrS : strarrS)
        {
            int hpos = aStrarrS.indexOf("\"");
            if (hpos > 0)
            {
                String url = aStrarrS.substring(0, hpos);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)
                        && !url.endsWith(".torrent") && !url.startsWith("magnet"))
                {
                    if (isDebug) Log.i(TAG, " urls: " + url);
                    setWVMediaItem(url);
                    return;
                }
            }
        }
    }

    public void findMediaInfoFromUrl(String html)
    {
        html = html.replace("='", "=\"");
        int dpos = html.indexOf("property=\"og:description\" content=\"");
        int dpos2 = html.indexOf("name=\"description\" content=\"");
        int tpos2 = html.indexOf("property=\"og:title\" content=\"");
        int tpos = html.indexOf("<title>");
        int apos = html.indexOf("property=\"og:image\" content=\"");
        if (dpos > 0)
        {
            String cpos = html.substring(dpos + 35);
            dpos = cpos.indexOf("\"");
            if (dpos > 0)
            {
                CharSequence desc = cpos.substring(0, dpos);
                desc = Html.fromHtml(desc.toString()).toString();
                if (isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc.toString();
            }
        } else if (dpos2 > 0)
        {
            String cpos = html.substring(dpos2 + 28);
            dpos2 = cpos.indexOf("\"");
            if (dpos2 > 0)
            {
                CharSequence desc = cpos.substring(0, dpos2);
                desc = Html.fromHtml(desc.toString()).toString();
                if (isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc.toString();
            }
        }
        if (apos > 0)
        {
            String cpos = html.substring(apos + 29);
            dpos = cpos.indexOf("\"");
            if (dpos > 0)
            {
                CharSequence art = cpos.substring(0, dpos);
                if (isDebug) Log.i(TAG, "ArtUrl: " + art);
                wvArtUrl = art.toString();
                if (!wvVideoFound && art.toString().contains("ytimg.com/vi"))
                {
                    // Possible YouTube source element found...
                    int vpos = art.toString().indexOf("/vi/");
                    if (vpos >= 0)
                    {
                        art = art.toString().substring(vpos + 4);
                        vpos = art.toString().indexOf("/");
                        if (vpos >= 0)
                        {
                            art = art.toString().substring(0, vpos);
                            Log.i(TAG, "Sending...");
                            grabGetInfo("https://www.youtube.com/watch?v=" + art.toString());
                        }
                    }
                }

            }
        }
        if (tpos > 0)
        {
            String cpos = html.substring(tpos + 7);
            tpos = cpos.indexOf("</");
            if (tpos > 0)
            {
                CharSequence title = cpos.substring(0, tpos);
                title = Html.fromHtml(title.toString()).toString();
                if (isDebug) Log.i(TAG, "Title: " + title);
                if (wvTitle.equals(""))
                    wvTitle = title.toString();
            }
        }
        if (tpos2 > 0)
        {
            String cpos = html.substring(tpos2 + 29);
            tpos2 = cpos.indexOf("\"");
            if (tpos2 > 0)
            {
                CharSequence title = cpos.substring(0, tpos2);
                if (isDebug) Log.i(TAG, "Title: " + title);
                if (wvTitle.equals(""))
                    wvTitle = title.toString();
            }
        }

    }

    public void detectSSFromUrl(String url)
    {
        // Checks if we can use SVM for site...
        String cleanUrl = url.replace("https://", "").replace("http://", "").replace("www.", "");
        if (cleanUrl.contains("dailymotion.com") && cleanUrl.contains("/video/"))
        {
            if (isDebug) Log.i(TAG, cleanUrl);
            cleanUrl = cleanUrl.replace("/cdn/manifest/video", "/embed/video");
            if (cleanUrl.contains(".m3u8"))
            {
                int npos = cleanUrl.indexOf(".m3u8");
                if (npos >= 0)
                    cleanUrl = cleanUrl.substring(0, npos);
                if (url.contains("auth=") && !url.contains("&"))
                {
                    url = url.replace(".m3u8", ".mp4").replace("/cdn/manifest/video/", "/cdn/H264-848x480/video/");
                }
                if (url.contains("/sec") && url.contains("mp4_h264_aac_hq") && isDebug)
                {
                    Log.i(TAG, "m3u8 sc: " + url);
                }
            }
            if (cleanUrl.contains(".daily"))
            {
                cleanUrl = cleanUrl.substring(cleanUrl.indexOf(".dail") + 1);
                url = "https://www." + cleanUrl;
            }

            if (url.contains("/embed/"))
            {
                try
                {
                    workDM(url + "?autoplay=1");
                } catch (Exception ex)
                {
                    // Invalid site request...
                }
            } else if (url.contains("/metadata/video/") && !url.contains("/null"))
            {
                try
                {
                    workDM(url);
                } catch (Exception ex)
                {
                    // Invalid site request...
                }
            }
        }
        int n = cleanUrl.indexOf("/");
        if (n > 0)
        {
            cleanUrl = cleanUrl.substring(0, n);
            if (isSiteSupported(cleanUrl, url))
            {
                if (isDebug)
                    Log.i(TAG, "Ready to launch: " + url);
                if (url.contains("dailymotion.com"))
                {
                    return;
                }
                if (!isSVMChecking)
                {
                    isSVMChecking = true;
                    if (isDebug)
                        Log.i(TAG, "Calling GSV TASK");
                    new doGSVRequest().execute(url);

                }
            }
        }

    }

    public boolean isSiteSupported(String userUrl, String fullUrl)
    {
        if (siteLists == null)
            return false;

        if (siteLists.contains(userUrl))
        {
            if (fullUrl.contains("facebook.com") && fullUrl.contains("/videos/"))
            {
                if (isDebug)
                    Log.i(TAG, "RTL1: " + fullUrl);
                return true;
            }
            if (fullUrl.contains("twitter.com") && fullUrl.contains("/status/"))
            {
                if (isDebug)
                    Log.i(TAG, "RTL2: " + fullUrl);
                return true;
            }
            if (fullUrl.contains("vimeo.com"))
            {
                if (fullUrl.endsWith("staffpicks"))
                    return false;
                if (fullUrl.contains("fatal_attraction"))
                    return false;
                char lastChar = fullUrl.charAt(fullUrl.length() - 1);
                if (Character.isDigit(lastChar))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL3: " + fullUrl);
                    return true;
                } else return false;
            }
        }

        for (siteList siteItem : siteLists)
        {
            if (siteItem.siteUrl.startsWith(userUrl))
            {
                if (fullUrl.contains("facebook.com") && fullUrl.contains("/videos/"))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL1: " + fullUrl);
                    return true;
                }
                if (fullUrl.contains("twitter.com") && fullUrl.contains("/status/"))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL2: " + fullUrl);
                    return true;
                }
                if (fullUrl.contains("vimeo.com"))
                {
                    if (fullUrl.endsWith("staffpicks"))
                        return false;
                    if (fullUrl.contains("fatal_attraction"))
                        return false;
                    char lastChar = fullUrl.charAt(fullUrl.length() - 1);
                    if (Character.isDigit(lastChar))
                    {
                        if (isDebug)
                            Log.i(TAG, "RTL3: " + fullUrl);
                        return true;
                    } else return false;
                }
            }
            if (siteItem.siteUrl.startsWith(userUrl) && fullUrl.contains(siteItem.siteUrl) && !siteItem.ignoreLoop)
            {
                if (isDebug)
                    Log.i(TAG, "RTL4: " + fullUrl);
                return true;
            }
        }
        return false;
    }

    public void setWVMediaItem(String url)
    {
        if (AdBlocker.isAd(url))
            return;
        if (url.contains("verystream.com"))
        {
            doVerySCheck(url);
            return;
        }
        Log.i(TAG, "SMI Attempt...");
        String uhost = AdBlocker.getHost(url.toLowerCase());
        if (Utils.validateMimeWV(url.toLowerCase().replace(uhost, "").replace("https://", "").replace("http://", ""))
                || uhost.contains("googlevideo.com"))
        {
            if (!url.contains("//185.") && !url.contains("//85.") &&
                    !url.contains("oload.download") && !url.contains("openload.co/embed") &&
                    !url.toLowerCase().endsWith(".html") && !url.toLowerCase().endsWith(".htm")
                    && !url.toLowerCase().endsWith(".php"))
                if (!wvVideoFound || curWVURL.contains("m3u8"))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wvVideoFound = true;
                            curWVURL = url;
                            curWVURL = curWVURL.replace("Ads=true", "Ads=false");
                            curWVURL = curWVURL.replace("ads=true", "ads=false");
                            String mt = Utils.getMimeExt(url);
                            if (mt != null && !mt.equals(""))
                            {
                                try
                                {
                                    if (mt.toLowerCase().startsWith("m3u"))
                                    {
                                        if (isDebug && url.length() > 20)
                                            Log.i(TAG, "M3U handling: " + url.substring(0, 20));
                                        int pe = 5;
                                        int httpPos = url.indexOf("http", pe);
                                        int eqHttpPos = url.indexOf("=http", pe);
                                        if (httpPos >= 0 && eqHttpPos == -1)
                                        {
                                            String innerUrl = url.substring(httpPos);
                                            if (isDebug)
                                                Log.i(TAG, "Modified m3u: " + innerUrl);
                                            if (innerUrl.startsWith("http:") || innerUrl.startsWith("https:"))
                                            {
                                                curWVURL = innerUrl;
                                            }
                                        }
                                    }
                                } catch (Exception ignored)
                                {
                                }
                            }
                            String prepClick = "\u25ba   Tap here to play: %s   \u25ba".replace("%s", curWVURL.substring(0, 10) + "..." + mt);
                            wvUrlText.setText(prepClick);
                            if (isDebug && curWVURL.length() > 25)
                                Log.i(TAG, "Breaking on: " + curWVURL.substring(0, 25) + " " + Utils.getMimeExt(url));
                        }
                    });

                }
        }
    }

    public void resetWVItems()
    {
        curWVURL = "";
        wvArtUrl = "";
        wvDesc = "";
        wvTitle = "";
        if (videoWVs != null)
            videoWVs.clear();
        wvVideoFound = false;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                wvUrlText.setText(getResources().getString(R.string.stWMDT));
            }
        });

    }

    public void addSupportedSV()
    {
        // Second argument: ignore loops...
        siteLists.add(new siteList("aol.com/video/view", false));
        siteLists.add(new siteList("collegehumor.com/video/", false));
        siteLists.add(new siteList("dailymotion.com/video/", false));
        siteLists.add(new siteList("break.com/video/", false));
        siteLists.add(new siteList("facebook.com", true));
        siteLists.add(new siteList("flickr.com/photos/", false));
        siteLists.add(new siteList("focus.de/immobilien/", false));
        siteLists.add(new siteList("gmx.net/magazine/unterhaltung", false));
        siteLists.add(new siteList("web.de/magazine/unterhaltung", false));
        siteLists.add(new siteList("howcast.com/videos/", false));
        siteLists.add(new siteList("liveleak.com/view?", false));
        siteLists.add(new siteList("magisto.com/album/video/", false));
        siteLists.add(new siteList("metacafe.com/galleries/", false));
        siteLists.add(new siteList("metacafe.com/watch/", false));
        siteLists.add(new siteList("mgoon.com/ch/", false));
        siteLists.add(new siteList("rumble.com/v", false));
        siteLists.add(new siteList("rutube.ru/video/", false));
        siteLists.add(new siteList("videos.sapo.pt", false));
        siteLists.add(new siteList("streamable.com/video/", false));
        siteLists.add(new siteList("twitter.com", true));
        siteLists.add(new siteList("veoh.com/watch/v", false));
        siteLists.add(new siteList("vidmax.com/video/", false));
        siteLists.add(new siteList("vimeo.com", true));
        siteLists.add(new siteList("worldstarhiphop.com/videos/video.php?", false));
    }

    /**
     * Only logs the request status, and only when isDebug is on.
     */
    AjaxCallback<String> statusLogCallback = new AjaxCallback() {
        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            if (isDebug)
                Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

    public void grabYTInfo(final String videoUrl) {

        runOnUiThread(new Runnable() {
            public void run() {

                YoutubeStreamExtractor ytEx = new YoutubeStreamExtractor(getBaseContext(), new YoutubeStreamExtractor.ExtractorListner() {
                    private ArrayList<String> streamUrls;

                    @Override
                    public void onExtractionDone(List<YTMedia> adaptiveStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitle, YoutubeMeta ytMeta) {
                        streamUrls = new ArrayList<String>();
                        boolean noAudio = false;
                        Iterator<YTMedia> iter = muxedStream.iterator();
                        String s1_480p = "";
                        String s2_1080p = "";
                        String s2_720p = "";
                        String s3_HLS = "";
                        String s3_HLS4 = "";
                        String s3_HLS2 = "";
                        String s3_HLS3 = "";
                        int dur;
                        boolean isYouTube = false;
                        try {
                            dur =  Integer.parseInt(ytMeta.getLengthSeconds());
                            // A length under 30 seconds skips stream selection and, once per URL,
                            // schedules the page-info lookup instead. If the length doesn't parse,
                            // the exception is swallowed and normal selection runs.
                            if(dur < 30) {
                                // Short length: fall back to the page-info lookup
                                if (!lastYTUrl.equals(videoUrl)) {
                                    lastYTUrl = videoUrl;
                                    pslHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            grabGetInfo(videoUrl);
                                        }
                                    }, dur - 1000);
                                }
                                return;
                            }
                        } catch (Exception ex) {}

                        while (iter.hasNext()) {
                            YTMedia m = iter.next();
                            int iTag = m.getItag();
                            String vURL = m.getUrl();

                            if (iTag == 22 || iTag == 37 || iTag == 18 || iTag == 59 || iTag == 38 || iTag == 78) {
                                if (isDebug)
                                    Log.i(TAG + "YTE", "v: " + iTag + " m: " + ytMeta.getTitle());
                                isYouTube = true;
                            }
                            switch (iTag) {
                                case 22:
                                    s2_720p = vURL;
                                    break;
                                case 18:
                                    s1_480p = vURL;
                                    break;
                                case 59:
                                    s1_480p = vURL;
                                    break;
                                case 78:
                                    s1_480p = vURL;
                                    break;
                                case 37:
                                    s2_1080p = vURL;
                                    break;
                                case 38:
                                    s2_1080p = vURL;
                                    break;
                                case 96:
                                    s3_HLS = vURL;
                                    noAudio = true;
                                    break;
                                case 95:
                                    s3_HLS4 = vURL;
                                    noAudio = true;
                                    break;
                                case 94:
                                    s3_HLS2 = vURL;
                                    noAudio = true;
                                    break;
                            }
                            streamUrls.add(m.getUrl());
                            // s3_HLS3 takes the last itag in 94..96 seen in list order, whichever
                            // of the three it is. It is vHLS's starting value.
                            if (iTag > 93 && iTag < 97){
                                s3_HLS3 = m.getUrl();
                            }
                        }

                        Iterator<YTMedia> iterat = adaptiveStream.iterator();
                        while (iterat.hasNext()) {
                            YTMedia m = iterat.next();
                            int audioTag = m.getItag();
                            if (audioTag == 22 || audioTag == 37 || audioTag == 38) {
                                isYouTube = true;
                                if (isDebug)
                                    Log.i(TAG + "YTE", "v: " + audioTag + " a: " + ytMeta.getTitle());
                            }
                            streamUrls.add(m.getUrl());
                            noAudio = true;
                        }

                        // These checks come after both loops, so the lists have already been
                        // walked. An empty adaptive or muxed list still ends here without casting
                        // anything.
                        if (adaptiveStream.isEmpty())
                            return;

                        if (muxedStream.isEmpty())
                            return;

                        // mp4Chosen is a flag: 1 means an MP4 URL was chosen.
                        // Priority runs 1080p slot, then 720p, then 480p, and only then the HLS
                        // slots for itags 96, 95, 94 in that order.
                        if (isYouTube || noAudio) {
                            String vHLS = s3_HLS3;
                            String mp4 = "";
                            int mp4Chosen = 0;
                            boolean useHLS = false;
                            if (!s2_1080p.equals("")) {
                                mp4 = s2_1080p;
                                mp4Chosen = 1;
                            } else {
                                if (!s2_720p.equals("")) {
                                    mp4 = s2_720p;
                                    mp4Chosen = 1;
                                } else {
                                    if (!s1_480p.equals("")) {
                                        mp4 = s1_480p;
                                        mp4Chosen = 1;
                                    } else {
                                        if (!s3_HLS.equals("")) {
                                            vHLS = s3_HLS;
                                            useHLS = true;
                                        } else {
                                            if (!s3_HLS4.equals("")) {
                                                vHLS = s3_HLS4;
                                                useHLS = true;
                                            } else {
                                                if (!s3_HLS2.equals("")) {
                                                    vHLS = s3_HLS2;
                                                    useHLS = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            YoutubeMeta.Thumbnail Thumb = ytMeta.getThumbnail();
                            String thumbUrl = "";
                            if (Thumb != null) {
                                thumbUrl = Thumb.getThumbnails().get(0).getUrl();

                                if (thumbUrl.contains(".png") || thumbUrl.contains(".jpg")) {
                                   if (thumbUrl.contains("?")) {
                                       int iP = thumbUrl.indexOf("?");
                                       if (iP >= 0) {
                                           thumbUrl = thumbUrl.substring(0, iP);
                                       }
                                   }
                                }
                            }
                            String Title = ytMeta.getTitle();
                            Log.i(TAG_YTH, Title + " : " + ytMeta.getVideoId());
                            Log.i(TAG_YTH, thumbUrl);
                            Log.i(TAG_YTH, "Dur: " + ytMeta.getLengthSeconds());
                            // The title and art URL are assigned before setWVMediaItem so they are
                            // in place while it runs. They are assigned again afterwards so they
                            // hold even if that call changed them.
                            if (mp4Chosen == 1){
                                wvArtUrl = thumbUrl;
                                wvTitle = Title;
                                setWVMediaItem(mp4);
                                wvArtUrl = thumbUrl;
                                wvTitle = Title;
                                Log.i(TAG_YTH, "SMI MP4");
                            }else if (useHLS){
                                String pat = getDeviceType();
                                if (!pat.equals("null")) {
                                    if (pat.equals("roku") || pat.equals("castie") || pat.equals("chromecast") || pat.equals("firetv")) {
                                        wvArtUrl = thumbUrl;
                                        wvTitle = Title;
                                        setWVMediaItem(vHLS);
                                        wvArtUrl = thumbUrl;
                                        wvTitle = Title;
                                        Log.i(TAG_YTH, "SMI HLS");
                                    }
                                }
                            }
                        }

                        String video = muxedStream.get(0).getUrl();
                        String audio = adaptiveStream.get(0).getUrl();
                        lastYTUrl = videoUrl;
                    }

                    // A failed extraction falls back to scraping the watch page, at most once per
                    // URL, using lastYTUrl as the guard.
                    @Override
                    public void onExtractionGoesWrong(ExtractorException e) {
                        e.printStackTrace();
                        if(isDebug)
                            Log.i(TAG + "YTE", e.getMessage());
                        if (!lastYTUrl.equals(videoUrl)) {
                            lastYTUrl = videoUrl;
                            handleYoutubeBCK(videoUrl);
                        }
                    }
                }).useDefaultLogin();
                ytEx.Extract(videoUrl);
            }
        });
    }
    /**
     * Pulls the video id from the first marker found: "video_id=", then "/watch?v=", then
     * "/embed/". The offsets 9 and 7 are those markers' lengths. Example: ".../watch?v=abc&t=5"
     * gives "abc". Without a following '&' (or '?' for embed), the whole tail is kept. The id is
     * also left empty if no marker appears after index 0.
     */
    public void grabGetInfo(String url)  {
        String ytId = "";
        int iP = url.indexOf("video_id=");
        if (iP > 0) {
            String tempUrl = url.substring(iP + 9); //remove 'video_id='
            ytId = tempUrl;
            iP = tempUrl.indexOf("&");
            if (iP > 0) {
                tempUrl = tempUrl.substring(0,iP);
                ytId = tempUrl;
                if(isDebug)
                    Log.i(TAG, "Url: " + url);
                if(isDebug)
                    Log.i(TAG, "YTID: " + ytId);
            }
        }else{
            iP = url.indexOf("/watch?v=");
            if (iP > 0) {
                String tempUrl = url.substring(iP + 9); //remove '/watch?v='
                ytId = tempUrl;
                iP = tempUrl.indexOf("&");
                if (iP > 0) {
                    tempUrl = tempUrl.substring(0,iP);
                    ytId = tempUrl;
                    if(isDebug)
                        Log.i(TAG, "Url: " + url);
                    if(isDebug)
                        Log.i(TAG, "YTID: " + ytId);
                }
            }else{
                iP = url.indexOf("/embed/");
                if (iP > 0) {
                    String tempUrl = url.substring(iP + 7); //remove '/embed/'
                    ytId = tempUrl;
                    iP = tempUrl.indexOf("?");
                    if (iP > 0) {
                        tempUrl = tempUrl.substring(0,iP);
                        ytId = tempUrl;
                        if(isDebug)
                            Log.i(TAG, "Url: " + url);
                        if(isDebug)
                            Log.i(TAG, "YTID: " + ytId);
                    }
                }
            }
        }
        grabYTInfo("https://www.youtube.com/watch?v=" + ytId);
    }

    /**
     * Runs the GET off the UI thread. A body containing ">Preparing" wins: the first href="..."
     * after it becomes the target. Otherwise the Location header is used.
     */
    public void handleRedirector(final String url) {
        if (isDebug)
            Log.i(TAG + "RH", "Running Redirect check...");
        Util.runInBackground(new Runnable() {
            public void run() {
                try {
                    URI uri = URI.create(url);
                    HttpConnection conn = HttpConnection.newInstance(uri);
                    conn.setMethod(HttpConnection.Method.GET);
                    conn.execute();

                    int rCode = conn.getResponseCode();
                    String respStr = conn.getResponseString();
                    String location = conn.getResponseHeader("Location");
                    String finLoc = "";
                    if (respStr.contains(">Preparing")) {
                        int iP = respStr.indexOf(">Preparing");
                        if (iP >= 0) {
                            String tRL = respStr.substring(iP);
                            iP = tRL.indexOf("href=\"");
                            if (iP >= 0) {
                                tRL = tRL.substring(iP + 6);
                                iP = tRL.indexOf("\"");
                                if (iP >= 0) {
                                    tRL = tRL.substring(0, iP);
                                    finLoc = tRL;
                                }
                            }
                        }
                    }
                    String fURl = (finLoc.equals("") ? location : finLoc);
                    // Only URLs accepted by Utils.validateMimeWV are cast, and setWVMediaItem is
                    // posted back to the UI thread. Any failure above drops silently.
                    if (Utils.validateMimeWV(fURl)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setWVMediaItem(fURl);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }, true);
    }

    public void handleYoutubeBCK(final String url) {

        if(isDebug)
            Log.i(TAG_YTH, "Running bck YTH.");

        runOnUiThread(new Runnable() {
            public void run() {
                aq.ajax(url, String.class, -1, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String html, AjaxStatus status) {

                        if(isDebug)
                            Log.i(TAG, "Status: " + status.getMessage());
                        String fv = "";
                        int iP = 0;

                        if (html != null) {
                            try {
                                // Walks every src attribute pointing at the videoplayback
                                // redirector and casts the first one whose URL contains itag=22 or
                                // itag=37.
                                while (html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback") > 0) {
                                    iP = html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback");
                                    if (iP > 0) {
                                        // The +5 skips the characters src and the opening quote.
                                        // cIP is measured from there.
                                        String tstr = html.substring(iP + 5);
                                        int cIP = tstr.indexOf("\"");
                                        if (cIP > 0) {
                                            tstr = tstr.substring(0, cIP);
                                            if (tstr.indexOf("itag=22") > 0 || tstr.indexOf("itag=37") > 0) {
                                                fv = tstr;
                                                setWVMediaItem(fv);
                                                return;
                                            }
                                        }
                                        // iP + 5 + cIP is the closing quote (the opening one when
                                        // there is none), past this match's start, so the next
                                        // indexOf finds the following src. Any exception ends the
                                        // scan with nothing cast.
                                        html = html.substring(iP + 5 + cIP);
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });
    }

    public void handleRWD() {
        try {

            // For paths containing ".m3u89", rewind and forward hand off to the device playlist
            // control's previous() and next() and skip seeking.
            if (lastPathURI.contains(".m3u89")) {
                if (mDevice != null)
                    mDevice.getPlaylistControl().previous(ffwdL);
                return;
            }

            if (isPlaylist) {
                isFFRW = true;
                if(isDebug)
                    Log.i(TAG, "PLRWD");
                // Playlist mode steps plPos back by one. At position 0 it only shows a toast.
                int iNewPos = plPos - 1;
                if (iNewPos < 0) {
                    String stPLUR = getResources().getString(R.string.stPLUR);
                    showToast(stPLUR, Toast.LENGTH_LONG);
                    return;
                }
                startPlaylist(iNewPos);
            } else {

                // curTime and timeJump are seconds; seek takes milliseconds. Example: curTime 100,
                // timeJump 30 gives 70000. Results below zero are clamped to 0.
                long newPos = (curTime - timeJump) * 1000;
                if (newPos < 0)
                    newPos = 0;

                // curSeekM records the target before the seek is issued.
                curSeekM = newPos;

                if(isDebug)
                    Log.i(TAG, "Seeking to: " + curSeekM);
                if (mMediaControl != null)
                    mMediaControl.seek(newPos, seekL);
            }
        } catch (Exception ex){}
    }

    public void handleFWD() {
        try {

            if (lastPathURI.contains(".m3u89")) {
                if (mDevice != null)
                    mDevice.getPlaylistControl().next(ffwdL);
                return;
            }

            if (isPlaylist) {
                isFFRW = true;
                if(isDebug)
                    Log.i(TAG, "PLFWD");
                int iNewPos = plPos + 1;
                if (iNewPos >= playList.size()) {
                    String stPLUF = getResources().getString(R.string.stPLUF);
                    showToast(stPLUF, Toast.LENGTH_LONG);
                    return;
                }
                startPlaylist(iNewPos);
            } else {

                // Torrent streams refuse fast-forward and only show a toast.
                if (isTorrentStream) {
                    String lOut = getResources().getString(R.string.stTSFF);
                    showToast(lOut, Toast.LENGTH_LONG);
                    return;
                }

                // Compared against curDurM, which is in milliseconds. A jump that would pass the
                // end is ignored rather than clamped.
                long newPos = (curTime + timeJump) * 1000;
                if (newPos > curDurM)
                    return;

                curSeekM = newPos;

                if(isDebug)
                    Log.i(TAG, "Seeking to: " + curSeekM);
                if (mMediaControl != null)
                    mMediaControl.seek(newPos, seekL);
            }
        } catch (Exception ex){}
    }

    /**
     * Clears the position-tracking flags before play. The seek bar is reset only when not resuming
     * from pause.
     */
    public void doPlay() {
        if(isDebug)
            Log.i(TAG, "Calling doPlay");

        try {
            tryPos = false;
            fMI = 0;
            noCount = false;

            if(!isPaused)
                sb.setProgress(0);

            // Prefers the cached media control and falls back to the device's own.
            if (mMediaControl != null)
                mMediaControl.play(playL);
            else if(mDevice!=null)
                mDevice.getMediaControl().play(playL);

            play.setBackgroundResource(R.drawable.ic_action_pause);
        } catch (Exception ex){
            ex.printStackTrace();

        }
    }

    public void doPause() {
        try {

            if (mDevice == null)
                return;

            // The control is re-fetched from the device capability on every pause and replaces the
            // cached one. With no device this is a no-op.
            mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
            if (mMediaControl != null) {
                if(isDebug)
                    Log.i(TAG, "Calling PauseMC");
                mMediaControl.pause(pauseL);
            }
            // The play icon is shown even if no pause command was sent.
            play.setBackgroundResource(R.drawable.ic_action_play);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void doStop() {
        if(isDebug)
            Log.i(TAG, "Calling Stop");
        hasRewarded = false;
        txtMax.setText("00:00:00");
        txtCur.setText("00:00:00");

        // All timing and state fields are reset before the stop command, so they read zero even if
        // stopping throws.
        seekTrack = false;
        lastPopup = "";
        curTime = 0;
        curDur = 0;
        curDurM = 0;
        lCurDur = 0;
        curD = 0;
        lastcurTime = 0;
        curRS = 0;
        lastRS = 0;
        posCT = 0;
        isPlaying = false;
        isPaused = false;
        setBuff = false;
        tryPos = false;
        try {

            if (mMediaControl != null) {
                mMediaControl.stop(stopL);
            } else {
                // With no cached control, this path needs mDevice. A null device throws, which is
                // caught and printed.
                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                mMediaControl.stop(stopL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the stop command succeeded.
        cancelMediaInfo("End");
    }

    public void endPlaybackVisuals() {
        // isPBEnding is set before the UI teardown.
        isPBEnding = true;
        if(isDebug)
            Log.i(TAG, "EndPlaybackV");

        showPlaybackControls(false, "4228");
        cancelNotifications("endPBV");

        // The timer may be null or already cancelled; both are ignored.
        try {
            mediaInfoTimer.cancel();
        } catch (Exception ex){}
    }

    public void doSeek(String newIss) {
        if(isDebug)
            Log.i(TAG, "Calling seekTo: ");
    }

    public void doSeekTo(long newPos) {
        if(isDebug)
            Log.i(TAG, "Calling seekTo: " + newPos);
        try {
            curSeekM = newPos;
            if (mMediaControl != null)
                mMediaControl.seek(newPos, seekL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if some service's name equals "Chromecast" exactly, case included.
     */
    public boolean isCCDevice(ConnectableDevice device) {
        Collection<DeviceService> services;
        boolean isCC = false;
        services = device.getServices();
        for (DeviceService service: services)
        {
            if (service.getServiceName().equals("Chromecast")) {
                isCC = true;
                break;
            }
        }
        return isCC;
    }
   List<siteList> sites = new ArrayList<siteList>();
   /**
    * A device must offer video playback, some media control and volume up/down to pass this
    * filter.
    */
   CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
   final Handler mainHandler = new Handler();
   private Handler playlistHandler = new Handler();
   private boolean backKeyNeeded = false;

   // Exposed to the scraping WebView so page HTML can be handed back to the activity.
   final class HtmlInterface {
      Context context;

      HtmlInterface(Context context) {
         this.context = context;
      }

      /**
       * The annotation is what lets page JavaScript call this method on API 17 and later.
       */
      @JavascriptInterface
      public void showHTML(String html) {
         interpretHtml(html);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      boolean dialOnly = false;
      // Three cases: when idle a tap selects a device; while playing with the controls hidden it
      // tears down the current device; otherwise it only shows a toast.
      if (!isPlaying && !isPaused) {
         DeviceDisplay display = null;
         try {
            display = displayAdapter.getItem(position);
            if (isDebug)
               Log.i(TAG, "OIC_DS: " + display.modelName + " " + display.title);
            if (display.id.equals("helpid")) {
               String message = getResources().getString(R.string.pbNDD);
               if (isDebug)
                  Log.i(TAG, "SDRD");
               showPopup(getResources().getString(R.string.pbND), message, "ndd");
               return;
            }
            if (display.title != display.device.getFriendlyName()) {
               String oldName = display.device.getFriendlyName();
               display.device.setFriendlyName(display.title);
               Log.i(TAG, "OIC_RDDF: " + oldName);
            }
         } catch (Exception e) {
            if (isDebug)
               Log.i(TAG, "OIC_Err0: " + e.getMessage());
            e.printStackTrace();
         }
         if (display == null) {
            Log.i(TAG, "OIC: bailing, unknown...");
            return;
         }
         // a device that only offers DIAL can't receive media
         try {
            boolean hasDial = false;
            boolean hasOther = false;
            for (DeviceService service : display.device.getServices()) {
               if (isDebug)
                  Log.i(TAG, "DT: " + service.getServiceName() + " : " + service.getServiceDescription().getServiceID());
               if (service.getServiceName().equals("DIAL"))
                  hasDial = true;
               else
                  hasOther = true;
            }
            // Any non-DIAL service clears the flag, so only a device whose services are all DIAL
            // counts as DIAL-only; a device with no services does not.
            if (hasOther)
               hasDial = false;
            if (isDebug && hasDial)
               Log.i(TAG, display.device.getFriendlyName() + " Dial Only...");
            dialOnly = hasDial;
         } catch (Exception e) {
            if (isDebug)
               Log.i(TAG, "OIC_Err1: " + e.getMessage());
         }
         if (dialOnly) {
            String message = display.title + getResources().getString(R.string.pbDNRD);
            if (isDebug)
               Log.i(TAG, "SDRD");
            showPopup(getResources().getString(R.string.pbDNR), message, "ndd");
            return;
         }
         setPlaybackDevice(display);
         return;
      }
      if (isPlaying && playbackLayout.getVisibility() == View.GONE) {
         try {
            if (mDevice != null)
               tdmDevice(true, false, true);
         } catch (Exception e) {
            if (isDebug)
               Log.i(TAG, "OIC_Err2: " + e.getMessage());
            e.printStackTrace();
         }
         isPlaying = false;
         return;
      }
      try {
         DeviceDisplay item = displayAdapter.getItem(position);
         if (isDebug)
            Log.i(TAG, "OIC_DS: " + item.modelName + " " + item.title);
         // curDevice carries the section title plus a space before the device name, so that prefix
         // is removed before comparing with the friendly name.
         String current = curDevice.replace(getResources().getString(R.string.title_section1) + " ", "");
         if (item.device.getFriendlyName().equals(current)) {
            showToast(getResources().getString(R.string.stAC), Toast.LENGTH_SHORT);
            return;
         }
      } catch (Exception e) {
         if (isDebug)
            Log.i(TAG, "OIC_Err3: " + e.getMessage());
      }
      lastToast = "";
      showToast(getResources().getString(R.string.stPSCPI), Toast.LENGTH_SHORT);
   }

     /**
      * A previous device is torn down only when it differs from the new one; cDevice is set before
      * cdRunnable is posted 200 ms later so the runnable sees the new device.
      */
     public void setPlaybackDevice(DeviceDisplay device)
     {
         expDevice = device.device.getFriendlyName();
         if (mDevice != null) {
             try {
                 if (device.device != mDevice)
                     tdmDevice(true, false, true);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
         cDevice = device.device;

         try {
              handler.postDelayed(cdRunnable, 200);
         } catch (Exception e)
         {
             e.printStackTrace();
         }
     }


     public void setPlayback()
     {
         if (isDebug)
             Log.i(TAG,"Setting playback");
         isPBEnding = false;
         // An image cast leaves isPlaying false, so onItemClick still treats the device list as
         // idle.
         if (!isImage) isPlaying = true;
         isPaused = false;
         isStopped = false;
         tryPos = false;
         // The locks are created here but not acquired.
         try {
             wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Castie:pwakelock");
             WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
             // WIFI_MODE_FULL_HIGH_PERF exists only from API 12 (HONEYCOMB_MR1); older releases
             // get WIFI_MODE_FULL.
             wifil = wm.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "Castiewifilock");
             if (isDebug)
                Log.i(TAG,"Locks set");
         } catch (Exception e) {
             if (isDebug)
                 Log.i(TAG, "Locks set err");
         }

       // The button changes on the UI thread whichever thread calls setPlayback.
       runOnUiThread(new Runnable() {
          @Override
          public void run() {
              play.setBackgroundResource(R.drawable.ic_action_pause);
          }
       });
     }

     @Override
     public boolean OnCheckPermissions() {
        return checkStoragePermission();
     }

     @Override
     public void OnPathChanged(String path) {
          if (isDebug)
            Log.i(TAG,"OPC: " + path);
          if (path.equals("Browser") || path.equals("BrowserFeatured") || path.equals("BrowserSupport")) {
            backKeyNeeded = false;
            showHideFragment(false);
            if (path.equals("BrowserFeatured")) {
               // The replace turns featured.html into featured_sites.html before the query string
               // is added.
               doLoadUrl("http://streamhub.example/site/featured.html".replace(".html","_sites.html")+generateCQS());
            } else if (path.equals("BrowserSupport")) {
               doLoadUrl("http://streamhub.example/site/support.html"+generateCQS());
            } else {
               try {
                 // Home is loaded only when the WebView has no history, so returning to the
                 // browser keeps the current page.
                 if (!mScrape.canGoBack())
                    doLoadUrl(getWebHome());
              } catch (Exception e) {
              }
           }
        }
     }

     public void doLoadUrl(String url) {
          // A null or empty URL falls back to the web home page.
          if (url == null || url.equals(""))
             url = getWebHome();
          try {
             mScrape.loadUrl(url);
          } catch (Exception e) {
          }
     }

     @Override
     public void OnPLRYouTubeURI(String pl) {
         savePL = pl;
         if (pl.equals("Home")) {
           if (isDebug)
             Log.i(TAG,"Going home, going home...we're going home...");
           loadMediaFragment();
           backKeyNeeded = false;
         } else if (pl.contains(liStreams)) {
         }
     }
    @Override
    public void setMetaData(String title, String desc, String url) {
        if (isDebug)
            Log.i(TAG, "setMetaData called...");
        curTitle = title;
        curDesc = desc;
        curImageUrl = url;
        curAWUrl = url;
    }

    /**
     * Overwrites the three counters with fixed values and persists each of them.
     */
    public void setDustinStats() {
       wvBlocks = 21175;  // 21175
       cMediaP = 3182;  // 3182
       dls = 195;  // 195
       updateBlockCount();
       updateMediaCount();
       updateCurD();
    }

     public void updateCurD() {
         try {
            SharedPreferences.Editor editor = prefs.edit();
            // apply() writes in the background; the other counters use commit(), which writes
            // synchronously.
            editor.putInt("downloads",dls);
            editor.apply();
         } catch (Exception e) {
         }
     }

     public void updateBlockCount() {
         if (isDebug)
            Log.i(TAG,"Updating BC: " + wvBlocks);
         // A zero count is never written, so the stored value is never reset to zero from here.
         if (wvBlocks == 0)
            return;
         try {
           SharedPreferences.Editor editor = prefs.edit();
           editor.putLong("adsBlocked", wvBlocks);
           editor.commit();
         } catch (Exception e) {
         }
         try {
            if (analytics != null)
              analytics.trackPageView("/CastieBrowseW");

         } catch (Exception g) {}
     }

     public void updateMediaCount() {
         if (isDebug)
            Log.i(TAG,"Updating MC: " + cMediaP);
         // Same rule as updateBlockCount: a zero count leaves the stored value untouched.
         if (cMediaP == 0)
            return;
         try {
           SharedPreferences.Editor editor = prefs.edit();
           editor.putLong("castiePlayed", cMediaP);
           editor.commit();
         } catch (Exception e) {
         }
     }

     public void updateWVI() {
          try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("wvi", wvi);
            editor.commit();
          } catch (Exception e) {}
     }

     /**
      * Every fifth page load only persists the counters and skips the threshold checks; a load
      * count of 10 flushes even when wvBlocks is 300.
      */
     public void checkPageLoads(int loads) {
        if (loads % 5 == 0) {
          pLoads = 0;
          updateBlockCount();
        } else if (wvBlocks % 100 == 0) {
          // Stepping wvBlocks off the multiple of 100 (300 becomes 301) keeps the next non-fifth
          // load from triggering again.
          wvBlocks++;
          triggerInter();
        } else if (wvBlocks % 200 == 0) {
            triggerReward = true;
        }
     }

     public void updateDID() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("castieDID", lastDID);
            editor.commit();
        } catch (Exception e) {
        }
     }

     public void storeMeta() {
        try {
           SharedPreferences.Editor editor = prefs.edit();
           editor.putString("curTitle",curTitle);
           editor.putString("curDesc",curDesc);
           editor.putString("curImageUrl",curImageUrl);
           editor.putString("curShareUrl",curShareUrl);
           editor.putString("infoPlayUrl",infoPlayUrl);
           editor.putString("lastPlay", lastPlay);
           editor.commit();
           if (isDebug)
               Log.i(TAG,"Meta Stored");
        } catch (Exception e) {
           e.printStackTrace();
        }
     }

     public void storeLP(String playlist) {
          try {
            // An unchanged playlist skips the write; lastPlay is updated only after prefs.edit()
            // succeeds.
            if (playlist.equals(lastPlay)) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            lastPlay = playlist;
            editor.putString("lastPlay", playlist);
            editor.commit();
            if (isDebug)
               Log.i(TAG,"Meta Stored");
          } catch (Exception e) {
            e.printStackTrace();
          }
      }

      @Override
      public void onSearchSelected(String search)
      {
          if (isDebug)
              Log.i(TAG,"IN: " + search);
      }

      @Override
      public void OnShareURI(String shareUrl) {
         String url = shareUrl;
         if (shareUrl.startsWith("http")) {
            if (shareUrl.contains("//192.168") || shareUrl.contains("//10."))
               url = "http://"+clientWANIP+":"+ Integer.toString(Utils.getLANPort())+shareUrl.replace("http://", "/dlna/");
         } else {
            url = "http://"+clientWANIP+":"+ Integer.toString(Utils.getLANPort())+shareUrl;
         }
         try {
            if (analytics != null)
              analytics.trackPageView("/ShareTask");
            ShareFileTask sft = new ShareFileTask();
            sft.execute(url);
         } catch (Exception e) {}
      }

     @Override
     public void OnSubtitleSearch(MediaObject info) {
         doSubtitleSearch(info);
     }

     @Override
     public void OnPlaylistAddItem(MediaObject info) {

         addToPlaylist(info);
     }

     @Override
     public void OnPlaylistAdd(List<MediaObject> mItems) {
         if (mItems != null) {
             playList.clear();
         }
         // The toast is shown only if at least one item was built without an exception.
         boolean added = false;
         for (MediaObject mio : mItems) {
            try {
              PlaylistItem pli = new PlaylistItem(
                 mio.getTitle(),
                 mio.getDesc(),
                 mio.getItemURL(),
                 mio.getItemURL(),
                 mio.getCoverLocation(),
                 Utils.getMime(mio.getItemURL())
              );
              playList.add(pli);
              added = true;
            } catch (Exception e) {
            }
         }
         if (added) {
              lastToast = "";
              showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
         }
     }

     @Override
     public void OnPlaylistPlay(final MediaObject info) {
        // Only a device with a Castie player and non-null info gets the generated playlist m3u8;
        // every other case falls back to startPlaylist(0).
        boolean hcp = hasCastiePlayer(mDevice);
        boolean ok = true;
        if (hcp && info != null) {
               if (playList.size() > 0) {
                   PlaylistItem pli = playList.get(0);
                   if (isDebug)
                       Log.i(TAG, "PLI_IT: " + pli.getItemType());
                   // Image mode is decided from the first playlist item alone.
                   if (pli.getItemType().startsWith("image")) {
                      isImage = true;
                   }
               }
               curAWUrl = info.getCoverLocation();
               curImageUrl = info.getCoverLocation();
               curTitle = info.getTitle();
               if (info.getItemURL() != null)
                  curMime = Utils.getMime(info.getItemURL());
               else {
                  Log.i(TAG, "MOIU NULL");
                  // With no item URL the MIME type defaults to HLS, matching the castie.m3u8 being
                  // sent.
                  curMime = "application/x-mpegURL";
               }
               curDesc = info.getDesc();
               if (isDebug && mDevice.getModelName() != null)
                    Log.i(TAG, "Sending custom m3u8 to: " + mDevice.getModelName());
               if (isDebug)
                  Log.i(TAG, "MOD: " + info.getTitle() + " " + curMime);
               playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.getCoverLocation(), info.getSubinfo());
               isCastieM3u = true;
        } else {
               Log.i(TAG, "OPP");
               ok = false;
        }
        if (!ok) {
            startPlaylist(0);
        }
     }

     /**
      * An empty playlist is not an image playlist; otherwise every item type must contain "image".
      */
     public boolean isImagePlaylist() {
        if (playList.size() > 0) {
             for (PlaylistItem item : playList) {
                if (!item.getItemType().contains("image")) return false;
             }
             return true;
        }
        return false;
     }

     public void startPlaylist(int plIndex) {
        // Index 0 on a Castie player or Fire TV device hands the whole list to the generated m3u8
        // and returns; other devices play item by item.
        if (plIndex == 0 && (hasCastiePlayer(mDevice) || isFireTVCastie(mDevice))) {
            Log.i(TAG,"HCP..." + playList.size());
            handleCastieM3u8(playList);
            return;
        }
        // Recomputed on every call, so slideshow mode is true only for index 0 with an all-image
        // list.
        if (plIndex == 0 && isImagePlaylist())
           isImageSS = true;
        else
           isImageSS = false;
        try {
         // An index past the last item ends the playlist.
         if (plIndex >= playList.size()) {
            isImageSS = false;
            showToast(getResources().getString(R.string.stPLE), Toast.LENGTH_LONG);
            isPlaylist = false;
            doStopNow = true;
            cancelMediaInfo("End");
            endPlaybackVisuals();
            stopPlaylistAndClear();
            plPos = 0;
            return;
         }
         cancelNotifications("startPlaylist...");
         final PlaylistItem myItem = playList.get(plIndex);
         if (isDebug)
           Log.i(TAG, "Starting PL: " + plIndex + " " + myItem.getTitle());
         if (playList.size() > 1)
           isPlaylist = true;
         plPos = plIndex;
         // The current media is stopped before the next item is queued, and playback starts after
         // the delay.
         try {
            if (mDevice != null)
              mDevice.getMediaControl().stop(null);
         } catch (Exception e) {}
         long delay = 1000;
         if (plPos > 0 && isImageSS) delay = 60000;  // one minute per slide
         playlistHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              OnPlaybackURI(myItem.getItemUrl(), myItem.getTitle(), myItem.getDescription(), myItem.getImageUrl(), myItem.getSubtitle());
            }
         }, delay);
       } catch (Exception e) {
          dialogShow(false);
          e.printStackTrace();
          isPlaylist = false;
          isImageSS = false;
      }
   }

   /**
    * Clears the list and parks plPos at -1, unlike stopPlaylist, which keeps the list and resets
    * plPos to 0.
    */
   public void stopPlaylistAndClear() {
       isPlaylist = false;
       playList.clear();
       plPos = -1;
       showPlaybackControls(false, "4936");
   }

   public void stopPlaylist() {
       isPlaylist = false;
       plPos = 0;
   }

   public static void getReadyToPlay(String file, String title) {
      readyToPlayFile = file;
      readyToPlayTitle = title;
   }

   @Override
   public void OnDownloadURI(MediaObject info)
   {
      if (info.getItemURL() != null)
         Log.i(TAG, "DL Trigger: " + info.getItemURL());
      else
         Log.i(TAG, "DL Trigger null");
      // Downloads need mayDL and an http URL; without mayDL an unpaid user sees the upgrade popup
      // and a paid user gets the not-supported toast.
      if (info.getItemURL() != null && mayDL) {
            if (info.getItemURL().startsWith("http")) {
               runDownloadTask(info.getItemURL(), info.getTitle());
            } else {
               showToast(getResources().getString(R.string.stNS), Toast.LENGTH_SHORT);
            }
      } else if (info.getItemURL() != null && !isPaid) {
          showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
      } else {
          showToast(getResources().getString(R.string.stNS), Toast.LENGTH_SHORT);
      }
   }

   @Override
   public void OnPlaybackURI(String url, MediaObject info) {
     curAWUrl = info.getCoverLocation();
     curImageUrl = info.getCoverLocation();
     curTitle = info.getTitle();
     curMime = Utils.getMime(url);
     curDesc = info.getDesc();
     curShareUrl = url;
     infoPlayUrl = curShareUrl;
      // A selected device that can no longer be found clears ccSelected.
      if (findDeviceBy(curDevice, 0) == null) {
        ccSelected = false;
      }
      // The metadata above is stored before the device check, so it survives when the user is
      // asked to pick a device first.
      if (mDevice == null) {
        showPleaseSelect(null);
        return;
      }
     // SMB streams get the Wi-Fi PIN appended; castie.m3u8 is replaced by this device's local
     // server URL; other URLs are played as they are.
     if (url.contains("stream.smb")) {
        if (isDebug)
           Log.i(TAG, url);
        if (analytics != null)
          analytics.trackPageView("/PlaybackSMB");
        playContent(url + "?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.getCoverLocation(), info.getSubinfo());
     } else if (url.contains("castie.m3u8")) {
        if (analytics != null)
           analytics.trackPageView("/PlayAll");
        isCastieM3u = true;
        playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.getCoverLocation(), info.getSubinfo());
     } else {
        if (analytics != null)
           analytics.trackPageView("/Playback");
        playContent(url, mDevice, info.getTitle(), info.getDesc(), info.getCoverLocation(), info.getSubinfo());
     }
   }
    private int pendingRetry = 0;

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
            showToast(getResources().getString(R.string.stSPS), Toast.LENGTH_LONG);
        } else {
            showToast(getResources().getString(R.string.stSPSO), Toast.LENGTH_SHORT);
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
                showToast(getResources().getString(R.string.stPBED), Toast.LENGTH_LONG);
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
                                showToast(getResources().getString(R.string.stSUB), Toast.LENGTH_SHORT);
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
                    // plays as a stream, and an x-mpeg mime always sets isHLS and clears isImage.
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
                        if (isImage) {
                            isImage = false;
                        }
                        isHLS = true;
                        if (isDebug) {
                            Log.i(TAG, "HLS imcoming...");
                        }
                    }

                    try {
                        // The DIAL Xbox path hands off to launchCastieOnXbox and returns at once. curMime
                        // is not set and setPlayback is not called on this path.
                        if (isDialXboxCastie(mDevice)) {
                            // do our Xbox play
                            Log.i(TAG, "Setting autoSelect");
                            autoSelectXbox = true;
                            isCastieInfo = true;
                            autoSelectFName = mDevice.getFriendlyName();
                            launchCastieOnXbox(CastieGUI.this, mediaInfo, mDevice);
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
        DeviceDisplay tmpCD;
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

    // JavaScript bridge that hands the page's HTML back to the activity
    final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Called from page script, which the WebView runs on its own thread rather than the UI
         * thread, so interpretHtml must not touch views directly.
         */
        @JavascriptInterface
        public final void showHTML(String html) {
            CastieGUI.this.interpretHtml(html);
        }
    }

    @Override
    public void showMoreInfo(final String title, final String description, final String iurl, final String shareURL) {
        Log.i(TAG, "SMI: " + title + " " + description);
        String mime = "";
        if (!shareURL.equals(infoPlayUrl)) {
            infoPlay = false;
        }
        String desc = description;
        String mtitle = title;
        if (description == null)
            desc = "";
        if (title == null)
            mtitle = "";
        // File-style titles become readable, e.g. "Some.Movie.2010" turns into "Some Movie 2010".
        if (mtitle != null && !mtitle.equals(""))
            mtitle = mtitle.replace(".", " ");
        try {
            if (shareURL != null && !shareURL.equals("")) {
                mime = Utils.getMime(shareURL);
                if (isDebug) Log.i(TAG, "SMI: " + mime);
            }

            final ImageView rating = (ImageView) findViewById(R.id.rating_iv);
            rating.setVisibility(View.GONE);

            final TextView rView = (TextView) findViewById(R.id.runtimeLbl);
            final TextView rtView = (TextView) findViewById(R.id.runtime);
            rView.setVisibility(View.GONE);
            rtView.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.startAnimation(fadeAnimation);
            infoTitle.setText(mtitle);
            descriptionView.setText(desc);

            ViewGroup.LayoutParams params2 = imgInfo.getLayoutParams();
            //Convert dp to pixels
            float scale = getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0 this
            // gives 192*2+0.5 = 384.5, so 384 px, and 128 dp gives 256 px.
            int pixels = (int) (192 * scale + 0.5f);
            int pixels2 = (int) (128 * scale + 0.5f);
            // Video and image items get a 128x192 dp portrait frame; anything else, including an
            // empty mime, gets a 128x128 dp square.
            if (mime.contains("video/") || mime.contains("image/")) {
                params2.width = pixels2;
                params2.height = pixels;
                imgInfo.setLayoutParams(params2);
                // Memory and file caching are both on, the bitmap is scaled to width 128, the
                // placeholder is shown on failure, and the fade runs only when the image comes
                // from the network.
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(iurl, true, true, 128, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0);
            } else {
                params2.width = pixels2;
                params2.height = pixels2;
                imgInfo.setLayoutParams(params2);
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(iurl, true, true, 128, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0);
            }


            if (ytTitle.equals(mtitle)) {
                CastieGUI.curShareUrl = shareURL;
            } else {
                CastieGUI.curShareUrl = shareURL;
            }
        } catch (Exception e) {

        }
        // If filling the panel failed above, the error is ignored and this lookup still runs with
        // whatever mime had been found by then.
        String stripped = Utils.stripTitle(mtitle);
        Log.i(TAG, "SMI: " + stripped);
        // These description values are treated as empty so they do not block the title search
        // below.
        if (desc.equals("DiVX") || desc.equals("EVO") || desc.equals("ERTG")) {
            desc = "";
        }
        // Search only for video items whose description is empty or is just a link.
        if (mime.contains("video/") && (desc.startsWith("http") || desc.equals(""))) {
            try {
                // The first run of four digits is taken, and every copy of it is cut from the
                // title, e.g. "Heat 1995" becomes "Heat". A longer number loses only its first
                // four digits.
                Pattern pattern = Pattern.compile("(\\d{4})");
                Matcher matcher = pattern.matcher(stripped);

                stripped = matcher.find() ? stripped.replace(matcher.group(1), "").trim() : stripped;

                String tailUrl = "https://www.imdb.com/search/title?title=%sq";
                // Form encoding turns spaces into "+", e.g. "Blade Runner" becomes "Blade+Runner".
                // The placeholder is swapped with replace, not format.
                tailUrl = tailUrl.replace("%sq", URLEncoder.encode(stripped, "UTF-8"));
                workIMDB(tailUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both values must be non-empty and infoPlay still true, so an item shown after a
        // different share URL never gets another item's rating.
        if (!CastieGUI.curRating.equals("") && !CastieGUI.curRuntime.equals("") && infoPlay) {
            showRating(CastieGUI.curRating, CastieGUI.curRuntime.trim());
        }
    }
    @Override
    public void OnBackupURI(final String embeddedLink)
    {
        if(analytics != null)
            analytics.trackPageView("/Archiving");
        final CastieGUI activity = this;
        Util.runInBackground(new Runnable() { @Override public void run() {
            Utils.AddToArchiveQueue("", embeddedLink, activity);}
        }, true);
    }
    /**
     * Shows one dialog whose buttons depend on action. Actions with no branch below, such as "" or
     * "firetvok", get a plain "OK" that does nothing.
     */
    public void showPopup(final String title, final String message, final String action) {
            if(isDebug)Log.i(TAG, "SP: "+action + " : " + lastPopup);
            if(!lastPUAction.equals(action))
                lastPUAction = action;
            // A repeated title is dropped only if it contains "WIFI" or "error" (case-sensitive).
            // Any other repeat is shown again.
            if(!lastPopup.equals(title))
                lastPopup = title;
            else
            {
                if(lastPopup.contains("WIFI") || lastPopup.contains("error"))
                    return;
            }
            try {
                AlertDialog.Builder builder;
                // The Material alert theme exists only from API 21.
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(this);

                String ob = "OK";
                String mym = message;
                if(action.equals("upgrade")||action.equals("support")) {
                    ob = "UPGRADE";
                }
                else if (action.equals("watchad")) {
                    ob = getResources().getString(R.string.pbWatch);
                } else if (action.equals("rate") || action.equals("rateQ")) {
                    ob = "LOVE IT!";
                } else if (action.equals("exit")) {
                    ob = "EXIT";
                } else if (action.equals("view")) {
                    ob = "PLAY WITH CASTIE";
                    mym+= "\nFile: "+viewFile;
                } else if (action.equals("roku") || action.equals("xboxinstall") || action.equals("firetv")) {
                    ob = "INSTALL";
                } else if (action.equals("torrent")) {
                    ob = "PLAY WITH CASTIE";
                } else if (action.equals("wifi") || action.equals("batt")) {
                    ob = "OK";
                }


            builder.setTitle(title);
                builder.setMessage(mym)
                        .setPositiveButton(ob, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                try {
                                    if (action.equals("upgrade")||action.equals("support")) {
                                        Intent intent = new Intent(getApplicationContext(), amoUpgrade.class);
                                        startActivity(intent);
                                    }else if (action.equals("watchad")) {

                                        loadRAWhenReady = true;
                                        ensureRewardAd();

                                    } else if (action.equals("update")) {
                                        closeAndShowPS();
                                    } else if (action.equals("rate")) {
                                        doRate();
                                    } else if (action.equals("rateQ")) {
                                        doRate();
                                    } else if (action.equals("exit")) {
                                        CastieGUI.this.finish();
                                    } else if (action.equals("view")) {
                                        if (mDevice != null) {
                                            // Playing needs a selected device, otherwise the user
                                            // is asked to pick one.
                                            OnPlaybackURI(viewFile, viewTitle, "", "","");
                                        } else {
                                            showPleaseSelect("");
                                        }
                                    } else if (action.equals("xboxinstall")) {
                                        try {
                                            // Static fields keep the device name so it can be
                                            // selected again after returning from the store page.
                                            autoSelectXbox = true;
                                            autoSelectFName = mDevice.getFriendlyName();
                                            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                                            updateIntent.setData(Uri.parse("https://www.microsoft.com/store/apps/9NXVHRCT027B"));
                                            startActivity(updateIntent);
                                        } catch (Exception e) {
                                        }
                                    } else if (action.equals("firetv")) {
                                        try {
                                            if (mDevice != null) {
                                                List<DeviceService> mDeviceServices = mDevice.getServices();
                                                RemoteInstallService repair = null;
                                                // Services without a description are skipped. For
                                                // the named service, the install service comes from
                                                // its description, or, if that is null, from the
                                                // discovery manager's map keyed by the device's
                                                // friendly name.
                                                for (DeviceService ds : mDeviceServices) {
                                                    if (ds.getServiceDescription() == null)
                                                        continue;
                                                    if (ds.getServiceName().equals("FireTV")) {
                                                        if (ds.getServiceDescription() != null && ds.getServiceDescription().getInstall() != null && (ds.getServiceDescription().getInstall() instanceof RemoteInstallService)) {
                                                            Log.i(TAG, "Install Service: " + ds.getServiceDescription().getInstall().toString());
                                                            repair = (RemoteInstallService) ds.getServiceDescription().getInstall();

                                                        } else {
                                                            if (ds.getServiceDescription().getInstall() == null) {
                                                                Log.i(TAG, "RIS Null, checking DM");
                                                                ConcurrentHashMap<String, RemoteInstallService> hm = DiscoveryManager.getInstance().getAFTVIS();
                                                                if (hm != null) {
                                                                    Log.i(TAG, "Size: " + hm.size());
                                                                    RemoteInstallService tIS = hm.get(mDevice.getFriendlyName());
                                                                    if (tIS != null) {
                                                                        Log.i(TAG, "Found in DM");
                                                                        ds.getServiceDescription().setInstall(tIS);
                                                                        repair = tIS;
                                                                    } else {
                                                                        Log.i(TAG, "Not Found in DM");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (repair != null) {
                                                        doFireTVInstall(repair);
                                                        // The follow-up uses an action with no branch, so it
                                                        // shows only an "OK" button.
                                                        showPopup(getResources().getString(R.string.pbCFFTV_), getResources().getString(R.string.pbCFFTVD_), "firetvok");
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    } else if (action.equals("roku")) {
                                        // Nothing happens while the device IP is unknown.
                                        if (!rokuIP.equals("")) {
                                            triggerRokuInstall(rokuIP);
                                        }
                                    } else if (action.equals("torrent")) {
                                        if (mDevice != null) {
                                            if (!isPaid)
                                                cDownloads = Utils.curDownloads(false, false, true, false);

                                            Intent updateIntent2 = new Intent(getBaseContext(),
                                                    CastieTorrentFS.class);
                                            updateIntent2.setDataAndType(Uri.parse(torrentSel),
                                                    "application/bittorrent");
                                            // Play passes type 1 to the torrent service. The
                                            // download button below passes type 0.
                                            updateIntent2.putExtra("type", 1);
                                            // From API 26 a service started in the background must
                                            // go through startForegroundService and then call
                                            // startForeground within the system time limit.
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(updateIntent2);
                                            } else {
                                                startService(updateIntent2);
                                            }
                                            try {
                                                if(analytics != null)
                                                    analytics.trackPageView("/CastieTorStream");
                                            }catch(Exception e)
                                            {
                                            }
                                            // Empty action, so this notice has only an "OK"
                                            // button.
                                            showPopup(getResources().getString(R.string.pbTS), getResources().getString(R.string.pbTSD), "");
                                        } else {
                                            showPleaseSelect("");
                                        }
                                    }else if(action.equals("batt")){
                                        Utils.askBatteryPermission(CastieGUI.this);
                                    }
                                } catch (Exception e) {}
                            }
                        });
                        // These actions get a second button that only dismisses the dialog.
                        if(action.equals("upgrade")|| action.equals("rate")|| action.equals("batt")) {
                            builder.setNegativeButton(getResources().getString(R.string.stML), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }

                            });
                        }
                        else if (action.equals("watchad")) {
                            builder.setNegativeButton("UPGRADE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getApplicationContext(), amoUpgrade.class);
                                    startActivity(intent);
                                }
                            });
                            // Cancel listeners fire only on back or outside touch, not on button
                            // presses, so the flag is cleared only when the user backs out.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    ispbLReward = false;
                                }

                            });
                        }
                        else if (action.equals("rateQ")) {
                            builder.setNegativeButton(getResources().getString(R.string.stRAP), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    emailUs();
                                }

                            });
                        }  else  if (action.equals("support")) {
                            builder.setNegativeButton(getResources().getString(R.string.stFR), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    emailUs();
                                }

                            });
                        }else  if(action.equals("exit")){
                            builder.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }

                            });

                        }
                        else if(action.equals("update")){
                            // Backing out of the update dialog does the same as its positive
                            // button.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    closeAndShowPS();
                                }

                            });
                        }
                        else if(action.equals("ndd") || action.equals("pbError"))
                        builder.setNegativeButton(getResources().getString(R.string.stVH), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // The fragment is hidden and list view 2 shown before the help
                                    // page loads into it.
                                    showHideFragment(false);
                                    swapVisibilityLV(2);
                                    doLoadUrl("http://help.example/support.html"+generateCQS());

                                }

                            });
                        else if(action.equals("torrent")){

                            String btnLabel = getResources().getString(R.string.details_btn_download).toUpperCase();

                            if(torrentSel.startsWith("magnet") || torrentSel.contains(".torrent")) btnLabel = btnLabel;
                            else
                                btnLabel = getResources().getString(R.string.details_btn_download).toUpperCase();

                            // Backing out still refreshes the download count for unpaid users.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    if(!isPaid) {
                                        cDownloads = Utils.curDownloads(false, false, true, false);

                                    }
                                }

                            });
                            builder.setNegativeButton(btnLabel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    if (isDebug) Log.i(TAG, "Downloading: " + torrentSel);
                                    // Only magnet links or .torrent URLs start a download. Any
                                    // other selection gets the upgrade popup.
                                    if (torrentSel.startsWith("magnet") || torrentSel.contains(".torrent"))
                                {
                                    Intent updateIntent2 = new Intent(getBaseContext(),
                                            CastieTorrentFS.class);
                                    updateIntent2.setDataAndType(Uri.parse(torrentSel),
                                            "application/bittorrent");
                                    updateIntent2.putExtra("type", 0);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(updateIntent2);
                                    } else {
                                        startService(updateIntent2);
                                    }
                                    lastToast = "";
                                    try{
                                        if(analytics != null)
                                        analytics.trackPageView("/CastieTorDL");
                                    }catch(Exception e)
                                    {
                                    }
                                    lastToast = "";
                                    showToast(getResources().getString(R.string.stDLSS), Toast.LENGTH_LONG);

                                }
                                else
                                {
                                    showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
                                }


                                }

                            });

                        }
                        else if(action.equals("view")) {
                            String btnLabel = getResources().getString(R.string.details_btn_download).toUpperCase();
                            // Non-http files show a cancel label, but pressing it still runs the
                            // handler below, which shows the not-supported toast.
                            if(!viewFile.startsWith("http"))
                            btnLabel = getResources().getString(R.string.stCANCEL);

                            builder.setNegativeButton(btnLabel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // Order matters: mayDL allows the download first, then unpaid
                                    // users get the upgrade prompt, and everyone else gets the
                                    // not-supported toast.
                                    if (viewFile.startsWith("http") && mayDL)
                                        runDownloadTask(viewFile, viewTitle);
                                    else
                                    if (viewFile.startsWith("http") && !isPaid) {
                                        showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
                                    }else
                                     {
                                        showToast(getResources().getString(R.string.stNS), Toast.LENGTH_LONG);
                                    }

                                }

                            });

                        }
                        // Replaces the title passed in, for ad popups only.
                        if(action.equals("watchad"))
                            builder.setTitle(getResources().getText(R.string.pbReward));
                        builder.show();

                } catch (Exception e) {
                // Errors while building or showing the dialog are printed only in debug builds, so
                // the popup silently fails to appear otherwise.
                if(Constants.isDebug)
                e.printStackTrace();
                }

        }

    private int cacheCount = 0;

    public void showInput(String title, String message, final String mode){

        // Any exception in building or showing the dialog is swallowed and no dialog appears. In
        // "ST" mode this includes mDevice being null at the capability check.
        try {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            // One-element array so the anonymous listeners can share the bookmark checkbox state.
            // The multi-choice listener writes items[which], and the OK handler reads items[0].
            final boolean[] items = {false};
            // True only for subtitle mode "ST". Every other mode, including "WB", is treated as
            // URL entry.
            final boolean isSubtitleMode = mode.equals("ST");

            //Set an EditText view to get user input
             final EditText editText = new EditText(this);
             final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
             editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
             editText.setSingleLine();

            //Enter from hard keyboard
            editText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter or D-pad center, first press only
                    if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0) ||
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getRepeatCount() == 0)) {
                        // Perform action on key press
                        String enteredText = editText.getText().toString();
                        Log.i(TAG,"OKV: "+enteredText);
                        if(!enteredText.equals(""))
                        {
                            //submit via the positive button
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Clicking the positive button sends hard-key Enter
                                        // through the same OK handler as a tap. If dlg is not
                                        // built yet, the exception is swallowed and nothing is
                                        // submitted.
                                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        // Consumed even when the text is empty, so Enter never reaches the
                        // EditText and an empty box just keeps the dialog open.
                        return true;
                    }
                    return false;
                }
            });

            editText.setTextColor(ContextCompat.getColor(this, R.color.solid_white));

            if(!isSubtitleMode) {
                // Prefilled with the current URL unless it is an internal page (a "/castie/" path
                // or an android_asset file).
                if (!(mScrape.getUrl().contains("/castie/") || mScrape.getUrl().contains("android_asset")))
                    editText.setText(mScrape.getUrl());
                // On touch-up, all text is selected so typing replaces the prefilled URL.
                // Returning false lets the EditText still handle the touch.
                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            editText.setFocusable(true);
                            editText.requestFocus();
                            editText.selectAll();
                        }
                        return false;
                    }
                });

                // The keyboard request is posted so it runs after the view is ready. Both focus
                // branches select all and request focus.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        try {
                            final Runnable kb_r = new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                    } catch (Exception kb_e){}
                                    Log.i(TAG,"Trying show_i");
                                }
                            };
                            editText.post(kb_r);}catch(Exception me){}
                        if (hasFocus) {
                            Log.i(TAG, "sall hf");
                            ((EditText) view).selectAll();
                            ((EditText) view).requestFocus();
                        }
                        else{
                            Log.i(TAG, "sall");
                            ((EditText) view).selectAll();
                            ((EditText) view).requestFocus();
                            Log.i(TAG, "rf");
                        }
                    }
                });
            }
            else //We'll be entering a subtitle path...
            {
                String pleaseE = "";

                // SRT is preferred over WebVTT. If the device reports neither, the message stays
                // empty.
                if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT"))
                    pleaseE = getResources().getString(R.string.stSRT);
                else if(mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT"))
                    pleaseE = getResources().getString(R.string.stVTT);

                builder.setMessage(pleaseE);
            }

            // Create dialog
            builder.setView(editText)
                    .setCancelable(true)
                    .setTitle(title)
                    .setIcon(R.drawable.castie_96)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() { // Button click event

                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            String value = "";

                            value = editText.getText().toString().trim();
                            if (!isSubtitleMode) {

                                String curUrl = "";
                                curUrl = mScrape.getOriginalUrl() != null ? mScrape.getOriginalUrl() : "";

                                // Rejects empty input and the URL already loaded, showing a toast
                                // instead of reloading.
                                if (value == null || value.equals(curUrl) || value.equals("")) {
                                    showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
                                }
                                else{

                                    lastUrlC = 0;
                                    // Direct media URLs are sent to playback with "Unknown - "
                                    // plus the URL as title. All other input is loaded as a page.
                                    if(Utils.validateMimeWV(value)) {
                                        if(isDebug)
                                            Log.i(TAG, "Sending to play via WVI: " + value);
                                        curWVURL = value;
                                        OnPlaybackURI(curWVURL, "Unknown - "+ value,"","","");
                                        if (items[0]) {
                                            Log.i(TAG, "valid: " + value);
                                        }
                                    }
                                    else {
                                        if (!value.startsWith("http"))
                                            value = "http://" + value;
                                        doLoadUrl(value);
                                        try {
                                            if (items[0]) {
                                                Log.i(TAG, "valid" + which + ": " + value);

                                                // Bookmarking happens only on the page-load path,
                                                // when the checkbox is ticked. On the direct-media
                                                // path the tick is only logged.
                                                doBookmark(value);

                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                            else {
                                //tHis is a subtitle callback here
                                if(value == null || value.equals(""))
                                    showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
                                else {
                                    //got some input, check it and start playback with the subtitle
                                    if (value.startsWith("http"))
                                    {
                                        // Accepted only for http(s) input containing ".srt" or
                                        // ".vtt", case-insensitively. Other http input is ignored
                                        // with no toast.
                                        if(value.toLowerCase().contains(".srt") || (value.toLowerCase().contains(".vtt"))) {
                                            lastToast = "";
                                            showToast(getResources().getString(R.string.stSUB), Toast.LENGTH_SHORT);
                                            // Restarts the current curWVURL with the same title,
                                            // description and art, plus the subtitle URL as the
                                            // fifth argument.
                                            OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, value);
                                        }
                                    }
                                    else
                                        showToast(getResources().getString(R.string.stURL), Toast.LENGTH_SHORT);
                                }
                            }
                            // Hides the keyboard after either outcome of OK. Cancel does the same
                            // below.
                            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } // End of onClick(DialogInterface dialog, int whichButton)
                    }) //End of alert.setPositiveButton
                    .setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    });

            // The bookmark checkbox appears only in "WB" mode, and its initial state comes from
            // items.
            if(mode.equals("WB"))
            {
                builder.setMultiChoiceItems(new String[] { getString(R.string.bookmarks) },
                items, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {

                        items[which] = isChecked;

                        if (isChecked) {
                            String value = editText.getText().toString().trim();
                            Log.i(TAG, "input" + which + ": " + value);
                        }
                    }
                });
            }

             dlg = builder.create();

            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dlg.show();

            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            //Put cursor at end of default text
            editText.setSelection(editText.getText().length());
            editText.requestFocus();
        }catch (Exception e)
        {
        }
    }

    @Override
    public void OnBackKeyNeeded(boolean keyENV) {

        if (keyENV)
            backKeyNeeded = true;
        else
            backKeyNeeded = false;
    }

    //on prefs change, re read and re apply...
    public void reReadPrefs() {
        try {
            allowRoaming = prefs.getBoolean("roaming", true);
            disableADs = prefs.getBoolean("adBlocker", true);
            subtitleLang = prefs.getString("subtitleLang", "en");
            stAuto = prefs.getBoolean("subtitleAD", true);
            searchE = prefs.getString("searchEngine", "Bing");
            webHome = prefs.getString("webHome", "http://home.example/castie/main.html");
            durationMode = prefs.getString("timeDisplay", "rem");
            if (!webHome.toLowerCase().startsWith("http") || !webHome.contains(".")) {
                if (webHome.startsWith("www."))
                    webHome = "http://" + webHome;
                else
                    webHome = "http://home.example/castie/main.html";

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("webHome", webHome);
                prefsEditor.commit();
            }

            // timeJump is stored as a string pref. The static timeJump changes only when the value
            // differs and playback is active, followed by swapTimeImages. A non-numeric value such
            // as "abc" resets it to 30.
            String tja = prefs.getString("timeJump", "30");
            int timeJumpT = 30;
            try {
                timeJumpT = Integer.parseInt(tja);
                if (timeJump != timeJumpT && (isPlaying || isPaused)) {
                    timeJump = Integer.parseInt(tja);
                    swapTimeImages();
                }
            } catch (Exception e) {
                timeJump = 30;
            }

            autoRestart = prefs.getBoolean("autoRestart", true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects every record, so a logger with this filter stays silent whatever its level.
     */
    public class MyFilter implements Filter {
        @Override
        public boolean isLoggable(LogRecord record) {
            //Always will, and should return false...
            return false;
        }

    }



    public void disableLogs() {

        //(re)-Disable logging for any time an imported library uses the Android Log variant.
        com.amazon.whisperlink.util.Log.turnOffDebugLogs();
        com.amazon.whisperlink.util.Log.debugLogsEnabled = false;

        LogManager lm = LogManager.getLogManager();
        Enumeration<String> enu = lm.getLoggerNames();

        while (enu.hasMoreElements()) {
            String logName = enu.nextElement();
            final Logger logger = Logger.getLogger(logName);

            // Loggers under com.amazon. or containing jmdns. are set OFF and their handlers
            // removed. Forwarding to parent handlers is turned off on both logger and parent. The
            // parent may be the root logger, so setting it OFF silences every logger that inherits
            // its level.
            if (logName.startsWith("com.amazon.") || logName.contains("jmdns.")) {
                logger.setLevel(Level.OFF);

                Logger parent = logger.getParent();
                parent.config("");
                java.util.logging.Handler[] m_Handlers = logger.getHandlers();
                for (int c = 0; c < m_Handlers.length; c++) {
                    logger.removeHandler(m_Handlers[c]);
                    if (isDebug)
                        Log.i(TAG, "removing handlers manually: " + logName);
                }

                if (parent != null) {
                    java.util.logging.Handler[] m_parentHandlers = parent.getHandlers();
                    for (int c = 0; c < m_parentHandlers.length; c++) {
                        if(isDebug)
                            Log.i(TAG, "removing handlers manually: " + logName);
                    }
                }

                if (isDebug)
                    Log.i(TAG, "LN set to PH: " + logger.getUseParentHandlers());
                logger.setUseParentHandlers(false);
                parent.setUseParentHandlers(false);
                if (parent != null && isDebug)
                    Log.i(TAG, "Was set to: " + parent.getLevel());

                if (parent != null) {
                    parent.setLevel(Level.OFF);
                }

                    if (isDebug)
                    Log.i(TAG, "LN set to OFF: " + logName);

                if (isDebug)
                    Log.i(TAG, "LN set to: " + logger.getLevel().toString());
            }

            // SEVERE plus a filter that rejects everything, so nothing from HTTPLog is published.
            if (logName.equals("HTTPLog")) {

                if (isDebug)
                    Log.i(TAG, "Level: " + logger.getLevel());

                logger.setLevel(Level.SEVERE);
                logger.setFilter(new MyFilter());
                java.util.logging.Handler[] m_Handlers = logger.getHandlers();
                for (int c = 0; c < m_Handlers.length; c++) {
                    logger.removeHandler(m_Handlers[c]);
                    if (isDebug)
                        Log.i(TAG, "removing handlers manually: " + logName);
                }

            }

            if (logName.equals("ApacheHTTPLog")) {
                logger.setLevel(Level.OFF);
                logger.setFilter(new MyFilter());
            }

            if (logName.equals("global")) {
                logger.setLevel(Level.OFF);
                logger.setFilter(new MyFilter());
            }
            // In java.util.logging the empty name is the root logger.
            if (logName.equals("")) {
                logger.setLevel(Level.OFF);
                logger.setFilter(new MyFilter());
            }

            if (isDebug)
                Log.i(TAG, "LN: " + logName);

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeWV();
        if (Constants.isDebug)
            Log.i(TAG, "OnResume");
        castiePaused = false;
        // A playback limit reached while in the background is acted on here. If already handled,
        // the limit is cleared and the toast shows pblLimit in place of "%s", e.g. "30". Otherwise
        // it is marked.
        if (PBLimitReached) {
            PBLimitReached = false;
            if (pblHandled) {
                clearPlaybackLimit();
                showToast(getResources().getString(R.string.stPBL).replace("%s", pblLimit), 1);
            }
            else {
                markPlaybackLimit();
            }
        }

        updateBlockCount();

        // Re-read on every resume so settings changed in another screen take effect before the
        // checks that follow.
        reReadPrefs();
        doStatusCheck();
        checkTabletAndPortrait();

        try {
            wvTop = computeTopOffset(mScrape);
        }catch (Exception ie) {}

        //Flush cookies here
        flushCookies();

        checkReconnect();

        try {
            CastieLoader.restartIfNeeded();
        }catch (Exception cl){
            if(isDebug)
                cl.printStackTrace();
        }

            // Replayed only when the selected device label starts with "Castie". The app files-dir
            // prefix is stripped from the path. The file moves to lastreadyToPlayFile and is
            // cleared so it plays once. Otherwise it stays set and the next resume tries again.
            if(!readyToPlayFile.equals("")) {
                //Only load it up again automatically if a Castie device is selected
                if(deviceselect.getText().toString().startsWith("Castie"))
                {
                    OnPlaybackURI(readyToPlayFile.replace(Utils.getFilesDirStringAbsolute(this), ""), readyToPlayTitle,"","","");
                    lastreadyToPlayFile = readyToPlayFile;
                    readyToPlayFile = "";
                }
                else
                {
                    showPleaseSelect("");
                }
            }

        if (bml != null) {
                if (Utils.isM3UPlaylist(bml.getUrl())) {
                    handleM3uOpen(bml.getUrl(), bml.getTitle(), bml.getTitle(), bml.getArtUrl(), "");
                    bml = null;
                } else if (bml.getUrl().startsWith("/")) {
                    browseTo(bml.getUrl());
                    bml = null;

                } else if (bml.getUrl().startsWith("smb://")) {
                    //Not handled, just drop it
                    bml = null;
                } else if (bml.getUrl().startsWith("dlna://")) {
                    Log.i(TAG, "bmlOpen: " + bml.getUrl());
                    String mDeviceStr = bml.getUrl();
                    String[] mr = mDeviceStr.split(":::");
                    if (mr.length > 2) {
                        try {
                            String md = mr[0].replace("dlna://", "");
                            handleDLNAOpen(md, mr[1], mr[2]);
                            bml = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        Log.i(TAG,"bmlOpen err...");
                } else {
                    resetWVItems();
                    showHideFragment(false);
                    doLoadUrl(bml.getUrl());
                    wvTitle = bml.getTitle();
                    if (bml.getArtUrl() != null)
                        wvArtUrl = bml.getArtUrl();
                    if (isDebug && wvTitle != null)
                        Log.i(TAG, "S wvt: " + wvTitle);

                    bml = null;
                }
            }

        //If a web load is pending, open the browser support page
        if(webLoading) {
            if (!webLoadUrl.equals("")) {
                OnPathChanged("BrowserSupport");
            }
            webLoading = false;
        }

        // Position polling resumes 750 ms after resume, only with a device and active playback.
        if(mDevice != null && (isPlaying || isPaused)) {
            tryPos = false;
            orTryPos = true;
            posHandler.postDelayed(posRunnable, 750);
        }

        if(clearWVCache)
        {
            try {
                // The flag is cleared before the clear call, so a failing clear is not retried on
                // later resumes.
                clearWVCache = false;
                mScrape.clearCache(true);
            } catch (Exception cl) {

            }
        }

        try {
            if (LIST != null && LIST.size() > 0)
            adapter.refresh(LIST);
        } catch (Exception ke) {

        }

        if(isPlaying || isPaused) {
            if(analytics != null)
                analytics.trackPageView("/PlaybackIP");
        }

        // Shown on every resume while not on Wi-Fi.
        if(!Utils.isWiFi(this))
            showPopup(getResources().getString(R.string.pbWIFI), getResources().getString(R.string.pop_wifi), "wifi");

        //See if we need to launch a folder
        if(launchFolder)
        {
            Log.i(TAG,"Launching: "+aDirectory);

            // Cleared before the lookup, so if the fragment tagged "4" is absent the folder launch
            // is dropped.
            launchFolder = false;
            showHideFragment(true);

            MediaFragment mf = (MediaFragment)getFragmentManager().findFragmentByTag("4");

            if(mf != null)
            {
                try {
                    mf.browseTo(aDirectory);
                }catch (Exception dr)
                {
                    if(isDebug)
                        dr.printStackTrace();
                }
            }
        }

        doCastieCheck();

        if(!isPaid)
            mayDLSet();

        // needsInterS forces the call even for paid users. 600000 ms is the 10-minute gap.
        // lastIShow is not updated in this method.
        if(needsInterS)
            triggerInter();
        else {
            //Fire at most every 10 minutes
            if(!isPaid && (System.currentTimeMillis() - lastIShow > 600000))
                triggerInter();
        }

        }

    @Override
    protected void onPause() {
        super.onPause();
        pauseWV();
        castiePaused = true;
        if(isDebug)
            Log.i(TAG,"Castie paused");
    }

    public void pauseWV() {
        mScrape.onPause();
    }

    public void resumeWV() {
        mScrape.onResume();
    }

    public void checkReconnect(){
        String dSelect = deviceselect.getText().toString();
        // The prompt text differs on tablets, so the tablet string replaces the phone check.
        boolean selectD = dSelect.equals(getResources().getString(R.string.selectdevice));
        if(isTablet) {
            selectD = dSelect.equals(getResources().getString(R.string.selectdevicet));
        }

        // Reconnects only during playback and only while the label still shows the select-device
        // prompt.
        if(isPlaying || isPaused) {
            if (selectD) {
                //Only do this if were selectdevice condition
                DeviceDisplay dd = findDeviceBy(curDID, 1);
                if(dd != null) {
                    if(isDebug)
                        Log.i(TAG,"RC: "+dd.device.getId());
                    setPlaybackDevice(dd);
                    pslRun = "checkRC";
                    // Position runnable at 5000 ms and pslRunnable at 5100 ms, so position polling
                    // always runs first. pslRun records which path scheduled them.
                    posHandler.postDelayed(posRunnable, 5000);
                    pslHandler.postDelayed(pslRunnable, 5100);
                }
            }
        }
    }

    public void doRate(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=amo.castie.xbox.playstation")));
            hideRating();
        }catch(Exception err)
        {
            lastToast = "";
            showToast(getResources().getString(R.string.stGPSW), Toast.LENGTH_SHORT);
        }
    }

    public void doReconnect(ConnectableDevice cd, boolean doingCP){
        try
        {
            DeviceDisplay dd = null;
            //Castie devices or doingCP look up by name, others by the last device id
            if(cd.getFriendlyName().startsWith(CDash) || doingCP) {
                dd = findDeviceBy(cd.getFriendlyName(),0);
            }
            else
                dd = findDeviceBy(lastDID, 1);

            if(dd != null) {
                tryPos = false;
                if(isDebug)
                    Log.i(TAG,"doingRC: "+dd.device.getId());
                setPlaybackDevice(dd);
                pslRun = "DoRC";
                posHandler.postDelayed(posRunnable, 5000);
                pslHandler.postDelayed(pslRunnable, 5100);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private String lastPageUrl = "";
    final Handler uiHandler = new Handler();
    /**
     * Refreshes purchases when billing is ready. If not ready and no setup is in progress, it
     * rebuilds the billing client instead. Failures are ignored, so this can be called repeatedly.
     */
    public void doStatusCheck() {
        try {
            if (billingLifecycle != null && billingReady)
                billingLifecycle.queryPurchases();

            if (billingLifecycle != null && !billingReady && !billingBusy) {
                billingLifecycle.recreateBC();
            }

        } catch (Exception e) {

        }

    }
    /**
     * Looks up a device in the adapter: par 0 matches title, 1 device id, 2 DeviceDisplay id, 3 IP
     * address. The first match in adapter order wins. An empty search, any other par, no match, or
     * any exception (such as a null field) returns null.
     */
    public DeviceDisplay findDeviceBy(String search,int par) {
        if (search.equals("")) {
            return null;
        }
        DeviceDisplay dd = null;
        try {
            boolean found = false;
            int i = 0;

            while (i < displayAdapter.getCount()) {
                dd = displayAdapter.getItem(i);
                if (par == 0) {
                    if (dd.title.equals(search)) {
                        found = true;
                        break;
                    }

                }
                if (par == 1) {
                    if (dd.device.getId().equals(search)) {
                        found = true;
                        break;
                    }

                }
               if (par == 2) {
                   if (dd.id.equals(search)) {
                       found = true;
                       break;
                   }

               }
                if (par == 3) {
                    if (dd.device.getIpAddress().equals(search)) {
                        found = true;
                        break;
                    }

                }
                i++;

            }

            if (found) {
                return dd;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {

        }
        return null;
    }
    @Override
    protected void onDestroy() {
        // Each cleanup step below has its own try block, so a failure in one does not skip the
        // rest.
        super.onDestroy();
         if (aq2 != null){
             aq2.dismiss();
         }
        flushCookies();
        if (analytics != null) {
            analytics.trackPageView("/CastieClose");
        }
        try {
            // Pending position and playlist-status runnables are removed before the WebView is
            // destroyed, so none run against a torn-down activity.
            if (posHandler != null) {
                posHandler.removeCallbacks(posRunnable);
            }
            if (pslHandler != null) {
                pslHandler.removeCallbacks(pslRunnable);
            }
            if (mediaInfoTimer != null) {
                mediaInfoTimer.cancel();
            }
        }
        catch (Exception e) {

        }
        try {
            if (isDebug){
                Log.i(TAG,"ODmD");}
            // Only unpaid sessions stop playback on the connected device when the activity closes.
            // A welcome screen follows unless an image is showing.
            if (mDevice != null && !isPaid) {
                    mDevice.getMediaControl().stop(null);
                    if (!isImage)
                    {showWelcomeScreen(1);}

            }
        }
        catch (Exception e) { }
           try {
                if (billingLifecycle != null){
                    billingLifecycle.destroy();}
           }
           catch (Exception e) { }
        try {
            CastieNotificationService.cancelAllNow();
        }
        catch (Exception e) { }
        try {
            mScrape.removeAllViews();
            mScrape.destroy();
            // Set to null after destroy so later calls fail inside their own try blocks instead of
            // touching a destroyed WebView.
            mScrape = null;
        }
        catch (Exception e){

        }
        // Runs after trackPageView above, so the close event is recorded before analytics is
        // destroyed.
        if (analytics != null) {
            analytics.destroy();
        }
        Log.i(TAG, "onDestroy()");



    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // All entries share v.getId(), so onContextItemSelected tells them apart only by title.
        // Each title string must stay distinct and match the checks there.
        if (v.equals(wvUrlText)) {
            if (mScrape.getVisibility() == View.GONE) return;
            else {
                menu.setHeaderTitle(getResources().getString(R.string.media_options));
                if (!curWVURL.equals(""))
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_add));

            if (playList != null) {
                if (playList.size() > 0) {
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_play));
                }
            }
                if (!curWVURL.equals("")) {
                    String mime = Utils.getMime(curWVURL);
                if (mime.startsWith("video")){
                try {
                    // Offered only for video MIME types on a device that reports SRT or WebVTT
                    // subtitle support. If mDevice is null, the exception leaves the entry out.
                    if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT") || mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                        menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_sub));}
                }
                catch (Exception e) {}
                }
                }
                if (!curWVURL.equals(""))
                {
                    // Playlist files (.m3u, .m3u8) get no download entry.
                    if (curWVURL.toLowerCase().startsWith("http") && !curWVURL.toLowerCase().contains(".m3u"))
                        menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_download));
                    if (curWVURL.toLowerCase().startsWith("http") && isPaid)
                        menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_fileplay));
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_media));
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_url));
                }
                else {
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_bookmark_url));
                }
             try {
                if (mScrape.canGoForward()) {
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.stGF));
                }
             }
             catch (Exception e) {}
                if (!curWVURL.equals(""))
                    menu.add(0, v.getId(), 0, getResources().getString(R.string.media_options_moreinfo));
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false so the selection is not consumed while the browser view is hidden.
        if (mScrape.getVisibility() == View.GONE) return false;
        if (isDebug) Log.i(TAG, "OCIS: " + item.getItemId());
        if (item.getTitle().equals(getResources().getString(R.string.media_options_add)))
            addToPlaylist();
        if (item.getTitle().equals(getResources().getString(R.string.media_options_play)))
            startPlaylist(0);
        if (item.getTitle().equals(getResources().getString(R.string.media_options_moreinfo)))
        {
            if (isDebug) Log.i(TAG, "PopShowWV");
            showPU = false;
            ImageView rating = (ImageView)findViewById(R.id.rating_iv);
            rating.setVisibility(View.GONE);
            TextView runtimeLabel = (TextView)findViewById(R.id.runtimeLbl);
            TextView runTime = (TextView) findViewById(R.id.runtime);
            runtimeLabel.setVisibility(View.GONE);
            runTime.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.startAnimation(fadeAnimation);
            infoTitle.setText(wvTitle);
            descriptionView.setText(wvDesc);
            // When the scraped title matches the current media title, curImageUrl is shown;
            // otherwise the page's wvArtUrl is shown.
            if (ytTitle.equals(curTitle))
            {
            aq2.id(R.id.imgInfo).progress(R.id.pbar).image(curImageUrl, true, true, 128,
                    R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0f);}
            else
            {
                aq2.id(R.id.imgInfo).progress(R.id.pbar).image(wvArtUrl, true, true, 128,
                        R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0f);
            }

        }
        if (item.getTitle().equals(getResources().getString(R.string.media_options_sub)))
        {

            MediaObject mo = new MediaObject(curWVURL,false,false,false,7);
            mo.setCoverLocation(curAWUrl);
            mo.setDesc(wvDesc);
            mo.setTitle(wvTitle);
            OnSubtitleSearch(mo);

            }

        if (item.getTitle().equals(getResources().getString(R.string.media_options_download))) {
            if (mayDL){
                if (curWVURL.contains("googlevideo.com") || curWVURL.contains("youtube.com")) {
                    showPopup(getResources().getString(R.string.pbYTNA), getResources().getString(R.string.pbYTNAD), "");
                }
                else {
            runDownloadTask(curWVURL,wvTitle);
                }
            }
            else{
                // ucreward counts unpaid download attempts. Every fifth attempt (5, 10, ...)
                // offers the reward popup, unless the last popup action was already "watchad".
                // Other attempts show the upgrade popup instead.
                if (++ucreward % 5 == 0 && !lastPUAction.equals("watchad")) {
                    if (ucreward % 5 == 0) {
                        if (isDebug) Log.i(TAG, "SDLR");isdlReward = true;
                        showPopup(getResources().getString(R.string.pbReward), getResources().getString(R.string.pbRewardDL), "watchad");}
                } else
                {showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");}
            }
        }
        if (item.getTitle().equals(getResources().getString(R.string.media_options_fileplay)))
        {
            if (isPaid) {
                try {Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mime = Utils.getMime(curWVURL);
                    if (mime.contains("video/"))
                        intent.setDataAndType(Uri.parse(curWVURL), "video/");
                    else if (mime.contains("audio/"))
                        intent.setDataAndType(Uri.parse(curWVURL), "audio/");
                    this.startActivity(intent);
                } catch (Exception e) { }
            }
            else {showPopup(getResources().getString(R.string.pbPremium),getResources().getString(R.string.pbDownload),"upgrade");}
        }
       if (item.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url)) || item.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_media)))
       {
           // Title fallback order: existing wvTitle, then the page title, then the host of
           // curWVURL or of the page URL, then "Unknown" if URL parsing fails. Double quotes are
           // always stripped.
           String title = mScrape.getTitle();

           if (title == null) {title = "";}
           if (wvTitle == null) {wvTitle = "";}
           if (wvTitle.equals("") && !title.equals("")) {wvTitle = title.replace("\"", "");}
           else if (wvTitle.equals("") && title.equals("")) {
               try{

                   if (!curWVURL.equals(""))
                   {wvTitle = new URL(curWVURL).getHost();}
                   else
                   {wvTitle = new URL(mScrape.getUrl()).getHost();}
               }
               catch (Exception e){wvTitle ="Unknown";}
            }
           try{wvTitle = wvTitle.replace("\"","");}
           catch (Exception e) {wvTitle ="Unknown";}
           boolean r = false;
           boolean q = false;
           // The media entry bookmarks curWVURL; the URL entry bookmarks the page address from
           // mScrape.getUrl().
           if (!item.getTitle().toString().equals(getResources().getString(R.string.media_options_bookmark_url)))
           {CastieBookmark bookmark= new CastieBookmark(wvTitle, curWVURL,curAWUrl,new Date().toLocaleString());
               // allowNextBM grants one bookmark to a free user and is cleared as soon as it is
               // used.
               if (isPaid || allowNextBM) {
                   allowNextBM = false;
                   r = BookmarkUtil.addBookMark(bookmark);
                   q = false;
               } else {r = false; q = true;}}
           else
           {CastieBookmark bookmark= new CastieBookmark(wvTitle, mScrape.getUrl(),curAWUrl,new Date().toLocaleString());

               if (isPaid || allowNextBM) {
                   allowNextBM = false;
                   r = BookmarkUtil.addBookMark(bookmark);
                   q = false;
               } else {r = false; q = true;} }
           // r true means the bookmark was added. q true means it was blocked because the user is
           // not paid and has no pending allowance. Both false means addBookMark refused it.
           lastToast = "";
           if (r) {  showToast(getResources().getString(R.string.stBA), Toast.LENGTH_SHORT); }
           else if (!q) {showToast(getResources().getString(R.string.stBE), Toast.LENGTH_SHORT);}
           else {
               // ucreward is not incremented by bookmarking, so it only changes through download
               // attempts. With ucreward at 0, 3 or 6 the reward offer appears; at 1 or 4 the
               // upgrade popup appears.
               if (ucreward % 3 == 0 && !lastPUAction.equals("watchad")) {
                   if (ucreward % 3 == 0) {showBmReward();}
               } else {showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbBookmark), "upgrade");}

           }
              }
            if (item.getTitle().equals(getResources().getString(R.string.stGF))){
             try {mScrape.goForward();} catch (Exception e) {}}
        return true;
         }


         /**
          * Bookmarks a bare URL, using it as its own title with no cover image. Null or empty
          * input does nothing. Gating matches the context-menu bookmark, but a blocked free user
          * gets a long toast instead of a popup.
          */
         public void doBookmark(String url)
         {
             if (url == null || url.equals("")) return;
             CastieBookmark bookmark= new CastieBookmark(url, url,"",new Date().toLocaleString());
             boolean r = false;
             boolean q = false;
             if (isPaid || allowNextBM) {
                 allowNextBM = false;
                 r = BookmarkUtil.addBookMark(bookmark);
                 q = false;
             }
             else {
                 r = false;
                 q = true;
             }
             lastToast = "";
             if (r) {showToast(getResources().getString(R.string.stBA), Toast.LENGTH_SHORT); }
             else if (!q) showToast(getResources().getString(R.string.stBE), Toast.LENGTH_SHORT);
             else {
                 if (ucreward % 3 == 0 && !lastPUAction.equals("watchad")) {
                     if (ucreward % 3 == 0) showBmReward();
                 } else
                     {
                         // The toast uses the popup text with its blank-line break turned into
                         // spaces.
                         showToast(getResources().getString(R.string.pbBookmark).replace("\n\n", "  "), Toast.LENGTH_LONG);
                     }
             }




         }


        /**
         * A media object becomes a playlist item with its URL as both item and playlist URL. A URL
         * already present under either field is reported and not added again.
         */
        public void addToPlaylist(MediaObject mo)
    {
        Log.i(TAG,"tit: "+mo.getTitle());
        Log.i(TAG,"art: "+mo.getCoverLocation());
        Log.i(TAG,"url: "+mo.getItemURL());
        lastToast = "";
        if (!inPlaylist(mo.getItemURL())) {
        PlaylistItem pli = new PlaylistItem(mo.getTitle(), mo.getDesc(), mo.getItemURL(), mo.getItemURL(), mo.getCoverLocation(), Utils.getMime(mo.getItemURL()));
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);}
        else {
            showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);

        }
        }
    /**
     * Adds the page's detected media only when wvVideoFound is set; otherwise a "nothing to add"
     * toast is shown.
     */
    public void addToPlaylist()
    {
        lastToast = "";
        if (wvVideoFound)
        {
            if(!inPlaylist(curWVURL)){
            PlaylistItem pli = new PlaylistItem(wvTitle,wvDesc,curWVURL,curWVURL,wvArtUrl, Utils.getMime(curWVURL));
        playList.add(pli);
        showToast(getResources().getString(R.string.stPLIA), Toast.LENGTH_SHORT);
        }
            else {
                showToast(getResources().getString(R.string.stPLAA), Toast.LENGTH_SHORT);

            }
        }
        else {showToast(getResources().getString(R.string.stNTA), Toast.LENGTH_SHORT);
        }
    }
    /**
     * Matches either URL field, so an entry counts as present whichever of its two URLs is passed.
     */
    public boolean inPlaylist(String st){
        for (PlaylistItem pli : playList)
        {
            if (pli.getItemUrl().equals(st) || pli.getPlaylistUrl().equals(st)) return true;
        }
        return false;
    }
    /**
     * Returns -1 when the list is null, to tell it apart from an empty list (0).
     */
    public static int getPlaylistSize() {
        if (playList == null) return -1;
        else {return playList.size();}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu;
       getMenuInflater().inflate(R.menu.main, menu);
        try{
            optionsMenu.findItem(R.id.action_frag).setVisible(false);
            optionsMenu.findItem(R.id.action_volm).setVisible(false);
            optionsMenu.findItem(R.id.action_refresh).setVisible(false);
            optionsMenu.findItem(R.id.action_home).setVisible(false);
            optionsMenu.findItem(R.id.action_eurl).setVisible(false);
            if (userRated)  optionsMenu.findItem(R.id.action_rate).setVisible(false);
            // Mirroring is hidden below API 21, and also while a mirror session is already
            // engaged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) optionsMenu.findItem(R.id.action_mirror).setVisible(false);
        if (isMirrorEngaged) {optionsMenu.findItem(R.id.action_mirror).setVisible(false);}}
            catch (Exception e) {e.printStackTrace();}
       // Full screen is used in every variant except the Xbox one.
       if (isXboxCastie){setFullscreen(false);}else{setFullscreen(true);}
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
              if (isDebug && item != null) {
              Log.i(TAG, "ItemS: " + item.getItemId());
        }

        try {

        switch (item.getItemId()) {
        // Ids 6 and 1 both open the wizard.
        case 6:
        case 1:
            this.startActivity(new Intent(this, SambaWizard.class));
            break;
        case 2:
            this.startActivity(new Intent(this, SambaConfig.class));
            break;
        case 4:
            this.startActivity(new Intent(this, Help.class));
            break;

        case android.R.id.home:
            if (isTablet) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            break;

        case R.id.action_settings: {
           this.startActivity(new Intent(this, EditSettings.class));
            break;
        }

        case R.id.action_frag: {
            //MediaFragment
            showHideFragment(true);
            break;
        }

        case R.id.action_eurl: {
            showInput("Web-Browser Url", "", "WB");
            break;
        }

        // On a tablet this case does nothing and falls through to the false return.
        case R.id.action_cq: {
            if (!isTablet) {
                 return true;
            }
             break;
        }


        case R.id.action_dl: {
            this.startActivity(new Intent(this, file_activity.class));
            break;
        }

        case R.id.action_volm: {
            showDeviceOptions();
            break;
        }

        case R.id.action_mirror: {
            castLocalScreen();
            break;
        }

        case R.id.action_bm: {
            Intent bIntent = new Intent(this, CastieBookmarks.class);
           this.startActivity(bIntent);
            break;
        }

        case R.id.action_rate: {
            showPopup(getResources().getString(R.string.pbHow), this.getResources().getString(R.string.pbRateQ),"rateQ");
            break;
        }

        case R.id.action_rescan: {
            rescanDM();
            break;
        }

        case R.id.action_faq: {
            try {
                OnPathChanged("BrowserSupport");
            } catch(Exception e2) {  }
            break;
        }

        case R.id.action_refresh: {
            procOnce=false;
            mScrape.stopLoading();

            isReloading = true;
            safeReload = true;
            String schk = mScrape.getUrl();
            // The app's own pages are rebuilt with a fresh generateCQS() suffix instead of
            // reloaded. "main" is tested before "support", so a URL with both words goes home.
            if (schk.contains("/castie/")) {
                try{
                    // Step back one entry first, so the rebuilt page replaces the current one
                    // rather than stacking on top of it.
                    if (mScrape.canGoBack()) { mScrape.goBackOrForward(-1); }
                 } catch(Exception e3a) { }
                if (schk.contains("main")) {
                    doLoadUrl(getWebHome());
                } else {
                    if (schk.contains("support")) {
                        doLoadUrl("http://webhome.example/castie/support.html" + generateCQS());
                    } else {
                        doLoadUrl("http://webhome.example/castie/featured.html" + generateCQS());
                    }
                }
            } else {
                mScrape.reload();
            }

            break;
        }
        case R.id.action_home: {
            boolean fwNull = true;
            int ii = -1;
            try{
                // Walk back until the history ends: ii keeps decreasing while that step exists,
                // then ii++ restores the last valid step. For example, with three earlier pages,
                // -1, -2 and -3 succeed, -4 fails, and ii becomes -3, the first entry. With no
                // back history, -1 fails, ii becomes 0 and the page stays put.
                while (fwNull) {
                    if (mScrape.canGoBackOrForward(ii))
                        ii--;
                    else {
                        ii++;
                        mScrape.goBackOrForward(ii);
                        fwNull = false;
                    }
                }
                // Clear the history only after jumping to its first entry, so Back cannot return
                // to pages visited before Home.
                mScrape.stopLoading();
                mScrape.clearHistory();
            } catch (Exception e) {            }

            try {
                // Blank the current document before the home load, so the old page is not left
                // showing while the new one loads.
                mScrape.loadUrl("javascript:document.open();document.close();");
           } catch (Exception e) {            }
            doLoadUrl(this.getWebHome());
            break;
        }
        } //end switch
        }catch(Exception e){ if(isDebug){e.printStackTrace();}}
        // Every handled item, and the exception path, returns false. The only true result is
        // action_cq on a phone.
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
        String w1 = Integer.toString(newConfig.screenWidthDp);

        if (isTablet) {
            if (isDebug) {
                Log.i(TAG, "ITNC " + w1 + "dp");
            }
         } else {
            if (isDebug) {
                Log.i(TAG, "ITNCIP " + w1 + "dp");
            }
        }

        if (isDebug) {
            Log.i(TAG, "Screen mode: " + getOrientation());
        }

        // Only screens that are not extra-large get their layout adjusted here.
        if (!isXLargeScreen(getApplicationContext())) {
            if (isDebug){Log.i(TAG,"setting phone");}
            doUIConfigChange(newConfig.screenWidthDp);
        }


    }

    public void setupDeviceListeners () {
        runOnUiThread(new Runnable () {
            @Override
            public final void run() {

            } });
    }

//private data members
    private int tickCount = 0;

    public void setupVolumeListener () {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
            try {
                //fetch the current volume
                if (mDevice.hasCapability("VolumeControl.Set")) {
                    // The volume is requested only when the device reports VolumeControl.Set.
                    mDevice.getCapability(VolumeControl.class).getVolumeControl().getVolume(volGL);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            }
        });
    }


    public void connectEnded(final ConnectableDevice device) {
          try {
            // resetDeviceDisplay below runs even if dismissing or removing the listener throws.
            if (pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }

            if (pairingCodeDialog.isShowing()) {
                pairingCodeDialog.dismiss();
            }

            if (mDevice != null) {
                mDevice.removeListener(deviceListener);
            }
        } catch (Exception e) {e.printStackTrace();}

        resetDeviceDisplay();
    }

   public void connectFailed(ConnectableDevice device) {
        try {

            if (isDebug){Log.i(TAG, "CFailed: "+device.getFriendlyName());}
            if (mDevice != null) { tdmDevice(true, true, true); }

        } catch(Exception e){e.printStackTrace();}
        resetDeviceDisplay();
    }

    /**
     * The flags act independently, and nothing happens when mDevice is null. Disconnect runs even
     * if unsubscribing or removing listeners throws, because the inner catch sits before it. Any
     * error after that is dropped silently.
     */
    public void tdmDevice(boolean removeListens, boolean setnull,boolean killplayst ) {
        try {
            if (mDevice != null) {
                if (removeListens) {
                    try {

                        for (DeviceService ds : mDevice.getServices()) {
                            if (ds.getServiceDescription().getServiceID().equals("DLNA")) {
                                 ds.unsubscribe(null);
                            }
                        }

                        for (ConnectableDeviceListener l : mDevice.getListeners()) {
                            mDevice.removeListener(l);
                         }

                    } catch (Exception e3) {
                        if (e3.getMessage() != null) { Log.i(TAG, "TD Err: " + e3.getMessage()); }
                        }
                    mDevice.disconnect();
                }

                // Cleared only after disconnect, since disconnect needs the reference.
                if (setnull)     { mDevice = null; }

                if (killplayst) {
                    // ssPSL is a separate field, so the play-state listener is detached even when
                    // setnull already cleared mDevice.
                    if (ssPSL != null) {
                        ssPSL.removeListener(psl);
                    }
                }
            }
        } catch(Exception e1){}
    }


    public void resetDeviceDisplay() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                showDeviceHelp();
                Log.i(TAG, "RDDisplay");

                // Read curDevice before it is cleared below. A companion entry whose address
                // carries ".CC" is reconnected to the device found by the address without that
                // suffix.
                if (curDevice.contains(": " + CDash)) {
                    if (mDevice != null && mDevice.getIpAddress() != null && mDevice.getIpAddress().contains(".CC")) {
                        String tipg = mDevice.getIpAddress().replace(".CC", "");
                        DeviceDisplay ddtemp = findDeviceBy(tipg, 3);
                        if (ddtemp != null) {
                            //try a new connection
                            if (isDebug) {
                                Log.i(TAG, "attempting auto RC of companion holder default...");
                            }
                            doReconnect(ddtemp.device, true);
                         }
                    }
                }
                curDevice = "";
                String selecttemp = getResources().getString(R.string.selectdevice);

                if (isTablet) {
                    selecttemp = getResources().getString(R.string.selectdevicet);
                }

                deviceselect.setText(selecttemp);

            } });
    }


    public void showDeviceHelp() {
        DeviceDisplay helpid = findDeviceBy("helpid", 2); //should be null unless done already

        // The placeholder is added only when the adapter is empty. It gets a LIST entry in the
        // same "title:::id" form, so remDeviceHelp can remove it later.
        if (displayAdapter.getCount() == 0) {
            helpid = null;
        }

        try {
            if ((helpid == null) && (displayAdapter.getCount() <= 0)) {
                helpid = new DeviceDisplay("No devices detected yet.", "helpid");
                helpid.id = "helpid";
                displayAdapter.add(helpid);
                //add to LIST item && title is all that matters here.
                HashMap<String, String> mHM = new HashMap<String, String>();
                mHM.put("title", "No devices detected yet." + ":::" + "helpid");
                mHM.put("icon", "9");
                LIST.add(mHM);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            if (isDebug) {
                e.printStackTrace();
            }
        }
    }

    public void remDeviceHelp() {
        runOnUiThread(new Runnable () {
            @Override
            public final void run() {
        try {
            DeviceDisplay helpid = findDeviceBy("helpid", 2); //should be null unless done already

            if (helpid == null) {
                return;
            } else {
                 if (isDebug) {
                    Log.i(TAG, "RDH");
                }

                // Remove from the adapter only when it holds entries, but always try LIST.
                if (displayAdapter.getCount() > 0) {
                    displayAdapter.remove(helpid);
                }
                removeFromLIST(helpid);
                adapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            Log.i(TAG, e.getMessage());
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    public void checkRemDevice() {
        runOnUiThread(new Runnable () {
            @Override
            public final void run() {
                try {
                    if (mDiscoveryManager != null) {
                        allDevices = mDiscoveryManager.getAllDevices();
                        List<DeviceDisplay> dlist = new ArrayList<DeviceDisplay>();
                        // Entries are split on ":::", with the id in the second part. The
                        // placeholder entry is skipped.
                        for (int ii = 0; ii < LIST.size(); ii++) {
                            String tslice = LIST.get(ii).get("title");
                            String strs[] = tslice.split(":::");
                            if (strs != null && strs.length > 0 && !strs[1].equals("helpid")) {
                                ConnectableDevice cd = deviceMatcher(2, strs[1]);
                                if (cd == null) {
                                    DeviceDisplay dd = findDeviceBy(strs[1], 2);

                                    if (dd != null) {
                                        dlist.add(dd);
                                    }
                                }
                            }
                        }
                        // Stale entries are collected first and removed afterwards, so LIST is not
                        // shrunk while being indexed.
                        if (dlist.size() > 0) {
                            for (DeviceDisplay dnv : dlist) {
                                displayAdapter.remove(dnv);
                                removeFromLIST(dnv);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                } catch (Exception er) {
                    if (isDebug) {
                        er.printStackTrace();
                    }
                    Log.i(TAG, "REX: " + er.getMessage());
                }
            } });
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
        if (isDebug) {
            Log.i(TAG, device.getFriendlyName() + " added..." + device.getId());
        }

        // dialFlag ends true only when every service is DIAL. For example, DIAL plus DLNA gives
        // false, and DIAL alone gives true. A device with no services gives false.
        Boolean dialOnly = false;
        Boolean nonDialFound = false; //dial is always found...
        for (DeviceService service : device.getServices()) {
            if (service.getServiceName().equals("DIAL")) {
                dialOnly = true;
             } else {
                //There's another service so give preference to that over "Dial".
                nonDialFound = true;
            }
        }

        if (nonDialFound) { //we found a non-Dial one, this overrides!
            dialOnly = false;
        }

        if (isDebug && dialOnly) {
            Log.i(TAG, device.getFriendlyName() + " Dial Only...");

        }

        final Boolean dialFlag = dialOnly;

        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DeviceDisplay dp = new DeviceDisplay(device);
                String deviceName = dp.device.getFriendlyName();
                String serviceNames = dp.device.getConnectedServiceNames();
                String mut = dp.device.getModelName() + " " + serviceNames;

                String did = dp.device.getId();

                // Runs before the new entry is added, so it cannot remove the entry built here.
                removeOld(device);

                HashMap<String, String> mHM = new HashMap<String, String>();
                String imn = getListIcon(deviceName, mut);
                displayAdapter.add(dp);
                // LIST titles always use "name:::id". removeFromLIST and checkRemDevice split or
                // match on that exact form.
                mHM.put("title", deviceName + ":::" + dp.id);
                mHM.put("icon", imn);
                LIST.add(mHM);
                adapter.notifyDataSetChanged();

                //auto reconnect to the last device if possible....
                 Log.i(TAG, "LDID: " + lastDID);
                // Reconnect only to the last device id, and never to a DIAL-only one. The 500 ms
                // delay lets the list update finish first.
                if (autoRestart && lastDID.equals(did) && !dialFlag) {
                    Log.i(TAG, "ARRC");
                    pslHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            doReconnect(device, false);
                        }
                    }, 500);
                }
                if (deviceName.startsWith(CDash)) {
                    Log.i(TAG, "CD..." + String.valueOf(dialFlag) + " " + autoSelectXbox + " " + autoSelectFName);
                } else {
                    Log.i(TAG, "!CD..." + String.valueOf(dialFlag) + " " + autoSelectXbox);
                }

                // Only "Castie-" names qualify. The prefix is stripped and compared with
                // autoSelectFName 1500 ms later, so the static flags are read at that moment, not
                // at discovery.
                if ( !dialFlag && deviceName.startsWith(CDash)) {
                    pslHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                    String temp2 = deviceName.replace(CDash, "");
                    if (autoSelectXbox && autoSelectFName.equals(temp2)) {
                        Log.i(TAG, "autoSelecting...");
                        // Clear the request before connecting, so a later discovery of the same
                        // name does not auto-select again.
                        autoSelectXbox = false;
                        autoSelectFName = "";

                            doReconnect(device, true);
                            dialogShow(false);
                        } } }, 1500);}

                remDeviceHelp();
                // A second refresh 700 ms later repaints the list after the delayed tasks above.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        adapter.notifyDataSetChanged();
                  } }, 700);
            }});


    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, final ConnectableDevice device) {
        if (isDebug) {
            Log.i(TAG, device.getFriendlyName() + " updated...");
        }

        Boolean dialOnly = false;
        Boolean nonDialFound = false; //dial is always found...

        for (DeviceService service : device.getServices()) {
            if (service.getServiceName().equals("DIAL")) {
                dialOnly = true;
            } else {
                //There's another service so give preference to that over "Dial".
                nonDialFound = true;
            }
        }
        if (nonDialFound) { //we found a non-Dial one, this overrides!
            dialOnly = false;
        }

        final Boolean dialFlag = dialOnly;

        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DeviceDisplay dp = new DeviceDisplay(device);

                String did = dp.device.getId();

               updateLISTIcon(dp);
                // Unlike onDeviceAdded, an update reconnects at once, with no delay.
                if (autoRestart && lastDID.equals(did) && !dialFlag) {
                    doReconnect(device, false);
                }

            }
        });

    }

    @Override
    public void onDeviceRemoved(final DiscoveryManager manager, final ConnectableDevice device) {

        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
        try {
            // If the device is not in the display list, a new DeviceDisplay is built, so the
            // remove calls below still get an object. LIST removal matches by title and id.
            DeviceDisplay dd = findDeviceBy(device.getId(), 1);
            if (dd == null) {
                dd = new DeviceDisplay(device);
            }
            // Searched by the friendly name without the "Castie-" prefix. When found, it is
            // reconnected 750 ms later, but only if its model name contains "xbox" in any case.
            DeviceDisplay dup = findDeviceBy(device.getFriendlyName().replace(CDash, ""), 0);

            String olid = dd.title + ":::" + dd.id + "\r\n";

            displayAdapter.remove(dd);

            removeFromLIST(dd);
            adapter.notifyDataSetChanged();
            showDeviceHelp();
            checkRemDevice(); //based on removal of device

            //drops the current device if it was removed while not playing
            if (mDevice != null && mDevice.getId().equals(device.getId()) && !isPlaying) {
                tdmDevice(true, true, true);
                resetDeviceDisplay();
            } else {
                //removed connected device
                if (curDevice.contains(device.getFriendlyName())) {
                    if (curDID.equals(device.getId())) {
                        if (!isPlaying || curDur == 0) {
                            resetDeviceDisplay();
                        }
                    }
                }
            }
            if (dup != null) {
                final ConnectableDevice xb = dup.device;

                      delayHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (xb.getModelName() != null && xb.getModelName().toLowerCase().contains("xbox")) {
                                    doReconnect(xb, true);
                                }
                            }
                        }, 750);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

            }
        });
    }

    public void removeFromLIST(DeviceDisplay dd) {
        try {
            // now remove from LIST
            int found = -1;
            // Only the first entry with a matching title is removed.
            for (int ii = 0; ii < LIST.size(); ii++) {
                String tslice = LIST.get(ii).get("title");
                if (tslice.equals(dd.title + ":::" + dd.id)) {
                    found = ii;   break;
                }
            }
            if (found != -1) {
                LIST.remove(found);
            }
        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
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

    /**
     * Compares pixel width with height. A square display counts as landscape.
     */
    private int getOrientation() {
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
                            tickCount++;

                            if (tickCount % 5 == 0) {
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
                                        localTime = localTime.substring(0, localTime.length() - 1);
                                        hs = false;
                                    } else if (xhs) {
                                        localTime = localTime + " ";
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
	private int nextCacheCount = 0;

	/**
	 * Runs on the UI thread. The literal result "null" releases the locks and restarts the media
	 * info timer without resetting any state. Any other value resets playback state. "upgrade"
	 * stops playback, "End" moves to the next step, "" ends silently, and anything else shows a
	 * failure toast.
	 */
	public void cancelMediaInfo(final String result){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (isDebug) Log.i(TAG, "Canceling MIT: " + result);

                try {
                    if (wl != null) {
                        wl.release();
                    }
                    if (isDebug) Log.i(TAG, "L1: O");
                    if (wifil != null) {
                        wifil.release();
                    }

                            if (isDebug) Log.i(TAG, "Locks open");
                        }catch (Exception e){

                        }

				try{mediaInfoTimer.cancel();}catch (Exception ee){}

				// result must not be null, because equals is called on it directly.
				if (result.equals("null")) {
					if (isDebug) Log.i(TAG, "Retrying MIT");
					runMediaInfoTimer();
				} else {

					isPlaying = false;
					isPaused = false;
					isStopped = false;
					curTime = 0;
					curDur = 0;
					curDurM = 0;
					curD = 0;
					lastcurTime = 0;
					curSeek = 0;

					// upgradeCancel later suppresses both the position retry and the failure
					// toast. Clearing lastToast lets the limit toast show even if it repeats the
					// previous message.
					if (result.equals("upgrade")) {
						pblHandled = true;
						upgradeCancel = true;
						lastToast = "";
						doStop();
						// The "%s" placeholder takes pblLimit, so with the default "30" the
						// message reads with 30 in place of %s.
						showToast(getResources().getString(R.string.stPBL).replace("%s", pblLimit), Toast.LENGTH_LONG);
						if (analytics != null)
							analytics.trackPageView("/PlaybackLimit");
					}


					// tryPos suppresses the delayed position retry once, then is cleared below.
					if (!tryPos && !upgradeCancel){
						if (isDebug) Log.i(TAG, "Trying tPosOnCancel");
						// Runs posRunnable after 6000 ms, which is 6 seconds.
						posHandler.postDelayed(posRunnable, 6000);

					}
					tryPos = false;

					txtCur.setText("00:00:00");
					txtMax.setText("00:00:00");
					seekTrack = false;
					sb.setProgress(0);

					// Playlists and repeat-all keep the controls visible for the next item.
					if (!isPlaylist && !repeatAll) {
						playbackLayout.setVisibility(View.GONE);
						listview.setPadding(0, 0, 0, 0);
						fragLayout.setPadding(0, 0, 0, 0);
					}
					if (result.equals("End")) {

						// Replays lastMI, which must be non-null here. An empty subtitle URL is
						// passed when the media has no subtitle.
						if (repeatAll && !doStopNow){
							SubtitleInfo mSI = lastMI.getSubtitleInfo();

							if (mSI != null) {
								playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), mSI.getUrl());
							} else {
								playContent(lastMI.getUrl(), mDevice, lastMI.getTitle(), lastMI.getDescription(), lastMI.getArtUrl(), "");
							}

							if (isDebug) Log.i(TAG, "Attempting replay..." + lastMI.getTitle());
						}

						// repeatAll has already replayed above, so the playlist only advances to
						// plPos + 1 without it. While isFFRW is set, the playlist is not advanced
						// and the end visuals run instead.
						if (isPlaylist && !isFFRW) {
							if (!repeatAll) {
								startPlaylist(plPos + 1);
							}
						} else {
							// 600000 ms is 10 minutes since lastIShow.
							if (!doStopNow && System.currentTimeMillis() - lastIShow > 600000)
								triggerInter();

							endPlaybackVisuals();
						}
					} else if (!result.equals("") && !upgradeCancel) {
						showToast("Playback failed for: " + curDevice + "\r\nServer not responding.", Toast.LENGTH_LONG);
					}

					runningCancel = false;
				}
			}
		});

	}

	// Cleanup Cache
	public void tidyUpIfNeeded() {
		try {
			if (isDebug) Log.i(TAG, "Cache cleanup...");
			AQUtility.cleanCacheAsync(this, 5 * 60 * 1000, 5 * 60 * 1000);
		}catch (Exception ee){ee.printStackTrace();}
	}



	@Override
	public void onLowMemory(){
		if (isDebug) Log.i(TAG, "OLM Proc");
		BitmapAjaxCallback.clearCache();

		mScrape.freeMemory();

	}

	public void showToast(String toastString, int toastLength){
		// A toast is skipped when the last shown text ends with the new text, so a suffix of the
		// previous message is also suppressed. lastToast is only updated if sending does not
		// throw.
		if (!lastToast.endsWith(toastString)) {
			try {
				Utils.sendToast(this,toastString,toastLength);
				lastToast = toastString;
			}catch (Exception ee){}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (isDebug) Log.i(TAG, "BS: " + backKeyNeeded);

		boolean cGB;
		try {
			cGB = mScrape.canGoBack();
		}catch (Exception ee){cGB = false;}

		// While the web view is visible and has history, Back navigates it and takes priority over
		// folder and exit handling.
		if ((mScrape.getVisibility() == View.VISIBLE) && (keyCode == KeyEvent.KEYCODE_BACK) && cGB) {
			mScrape.stopLoading();
			// With more than one recorded redirect, this steps back over all of them plus one
			// more. For example, a count of 3 goes back 4 entries in total.
			if (mRedirectCount > 1){
				if (isDebug) Log.i(TAG, "GB: " + mRedirectCount);
				mScrape.goBackOrForward(-mRedirectCount);
				mScrape.goBack();
				mRedirectCount = 0;
			}else{
				mRedirectCount = 0;
				mScrape.goBack();
			}
			if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")){showHideADS(false);}
			else{showHideADS(true);}
			return true;
		}
		// If the fragment tagged "4" exists, it goes up one folder. Otherwise, when the back stack
		// is empty, it is replaced by a fresh MediaFragment tagged "0" and folder handling stops.
		if (backKeyNeeded && (keyCode == KeyEvent.KEYCODE_BACK)){

			tBrowseMF++;

			// If the MediaFragment is shown, go up one folder level
			MediaFragment f = (MediaFragment) getFragmentManager().findFragmentByTag("4");
			try {
				if (f != null) {
					f.upOneLevel();
				} else {
					if (isDebug) Log.i(TAG, "Not MF: " + getFragmentManager().getBackStackEntryCount());

					if (getFragmentManager().getBackStackEntryCount() == 0) {
						if (isDebug) Log.i(TAG, "Clearing BS");
						getFragmentManager().popBackStackImmediate();
						MediaFragment mediaFragment = MediaFragment.newInstance(null);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.fragmentHolder, mediaFragment, "0");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// commitAllowingStateLoss does not throw if the activity state was already
						// saved.
						ft.commitAllowingStateLoss();

						backKeyNeeded = false;
					}
				}
			}catch (Exception ee){}
			// Analytics fire on every fifth handled Back press.
			if (tBrowseMF % 5 == 0) {
				tBrowseMF = 0;
				try{
					if (analytics != null) analytics.trackPageView("/CastieBrowseMF");
				}catch (Exception ee){}
			}

			cacheCount = nextCacheCount;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// A plain Back never falls through to the default finish; it asks through the exit
			// popup instead.
			showPopup(getResources().getString(R.string.pbEC),getResources().getString(R.string.pbECD),"exit");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    /**
     * The result is the string "true" or "false", not a boolean.
     */
    public String doShare(String urlShare) {
        String doShareC = "true";

        try {
            Intent sIntent = new Intent(Intent.ACTION_SEND);
            sIntent.setType("text/plain");
            sIntent.putExtra(Intent.EXTRA_TEXT, "Your friend is sharing via Castie!\r\n" + "Get the app here: https://play.google.com/apps/amo.castie.xbox.playstation\r\n\r\n" + urlShare);
            startActivity(Intent.createChooser(sIntent, "Castie share via"));
        }catch (Exception dsE){
            doShareC = "false";
        }

        return doShareC;
    }

    public String doShare(File urlShare, String shareType) {
        String doShareC = "true";

        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".provider". The read grant below lets the receiving app open the URI.
            Uri av_uri = FileProvider.getUriForFile(this,getPackageName() + ".provider",urlShare);

            Intent iShare = new Intent(Intent.ACTION_SEND);
            iShare.setType(shareType);
            iShare.putExtra(Intent.EXTRA_STREAM, av_uri);
            iShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            iShare.putExtra(Intent.EXTRA_SUBJECT, "Castie Share");
            iShare.putExtra(Intent.EXTRA_TEXT, "Your friend is sharing via Castie!\r\n" + "Get the app here: https://play.google.com/apps/amo.castie.xbox.playstation\r\n\r\n" + urlShare.getName());
            startActivity(Intent.createChooser(iShare, "Castie share via"));
        }catch (Exception dsE){
            if (isDebug) dsE.printStackTrace();
            doShareC = "false";
        }

        return doShareC;
    }

    /**
     * Overwrites any file at newPath and copies the whole file through channels. Returns false on
     * any exception or a short copy. If opening fails, the null stream makes close throw, and that
     * is swallowed along with close errors.
     */
    public boolean copyFile(File oldFile, String newPath) {
        if (isDebug) Log.i(TAG, "Copying: " + newPath);
        boolean results = true;

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel;
        FileChannel outChannel;

        try {
            inStream = new FileInputStream(oldFile);
            outStream = new FileOutputStream(newPath);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            // transferTo may move fewer bytes than asked, so it is called until the whole file is
            // copied; a call that moves nothing leaves the copy short, and that is a failure.
            long size = inChannel.size(), pos = 0, n;
            while (pos < size && (n = inChannel.transferTo(pos, size - pos, outChannel)) > 0)
                pos += n;
            results = pos == size;
            if (isDebug) Log.i(TAG, "Copied: " + newPath);
        }catch (Exception ce){
            results = false;
        }finally {
            try {
                inStream.close();
                outStream.close();
            }catch (Exception ee){}
        }

        return results;
    }


    /**
     * Pops one back stack entry, then installs a fresh MediaFragment under tag "4", which Back
     * handling and showHideFragment look up.
     */
    public void loadMediaFragment(){
		if (getFragmentManager().getBackStackEntryCount() > 0){
			getFragmentManager().popBackStackImmediate();
		}

		MediaFragment mediaFragment = MediaFragment.newInstance(null);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragmentHolder, mediaFragment, "4");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Unlike the Back path, commit throws if called after the activity state is saved.
		ft.commit();
	}

	/**
	 * Toggles between the media fragment and the web view. Web-only menu items follow the web
	 * view's visibility. optionsMenu must already exist. Any exception is swallowed, and then the
	 * transaction is never committed.
	 */
	public void showHideFragment(boolean doShow){

		try {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			MediaFragment newFragment = (MediaFragment) getFragmentManager().findFragmentByTag("4");


			if (doShow){

				ft.show(newFragment);

				if (mScrape.getVisibility() == View.VISIBLE){
					mScrape.setVisibility(View.GONE);
					wvRelLayout.setVisibility(View.GONE);
					try {
						mScrape.onPause();
						// pauseTimers pauses JavaScript timers for every WebView in the process,
						// not only this one.
						mScrape.pauseTimers();
					}catch (Exception ve){
						if (isDebug) ve.printStackTrace();
					}
					showHideADS(true);
					optionsMenu.findItem(R.id.action_frag).setVisible(false);
					optionsMenu.findItem(R.id.action_refresh).setVisible(false);
					optionsMenu.findItem(R.id.action_home).setVisible(false);
					optionsMenu.findItem(R.id.action_eurl).setVisible(false);
					getSupportActionBar().setDisplayShowTitleEnabled(true);
				}

			}else{

				ft.hide(newFragment);
				mScrape.setVisibility(View.VISIBLE);
				wvRelLayout.setVisibility(View.VISIBLE);
				if (mScrape.getOriginalUrl() != null && mScrape.getOriginalUrl().contains("youtube.com")){showHideADS(false);}
				try {
					mScrape.onResume();
					mScrape.resumeTimers();
				}catch (Exception ve){
					if (isDebug) ve.printStackTrace();
				}
				optionsMenu.findItem(R.id.action_frag).setVisible(true);
				optionsMenu.findItem(R.id.action_refresh).setVisible(true);
				optionsMenu.findItem(R.id.action_home).setVisible(true);
				optionsMenu.findItem(R.id.action_eurl).setVisible(true);
				// The title is hidden only on phones, leaving room for the web menu items.
				if (!isTablet)getSupportActionBar().setDisplayShowTitleEnabled(false);

			}

			ft.commit();
		}catch (Exception se){
			if (isDebug) se.printStackTrace();
		}

	}

    public void addFV() {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.playback_ll, null, false);
        if (isDebug) Log.i(TAG, "Added LV");
    }

    public void removeFV() {
		try {
			if (isDebug) Log.i(TAG, "Removed LV");
		}catch (Exception e){
			if (isDebug) Log.i(TAG, e.getMessage());
		}
    }

	/**
	 * Only builds the two dialogs; showing them happens elsewhere.
	 */
	public void setupPairing(){

		pairingAlertDialog = new AlertDialog.Builder(CastieGUI.this)
				.setTitle("Pairing with Device")
				.setMessage("Please confirm the connection on your device.")
				.setPositiveButton("OK", null)
				.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		final InputMethodManager keyManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		pairingCodeDialog = new AlertDialog.Builder(CastieGUI.this)
				.setTitle("Enter Pairing Code on Device")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mDevice != null) {
							// The code is trimmed and is ignored entirely when no device is
							// connected.
							String value = input.getText().toString().trim();
							mDevice.sendPairingKey(value);

							try {
								keyManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
							}catch (Exception e){
								if (isDebug) e.printStackTrace();
							}
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						keyManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				})
				.create();

	}



	public void showPlaybackControls(boolean showPlaybackUX, String mediaMessage) {

		if (isDebug) Log.i(TAG, "SPB: " + showPlaybackUX + " : " + isImage + " : " + mediaMessage);

		// Images have no playback position, so pending position and polling callbacks are dropped.
		if (isImage){
			try {
				pslHandler.removeCallbacks(pslRunnable);
				posHandler.removeCallbacks(posRunnable);
			}catch (Exception ex){}
		}

	if (showPlaybackUX){
		try {
			// A null mDevice throws here. The catch skips the rest of this block, but the layout
			// below is still shown.
			if (mDevice.hasCapability("MediaControl.Duration") && !isImage) {

				txtCur.setVisibility(View.VISIBLE);
				txtMax.setVisibility(View.VISIBLE);
				sb.setVisibility(View.VISIBLE);

			} else {

				txtCur.setVisibility(View.GONE);
				txtMax.setVisibility(View.GONE);
				sb.setVisibility(View.GONE);

				if (isImage){
					play.setVisibility(View.GONE);
				}

			}
            dialogShow(false);

				// Playlists, and paths containing the tested marker, turn seek buttons into next
				// and previous.
				if (lastPathURI.contains(".m3u89") || isPlaylist){
					ffBtn.setBackgroundResource(R.drawable.ic_action_next);
					rwdBtn.setBackgroundResource(R.drawable.ic_action_previous);
				}else{
					swapTimeImages();
				}

			if (!isImage) {
				ffBtn.setVisibility(View.VISIBLE);
				rwdBtn.setVisibility(View.VISIBLE);
				play.setVisibility(View.VISIBLE);

			}else if (isImage && isPlaylist){
				ffBtn.setVisibility(View.VISIBLE);
				rwdBtn.setVisibility(View.VISIBLE);
			}

			// Paths containing ".m3u8" show the max time label even when duration is unsupported.
			if (lastPathURI.contains(".m3u8")){
				txtMax.setVisibility(View.VISIBLE);
			}

			if (mDevice.hasCapability("VolumeControl.Set")) {

				optionsMenu.findItem(R.id.action_volm).setVisible(true);
			}

		}catch (Exception x){
			x.printStackTrace();
		}

		playbackLayout.setVisibility(View.VISIBLE);
		play.setBackgroundResource(R.drawable.ic_action_pause);

		// 90dp in pixels, rounded
		dpPadding90 = (int) (getResources().getDisplayMetrics().density * 90.0F + 0.5F);

		int isVis = listview.getVisibility();


		// Both branches apply the same padding, 20 px above the 90dp value.
		if (isTablet && (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)){
			if (isDebug) Log.i(TAG, "Tablet SO2");
			if (wvRelLayout.getVisibility() == View.VISIBLE){
				fragLayout.setPadding(0,0,0,dpPadding90+20);
			}else{
				fragLayout.setPadding(0, 0, 0, dpPadding90+20);
			}
		}else if (isTablet && (getOrientation() == Configuration.ORIENTATION_PORTRAIT)){
			if (isDebug) Log.i(TAG, "Tablet SO1");
			fragLayout.setPadding(0, 0, 0, dpPadding90);
		}else if (isVis == View.VISIBLE){
			fragLayout.setPadding(0,0,0,0);
		}

		if (listview.getVisibility() == View.VISIBLE){
			Log.i(TAG, "Hiding");
			// Setting tYDown to 5000 before hiding the list, matching the other places that hide
			// it.
			tYDown = 5000;
			if (isPortrait){
				swapVisibilityLV(0);
			}else if (isTablet && tabletLV){
				swapVisibilityLV(2);
			}
		}

	}else{
        try {
            // Closing the controls resets retryCount.
            retryCount = 0;

            playbackLayout.setVisibility(View.GONE);

            txtCur.setText("00:00:00");
            txtMax.setText("00:00:00");
            seekTrack = false;

            txtCur.setVisibility(View.VISIBLE);
            txtMax.setVisibility(View.VISIBLE);
            sb.setVisibility(View.VISIBLE);

            optionsMenu.findItem(R.id.action_volm).setVisible(false);

            sb.setProgress(0);


            listview.setPadding(0,0,0,0);

            fragLayout.setPadding(0, 0, 0, 0);

        }catch (Exception vs){
        }
    }

	}
    private int unusedCount = 0;

    AjaxCallback<String> statusCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String result, AjaxStatus status) {
            if (isDebug) Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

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
            userRated = false;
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


                    int durationSeconds = hours + minutes + seconds;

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
                if (lastMI != null && lastMI.getMimeType() != null) isM3u = lastMI.getMimeType().toLowerCase().contains("mpegu");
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






	CapabilityFilter imageCapabilityFilter = new CapabilityFilter(
			new String [] {
					"MediaPlayer.Display.Image"} );
	List<VideoWV> videos = new ArrayList<>();


	/**
	 * Can be called from any thread; the button change is posted to the UI thread.
	 */
	public void togglePlayback(final boolean playing) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (playing) {
						play.setBackgroundResource(R.drawable.ic_action_pause);
					} else {
						play.setBackgroundResource(R.drawable.ic_action_play);
					}
				}
			});
	}


	public void setVolume(final float Volume){

		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					// If mDevice is null or lacks VolumeControl, the exception is caught and only
					// printed.
					mDevice.getCapability(VolumeControl.class).getVolumeControl().setVolume(Volume, volSL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		});
	}

	/** Shows the volume dialog for the selected device, with a button to stop and disconnect it. */
	public void showDeviceOptions() {
		try{

			// Showing a dialog on an activity that is finishing can throw, so it returns early.
			if(isFinishing()){ return;}
			final android.app.Dialog dialog = new android.app.Dialog(this);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout =  inflater.inflate(R.layout.volume, (ViewGroup) findViewById(R.id.volLayout));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
            TextView title= (TextView)layout.findViewById(R.id.txtTitle);
            title.setText(curDevice);
            final TextView volumeText = (TextView) layout.findViewById(R.id.txtVolume);

			final Button ok  =  (Button) layout.findViewById(R.id.btnOk);
			final Button stop = (Button) layout.findViewById(R.id.btnStop);

			final  SeekBar volumeControl = (SeekBar) layout.findViewById(R.id.volSB);
			volumeControl.setMax(100);
			if (isDebug ) Log.i(TAG, "mVol is: "  + mVolume);
			// mVolume is in 0.0 to 1.0; for example 0.35 gives 35 on a seek bar whose maximum is
			// 100.
			int vLevel = (int) (mVolume * 100f);
			if (isDebug ) Log.i(TAG, "mVol is: "  + vLevel);

			volumeControl.setProgress(vLevel);
	
			volumeText.setText("Adjust Volume - currently: " + vLevel + "%");
			dialog.setCancelable(true);
			// Reset before the listener is attached, so the setProgress call above never counts as
			// a user change.
			volChange = false;
			volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int VolL = seekBar.getProgress();

					volumeText.setText("Adjust Volume - currently: " + VolL + "%");
					// Maps 0 to 100 onto 0.0 to 1.0; for example 45 becomes 0.45.
					float newVol = (float) (VolL) / 100;
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Float.toString(newVol) + "%");

					volChange = true;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					volChange = true;
				}
			});

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int VolL = volumeControl.getProgress();
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Integer.toString(VolL) + "%");
					float newVol = (float) (VolL) / 100;
					sVolume = newVol;
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Float.toString(newVol) + "%");
					// sVolume is always stored, but the device is only told when the slider moved
					// in this dialog.
					if (volChange) setVolume(newVol);
					dialog.cancel();
				}

			});

			stop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(mDevice != null){
							if (!isPaid )	{
							// Playback is stopped before disconnecting only when isPaid is false.
							mDevice.getMediaControl().stop(null);    	   	   	   	   	       	
							}

							mDevice.disconnect();
						}
						resetDeviceDisplay();
						showPlaybackControls(false, "10866");    			   
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					dialog.cancel();
				}

			});
			dialog.show();
		}catch(Exception e) { e.printStackTrace();}
	}


	@SuppressLint("ObsoleteSdkInt")
	private boolean checkStoragePermission(){


		try {
			Log.i(TAG, "ORP");

			// Check the SDK version and whether the permission is already granted or not.
			int res;
			// LOLLIPOP and later check READ_EXTERNAL_STORAGE; older versions check
			// WRITE_EXTERNAL_STORAGE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				res =  ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				Log.i(TAG, "RES" + res);
			}	else  {
				Log.i(TAG, "WES0");
				res =  ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			List<String> permissionsNeeded = new ArrayList<String>();

			if (res !=  PackageManager.PERMISSION_GRANTED ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Log.i(TAG, "RES " + res);
					permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				} else {
					Log.i(TAG, "WES " + res);
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				}
			}



			if (!permissionsNeeded.isEmpty()) {
				// Request code 12277 must match the one tested in onRequestPermissionsResult. The
				// result arrives later, so this returns false while the request is pending.
				ActivityCompat.requestPermissions(CastieGUI.this,
						permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
						REQUEST_ID_MULTIPLE_PERMISSIONS);
				return false;
			}


		}catch (Exception e) { }
		// Also reached when an exception is swallowed, so failures report the permission as
		// granted.
		return true;

	}

	private void showPermissionRationale(){
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else builder = new AlertDialog.Builder(this);
		
		String msgMage = getResources().getString(R.string.help_permissions);

		builder.setTitle("Please enable Permission")
		.setIcon(R.drawable.castie_96)
		.setMessage(msgMage)
		.setNegativeButton(getResources().getString(R.string.stIS), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}})
			.setPositiveButton(getResources().getString(R.string.stRT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Set when the rationale cannot be shown and the permission is still denied. A
					// new request would show no system dialog, so the user is sent to the app's
					// settings page.
					if (openAppPSettings){
						try {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",getPackageName(), null));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch(Exception e){ }

					} else checkStoragePermission();
				}

			});  
		AlertDialog alert = builder.create();
		alert.show(); 

	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "ORPR");

		if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
			boolean allGranted = true;
			// An interrupted request delivers empty arrays, which leaves allGranted true and shows
			// nothing.
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) allGranted = false;
			} 
			// Check whether every requested permission has been granted
			if (!allGranted) {
				for (String permission : permissions){

					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
						Log.e(TAG, "SSRPR : " + permission);
						showPermissionRationale();
					} else {
						if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
							Log.e(TAG, "CSP : " + permission);
						} else {
							openAppPSettings = true;
							showPermissionRationale();
						}

					}
				}
			}
		}
	}

	/**
	 * On landscape tablets this switches hide_ll between a wide labelled panel and a narrow 110dp
	 * strip. Elsewhere it hides or shows the device list. A mode of 2 always collapses or hides; a
	 * mode below 2 allows expanding.
	 */
	public void swapVisibilityLV(final int mode) {
		if (isDebug ) Log.i(TAG, "SV: " + isTablet + " " + isPortrait + " :" + mode);
		if (isTablet  && !isPortrait)  {
			long currTime = System.currentTimeMillis();
			long timeDelta = currTime-lastSCheck;
			// Calls within 500 ms of the last accepted one are ignored; lastSCheck only advances
			// on accepted calls.
			if (timeDelta >= 500) {
				if (isDebug ) Log.i(TAG, "swipe ok...");
				lastSCheck = currTime;
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int height = metrics.heightPixels;
					int width = metrics.widthPixels;
					int nwidth = width / 2;

					llHide = findViewById(R.id.hide_ll);
					ViewGroup.LayoutParams layoutParams = llHide.getLayoutParams();

					float dpScale = getResources().getDisplayMetrics().density;

					// Converts dp to pixels with rounding; at density 2.0, 350dp is 700px and
					// 110dp is 220px.
					int widthDP350 =  (int)(350 * dpScale + 0.5f);
					int widthDP300 = (int)(300 * dpScale + 0.5f);
					int widthDP110 = (int)(110 * dpScale + 0.5f);



					//Adjust for Portrait Dev
					if ((width < height) && (nwidth >= 600))   {
						if (isDebug ) Log.i(TAG, "AdjustingT: "+ tabletLV + " " + width);
						int mPix = (nwidth/2);
						widthDP350 = (int)((mPix * dpScale) + 0.5f);
						widthDP300 = widthDP350;

					}

					// A current width under 350 is treated as the narrow state, so the panel
					// expands; otherwise it collapses.
					if ((layoutParams.width < 350) &&  (mode < 2))  {
						layoutParams.width =   widthDP350;
						if (width < 720) layoutParams.width =   widthDP300;
						adapter.showLabels(true);
						tabletLV = true;
					}
					else {
						layoutParams.width =   widthDP110;
						adapter.showLabels(false);
						tabletLV = false;

					}
					if (isDebug ) Log.i(TAG, "Exiting swapVisT: " + tabletLV +  " " + width);
				} catch (Exception ex) { ex.printStackTrace(); } 
			} else {if (isDebug ) Log.i(TAG, "Ignoring swipe, too fast...");}
			// Landscape tablets never reach the list show/hide logic below.
			return;

		} else if (isTablet && isPortrait){
			llHide = findViewById(R.id.hide_ll);
			ViewGroup.LayoutParams layoutParams = llHide.getLayoutParams();
			float dpScale = getResources().getDisplayMetrics().density; 
			if (isDebug )  Log.i(TAG, "T&P: " + tabletLV);
		} 


		// On phones nothing changes while a refresh runs or when the last touch-down was above the
		// top of deviceselect.
		if ((!isTablet) && (mySwipeRefreshLayout.isRefreshing() || (deviceselect.getTop() > tYDown)))  {
			if (isDebug ) Log.i(TAG, "SRL: " + mySwipeRefreshLayout.isRefreshing());
			if (isDebug ) Log.i(TAG, "dsGT: " + deviceselect.getTop() + " tyd: " + tYDown);	  
		} else {
			runOnUiThread(new Runnable() {
				public void run() {


					Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener() {


						@Override
						public void onAnimationStart(Animation animation) {
						}


						@Override 
						public void onAnimationRepeat(Animation animation) {
						}


						@Override
						public void onAnimationEnd(Animation animation) {

							listview.setVisibility(View.GONE);

						}

					}; 

					int vVal = listview.getVisibility();
					int pVal = playbackLayout.getVisibility();
					if ((vVal == View.VISIBLE) || (mode == 2)){


						Animation showTheList;

						showTheList = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
								-1.0f,Animation.RELATIVE_TO_SELF, 0.0f );

						showTheList.setDuration( 750 );
						showTheList.setFillAfter( true);
						showTheList.setAnimationListener( fadeOutAnimationListener );
						// The list is hidden at once only on phones and portrait tablets.
						if ( (! isTablet) || (isTablet && getOrientation() == Configuration.ORIENTATION_PORTRAIT) ) listview.setVisibility(View.GONE);
					} else {
						if ((vVal == View.GONE) || (mode < 2)){
							listview.setVisibility(View.VISIBLE);
							deviceselect.setVisibility(View.VISIBLE);

							if (( pVal == View.VISIBLE) || (mode == 2)) {
								fragLayout.setPadding(0, 0, 0, 0);
								mScrape.setPadding(0, 0, 0, 0);
							}  else if (!( pVal == View.VISIBLE) && !(mode == 2))  listview.setPadding(0, 0, 0, 0);

						}
					} 
				}
			});
		}
	}

	/**
	 * Sums getTop up the parent chain to give the view's offset within the root view. The view
	 * must be attached under that root.
	 */
	private int computeTopOffset(View view) {
		if (view.getParent() == view.getRootView()) return view.getTop();
		else return view.getTop() + computeTopOffset((View) view.getParent());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction()== MotionEvent.ACTION_DOWN)  {
			 tYDown = (int) event.getRawY();
			 tXDown  = (int) event.getRawX();
			 try {
				 wvTop = computeTopOffset(fragLayout);
				 int sC;
				 // Pull-to-refresh threshold. On a phone, deviceselect top 200 and wvTop 150 give
				 // 50 + 300 = 350. A touch at raw Y 100 scores 250, which is not above 350, so
				 // refresh stays enabled.
				 if (!isTablet) sC = (deviceselect.getTop() / 4) + (wvTop * 2);
				 else  sC = (wvTop * 2) + 400; 
				 // Only allow pull-to-refresh when the touch starts near the top of the content
				 if ((event.getRawY() + wvTop)  > sC){

					 // Disabling is skipped while a refresh is running, so an active refresh is
					 // not cut off.
					 if (!mySwipeRefreshLayout.isRefreshing()) {
						 mySwipeRefreshLayout.setEnabled(false);
						 mySwipeRefreshLayout.setRefreshing(false);

					 }

				 } else {mySwipeRefreshLayout.setEnabled(true);
				 }
			 } catch (Exception e){e.printStackTrace();}
		}
		// The event is always passed on; this override only records the touch and toggles refresh.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private void showBmReward(){
		if (isDebug ) Log.i(TAG, "SBMR");
		isbmReward = true;
		String title = getResources().getString(R.string.pbReward);
		String msgMage = getResources().getString(R.string.pbRewardBM);
		showPopup(title, msgMage, "watchad");

	}

	private void onPlaybackLost(){
		Log.i(TAG, "PBLH");
		repeatAll = false;
		cancelMediaInfo("upgrade");
		if (!isImage) showWelcomeScreen(0);
	}

	public void workDM(final String vLink) throws Exception {
		// AQuery calls back getDMEmbed by name, so that method must stay public with the (String,
		// String, AjaxStatus) signature.
		aq.ajax(vLink, String.class, -1, this, "getDMEmbed");	
	}





	public void getDMEmbed(String url, String html, AjaxStatus status) {
		if (isDebug ) Log.i(TAG, String.valueOf(status.getCode()));
		if (html != null){
			String src = html;
			// Each piece after the first starts with a "url" value; backslashes are stripped below
			// to unescape slashes.
			String[] items = src.split("\"url\":\"");

			String vLink = "";
			String vLink1080 = "";
			String vLink720 = "";
			String vLink480 = "";
			String vLink384 = "";

			// Chromecast stream link, used when no MP4 link is found
			String fLink = "";
			if (src.contains("stream_chromecast_url\":\"")){
				int index = src.indexOf("stream_chromecast_url\":\"");
				// 24 is the length of the stream_chromecast_url marker, so the substring starts at
				// the value.
				int mLength = 24;
				if (index >= 0 ){

					fLink = src.substring(index + mLength);
					if (fLink.indexOf("\"") >= 0 ) fLink = fLink.substring(0, fLink.indexOf("\"")).replace("\\", "");

				}

			}



			for (String item : items) {
				String vLink3 = item.replace("\\", "");
				if (vLink3.indexOf("\"") < 0) continue;

				vLink3 = vLink3.substring(0, vLink3.indexOf("\"")) ;
				if (!vLink3.startsWith("http")) continue;
				if (!vLink3.contains(".mp4")) continue;

				// Quality is guessed from substrings in the URL, tested in this order. A later
				// link of the same tier overwrites an earlier one.
				if (vLink3.contains("1920") || (vLink3.contains("1080"))) vLink1080 = vLink3;
				else 
					if (vLink3.contains("720"))  vLink720 = vLink3;
					else 
						if (vLink3.contains("480"))vLink480 = vLink3;
						else 
							if (vLink3.contains("384"))vLink384 = vLink3;

			}

			// Preference order is 1080, 720, 480, 384, then the chromecast link.
			if (!vLink1080.equals("")) vLink = vLink1080;
			else if (!vLink720.equals("")) vLink = vLink720;
			else if (!vLink480.equals("")) vLink = vLink480;
			else if (!vLink384.equals("")) vLink = vLink384;
			else vLink = fLink;
			// Only links containing .mp4 or .m3u8 are played; in practice this only filters fLink,
			// since the MP4 candidates already contain .mp4.
			if ((vLink.equals("")) || (!((vLink.contains(".mp4"))||(vLink.contains(".m3u8"))))) return;
			if (isDebug ) Log.i(TAG, "FoundDM: " + vLink);
			wvVideoFound = false;

			setWVMediaItem(vLink);  

		}	
	}

	public void doVerySCheck(String url){
		try {  workVeryGetVLink(url);	
		} catch (Exception e) { }

	}	    	

	public void workVeryGetVLink(final String vLink) throws Exception {
		aq.ajax(vLink, String.class, -1, this, "getVeryVLink");	
	}

	public void getVeryVLink(String url, String html, AjaxStatus status) {
		if (isDebug ) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
		if (html != null){
			String src = html;
			if (src.contains("\"videolink\"")){
				int index = src.indexOf("\"videolink\"");
				if (index >= 0 ){
					// Skips the 11-character "videolink" marker plus one more character; the link
					// runs up to the next "</p".
					src = src.substring(index+12);
					index = src.indexOf("</p");
					if (index >= 0) {
						String link = src.substring(0, index);
						Log.i(TAG, "VS: " + link);
						String vClink = "https://verystream.com/gettoken/" + link + "?mime=true";
						getVeryVideo(vClink);
					}
				}

			}

		} 	

	}	    	

	public void getVeryVideo(final String VClink) {
		// The request runs off the UI thread; only the resulting link is posted back to the UI
		// thread.
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {

				// making HTTP Request
				String location = "";
				try {
					HttpConnection connection = HttpConnection.newInstance(URI.create(VClink));
					connection.setMethod(HttpConnection.Method.GET);
					connection.execute();
					int responseCode = connection.getResponseCode();
					// Only the Location header is used, whatever the status code; it is null when
					// absent.
					location = connection.getResponseHeader("Location");
					if (isDebug ) Log.d("", "RESP " + responseCode);


					if (responseCode == 200 || responseCode == 201) {
						Log.i(TAG, "GVV: " + responseCode + " " + location);
					} else  Log.i(TAG, "GVV: " + responseCode + " " + location);
				}  catch (Exception io) { 
					if (io.getMessage() != null)Log.i(TAG,io.getMessage() );
					io.printStackTrace();
				}


				Log.i(TAG, "GVV Done.");
				// Returns without playing anything when no Location header was received.
				if ((location == null) || (location.equals(""))) return;
				final String uLink = location;



				runOnUiThread(new Runnable() {
					public void run() {

						setWVMediaItem(uLink);

					}
				});

			}
		});
	}
	public void doVerySVLink(String url){
		try {  workVeryGetVideo(url);	
		} catch (Exception e) { }

	}

	DrawerLayout mDrawerLayout;

	public void workVeryGetVideo(String url) throws Exception {
		aq2.ajax(url, String.class, -1L, this, "getVeryVideo");
	}

	public void getVeryVideo(String url, String html, AjaxStatus status) {
		if (isDebug) Log.i(TAG, "VeryStream: "+status.getRedirect());
		if (isDebug) Log.i(TAG, "VeryStream: "+String.valueOf(status.getCode()));
	}
	
	public void doCastieCheck() {
		if (isCastie) return;
		
		long curT = System.currentTimeMillis();

		try {
			// The check runs at most once per 600000 ms (10 minutes). lastCCheck is set before the
			// request is sent, so a request that fails still waits out the full interval.
			if (curT - lastCCheck >= 600000) {
				if (isDebug) Log.i(TAG, "Castie Check...");
				lastCCheck = curT;
				workCastie("https://updates.example/app/appVer1.txt");
			} else
				if (isDebug) Log.i(TAG, "CC Delay..."+curT+":"+lastCCheck);
		} catch (Exception e) {
			if (isDebug) e.printStackTrace();
		}
	}

	public void workCastie(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getCastieKS");
	}

	/**
	 * AQuery calls this by the method name passed in workCastie, so its name and its (String,
	 * String, AjaxStatus) signature must stay as they are. The same rule holds for getVeryVideo,
	 * getIMDBTitle and getIMDBDesc.
	 */
	public void getCastieKS(String url, String html, AjaxStatus status) {
		if (isDebug) Log.i(TAG, "Castie Check: "+String.valueOf(status.getCode()));
		
		if (html != null) {
			// One "package:minVersionCode" entry per line
			String[] vbVals = html.split("\r\n");

			boolean vbIsLow = false;
			int vbVerMin = 0;
			String curPack = "market://details?id=amo.castie.xbox.playstation";
			String curPack2 = curPack.replace("market://details?id=", "");
			String vbPack1 = curPack2+":"+CastieGUI.versionName;

			try {
				for (String kvals: vbVals) {
					if (kvals.contains(curPack2)) {
						try {
							String verStr = kvals.split(":")[1];
							// Only two-character minimums are parsed. For the line
							// "amo.castie.xbox.playstation:42" with versionCode 41, the minimum is
							// 42 and the app counts as too old; longer or shorter values are
							// ignored.
							if (verStr.length() == 2) {
								vbVerMin = Integer.parseInt(verStr);
								if (CastieGUI.versionCode < vbVerMin) {
									vbIsLow = true;
									Log.i(TAG, "Not supported since: "+vbVerMin+":"+CastieGUI.versionCode);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The app is blocked when the list contains this package followed by the current
			// version name, or when the listed minimum is above versionCode. Only when neither
			// holds is isCastie set, and that stops all later checks.
			if (html.contains(vbPack1) || vbIsLow) {
				showPopup(getResources().getString(R.string.pbCNU), getResources().getString(R.string.pbCNUD), "update");
			} else
			isCastie = true;
		}
	}

    public void closeAndShowPS() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=amo.castie.xbox.playstation"));
                    CastieGUI.this.startActivity(intent);
                } catch (Exception e1) {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stGPSW), Toast.LENGTH_SHORT);
                }
                // The process exits whether or not the store could be opened.
                System.exit(2);
            }
        });
    }

	public void workIMDB(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getIMDBTitle");
	}

	public void getIMDBTitle(String url, String html, AjaxStatus status) {
		if (isDebug) {
			Log.i(TAG, String.valueOf(status.getCode()));
		}
		
		if (html != null) {
			int idx = html.indexOf("class=\"rating rating-list\"");
			
			if (idx > 0) {
				// The offset 25 is the length of the marker minus its closing quote, so the quote
				// is left in place ahead of the id attribute.
				html = html.substring(idx+25);
				
				idx = html.indexOf("id=\"");
				if (idx > 0) {
					html = html.substring(idx+4);
					
					idx = html.indexOf("\"");
					if (idx > 0) {
						html = html.substring(0,idx);
						
						idx = html.indexOf("|");
						if (idx > 0) {
							html = String.format("http://m.imdb.com/title/%s/", html.substring(0,idx));
							try {
								workIMDBFull(html);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	public void workIMDBFull(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getIMDBDesc");
	}

	public void getIMDBDesc(String url, String html, AjaxStatus status) {
		if (isDebug) {
			Log.i(TAG, String.valueOf(status.getCode()));
		}
		
		if (html != null) {
			String desc = "";
			String rating = "";
			String rt = "";
			String genre = "";
			int idx = 0;
			
			idx = html.indexOf("genre\">");
			if (idx >= 0) {
				// The offset 7 is the length of genre">. The genre runs up to the next "</span".
				idx += 7;
				genre = html.substring(idx, html.indexOf("</span", idx));
				if (isDebug) Log.i(TAG, "Genre: "+String.valueOf(genre));
			} else
				genre = "";
			
			idx = html.indexOf("<time datetime=\"");
			if (idx > 0) {
				String part = html.substring(idx+1);
				idx = part.indexOf(">");
				if (idx > 0) {
					part = part.substring(idx+1);
					
					idx = part.indexOf("</time");
					if (idx > 0) {
						rt = part.substring(0,idx);
						if (isDebug) Log.i(TAG, "RT: "+rt.trim());
					} else
						rt = "";
				} else
					rt = "";
			} else
				rt = "";

			idx = html.indexOf("<span>Rated ");
			if (idx > 0) {
				if (isDebug) Log.i(TAG, "Found rated");
				// The offset 11 is the length of "<span>Rated". The text up to "for" is trimmed,
				// so "Rated PG-13 for violence" yields "PG-13".
				String part = html.substring(idx+11);

				idx = part.indexOf("for");
				if (idx > 0) {
					rating = part.substring(0,idx).trim();
					if (isDebug) Log.i(TAG, rating.trim());
				} else
					rating = "";
			} else
				rating = "";
			
			// This is a fallback used only when no "Rated" span was found. The offset 18 is the
			// length of the "contentRating" key, colon, space and opening quote.
			idx = html.indexOf("\"contentRating\": \"");
			if (idx > 0 && rating.equals("")) {
				if (isDebug) Log.i(TAG, "Found rated");
				String part = html.substring(idx+18);

				idx = part.indexOf("\"");
				if (idx > 0) {
					rating = part.substring(0,idx).trim();
					if (isDebug) Log.i(TAG, rating.trim());
				}
			}
			
			// The offset 28 is the length of the description meta prefix up to the opening quote
			// of its content.
			idx = html.indexOf("name=\"description\" content=\"");
			if (idx > 0) {
				String part = html.substring(idx+28);
				
				idx = part.indexOf("\"");
				if (idx > 0) {
					desc = part.substring(0,idx);
				} else
					desc = "";
			} else
				desc = "";

			idx = html.indexOf("itemprop=\"duration\"");
			// This is read only when no time element gave a runtime. The text sits between the
			// next ">" and "<", with newlines removed.
			if (idx >= 0 && rt.equals("")) {
				rt = html.substring(idx+19);

				idx = rt.indexOf(">");
				if (idx >= 0) {
					String part = rt.substring(idx+1);

					idx = part.indexOf("<");
					if (idx >= 0) {
						rt = part.substring(0,idx).trim().replace("\n", "");
						if (isDebug) Log.i(TAG, "RT: "+rt.trim());
						// remove new lines the server is adding.
					} else
						rt = "";
				}
			}
			
			idx = html.indexOf("itemprop=\"contentRating\" content=\"");
			if (idx >= 0 && rating.equals("")) {
				// The offset 34 is the length of the contentRating meta prefix up to the opening
				// quote of its content.
				String part = html.substring(idx+34);

				idx = part.indexOf("\"");
				if (idx >= 0) {
					rating = part.substring(0,idx);
					if (isDebug) Log.i(TAG, rating.trim());
				} else
					rating = "";
			} 
			
			idx = html.indexOf("<link rel='image_src' href=\"");
			if (idx > 0) {
				// The offset 28 is the length of the image_src link prefix up to the opening quote
				// of href.
				String part = html.substring(idx+28);
				idx = part.indexOf("\"");
				if (idx > 0) {
					String imageUrl = part.substring(0, idx);
				
					if (imageUrl.startsWith("http")) {
						// The static cur* fields are filled only while infoPlay is set. Otherwise
						// the result is only displayed.
						if (infoPlay) {
							curAWUrl = imageUrl;
							curImageUrl = imageUrl;
						}

                        aq2.id(R.id.imgInfo).progress(R.id.pbar).image(imageUrl, true, true, 128, R.drawable.placeholder_result, null, AQuery.FADE_IN_NETWORK, 0.0F);
					}
				}
			} 
			
			// Nothing is shown unless both genre and description were found. The rating and
			// runtime are dropped in that case as well.
			if (!genre.equals("") && !desc.equals("")) {
				String mFull = "Genre: "+genre+"\n";
				mFull += desc;
				
				if (infoPlay) {
					curDesc = mFull;
					curRating = rating;
					curRuntime = rt;
				}
				descriptionView.setText(mFull);
				showRating(rating, rt.trim());
			}
		}
	}

	private void showRating(String rating, String rt) {
		ImageView ac = (ImageView) findViewById(R.id.rating_iv);
		TextView lblc = (TextView) findViewById(R.id.runtimeLbl);
		TextView times = (TextView) findViewById(R.id.runtime);
		boolean hasRating = true;

		rating = rating.toLowerCase();

		// Matching is by substring on the lowercased rating, so the longer codes must be tested
		// first. "tv-y7" contains "tv-y", "pg-13" and "tv-pg" contain "pg", and "tv-g" contains
		// "g". The bare "r" and "g" tests are catch-alls and must stay last.
		if (rating.indexOf("tv-y7") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y7);
		else if (rating.indexOf("pg-13") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg13);
		else if (rating.indexOf("nc-17") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_nc17);
		else if (rating.indexOf("tv-y") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y);
		else if (rating.indexOf("tv-14") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_14);
		else if (rating.indexOf("tv-ma") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_ma);
		else if (rating.indexOf("tv-g") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
		else if (rating.indexOf("tv-pg") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_pg);
		else if (rating.indexOf("pg") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg);
		else if (rating.indexOf("r") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_r);
		else if (rating.indexOf("g") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
		else
			hasRating = false;

		if (hasRating) {
			ac.setVisibility(View.VISIBLE);
			times.setVisibility(View.VISIBLE);
			lblc.setVisibility(View.VISIBLE);
		} else {
			ac.setVisibility(View.GONE);
			times.setVisibility(View.GONE);
			lblc.setVisibility(View.GONE);
		}

		// An empty runtime leaves the previous text in the view.
		if (!rt.equals("")) {
			TextView runtime = (TextView) findViewById(R.id.runtime);
			runtime.setText(rt);
		}
	}

	public void installOnRoku(final ConnectableDevice device) {
	    Util.runInBackground(new Runnable() { 
	        @Override
	        public void run() {
	            try {
	                // Port 8060 is the Roku External Control Protocol port. The request runs in
	                // the background and any failure is ignored.
	                HttpConnection connection = HttpConnection.newInstance(URI.create("http://"+device.getIpAddress()+":8060/install/")); 
	                connection.setMethod(HttpConnection.Method.POST);
	                connection.execute();
	                int responseCode = connection.getResponseCode();
	                if (isDebug) Log.d("", "RESP "+String.valueOf(responseCode));
	                
	            } catch (Exception e) { }
	        }   
	    });
	}

	public void setupCastieListeners() {
		try {
			LocalProxyService.setDurationListener(durL);
			LocalProxyService.setPositionListener(posL);
			LocalProxyService.setMediaInfoListener(infoL);
		} catch (Exception e) { }
	}

    public void dialogShow(boolean shw) {
		try {
			if (shw) {
				// Showing a dialog on a finishing activity has no window to attach to, so it is
				// skipped.
				if ( isFinishing() ) return;

				dialog = ProgressDialog.show(this, "", "Loading, please wait...", true);
				dialog.setCancelable(true);
				dialog.setIndeterminate(true);
				ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
				progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CastieGUI.this, R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
				dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
				dialog.show();
			} else
				dialog.dismiss();
		} catch (Exception e) {}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent makes later getIntent calls return it rather than the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

    private void handleIntent(Intent incomingIntent) {
		String action = incomingIntent.getAction();
		
		if (isDebug) Log.i(TAG, "OVIGA: "+action);
		
		if (Intent.ACTION_VIEW.equals(action)) {
			try {
				String ovi = incomingIntent.getDataString();
				String ovf = Utils.getFileNameFromUri(ovi);
				String ovt;

				if (isDebug) Log.i(TAG, "OVI: "+String.valueOf(ovi));
				if (isDebug) Log.i(TAG, "OVF: "+String.valueOf(ovf));

				if (ovf.startsWith("magnet")) {
					ovt = Utils.getMagnetTitle(ovi);
				} else {
					ovt = ovf;
				}

				// With type 1, a non-torrent path under Castie/Downloads/ is played directly when
				// a device is selected. Any other path falls through to the MIME check below.
				if (incomingIntent.hasExtra("type")) {
					int itype = incomingIntent.getExtras().getInt("type");
					if (itype == 1) {
						if (isDebug) Log.i(TAG, "HIC: "+String.valueOf(itype));
						
						if (!ovi.startsWith("magnet") && !ovi.contains(".torrent")) {
							boolean isValid = true;
							
							if (!ovi.contains("Castie/Downloads/"))
								isValid = false;
							
							if (isValid) {
								if (isDebug) Log.i(TAG, "HIC: DirLaunch...loading");

								if (mDevice != null) {
									isTorrentStream = true;
									OnPlaybackURI(ovi, ovt, "", "", "");
								} else
									showPleaseSelect("");
								return;
							}
						}
					}
				} else {
					// Without a type extra, magnet links and .torrent files go to torrent handling
					// and stop here.
					boolean isValid = false;
					
					if (ovi.startsWith("magnet"))
						isValid = true;
					else if (ovi.contains(".torrent"))
						isValid = true;
					
					if (isValid) {
						handleTorrent(ovi);
						return;
					}
				}
				
				boolean isHTTP = ovi.startsWith("http");
				boolean valid = Utils.validateMime(ovi);
				
				if (valid) {
					if (isHTTP) {
						// The URL and title are kept in statics for the "view" popup action to
						// use.
						viewFile = ovi;
						viewTitle = ovt;
						showPopup(getResources().getString(R.string.pbPOD), getResources().getString(R.string.pbPODT), "view");
					} else {
						if (mDevice != null)
							OnPlaybackURI(Uri.parse(ovi).getPath(), ovt, "", "", "");
						else
							showPleaseSelect("");
					}
				} else {
                    // A link to updates.example/aldl is resolved through Firebase Dynamic Links.
                    // Only a deep link containing "upgrade" or ending in "aldl" opens the upgrade.
                    if (ovi.contains("updates.example/aldl")) {
                        FirebaseDynamicLinks.getInstance()
                            .getDynamicLink(incomingIntent)
                            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                                @Override
                                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                    Uri deepLink = null;
                                    if (pendingDynamicLinkData != null) {
                                        deepLink = pendingDynamicLinkData.getLink();
                                        String link = deepLink.toString();
                                        Log.i(TAG, "ALDL: "+String.valueOf(link));

                                        if (link.contains("upgrade"))
                                            loadUpgrade();
                                        else if (link.endsWith("aldl"))
                                            loadUpgrade();
                                    }
                                }
                            });
                    } else {
                        lastToast = "";
                        showToast(getResources().getString(R.string.stFNS), Toast.LENGTH_SHORT);
                    }
				}
			} catch (Exception e) {
				lastToast = "";
				showToast(getResources().getString(R.string.stFNS), Toast.LENGTH_SHORT);
			}
		}
	}

    public void runDownloadTask(String file, String title) {
		if (isDebug) Log.i(TAG, "Starting DL for: "+String.valueOf(title));
		
		if (!checkStoragePermission()) 
			return;

		// Free users who are flagged mayDL are recounted first. A count of zero clears the flag
		// and starts no download.
		if (!isPaid) {
			if (mayDL) {
				cDownloads =  Utils.curDownloads(true, true, false, false);
				if (cDownloads == 0) {
					mayDL = false;
					return;
				}
			}
		}

		try {
			if (analytics != null)
				analytics.trackPageView("/CastieDL");
		} catch (Exception e) {
			
		}
		
		DownloadFileTask downloadTask = new DownloadFileTask(this);

		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
		// downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, title);
		else
			downloadTask.execute(file, title);
		
		lastToast = "";
		showToast(getResources().getString(R.string.stDLSS), Toast.LENGTH_LONG);
	}
    public void testNotification()
    {
        try {
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, "castie_media_pb_channel");
            NotificationManager nManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
            RemoteViews rv = new RemoteViews (this.getPackageName(), R.layout.custom_pbarnote);
            // Determinate bar with maximum 100 and progress 0.
            rv.setProgressBar(R.id.progressBar, 100, 0, false );
            rv.setTextViewText(R.id.totals, "test");
            rv.setTextViewText(R.id.dlTitle, "test");
            b.setCustomContentView(rv);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setLights(0xff00ffff, 1000, 1000);
            b.setSmallIcon(R.drawable.castie_device_48_w);
            b.setContentTitle("Castie");
            b.setColor(ContextCompat.getColor(this, R.color.holocyan2));
            Notification nc = b.build();
            nc.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Posting again with ID 525 replaces this notification instead of adding another.
            nManager.notify(525, nc);
        } catch (Exception ee) {}
    }
    /**
     * This only records the pending bookmark and raises bmLoading. Nothing here clears either one.
     */
    public static void loadBookmark (CastieBookmark bm)
    {
        bmLoading = true;
        bml = bm;
    }
    /**
     * This only records the pending URL and raises webLoading. Nothing here clears either one.
     */
    public static void loadWebUrl (String url)
    {
        webLoading = true;
        webLoadUrl = url;
    }
    public static boolean hasSubtitles ()
    {
        return hasSTSupport;
    }
    public void doSubtitleSearch(MediaObject mo)
    {
        try
        {
            showDialog("Searching for Subtitles, please wait...");
            AsyncSubtitles osa = new AsyncSubtitles(CastieGUI.this, new AsyncSubtitles.SubtitlesInterface() {
                @Override
                public void onSubtitlesListFound(List<OSubtitle> list)
                {
                    cancelDialog();
                    if (isDebug && list != null)
                        Log.i(TAG, "OSF: " + list.size());
                    // After the loop, ost is the first "srt" entry, or the last entry if none is
                    // "srt". It stays null only for a null or empty list.
                    OSubtitle ost = null;
                    if (list != null)
                    {
                        // Stop at the first subtitle in SRT format
                        for (OSubtitle tos : list)
                        {
                            ost = tos;
                            if (isDebug)
                                Log.i(TAG, "SFN: " + ost.getSubFileName() + " - " + ost.getSubLanguageID() + " " + ost.getISO639() + " STF: " + ost.getSubFormat() + " STL: " + ost.getSubDownloadLink());
                            if (ost.getSubFormat().equals("srt"))
                                break;
                        }
                    }
                    // A non-null ost implies list is non-null and non-empty. The format check only
                    // decides whether the dialog appears, not which entries it offers.
                    if (ost != null)
                    {
                        final List<OSubtitle> choices = new ArrayList<OSubtitle>();
                        List<String> dNames = new ArrayList<String>();
                        // Only the first 10 results are offered, whatever their format. For
                        // example, 25 results give 10 choices.
                        int cv = 0;
                        for (OSubtitle t : list)
                        {
                            if (cv < 10) {
                                choices.add(t);
                                dNames.add(t.getMovieName() + " - " + t.getLanguageName());
                            } else
                                break;
                            cv++;
                        }
                        final CharSequence[] vNames = dNames.toArray(new CharSequence[dNames.size()]);
                        // Reset to 0 to match the item pre-checked in setSingleChoiceItems, so
                        // pressing OK without a tap picks the first entry.
                        lastSTS = 0;
                        AlertDialog.Builder ad;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            ad = new AlertDialog.Builder(CastieGUI.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else
                        {
                            ad = new AlertDialog.Builder(CastieGUI.this);
                        }
                        ad.setIcon(R.drawable.castie_96);
                        ad.setTitle("Select a Subtitle?");
                        ad.setSingleChoiceItems(vNames, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (isDebug)
                                    Log.i(TAG, "OSS: " + choices.get(item).getSubFileName());
                                lastSTS = item;
                            }
                        });
                        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isDebug)
                                    Log.i(TAG, "OSS: " + choices.get(lastSTS).getSubFileName());
                                downloadAndCheckSRT(choices.get(lastSTS).getSubFileName(), choices.get(lastSTS), mo);
                            }
                        });
                        ad.setNegativeButton(getResources().getString(R.string.stCANCEL), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog alert = ad.create();
                        alert.show();
                    }
                }
                @Override
                public void onSubtitleDownload(boolean b)
                {

                }
                @Override
                public void onOSError(final int tError)
                {
                    if (isDebug) Log.i (TAG, "OSTError: " + String.valueOf(tError));
                    cancelDialog();
                    // Only error code -1 shows the not-found toast. Any other code just closes the
                    // progress dialog.
                    if (tError == -1)
                    {
                        lastToast = "";
                        showToast (getResources().getString(R.string.stNRF), Toast.LENGTH_SHORT);
                    }
                }
            });
            // Page titles containing "free", "watch" or "online" (any case) are swapped for the
            // file name at the end of the location. For example, ".../My.Show.S01E02.mp4?x=1"
            // gives "My.Show.S01E02.mp4", passed through Utils.stripTitle. The result replaces the
            // title only if it is at least 10 characters long.
            String oToSearch = mo.getTitle();
            // Titles of streaming pages are often generic, so try the file name of the location instead
            if (oToSearch.toLowerCase().contains("free") || oToSearch.toLowerCase().contains("watch") || oToSearch.toLowerCase().contains("online"))
            {
                if (mo.getLocation() != null)
                {
                    if (mo.getLocation().contains("."))
                    {
                        int sIndex = mo.getLocation().lastIndexOf("/");
                        // A slash at index 0 is not treated as a path separator, so the title is
                        // kept.
                        if (sIndex > 0)
                        {
                            String sVal = mo.getLocation().substring(sIndex+1);
                            int qIndex = sVal.indexOf("?");
                            // qIndex > 0 keeps the text unchanged when "?" is absent or is the
                            // first character.
                            if (qIndex > 0)
                                sVal = Utils.stripTitle(sVal.substring(0,qIndex));
                            else
                                sVal = Utils.stripTitle(sVal);
                            if (sVal.length() >= 10)
                                oToSearch = sVal;
                            if (isDebug)
                                Log.i(TAG, "Using instead: " + sVal);
                        }
                    }
                }
            }
            // Turn "SxxEyy" markers into a "season xx episode yy" suffix
            Pattern episodePattern = Pattern.compile("S(\\d+)E(\\d+)");
            Matcher m = episodePattern.matcher(oToSearch.toUpperCase());
            while (m.find()) {
                String season = m.group(1);
                String episode = m.group(2);
                // The marker is found in an uppercased copy, but replace() works on the original
                // text and is case-sensitive. For example, "Show S01E02" becomes "Show  season 01
                // episode 02".
                oToSearch = oToSearch.replace("S" + season + "E" + episode, "");
                oToSearch += " season " + season + " episode " + episode;
            }
            // getISO3Language() turns the two-letter code into the three-letter form the search
            // uses, for example "en" to "eng". A missing three-letter code throws, which the outer
            // catch absorbs.
            Locale sl = new Locale(subtitleLang);
            String is3 = sl.getISO3Language();
            osa.setLanguagesArray(new String[]{is3});
            if (isDebug)
                Log.i(TAG, "Searching..." + subtitleLang + ":" + is3 + " - " + oToSearch);
            osa.setNeededParamsToSearch(new ORequest("", oToSearch, "", new String[]{is3}));
            // The folders are created after the search has been started. The parent must be
            // created first because mkdir() does not create missing parents.
            osa.getPossibleSubtitle();
            String strPath = Utils.getFilesDirString(this) + "/Castie";
            File dPath = new File(strPath);
            String srtPath = strPath + "/Subtitles";
            File sPath = new File(srtPath);
            if (!dPath.exists())
                dPath.mkdir();
            if (!sPath.exists()) {
                sPath.mkdir();
                if (isDebug)
                    Log.i(TAG, "Created: " + srtPath);
            }
        } catch (Exception ee) {ee.printStackTrace();}
    }
    public void handleCastieM3u8(List<PlaylistItem> tpList)
    {
        CastieAsyncTask ca = new CastieAsyncTask(new CastieAsyncResponse() {
            @Override
            public void processFinish(String output) {
                cancelDialog();
                if (output.equals("created"))
                {
                    Log.i(TAG, "Created...");
                    if (isDebug)
                    {
                        if (mDevice.getModelName() != null)
                            Log.i(TAG, "Sending custom m3u8 to: " + mDevice.getModelName());
                    }
                    if (isDebug)
                        Log.i(TAG, "MOD: " + playList.get(0).getTitle());
                    // The title, description, image and subtitle come from the first item of the
                    // static playList, not from tpList, so playList must hold at least one item
                    // when the task reports "created".
                    PlaylistItem pi = playList.get(0);
                    // The device is pointed at the playlist served on this phone's LAN address and
                    // port, with the Wi-Fi PIN passed as a query parameter.
                    playContent("http://" + amo.utils.Utils.getLocalIpAddress() + ":" + Integer.toString(amo.utils.Utils.getLANPort()) + "/castie.m3u8" + "?pin=" + Utils.getWifiPIN(), mDevice, pi.getTitle(), pi.getDescription(), pi.getImageUrl(), pi.getSubtitle());
                    isCastieM3u = true;
                }
                else
                {
                    showToast (getResources().getString(R.string.stUKE), Toast.LENGTH_LONG);
                }
            }
        }, this, mDevice, tpList);
        showDialog("Generating playlist...");
        // executeOnExecutor runs this task in parallel with other AsyncTasks. Since HONEYCOMB,
        // plain execute() runs AsyncTasks one at a time.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "createPL");
        else
            ca.execute("createPL");

    }
    public void checkRokuInstall (final String ip)
    {
        CastieAsyncTask ca = new CastieAsyncTask(new CastieAsyncResponse() {
            @Override
            public void processFinish(String output) {
                if (output.equals("installed"))
                {
                    isRokuInstalled = true;
                }
                if (!isRokuInstalled)
                {
                    showPopup (getResources().getString(R.string.pbCFR), getResources().getString(R.string.pbCFRD), "roku");
                }
                rokuInstall = false;
            }
        }, this, mDevice, null);
        // The flags are set before the task starts. isRokuInstalled is cleared so a true left from
        // an earlier check cannot hide the popup. rokuInstall stays true until processFinish runs.
        rokuInstall = true; isRokuInstalled = false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "rokuInstalled", ip);
        else
            ca.execute("rokuInstalled", ip);
    }
    public void triggerRokuInstall (final String ip)
    {
        CastieAsyncTask ca = new CastieAsyncTask(new CastieAsyncResponse() {
            @Override
            public void processFinish(String output) {
                rokuInstall = false;
                if (output.equals("true"))
                {
                    // Probing starts 1 second after a "true" result.
                    pslHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "OPE Delay...asking for new probe...");
                            scanTimer = new Timer();
                            // Probe up to five times until the Roku service reports the Castie channel
                            scanTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        boolean doCan = true;
                                        if (scanT <= 4) {
                                            scanT++;
                                        } else {
                                            doCan = false;
                                        }
                                        if (doCan) {
                                            if (mDevice != null) {
                                                boolean seenSD = false;
                                                for (DeviceService ds2 : mDevice.getServices()) {
                                                    if (isDebug) Log.i(TAG, ds2.getServiceName() + " : " + ds2.getServiceDescription().getServiceID());
                                                    // The first service with this name ends the loop. If
                                                    // its description's getCastie() is true, scanning
                                                    // stops. Otherwise the same description is set again
                                                    // and probing continues.
                                                    if (ds2.getServiceName().equals("Roku")) {
                                                        if (ds2.getServiceDescription() != null) {
                                                            ServiceDescription sd = ds2.getServiceDescription();
                                                            if (sd.getCastie()) {
                                                                seenSD = true;
                                                                break;
                                                            } else {
                                                                Log.i(TAG, "Setting SD...");
                                                                ds2.setServiceDescription(sd);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                doCan = !seenSD;
                                            }
                                        }
                                        // The timer is cancelled when the service is found, when
                                        // mDevice is null or when the probe budget is used up.
                                        // Clearing scanTimer and scanT allows a later install to
                                        // start a new timer.
                                        if (!doCan || scanT >= 5) {
                                            if (scanTimer != null) {
                                                scanT = 0;
                                                scanTimer.cancel();
                                                scanTimer = null;
                                            }
                                        }
                                    } catch (Exception x) {
                                        Log.i(TAG, x.toString());
                                    }
                                }
                            }, 100, 20000);
                        }
                    }, 1000);
                }
            }
        }, this, mDevice, null);
        rokuInstall = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "rokuInstall", ip);
        else
            ca.execute("rokuInstall", ip);
    }
    /**
     * Entries are stored as "rid:type:" pairs, so this matches a rid prompted for any type. For
     * example, with allInstalls "dev1:a:", promptedInstall("dev1") returns true.
     */
    public boolean promptedInstall (String rid)
    {
        if (allInstalls.contains(rid + ":"))
            return true;
        return false;
    }
    public void savePromptedInstall (String rid, String stype)
    {
        try {
            // The same rid and type pair is never stored twice.
            if (!allInstalls.contains(rid + ":"+stype + ":")) {
                SharedPreferences.Editor editor = prefs.edit();
                // The in-memory string is updated only after prefs.edit() succeeds, so a failure
                // leaves both copies unchanged. commit() writes synchronously.
                allInstalls = allInstalls + rid + ":"+stype+":";
                editor.putString("allInstalls", allInstalls);
                editor.commit();
            }
        } catch (Exception xi) {}
    }
    public void checkCastieUWPInstall(final String ip)
    {
        // xboxInstalls holds "ip:" entries saved by saveUWPDevice. An IP already listed skips the
        // probe entirely.
        if (xboxInstalls.contains(ip + ":"))
        {
            if (isDebug)
                Log.i(TAG, "cIPAF UWP: " + ip);
            return;
        }
        CastieAsyncTask ca = new CastieAsyncTask(new CastieAsyncResponse() {
            @Override
            public void processFinish(String output) {
                // "true" and "truee" both save the IP and differ only in isCastieUWPE. "truef"
                // sets isCastieUWP without saving the IP, so the next call probes that address
                // again.
                if (output.equals("true")) {

                    saveUWPDevice(ip);
                    isCastieUWP = true;
                    isCastieUWPE = false;
                } else if (output.equals("truee")) {
                    saveUWPDevice(ip);
                    isCastieUWP = true;isCastieUWPE = true;
                }
                else if (output.equals("truef"))
                {
                    isCastieUWP = true;
                }
                // When no install is reported, the popup appears only if the current time is past
                // the fixed calendar day set below. Both branches return before castieInstall is
                // cleared.
                if (!isCastieUWP)
                {
                    Date date = new Date();
                    Date tDate = new Date();
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(2020, Calendar.NOVEMBER, 15);
                    tDate = calendar.getTime();
                    boolean isBefore = date.after(tDate);
                    if (isBefore) {
                        showPopup(getResources().getString(R.string.pbCFW), getResources().getString(R.string.pbCFWD), "xboxinstall");
                        return;
                    }
                    else
                    {
                        Log.i(TAG, "Gating XBOX Install to 10/15/20");
                        return;
                    }
                }
                castieInstall = false;
            }
        }, this, mDevice, null);
        castieInstall = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UWPInstalled", ip);
        else
            ca.execute("UWPInstalled", ip);
    }
    public void saveUWPDevice (String ip)
    {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            xboxInstalls = xboxInstalls + ip + ":";
            editor.putString("xboxInstalls", xboxInstalls);
            editor.commit();
        } catch (Exception xi) {}
    }

    private int pendingRequests = 0;

    /**
     * Downloads a subtitle, saves it as SRT plus a converted VTT copy under the files folder's
     * Castie/Subtitles, then plays mobj with a LAN URL for the subtitle. Every failure closes the
     * dialog and shows a toast.
     */
    public void downloadAndCheckSRT(final String ns, final OSubtitle otsub, final MediaObject mobj) {
        showDialog("Downloading: " + otsub.getSubFileName());
        // The Runnable's run() is called directly, so the download and file writes happen on the
        // caller's thread, not on a new one.
        new Runnable() {
            @Override
            public void run() {
                try {
                    String url = otsub.getSubDownloadLink();
                    // The link's ".gz" is swapped for the extension of ns, so "movie.srt" turns
                    // ".../sub.gz" into ".../sub.srt". Every ".gz" in the link is replaced. Any
                    // other extension leaves the link unchanged.
                    if (ns.toLowerCase().endsWith(".srt")) {
                        url = url.replace(".gz", ".srt");
                    } else if (ns.toLowerCase().endsWith(".vtt")) {
                        url = url.replace(".gz", ".vtt");
                    } else if (ns.toLowerCase().endsWith(".ttml")) {
                        url = url.replace(".gz", ".ttml");
                    }
                    URL obj = new URL(url);
                    URLConnection connection = obj.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    if (isDebug) Log.i(TAG, "OSDL Connecting... ");
                    connection.connect();
                    // The cast throws for a non-HTTP link. The outer catch then shows an error
                    // toast and closes the dialog.
                    int response = ((HttpURLConnection) connection).getResponseCode();
                    if (isDebug) Log.i(TAG, "OSDLRC: " + response);
                    if (response == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        BufferedInputStream input = new BufferedInputStream(
                                in);
                        ByteArrayBuffer baf = new ByteArrayBuffer(8192);
                        int current;
                        while ((current = input.read()) != -1) {
                            baf.append((byte) current);
                        }
                        input.close();
                        ((HttpURLConnection) connection).disconnect();
                        String txtData = new String(baf.toByteArray(), "UTF-8");

                        // Convert the SRT timestamps to VTT ones
                        Pattern timePattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?) --> (\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?)");
                        BufferedReader reader = new BufferedReader(new StringReader(txtData));
                        StringBuilder vttBuf = new StringBuilder();
                        String line = null;
                        String newLine = System.getProperty("line.separator");
                        vttBuf.append("WEBVTT").append(newLine).append(newLine);
                        String fileName = otsub.getSubFileName().replace(".srt", ".vtt");
                        while ((line = reader.readLine()) != null) {
                            Matcher timeMatcher = timePattern.matcher(line);
                            try {
                                if (timeMatcher.matches()) {
                                    line = timeMatcher.group(1).replace(",", ".")
                                            + " --> "
                                            + timeMatcher.group(2).replace(",", ".");
                                    vttBuf.append(line).append(newLine);
                                } else {
                                    vttBuf.append(line).append(newLine);
                                }
                            } catch (Exception ex) {
                                vttBuf.append(line).append(newLine);
                            }
                        }

                        String fPath = Utils.getFilesDirString(getApplicationContext()) + "/Castie/Subtitles";
                        // Both files are written even if the first write fails. err is set if
                        // either write throws, including when subtitleFile rejects the name.
                        boolean err = false;
                        try {
                            File newSRT = subtitleFile(fPath, otsub.getSubFileName());
                            try (FileOutputStream fos = new FileOutputStream(newSRT)) {
                                fos.write(txtData.getBytes());
                            }
                        } catch (Exception IOex) {
                            if (IOex.getMessage().toLowerCase().contains("denied")) {

                            }
                            err = true;
                        }
                        try {
                            File newVTT = subtitleFile(fPath, fileName);
                            try (FileOutputStream fos = new FileOutputStream(newVTT)) {
                                fos.write(vttBuf.toString().getBytes());
                            }
                        } catch (Exception IOex) {
                            if (IOex.getMessage().toLowerCase().contains("denied")) {

                            }
                            err = true;
                        }
                        if (!err) {
                            if (isDebug) Log.i(TAG, "Created SRT & VTT: " + fileName);
                            cancelDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String fUrl = "";
                                        // SRT is preferred over WebVTT. With neither capability
                                        // fUrl stays "" and playback starts without a subtitle. A
                                        // null mDevice throws here and only prints a stack trace.
                                        if (mDevice.hasCapability("MediaPlayer.Subtitle.SRT")) {
                                            fUrl = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + Uri.encode(otsub.getSubFileName()) + "?pin=" + Utils.getWifiPIN();
                                        } else if (mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                                            fUrl = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + Uri.encode(otsub.getSubFileName().replace(".srt", ".vtt")) + "?pin=" + Utils.getWifiPIN();
                                        }
                                        OnPlaybackURI(mobj.getLocation(), mobj.getTitle(), mobj.getDesc(), mobj.getCoverLocation(), fUrl);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            cancelDialog();
                            lastToast = "";
                            showToast(getResources().getString(R.string.stSERR), Toast.LENGTH_LONG);
                            checkStoragePermission();
                        }
                    } else {
                        cancelDialog();
                        lastToast = "";
                        showToast("Error downloading file.\nError #: " + response, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Error downloading file.\nError: " + e.getMessage(), Toast.LENGTH_LONG);
                    cancelDialog();
                }
            }
        }.run();
    }

    // Resolves a subtitle file name inside the given subtitles folder
    private static File subtitleFile(String dir, String name) throws IOException {
        // Maps name to a file in dir. Throws IOException if the name resolves outside that folder.
        File base = new File(dir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        // Canonical paths resolve any "..", so a name like "../x.srt" lands outside the subtitles
        // folder and is rejected. Requiring the trailing separator also rejects a name that
        // resolves to the folder itself.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid subtitle file name: " + name);
        }
        return file;
    }

    // Show a loading spinner with the given message
    public void showDialog(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A finishing activity has no window to attach a dialog to, so nothing is
                    // shown.
                    if (isFinishing()) {
                        return;
                    }
                    // Each call builds a new dialog and replaces the reference that updateDialog
                    // and cancelDialog act on.
                    dialog = new ProgressDialog(CastieGUI.this);
                    dialog.setMessage(message);
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    // This ProgressBar is never shown. It only supplies an indeterminate drawable
                    // to tint with holocyan2 for the dialog.
                    ProgressBar pb = new ProgressBar(CastieGUI.this, null, android.R.attr.progressBarStyle);
                    pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CastieGUI.this, R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
                    dialog.setIndeterminateDrawable(pb.getIndeterminateDrawable());
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void updateDialog(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (dialog != null) dialog.setMessage(message);
                } catch (Exception e) {
                }
            }
        });
    }

    // Hide the spinner
    public void cancelDialog() {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. Calls made
        // from a worker run in the order they were posted.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (dialog != null) dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    public String generateCQS() {
        String retURL;
        String t = getDeviceType();
        String rr = "";
        if (t.equals("roku")) rr = "&rr=" + rokuIP;
        // Paid builds strip the "f-" prefix from the version and send t=p. Free builds keep it and
        // send t=f-a. rr is added only when the device type is "roku".
        if (isPaid) {
            retURL = "?e=" + Constants.castieVer.replace("f-", "") + "&v=" + versionName + "&r="
                    + regionCode + "&l=" + regionLang + "&t=p" + "&s="
                    + searchE + "&dt=" + t + rr;
        } else {
            retURL = "?e=" + Constants.castieVer + "&v=" + versionName + "&r="
                    + regionCode + "&l=" + regionLang + "&t=f-a" + "&s="
                    + searchE + "&dt=" + t + rr;
        }
        return retURL;
    }

    // get the device type: the lower-case id of the last non-DIAL service
    public String getDeviceType() {
        // Returns the string "null" when there is no device or no matching service. The last
        // matching service wins. An exception keeps whatever was found up to that point.
        String rval = "null";
        if (mDevice != null) {
            try {
                for (DeviceService service : mDevice.getServices()) {
                    if (service.getServiceDescription() != null) {
                        if (service.getServiceDescription().getServiceID() != null && !service.getServiceDescription().getServiceID().toLowerCase().contains("dial")) {
                            rval = service.getServiceDescription().getServiceID().toLowerCase();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return rval;
    }

    public String getWebHome() {
        // A home on the main page is rebuilt with a fresh query on every call, so the device type
        // and region stay current. This branch does not store the result in webHome.
        if (webHome.startsWith("http://mediahome.example/home/main.html")) {
            return "http://mediahome.example/home/main.html" + generateCQS();
        } else {
            // Any other home is kept as is. Only an empty one is filled in, and that value is then
            // stored.
            if (webHome == null || webHome.equals(""))
                webHome = "http://mediahome.example/home/main.html" + generateCQS();
        }
        return webHome;
    }

    public static void setClearWVCache(boolean clearWVCache) {
        CastieGUI.clearWVCache = clearWVCache;
    }

    public static String getRokuIPP() {
        // Gives "ip:port". With both parts empty it returns ":".
        return rokuIP + ":" + rokuPO;
    }

    public void handleTorrent(String ns) {
        // Nothing is stored unless storage permission is granted. torrentSel is set before the
        // allowance check, so it holds ns even when that check returns early.
        if (!checkStoragePermission()) return;
        torrentSel = ns;

        String fn = "";
        // A "&dn=" parameter marks a magnet link. Anything else is treated as a torrent file or
        // link.
        if (ns.contains("&dn=")) {
            fn = Utils.getMagnetTitle(ns);
        } else {
            fn = Utils.getTorrentTitle(ns);
        }

        if (!isPaid && mayDL) {
            // Free users have their download allowance refreshed here. At zero, mayDL is cleared
            // and the method returns with no popup. The next call then offers the upgrade popup
            // instead.
            int tcDownloads = cDownloads;
            cDownloads = Utils.curDownloads(true, true, false, false);
            if (isDebug) Log.i(TAG, "HT: " + tcDownloads + ":" + cDownloads);
            if (cDownloads == 0) {
                mayDL = false;
                return;
            }
        }

        if (mayDL) {
            // Offer the torrent handling options and let the user decide
            showPopup(getResources().getString(R.string.pbTorrents), fn + getResources().getString(R.string.pbTorOpt), "torrent");
        } else {
            showPopup(getResources().getString(R.string.pbTorrents), getResources().getString(R.string.pbTorDL), "upgrade");
        }
    }

    public void flushCookies() {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // CookieManager.flush() exists from API 21. Older versions skip it, and the
                    // flush runs off the UI thread.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

    // Rebuilds the web view and its swipe-refresh container;
    // btVis is View.VISIBLE to show the new web view, anything else hides it
    public void recreateWV(int btVis) {
        Util.runOnUI(new Runnable() {
            public void run() {
                try {
                    if (isDebug) Log.i(TAG, "RWV: Proc: " + wvi);
                    // find the object in the frag layout
                    SwipeRefreshLayout slT = findViewById(R.id.swipeRefresh);
                    try {
                        if (mScrape != null) {
                            ((ViewGroup) mScrape.getParent()).removeView(mScrape);
                            mScrape.destroy();
                            mScrape = null;
                        }
                    } catch (Exception ex) {
                    }
                    fragLayout.removeView(slT);
                    mySwipeRefreshLayout = null;
                    if (isDebug) Log.i(TAG, "RWV: Cleared");
                    MyScrape mScrape2 = new MyScrape(CastieGUI.this);

                    FrameLayout.LayoutParams lpW;
                    FrameLayout.LayoutParams lpA;
                    if (!isTablet) {
                        lpW = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        lpA = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    } else {
                        lpW = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        lpA = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        // On a tablet the container starts below wvRelLayout. Its height is read
                        // now, so a layout that has not been measured gives a zero margin.
                        lpA.setMargins(0, wvRelLayout.getHeight(), 0, 0);
                    }
                    mScrape2.setLayoutParams(lpW);
                    SwipeRefreshLayout swipeLayout = new SwipeRefreshLayout(CastieGUI.this);
                    swipeLayout.setLayoutParams(lpA);
                    mScrape2.setId(R.id.mScrape);
                    swipeLayout.setId(R.id.swipeRefresh);

                    // Call add ScrollThumb before setting visibility
                    addScrollThumb(mScrape2);

                    if (btVis == View.VISIBLE) {
                        mScrape2.setVisibility(View.VISIBLE);
                    } else {
                        mScrape2.setVisibility(View.GONE);
                    }

                    if (isDebug) Log.i(TAG, "RWV: RBR");
                    if (btVis == View.VISIBLE) {
                        if (isDebug) Log.i(TAG, "RWV: Visible");
                        mScrape2.setVisibility(View.VISIBLE);
                    } else {
                        if (isDebug) Log.i(TAG, "RWV: Hidden");
                        mScrape2.setVisibility(View.GONE);
                    }

                    // add it to the swiperef layout
                    swipeLayout.addView(mScrape2, 0);

                    // Add the layout back to the frag layout; on a tablet at childCount-2
                    if (isTablet) {
                        // The new layout goes under the last two children so they keep drawing
                        // above the web view. With fewer than two children this index is invalid,
                        // and the outer catch ends the rebuild with only a stack trace.
                        fragLayout.addView(swipeLayout, (fragLayout.getChildCount() - 2));
                    } else {
                        fragLayout.addView(swipeLayout, 0);
                    }

                    // Finally store any references
                    mScrape = mScrape2;
                    mySwipeRefreshLayout = swipeLayout;

                    // Call the webview setup after the new layout is added
                    if (isDebug) Log.i(TAG, "RWV: Proc SWV");
                    setupWebView();
                    if (isDebug) Log.i(TAG, "RWV: Done");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // Sets a custom scrollbar thumb through reflection on the view's scroll cache
    public void addScrollThumb(View view) {
        try {
            if (isDebug) Log.i(TAG, "AST: Proc");
            // Uses private View fields by reflection. If a field or method is missing, or the
            // scroll cache is null, the exception is caught and the default thumb stays.
            Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
            Object scrollCache = scrollCacheField.get(view);
            Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object scrollBar = scrollBarField.get(scrollCache);
            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            method.setAccessible(true);
            method.invoke(scrollBar, this.getResources().getDrawable(R.drawable.gvsb_thumb));
            if (isDebug) Log.i(TAG, "AST: Done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void browseTo(String directory) {
        // These static fields only record the request. Code elsewhere reads them.
        launchFolder = true;
        aDirectory = directory;
    }

    public void loadUpgrade() {
        if (isDebug) Log.i(TAG, "ALDL: Upgrade");
        // A paid build never opens the upgrade screen.
        if (isPaid) return;
        try {
            startActivity(new Intent(getApplicationContext(), amoUpgrade.class));
        } catch (Exception e) {
        }
    }

    public void mayDLSet() {
        mayDL = Utils.canPlayOrDownload(isPaid, 1);
    }

    public void mayPlaySet() {
        mayPlay = Utils.canPlayOrDownload(isPaid, 0);
    }

    public void setupADs() {
        Configuration config = getResources().getConfiguration();
        Log.i(TAG, "dp - [ " + config.screenWidthDp + "x" + config.screenHeightDp + " ]");
        if (!isPaid) {
            if (navigationView != null) {
                try {
                    navigationView.getMenu().findItem(R.id.ni_up).setVisible(true);
                } catch (Exception e) {
                }
            }
            if (isDebug) Log.i(TAG, "Setup ADS");
            MobileAds.initialize(this, Constants.castie_pubid);
            bannerAd = findViewById(R.id.adView);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    adError.getCode();
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);

            // Preload an interstitial ad
            initViews();

            // init our timeout time
            lastIShow = System.currentTimeMillis();

            // The rewarded ad init
            lastRShow = System.currentTimeMillis() - (60000 * 30); // 30 min
            Utils.curDownloads(false, false, false, true);
            try {
                createAndLoadRewardedAd();
            } catch (Exception e) {
            }
        } else {
            // Paid builds hide the whole ad area and the upgrade menu item.
            RelativeLayout rl = findViewById(R.id.dsAdView);
            rl.setVisibility(View.GONE);
            if (navigationView != null) {
                try {
                    navigationView.getMenu().findItem(R.id.ni_up).setVisible(false);
                } catch (Exception e) {
                }
            }
        }
    }

    private void initViews() {
        // The old interstitial is dropped before a new one loads, so interstitialAd is null until
        // onAdLoaded stores the new ad.
        if (interstitialAd != null) {
            interstitialAd = null;
        }

        Bundle extras = new VungleExtrasBuilder(null)
                .setBannerUniqueRequestID(Long.toString(System.currentTimeMillis())).build();
        InterstitialAd.load(activity, Constants.castie_adidi
                , new AdRequest.Builder().addNetworkExtrasBundle(VungleInterstitialAdapter.class, extras).build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        if (isDebug) Log.i(TAG, "CIS ready.");
                        // The stored ad gets interstitialCallback before it can be shown.
                        CastieGUI.this.interstitialAd = interstitialAd;
                        CastieGUI.this.interstitialAd.setFullScreenContentCallback(interstitialCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load clears the showing flag.
                        isitShowing = false;
                        if (isDebug) Log.i(TAG, "CIS failed.");
                    }
                });
    }

  /**
   * The navigation menu item lookup is guarded; the options menu item is assumed to exist once the
   * menu is set.
   */
  private void setFullscreen(boolean val) {
    if (navigationView != null) {
      try {
        navigationView.getMenu().findItem(R.id.ni_mi).setVisible(val);
      } catch (Exception e) {
      }
    }
    if (optionsMenu != null) {
      optionsMenu.findItem(R.id.action_mirror).setVisible(val);
    }
  }

  public void tryLoadRewardAd() {
    try {
      createAndLoadRewardedAd();
    } catch (Exception e) {
    }
  }

  public void createAndLoadRewardedAd() {
    // A fresh time-based request id is used for each load.
    Bundle plgBridge =
        new VungleExtrasBuilder(null)
            .setBannerUniqueRequestID(Long.toString(System.currentTimeMillis()))
            .build();
    RewardedAd.load(
        activity,
        Constants.castie_rewad,
        new AdRequest.Builder().addNetworkExtrasBundle(VungleAdapter.class, plgBridge).build(),
        new RewardedAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedAd ad) {
            if (ad != null) {
              rewardedAd = ad;
              rewardedAd.setFullScreenContentCallback(rewardCallback);
              if (isDebug) Log.i(TAG, "PBRLoaded " + hasRewarded);
              needsReward = false;
              // A show requested before the ad finished loading is honoured here, unless a reward
              // is already in force.
              if (loadRAWhenReady && !hasRewarded) {
                loadRAWhenReady = false;
                ensureRewardAd();
              }
            }
          }
        });
  }

  /**
   * Either shows the cached rewarded ad or loads one and shows it as soon as it arrives. Runs on
   * the UI thread.
   */
  private void ensureRewardAd() {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              if (rewardedAd == null) {
                Bundle plgBridge =
                    new VungleExtrasBuilder(null)
                        .setBannerUniqueRequestID(Long.toString(System.currentTimeMillis()))
                        .build();
                RewardedAd.load(
                    activity,
                    Constants.castie_rewad,
                    new AdRequest.Builder()
                        .addNetworkExtrasBundle(VungleAdapter.class, plgBridge)
                        .build(),
                    new RewardedAdLoadCallback() {
                      @Override
                      public void onAdLoaded(RewardedAd ad) {
                        if (ad != null) {
                          rewardedAd = ad;
                          if (isDebug) Log.i(TAG, "RARASL: " + ad.toString());
                          rewardedAd.setFullScreenContentCallback(rewardCallback);
                          CastieGUI.showRewardedAd(CastieGUI.this);
                        }
                      }
                    });
              } else {
                if (rewardedAd != null) {
                  CastieGUI.showRewardedAd(CastieGUI.this);
                }
              }
            } catch (Exception e) {
            }
          }
        });
  }

  public void showHideADS(boolean show) {
    showHideADS(show, false);
  }

  /**
   * Paid users never get ad-visibility changes unless forced.
   */
  public void showHideADS(boolean show, boolean force) {
    if (isPaid && !force) return;
    runOnUiThread(
        new Runnable() {
          public void run() {
            RelativeLayout dsadview;
            try {
              dsadview = (RelativeLayout) findViewById(R.id.dsAdView);
              if (show) {
                shYT = false;
                dsadview.setVisibility(View.VISIBLE);
              } else {
                shYT = true;
                dsadview.setVisibility(View.GONE);
              }
            } catch (Exception e) {
            }
          }
        });
  }

  public void triggerInter() {
    // A reward earned by the user only protects against interstitials while playback continues.
    if (userEarned) {
      if (!isPlaying) {
        userEarned = false;
      }
    }
    if (userEarned) return;
    // The check runs one second later on the UI thread, so state may change in between.
    delayHandler.postDelayed(
        new Runnable() {
          public void run() {
            CastieGUI.this.runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // shYT is set when ads are hidden; it is dropped once the scraping view is
                      // gone, letting interstitials resume.
                      if (CastieGUI.this.shYT && CastieGUI.this.mScrape.getVisibility() == View.GONE) {
                        CastieGUI.this.shYT = false;
                      }
                      if (isDebug) Log.i(TAG, "ISITS: " + isitShowing + " hr:" + hasRewarded);
                      // Integer division floors to whole minutes. A reward shown 89 min 59 s ago
                      // gives 89 and is kept; 90 min or more expires it.
                      long rewardMins = (System.currentTimeMillis() - CastieGUI.this.lastRShow) / 1000 / 60;
                      // Once playback stops, a reward expires at once, whatever its age.
                      if ((rewardMins >= 90) || !CastieGUI.this.isPlaying) {
                        if (CastieGUI.this.hasRewarded) {
                          CastieGUI.this.hasRewarded = false;
                          CastieGUI.this.needsInterS = true;
                        }
                      }
                      // A reward still in force suppresses the interstitial entirely.
                      if (hasRewarded) return;
                      if (!isPaid && !CastieGUI.this.shYT) {
                        if (interstitialAd != null) {
                          Log.i(
                              TAG,
                              "ISIT: show:"
                                  + isitShowing
                                  + ":load:yes"
                                  + ":pause:"
                                  + castiePaused
                                  + ":need:"
                                  + CastieGUI.this.needsInterS);
                          // A call arriving while the flag is already set clears it without
                          // showing. The next trigger can then show again even if the dismiss
                          // callback never reset it.
                          if (!isitShowing) {
                            if (!castiePaused) {
                              isitShowing = true;
                              CastieGUI.this.needsInterS = false;
                              interstitialAd.show(activity);
                              ucreward = 2;
                              lastIShow = System.currentTimeMillis();
                            } else {
                              // While paused, nothing is shown; the need is recorded so it can be
                              // shown later.
                              CastieGUI.this.needsInterS = true;
                            }
                          } else {
                            isitShowing = false;
                          }
                        } else {
                          isitShowing = false;
                          if (isDebug) Log.i(TAG, "iStit not loaded.");
                          if (interstitialAd == null) {
                            CastieGUI.this.initViews();
                            if (isDebug) Log.i(TAG, "iStit reloading.");
                          }
                        }
                      }
                    } catch (Exception e) {
                      // Any failure leaves the flag cleared so a later trigger is not blocked.
                      isitShowing = false;
                    }
                  }
                });
          }
        },
        1000);
  }

  public void emailUs() {
    try {
      boolean ivr = Utils.checkIsValid();
      String fid = "";
      // The instance id is only included when analytics were set up; otherwise the ID line is
      // empty.
      if (analytics != null) {
        fid = FAHelper.getFBInstanceID();
      }
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      String mTo = "support@helpdesk.example";
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mTo});
      String asub = "Castie " + versionName + " ";
      // For a valid license, "f-a" in the version tag is shown as "p".
      if (ivr) {
        asub = asub + Constants.castieVer.replace("f-a", "p");
      } else {
        asub = asub + Constants.castieVer;
      }
      String afooter = "";
      afooter = "Android: " + Build.VERSION.RELEASE + " - ";
      afooter = afooter + "v: " + Build.VERSION.SDK_INT + "\r\n";
      String dname = Utils.getDeviceName();
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, asub);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(
          Intent.EXTRA_TEXT,
          "\r\nWhat may we help you with?:\r\n\r\n\r\n\r\nNeeded by the Castie Support Team->\r\n"
              + getResources().getString(R.string.title_section1)
              + " "
              + CastieGUI.lastPlay
              + "\r\n"
              + afooter
              + "Device:  "
              + dname
              + "\r\n"
              + "ID: "
              + fid
              + "\r\n");
      startActivity(emailIntent);
    } catch (Exception e) {
    }
  }

  /**
   * Detection starts five seconds later and only for Fire TV services. aftvInstall stays true
   * while the detection is pending.
   */
  public void checkCastieFTV(ServiceDescription description, String did) {
    delayHandler.postDelayed(
        new Runnable() {
          public void run() {
            if (description != null) {
              if (description.getDevice() instanceof FireTVService) {
                ResponseListener<Object> cl =
                    new ResponseListener<Object>() {
                      @Override
                      public void onSuccess(Object object) {
                        aftvInstall = false;
                        isAFTVInstalled = true;
                      }

                      @Override
                      public void onError(ServiceCommandError error) {
                        aftvInstall = false;

                        // The error callback may arrive off the UI thread, so the popup is posted
                        // to it.
                        CastieGUI.this.runOnUiThread(
                            new Runnable() {
                              @Override
                              public void run() {
                                showPopup(
                                    getResources().getString(R.string.pbCFFTV),
                                        getResources().getString(R.string.pbCFFTVD),
                                    "firetv");
                              }
                            });
                      }
                    };
                try {
                  aftvInstall = true;
                  isAFTVInstalled = false;

                  ((FireTVService) description.getDevice()).detectCastie(cl);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          }
        },
        5000);
  }

  public void doFireTVInstall(RemoteInstallService risS) {
    try {
      Log.i(TAG, "Sent Castie install to FireTV");
      if (risS == null) Log.i(TAG, "RIS is null, fallback...");
      risS.installByASIN("YOUR_APP_ASIN")
          .getAsync(
              new RemoteInstallService.FutureListener<Void>() {
                // future.get() rethrows an install failure as ExecutionException; all failures are
                // only logged.
                public void futureIsNow(Future<Void> future) {
                  try {
                    future.get();
                    Log.i(TAG, "RIS called and answered...");
                  } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException", e);
                  } catch (ExecutionException e) {
                    Log.e(TAG, "ExecutionException", e);
                  } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                  }
                }
              });
    } catch (Exception e) {
    }
  }

  public void castLocalScreen() {
    boolean errflag = true;
    // Try the known screen-cast settings screens in turn until one opens
    try {
      Log.d(TAG, "checking SA1...");
      Intent intent = new Intent("android.settings.CAST_SETTINGS");
      startActivity(intent);
      errflag = false;
    } catch (Exception ex) {
      try {
        Log.d(TAG, "checking HTC...");
        Intent intent1 = new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL");
        startActivity(intent1);
        errflag = false;
      } catch (Exception ex2) {
        try {
          Log.d(TAG, "checking SS...");
          Intent intent2 = new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
          startActivity(intent2);
          errflag = false;
        } catch (Exception ex3) {
          try {
            Log.d(TAG, "checking SA0...");
            Intent intent3 = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
            startActivity(intent3);
            errflag = false;
          } catch (Exception ex4) {
            errflag = true;
          }
        }
      }
    }
    // Set only when all four settings screens failed to open.
    if (errflag) {
      Log.i(TAG, "We've erred...");
      Utils.sendToast(
          CastieGUI.this,
          "Device " + getResources().getString(R.string.stNS),
          Toast.LENGTH_LONG);
    }
  }

  /**
   * True for a "Castie-" name or an Xbox DIAL device with the player found. Otherwise any service
   * flagged in its description counts. A null device gives false.
   */
  public boolean hasCastiePlayer(ConnectableDevice dm) {
    boolean rv = false;
    if (dm == null) return false;
    if ((dm.getFriendlyName().startsWith(CDash))
        || (isDialXboxCastie(dm))) {
      rv = true;
    } else {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (ds.getServiceDescription().getCastie()) {
          rv = true;
        }
      }
    }
    return rv;
  }

  /**
   * Only the first Fire TV service on the device is consulted.
   */
  private static boolean isFireTVCastie(ConnectableDevice dm) {
    boolean res = false;
    DeviceService fire = null;
    if (dm != null) {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (FireTVService.class.isAssignableFrom(ds.getClass())) {
          fire = ds;
          break;
        }
      }

      if (fire == null) return false;
      if (fire != null) {
        return fire.getServiceDescription().getCastie();
      }
    }
    return res;
  }

  /**
   * Needs the first DIAL service to have found the player and a model name containing "xbox" in
   * any case. A null model name gives false.
   */
  private static boolean isDialXboxCastie(ConnectableDevice dm) {
    boolean dres = false;
    DIALService dial = null;
    if (dm != null) {
      Collection<DeviceService> dss = dm.getServices();
      for (DeviceService ds : dss) {
        if (DIALService.class.isAssignableFrom(ds.getClass())) {
          dial = (DIALService) ds;
          break;
        }
      }
      if (dial == null) return false;
      if (dial != null && dial.castieFound) {
        String modelName = "";
        if (dm.getModelName() != null) {
          modelName = dm.getModelName().toLowerCase();
          if (modelName.contains("xbox")) dres = true;
        }
      }
    }
    return dres;
  }

  public boolean hasCastieXBOXCousin(ConnectableDevice dm) {
    boolean rv = false;
    if (dm.getFriendlyName().startsWith(CDash)) {
      // replace removes every occurrence, not just the prefix: "Castie-Castie-TV" becomes "TV".
      String devName = dm.getFriendlyName().replace(CDash, "");
      DeviceDisplay display = findDeviceBy(devName, 0);
      if (display != null && display.device.getModelName() != null) {
        if (display.device.getModelName().toLowerCase().contains("xbox")) {
          return true;
        }
      }
    }
    return rv;
  }

  /**
   * The context must be an Activity for the review flow to launch.
   */
  public void askRatings(final Context context) {
    try {
      final ReviewManager reviewManager = ReviewManagerFactory.create(context);
      reviewManager
          .requestReviewFlow()
          .addOnCompleteListener(
              new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                  if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow =
                        reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                              @Override
                              public void onFailure(Exception e) {
                              }
                            })
                        .addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                              @Override
                              public void onComplete(Task<Void> task) {
                                hideRating();
                              }
                            });
                  }
                }
              })
          .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
              }
          });
    } catch (ActivityNotFoundException ex) {
      ex.printStackTrace();
    }
    // Called right away as well as after the flow completes, so the prompt is hidden even when the
    // request fails.
    hideRating();
  }

  // Applies the owned purchases: updates license/unlock flags, stores the paid state and
  // consumes pending one-time purchases.
  // Billing hook run on each billing connection: frees doStatusCheck to recreate the client and re-checks purchases.
  private void checkReConnect() {
    billingBusy = false;
    billingLifecycle.queryPurchases();
  }

  static void handlePurchases(CastieGUI gui, List<Purchase> purchases) {
    boolean wasPaid = CastieGUI.isPaid;
    boolean licenseSeen = false;
    Purchase pandPurchase = null;
    Purchase dlPurchase = null;
    Purchase pbPurchase = null;
    for (Purchase purchase : purchases) {
      switch (purchase.getSku()) {
        case "castie_pandudp":
        case "castie_pdlp":
        case "castie_ppbp":
          if (purchase.getSku().equals("castie_pandudp")) {
            pandPurchase = purchase;
          }
          if (purchase.getSku().equals("castie_pdlp")) {
            dlPurchase = purchase;
          }
          if (purchase.getSku().equals("castie_ppbp")) {
            pbPurchase = purchase;
          }
          // mPPU is overwritten by every unlock purchase in the list, so the last one seen decides
          // it. State 1 is the billing library's purchased state; pending or other states clear
          // the flag.
          if (purchase.getPurchaseState() != 1) {
            gui.mPPU = false;
          } else {
            gui.mPPU = Utils.e_7v(purchase);
          }
          break;
        case "castie_license":
          if (purchase.getPurchaseState() != 1) {
            gui.mPP = false;
          } else {
            gui.mPP = Utils.e_7v(purchase);
          }
          licenseSeen = true;
          break;
        default:
          break;
      }
      if (gui.isDebug) Log.d(TAG, "X " + (gui.mPP ? "Y" : "Z"));
      if (gui.isDebug) Log.d(TAG, "X " + (gui.mPPU ? "Y" : "None"));
      String purchaseToken = purchase.getPurchaseToken();
      // Every unacknowledged purchase is acknowledged, including SKUs the switch ignores.
      if (!purchase.isAcknowledged()) {
        gui.billingLifecycle.acknowledgePurchase(purchaseToken);
      }
    }
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(gui.getBaseContext());
    String paidValue = sharedPrefs.getString("amoPaid", "Invalid");
    // Only a license purchase that is present but fails the check clears the paid state. With no
    // license purchase in the list, isPaid and the stored value stay as they were.
    if (licenseSeen && !gui.mPP) {
      CastieGUI.isPaid = false;
      try {
        if (!paidValue.equals("Invalid")) {
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putString("amoPaid", "Invalid");
          editor.commit();
        }
      } catch (Exception e) {
        e.printStackTrace();
        CastieGUI.isPaid = false;
      }
    } else if (licenseSeen && gui.mPP) {
      // The stored value is written only while it still reads "Invalid", so a valid license is
      // encrypted and saved once, not on every call.
      if (paidValue.equals("Invalid")) {
        try {
          String encrypted = flipperCrypto.encrypt("isValid", gui.creds);
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putString("amoPaid", encrypted);
          editor.commit();
          if (gui.isDebug) Log.i(TAG, "STFt");
          CastieGUI.isPaid = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // This runs even if storing failed above, so a valid license still unlocks for this session.
      if (!wasPaid) {
        CastieGUI.isPaid = true;
      }
    }
    // Ads change only when the paid state actually flipped. force is needed because showHideADS
    // returns early whenever isPaid is already true.
    if (wasPaid != CastieGUI.isPaid) {
      gui.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              gui.showHideADS(!CastieGUI.isPaid, true);
            }
          });
    }
    // Because && binds tighter than ||, this reads as (no unlock purchase) || !mPPU. Consumption
    // therefore happens only when at least one unlock purchase exists and mPPU is true. Revocation
    // happens only when such a purchase exists but mPPU is false.
    if (pandPurchase == null && pbPurchase == null && dlPurchase == null || !gui.mPPU) {
      if ((pandPurchase != null || pbPurchase != null || dlPurchase != null) && !gui.mPPU) {
        Utils.revokePAND();
      }
    } else {
      // Consume in order of preference: playback, download, then the combined unlock
      Purchase toConsume = pbPurchase;
      if (toConsume == null) {
        toConsume = dlPurchase;
      }
      if (toConsume == null) {
        toConsume = pandPurchase;
      }
      if (toConsume != null) {
        ConsumeParams params =
            ConsumeParams.newBuilder().setPurchaseToken(toConsume.getPurchaseToken()).build();
        consumePurchase = toConsume;
        gui.billingLifecycle.consumeNow(toConsume, params, gui.consumeListener);
      }
    }
    // Both of these run on every call, whether or not anything was consumed or revoked.
    gui.mayPlaySet();
    gui.mayDLSet();
  }

    // If Castie is installed on an XBOX, launch it there instead of the default player
    static void launchCastieOnXbox(CastieGUI gui, MediaInfo info, ConnectableDevice device) {
        if (device == null) {
            return;
        }
        DIALService service = null;
        for (DeviceService deviceService : device.getServices()) {
            if (DIALService.class.isAssignableFrom(deviceService.getClass())) {
                service = (DIALService) deviceService;
                break;
            }
        }
        if (service != null && service.castieFound && device.getModelName() != null
                && device.getModelName().toLowerCase().contains("xbox")) {
            Log.i(TAG, "Castie is installed...overriding XBOX");
            DeviceDisplay display = gui.findDeviceBy(CDash + device.getFriendlyName(), 0);
            if (display != null) {
                onConnectPlay = true;
                service.launchCastie(null, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
                gui.doReconnect(display.device, true);
                return;
            }
            service.launchCastie(info, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
            return;
        }
        gui.dialogShow(false);
    }

    static void checkPaidStatus(CastieGUI gui) {
        if (gui.isDebug) {
            Log.i(TAG, "RA ASRA " + isPaid);
        }
        if (!isPaid) {
            gui.ensureRewardAd();
            return;
        }
        if (gui.isDebug) {
            Log.i(TAG, "RA ASRA ignored...");
        }
    }

    static void showRewardedAd(CastieGUI gui) {
        if (gui.rewardedAd != null) {
            gui.runOnUiThread(new ShowRewardedAdRunnable(gui));
        }
    }
	
	public class doGSVRequest extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params)
	    {
	        String url = params[0];

	        ArrayList<NameValuePair> httpParams = new ArrayList<>();

	        httpParams.add(new BasicNameValuePair("form", "Download"));
	        httpParams.add(new BasicNameValuePair("url", url));

	    	cookieHdr = "";
	    	try {
				for (Cookie ck : cookies) {
	    			cookieHdr += ck.getName() + "=" + ck.getValue() + "; ";
	    		}
				
				cookieHdr = cookieHdr.trim();
			} 
			catch (Exception e1) {
				e1.printStackTrace();
				if(isDebug) Log.i(TAG, "GSVT, CE");
			}

	    	if(isDebug) Log.i(TAG, "in GSV TASK");
	    	
	    	try
	    	{
	    		HttpConnection httppost = HttpConnection.newInstance(URI.create("http://savevideo.me/get/"));
	    		
        		httppost.setMethod(HttpConnection.Method.POST);

        		if(isDebug) Log.i(TAG, "Cookie: [" + cookieHdr.length() + " chars]");
        		
        		httppost.addHeader("Accept","text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
        		httppost.addHeader("Accept-Language","en-US,en;q=0.5");
        		httppost.addHeader("Content-Type","application/x-www-form-urlencoded");
        		
        		httppost.addHeader("Cookie",cookieHdr);
        		
        		httppost.addHeader("Host","savevideo.me");
        		httppost.addHeader("Referer","http://savevideo.me/");
        		httppost.addHeader("Upgrade-Insecure-Requests","1");
        		httppost.addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");
	    		

            	UrlEncodedFormEntity form = new UrlEncodedFormEntity(httpParams);

            	httppost.setEntity(EntityUtils.toString(form));

            	httppost.execute();
	    		
            	String sResponse = httppost.getResponseString();
	    		
	    		if(sResponse.indexOf(".mp4") > 0)
	    		{
		    		//find links
		    		String[] nSpl = sResponse.split("href=");
		    		
		    		for(String n: nSpl)
		    		{
		    			if(n.startsWith("\""))
		    			{
		    				String res = n.substring(1);// to get rid of the first quote
		    				
		    				if(res.startsWith("\""))
		    					res = res.substring(1);
		    				
		    				int end = res.indexOf("\"");
		    				
		    				if(wvVideoFound && curWVURL.contains(".m3u8"))
		    				{
		    					wvVideoFound = false;
		    				}
		    				
		    				if(end > 0 && !wvVideoFound)
		    				{
		    					String link = res.substring(0, end);
		    					
		    					wvVideoFound = true;
		    					
		    					return link;
		    				}
		    				
		    				
		    			}
		    		}
	    		}

	    		// embedded players: follow the embed link and look for a stream url with a known quality
	    		if(sResponse.indexOf("/embed/") >= 0)
	    		{
		    		String[] eSpl = sResponse.split("href=");
		    		
		    		for(String n: eSpl)
		    		{
		    			if(n.startsWith("\""))
		    			{
		    				String res = n.substring(1);
		    				
		    				if(res.startsWith("\""))
		    					res = res.substring(1);
		    				
		    				int end = res.indexOf("\"");
		    				
		    				if(end > 0)
		    				{
		    					String link = res.substring(0, end);
		    					
		    					if(link.contains("embed/"))
		    					{
		    						HttpConnection embedGet = HttpConnection.newInstance(URI.create(link));
		    						embedGet.setFollowRedirects(true);
		    						
		    						embedGet.addHeader("Accept","text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
		    						embedGet.addHeader("Accept-Language","en-US,en;q=0.5");
		    						embedGet.addHeader("Content-Type","application/x-www-form-urlencoded");
		    						embedGet.addHeader("Host","dailymotion.com");
		    						embedGet.addHeader("Referer","https://www.dailymotion.com/us");
		    						embedGet.addHeader("Upgrade-Insecure-Requests","1");
		    						embedGet.addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");
		    						
		    						embedGet.execute();
		    						
		    						String[] uSpl = embedGet.getResponseString().split("\"url\":\"");
		    						
		    						for(String u: uSpl)
		    						{
		    							int quote = u.indexOf("\"");
		    							
		    							if(quote >= 0)
		    							{
		    								String videoUrl = u.substring(0, quote);
		    								
		    								if(videoUrl.startsWith("http"))
		    								{
		    									boolean hasQuality = u.contains("\"1920\"") || u.contains("\"1080\"")
		    											|| u.contains("\"720\"") || u.contains("\"480\"");
		    									
		    									if(hasQuality && !wvVideoFound)
		    									{
		    										if(isDebug) Log.i(TAG, "YTFound: " + videoUrl);
		    										
		    										wvVideoFound = true;
		    										
		    										return videoUrl;
		    									}
		    								}
		    							}
		    						}
		    					}
		    				}
		    			}
		    		}
	    		}
	    		
	    		return "true";
	    	}
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	Log.e("HTTP","Error in http connection "+e.toString());
	        	return "err";
	        }
	    }

	    @Override
	    protected void onPostExecute(String res) {

	    	isSVMChecking = false;
	    	if(res.startsWith("http"))
	    	{
	    		curWVURL = res;
	    		
	    		String msg = "►" + "   " + "Tap here to play: %s" + "   " + "►";
	        	msg = msg.replace("%s", curWVURL.substring(0,10) + "...mp4");
	        	wvUrlText.setText(msg);
	        	if(isDebug) Log.i(TAG, curWVURL);
	    	}
	    }

	}

	@Override
	public void OpenLocalYouTubeURI(String uri, String title) {
		
	}

	@Override
	public void OpenPLRYouTubeURI(String uri, String title, String plId, String title2) {
		
	}
	
	@Override
	public void onShareYT(String videoUrl)
	{

	}

	protected class DeviceDisplay {

    	ConnectableDevice device;
    	Collection<DeviceService> services;
    	public int icon = 0;
    	public String id = "";
    	public String modelName = "";
    	public String title = null;

    	public DeviceDisplay(ConnectableDevice cd) {

    		device = cd;
    		title = device.getFriendlyName();
    		icon = 0;

    		id = device.getId();
    		modelName = device.getModelName();

    		services = device.getServices();
    	}

    	public DeviceDisplay(String initialMessage, String initialMessageID) {
    		title = initialMessage;
    		icon = 9;
    		id = initialMessageID;
    	}

    	public String getDetailsMessage() {
    		StringBuilder sb = new StringBuilder();

    		if (device == null) {
    			sb.append(title + " - " + modelName + "\n\n" + "ID: " + id);

    		} else {
    			sb.append(title + " - " + modelName + "\n\nID: " + id);

    		}

    		return sb.toString();
    	}

    	@Override
    	public boolean equals(Object other)
    	{
    		if(device == null)
    		{
    			return ((DeviceDisplay) other).title.equals(this.title) && ((DeviceDisplay) other).id.equals(this.id);
    		}
    		else
    		{
    			if (this == other) return true;
    			if (other == null || getClass() != other.getClass()) return false;
    			return device.equals(((DeviceDisplay) other).device);
    		}
    	}

    	public int position;

    	public void setPosition(int position)
    	{
    		this.position = position;
    	}
    	
    	public int getPosition()
    	{
    		return position;
    	}
    	
    }

	public class DevicesAdapter extends ArrayAdapter<DeviceDisplay> {
    	int layoutResourceId;
        Context context;
        
        private final class ViewHolder
        {
            TextView label;
            ImageView iconView;
        }
        
        DeviceDisplay data[] = null;
        
        public DevicesAdapter(Context context, int layoutResourceId, DeviceDisplay[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            View row = convertView;
            
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, viewGroup, false);
                
                holder = new ViewHolder();
                holder.label = (TextView) row.findViewById(R.id.label);
                holder.iconView = (ImageView) row.findViewById(R.id.icon);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            DeviceDisplay objectItem = data[position];

            holder.label.setText(objectItem.title);
            holder.iconView.setImageResource(objectItem.icon);
            
            return row;
        }
    }

	public enum PlaybackLocation {
		LOCAL, REMOTE
	}

	public enum PlaybackState {
		PLAYING, PAUSED, BUFFERING, IDLE
	}
	
	public void doUIConfigChange(int config)
	{
	}
    
	private final class ShareFileTask extends AsyncTask<String, Void, String> {
		private ShareFileTask() {
		}

		@Override
		protected final String doInBackground(String... urls) {
			return resolveShareUrl(urls);
		}

		@Override
	    protected final void onPostExecute(String res)
	    {
	    	if(!res.equals("true"))
	    	{

	        	lastToast = "";
	        	showToast("Unable to access file.", Toast.LENGTH_SHORT);

	    	}
	    }

		private String resolveShareUrl(String... urls) {
		     String url = "";
		     String original = "";
		     int count = urls.length;
		     for (int n = 0; n < count; n++) {
		       original = urls[n];
		       url = original;
		     }
		     int smbPort = Utils.getSMBPort();
		     int lanPort = Utils.getLANPort();
		     if (clientWANIP.equals("")) clientWANIP = Utils.getWAN();
		     if (clientWANIP.equals("")) {
		       clientWANIP = Utils.grabWANNow();
		       if (!clientWANIP.equals("")) Utils.setWAN(clientWANIP);
		     } 
		     String secId = UUID.randomUUID().toString();
		     if (isDebug) Log.i(TAG, "UUID generated");
		     if (isDebug) Log.i(TAG, "CWAN: " + clientWANIP);
		     boolean isSmb = url.contains("smb://");
		     if (isSmb) {
		       url = url.replace(Integer.toString(lanPort) + "smb://", Integer.toString(smbPort) + "/stream.smb/");
		     } 
		     String path = url.replace("http://" + clientWANIP + ":" + Integer.toString(lanPort), "")
		             .replace("http://" + clientWANIP + ":" + Integer.toString(smbPort), "")
		             .replace("http://:" + Integer.toString(lanPort), "")
		             .replace("http://:" + Integer.toString(smbPort), "");
		     boolean isDlna = false;
		     if (path.startsWith("/dlna/")) {
		       try {
		         if (original.startsWith("/dlna/:"))
		           original = original.replace("/dlna/:" + Integer.toString(lanPort), ""); 
		       } catch (Exception exception) {
		       
		       }
		       isDlna = true;
		     } else if (url.contains(":" + Integer.toString(lanPort) + "/")) {
		       // a file served by the local server is shared directly when it is small enough
		       try {
		         File file = new File(Utils.getFilesDirStringAbsolute(getApplicationContext()) + path);
		         if (!file.exists()) file = new File(path);
		         String mime = Utils.getMime(path);
		         if (isDebug) Log.i(TAG, "sMime: " + mime + " : " + path);
		         if (!mime.equals("") && file.isFile() && file.length() < 35000000L) {
		           return doShare(file, mime);
		         }
		         return "false";
		       } catch (Exception exception) {
		       
		       }
		     }
		     ServerSecurity serverSecurity = null;
		     if (isSmb) {
		       String share = path.replace("/stream.smb/", "");
		       int slash = share.indexOf("/");
		       if (slash >= 0) {
		         share = share.substring(0, slash);
		         path = path.replace("/stream.smb/" + share + "/", "/" + secId + "/");
		         url = "http://" + clientWANIP + ":" + Integer.toString(smbPort) + path.replace(" ", "%20");
		       } 
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0, share);
		     } else if (isDlna) {
		       String host = path.replace("/dlna/", "");
		       int slash = host.indexOf("/");
		       if (slash >= 0) {
		         host = host.substring(0, slash);
		         path = path.replace("/dlna/" + host + "/", "/" + secId + "/");
		         url = "http://" + clientWANIP + ":" + Integer.toString(lanPort) + path.replace(" ", "%20");
		       } 
		       String originalPath = original.replace("http://", "/dlna/");
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "nOrig: " + originalPath); 
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "nVer: " + path); 
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "veri: " + url); 
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0, host, originalPath);
		     } else if (original.startsWith("http")) {
		       if (original.contains("//192.168") || original.contains("//10.")) {
		         serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0);
		       } else {
		         return doShare(original);
		       } 
		     } else {
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0);
		     } 
		     Utils.addServerSecurity(serverSecurity);
		     return url.contains("?") ? doShare(url + "&sec=" + secId) : doShare(url + "?sec=" + secId);
		   }
	}
	
	public void sendNotificationUpdate(int config)
	{

	}
	
	public int getVideoID(String uri)
	{
		return -1;
	}

	public void hasCastieOnRoku(ConnectableDevice device)
	{

	}

	public void CastieUWPCheck()
	{

	}
	
	public void handleWVHistory() {

	}


    // A supported video site (see addSupportedSV); ignoreLoop skips the URL loop check for it.
    final class siteList {
        public String siteUrl;
        public boolean ignoreLoop;

        siteList(String siteUrl, boolean ignoreLoop) {
            this.siteUrl = siteUrl;
            this.ignoreLoop = ignoreLoop;
        }
    }
}
