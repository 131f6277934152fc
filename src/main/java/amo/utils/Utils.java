/*
 * Static helpers shared across the app. They cover network addresses and ports for the local
 * servers, values kept in preferences such as the PIN, the public address and the pack counters,
 * and an extension-to-MIME table with the URL and title helpers built on it. They also hold share
 * tokens and licence checks. Preference access goes through ctx, so init must run before anything
 * that calls prefs() or getCredentials. Share tokens sit in a copy-on-write list, so readers can
 * iterate while entries are added or expired.
 */
package amo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import amo.castie.http.HttpConnection;

/**
 * App-wide helpers. Settings (system properties): castie.lan.port (default 8089), castie.smb.port
 * (default 8090), castie.lan.ip (overrides the detected LAN address), castie.wan.url (service that
 * answers the public IP as text; without it the LAN address is used).
 */
public class Utils {
    /**
     * Null until init runs.
     */
    static Context ctx;
    private static final SecureRandom RANDOM = new SecureRandom();
    // Base64 public key of the Play licence; the app ships none, so no purchase verifies.
    private static final String LICENSE_KEY = "";
    public static final List<ServerSecurity> serverSecurities = new CopyOnWriteArrayList<>();
    private static final Map<String, String> MIMES = new HashMap<>();
    static {
        // Extension and MIME type pairs, read two at a time. Keys are lowercase and have no dot,
        // matching what getMimeExt produces.
        String[] m = {"mp4", "video/mp4", "m4v", "video/mp4", "mov", "video/quicktime", "mkv", "video/mkv",
                "webm", "video/webm", "avi", "video/x-msvideo", "wmv", "video/x-ms-wmv", "flv", "video/x-flv",
                "3gp", "video/3gpp", "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2t", "ogv", "video/ogg",
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav", "flac", "audio/flac",
                "ogg", "audio/ogg", "oga", "audio/ogg", "opus", "audio/opus", "wma", "audio/x-ms-wma",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp",
                "webp", "image/webp", "m3u8", "application/x-mpegURL", "m3u", "audio/x-mpegurl"};
        for (int i = 0; i < m.length; i += 2) MIMES.put(m[i], m[i + 1]);
    }

