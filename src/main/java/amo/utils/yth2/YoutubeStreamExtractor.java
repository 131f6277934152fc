/*
 * Turns a video URL into stream lists and details. Extract starts a worker thread, which calls
 * fetch for the watch page and parse for the player JSON embedded in it. The worker then posts one
 * callback to the main looper: onExtractionDone or onExtractionGoesWrong. parse fills the two
 * lists in place: muxed gets the formats plus any HLS manifest, and adaptive gets the
 * adaptiveFormats. The subtitle list passed on success is always a new empty list.
 */
package amo.utils.yth2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import amo.castie.http.HttpConnection;
import amo.utils.yth2.model.YTMedia;
import amo.utils.yth2.model.YTSubtitles;
import amo.utils.yth2.model.YoutubeMeta;

/**
 * Reads a video's streams from its watch page (the ytInitialPlayerResponse JSON) in the background
 * and answers on the main thread. The watch-page host is the system property castie.youtube.host.
 */
public class YoutubeStreamExtractor {
    public interface ExtractorListner {
        void onExtractionDone(List<YTMedia> adaptiveStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitle, YoutubeMeta ytMeta);
        void onExtractionGoesWrong(ExtractorException e);
    }

    /**
     * Marker searched for in the page; the JSON object starts at the first '{' after it.
     */
    private static final String MARK = "ytInitialPlayerResponse";
    private final ExtractorListner listener;
    /**
     * Handler on the main looper, so listener callbacks run on the UI thread whatever thread
     * called Extract.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public YoutubeStreamExtractor(Context context, ExtractorListner listener) { this.listener = listener; }

    /** No sign-in is used; kept for the callers' chained setup. */
    public YoutubeStreamExtractor useDefaultLogin() { return this; }

    /**
     * Returns at once; each call starts its own thread, so overlapping calls report through the
     * same listener in whatever order they finish.
     */
    public void Extract(final String url) {
        new Thread(new Runnable() {
            public void run() {
                final List<YTMedia> adaptive = new ArrayList<YTMedia>(), muxed = new ArrayList<YTMedia>();
                try {
                    final YoutubeMeta meta = parse(fetch(url), adaptive, muxed);
                    main.post(new Runnable() { public void run() { listener.onExtractionDone(adaptive, muxed, new ArrayList<YTSubtitles>(), meta); } });
                } catch (Exception e) {
                    // Any other failure, such as a network error or malformed JSON, is wrapped
                    // with its toString as the message, so the listener only sees
                    // ExtractorException.
                    final ExtractorException ex = e instanceof ExtractorException ? (ExtractorException) e : new ExtractorException(e.toString());
                    main.post(new Runnable() { public void run() { listener.onExtractionGoesWrong(ex); } });
                }
            }
        }).start();
    }

    private static String fetch(String url) throws Exception {
        int i = url.indexOf("v=");
        if (i < 0) throw new ExtractorException("No video id in " + url);
        String id = url.substring(i + 2).split("[&#]")[0];
        HttpConnection c = HttpConnection.newInstance(URI.create(System.getProperty("castie.youtube.host", "https://www.youtube.com") + "/watch?v=" + id));
        c.setFollowRedirects(true);
        c.addHeader("Accept-Language", "en-US,en;q=0.5");
        c.execute();
        // Any answer other than 200, after redirects are followed, ends extraction here.
        if (c.getResponseCode() != 200) throw new ExtractorException("Watch page answered " + c.getResponseCode());
        return c.getResponseString();
    }

    /**
     * Package-private, so it can be called on a saved page. JSONTokener reads a single value from
     * the '{' onward, so script text after the object is not parsed.
     */
    static YoutubeMeta parse(String page, List<YTMedia> adaptive, List<YTMedia> muxed) throws Exception {
        int i = page.indexOf(MARK);
        i = i < 0 ? -1 : page.indexOf('{', i);
        if (i < 0) throw new ExtractorException("No player response in the watch page");
        JSONObject pr = (JSONObject) new JSONTokener(page.substring(i)).nextValue();
        // A missing playabilityStatus or a missing status counts as "OK"; any other status is
        // thrown with that status in the message.
        String status = pr.optJSONObject("playabilityStatus") == null ? "OK" : pr.getJSONObject("playabilityStatus").optString("status", "OK");
        if (!status.equals("OK")) throw new ExtractorException("Video not playable: " + status);
        JSONObject sd = pr.optJSONObject("streamingData");
        if (sd == null) throw new ExtractorException("No streaming data");
        addStreams(sd.optJSONArray("formats"), muxed);
        addStreams(sd.optJSONArray("adaptiveFormats"), adaptive);
        // The HLS manifest goes on the muxed list after the plain formats, as itag 96 with an HLS
        // mime type.
        if (sd.has("hlsManifestUrl")) muxed.add(new YTMedia(96, sd.getString("hlsManifestUrl"), "application/x-mpegURL"));
        JSONObject vd = pr.optJSONObject("videoDetails");
        // Missing videoDetails gives an empty object, so id and title become empty strings and the
        // length becomes "0" instead of failing.
        if (vd == null) vd = new JSONObject();
        JSONArray th = vd.optJSONObject("thumbnail") == null ? null : vd.getJSONObject("thumbnail").optJSONArray("thumbnails");
        YoutubeMeta.Thumbnail thumb = null;
        // thumb stays null when there are no thumbnails, which is the null case getThumbnail
        // documents.
        if (th != null && th.length() > 0) {
            List<YoutubeMeta.Thumbnail.Item> items = new ArrayList<YoutubeMeta.Thumbnail.Item>();
            for (int n = 0; n < th.length(); n++) items.add(new YoutubeMeta.Thumbnail.Item(th.getJSONObject(n).optString("url")));
            thumb = new YoutubeMeta.Thumbnail(items);
        }
        return new YoutubeMeta(vd.optString("videoId"), vd.optString("title"), vd.optString("lengthSeconds", "0"), thumb);
    }

    /** Streams with a plain url; ciphered ones (signatureCipher only) are skipped. */
    private static void addStreams(JSONArray a, List<YTMedia> out) throws Exception {
        // A null array adds nothing and a format without "url" is skipped. A format with a url but
        // no itag throws a JSONException, which fails the whole extraction.
        for (int n = 0; a != null && n < a.length(); n++) {
            JSONObject f = a.getJSONObject(n);
            if (f.has("url")) out.add(new YTMedia(f.getInt("itag"), f.getString("url"), f.optString("mimeType")));
        }
    }
}
