package amo.castie.xbox.playstation;
import amo.utils.Utils;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CastieGUI extends AppCompatActivity implements
		MediaFragment.OnPathChangedListener,
		PlaylistResultFragment.OnChangedListener,
		AdapterView.OnItemClickListener, DiscoveryManagerListener{

	public static String TAG = "CastieGUI";

	DrawerLayout drawerLayout;
	public int dpPadding90;

	//Fragment Layout
	public FrameLayout fragLayout;

	//Playback Layout
	public RelativeLayout wvRelLayout;
	public RelativeLayout playbackLayout;
	public ListView listview;
	public TextView txtCur;
	public TextView txtMax;
	public SeekBar sb;
	public Button rwdBtn;
	public Button ffBtn;

	public Button play;

	//Header
	public static String lastPathURI = "";
	public static boolean isPlaylist = false;
    public static boolean isFFRW = false;
	public static MediaInfo lastMI = null;
	public View footerView;

	public boolean pblHandled = false;
	public String pblLimit = "30";

	//UX
	public long lastIShow = 0;
	public WebView mScrape;
	public int tBrowseMF = 0;
	private int retryCount = 0;
	public AlertDialog pairingAlertDialog;
	public AlertDialog pairingCodeDialog;
	public int tYDown = 0;
	public int mRedirectCount = 0;
	List<siteList> siteLists = new ArrayList<>();

	public boolean tabletLV = true;


	//OTHER
	public static int plPos = 0;
	public String curDevice = "";
	public String lastToast = "";
	FAHelper analytics;

	public long curTime = 0;
	public long lastcurTime = 0;
	public long curDur = 0;
	public long curDurM = 0;
	public int curD = 0;
	public long curSeek = 0;
	public boolean isTablet = false;

	public Boolean isPlaying = false;
	public Boolean isPaused = false;
	public Boolean isStopped = false;

	//FLAGS
	public boolean tryPos = false;
	public boolean isImage = false;
	public boolean upgradeCancel = false;
	public boolean repeatAll = false;
	public boolean runningCancel = false;
	public boolean isPortrait = false;
	public boolean doStopNow = false;

	final Handler handler = new Handler();
	Handler posHandler =  new Handler();
	Handler pslHandler =  new Handler();

	public ConnectableDevice mDevice;
	public Timer mediaInfoTimer;
	public PowerManager.WakeLock wl;
	public WifiManager.WifiLock wifil;

	private boolean backKeyNeeded = false;
	private int nextCacheCount = 0;
	private int cacheCount = 0;

	public boolean isDebug = true;
	public boolean seekTrack = false;
	private Menu optionsMenu;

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
					getOrientation();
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
     * any exception. If opening fails, the null stream makes close throw, and that is swallowed
     * along with close errors.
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
            inChannel.transferTo(0, inChannel.size(), outChannel);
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

	// JavaScript bridge that hands page HTML to interpretHtml
	final class HtmlBridge {
		Context context;

		HtmlBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		@SuppressWarnings("unused")
		public final void showHTML(String html) {
			interpretHtml(html);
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
}
