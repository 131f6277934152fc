package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.apache.http.cookie.Cookie;

/**
 * Main activity: web view, device list, media browsing and playback control, and discovery
 * callbacks all arrive here.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener, DiscoveryManagerListener {

    //Logging related
    public boolean isDebug = true;
    public static String TAG = "CastieGUI";

    //Prefix of Castie device names
    public static String CDash = "Castie-";

    //NAV Drawer related
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    //other vars..
    public boolean castiePaused = false;
    public boolean needsInterS = false;
    public boolean PBLimitReached = false;
    public boolean pblHandled = false;
    public String pblLimit = "30";
    SharedPreferences prefs;
    public TextView deviceselect;
    public static CastieBookmark bml;
    public long lastIShow = 0;
    private String subtitleLang = "";
    public boolean stAuto = true;
    public String pslRun = "";
    private String durationMode = "rem";
    public int wvTop = 0;
    public int lastUrlC = 0;
    public String webHome = "";
    FAHelper analytics;

    //Web related
    public WebView mScrape;
    List<Cookie> cookies = new ArrayList<Cookie>();
    List<siteList> siteLists = new ArrayList<siteList>();
    public boolean disableADs = true;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";
    public AlertDialog dlg = null;
    private String pendingUrl = "";
    public String curWVURL = "";
    public static Boolean webLoading = false;
    public static String webLoadUrl = "";
    public static boolean launchFolder = false;
    public static String aDirectory = "";

    //SMB Samba Server list
    public List<SambaServers> ss;

    //Device connection related
    public DeviceAdapter adapter;
    public ConnectableDevice mDevice;
    public String curDID = "";
    public String lastDID = "";

    public String lastToast = "";
    public boolean isTablet = false;

    public Boolean isPlaying = false;
    public Boolean isPaused = false;
    public Boolean autoRestart = true;
    public static boolean orTryPos = false;
    public boolean tryPos = false;

    public static boolean isPaid = false;

    public boolean allowRoaming = false;

    //Handlers
    final Handler handler = new Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();

    private boolean backKeyNeeded = false;

    private int cacheCount = 0;

    //gesture detector
    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    //searchEngine...
    public static String searchE = "";

    //how far to skip ahead in seconds
    public static int timeJump = 30;

    public ArrayList<HashMap<String, String>> LIST;

    private Menu optionsMenu;

    //Clear WebView cache on next resume
    public static boolean clearWVCache = false;

    //When possible, load up last played video again if not currently loaded
    public static String readyToPlayFile = "";
    public static String lastreadyToPlayFile = "";
    public static String readyToPlayTitle = "";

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
            final boolean equals = mode.equals("ST");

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
                        String v1 = editText.getText().toString();
                        Log.i(TAG,"OKV: "+v1);
                        if(!v1.equals(""))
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

            if(!equals) {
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
                    public void onFocusChange(View view, boolean b) {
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
                        if (b) {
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
                            if (!equals) {

                                String curUrl = "";
                                curUrl = mScrape.getOriginalUrl() != null ? mScrape.getOriginalUrl() : "";

                                // Rejects empty input and the URL already loaded, showing a toast
                                // instead of reloading.
                                if (value == null || value.equals(curUrl) || value.equals("")) {
                                    showToast(getResources().getString(R.string.stURL), 0);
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
                                    showToast(getResources().getString(R.string.stURL), 0);
                                else {
                                    //got some input, check it and start playback with the subtitle
                                    if (value.startsWith("http"))
                                    {
                                        // Accepted only for http(s) input containing ".srt" or
                                        // ".vtt", case-insensitively. Other http input is ignored
                                        // with no toast.
                                        if(value.toLowerCase().contains(".srt") || (value.toLowerCase().contains(".vtt"))) {
                                            lastToast = "";
                                            showToast(getResources().getString(R.string.stSUB), 0);
                                            // Restarts the current curWVURL with the same title,
                                            // description and art, plus the subtitle URL as the
                                            // fifth argument.
                                            OnPlaybackURI(curWVURL, wvTitle, wvDesc, wvArtUrl, value);
                                        }
                                    }
                                    else
                                        showToast(getResources().getString(R.string.stURL), 0);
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

        lm = LogManager.getLogManager();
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
                    Log.i(TAG, "Was set to: " + parent.getLevel().toString());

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
                    Log.i(TAG, "Level: " + logger.getLevel().getLocalizedName());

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
                    if (mr.length > 1) {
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
            showToast(getResources().getString(R.string.stGPSW), 0);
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

        final class HtmlBridge {
            Context context;

            /** Instantiate the interface and set the context */
            HtmlBridge(Context c) {
                context = c;
            }

            /** Pass the page HTML back to the activity */
            @JavascriptInterface
            public final void showHTML(String html) {
                interpretHtml(html);
            }
        }
}
