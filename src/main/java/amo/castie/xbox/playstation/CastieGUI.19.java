package amo.castie.xbox.playstation;

import amo.castie.http.HttpConnection;
import amo.castie.http.LocalProxyService;
import amo.smb.SambaServers;
import amo.utils.DownloadFileTask;
import amo.utils.Utils;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.cookie.Cookie;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener, PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener {
	public static String versionName;
	public static int versionCode;
	public static String TAG = "CastieGUI";
	public static boolean isTorrentStream = false;
	public static String viewFile = "";
	public static String viewTitle = "";
	public static boolean isPaid = false; 
	private Menu optionsMenu;
	public static String curImageUrl;
	public static String curDesc;
	public static String curRating = "";
	public static String curRuntime = "";
	public int cDownloads = 0;
	public static Boolean mayDL = false;

	List<Cookie> cookies = new ArrayList<>();

	private TextView descriptionView;
	List<siteList> siteLists = new ArrayList<>();
	public List<SambaServers> ss;

	DrawerLayout mDrawerLayout;
	public ProgressDialog dialog;
	public ConnectableDevice mDevice;

	protected AQuery aq;
	protected AQuery aq2;
	CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any", "VolumeControl.UpDown");

	public String curAWUrl = "";
	public String lastToast = "";
	public boolean isCastie = false;
	public long lastCCheck = 0L;

	public boolean infoPlay = false;
	final android.os.Handler handler = new android.os.Handler();
    private int retryCount = 0;

	public boolean isDebug = true;

	FAHelper analytics;

	public MediaPlayer.MediaInfoListener infoL = new MediaPlayer.MediaInfoListener() {
		@Override
		public void onSuccess(MediaInfo mediaInfo) {
		}

		@Override
		public void onError(ServiceCommandError error) {
		}
	};

	GestureDetector gestureDetector = new GestureDetector(gestureListener);

	// Bridge exposed to web views to hand page HTML back to the activity
	final class HtmlBridge {
	    Context context;

	    HtmlBridge(Context context) {
	        this.context = context;
	    }

	    /**
	     * Without this annotation the method is not callable from page JavaScript on API 17 and
	     * later.
	     */
	    @JavascriptInterface
	    public final void showHTML(String html) {
	        CastieGUI.this.interpretHtml(html);
	    }
	}

	public void workVeryGetVideo(String url) throws Exception {
		aq2.ajax(url, String.class, -1L, this, "getVeryVideo");
	}

	public void getVeryVideo(String url, String html, AjaxStatus status) {
		if (isDebug) Log.i(TAG, "VeryStream: "+status.getRedirect());
		if (isDebug) Log.i(TAG, "VeryStream: "+String.valueOf(status.getCode()));
	}
	
	public void doCastieCheck() {
		if (isCastie) return;
		
		long curT = System.currentTimeMillis();

		try {
			// The check runs at most once per 600000 ms (10 minutes). lastCCheck is set before the
			// request is sent, so a request that fails still waits out the full interval.
			if (curT - lastCCheck >= 600000) {
				if (isDebug) Log.i(TAG, "Castie Check...");
				lastCCheck = curT;
				workCastie("https://updates.example/app/appVer1.txt");
			} else
				if (isDebug) Log.i(TAG, "CC Delay..."+curT+":"+lastCCheck);
		} catch (Exception e) {
			if (isDebug) e.printStackTrace();
		}
	}

	public void workCastie(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getCastieKS");
	}

	/**
	 * AQuery calls this by the method name passed in workCastie, so its name and its (String,
	 * String, AjaxStatus) signature must stay as they are. The same rule holds for getVeryVideo,
	 * getIMDBTitle and getIMDBDesc.
	 */
	public void getCastieKS(String url, String html, AjaxStatus status) {
		if (isDebug) Log.i(TAG, "Castie Check: "+String.valueOf(status.getCode()));
		
		if (html != null) {
			// One "package:minVersionCode" entry per line
			String[] vbVals = html.split("\r\n");

			boolean vbIsLow = false;
			int vbVerMin = 0;
			String curPack = "market://details?id=amo.castie.xbox.playstation";
			String curPack2 = curPack.replace("market://details?id=", "");
			String vbPack1 = curPack2+":"+CastieGUI.versionName;

			try {
				for (String kvals: vbVals) {
					if (kvals.contains(curPack2)) {
						try {
							String verStr = kvals.split(":")[1];
							// Only two-character minimums are parsed. For the line
							// "amo.castie.xbox.playstation:42" with versionCode 41, the minimum is
							// 42 and the app counts as too old; longer or shorter values are
							// ignored.
							if (verStr.length() == 2) {
								vbVerMin = Integer.parseInt(verStr);
								if (CastieGUI.versionCode < vbVerMin) {
									vbIsLow = true;
									Log.i(TAG, "Not supported since: "+vbVerMin+":"+CastieGUI.versionCode);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The app is blocked when the list contains this package followed by the current
			// version name, or when the listed minimum is above versionCode. Only when neither
			// holds is isCastie set, and that stops all later checks.
			if (html.contains(vbPack1) || vbIsLow) {
				showPopup(getResources().getString(R.string.pbCNU), getResources().getString(R.string.pbCNUD), "update");
			} else
			isCastie = true;
		}
	}

    public void closeAndShowPS() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=amo.castie.xbox.playstation"));
                    CastieGUI.this.startActivity(intent);
                } catch (Exception e1) {
                    lastToast = "";
                    showToast(getResources().getString(R.string.stGPSW), 0);
                }
                // The process exits whether or not the store could be opened.
                System.exit(2);
            }
        });
    }

	public void workIMDB(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getIMDBTitle");
	}

	public void getIMDBTitle(String url, String html, AjaxStatus status) {
		if (isDebug) {
			Log.i(TAG, String.valueOf(status.getCode()));
		}
		
		if (html != null) {
			int idx = html.indexOf("class=\"rating rating-list\"");
			
			if (idx > 0) {
				// The offset 25 is the length of the marker minus its closing quote, so the quote
				// is left in place ahead of the id attribute.
				html = html.substring(idx+25);
				
				idx = html.indexOf("id=\"");
				if (idx > 0) {
					html = html.substring(idx+4);
					
					idx = html.indexOf("\"");
					if (idx > 0) {
						html = html.substring(0,idx);
						
						idx = html.indexOf("|");
						if (idx > 0) {
							html = String.format("http://m.imdb.com/title/%s/", html.substring(0,idx));
							try {
								workIMDBFull(html);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	public void workIMDBFull(String url) throws Exception {
		aq.ajax(url, String.class, -1L, this, "getIMDBDesc");
	}

	public void getIMDBDesc(String url, String html, AjaxStatus status) {
		if (isDebug) {
			Log.i(TAG, String.valueOf(status.getCode()));
		}
		
		if (html != null) {
			String desc = "";
			String rating = "";
			String rt = "";
			String genre = "";
			int idx = 0;
			
			idx = html.indexOf("genre\">");
			if (idx >= 0) {
				// The offset 7 is the length of genre">. The genre runs up to the next "</span".
				idx += 7;
				genre = html.substring(idx, html.indexOf("</span", idx));
				if (isDebug) Log.i(TAG, "Genre: "+String.valueOf(genre));
			} else
				genre = "";
			
			idx = html.indexOf("<time datetime=\"");
			if (idx > 0) {
				String part = html.substring(idx+1);
				idx = html.indexOf(">");
				if (idx > 0) {
					part = part.substring(idx);
					
					idx = part.indexOf("</time");
					if (idx > 0) {
						rt = part.substring(0,idx);
						if (isDebug) Log.i(TAG, "RT: "+rt.trim());
					} else
						rt = "";
				} else
					rt = "";
			} else
				rt = "";

			idx = html.indexOf("<span>Rated ");
			if (idx > 0) {
				if (isDebug) Log.i(TAG, "Found rated");
				// The offset 11 is the length of "<span>Rated". The text up to "for" is trimmed,
				// so "Rated PG-13 for violence" yields "PG-13".
				String part = html.substring(idx+11);

				idx = part.indexOf("for");
				if (idx > 0) {
					rating = part.substring(0,idx).trim();
					if (isDebug) Log.i(TAG, rating.trim());
				} else
					rating = "";
			} else
				rating = "";
			
			// This is a fallback used only when no "Rated" span was found. The offset 18 is the
			// length of the "contentRating" key, colon, space and opening quote.
			idx = html.indexOf("\"contentRating\": \"");
			if (idx > 0 && rating.equals("")) {
				if (isDebug) Log.i(TAG, "Found rated");
				String part = html.substring(idx+18);

				idx = part.indexOf("\"");
				if (idx > 0) {
					rating = part.substring(0,idx).trim();
					if (isDebug) Log.i(TAG, rating.trim());
				}
			}
			
			// The offset 28 is the length of the description meta prefix up to the opening quote
			// of its content.
			idx = html.indexOf("name=\"description\" content=\"");
			if (idx > 0) {
				String part = html.substring(idx+28);
				
				idx = part.indexOf("\"");
				if (idx > 0) {
					desc = part.substring(0,idx);
				} else
					desc = "";
			} else
				desc = "";

			idx = html.indexOf("itemprop=\"duration\"");
			// This is read only when no time element gave a runtime. The text sits between the
			// next ">" and "<", with newlines removed.
			if (idx >= 0 && rt.equals("")) {
				rt = html.substring(idx+19);

				idx = rt.indexOf(">");
				if (idx >= 0) {
					String part = rt.substring(idx+1);

					idx = part.indexOf("<");
					if (idx >= 0) {
						rt = part.substring(0,idx).trim().replace("\n", "");
						if (isDebug) Log.i(TAG, "RT: "+rt.trim());
						// remove new lines the server is adding.
					} else
						rt = "";
				}
			}
			
			idx = html.indexOf("itemprop=\"contentRating\" content=\"");
			if (idx >= 0 && rating.equals("")) {
				// The offset 34 is the length of the contentRating meta prefix up to the opening
				// quote of its content.
				String part = html.substring(idx+34);

				idx = part.indexOf("\"");
				if (idx >= 0) {
					rating = part.substring(0,idx);
					if (isDebug) Log.i(TAG, rating.trim());
				} else
					rating = "";
			} 
			
			idx = html.indexOf("<link rel='image_src' href=\"");
			if (idx > 0) {
				// The offset 28 is the length of the image_src link prefix up to the opening quote
				// of href.
				String part = html.substring(idx+28);
				idx = part.indexOf("\"");
				if (idx > 0) {
					String imageUrl = part.substring(0, idx);
				
					if (imageUrl.startsWith("http")) {
						// The static cur* fields are filled only while infoPlay is set. Otherwise
						// the result is only displayed.
						if (infoPlay) {
							curAWUrl = imageUrl;
							curImageUrl = imageUrl;
						}

                        aq2.id(R.id.imgInfo).progress(R.id.pbar).image(imageUrl, true, true, 128, R.drawable.placeholder_result, null, -2, 0.0F);
					}
				}
			} 
			
			// Nothing is shown unless both genre and description were found. The rating and
			// runtime are dropped in that case as well.
			if (!genre.equals("") && !desc.equals("")) {
				String mFull = "Genre: "+genre+"\n";
				mFull += desc;
				
				if (infoPlay) {
					curDesc = mFull;
					curRating = rating;
					curRuntime = rt;
				}
				descriptionView.setText(mFull);
				showRating(rating, rt.trim());
			}
		}
	}

	private void showRating(String rating, String rt) {
		ImageView ac = (ImageView) findViewById(R.id.rating_iv);
		TextView lblc = (TextView) findViewById(R.id.runtimeLbl);
		TextView times = (TextView) findViewById(R.id.runtime);
		boolean hasRating = true;

		rating = rating.toLowerCase();

		// Matching is by substring on the lowercased rating, so the longer codes must be tested
		// first. "tv-y7" contains "tv-y", "pg-13" and "tv-pg" contain "pg", and "tv-g" contains
		// "g". The bare "r" and "g" tests are catch-alls and must stay last.
		if (rating.indexOf("tv-y7") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y7);
		else if (rating.indexOf("pg-13") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg13);
		else if (rating.indexOf("nc-17") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_nc17);
		else if (rating.indexOf("tv-y") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_y);
		else if (rating.indexOf("tv-14") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_14);
		else if (rating.indexOf("tv-ma") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_ma);
		else if (rating.indexOf("tv-g") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
		else if (rating.indexOf("tv-pg") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_pg);
		else if (rating.indexOf("pg") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_pg);
		else if (rating.indexOf("r") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.mpaa_rating_r);
		else if (rating.indexOf("g") >= 0)
			aq2.id(R.id.rating_iv).progress(R.id.pbar).image(R.drawable.tv_rating_g);
		else
			hasRating = false;

		if (hasRating) {
			ac.setVisibility(View.VISIBLE);
			times.setVisibility(View.VISIBLE);
			lblc.setVisibility(View.VISIBLE);
		} else {
			ac.setVisibility(View.GONE);
			times.setVisibility(View.GONE);
			lblc.setVisibility(View.GONE);
		}

		// An empty runtime leaves the previous text in the view.
		if (!rt.equals("")) {
			TextView runtime = (TextView) findViewById(R.id.runtime);
			runtime.setText(rt);
		}
	}

	public void installOnRoku(final ConnectableDevice device) {
	    Util.runInBackground(new Runnable() { 
	        @Override
	        public void run() {
	            try {
	                // Port 8060 is the Roku External Control Protocol port. The request runs in
	                // the background and any failure is ignored.
	                HttpConnection connection = HttpConnection.newInstance(URI.create("http://"+device.getIpAddress()+":8060/install/")); 
	                connection.setMethod(HttpConnection.Method.POST);
	                connection.execute();
	                int responseCode = connection.getResponseCode();
	                if (isDebug) Log.d("", "RESP "+String.valueOf(responseCode));
	                
	            } catch (Exception e) { }
	        }   
	    });
	}

	public void setupCastieListeners() {
		try {
			LocalProxyService.setDurationListener(durL);
			LocalProxyService.setPositionListener(posL);
			LocalProxyService.setMediaInfoListener(infoL);
		} catch (Exception e) { }
	}

    public void dialogShow(boolean shw) {
		try {
			if (shw) {
				// Showing a dialog on a finishing activity has no window to attach to, so it is
				// skipped.
				if ( isFinishing() ) return;

				dialog = ProgressDialog.show(this, "", "Loading, please wait...", true);
				dialog.setCancelable(true);
				dialog.setIndeterminate(true);
				ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
				progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CastieGUI.this, R.color.holocyan2), PorterDuff.Mode.MULTIPLY);
				dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
				dialog.show();
			} else
				dialog.dismiss();
		} catch (Exception e) {}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the new intent makes later getIntent calls return it rather than the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

    private void handleIntent(Intent incomingIntent) {
		String action = incomingIntent.getAction();
		
		if (isDebug) Log.i(TAG, "OVIGA: "+action);
		
		if (Intent.ACTION_VIEW.equals(action)) {
			try {
				String ovi = incomingIntent.getDataString();
				String ovf = Utils.getFileNameFromUri(ovi);
				String ovt;

				if (isDebug) Log.i(TAG, "OVI: "+String.valueOf(ovi));
				if (isDebug) Log.i(TAG, "OVF: "+String.valueOf(ovf));

				if (ovf.startsWith("magnet")) {
					ovt = Utils.getMagnetTitle(ovi);
				} else {
					ovt = ovf;
				}

				// With type 1, a non-torrent path under Castie/Downloads/ is played directly when
				// a device is selected. Any other path falls through to the MIME check below.
				if (incomingIntent.hasExtra("type")) {
					int itype = incomingIntent.getExtras().getInt("type");
					if (itype == 1) {
						if (isDebug) Log.i(TAG, "HIC: "+String.valueOf(itype));
						
						if (!ovi.startsWith("magnet") && !ovi.contains(".torrent")) {
							boolean isValid = true;
							
							if (!ovi.contains("Castie/Downloads/"))
								isValid = false;
							
							if (isValid) {
								if (isDebug) Log.i(TAG, "HIC: DirLaunch...loading");

								if (mDevice != null) {
									isTorrentStream = true;
									OnPlaybackURI(ovi, ovt, "", "", "");
								} else
									showPleaseSelect("");
								return;
							}
						}
					}
				} else {
					// Without a type extra, magnet links and .torrent files go to torrent handling
					// and stop here.
					boolean isValid = false;
					
					if (ovi.startsWith("magnet"))
						isValid = true;
					else if (ovi.contains(".torrent"))
						isValid = true;
					
					if (isValid) {
						handleTorrent(ovi);
						return;
					}
				}
				
				boolean isHTTP = ovi.startsWith("http");
				boolean valid = Utils.validateMime(ovi);
				
				if (valid) {
					if (isHTTP) {
						// The URL and title are kept in statics for the "view" popup action to
						// use.
						viewFile = ovi;
						viewTitle = ovt;
						showPopup(getResources().getString(R.string.pbPOD), getResources().getString(R.string.pbPODT), "view");
					} else {
						if (mDevice != null)
							OnPlaybackURI(ovi, ovt, "", "", "");
						else
							showPleaseSelect("");
					}
				} else {
                    // A link to updates.example/aldl is resolved through Firebase Dynamic Links.
                    // Only a deep link containing "upgrade" or ending in "aldl" opens the upgrade.
                    if (ovi.contains("updates.example/aldl")) {
                        FirebaseDynamicLinks.getInstance()
                            .getDynamicLink(incomingIntent)
                            .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                                @Override
                                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                    Uri deepLink = null;
                                    if (pendingDynamicLinkData != null) {
                                        deepLink = pendingDynamicLinkData.getLink();
                                        String s = deepLink.toString();
                                        Log.i(TAG, "ALDL: "+String.valueOf(s));

                                        if (s.contains("upgrade"))
                                            loadUpgrade();
                                        else if (s.endsWith("aldl"))
                                            loadUpgrade();
                                    }
                                }
                            });
                    } else {
                        lastToast = "";
                        showToast(getResources().getString(R.string.stFNS), 0);
                    }
				}
			} catch (Exception e) {
			
			}
		}
	}

    public void runDownloadTask(String file, String title) {
		if (isDebug) Log.i(TAG, "Starting DL for: "+String.valueOf(title));
		
		if (!checkStoragePermission()) 
			return;

		// Free users who are flagged mayDL are recounted first. A count of zero clears the flag
		// and starts no download.
		if (!isPaid) {
			if (mayDL) {
				cDownloads =  Utils.curDownloads(true, true, false, false);
				if (cDownloads == 0) {
					mayDL = false;
					return;
				}
			}
		}

		try {
			if (analytics != null)
				analytics.trackPageView("/CastieDL");
		} catch (Exception e) {
			
		}
		
		DownloadFileTask downloadTask = new DownloadFileTask(this);

		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
		// downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, title);
		else
			downloadTask.execute(file, title);
		
		lastToast = "";
		showToast(getResources().getString(R.string.stDLSS), 1);
	}
}
