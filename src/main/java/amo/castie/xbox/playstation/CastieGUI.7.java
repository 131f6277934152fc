package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import amo.utils.Utils;
import amo.utils.VideoWV;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.connectsdk.discovery.DiscoveryManagerListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CastieGUI extends AppCompatActivity implements MediaFragment.OnPathChangedListener,
        PlaylistResultFragment.OnChangedListener, AdapterView.OnItemClickListener, DiscoveryManagerListener
{
    public static String TAG = "CastieGUI";
    protected AQuery aq;
    public WebView mScrape;
    private Menu menu;
    public List<SambaServers> ss;
    public TextView wvUrlText;
    public String lastUrl = "";
    public int lastUrlIN = 0;
    public int lastUrlMax = 4;
    public int lastUrlC = 0;
    public boolean safeReload = false;

    List<siteList> siteLists = new ArrayList<>();
    List<VideoWV> videoWVs = new ArrayList<>();

    public boolean isSVMChecking = false;
    public boolean wvVideoFound = false;
    public boolean procOnce = false;
    public String wvTitle = "";
    public String wvDesc = "";
    public String wvArtUrl = "";
    public String curWVURL = "";
    public String lastToast = "";

    final Handler handler = new Handler();
    Handler pslHandler = new Handler();
    private int counter = 0;
    public boolean isDebug = true;

    AjaxCallback<String> ajaxCallback = new AjaxCallback<String>()
    {
        @Override
        public void callback(String url, String html, AjaxStatus status)
        {
            if (isDebug)
                Log.i(TAG, "gsv: " + status.getMessage());
        }
    };

    public void setupSaveMeCookies()
    {
        if (isDebug)
            Log.i(TAG, "Setting gsv");
        aq.ajax("http://savevideo.me/", String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String html, AjaxStatus status)
            {
                if (isDebug)
                    Log.i(TAG, "gsv1: " + (html == null));
            }
        });
    }

    public void genSaveVideo(String url)
    {
        if (isDebug)
            Log.d(TAG, "gsvR: " + url);
        try
        {
            List<BasicNameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("form", "Download"));
            data.add(new BasicNameValuePair("url", url));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(data, "UTF-8");
            Map<String, Object> params = new HashMap<>();
            params.put("%entity", ent);
            aq.ajax("http://savevideo.me/get/", params, String.class, ajaxCallback);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getMimeTypeWV(String fileUrl)
    {
        String type = null;
        String fe = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        if (fe != null)
        {
            if (fe.equals("js"))
                return "text/javascript";
            if (fe.equals("woff"))
                return "application/font-woff";
            if (fe.equals("woff2"))
                return "application/font-woff2";
            if (fe.equals("ttf"))
                return "application/x-font-ttf";
            if (fe.equals("eot"))
                return "application/vnd.ms-fontobject";
            if (fe.equals("svg"))
                return "image/svg+xml";
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fe);
        }
        return type;
    }

    public void interpretHtml(String html)
    {
        if (html != null)
        {
            html = html.replace("<body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "");
            html = html.replace("</body>", "");
            html = html.replace("<head></head>", "");
            Log.i(TAG, "HTML IN: " + html.length());
            if (lastUrlIN != html.length())
            {
                lastUrlIN = html.length();
                lastUrlC = 0;
            } else
            {
                lastUrlC++;
                if (lastUrlC >= lastUrlMax && !lastUrl.contains("/castie.net/") &&
                        !lastUrl.startsWith("file") && !lastUrl.startsWith("magnet") && !lastUrl.endsWith(".torrent") && !safeReload)
                {
                    if (isDebug)
                        Log.i(TAG, "Detected misbehaving URL.  Aborting...");
                    pslHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (isDebug)
                                    Log.i(TAG, "Aborting...1");
                                mScrape.stopLoading();
                                if (isDebug)
                                    Log.i(TAG, "Aborting...2");
                                mScrape.goBackOrForward(-4);
                                mScrape.goBack();
                                if (isDebug)
                                    Log.i(TAG, "Aborting...3");
                                lastUrlC = 0;
                            } catch (Exception ex)
                            {
                                lastUrlC = 0;
                            }
                            lastToast = "";
                            showToast(getResources().getString(R.string.stWMB), 1);
                        }
                    }, 1000);
                    return;
                }

            }
            if (html.length() < 1000)
            {
                runHTTPGet(lastUrl);
                procOnce = false;
            } else
            {
                if (html.startsWith("\"\\"))
                {
                    html = Html.fromHtml(html, 0).toString();
                }

                findMimeTypesFromHtml(html);
                findMediaInfoFromUrl(html);
                safeReload = false;
            }
        }
    }

    public void runHTTPGet(String url)
    {
        aq.ajax(url, String.class, -1L, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String html, AjaxStatus status)
            {
                if (html == null)
                    return;
                html = html.replace("<body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">", "");
                if (html.length() < 1000)
                {
                    if (html.equals("") || html.length() < 30)
                    {
                        runHTTPGet(lastUrl);
                    }
                } else
                {
                    if (html.startsWith("\"\\"))
                    {
                        html = Html.fromHtml(html, 0).toString();
                    }
                    findMimeTypesFromHtml(html);
                    findMediaInfoFromUrl(html);
                }

            }
        });
    }

    public void findMimeTypesFromUrl(String url)
    {
        if (wvVideoFound && !curWVURL.contains(".m3u8"))
            return;

        boolean ytc = url.contains("itag=22") || url.contains("itag=37");
        if ((url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)) || ytc)
        {
            if (isDebug)
                Log.i(TAG, "ytc: " + ytc + " url: " + url);
            if (!url.contains("dailymotion") && !url.endsWith(".torrent") && !url.startsWith("magnet")
                    && !url.contains("videogoodput") && !url.contains("o.com/videoplayback?"))
            {
                String mime = Utils.validateMimeWVS(url);
                Log.i(TAG, "VMime: " + mime);
                setWVMediaItem(url);
            }
            if (url.contains("o.com/videoplayback?") && url.contains("&dur="))
            {
                int dur = url.indexOf("dur=");
                if (dur >= 0)
                {
                    String durStr = url.substring(dur + 4);
                    dur = durStr.indexOf("&");
                    if (dur >= 0)
                    {
                        durStr = durStr.substring(0, dur);
                        try
                        {
                            double d = Double.parseDouble(durStr);
                            if (d > 60)
                            {
                                Log.i(TAG, "YTC allowed, dur is: " + d);
                                setWVMediaItem(url);
                            }
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                }
            }
        }

    }

    public void findMimeTypesFromHtml(String html)
    {
        if (wvVideoFound)
            return;
        if (html.startsWith("#EXTM3U"))
        {
            Log.i(TAG, "m3u raw found...");
            handleM3uOpen(lastUrl, "", "", "", "");
            return;
        }
        html = html.replace("='", "=\"");
        String[] strarr = html.split("href=\"");
        String[] strarrS = html.split("src=\"");
        for (String aStrarr : strarr)
        {
            int hpos = aStrarr.indexOf("\"");
            if (hpos > 0)
            {
                String url = aStrarr.substring(0, hpos);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)
                        && !url.contains("share") && !url.endsWith(".torrent") && !url.startsWith("magnet"))
                {
                    if (isDebug) Log.i(TAG, " urlh: " + url);
                    if (url.contains("mediafire.com") && url.endsWith("file"))
                        handleRedirector(url);
                    else
                        setWVMediaItem(url);
                    return;
                }
            }
        }
        for (String aStrarrS : strarrS)
        {
            int hpos = aStrarrS.indexOf("\"");
            if (hpos > 0)
            {
                String url = aStrarrS.substring(0, hpos);
                if (url.toLowerCase().startsWith("http") && Utils.validateMimeWV(url)
                        && !url.endsWith(".torrent") && !url.startsWith("magnet"))
                {
                    if (isDebug) Log.i(TAG, " urls: " + url);
                    setWVMediaItem(url);
                    return;
                }
            }
        }
    }

    public void findMediaInfoFromUrl(String html)
    {
        html = html.replace("='", "=\"");
        int dpos = html.indexOf("property=\"og:description\" content=\"");
        int dpos2 = html.indexOf("name=\"description\" content=\"");
        int tpos2 = html.indexOf("property=\"og:title\" content=\"");
        int tpos = html.indexOf("<title>");
        int apos = html.indexOf("property=\"og:image\" content=\"");
        if (dpos > 0)
        {
            String cpos = html.substring(dpos + 35);
            dpos = cpos.indexOf("\"");
            if (dpos > 0)
            {
                CharSequence desc = cpos.substring(0, dpos);
                desc = Html.fromHtml(desc.toString()).toString();
                if (isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc.toString();
            }
        } else if (dpos2 > 0)
        {
            String cpos = html.substring(dpos2 + 28);
            dpos2 = cpos.indexOf("\"");
            if (dpos2 > 0)
            {
                CharSequence desc = cpos.substring(0, dpos2);
                desc = Html.fromHtml(desc.toString()).toString();
                if (isDebug) Log.i(TAG, "Desc: " + desc);
                wvDesc = desc.toString();
            }
        }
        if (apos > 0)
        {
            String cpos = html.substring(apos + 29);
            dpos = cpos.indexOf("\"");
            if (dpos > 0)
            {
                CharSequence art = cpos.substring(0, dpos);
                if (isDebug) Log.i(TAG, "ArtUrl: " + art);
                wvArtUrl = art.toString();
                if (!wvVideoFound && art.toString().contains("ytimg.com/vi"))
                {
                    // Possible YouTube source element found...
                    art = art.toString();
                    int vpos = art.toString().indexOf("/vi/");
                    if (vpos >= 0)
                    {
                        art = art.toString().substring(vpos + 4);
                        vpos = art.toString().indexOf("/");
                        if (vpos >= 0)
                        {
                            art = art.toString().substring(0, vpos);
                            Log.i(TAG, "Sending...");
                            grabGetInfo("https://www.youtube.com/watch?v=" + art.toString());
                        }
                    }
                }

            }
        }
        if (tpos > 0)
        {
            String cpos = html.substring(tpos + 7);
            tpos = cpos.indexOf("</");
            if (tpos > 0)
            {
                CharSequence title = cpos.substring(0, tpos);
                title = Html.fromHtml(title.toString()).toString();
                if (isDebug) Log.i(TAG, "Title: " + title);
                if (wvTitle.equals(""))
                    wvTitle = title.toString();
            }
        }
        if (tpos2 > 0)
        {
            String cpos = html.substring(tpos2 + 29);
            tpos2 = cpos.indexOf("\"");
            if (tpos2 > 0)
            {
                CharSequence title = cpos.substring(0, tpos2);
                if (isDebug) Log.i(TAG, "Title: " + title);
                if (wvTitle.equals(""))
                    wvTitle = title.toString();
            }
        }

    }

    public void detectSSFromUrl(String url)
    {
        // Checks if we can use SVM for site...
        String cleanUrl = url.replace("https://", "").replace("http://", "").replace("www.", "");
        if (cleanUrl.contains("dailymotion.com") && cleanUrl.contains("/video/"))
        {
            if (isDebug) Log.i(TAG, cleanUrl);
            cleanUrl = cleanUrl.replace("/cdn/manifest/video", "/embed/video");
            if (cleanUrl.contains(".m3u8"))
            {
                int npos = cleanUrl.indexOf(".m3u8");
                if (npos >= 0)
                    cleanUrl = cleanUrl.substring(0, npos);
                if (url.contains("auth=") && !url.contains("&"))
                {
                    url.replace(".m3u8", ".mp4").replace("/cdn/manifest/video/", "/cdn/H264-848x480/video/");
                }
                if (url.contains("/sec") && url.contains("mp4_h264_aac_hq") && isDebug)
                {
                    Log.i(TAG, "m3u8 sc: " + url);
                }
            }
            if (cleanUrl.contains(".daily"))
            {
                cleanUrl = cleanUrl.substring(cleanUrl.indexOf(".dail") + 1);
                url = "https://www." + cleanUrl;
            }

            if (url.contains("/embed/"))
            {
                try
                {
                    workDM(url + "?autoplay=1");
                } catch (Exception ex)
                {
                    // Invalid site request...
                }
            } else if (url.contains("/metadata/video/") && !url.contains("/null"))
            {
                try
                {
                    workDM(url);
                } catch (Exception ex)
                {
                    // Invalid site request...
                }
            }
        }
        int n = cleanUrl.indexOf("/");
        if (n > 0)
        {
            cleanUrl = cleanUrl.substring(0, n);
            if (isSiteSupported(cleanUrl, url))
            {
                if (isDebug)
                    Log.i(TAG, "Ready to launch: " + url);
                if (url.contains("dailymotion.com"))
                {
                    return;
                }
                if (!isSVMChecking)
                {
                    isSVMChecking = true;
                    if (isDebug)
                        Log.i(TAG, "Calling GSV TASK");
                    new doGSVRequest().execute(url);

                }
            }
        }

    }

    public boolean isSiteSupported(String userUrl, String fullUrl)
    {
        if (siteLists == null)
            return false;

        if (siteLists.contains(userUrl))
        {
            if (fullUrl.contains("facebook.com") && fullUrl.contains("/videos/"))
            {
                if (isDebug)
                    Log.i(TAG, "RTL1: " + fullUrl);
                return true;
            }
            if (fullUrl.contains("twitter.com") && fullUrl.contains("/status/"))
            {
                if (isDebug)
                    Log.i(TAG, "RTL2: " + fullUrl);
                return true;
            }
            if (fullUrl.contains("vimeo.com"))
            {
                if (fullUrl.endsWith("staffpicks"))
                    return false;
                if (fullUrl.contains("fatal_attraction"))
                    return false;
                char l = fullUrl.charAt(fullUrl.length() - 1);
                if (Character.isDigit(l))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL3: " + fullUrl);
                    return true;
                } else return false;
            }
        }

        for (siteList siteItem : siteLists)
        {
            if (siteItem.siteUrl.startsWith(userUrl))
            {
                if (fullUrl.contains("facebook.com") && fullUrl.contains("/videos/"))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL1: " + fullUrl);
                    return true;
                }
                if (fullUrl.contains("twitter.com") && fullUrl.contains("/status/"))
                {
                    if (isDebug)
                        Log.i(TAG, "RTL2: " + fullUrl);
                    return true;
                }
                if (fullUrl.contains("vimeo.com"))
                {
                    if (fullUrl.endsWith("staffpicks"))
                        return false;
                    if (fullUrl.contains("fatal_attraction"))
                        return false;
                    char l = fullUrl.charAt(fullUrl.length() - 1);
                    if (Character.isDigit(l))
                    {
                        if (isDebug)
                            Log.i(TAG, "RTL3: " + fullUrl);
                        return true;
                    } else return false;
                }
            }
            if (siteItem.siteUrl.startsWith(userUrl) && fullUrl.contains(siteItem.siteUrl) && !siteItem.ignoreLoop)
            {
                if (isDebug)
                    Log.i(TAG, "RTL4: " + fullUrl);
                return true;
            }
        }
        return false;
    }

    public void setWVMediaItem(String url)
    {
        if (AdBlocker.isAd(url))
            return;
        if (url.contains("verystream.com"))
        {
            doVerySCheck(url);
            return;
        }
        Log.i(TAG, "SMI Attempt...");
        String uhost = AdBlocker.getHost(url.toLowerCase());
        if (Utils.validateMimeWV(url.toLowerCase().replace(uhost, "").replace("https://", "").replace("http://", ""))
                || uhost.contains("googlevideo.com"))
        {
            if (!url.contains("//185.") && !url.contains("//85.") &&
                    !url.contains("oload.download") && !url.contains("openload.co/embed") &&
                    !url.toLowerCase().endsWith(".html") && !url.toLowerCase().endsWith(".htm")
                    && !url.toLowerCase().endsWith(".php"))
                if (!wvVideoFound || curWVURL.contains("m3u8"))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wvVideoFound = true;
                            curWVURL = url;
                            curWVURL = curWVURL.replace("Ads=true", "Ads=false");
                            curWVURL = curWVURL.replace("ads=true", "ads=false");
                            String mt = Utils.getMimeExt(url);
                            if (mt != null && !mt.equals(""))
                            {
                                try
                                {
                                    if (mt.toLowerCase().startsWith("m3u"))
                                    {
                                        if (isDebug && url.length() > 20)
                                            Log.i(TAG, "M3U handling: " + url.substring(0, 20));
                                        int pe = 5;
                                        int c = url.indexOf("http", pe);
                                        int c2 = url.indexOf("=http", pe);
                                        if (c >= 0 && c2 == -1)
                                        {
                                            String innerUrl = url.substring(c);
                                            if (isDebug)
                                                Log.i(TAG, "Modified m3u: " + innerUrl);
                                            if (innerUrl.startsWith("http:") || innerUrl.startsWith("https:"))
                                            {
                                                curWVURL = innerUrl;
                                            }
                                        }
                                    }
                                } catch (Exception ignored)
                                {
                                }
                            }
                            String prepClick = "\u25ba   Tap here to play: %s   \u25ba".replace("%s", curWVURL.substring(0, 10) + "..." + mt);
                            wvUrlText.setText(prepClick);
                            if (isDebug && curWVURL.length() > 25)
                                Log.i(TAG, "Breaking on: " + curWVURL.substring(0, 25) + " " + Utils.getMimeExt(url));
                        }
                    });

                }
        }
    }

    public void resetWVItems()
    {
        curWVURL = "";
        wvArtUrl = "";
        wvDesc = "";
        wvTitle = "";
        if (videoWVs != null)
            videoWVs.clear();
        wvVideoFound = false;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                wvUrlText.setText(getResources().getString(R.string.stWMDT));
            }
        });

    }

    public void addSupportedSV()
    {
        // Second argument: ignore loops...
        siteLists.add(new siteList("aol.com/video/view", false));
        siteLists.add(new siteList("collegehumor.com/video/", false));
        siteLists.add(new siteList("dailymotion.com/video/", false));
        siteLists.add(new siteList("break.com/video/", false));
        siteLists.add(new siteList("facebook.com", true));
        siteLists.add(new siteList("flickr.com/photos/", false));
        siteLists.add(new siteList("focus.de/immobilien/", false));
        siteLists.add(new siteList("gmx.net/magazine/unterhaltung", false));
        siteLists.add(new siteList("web.de/magazine/unterhaltung", false));
        siteLists.add(new siteList("howcast.com/videos/", false));
        siteLists.add(new siteList("liveleak.com/view?", false));
        siteLists.add(new siteList("magisto.com/album/video/", false));
        siteLists.add(new siteList("metacafe.com/galleries/", false));
        siteLists.add(new siteList("metacafe.com/watch/", false));
        siteLists.add(new siteList("mgoon.com/ch/", false));
        siteLists.add(new siteList("rumble.com/v", false));
        siteLists.add(new siteList("rutube.ru/video/", false));
        siteLists.add(new siteList("videos.sapo.pt", false));
        siteLists.add(new siteList("streamable.com/video/", false));
        siteLists.add(new siteList("twitter.com", true));
        siteLists.add(new siteList("veoh.com/watch/v", false));
        siteLists.add(new siteList("vidmax.com/video/", false));
        siteLists.add(new siteList("vimeo.com", true));
        siteLists.add(new siteList("worldstarhiphop.com/videos/video.php?", false));
    }
}
