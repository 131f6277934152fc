package amo.castie.xbox.playstation;

import amo.utils.PlaylistItem;
import amo.utils.Utils;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

public class CastieGUI extends AppCompatActivity implements
MediaFragment.OnPathChangedListener,
PlaylistResultFragment.OnChangedListener,
AdapterView.OnItemClickListener,
DiscoveryManagerListener {

   public static String TAG = "CastieGUI";
   public static String curDesc;
   public static String curImageUrl;
   public static String curMime;
   public static String curShareUrl;
   public static String curTitle;
   public static int dls;
   /**
    * Static state is shared by every instance of the activity and outlives any single one.
    */
   public static String readyToPlayFile = "";
   public static String readyToPlayTitle = "";
   public static int wvi;
   public static boolean isPaid = false;
   public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
   public static int plPos = 0;
   public static boolean isPlaylist = false;
   public static String lastPlay = "";
   public static String savePL = "";
   public static String infoPlayUrl = "";
   public static Boolean mayDL = false;
   public static String liStreams = "LiveInternetStreams";
   DrawerLayout drawerLayout;
   ActionBarDrawerToggle drawerToggle;
   NavigationView navigationView;
   public ConnectableDevice cDevice;
   SharedPreferences prefs;
   FAHelper analytics;
   public ConnectableDevice mDevice;
   public WebView mScrape;
   public Button play;
   public RelativeLayout playbackLayout;
   public PowerManager pm;
   private Menu menu;
   public Button stop;
   private ArrayAdapter<DeviceDisplay> deviceAdapter;
   public WifiManager.WifiLock wifil;
   public PowerManager.WakeLock wl;
   public boolean isPBEnding = false;
   public boolean triggerReward = false;
   public boolean isCastieM3u = false;
   public int pLoads = 0;
   public long wvBlocks = 0L;
   public long cMediaP = 0L;
   List<siteList> sites = new ArrayList<siteList>();
   /**
    * A device must offer video playback, some media control and volume up/down to pass this
    * filter.
    */
   CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");
   public String curAWUrl = "";
   public String curDevice = "";
   public String expDevice = "";
   public String lastDID = "";
   public String lastToast = "";
   public Boolean isPlaying = false;
   public Boolean isPaused = false;
   public Boolean isStopped = false;
   public String clientWANIP = "";
   public boolean tryPos = false;
   public boolean isImage = false;
   public boolean isImageSS = false;
   public boolean ccSelected = false;
   public boolean doStopNow = false;
   final Handler mainHandler = new Handler();
   Handler handler = new Handler();
   private Handler playlistHandler = new Handler();
   private boolean backKeyNeeded = false;
   private int counter = 0;
   public boolean isDebug = true;
   AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
      @Override
      public void callback(String url, String result, AjaxStatus status) {
         if (isDebug)
            Log.i(TAG, "gsv: " + status.getMessage());
      }
   };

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
            display = deviceAdapter.getItem(position);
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
         DeviceDisplay item = deviceAdapter.getItem(position);
         if (isDebug)
            Log.i(TAG, "OIC_DS: " + item.modelName + " " + item.title);
         // curDevice carries the section title plus a space before the device name, so that prefix
         // is removed before comparing with the friendly name.
         String current = curDevice.replace(getResources().getString(R.string.title_section1) + " ", "");
         if (item.device.getFriendlyName().equals(current)) {
            showToast(getResources().getString(R.string.stAC), 0);
            return;
         }
      } catch (Exception e) {
         if (isDebug)
            Log.i(TAG, "OIC_Err3: " + e.getMessage());
      }
      lastToast = "";
      showToast(getResources().getString(R.string.stPSCPI), 0);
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
               url = "http://"+clientWANIP+":"+ Integer.toString(Utils.getLANPort())+shareUrl;
         } else {
            url = "http://"+clientWANIP+":"+ Integer.toString(Utils.getLANPort())+shareUrl;
         }
         try {
            if (analytics != null)
              analytics.trackPageView("/ShareTask");
            ShareFileTask sft = new ShareFileTask();
            sft.execute(new String[] { url } );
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
                 mio.isCoverLocation(),
                 Utils.getMime(mio.getItemURL())
              );
              playList.add(pli);
              added = true;
            } catch (Exception e) {
            }
         }
         if (added) {
              lastToast = "";
              showToast(getResources().getString(R.string.stPLIA), 0);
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
               curAWUrl = info.isCoverLocation();
               curImageUrl = info.isCoverLocation();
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
               playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.isCoverLocation(), info.getSubinfo());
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
         // Only an index past size() takes the end-of-playlist path; an index equal to size()
         // throws in get() and lands in the catch below.
         if (plIndex > playList.size()) {
            isImageSS = false;
            showToast(getResources().getString(R.string.stPLE), 1);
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
               showToast(getResources().getString(R.string.stNS), 0);
            }
      } else if (info.getItemURL() != null && !isPaid) {
          showPopup(getResources().getString(R.string.pbPremium), getResources().getString(R.string.pbDownload), "upgrade");
      } else {
          showToast(getResources().getString(R.string.stNS), 0);
      }
   }

   @Override
   public void OnPlaybackURI(String url, MediaObject info) {
     curAWUrl = info.isCoverLocation();
     curImageUrl = info.isCoverLocation();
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
     // server URL; other URLs are only tracked here.
     if (url.contains("stream.smb")) {
        if (isDebug)
           Log.i(TAG, url);
        if (analytics != null)
          analytics.trackPageView("/PlaybackSMB");
        playContent(url + "?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.isCoverLocation(), info.getSubinfo());
     } else if (url.contains("castie.m3u8")) {
        if (analytics != null)
           analytics.trackPageView("/PlayAll");
        isCastieM3u = true;
        playContent("http://" + Utils.getLocalIpAddress() + ":" + Integer.toString(Utils.getLANPort()) + "/castie.m3u8?pin=" + Utils.getWifiPIN(), mDevice, info.getTitle(), info.getDesc(), info.isCoverLocation(), info.getSubinfo());
     } else {
        if (analytics != null)
           analytics.trackPageView("/Playback");
     }
   }
}
