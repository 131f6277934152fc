package amo.castie.xbox.playstation;

import amo.utils.CastieAsyncResponse;
import amo.utils.CastieAsyncTask;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import amo.utils.subtitles.AsyncSubtitles;
import amo.utils.subtitles.ORequest;
import amo.utils.subtitles.OSubtitle;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file is an excerpt of the CastieGUI class. It covers notifications, bookmark and web
// loading, subtitle search and selection, and the handling of Roku and Xbox installs.
// Members used here but declared elsewhere in the class:
//   public void playContent(String url, ConnectableDevice device, String title, String description, String imageUrl, String subtitle)
//   public void showPopup(String title, String message, String key)
//   public void showToast(String message, int duration)
//   public void downloadAndCheckSRT(String fileName, OSubtitle subtitle, MediaObject media)
//   public void showDialog(String message)
//   public void cancelDialog()
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener
{
    public static String TAG = "CastieGUI";
    private Menu optionsMenu;
    public static Boolean bmLoading = false;
    public static Boolean webLoading = false;
    public static String webLoadUrl = "";
    public static CastieBookmark bml;
    Handler pslHandler = new Handler();
    final Handler handler = new Handler();
    public static boolean isRokuInstalled = false, rokuInstall = false, hasSTSupport = false;
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static int lastSTS = 0;
    public boolean isCastieM3u = false;
    public static boolean isCastieUWP = false, castieInstall = false, isCastieUWPE = false;
    public String xboxInstalls = "";
    public String allInstalls = "";
    SharedPreferences prefs;
    public ConnectableDevice mDevice;
    List<siteList> siteLists = new ArrayList<>();
    public Timer scanTimer = null;
    public int scanT = 0;
    public String lastToast = "";
    private int counter = 0;
    public boolean isDebug = true;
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
    private String subtitleLang = "";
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
                        final List<OSubtitle> list1 = new ArrayList<OSubtitle>();
                        List<String> dNames = new ArrayList<String>();
                        // Only the first 10 results are offered, whatever their format. For
                        // example, 25 results give 10 choices.
                        int cv = 0;
                        for (OSubtitle t : list)
                        {
                            if (cv < 10) {
                                list1.add(t);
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
                        if (Build.VERSION.SDK_INT >= 21)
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
                                    Log.i(TAG, "OSS: " + list1.get(item).getSubFileName());
                                lastSTS = item;
                            }
                        });
                        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isDebug)
                                    Log.i(TAG, "OSS: " + list1.get(lastSTS).getSubFileName());
                                downloadAndCheckSRT(list1.get(lastSTS).getSubFileName(), list1.get(lastSTS), mo);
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
            Pattern MY_PATTERN = Pattern.compile("S(\\d*)E(\\d*)");
            Matcher m = MY_PATTERN.matcher(oToSearch.toUpperCase());
            while (m.find()) {
                String s = m.group(1);
                String d = m.group(2);
                // The marker is found in an uppercased copy, but replace() works on the original
                // text and is case-sensitive. For example, "Show S01E02" becomes "Show  season 01
                // episode 02".
                oToSearch = oToSearch.replace("S" + s + "E" + d, "");
                oToSearch += " season " + s + " episode " + d;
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
}
