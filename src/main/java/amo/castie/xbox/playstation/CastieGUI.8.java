package amo.castie.xbox.playstation;
import amo.castie.http.HttpConnection;
import amo.utils.PlaylistItem;
import amo.utils.Utils;
import amo.utils.yth2.ExtractorException;
import amo.utils.yth2.YoutubeStreamExtractor;
import amo.utils.yth2.model.YTMedia;
import amo.utils.yth2.model.YTSubtitles;
import amo.utils.yth2.model.YoutubeMeta;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class CastieGUI extends AppCompatActivity implements
        MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener,
        AdapterView.OnItemClickListener,
        DiscoveryManagerListener {
    public static String TAG = "CastieGUI";
    public static String TAG_YTH = "CastieYTH";
    public static boolean isTorrentStream;
    protected AQuery aq;
    ActionBarDrawerToggle drawerToggle;
    public TextView txtCur;
    public TextView txtMax;
    public SeekBar sb;

    /**
     * Both handlers are created with the activity on the thread that constructs it. pslHandler
     * carries the delayed page-info lookup.
     */
    final Handler handler = new Handler();
    Handler pslHandler = new Handler();

    public Timer mediaInfoTimer;
    public Button play;
    public ConnectableDevice mDevice;
    public MediaControl mMediaControl;
    private Menu optionsMenu;

    public static boolean isPlaylist = false;
    public static boolean isFFRW = false;
    public static String lastPathURI = "";

    public boolean isDebug = true;

    private int counter = 0;

    public static List<PlaylistItem> playList = new ArrayList<PlaylistItem>();
    public static int plPos = 0;
    public String wvTitle = "";
    public String wvArtUrl = "";
    public String lastYTUrl = "";

    /**
     * Only logs the request status, and only when isDebug is on.
     */
    AjaxCallback<String> statusLogCallback = new AjaxCallback() {
        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            if (isDebug)
                Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

    GestureDetector gestureDetector = new GestureDetector(gestureListener);

    public void grabYTInfo(final String videoUrl) {

        runOnUiThread(new Runnable() {
            public void run() {

                YoutubeStreamExtractor ytEx = new YoutubeStreamExtractor(getBaseContext(), new YoutubeStreamExtractor.ExtractorListner() {
                    private ArrayList<String> streamUrls;

                    @Override
                    public void onExtractionDone(List<YTMedia> adaptiveStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitle, YoutubeMeta ytMeta) {
                        streamUrls = new ArrayList<String>();
                        boolean noAudio = false;
                        Iterator iter = muxedStream.iterator();
                        String s1_480p = "";
                        String s2_1080p = "";
                        String s2_720p = "";
                        String s3_HLS = "";
                        String s3_HLS4 = "";
                        String s3_HLS2 = "";
                        String s3_HLS3 = "";
                        int dur;
                        boolean isYouTube = false;
                        try {
                            dur =  Integer.parseInt(ytMeta.getLengthSeconds());
                            // A length under 30 seconds skips stream selection and, once per URL,
                            // schedules the page-info lookup instead. If the length doesn't parse,
                            // the exception is swallowed and normal selection runs.
                            if(dur < 30) {
                                // Short length: fall back to the page-info lookup
                                if (!lastYTUrl.equals(videoUrl)) {
                                    lastYTUrl = videoUrl;
                                    pslHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            grabGetInfo(videoUrl);
                                        }
                                    }, dur - 1000);
                                }
                                return;
                            }
                        } catch (Exception ex) {}

                        while (iter.hasNext()) {
                            YTMedia m = (YTMedia) iter.next();
                            int iTag = m.getItag();
                            String vURL = m.getUrl();

                            if (iTag == 22 || iTag == 37 || iTag == 18 || iTag == 59 || iTag == 38 || iTag == 78) {
                                if (isDebug)
                                    Log.i(TAG + "YTE", "v: " + iTag + " m: " + ytMeta.getTitle());
                                isYouTube = true;
                            }
                            switch (iTag) {
                                case 22:
                                    s2_720p = vURL;
                                    break;
                                case 18:
                                    s1_480p = vURL;
                                    break;
                                case 59:
                                    s1_480p = vURL;
                                    break;
                                case 78:
                                    s1_480p = vURL;
                                    break;
                                case 37:
                                    s2_1080p = vURL;
                                    break;
                                case 38:
                                    s2_1080p = vURL;
                                    break;
                                case 96:
                                    s3_HLS = vURL;
                                    noAudio = true;
                                    break;
                                case 95:
                                    s3_HLS4 = vURL;
                                    noAudio = true;
                                    break;
                                case 94:
                                    s3_HLS2 = vURL;
                                    noAudio = true;
                                    break;
                            }
                            streamUrls.add(m.getUrl());
                            // s3_HLS3 takes the last itag in 94..96 seen in list order, whichever
                            // of the three it is. It is vHLS's starting value.
                            if (iTag > 93 && iTag < 97){
                                s3_HLS3 = m.getUrl();
                            }
                        }

                        Iterator iterat = adaptiveStream.iterator();
                        while (iterat.hasNext()) {
                            YTMedia m = (YTMedia) iterat.next();
                            int audioTag = m.getItag();
                            if (audioTag == 22 || audioTag == 37 || audioTag == 38) {
                                isYouTube = true;
                                if (isDebug)
                                    Log.i(TAG + "YTE", "v: " + audioTag + " a: " + ytMeta.getTitle());
                            }
                            streamUrls.add(m.getUrl());
                            noAudio = true;
                        }

                        // These checks come after both loops, so the lists have already been
                        // walked. An empty adaptive or muxed list still ends here without casting
                        // anything.
                        if (adaptiveStream.isEmpty())
                            return;

                        if (muxedStream.isEmpty())
                            return;

                        // iTag is reused from here on as a flag: 1 means an MP4 URL was chosen.
                        // Priority runs 1080p slot, then 720p, then 480p, and only then the HLS
                        // slots for itags 96, 95, 94 in that order.
                        if (isYouTube || noAudio) {
                            String vHLS = s3_HLS3;
                            String mp4 = "";
                            int iTag = 0;
                            boolean useHLS = false;
                            if (!s2_1080p.equals("")) {
                                mp4 = s2_1080p;
                                iTag = 1;
                            } else {
                                if (!s2_720p.equals("")) {
                                    mp4 = s2_720p;
                                    iTag = 1;
                                } else {
                                    if (!s1_480p.equals("")) {
                                        mp4 = s1_480p;
                                        iTag = 1;
                                    } else {
                                        if (!s3_HLS.equals("")) {
                                            vHLS = s3_HLS;
                                            useHLS = true;
                                        } else {
                                            if (!s3_HLS4.equals("")) {
                                                vHLS = s3_HLS4;
                                                useHLS = true;
                                            } else {
                                                if (!s3_HLS2.equals("")) {
                                                    vHLS = s3_HLS2;
                                                    useHLS = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            YoutubeMeta.Thumbnail Thumb = ytMeta.getThumbnail();
                            String thumbUrl = "";
                            if (Thumb != null) {
                                thumbUrl = Thumb.getThumbnails().get(0).getUrl();

                                if (thumbUrl.contains(".png") || thumbUrl.contains(".jpg")) {
                                   if (thumbUrl.contains("?")) {
                                       int iP = thumbUrl.indexOf("?");
                                       if (iP >= 0) {
                                           thumbUrl = thumbUrl.substring(0, iP);
                                       }
                                   }
                                }
                            }
                            String Title = ytMeta.getTitle();
                            Log.i(TAG_YTH, Title + " : " + ytMeta.getVideoId());
                            Log.i(TAG_YTH, thumbUrl);
                            Log.i(TAG_YTH, "Dur: " + ytMeta.getLengthSeconds());
                            // The title and art URL are assigned before setWVMediaItem so they are
                            // in place while it runs. They are assigned again afterwards so they
                            // hold even if that call changed them.
                            if (iTag == 1){
                                wvArtUrl = thumbUrl;
                                wvTitle = Title;
                                setWVMediaItem(mp4);
                                wvArtUrl = thumbUrl;
                                wvTitle = Title;
                                Log.i(TAG_YTH, "SMI MP4");
                            }else if (useHLS){
                                String pat = getDeviceType();
                                if (!pat.equals("null")) {
                                    if (pat.equals("roku") || pat.equals("castie") || pat.equals("chromecast") || pat.equals("firetv")) {
                                        wvArtUrl = thumbUrl;
                                        wvTitle = Title;
                                        setWVMediaItem(vHLS);
                                        wvArtUrl = thumbUrl;
                                        wvTitle = Title;
                                        Log.i(TAG_YTH, "SMI HLS");
                                    }
                                }
                            }
                        }

                        String video = muxedStream.get(0).getUrl();
                        String audio = adaptiveStream.get(0).getUrl();
                        lastYTUrl = videoUrl;
                    }

                    // A failed extraction falls back to scraping the watch page, at most once per
                    // URL, using lastYTUrl as the guard.
                    @Override
                    public void onExtractionGoesWrong(ExtractorException e) {
                        e.printStackTrace();
                        if(isDebug)
                            Log.i(TAG + "YTE", e.getMessage());
                        if (!lastYTUrl.equals(videoUrl)) {
                            lastYTUrl = videoUrl;
                            handleYoutubeBCK(videoUrl);
                        }
                    }
                }).useDefaultLogin();
                ytEx.Extract(videoUrl);
            }
        });
    }
    /**
     * Pulls the video id from the first marker found: "video_id=", then "/watch?v=", then
     * "/embed/". The offsets 9 and 7 are those markers' lengths. Example: ".../watch?v=abc&t=5"
     * gives "abc". Without a following '&' (or '?' for embed), the whole tail is kept. The id is
     * also left empty if no marker appears after index 0.
     */
    public void grabGetInfo(String url)  {
        String ytId = "";
        int iP = url.indexOf("video_id=");
        if (iP > 0) {
            String tempUrl = url.substring(iP + 9); //remove 'video_id='
            ytId = tempUrl;
            iP = tempUrl.indexOf("&");
            if (iP > 0) {
                tempUrl = tempUrl.substring(0,iP);
                ytId = tempUrl;
                if(isDebug)
                    Log.i(TAG, "Url: " + url);
                if(isDebug)
                    Log.i(TAG, "YTID: " + ytId);
            }
        }else{
            iP = url.indexOf("/watch?v=");
            if (iP > 0) {
                String tempUrl = url.substring(iP + 9); //remove '/watch?v='
                ytId = tempUrl;
                iP = tempUrl.indexOf("&");
                if (iP > 0) {
                    tempUrl = tempUrl.substring(0,iP);
                    ytId = tempUrl;
                    if(isDebug)
                        Log.i(TAG, "Url: " + url);
                    if(isDebug)
                        Log.i(TAG, "YTID: " + ytId);
                }
            }else{
                iP = url.indexOf("/embed/");
                if (iP > 0) {
                    String tempUrl = url.substring(iP + 7); //remove '/embed/'
                    ytId = tempUrl;
                    iP = tempUrl.indexOf("?");
                    if (iP > 0) {
                        tempUrl = tempUrl.substring(0,iP);
                        ytId = tempUrl;
                        if(isDebug)
                            Log.i(TAG, "Url: " + url);
                        if(isDebug)
                            Log.i(TAG, "YTID: " + ytId);
                    }
                }
            }
        }
        grabYTInfo("https://www.youtube.com/watch?v=" + ytId);
    }

    public boolean seekTrack = false;

    /**
     * Runs the GET off the UI thread. A body containing ">Preparing" wins: the first href="..."
     * after it becomes the target. Otherwise the Location header is used.
     */
    public void handleRedirector(final String s) {
        if (isDebug)
            Log.i(TAG + "RH", "Running Redirect check...");
        Util.runInBackground(new Runnable() {
            public void run() {
                try {
                    URI uri = URI.create(s);
                    HttpConnection conn = HttpConnection.newInstance(uri);
                    conn.setMethod(HttpConnection.Method.GET);
                    conn.execute();

                    int rCode = conn.getResponseCode();
                    String respStr = conn.getResponseString();
                    String location = conn.getResponseHeader("Location");
                    String finLoc = "";
                    if (respStr.contains(">Preparing")) {
                        int iP = respStr.indexOf(">Preparing");
                        if (iP >= 0) {
                            String tRL = respStr.substring(iP);
                            iP = tRL.indexOf("href=\"");
                            if (iP >= 0) {
                                tRL = tRL.substring(iP + 6);
                                iP = tRL.indexOf("\"");
                                if (iP >= 0) {
                                    tRL = tRL.substring(0, iP);
                                    finLoc = tRL;
                                }
                            }
                        }
                    }
                    String fURl = (finLoc.equals("") ? location : finLoc);
                    // Only URLs accepted by Utils.validateMimeWV are cast, and setWVMediaItem is
                    // posted back to the UI thread. Any failure above drops silently.
                    if (Utils.validateMimeWV(fURl)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String rFullURL = fURl;
                                setWVMediaItem(rFullURL);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }, true);
    }

    public void handleYoutubeBCK(final String url) {

        if(isDebug)
            Log.i(TAG_YTH, "Running bck YTH.");

        runOnUiThread(new Runnable() {
            public void run() {
                aq.ajax(url, String.class, -1, new AjaxCallback() {
                    @Override
                    public void callback(String url, Object object, AjaxStatus status) {
                        String html = (String) object;

                        if(isDebug)
                            Log.i(TAG, "Status: " + status.getMessage());
                        String fv = "";
                        int iP = 0;

                        if (html != null) {
                            try {
                                // Walks every src attribute pointing at the videoplayback
                                // redirector and casts the first one whose URL contains itag=22 or
                                // itag=37.
                                while (html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback") > 0) {
                                    iP = html.indexOf("src=\"https://redirector.googlevideo.com/videoplayback");
                                    if (iP > 0) {
                                        // The +5 skips the characters src and the opening quote.
                                        // cIP is measured from there.
                                        String tstr = html.substring(iP + 5);
                                        int cIP = tstr.indexOf("\"");
                                        if (cIP > 0) {
                                            tstr = tstr.substring(0, cIP);
                                            if (tstr.indexOf("itag=22") > 0 || tstr.indexOf("itag=37") > 0) {
                                                fv = tstr;
                                                setWVMediaItem(fv);
                                                return;
                                            }
                                        }
                                        // iP + cIP lands a few characters before the closing
                                        // quote, past this match's start, so the next indexOf
                                        // finds the following src. Any exception ends the scan
                                        // with nothing cast.
                                        html = html.substring(iP + cIP);
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });
    }
    public long lastRS = 0;
    public long curRS = 0;
    public long posCT = 0;
    public boolean noCount = false;
    public boolean tryPos = false;
    public boolean setBuff = false;
    public boolean hasRewarded = false;
    public String lastPopup = "";

    List<siteList> siteLists = new ArrayList<siteList>();

    public void handleRWD() {
        try {

            // For paths containing ".m3u89", both rewind and forward hand off to the device
            // playlist control's next() and skip seeking.
            if (lastPathURI.contains(".m3u89")) {
                if (mDevice != null)
                    mDevice.getPlaylistControl().next(ffwdL);
                return;
            }

            if (isPlaylist) {
                isFFRW = true;
                if(isDebug)
                    Log.i(TAG, "PLRWD");
                // Playlist mode steps plPos back by one. At position 0 it only shows a toast.
                int iNewPos = plPos - 1;
                if (iNewPos < 0) {
                    String stPLUR = getResources().getString(R.string.stPLUR);
                    showToast(stPLUR, Toast.LENGTH_LONG);
                    return;
                }
                startPlaylist(iNewPos);
            } else {

                // curTime and timeJump are seconds; seek takes milliseconds. Example: curTime 100,
                // timeJump 30 gives 70000. Results below zero are clamped to 0.
                long newPos = (curTime - timeJump) * 1000;
                if (newPos < 0)
                    newPos = 0;

                // curSeekM records the target before the seek is issued.
                curSeekM = newPos;

                if(isDebug)
                    Log.i(TAG, "Seeking to: " + curSeekM);
                if (mMediaControl != null)
                    mMediaControl.seek(newPos, seekL);
            }
        } catch (Exception ex){}
    }

    public ResponseListener ffwdL = new ResponseListener() {
        @Override
        public void onSuccess(Object object) {}

        @Override
        public void onError(ServiceCommandError error) {
            if (error != null && error.getMessage() != null){
                if (isDebug)
                    Log.i(TAG, "FFwdErr: "+ error.getMessage());
            }
        }
    };

    /**
     * Seconds moved per forward or rewind press. It is static, so it is shared by all instances.
     */
    public static int timeJump = 30;

    public void handleFWD() {
        try {

            if (lastPathURI.contains(".m3u89")) {
                if (mDevice != null)
                    mDevice.getPlaylistControl().next(ffwdL);
                return;
            }

            if (isPlaylist) {
                isFFRW = true;
                if(isDebug)
                    Log.i(TAG, "PLFWD");
                int iNewPos = plPos + 1;
                if (iNewPos > playList.size()) {
                    String stPLUF = getResources().getString(R.string.stPLUF);
                    showToast(stPLUF, Toast.LENGTH_LONG);
                    return;
                }
                startPlaylist(iNewPos);
            } else {

                // Torrent streams refuse fast-forward and only show a toast.
                if (isTorrentStream) {
                    String lOut = getResources().getString(R.string.stTSFF);
                    showToast(lOut, Toast.LENGTH_LONG);
                    return;
                }

                // Compared against curDurM, which is in milliseconds. A jump that would pass the
                // end is ignored rather than clamped.
                long newPos = (curTime + timeJump) * 1000;
                if (newPos > curDurM)
                    return;

                curSeekM = newPos;

                if(isDebug)
                    Log.i(TAG, "Seeking to: " + curSeekM);
                if (mMediaControl != null)
                    mMediaControl.seek(newPos, seekL);
            }
        } catch (Exception ex){}
    }


    public long lastcurTime = 0;
    public long curTime = 0;
    public long curDur = 0;
    public long curDurM = 0;
    public long lCurDur = 0;
    public int curD = 0;
    public long curSeekM = 0;
    public int fMI = 0;

    public Boolean isPlaying = false;
    public Boolean isPaused = false;


    public boolean isPBEnding = false;

    /**
     * Clears the position-tracking flags before play. The seek bar is reset only when not resuming
     * from pause.
     */
    public void doPlay() {
        if(isDebug)
            Log.i(TAG, "Calling doPlay");

        try {
            tryPos = false;
            fMI = 0;
            noCount = false;

            if(!isPaused)
                sb.setProgress(0);

            // Prefers the cached media control and falls back to the device's own.
            if (mMediaControl != null)
                mMediaControl.play(playL);
            else if(mDevice!=null)
                mDevice.getMediaControl().play(playL);

            play.setBackgroundResource(R.drawable.ic_action_pause);
        } catch (Exception ex){
            ex.printStackTrace();

        }
    }

    public void doPause() {
        try {

            if (mDevice == null)
                return;

            // The control is re-fetched from the device capability on every pause and replaces the
            // cached one. With no device this is a no-op.
            mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
            if (mMediaControl != null) {
                if(isDebug)
                    Log.i(TAG, "Calling PauseMC");
                mMediaControl.pause(pauseL);
            }
            // The play icon is shown even if no pause command was sent.
            play.setBackgroundResource(R.drawable.ic_action_play);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void doStop() {
        if(isDebug)
            Log.i(TAG, "Calling Stop");
        hasRewarded = false;
        txtMax.setText("00:00:00");
        txtCur.setText("00:00:00");

        // All timing and state fields are reset before the stop command, so they read zero even if
        // stopping throws.
        seekTrack = false;
        lastPopup = "";
        curTime = 0;
        curDur = 0;
        curDurM = 0;
        lCurDur = 0;
        curD = 0;
        lastcurTime = 0;
        curRS = 0;
        lastRS = 0;
        posCT = 0;
        isPlaying = false;
        isPaused = false;
        setBuff = false;
        tryPos = false;
        try {

            if (mMediaControl != null) {
                mMediaControl.stop(stopL);
            } else {
                // With no cached control, this path needs mDevice. A null device throws, which is
                // caught and printed.
                mMediaControl = mDevice.getCapability(MediaControl.class).getMediaControl();
                mMediaControl.stop(stopL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the stop command succeeded.
        cancelMediaInfo("End");
    }

    public void endPlaybackVisuals() {
        // isPBEnding is set before the UI teardown.
        isPBEnding = true;
        if(isDebug)
            Log.i(TAG, "EndPlaybackV");

        showPlaybackControls(false, "4228");
        cancelNotifications("endPBV");

        // The timer may be null or already cancelled; both are ignored.
        try {
            mediaInfoTimer.cancel();
        } catch (Exception ex){}
    }

    public void doSeek(String newIss) {
        if(isDebug)
            Log.i(TAG, "Calling seekTo: ");
    }

    public void doSeekTo(long newPos) {
        if(isDebug)
            Log.i(TAG, "Calling seekTo: " + newPos);
        try {
            curSeekM = newPos;
            if (mMediaControl != null)
                mMediaControl.seek(newPos, seekL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if some service's name equals "Chromecast" exactly, case included.
     */
    public boolean isCCDevice(ConnectableDevice d) {
        Collection<DeviceService> PBS;
        boolean isCC = false;
        PBS = d.getServices();
        for (DeviceService service: PBS)
        {
            if (service.getServiceName().equals("Chromecast")) {
                isCC = true;
                break;
            }
        }
        return isCC;
    }

}
