package amo.castie.xbox.playstation;
import amo.castie.http.HttpConnection;
import amo.smb.SambaServers;
import amo.utils.VideoWV;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.VolumeControl;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.cookie.Cookie;

/**
 * Activity that lists discovered cast devices, shows playback and volume controls, toggles the
 * device list, and turns scraped page content into playable media links.
 */
@SuppressWarnings("unused")
public class CastieGUI extends AppCompatActivity
		implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener{


	public static String TAG ="CastieGUI";
	public static boolean isPaid = false;
	public boolean isbmReward = false;



	public boolean openAppPSettings = false;

	public boolean volChange = false;
	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	protected AQuery aq;

	public boolean wvVideoFound = false;

	public boolean tabletLV = true;

	// Get the CapabilityFilter which matches capabilities that used in the application. 
	CapabilityFilter capabilityFilter = new CapabilityFilter(
			new String [] {
					"MediaPlayer.Play.Video",
					"MediaControl.Any",
					"VolumeControl.UpDown",

			} );






	CapabilityFilter imageCapabilityFilter = new CapabilityFilter(
			new String [] {
					"MediaPlayer.Display.Image"} );
	public  ConnectableDevice mDevice; // Device that user want to watch the media
	public  String  curDevice = "";
	public  boolean isTablet = false;
	public  long lastSCheck = 0L;
	public  boolean isImage = false;
	public  boolean isPortrait = false;
	public  boolean isDebug = true;

	public List<SambaServers> ss;
	List<Cookie> cookies = new ArrayList<>();
	List<siteList> sites = new ArrayList<>();
	List<VideoWV> videos = new ArrayList<>();

	final Handler handler = new Handler();
	private int retryCount = 0;

	// GUI
	public RelativeLayout playbackLayout;
	public SwipeRefreshLayout mySwipeRefreshLayout;
	public FrameLayout fragLayout;

	public LinearLayout llHide;

	public ListView listview;
	public DeviceAdapter adapter;
	public TextView deviceselect;
	public Button play, stop;
	public WebView mScrape;
	public Float mVolume;
	/**
	 * Both volumes start at 1.0, so the volume dialog opens at 100 until mVolume is updated.
	 */
	public Float sVolume = mVolume = 1.0F;



	private Menu optionsMenu;


	/**
	 * Can be called from any thread; the button change is posted to the UI thread.
	 */
	public void togglePlayback(final boolean playing) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (playing) {
						play.setBackgroundResource(R.drawable.ic_action_pause);
					} else {
						play.setBackgroundResource(R.drawable.ic_action_play);
					}
				}
			});
	}


	public void setVolume(final float Volume){

		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					// If mDevice is null or lacks VolumeControl, the exception is caught and only
					// printed.
					mDevice.getCapability(VolumeControl.class).getVolumeControl().setVolume(Volume, volSL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		});
	}

	/** Shows the volume dialog for the selected device, with a button to stop and disconnect it. */
	public void showDeviceOptions() {
		try{

			// Showing a dialog on an activity that is finishing can throw, so it returns early.
			if(isFinishing()){ return;}
			final android.app.Dialog dialog = new android.app.Dialog(this);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout =  inflater.inflate(R.layout.volume, (ViewGroup) findViewById(R.id.volLayout));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
            TextView title= (TextView)layout.findViewById(R.id.txtTitle);
            title.setText(curDevice);
            final TextView volumeText = (TextView) layout.findViewById(R.id.txtVolume);

			final Button ok  =  (Button) layout.findViewById(R.id.btnOk);
			final Button stop = (Button) layout.findViewById(R.id.btnStop);

			final  SeekBar volumeControl = (SeekBar) layout.findViewById(R.id.volSB);
			volumeControl.setMax(100);
			if (isDebug ) Log.i(TAG, "mVol is: "  + mVolume);
			// mVolume is in 0.0 to 1.0; for example 0.35 gives 35 on a seek bar whose maximum is
			// 100.
			int vLevel = (int) (mVolume * 100f);
			if (isDebug ) Log.i(TAG, "mVol is: "  + vLevel);

			volumeControl.setProgress(vLevel);
	
			volumeText.setText("Adjust Volume - currently: " + vLevel + "%");
			dialog.setCancelable(true);
			// Reset before the listener is attached, so the setProgress call above never counts as
			// a user change.
			volChange = false;
			volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int VolL = seekBar.getProgress();

					volumeText.setText("Adjust Volume - currently: " + VolL + "%");
					// Maps 0 to 100 onto 0.0 to 1.0; for example 45 becomes 0.45.
					float newVol = (float) (VolL) / 100;
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Float.toString(newVol) + "%");

					volChange = true;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					volChange = true;
				}
			});

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int VolL = volumeControl.getProgress();
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Integer.toString(VolL) + "%");
					float newVol = (float) (VolL) / 100;
					sVolume = newVol;
					if (isDebug ) Log.i(TAG, "New Volume is: "  + Float.toString(newVol) + "%");
					// sVolume is always stored, but the device is only told when the slider moved
					// in this dialog.
					if (volChange) setVolume(newVol);
					dialog.cancel();
				}

			});

			stop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(mDevice != null){
							if (!isPaid )	{
							// Playback is stopped before disconnecting only when isPaid is false.
							mDevice.getMediaControl().stop(null);    	   	   	   	   	       	
							}

							mDevice.disconnect();
						}
						resetDeviceDisplay();
						showPlaybackControls(false, "10866");    			   
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					dialog.cancel();
				}

			});
			dialog.show();
		}catch(Exception e) { e.printStackTrace();}
	}


	@SuppressLint("ObsoleteSdkInt")
	private boolean checkStoragePermission(){


		try {
			Log.i(TAG, "ORP");

			// Check the SDK version and whether the permission is already granted or not.
			int res;
			// LOLLIPOP and later check READ_EXTERNAL_STORAGE; older versions check
			// WRITE_EXTERNAL_STORAGE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				res =  ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				Log.i(TAG, "RES" + res);
			}	else  {
				Log.i(TAG, "WES0");
				res =  ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			List<String> permissionsNeeded = new ArrayList<String>();

			if (res !=  PackageManager.PERMISSION_GRANTED ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					Log.i(TAG, "RES " + res);
					permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				} else {
					Log.i(TAG, "WES " + res);
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				}
			}



			if (!permissionsNeeded.isEmpty()) {
				// Request code 12277 must match the one tested in onRequestPermissionsResult. The
				// result arrives later, so this returns false while the request is pending.
				ActivityCompat.requestPermissions(CastieGUI.this,
						permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
						12277);
				return false;
			}


		}catch (Exception e) { }
		// Also reached when an exception is swallowed, so failures report the permission as
		// granted.
		return true;

	}

	private void showPermissionRationale(){
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else builder = new AlertDialog.Builder(this);
		
		String msgMage = getResources().getString(R.string.help_permissions);

		builder.setTitle("Please enable Permission")
		.setIcon(R.drawable.castie_96)
		.setMessage(msgMage)
		.setNegativeButton(getResources().getString(R.string.stIS), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}})
			.setPositiveButton(getResources().getString(R.string.stRT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Set when the rationale cannot be shown and the permission is still denied. A
					// new request would show no system dialog, so the user is sent to the app's
					// settings page.
					if (openAppPSettings){
						try {
							Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",getPackageName(), null));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch(Exception e){ }

					} else checkStoragePermission();
				}

			});  
		AlertDialog alert = builder.create();
		alert.show(); 

	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "ORPR");

		if (requestCode == 12277) {
			boolean allGranted = true;
			// An interrupted request delivers empty arrays, which leaves allGranted true and shows
			// nothing.
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) allGranted = false;
			} 
			// Check whether every requested permission has been granted
			if (!allGranted) {
				for (String permission : permissions){

					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
						Log.e(TAG, "SSRPR : " + permission);
						showPermissionRationale();
					} else {
						// 0 is PackageManager.PERMISSION_GRANTED.
						if (ActivityCompat.checkSelfPermission(this, permission) == 0) {
							Log.e(TAG, "CSP : " + permission);
						} else {
							openAppPSettings = true;
							showPermissionRationale();
						}

					}
				}
			}
		}
	}

	public boolean repeatAll = false;

	/**
	 * On landscape tablets this switches hide_ll between a wide labelled panel and a narrow 110dp
	 * strip. Elsewhere it hides or shows the device list. A mode of 2 always collapses or hides; a
	 * mode below 2 allows expanding.
	 */
	public void swapVisibilityLV(final int mode) {
		if (isDebug ) Log.i(TAG, "SV: " + isTablet + " " + isPortrait + " :" + mode);
		if (isTablet  && !isPortrait)  {
			long currTime = System.currentTimeMillis();
			long timeDelta = currTime-lastSCheck;
			// Calls within 500 ms of the last accepted one are ignored; lastSCheck only advances
			// on accepted calls.
			if (timeDelta >= 500) {
				if (isDebug ) Log.i(TAG, "swipe ok...");
				lastSCheck = currTime;
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int height = metrics.heightPixels;
					int width = metrics.widthPixels;
					int nwidth = width / 2;

					llHide = findViewById(R.id.hide_ll);
					ViewGroup.LayoutParams layoutParams = llHide.getLayoutParams();

					float dpScale = getResources().getDisplayMetrics().density;

					// Converts dp to pixels with rounding; at density 2.0, 350dp is 700px and
					// 110dp is 220px.
					int widthDP350 =  (int)(350 * dpScale + 0.5f);
					int widthDP300 = (int)(300 * dpScale + 0.5f);
					int widthDP110 = (int)(110 * dpScale + 0.5f);



					//Adjust for Portrait Dev
					if ((width < height) && (nwidth >= 600))   {
						if (isDebug ) Log.i(TAG, "AdjustingT: "+ tabletLV + " " + width);
						int mPix = (nwidth/2);
						widthDP350 = (int)((mPix * dpScale) + 0.5f);
						widthDP300 = widthDP350;

					}

					// A current width under 350 is treated as the narrow state, so the panel
					// expands; otherwise it collapses.
					if ((layoutParams.width < 350) &&  (mode < 2))  {
						layoutParams.width =   widthDP350;
						if (width < 720) layoutParams.width =   widthDP300;
						adapter.showLabels(true);
						tabletLV = true;
					}
					else {
						layoutParams.width =   widthDP110;
						adapter.showLabels(false);
						tabletLV = false;

					}
					if (isDebug ) Log.i(TAG, "Exiting swapVisT: " + tabletLV +  " " + width);
				} catch (Exception ex) { ex.printStackTrace(); } 
			} else {if (isDebug ) Log.i(TAG, "Ignoring swipe, too fast...");}
			// Landscape tablets never reach the list show/hide logic below.
			return;

		} else if (isTablet && isPortrait){
			llHide = findViewById(R.id.hide_ll);
			ViewGroup.LayoutParams layoutParams = llHide.getLayoutParams();
			float dpScale = getResources().getDisplayMetrics().density; 
			if (isDebug )  Log.i(TAG, "T&P: " + tabletLV);
		} 


		// On phones nothing changes while a refresh runs or when the last touch-down was above the
		// top of deviceselect.
		if ((!isTablet) && (mySwipeRefreshLayout.isRefreshing() || (deviceselect.getTop() > tYDown)))  {
			if (isDebug ) Log.i(TAG, "SRL: " + mySwipeRefreshLayout.isRefreshing());
			if (isDebug ) Log.i(TAG, "dsGT: " + deviceselect.getTop() + " tyd: " + tYDown);	  
		} else {
			runOnUiThread(new Runnable() {
				public void run() {


					Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener() {


						@Override
						public void onAnimationStart(Animation animation) {
						}


						@Override 
						public void onAnimationRepeat(Animation animation) {
						}


						@Override
						public void onAnimationEnd(Animation animation) {

							listview.setVisibility(View.GONE);

						}

					}; 

					int vVal = listview.getVisibility();
					int pVal = playbackLayout.getVisibility();
					if ((vVal == View.VISIBLE) || (mode == 2)){


						Animation showTheList;

						showTheList = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
								-1.0f,Animation.RELATIVE_TO_SELF, 0.0f );

						showTheList.setDuration( 750 );
						showTheList.setFillAfter( true);
						showTheList.setAnimationListener( fadeOutAnimationListener );
						// The list is hidden at once only on phones and portrait tablets.
						if ( (! isTablet) || (isTablet && getOrientation() == Configuration.ORIENTATION_PORTRAIT) ) listview.setVisibility(View.GONE);
					} else {
						if ((vVal == View.GONE) || (mode < 2)){
							listview.setVisibility(View.VISIBLE);
							deviceselect.setVisibility(View.VISIBLE);

							if (( pVal == View.VISIBLE) || (mode == 2)) {
								fragLayout.setPadding(0, 0, 0, 0);
								mScrape.setPadding(0, 0, 0, 0);
							}  else if (!( pVal == View.VISIBLE) && !(mode == 2))  listview.setPadding(0, 0, 0, 0);

						}
					} 
				}
			});
		}
	}
	public int wvTop = 0;
	public int tYDown = 0;
	public int tXDown = 0;

	/**
	 * Sums getTop up the parent chain to give the view's offset within the root view. The view
	 * must be attached under that root.
	 */
	private int computeTopOffset(View view) {
		if (view.getParent() == view.getRootView()) return view.getTop();
		else return view.getTop() + computeTopOffset((View) view.getParent());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction()== MotionEvent.ACTION_DOWN)  {
			 tYDown = (int) event.getRawY();
			 tXDown  = (int) event.getRawX();
			 try {
				 wvTop = computeTopOffset(fragLayout);
				 int sC;
				 // Pull-to-refresh threshold. On a phone, deviceselect top 200 and wvTop 150 give
				 // 50 + 300 = 350. A touch at raw Y 100 scores 250, which is not above 350, so
				 // refresh stays enabled.
				 if (!isTablet) sC = (deviceselect.getTop() / 4) + (wvTop * 2);
				 else  sC = (wvTop * 2) + 400; 
				 // Only allow pull-to-refresh when the touch starts near the top of the content
				 if ((event.getRawY() + wvTop)  > sC){

					 // Disabling is skipped while a refresh is running, so an active refresh is
					 // not cut off.
					 if (!mySwipeRefreshLayout.isRefreshing()) {
						 mySwipeRefreshLayout.setEnabled(false);
						 mySwipeRefreshLayout.setRefreshing(false);

					 }

				 } else {mySwipeRefreshLayout.setEnabled(true);
				 }
			 } catch (Exception e){e.printStackTrace();};
		}
		// The event is always passed on; this override only records the touch and toggles refresh.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	GestureDetector gestureDetector = new GestureDetector(gestureListener);

	final class HtmlBridge {
		Context context;

		HtmlBridge(Context context) {
			this.context = context;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public final void showHTML(String html) {
			interpretHtml(html);

		}
	}

	private void showBmReward(){
		if (isDebug ) Log.i(TAG, "SBMR");
		isbmReward = true;
		String title = getResources().getString(R.string.pbReward);
		String msgMage = getResources().getString(R.string.pbRewardBM);
		showPopup(title, msgMage, "watchad");

	}

	private void onPlaybackLost(){
		Log.i(TAG, "PBLH");
		repeatAll = false;
		cancelMediaInfo("upgrade");
		if (!isImage) showWelcomeScreen(0);
	}

	public void workDM(final String vLink) throws Exception {
		// AQuery calls back getDMEmbed by name, so that method must stay public with the (String,
		// String, AjaxStatus) signature.
		aq.ajax(vLink, String.class, -1, this, "getDMEmbed");	
	}





	public void getDMEmbed(String url, String html, AjaxStatus status) {
		if (isDebug ) Log.i(TAG, String.valueOf(status.getCode()));
		if (html != null){
			String src = html;
			// Each piece after the first starts with a "url" value; backslashes are stripped below
			// to unescape slashes.
			String[] items = src.split("\"url\":\"");

			String vLink = "";
			String vLink1080 = "";
			String vLink720 = "";
			String vLink480 = "";
			String vLink384 = "";

			// Chromecast stream link, used when no MP4 link is found
			String fLink = "";
			if (src.contains("stream_chromecast_url\":\"")){
				int index = src.indexOf("stream_chromecast_url\":\"");
				// 24 is the length of the stream_chromecast_url marker, so the substring starts at
				// the value.
				int mLength = 24;
				if (index >= 0 ){

					fLink = src.substring(index + mLength);
					if (fLink.indexOf("\"") >= 0 ) fLink = fLink.substring(0, fLink.indexOf("\"")).replace("\\", "");

				}

			}



			for (String item : items) {
				String vLink3 = item.replace("\\", "");
				if (vLink3.indexOf("\"") < 0) continue;

				vLink3 = vLink3.substring(0, vLink3.indexOf("\"")) ;
				if (!vLink3.startsWith("http")) continue;
				if (!vLink3.contains(".mp4")) continue;

				// Quality is guessed from substrings in the URL, tested in this order. A later
				// link of the same tier overwrites an earlier one.
				if (vLink3.contains("1920") || (vLink3.contains("1080"))) vLink1080 = vLink3;
				else 
					if (vLink3.contains("720"))  vLink720 = vLink3;
					else 
						if (vLink3.contains("480"))vLink480 = vLink3;
						else 
							if (vLink3.contains("384"))vLink384 = vLink3;

			}

			// Preference order is 1080, 720, 480, 384, then the chromecast link.
			if (!vLink1080.equals("")) vLink = vLink1080;
			else if (!vLink720.equals("")) vLink = vLink720;
			else if (!vLink480.equals("")) vLink = vLink480;
			else if (!vLink384.equals("")) vLink = vLink384;
			else vLink = fLink;
			// Only links containing .mp4 or .m3u8 are played; in practice this only filters fLink,
			// since the MP4 candidates already contain .mp4.
			if ((vLink.equals("")) || (!((vLink.contains(".mp4"))||(vLink.contains(".m3u8"))))) return;
			if (isDebug ) Log.i(TAG, "FoundDM: " + vLink);
			wvVideoFound = false;

			setWVMediaItem(vLink);  

		}	
	}

	public void doVerySCheck(String url){
		try {  workVeryGetVLink(url);	
		} catch (Exception e) { }

	}	    	

	public void workVeryGetVLink(final String vLink) throws Exception {
		aq.ajax(vLink, String.class, -1, this, "getVeryVLink");	
	}

	public void getVeryVLink(String url, String html, AjaxStatus status) {
		if (isDebug ) Log.i(TAG, "VeryStream: " + String.valueOf(status.getCode()));
		if (html != null){
			String src = html;
			if (src.contains("\"videolink\"")){
				int index = src.indexOf("\"videolink\"");
				if (index >= 0 ){
					// Skips the 11-character "videolink" marker plus one more character; the link
					// runs up to the next "</p".
					src = src.substring(index+12);
					index = src.indexOf("</p");
					if (index >= 0) {
						String link = src.substring(0, index);
						Log.i(TAG, "VS: " + link);
						String vClink = "https://verystream.com/gettoken/" + link + "?mime=true";
						getVeryVideo(vClink);
					}
				}

			}

		} 	

	}	    	

	public void getVeryVideo(final String VClink) {
		// The request runs off the UI thread; only the resulting link is posted back to the UI
		// thread.
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {

				// making HTTP Request
				String location = "";
				try {
					HttpConnection connection = HttpConnection.newInstance(URI.create(VClink));
					connection.setMethod(HttpConnection.Method.GET);
					connection.execute();
					int responseCode = connection.getResponseCode();
					// Only the Location header is used, whatever the status code; it is null when
					// absent.
					location = connection.getResponseHeader("Location");
					if (isDebug ) Log.d("", "RESP " + responseCode);


					if (responseCode == 200 || responseCode == 201) {
						Log.i(TAG, "GVV: " + responseCode + " " + location);
					} else  Log.i(TAG, "GVV: " + responseCode + " " + location);
				}  catch (Exception io) { 
					if (io.getMessage() != null)Log.i(TAG,io.getMessage() );
					io.printStackTrace();
				}


				Log.i(TAG, "GVV Done.");
				// Returns without playing anything when no Location header was received.
				if ((location == null) || (location == "")) return;
				final String uLink = location;



				runOnUiThread(new Runnable() {
					public void run() {

						setWVMediaItem(uLink);

					}
				});

			}
		});
	}
	public void doVerySVLink(String url){
		try {  workVeryGetVideo(url);	
		} catch (Exception e) { }

	}	    	
}
