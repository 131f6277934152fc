package amo.castie.xbox.playstation;
import amo.castie.http.MyScrape;
import amo.utils.Utils;
import amo.utils.subtitles.OSubtitle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.vungle.mediation.VungleExtrasBuilder;
import com.vungle.mediation.VungleInterstitialAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Main activity. It hosts the web view, the connected cast device, subtitle and torrent handling,
 * and ads for the free build.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

    public static String TAG = "CastieGUI";
    public static boolean isPaid = false;

    public static boolean clearWVCache;
    public static String rokuIP = "", rokuPO = "";

    // query strings
    public static String versionName, regionCode, regionLang, torrentSel = "";
    public static String searchE = "";

    // play or download permissions
    public static Boolean mayPlay = false, mayDL = false;

    public boolean isitShowing = false;

    // Time interstitial last shown, rewarded ads
    public long lastIShow = 0, lastRShow = 0;

    public int cDownloads = 0;

    // webview stuff
    public String webHome = "";

    List<siteList> siteLists = new ArrayList<>();

    // Used for sending the proper capabilities for discovery purposes
    CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
    public String lastToast = "";

    // --- Gesture detection
    GestureDetector gestureDetector = new GestureDetector(gestureListener);
    public boolean isTablet = false;
    public static boolean launchFolder = false;
    public static String aDirectory = "";
    final Handler handler = new Handler();

    // Banner Ads
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    private int pendingRequests = 0;

    private Menu optionsMenu;
    NavigationView navigationView;
    public boolean isDebug = true;
    public static int wvi;


    public RelativeLayout wvRelLayout;
    public WebView mScrape;
    public SwipeRefreshLayout mySwipeRefreshLayout;
    public FrameLayout fragLayout;
    public ConnectableDevice mDevice;
    public ProgressDialog dialog;

    Activity activity;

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
                        String txtData = new String(baf.toByteArray(), "UTF-8");

                        // Convert the SRT timestamps to VTT ones
                        Pattern timePattern = Pattern.compile("(\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?) --> (\\d\\d:\\d\\d:\\d\\d(?:[,.]\\d\\d\\d)?)");
                        BufferedReader reader = new BufferedReader(new StringReader(txtData));
                        StringBuilder vttBuf = new StringBuilder();
                        String line = null;
                        String newLine = System.getProperty("line.separator");
                        vttBuf.append("WebVTT").append(newLine).append(newLine);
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
                            FileOutputStream fos = new FileOutputStream(newSRT);
                            fos.write(txtData.getBytes());
                            fos.close();
                        } catch (Exception IOex) {
                            if (IOex.getMessage().toLowerCase().contains("denied")) {

                            }
                            err = true;
                        }
                        try {
                            File newVTT = subtitleFile(fPath, fileName);
                            FileOutputStream fos = new FileOutputStream(newVTT);
                            fos.write(vttBuf.toString().getBytes());
                            fos.close();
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
                                            fUrl = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + otsub.getSubFileName() + "?pin=" + Utils.getWifiPIN();
                                        } else if (mDevice.hasCapability("MediaPlayer.Subtitle.WebVTT")) {
                                            fUrl = "http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/Castie/Subtitles/" + otsub.getSubFileName().replace(".srt", ".vtt") + "?pin=" + Utils.getWifiPIN();
                                        }
                                        OnPlaybackURI(mobj.getLocation(), mobj.getTitle(), mobj.getDesc(), mobj.isCoverLocation(), fUrl);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            cancelDialog();
                            lastToast = "";
                            showToast(getResources().getString(R.string.stSERR), 1);
                            checkStoragePermission();
                        }
                    } else {
                        cancelDialog();
                        lastToast = "";
                        showToast("Error downloading file.\nError #: " + response, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Error downloading file.\nError: " + e.getMessage(), 1);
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
                    if (Build.VERSION.SDK_INT >= 21) {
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
    public void addScrollThumb(View obj) {
        try {
            if (isDebug) Log.i(TAG, "AST: Proc");
            // Uses private View fields by reflection. If a field or method is missing, or the
            // scroll cache is null, the exception is caught and the default thumb stays.
            Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
            Object scrollCache = scrollCacheField.get(obj);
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
}
