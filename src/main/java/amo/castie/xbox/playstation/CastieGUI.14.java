package amo.castie.xbox.playstation;
import amo.smb.SambaServers;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main activity. It hosts the web view and the device list, and it reacts to device discovery. The
 * display adapter and LIST must hold the same devices, paired by "title:::id".
 */
public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {

     public static String TAG = "CastieGUI";
    DrawerLayout drawerLayout;
    public static boolean autoSelectXbox = false;
    public static String autoSelectFName = "";
    private Menu optionsMenu;

    public DiscoveryManager mDiscoveryManager;
    public ConnectableDevice mDevice;
     public Map<String, ConnectableDevice> allDevices;
    public ServiceSubscription<MediaControl.PlayStateListener> ssPSL ;
     public DeviceAdapter adapter;
     public WebView mScrape;
    private ArrayAdapter<DeviceDisplay> displayAdapter;
     public TextView deviceselect;
     public ArrayList<HashMap<String, String>> LIST;
    public AlertDialog pairingAlertDialog;
    public AlertDialog pairingCodeDialog;

    public boolean isReloading = false;

    public boolean safeReload = false;

    public List<SambaServers> ss;
    List<siteList> siteLists = new ArrayList<siteList>();

    public boolean procOnce = false;
    public static String CDash = "Castie-";
    public String curDevice = "";
    public String curDID = "";
    public String lastDID = "";

    public long curDur = 0;
    public boolean isTablet = false;

    public Boolean isPlaying = false;
    public Boolean autoRestart = true; //will attempt to re-connect last active devices that have the same id.

    /**
     * These handlers are created with the activity, so their posted tasks run on its main thread.
     */
    final Handler handler = new Handler();

    Handler delayHandler = new Handler();

    Handler pslHandler = new Handler();

    public boolean isDebug = true;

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
        findViewById(android.R.id.content).getRootView();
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

    final class HtmlBridge {
           Context context;

        HtmlBridge(Context context) {
              this.context = context;
          }

         /** Called from JavaScript with the page's HTML */
        @JavascriptInterface
        public final void showHTML(final String html) {
              interpretHtml(html );
        }
    }

    public void setupDeviceListeners () {
        runOnUiThread(new Runnable () {
            @Override
            public final void run() {

            } });
    }

//private data members
    private int pendingCount = 0;
    public MediaControl.PlayStateListener psl = new MediaControl.PlayStateListener() {

        @Override
        public final void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
                try {
                    Log.i("CastieGUI.MediaControl.PlayStateListener", "onSuccess: " + pendingCount);
                    // Counts down to zero and never goes below it. A Playing state resets it to
                    // zero outright.
                    if (pendingCount > 0) {
                        pendingCount--;
                    }

                    if (isDebug) {
                        Log.i("PLAYSTATE", playStateStatus.name());
                    }
                    if (playStateStatus == MediaControl.PlayStateStatus.Playing) {

                        doUIConfigChange(0);
                        setupDeviceListeners();
                        setupVolumeListener();
                        pendingCount = 0;
                        isPlaying = true;

                    } else {
                        isPlaying = false;

                        if (isDebug) {
                            Log.i(TAG, "curDur1: " + curDur);
                        }
                        // A non-playing state changes the UI only when no duration is recorded.
                        if (curDur == 0) {
                            if (isDebug) {
                                Log.i(TAG, "Playstate stop connect check one: " + getCurrentFocus());
                            }
                            doUIConfigChange(1);
                        }

                    }
                    if (isDebug) {
                        Log.i("PLAYSTATESTATUS: ", playStateStatus.name());

                    }
                } catch (Exception e) {
                    if (isDebug) {
                        e.printStackTrace();
                    }
                }


        }

        @Override
        public final void onError(ServiceCommandError error) {
        }

    };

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



}
