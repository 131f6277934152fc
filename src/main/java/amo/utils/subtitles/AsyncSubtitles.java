/*
 * Runs a subtitle search on a new thread and reports the result on the main thread. Callers set
 * the languages and the request first, because the thread reads both when it runs. The found
 * entries, or an error code, reach the listener through a handler bound to the main looper.
 */
package amo.utils.subtitles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import amo.castie.http.HttpConnection;

/**
 * Searches the subtitle service (system property castie.subtitles.url) in the background and answers
 * on the main thread. Protocol: GET {url}/search?query=..&languages=eng,fre answers a JSON array of
 * {"file_name", "language" (ISO-639-2), "download_link"}; the link answers the file's bytes.
 */
public class AsyncSubtitles {
    public interface SubtitlesInterface {
        void onSubtitlesListFound(List<OSubtitle> list);
        void onSubtitleDownload(boolean downloaded);
        /** -1: no result; otherwise the HTTP status, or 0 when the service could not be reached. */
        void onOSError(int error);
    }

    private final SubtitlesInterface listener;
    /**
     * Bound to the main looper, so the listener is always called on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String[] languages;
    private ORequest request;

    public AsyncSubtitles(Context context, SubtitlesInterface listener) { this.listener = listener; }

    public void setLanguagesArray(String[] languages) { this.languages = languages; }

    public void setNeededParamsToSearch(ORequest request) { this.request = request; }

    public void getPossibleSubtitle() {
        new Thread(new Runnable() {
            public void run() {
                // Stays 0 when an exception ends the search, such as no connection or bad JSON,
                // matching the interface's "could not be reached".
                int error = 0;
                final List<OSubtitle> found = new ArrayList<OSubtitle>();
                try {
                    // The query and the language list are both URL-encoded, so {"eng","fre"} is
                    // sent as "eng%2Cfre".
                    HttpConnection c = HttpConnection.newInstance(URI.create(System.getProperty("castie.subtitles.url", "http://subtitles.example/api")
                            + "/search?query=" + URLEncoder.encode(request.getQuery(), "UTF-8")
                            + "&languages=" + URLEncoder.encode(TextUtils.join(",", languages), "UTF-8")));
                    c.execute();
                    // Only 200 counts as success; any other status is passed on as the error.
                    if (c.getResponseCode() == 200) {
                        JSONArray a = new JSONArray(c.getResponseString());
                        for (int n = 0; n < a.length(); n++) {
                            JSONObject o = a.getJSONObject(n);
                            // An entry with a missing key throws and ends parsing, but the entries
                            // read before it are still delivered.
                            found.add(new OSubtitle(o.getString("file_name"), o.getString("language"), o.getString("download_link")));
                        }
                        if (found.isEmpty()) error = -1;
                    } else error = c.getResponseCode();
                } catch (Exception e) { }
                // Copied to a final local so the posted Runnable can read it.
                final int err = error;
                main.post(new Runnable() {
                    public void run() {
                        // A non-empty list wins, so any error code is then dropped.
                        if (!found.isEmpty()) listener.onSubtitlesListFound(found);
                        else listener.onOSError(err);
                    }
                });
            }
        }).start();
    }
}