    // Called once by CastieLoader.onCreate: the context for prefs used by the static helpers.
    public static void init(Context context) {
        // Only the application context is kept, so the static field holds no activity.
        ctx = context.getApplicationContext();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    // Body of a 2xx answer, else null.
    static String fetch(String method, String url) throws IOException {
        HttpConnection c = HttpConnection.newInstance(URI.create(url));
        // The method must be an enum constant name such as "GET" or "POST"; any other string
        // throws IllegalArgumentException.
        c.setMethod(HttpConnection.Method.valueOf(method));
        c.execute();
        // An answer outside 2xx yields null instead of an exception, so callers test for null.
        return c.getResponseCode() / 100 == 2 ? c.getResponseString() : null;
    }

    // ---- local servers, network, paths

    public static String getLocalIpAddress() {
        String ip = System.getProperty("castie.lan.ip");
        if (ip != null) return ip;
        try {
            // Returns the first private IPv4 address, such as 192.168.x.x, found on an interface
            // that is up and not loopback; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback())
                    for (InetAddress a : Collections.list(ni.getInetAddresses()))
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
        } catch (Exception e) { }
        // Loopback is returned when no interface qualifies or the listing fails.
        return "127.0.0.1";
    }

    public static int getLANPort() {
        return Integer.getInteger("castie.lan.port", 8089);
    }

    public static int getSMBPort() {
        return Integer.getInteger("castie.smb.port", 8090);
    }

    // Made once per install and kept in prefs.
    public static String getWifiPIN() {
        SharedPreferences p = prefs();
        String pin = p.getString("wifiPIN", "");
        if (pin.equals("")) {
            // getWifiRandom(6) yields 100000 to 999999, so the PIN always has six digits.
            pin = Integer.toString(getWifiRandom(6));
            // commit writes synchronously, so the PIN is stored before it is returned.
            p.edit().putString("wifiPIN", pin).commit();
        }
        return pin;
    }

    // A random number of the given count of digits.
    public static int getWifiRandom(int digits) {
        // For digits = 3, low is 100 and nextInt(900) adds 0 to 899, giving 100 to 999 with no
        // leading zero. The argument must be 1 to 9 to stay within int.
        int low = (int) Math.pow(10, digits - 1);
        return low + RANDOM.nextInt(9 * low);
    }

    public static String getWAN() {
        return prefs().getString("userWAN", "");
    }

    public static String grabWANNow() {
        String service = System.getProperty("castie.wan.url");
        // Without the service property, the LAN address is returned in place of the public one.
        if (service == null) return getLocalIpAddress();
        try {
            String r = fetch("GET", service);
            // A failed or non-2xx lookup gives "" rather than null.
            return r == null ? "" : r.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public static void setWAN(String ip) {
        prefs().edit().putString("userWAN", ip).apply();
    }

    public static String getFilesDirString(Context c) {
        return c.getFilesDir().getPath();
    }

    public static String getFilesDirStringAbsolute(Context c) {
        return c.getFilesDir().getAbsolutePath();
    }

    public static void addServerSecurity(ServerSecurity ss) {
        serverSecurities.add(ss);
    }

    public static void removeExpiredSS() {
        // Expiry is measured against the time of this call, so old tokens stay in the list until
        // this runs.
        serverSecurities.removeIf(ServerSecurity::isExpired);
    }

    public static boolean isWiFi(Context c) {
        NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Ethernet also counts, so wired boxes pass this check.
        return ni != null && ni.isConnected()
                && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    // True when the app is exempt from battery optimisation.
    public static boolean detectBO(Context c) {
        // Versions before M have no battery optimisation, so the app counts as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static void askBatteryPermission(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            // If starting the direct request throws, the catch opens the general optimisation
            // settings list instead.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    // ---- mime types, URLs and titles

    public static String getMimeExt(String url) {
        String p = url.toLowerCase();
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        q = p.indexOf('#');
        if (q >= 0) p = p.substring(0, q);
        int dot = p.lastIndexOf('.');
        if (dot <= p.lastIndexOf('/')) return "";
        String ext = p.substring(dot + 1);
        return MIMES.containsKey(ext) ? ext : "";
    }

    public static String getMime(String url) {
        String ext = getMimeExt(url);
        return ext.equals("") ? "" : MIMES.get(ext);
    }

    public static boolean validateMime(String uri) {
        return !getMime(uri).equals("");
    }

    // Video, audio or an HLS/M3U stream.
    public static boolean validateMimeWV(String url) {
        String m = getMime(url);
        // Images fail; .m3u8 passes through the mpegURL suffix, and .m3u is already an audio/
        // type.
        return m.startsWith("video/") || m.startsWith("audio/") || m.endsWith("mpegURL");
    }

    public static String validateMimeWVS(String url) {
        return getMime(url);
    }

    public static boolean isM3UPlaylist(String url) {
        // Matches both .m3u and .m3u8.
        return getMimeExt(url).startsWith("m3u");
    }

    public static String doDecode(String s) {
        return Uri.decode(s);
    }

    public static String doEncodeUnwise(String path) {
        // Slashes stay literal and everything else is percent-encoded, so "/My Videos/a&b.mp4"
        // becomes "/My%20Videos/a%26b.mp4".
        return Uri.encode(path, "/");
    }

    // DLNA content features for the URL: seekable by byte range, or not for a live HLS stream.
    public static String getDLNAFlags(String url) {
        // Only the OP field differs between playlists and other media; CI and FLAGS are fixed.
        return (isM3UPlaylist(url) ? "DLNA.ORG_OP=00" : "DLNA.ORG_OP=01") + ";DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
    }

    // Last path segment; a magnet link is returned whole.
    public static String getFileNameFromUri(String uri) {
        if (uri.startsWith("magnet")) return uri;
        String p = uri;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        // Only the query is cut off, and the segment is percent-decoded, so
        // ".../My%20Clip.mp4?t=1" gives "My Clip.mp4".
        return Uri.decode(p.substring(p.lastIndexOf('/') + 1));
    }

    public static String getMagnetTitle(String magnet) {
        // Scans the parameters after the first '?'. In the dn value, '+' becomes a space before
        // decoding, so "dn=My+Show" gives "My Show".
        for (String kv : magnet.substring(magnet.indexOf('?') + 1).split("&"))
            if (kv.startsWith("dn=")) return Uri.decode(kv.substring(3).replace('+', ' '));
        return "magnet";
    }

    public static String getTorrentTitle(String torrent) {
        String n = getFileNameFromUri(torrent);
        // 8 is the length of ".torrent".
        return n.toLowerCase().endsWith(".torrent") ? n.substring(0, n.length() - 8) : n;
    }

    // "My.Show.S01E02.720p.x264.mkv" (or with spaces for dots) gives "My Show S01E02".
    public static String stripTitle(String name) {
        String t = name;
        int dot = Math.max(t.lastIndexOf('.'), t.lastIndexOf(' '));
        // A known media extension is dropped, and a space also counts as the separator before it.
        if (dot > 0 && MIMES.containsKey(t.substring(dot + 1).toLowerCase())) t = t.substring(0, dot);
        // Bracketed tags such as "[Group]" or "(2019)" become spaces, as do runs of dots and
        // underscores.
        t = t.replaceAll("\\[.*?\\]|\\(.*?\\)", " ").replaceAll("[._]+", " ");
        // Everything from the first quality or codec tag onward is dropped, ignoring case.
        t = t.replaceAll("(?i)\\b(480p|720p|1080p|2160p|x264|x265|h264|hevc|bluray|brrip|webrip|web-dl|hdtv|dvdrip)\\b.*", "");
        return t.replaceAll("\\s+", " ").trim();
    }

    // ---- UI and other

    public static void sendToast(final Context c, final String text, final int duration) {
        Runnable r = () -> Toast.makeText(c, text, duration).show();
        // A toast must be shown on the main thread, so it runs at once there and is posted to the
        // main looper from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public static String getDeviceName() {
        String maker = Build.MANUFACTURER, model = Build.MODEL;
        // Keeps the maker from being doubled: "Google" with "Pixel 7" gives "Google Pixel 7", but
        // a model "SAMSUNG-SM-X" from "Samsung" is kept alone.
        String n = model.toLowerCase().startsWith(maker.toLowerCase()) ? model : maker + " " + model;
        return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    // Appends the link to the archive queue (pref "archiveQueue", one link a line).
    public static synchronized void AddToArchiveQueue(String title, String link, Context c) {
        SharedPreferences p = prefs();
        String q = p.getString("archiveQueue", "");
        // The leading newline lets the first queued link match too, so a link already in the queue
        // is not added again. synchronized with commit keeps two concurrent adds from overwriting
        // each other.
        if (!("\n" + q).contains("\n" + link + "\n"))
            p.edit().putString("archiveQueue", q + link + "\n").commit();
    }

    // ---- licence, packs and crypto

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // Requests a 256-bit AES key.
        kg.init(256);
        return kg.generateKey();
    }

    public static String getCredentials() {
        // Ends with a colon so a suffix can follow, as checkIsValid does with the install token.
        return ctx.getPackageName() + ":" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + ":";
    }

    // Checks the purchase's signature against the app's licence key.
    public static boolean e_7v(Purchase purchase) {
        if (LICENSE_KEY.isEmpty()) return false;
        try {
            // Verifies an RSA signature with SHA-1 over the purchase's original JSON bytes, using
            // the Base64 signature the purchase carries. Any parse or crypto error counts as
            // unverified.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(LICENSE_KEY, Base64.DEFAULT))));
            s.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return s.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    // Play packs are kept in pref "curp", download packs in "curd".
    public static void setPBPacks(int play, int dl) {
        SharedPreferences p = prefs();
        // Adds to the stored counts instead of replacing them; a negative argument lowers them
        // with no floor.
        p.edit().putInt("curp", p.getInt("curp", 0) + play).putInt("curd", p.getInt("curd", 0) + dl).commit();
    }

    public static void subtractAndSavePB() {
        SharedPreferences p = prefs();
        // The play count never goes below zero.
        p.edit().putInt("curp", Math.max(0, p.getInt("curp", 0) - 1)).commit();
    }

    public static void revokePAND() {
        prefs().edit().putInt("curp", 0).putInt("curd", 0).commit();
    }

    // kind 0 play, 1 download
    public static boolean canPlayOrDownload(boolean isPaid, int kind) {
        // Paid users pass whatever the count is.
        return isPaid || prefs().getInt(kind == 0 ? "curp" : "curd", 0) > 0;
    }

    /**
     * Downloads left. With check and use, one is spent on the download about to start and the
     * count before it is returned (0: none left). The other flags only read the count.
     */
    public static synchronized int curDownloads(boolean check, boolean use, boolean refresh, boolean adsInit) {
        SharedPreferences p = prefs();
        int left = p.getInt("curd", 0);
        // With 3 left, check and use store 2 and return 3. synchronized keeps two concurrent calls
        // from spending the same download.
        if (check && use && left > 0) p.edit().putInt("curd", left - 1).commit();
        return left;
    }

    // Same test as the start: amoPaid decrypts to "isValid" with this install's creds.
    public static boolean checkIsValid() {
        SharedPreferences p = prefs();
        String paid = p.getString("amoPaid", "Invalid");
        // The key joins the credentials and the stored install token, so a value from another
        // install or another token decrypts to "" and fails.
        return !paid.equals("Invalid")
                && flipperCrypto.decrypt(paid, getCredentials() + p.getString("installToken", "")).equals("isValid");
    }
}
