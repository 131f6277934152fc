package amo.castie.xbox.playstation;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * WebView ad filter. The list ships as assets/adhosts.txt: one ad host per line (its subdomains are
 * blocked too) or, for a line starting with "/", a path fragment that marks an odd (ad) URL.
 */
public class AdBlocker {
    private static final Set<String> adHosts = new HashSet<String>();
    private static final Set<String> oddPaths = new HashSet<String>();

    /** Loads the list; called once by CastieLoader. */
    public static void init(Context context) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(context.getAssets().open("adhosts.txt"), "UTF-8"));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim().toLowerCase();
                if (line.startsWith("/")) oddPaths.add(line);
                else if (line.length() > 0 && !line.startsWith("#")) adHosts.add(line);
            }
            r.close();
        } catch (Exception e) { }
    }

    public static boolean isAd(String url) {
        for (String host = getHost(url); host.length() > 0; host = host.substring(host.indexOf('.') + 1)) {
            if (adHosts.contains(host)) return true;
            if (host.indexOf('.') < 0) break;
        }
        return false;
    }

    public static boolean isOddUrl(String url) {
        String path = url.toLowerCase();
        int i = path.indexOf("://");
        if (i >= 0) path = path.substring(i + 3);
        i = path.indexOf('/');
        if (i < 0) return false;
        path = path.substring(i);
        for (String p : oddPaths) if (path.contains(p)) return true;
        return false;
    }

    /** The host of a URL, or "" when it has none. */
    public static String getHost(String url) {
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }
}
