package amo.castie.xbox.playstation;

import amo.billing.BillingClientLifecycle;
import amo.utils.BookmarkUtil;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.AQuery;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class CastieGUI extends AppCompatActivity
        implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {
    public static String TAG = "CastieGUI";
    public static boolean isPaid = false;
    /**
     * Static, so the playlist is shared by all instances of this activity and lasts beyond any
     * single one.
     */
    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public boolean isDebug = true;
    private boolean billingReady = false;
    private boolean billingBusy = false;
    public static String curTitle;
    public static String curImageUrl;
    public static boolean showPU = false;
    public static Boolean mayDL = false;
    public String lastPUAction = "";
    private ArrayAdapter<DeviceDisplay> displayAdapter;
    public Timer mediaInfoTimer;
    public ConnectableDevice mDevice;
    private int retryCount = 0;
    public boolean userRated = false;
    public TextView wvUrlText;
    public WebView mScrape;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";
    public String curAWUrl = "";
    private String lastPageUrl = "";
    public String curWVURL = "";
    public boolean wvVideoFound = false;
    private Animation fadeAnimation;
    TransparentPanel infoPanel;
    private TextView infoTitle;
    private TextView descriptionView;
    public String lastToast = "";
    private Menu optionsMenu;
    public String ytTitle = "";
    protected AQuery aq2;
    public boolean isImage = false;
    DrawerLayout drawerLayout;
    final Handler uiHandler = new Handler();
    Handler posHandler = new Handler();
    Handler pslHandler = new Handler();
    FAHelper analytics;
    private BillingClientLifecycle billingLifecycle;
    public int ucreward = 0;
    public boolean allowNextBM  = false;
    public boolean isXboxCastie = false;
    public boolean isMirrorEngaged = false;
    public boolean isdlReward = false;
    List<siteList> siteLists = new ArrayList<siteList>();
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
     * Exposed to page JavaScript through the WebView; showHTML runs on the WebView's JavaScript
     * bridge thread, not the UI thread, so interpretHtml runs there too.
     */
    final class HtmlBridge {
        Context context;

        /**
         * Instantiate the interface and set the context
         */
        HtmlBridge(Context c) {
            context = c;

        }

        /**
         * Passes the page's HTML on to interpretHtml
         */
        @JavascriptInterface
        public final void showHTML(String html) {

            CastieGUI.this.interpretHtml(html);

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
        Log.i(TAG,"art: "+mo.isCoverLocation());
        Log.i(TAG,"url: "+mo.getItemURL());
        lastToast = "";
        if (!inPlaylist(mo.getItemURL())) {
        PlaylistItem pli = new PlaylistItem(mo.getTitle(), mo.getDesc(), mo.getItemURL(), mo.getItemURL(), mo.isCoverLocation(), Utils.getMime(mo.getItemURL()));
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
            if (Build.VERSION.SDK_INT < 21) optionsMenu.findItem(R.id.action_mirror).setVisible(false);
        if (isMirrorEngaged) {optionsMenu.findItem(R.id.action_mirror).setVisible(false);}}
            catch (Exception e) {e.printStackTrace();}
       // Full screen is used in every variant except the Xbox one.
       if (isXboxCastie){setFullscreen(false);}else{setFullscreen(true);}
        return true;

    }

}
