package amo.castie.xbox.playstation;

import amo.castie.torrents.CastieTorrentFS;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.androidquery.AQuery;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main activity: hosts the media and playlist fragments, listens for device discovery, and shows
 * the info panel and the action popups.
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
	public static String TAG = "CastieGUI";
    public static boolean autoSelectXbox = false;
    public static String autoSelectFName = "";

	public ConnectableDevice mDevice;
    /**
     * Refreshed from Utils.curDownloads only for unpaid users, when a torrent is played or its
     * popup is cancelled.
     */
    public int cDownloads = 0;

    private Animation fadeAnimation;
    TransparentPanel infoPanel;
    private TextView infoTitle;
    private TextView descriptionView;
    private ImageView imgInfo;
    DrawerLayout drawerLayout;
    protected AQuery aq2;
    FAHelper analytics;

    public  boolean ispbLReward = false;

    public boolean loadRAWhenReady = false;
    public String lastPUAction = "";
    public String lastPopup = "";
    List<siteList> siteLists = new ArrayList<siteList>();
    public String lastToast = "";
    public String ytTitle = "";
    public boolean infoPlay = false;
    final Handler handler = new Handler();
    private int retryCount = 0;
    public boolean isDebug = true;
    /**
     * viewFile and viewTitle are read by the "view" popup and its buttons, so set them before
     * calling showPopup with that action.
     */
    public static String viewFile = "";
    public static String viewTitle = "";
    public static String rokuIP= "";
    /**
     * Read by the "torrent" popup when it is built and again when a button is pressed.
     */
    public static String torrentSel = "";
    public static boolean isPaid = false;

    public static String curRating = "";
    public static String curRuntime = "";
    public static String curShareUrl;
	/**
	 * showMoreInfo clears infoPlay for any other share URL, so the stored rating and runtime only
	 * apply to the item with this URL.
	 */
	public static String infoPlayUrl = "";
    /**
     * Checked before the unpaid test in the "view" download button, so it allows the download
     * whether or not the user has paid.
     */
    public static Boolean mayDL = Boolean.FALSE;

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
            applyRatingAndRuntime(CastieGUI.curRating, CastieGUI.curRuntime.trim());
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
                if(android.os.Build.VERSION.SDK_INT>=21)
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
                                        loadRAd();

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
                                                        if (((DeviceService) ds).getServiceDescription() != null && ((DeviceService) ds).getServiceDescription().getInstall() != null && (((DeviceService) ds).getServiceDescription().getInstall() instanceof RemoteInstallService)) {
                                                            Log.i(TAG, "Install Service: " + ((DeviceService) ds).getServiceDescription().getInstall().toString());
                                                            repair = (RemoteInstallService) ds.getServiceDescription().getInstall();

                                                        } else {
                                                            if (((DeviceService) ds).getServiceDescription().getInstall() == null) {
                                                                Log.i(TAG, "RIS Null, checking DM");
                                                                ConcurrentHashMap<String, RemoteInstallService> hm = DiscoveryManager.getInstance().getAFTVIS();
                                                                if (hm != null) {
                                                                    Log.i(TAG, "Size: " + hm.size());
                                                                    RemoteInstallService tIS = hm.get(mDevice.getFriendlyName());
                                                                    if (tIS != null) {
                                                                        Log.i(TAG, "Found in DM");
                                                                        ((DeviceService) ds).getServiceDescription().setInstall(tIS);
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
                                            if (android.os.Build.VERSION.SDK_INT >= 26) {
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
                                    if (android.os.Build.VERSION.SDK_INT >= 26) {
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
                                    // The value 1 is Toast.LENGTH_LONG.
                                    showToast(getResources().getString(R.string.stDLSS), 1);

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

}
