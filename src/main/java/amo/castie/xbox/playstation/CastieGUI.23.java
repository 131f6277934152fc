package amo.castie.xbox.playstation;
import amo.castie.http.HttpConnection;
import amo.smb.SambaServers;
import amo.utils.ServerSecurity;
import amo.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class CastieGUI extends AppCompatActivity implements
		MediaFragment.OnPathChangedListener,
		PlaylistResultFragment.OnChangedListener,
		AdapterView.OnItemClickListener,
		DiscoveryManagerListener {

	public static String TAG = "CastieGUI";
	public static String CDash = "Castie-";

	public static boolean isPaid = false;
	
	DrawerLayout drawerLayout;
	NavigationView navigationView;
	ActionBarDrawerToggle drawerToggle;
	SharedPreferences prefs;
	RewardedAd rewardedAd;
	private Menu menu;
	public List<SambaServers> ss;
	
	public TextView wvUrlText;
	
	List<Cookie> cookies = new ArrayList<Cookie>();
	public String cookieHdr = "";
	
	List<siteList> siteLists = new ArrayList<>();
	
	public boolean isSVMChecking = false;
	public boolean wvVideoFound = false;
	public String curWVURL = "";
	public String lastToast = "";
	
    public String clientWANIP = "";
    
    final Handler handler = new Handler();
    
    public boolean isDebug = true;
    
    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    // If Castie is installed on an XBOX, launch it there instead of the default player
    static void launchCastieOnXbox(CastieGUI gui, MediaInfo info, ConnectableDevice device) {
        if (device == null) {
            return;
        }
        DIALService service = null;
        for (DeviceService deviceService : device.getServices()) {
            if (DIALService.class.isAssignableFrom(deviceService.getClass())) {
                service = (DIALService) deviceService;
                break;
            }
        }
        if (service != null && service.castieFound && device.getModelName() != null
                && device.getModelName().toLowerCase().contains("xbox")) {
            Log.i(TAG, "Castie is installed...overriding XBOX");
            DeviceDisplay display = gui.findDeviceBy(CDash + device.getFriendlyName(), 0);
            if (display != null) {
                onConnectPlay = true;
                service.launchCastie(null, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
                gui.doReconnect(display.device, true);
                return;
            }
            service.launchCastie(info, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
            return;
        }
        gui.dialogShow(false);
    }

    static void checkPaidStatus(CastieGUI gui) {
        if (gui.isDebug) {
            Log.i(TAG, "RA ASRA " + isPaid);
        }
        if (!isPaid) {
            gui.handleFreeUser();
            return;
        }
        if (gui.isDebug) {
            Log.i(TAG, "RA ASRA ignored...");
        }
    }

    static void runRewardedAdTask(CastieGUI gui) {
        if (gui.rewardedAd != null) {
            gui.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
	
	public class doGSVRequest extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params)
	    {
	        String url = params[0];

	        ArrayList<NameValuePair> httpParams = new ArrayList<>();

	        httpParams.add(new BasicNameValuePair("form", "Download"));
	        httpParams.add(new BasicNameValuePair("url", url));

	    	try {
				for (Cookie ck : cookies) {
	    			cookieHdr += ck.getName() + "=" + ck.getValue() + "; ";
	    		}
				
				cookieHdr = cookieHdr.trim();
			} 
			catch (Exception e1) {
				e1.printStackTrace();
				if(isDebug) Log.i(TAG, "GSVT, CE");
			}

	    	if(isDebug) Log.i(TAG, "in GSV TASK");
	    	
	    	try
	    	{
	    		HttpConnection httppost = HttpConnection.newInstance(URI.create("http://savevideo.me/get/"));
	    		
        		httppost.setMethod(HttpConnection.Method.POST);

        		if(isDebug) Log.i(TAG, "Cookie: [" + cookieHdr.length() + " chars]");
        		
        		httppost.addHeader("Accept","text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
        		httppost.addHeader("Accept-Language","en-US,en;q=0.5");
        		httppost.addHeader("Content-Type","application/x-www-form-urlencoded");
        		
        		httppost.addHeader("Cookie",cookieHdr);
        		
        		httppost.addHeader("Host","savevideo.me");
        		httppost.addHeader("Referer","http://savevideo.me/");
        		httppost.addHeader("Upgrade-Insecure-Requests","1");
        		httppost.addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");
	    		

            	UrlEncodedFormEntity form = new UrlEncodedFormEntity(httpParams);

            	httppost.setEntity(form.toString());

            	httppost.execute();
	    		
            	String sResponse = httppost.getResponseString();
	    		
	    		if(sResponse.indexOf(".mp4") > 0)
	    		{
		    		//find links
		    		String[] nSpl = sResponse.split("href=");
		    		
		    		for(String n: nSpl)
		    		{
		    			if(n.startsWith("\""))
		    			{
		    				String res = n.substring(1);// to get rid of the first quote
		    				
		    				if(res.startsWith("\""))
		    					res = res.substring(1);
		    				
		    				int b = res.indexOf("\"");
		    				
		    				if(wvVideoFound && curWVURL.contains(".m3u8"))
		    				{
		    					wvVideoFound = false;
		    				}
		    				
		    				if(b > 0 && !wvVideoFound)
		    				{
		    					String sb = res.substring(0, b);
		    					
		    					wvVideoFound = true;
		    					
		    					return sb;
		    				}
		    				
		    				
		    			}
		    		}
	    		}

	    		// embedded players: follow the embed link and look for a stream url with a known quality
	    		if(sResponse.indexOf("/embed/") >= 0)
	    		{
		    		String[] eSpl = sResponse.split("href=");
		    		
		    		for(String n: eSpl)
		    		{
		    			if(n.startsWith("\""))
		    			{
		    				String res = n.substring(1);
		    				
		    				if(res.startsWith("\""))
		    					res = res.substring(1);
		    				
		    				int b = res.indexOf("\"");
		    				
		    				if(b > 0)
		    				{
		    					String link = res.substring(0, b);
		    					
		    					if(link.contains("embed/"))
		    					{
		    						HttpConnection embedGet = HttpConnection.newInstance(URI.create(link));
		    						embedGet.setFollowRedirects(true);
		    						
		    						embedGet.addHeader("Accept","text/html,application/xhtml+xm\u2026plication/xml;q=0.9,*/*;q=0.8");
		    						embedGet.addHeader("Accept-Language","en-US,en;q=0.5");
		    						embedGet.addHeader("Content-Type","application/x-www-form-urlencoded");
		    						embedGet.addHeader("Host","dailymotion.com");
		    						embedGet.addHeader("Referer","https://www.dailymotion.com/us");
		    						embedGet.addHeader("Upgrade-Insecure-Requests","1");
		    						embedGet.addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:61.0) Gecko/20100101 Firefox/61.0");
		    						
		    						embedGet.execute();
		    						
		    						String[] uSpl = embedGet.getResponseString().split("\"url\":\"");
		    						
		    						for(String u: uSpl)
		    						{
		    							String head = u.substring(0, 7);
		    							int quote = head.indexOf("\"");
		    							
		    							if(quote >= 0)
		    							{
		    								String videoUrl = head.substring(0, quote);
		    								
		    								if(videoUrl.startsWith("http"))
		    								{
		    									boolean hasQuality = u.contains("\"1920\"") || u.contains("\"1080\"")
		    											|| u.contains("\"720\"") || u.contains("\"480\"");
		    									
		    									if(hasQuality && !wvVideoFound)
		    									{
		    										if(isDebug) Log.i(TAG, "YTFound: " + videoUrl);
		    										
		    										wvVideoFound = true;
		    										
		    										return videoUrl;
		    									}
		    								}
		    							}
		    						}
		    					}
		    				}
		    			}
		    		}
	    		}
	    		
	    		return "true";
	    	}
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	Log.e("HTTP","Error in http connection "+e.toString());
	        	return "err";
	        }
	    }

	    @Override
	    protected void onPostExecute(String res) {

	    	isSVMChecking = false;
	    	if(res.startsWith("http"))
	    	{
	    		curWVURL = res;
	    		
	    		String msg = "►" + "   " + "Tap here to play: %s" + "   " + "►";
	        	msg = msg.replace("%s", curWVURL.substring(0,10) + "...mp4");
	        	wvUrlText.setText(msg);
	        	if(isDebug) Log.i(TAG, curWVURL);
	    	}
	    }

	}

	@Override
	public void OpenLocalYouTubeURI(String uri, String title) {
		
	}

	@Override
	public void OpenPLRYouTubeURI(String uri, String title, String plId, String title2) {
		
	}
	
	@Override
	public void onShareYT(String videoUrl)
	{

	}

	protected class DeviceDisplay {

    	ConnectableDevice device;
    	Collection<DeviceService> services;
    	public int icon = 0;
    	public String id = "";
    	public String modelName = "";
    	public String title = null;

    	public DeviceDisplay(ConnectableDevice cd) {

    		device = cd;
    		title = device.getFriendlyName();
    		icon = 0;

    		id = device.getId();
    		modelName = device.getModelName();

    		services = device.getServices();
    	}

    	public DeviceDisplay(String initialMessage, String initialMessageID) {
    		title = initialMessage;
    		icon = 9;
    		id = initialMessageID;
    	}

    	public String getDetailsMessage() {
    		StringBuilder sb = new StringBuilder();

    		if (device == null) {
    			sb.append(title + " - " + modelName + "\n\n" + "ID: " + id);

    		} else {
    			sb.append(title + " - " + modelName + "\n\nID: " + id);

    		}

    		return sb.toString();
    	}

    	@Override
    	public boolean equals(Object other)
    	{
    		if(device == null)
    		{
    			return ((DeviceDisplay) other).title.equals(this.title) && ((DeviceDisplay) other).id.equals(this.id);
    		}
    		else
    		{
    			if (this == other) return true;
    			if (other == null || getClass() != other.getClass()) return false;
    			return device.equals(((DeviceDisplay) other).device);
    		}
    	}

    	public int position;

    	public void setPosition(int position)
    	{
    		this.position = position;
    	}
    	
    	public int getPosition()
    	{
    		return position;
    	}
    	
    }

	public class DevicesAdapter extends ArrayAdapter<DeviceDisplay> {
    	int layoutResourceId;
        Context context;
        
        private final class ViewHolder
        {
            TextView label;
            ImageView iconView;
        }
        
        DeviceDisplay data[] = null;
        
        public DevicesAdapter(Context context, int layoutResourceId, DeviceDisplay[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            View row = convertView;
            
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, viewGroup, false);
                
                holder = new ViewHolder();
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            DeviceDisplay objectItem = data[position];

            holder.label.setText(objectItem.title);
            holder.iconView.setImageResource(objectItem.icon);
            
            return row;
        }
    }
    
    public class MyFilter implements Filter
    {
        @Override
        public boolean isLoggable(LogRecord arg0) {
            return false;
        }
    }

	public enum PlaybackLocation {
		LOCAL, REMOTE
	}

	public enum PlaybackState {
		PLAYING, PAUSED, BUFFERING, IDLE
	}
	
	final class HtmlBridge {
	    Context context;

	    /** Instantiate the interface and set the context */
	    HtmlBridge(Context c) {
	        context = c;
	    }

	    // Hands the page HTML from javascript to the app
	    @JavascriptInterface
	    public final void showHTML(String html) {
	    	interpretHtml(html);
	    }
	}
	
	public void doUIConfigChange(int config)
	{
	}
    
	private final class ShareFileTask extends AsyncTask {
		private ShareFileTask() {
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			return resolveShareUrl((String[])paramArrayOfObject);
		}

		@Override
	    protected final void onPostExecute(Object res)
	    {
	    	if(!((String)res).equals("true"))
	    	{

	        	lastToast = "";
	        	showToast("Unable to access file.", 0);

	    	}
	    }

		private String resolveShareUrl(String... urls) {
		     String url = "";
		     String original = "";
		     int count = urls.length;
		     for (int n = 0; n < count; n++) {
		       original = urls[n];
		       url = original;
		     }
		     int smbPort = Utils.getSMBPort();
		     int lanPort = Utils.getLANPort();
		     if (clientWANIP.equals("")) clientWANIP = Utils.getWAN();
		     if (clientWANIP.equals("")) {
		       clientWANIP = Utils.grabWANNow();
		       if (!clientWANIP.equals("")) Utils.setWAN(clientWANIP);
		     } 
		     String secId = UUID.randomUUID().toString();
		     if (isDebug) Log.i(TAG, "UUID generated");
		     if (isDebug) Log.i(TAG, "CWAN: " + clientWANIP);
		     boolean isSmb = url.contains("smb://");
		     if (isSmb) {
		       url = url.replace(Integer.toString(lanPort) + "smb://", Integer.toString(smbPort) + "/stream.smb/");
		     } 
		     String path = url.replace("http://" + clientWANIP + ":" + Integer.toString(lanPort), "")
		             .replace("http://" + clientWANIP + ":" + Integer.toString(smbPort), "")
		             .replace("http://:" + Integer.toString(lanPort), "")
		             .replace("http://:" + Integer.toString(smbPort), "");
		     boolean isDlna = false;
		     if (path.startsWith("/dlna/")) {
		       try {
		         if (original.startsWith("/dlna/:"))
		           original = original.replace("/dlna/:" + Integer.toString(lanPort), ""); 
		       } catch (Exception exception) {
		       
		       }
		       isDlna = true;
		     } else if (url.contains(":" + Integer.toString(lanPort) + "/")) {
		       // a file served by the local server is shared directly when it is small enough
		       try {
		         File file = new File(Utils.getFilesDirStringAbsolute(getApplicationContext()) + path);
		         if (!file.exists()) file = new File(path);
		         String mime = Utils.getMime(path);
		         if (isDebug) Log.i(TAG, "sMime: " + mime + " : " + path);
		         if (!mime.equals("") && file.isFile() && file.length() < 35000000L) {
		           return doShare(file, mime);
		         }
		         return "false";
		       } catch (Exception exception) {
		       
		       }
		     }
		     ServerSecurity serverSecurity = null;
		     if (isSmb) {
		       String share = path.replace("/stream.smb/", "");
		       int slash = share.indexOf("/");
		       if (slash >= 0) {
		         share = share.substring(0, slash);
		         path = path.replace("/stream.smb/" + share + "/", "/" + secId + "/");
		         url = "http://" + clientWANIP + ":" + Integer.toString(smbPort) + path.replace(" ", "%20");
		       } 
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0, share);
		     } else if (isDlna) {
		       String host = path.replace("/dlna/", "");
		       int slash = host.indexOf("/");
		       if (slash >= 0) {
		         host = host.substring(0, slash);
		         path = path.replace("/dlna/" + host + "/", "/" + secId + "/");
		         url = "http://" + clientWANIP + ":" + Integer.toString(lanPort) + path.replace(" ", "%20");
		       } 
		       String originalPath = original.replace("http://", "/dlna/");
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "nOrig: " + originalPath); 
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "nVer: " + path); 
		       if (isDebug)
		         Log.i(CastieGUI.TAG, "veri: " + url); 
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0, host, originalPath);
		     } else if (original.startsWith("http")) {
		       if (original.contains("//192.168") || original.contains("//10.")) {
		         serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0);
		       } else {
		         return doShare(original);
		       } 
		     } else {
		       serverSecurity = new ServerSecurity(secId, path, null, null, new Date(), 0);
		     } 
		     Utils.addServerSecurity(serverSecurity);
		     return url.contains("?") ? doShare(url + "&sec=" + secId) : doShare(url + "?sec=" + secId);
		   }
	}

	public static boolean onConnectPlay;
	
	public void sendNotificationUpdate(int config)
	{

	}
	
	public int getVideoID(String uri)
	{
		return -1;
	}

	public void hasCastieOnRoku(ConnectableDevice device)
	{

	}

	public void CastieUWPCheck()
	{

	}
	
	public void handleWVHistory() {

	}
	
}
