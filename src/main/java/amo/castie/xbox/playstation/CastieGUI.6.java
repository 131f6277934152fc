package amo.castie.xbox.playstation;

import amo.utils.Utils;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CastieGUI extends AppCompatActivity
        implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener
 {

    DrawerLayout drawerLayout;
    private Menu optionsMenu;

     public WebView mScrape;
     public SwipeRefreshLayout mySwipeRefreshLayout;
     public ProgressBar wvPBar;
     public static String rokuIP = "";
     public static String rokuPO = "";
     public static Boolean bmLoading = Boolean.FALSE;
     public static String TAG = "CastieGUI";
     public boolean isMirrorEngaged=false;
     public int pLoads = 0;
     public int mRedirectCount = 0;
     public String lastUrl = "";
     public String loadingUrl = "";
     public boolean isReloading = false;
     public boolean safeReload = false;
     public String ytSig = "";
     public static int wvi;
     public long wvBlocks=0L;

     List<siteList> siteLists = new ArrayList<siteList>();

     // Receives the page HTML from the WebView's JavaScript
     final class HtmlBridge {
         Context context;
         HtmlBridge(Context context) {
             this.context = context;
         }

         @JavascriptInterface
         public final void showHTML(String html) {
             interpretHtml(html);
         }
     }

     public boolean wvVideoFound=false;
     public boolean disableADs=true;
     public boolean procOnce=false;
     private String pendingUrl = "";
     public String curWVURL="";
    public String lastToast = "";

     final Handler handler = new Handler();
     private int retryCount =0;

    public boolean isDebug = true;
    public boolean isWVDebug = false;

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
                    } catch (Exception c) {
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
                                        showToast("Mirror Enabled",1);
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
                if (errorCode == -15) return;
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

}
