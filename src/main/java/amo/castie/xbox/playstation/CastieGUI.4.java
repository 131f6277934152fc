package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.smb.SambaServers;
import amo.utils.Base642;
import amo.utils.DrawableTextView;
import amo.utils.ErrorHandler;
import amo.utils.Utils;
import amo.utils.flipperCrypto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.google.android.material.navigation.NavigationView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

	// OTHER CONSTANTS
	public static String regionCode;
	public static String regionLang;

    // PAID FLAG
    public static boolean isPaid = false;

    // SEARCH ENGINE
    public static String searchE = "";

    // MAIN SCRAPING VIEW
    public WebView mScrape;
    public ProgressBar wvPBar;
    public RelativeLayout wvRelLayout;
    public TextView wvUrlText;

    // GENERICS
    public static int versionCode;
    public static String versionName;
    public static int dls;
    public static boolean isTorrentStream = false;

    // HANDLERS FOR TIMERS OR AUTOUPDATES OF INTERFACE
    Handler delayHandler = new Handler();
    Handler pslHandler = new Handler();
    private int retryCount = 0;

    // SHARED PREFS
    SharedPreferences prefs;

    // SAMBA SERVERS
    public List<SambaServers> ss;

    // HELPER FOR DEVICE LISTS
    public ArrayList<HashMap<String, String>> LIST;
    public DeviceAdapter adapter;

    // HELPER FOR ANALYTICS
    FAHelper analytics;

    // ANNOTATION STRING FOR LOGGING
    public static String TAG = "CastieGUI";

    // CASTIE IDS
    public String castie_itemId;
    public String castie_sessionId;
    public String castie_id;
    public String castie_lastVer;

    public static String lastPathURI = "";
    public static String lastPlay = "";

    // SCRUBBING VALUE
    public static int timeJump = 30;

    // CURRENT PLAYING INFOS
    public static boolean showPU = false;
    public static String infoPlayUrl = "";
    public static String curTitle;
    public static String curDesc;
    public static String curShareUrl;
    public static String curImageUrl;
    public static int wvi;
	public String curAWUrl = "";

    protected AQuery aq;
    protected AQuery aq2;

    public String currentIP = "";
    public String curWVURL = "";

    public PowerManager pm;

    // FIELD VARIABLES
    public int ucpause = 0;
    public int ucreward = 0;
    public int ucstop = 0;
    public boolean needsInterS = false;
	public boolean isXboxCastie = false;
	public int cDownloads = 0;

    private String subtitleLang = "";

    public String curDevice = "";
    public String lastDID = "";
    public String lastToast = "";

    public boolean stAuto = true;

    public String xboxInstalls = "";
    public String allInstalls = "";

    public String wifiPIN = "";

    private String durationMode = "rem";

    public String lastC = "";

    // NAVIGATION DRAWER
    Activity activity;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    public Toolbar tBar;
    private Menu optionsMenu;

    // GLOBALS
    public String creds = "";

	public long wvBlocks = 0;
	public long cMediaP = 0;
    public String webHome = "";

    // COOKIE HELPER
    List<Cookie> cookies = new ArrayList<>();

    // SITE LIST IMPORTS
    List<siteList> siteLists = new ArrayList<>();
    public boolean disableADs = true;

	public Context tContext;

    public boolean userRated = false;

    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";

    // GLOBAL CLASS VARIABLES-
    public RelativeLayout playbackLayout;
    public FrameLayout fragLayout;
    public TextView deviceselect;

    // BUTTONS
    public Button play, pause, stop, rwdBtn, ffBtn;
    public ImageView btnInfo;
    public ImageView btnRepeat;
    private ImageView imgShare;

    // TEXTVIEWS
    public TextView txtCur, txtMax;

	// LIST VIEW FOR DEVICES
    public ListView listview;
    public ConnectableDevice mDevice;

    // SEEKBAR FOR CONTROLLING TIME
    public SeekBar sb;

    private ArrayAdapter<DeviceDisplay> displayAdapter;

    // INFO POPUP
    private Animation fadeAnimation;
    Animation popupHideAnim;
    TransparentPanel infoPanel;
    private ImageView hidePopupButton;
    private TextView infoTitle;
    private TextView descriptionView;
    private ImageView imgInfo;

    // PLAYBACK TIMES
    public long curDur = 0;
    public long curDurM = 0;
    public long curSeekM = 0;

    public boolean isTablet = false;
    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean autoRestart = true;
    public String clientWANIP = "";
    public int lastSMBPort = 0;
    public int lastLANPort = 0;
    public boolean ccSelected = false;
    public boolean repeatAll = false;

    public boolean isPortrait = false;
    public boolean doStopNow = false;

    public boolean checkPlay = false;
    public boolean infoPlay = false;
    public boolean allowRoaming = false;

    public boolean setBuff = false;

	final Handler handler = new Handler();

    public boolean isDebug = true;

    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    public boolean seekTrack = false;

    // BILLING FIELDS
    private BillingClientLifecycle billingLifecycle;
    private boolean billingReady = false;
    private boolean billingBusy = false;

    final class HtmlBridge
    {
        Context context;
        
        HtmlBridge(Context context)
        {
            this.context = context;
        }
        @JavascriptInterface
        public void showHTML(String html)
        {
            interpretHtml(html);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView throws when the system WebView is missing or being updated. In that case
        // the store page for it is opened and the activity finishes. Exceptions whose message
        // lacks "webview" are swallowed.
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
            }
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

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The item is checked and the drawer closed before dispatch. Returning
                        // true keeps the item shown as selected, even for ids with no case here.
                        item.setChecked(true);
                        drawerLayout.closeDrawers();

                        switch (item.getItemId()) {
                            case R.id.ni_home:
                                tBar.getMenu().clear();
                                tBar.setTitle("Castie");
                                triggerInter();
                                break;

                            case R.id.ni_help:
                                Intent helpInt = new Intent(CastieGUI.this, Help.class);
                                startActivity(helpInt);
                                break;
                        }
                        return true;
                    }
                });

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
                        if (time.startsWith("01:") || time.startsWith("02:"))
                            time = time.substring(1);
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
                    DeviceDisplay deviceDisplay = (DeviceDisplay)displayAdapter.getItem(index);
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
                            caps = capabilities.get(x).toString();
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

        if (repeatAll)
            btnRepeat.setImageResource(R.drawable.btn_repeat_all_off_pressed);

        // SET BUTTON HANDLERS
        rwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDebug) {
                    if (isDebug) {
                        Log.i(TAG, "OnRWD: " + setBuff + " " + isPlaying + " " + isPaused);
                    }
                }
                handleRWD();
            }
        });

        ffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDebug) {
                    if (isDebug) {
                        Log.i(TAG, "OnFWD: " + setBuff + " " + isPlaying + " " + isPaused);
                    }
                }
                handleFWD();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isDebug) {
                    if (isDebug) {
                        Log.i(TAG, "OnPlay: " + setBuff + " " + isPlaying + " " + isPaused);
                    }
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
                    if (isDebug) {
                        Log.i(TAG, "OnPause: " + ccSelected);
                    }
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
                    if (isDebug) {
                        Log.i(TAG, "OnStop: " + ccSelected);
                    }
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
                processPurchases(purchases);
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

    /**
     * Only logs the status message. The response body is not used.
     */
    AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String html, AjaxStatus status) {
            if (isDebug){ Log.i(TAG, "gsv: " + status.getMessage()); }
        }
    };

}
