package amo.castie.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import amo.smb.SambaServers;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import jcifs.smb.SmbFile;

/**
 * The app's own HTTP server, which cast devices read media from. It listens on Utils.getLANPort()
 * and, when that differs, on Utils.getSMBPort() too; both answer the same paths:
 * a local file (under the app's files folder, else its absolute path, e.g. /castie.m3u8 or
 * /Castie/Subtitles/x.srt), /castie/welcome.jpg (asset), /stream.smb/<server>/<path> (over SMB),
 * /dlna/<host:port>/<path> (relayed from a LAN media server) and /castie/report?pos=&dur= (a receiver
 * app's playback position and duration in ms). Each request needs ?pin=Utils.getWifiPIN(), or
 * ?sec=<id> of an unexpired share (its registered path); else 403. Byte ranges give 206.
 * Started by CastieLoader with start(Context); restartIfNeeded() calls it again when !isAlive().
 */
public class LocalProxyService {
    private static volatile MediaControl.DurationListener durationListener;
    private static volatile MediaControl.PositionListener positionListener;
    private static Server lan, smb;
    private static Context ctx;

    public static void setDurationListener(MediaControl.DurationListener l) { durationListener = l; }
    public static void setPositionListener(MediaControl.PositionListener l) { positionListener = l; }
    // A report carries no media info, so this listener is not called.
    public static void setMediaInfoListener(MediaPlayer.MediaInfoListener l) { }

    /** Starts each listener that is not running (or runs on a port that has changed). */
    public static synchronized void start(Context context) throws IOException {
        ctx = context.getApplicationContext();
        Server oldSmb = smb == lan ? null : smb;
        lan = ensure(lan, Utils.getLANPort());
        if (Utils.getSMBPort() != Utils.getLANPort()) smb = ensure(oldSmb, Utils.getSMBPort());
        else {
            if (oldSmb != null) oldSmb.stop();
            smb = lan;
        }
    }

    /** True while every listener answers on its current port. */
    public static synchronized boolean isAlive() {
        return lan != null && lan.isAlive() && lan.getListeningPort() == Utils.getLANPort()
                && smb.isAlive() && smb.getListeningPort() == Utils.getSMBPort();
    }

    public static synchronized void stop() {
        if (lan != null) lan.stop();
        if (smb != null) smb.stop();
        lan = smb = null;
    }

    private static Server ensure(Server s, int port) throws IOException {
        if (s != null && s.isAlive() && s.getListeningPort() == port) return s;
        if (s != null) s.stop();
        s = new Server(port);
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return s;
    }

    private static class Server extends NanoHTTPD {
        Server(int port) { super(port); }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri(), pin = session.getParms().get("pin"), sec = session.getParms().get("sec");
            try {
                if (pin == null || !pin.equals(Utils.getWifiPIN())) {
                    Utils.removeExpiredSS();
                    ServerSecurity ss = null;
                    for (ServerSecurity s : Utils.serverSecurities) if (s.secId.equals(sec)) ss = s;
                    if (ss == null || !uri.equals(ss.path)) return newFixedLengthResponse(Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
                    String rest = uri.substring(Math.min(uri.length(), ss.secId.length() + 1));
                    uri = ss.share != null ? "/stream.smb/" + ss.share + rest : ss.host != null ? "/dlna/" + ss.host + rest : uri;
                }
                String range = session.getHeaders().get("range");
                if (uri.equals("/castie/report")) return report(session.getParms());
                if (uri.equals("/castie/welcome.jpg")) {
                    InputStream in = ctx.getAssets().open("welcome.jpg");
                    ByteArrayOutputStream img = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) img.write(b, 0, n);
                    in.close();
                    return send(new ByteArrayInputStream(img.toByteArray()), img.size(), "image/jpeg", range);
                }
                if (uri.startsWith("/stream.smb/")) {
                    String p = uri.substring(12);
                    int i = p.indexOf('/');
                    SambaServers server = i < 0 ? null : SambaServers.find(ctx, p.substring(0, i));
                    if (server == null) return notFound();
                    SmbFile f = server.open(p.substring(i + 1));
                    return f.isFile() ? send(f.getInputStream(), f.length(), mime(uri), range) : notFound();
                }
                if (uri.startsWith("/dlna/")) return relay("http://" + uri.substring(6), range);
                File f = new File(Utils.getFilesDirStringAbsolute(ctx) + uri);
                if (!f.isFile()) f = new File(uri);
                return f.isFile() ? send(new FileInputStream(f), f.length(), mime(uri), range) : notFound();
            } catch (Exception e) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }

        /** Utils.getMime, else the subtitle types it leaves out. */
        private static String mime(String uri) {
            String m = Utils.getMime(uri), u = uri.toLowerCase();
            return !m.equals("") ? m : u.endsWith(".vtt") ? "text/vtt" : u.endsWith(".srt") ? "application/x-subrip" : "application/octet-stream";
        }

        private static Response notFound() { return newFixedLengthResponse(Status.NOT_FOUND, MIME_PLAINTEXT, "Not found"); }

        /** The whole stream, or the part a "bytes=a-b", "bytes=a-" or "bytes=-n" range asks for. */
        private static Response send(InputStream in, long total, String mime, String range) throws IOException {
            if (range == null || !range.startsWith("bytes=")) {
                Response r = newFixedLengthResponse(Status.OK, mime, in, total);
                r.addHeader("Accept-Ranges", "bytes");
                return r;
            }
            String[] ab = range.substring(6).split(",")[0].split("-", 2);
            long start, end = total - 1;
            if (ab[0].trim().isEmpty()) start = Math.max(0, total - Long.parseLong(ab[1].trim()));
            else {
                start = Long.parseLong(ab[0].trim());
                if (!ab[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(ab[1].trim()));
            }
            if (start > end) {
                in.close();
                Response r = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + total);
                return r;
            }
            for (long skipped = 0; skipped < start; ) {
                long n = in.skip(start - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            Response r = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, in, end - start + 1);
            r.addHeader("Accept-Ranges", "bytes");
            r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
            return r;
        }

        /** Relays a file of a LAN media server, passing the range on. */
        private static Response relay(String url, String range) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            Status st = Status.lookup(code) == null ? Status.INTERNAL_ERROR : Status.lookup(code);
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String len = c.getHeaderField("Content-Length");
            Response r = len == null ? newChunkedResponse(st, c.getContentType(), in) : newFixedLengthResponse(st, c.getContentType(), in, Long.parseLong(len));
            if (c.getHeaderField("Content-Range") != null) r.addHeader("Content-Range", c.getHeaderField("Content-Range"));
            r.addHeader("Accept-Ranges", "bytes");
            return r;
        }

        /** A receiver app reports its playback: pos and dur in ms, handed to the listeners on the main thread. */
        private static Response report(Map<String, String> parms) {
            final String pos = parms.get("pos"), dur = parms.get("dur");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    MediaControl.DurationListener d = durationListener;
                    MediaControl.PositionListener p = positionListener;
                    if (dur != null && d != null) d.onSuccess(Long.valueOf(dur));
                    if (pos != null && p != null) p.onSuccess(Long.valueOf(pos));
                }
            });
            return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "OK");
        }
    }
}
