// Stand-in device, not a real TV: a loopback DLNA renderer (simulated playback clock), DIAL device, Roku (ECP) and/or Fire TV.
package standin;

import com.connectsdk.core.Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds 127.0.0.1 only. Answers a unicast SSDP M-SEARCH on its own SSDP port and serves /desc.xml on its HTTP port.
 * Kinds (comma-separated): "dlna" = MediaRenderer with AVTransport + RenderingControl; "dial" = DIAL with the
 * receiver app at /apps/Castie; "roku" = ECP (/query/apps, /install/id, /launch/id, /keypress/key). A "dlna" one
 * or "firetv" one with the receiver app also answers the receiver app's probe, GET /castie, with "true". A "firetv" one
 * has no app store: it refuses POST /firetv/install/&lt;ASIN&gt; and remembers the ASIN.
 * Discovery finds it with -Dcastie.ssdp.address=127.0.0.1 -Dcastie.ssdp.port=&lt;ssdp port&gt;[,&lt;other&gt;...].
 */
public class StandInTv {
    static final String RECEIVER_APP = "Castie";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    final String name, kinds, udn;
    String model;
    int httpPort, ssdpPort;
    HttpServer http;
    DatagramSocket ssdp;

    // DLNA renderer state; times in ms
    String uri = "", metadata = "", state = "NO_MEDIA_PRESENT";
    long length = 60000, pos, playStart, transitionEnd;
    int volume = 50;
    // receiver app (DIAL app / Roku channel)
    boolean appInstalled, appRunning;
    // Roku channel id: the app looks for its res string castie_cid; POST /install/<id> sets it
    String launchBody, rokuAppId = "castie-client", installAsin;

    public StandInTv(String name, String kinds, int httpPort, int ssdpPort) {
        this.name = name;
        this.kinds = kinds.toLowerCase(Locale.ROOT);
        this.httpPort = httpPort;
        this.ssdpPort = ssdpPort;
        udn = "uuid:" + UUID.nameUUIDFromBytes(("standin-tv:" + name).getBytes(StandardCharsets.UTF_8));
        model = has("roku") ? "Roku Express" : "StandIn Renderer";
    }

    boolean has(String kind) { return ("," + kinds + ",").contains("," + kind + ","); }

    /** Model name, e.g. "Xbox One" for an Xbox that has the receiver app over DIAL. */
    public StandInTv model(String model) { this.model = model; return this; }

    /** Whether the receiver app (DIAL) or channel (Roku) is installed. */
    public StandInTv receiverApp(boolean installed) { appInstalled = installed; return this; }

    public synchronized void setMediaLength(long ms) { length = ms; }

    public StandInTv start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
        ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
        ssdpPort = ssdp.getLocalPort();
        Thread t = new Thread(this::answerSearches, "standin-ssdp-" + name);
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getHttpPort() { return httpPort; }
    public int getSsdpPort() { return ssdpPort; }
    public String getUdn() { return udn; }
    public synchronized String getUri() { return uri; }
    public synchronized String getMetadata() { return metadata; }
    public synchronized String getTransportState() { update(); return state; }
    public synchronized long getPositionMs() { update(); return position(); }
    public synchronized int getVolume() { return volume; }
    public synchronized boolean isReceiverAppInstalled() { return appInstalled; }
    public synchronized boolean isReceiverAppRunning() { return appRunning; }
    /** Body of the last DIAL launch (the media URL). */
    public synchronized String getLaunchBody() { return launchBody; }
    /** ASIN of the last Fire TV install asked for (refused). */
    public synchronized String getInstallAsin() { return installAsin; }

    // SSDP

    void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("(?im)^ST:\\s*(.*?)\\s*$").matcher(msg);
                // Only an M-SEARCH whose ST equals one of this device's own types gets an answer,
                // and no NOTIFY announcements are ever sent; UPnP devices also answer ssdp:all and
                // upnp:rootdevice searches and announce themselves by multicast NOTIFY.
                if (!msg.startsWith("M-SEARCH") || !m.find()) continue;
                for (String st : targets()) {
                    if (!m.group(1).equals(st)) continue;
                    byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + httpPort
                            + "/desc.xml\r\nSERVER: Linux/1.0 UPnP/1.0 StandInTv/1.0\r\nST: " + st + "\r\nUSN: " + udn + "::" + st
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one bad packet
            }
        }
    }

    List<String> targets() {
        List<String> t = new ArrayList<>();
        if (has("dlna")) t.add("urn:schemas-upnp-org:device:MediaRenderer:1");
        if (has("dial")) t.add("urn:dial-multiscreen-org:service:dial:1");
        if (has("roku")) t.add("roku:ecp");
        if (has("firetv")) t.add("urn:amazon-com:device:firetv:1");
        return t;
    }

    // HTTP

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String out = "";
        synchronized (this) {
            update();
            if (method.equals("GET") && (path.equals("/desc.xml") || path.equals("/"))) {
                out = description();
                if (has("dial")) ex.getResponseHeaders().set("Application-URL", "http://127.0.0.1:" + httpPort + "/apps/");
            } else if (has("dlna") && method.equals("POST") && path.equals("/AVTransport/control")) {
                String[] r = avTransport(action(ex), body);
                code = r[0] == null ? 200 : 500;
                out = r[0] == null ? soapResponse(AVT, action(ex), r[1]) : fault(r[0], r[1]);
            } else if (has("dlna") && method.equals("POST") && path.equals("/RenderingControl/control")) {
                String[] r = renderingControl(action(ex), body);
                code = r[0] == null ? 200 : 500;
                out = r[0] == null ? soapResponse(RC, action(ex), r[1]) : fault(r[0], r[1]);
            } else if (has("dial") && path.startsWith("/apps/" + RECEIVER_APP)) {
                code = dial(method, path, body);
                if (code == 200) out = "<?xml version=\"1.0\"?><service xmlns=\"urn:dial-multiscreen-org:schemas:dial\">"
                        + "<name>" + RECEIVER_APP + "</name><options allowStop=\"true\"/><state>" + (appRunning ? "running" : "stopped") + "</state></service>";
            } else if ((has("dlna") || has("firetv")) && method.equals("GET") && path.equals("/castie")) {
                code = appInstalled ? 200 : 404;
                out = appInstalled ? "true" : "";
            } else if (has("firetv") && method.equals("POST") && path.startsWith("/firetv/install/")) {
                installAsin = path.substring(16);
                code = 501;
            } else if (has("roku")) {
                code = roku(method, path);
                if (code == 200 && method.equals("GET")) out = "<?xml version=\"1.0\"?><apps>" + (appInstalled
                        ? "<app id=\"" + rokuAppId + "\" type=\"appl\" version=\"1.0.0\">" + RECEIVER_APP + "</app>" : "") + "</apps>";
            } else {
                code = 404;
            }
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0) ex.getResponseHeaders().set("Content-Type", out.startsWith("<?xml") ? "text/xml; charset=\"utf-8\"" : "text/plain");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    String description() {
        String type = has("dlna") ? "urn:schemas-upnp-org:device:MediaRenderer:1"
                : has("roku") ? "urn:roku-com:device:player:1-0" : "urn:dial-multiscreen-org:device:dial:1";
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + type + "</deviceType><friendlyName>"
                + Http.escape(name) + "</friendlyName><modelName>" + Http.escape(model) + "</modelName><UDN>"
                + udn + "</UDN><serviceList>");
        if (has("dlna")) {
            for (String s : new String[]{"AVTransport", "RenderingControl"}) {
                // Each service entry has only serviceType and controlURL, while a UPnP device
                // description also gives serviceId, SCPDURL and eventSubURL; no event subscription
                // is served here, so such requests get 404.
                b.append("<service><serviceType>urn:schemas-upnp-org:service:").append(s).append(":1</serviceType><controlURL>/")
                        .append(s).append("/control</controlURL></service>");
            }
        }
        return b.append("</serviceList></device></root>").toString();
    }

    // DLNA renderer: a simulated clock

    void update() {
        long now = System.currentTimeMillis();
        if (state.equals("TRANSITIONING") && now >= transitionEnd) {
            state = "PLAYING";
            playStart = transitionEnd;
        }
        if (state.equals("PLAYING") && pos + now - playStart >= length) {
            state = "STOPPED";
            pos = 0;
        }
    }

    long position() { return state.equals("PLAYING") ? pos + System.currentTimeMillis() - playStart : pos; }

    /** {error code or null, response arguments or error description} */
    String[] avTransport(String action, String body) {
        long now = System.currentTimeMillis();
        switch (action) {
            case "SetAVTransportURI":
                uri = Http.unescape(Http.tag(body, "CurrentURI"));
                metadata = Http.unescape(Http.tag(body, "CurrentURIMetaData"));
                state = "STOPPED";
                pos = 0;
                return ok("");
            case "Play":
                if (state.equals("NO_MEDIA_PRESENT")) return new String[]{"701", "Transition not available"};
                if (state.equals("STOPPED")) {
                    state = "TRANSITIONING";
                    transitionEnd = now + 500;
                } else if (state.equals("PAUSED_PLAYBACK")) {
                    state = "PLAYING";
                    playStart = now;
                }
                return ok("");
            case "Pause":
                if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) return new String[]{"701", "Transition not available"};
                pos = position();
                state = "PAUSED_PLAYBACK";
                return ok("");
            case "Stop":
                if (!state.equals("NO_MEDIA_PRESENT")) state = "STOPPED";
                pos = 0;
                return ok("");
            case "Seek":
                // The Seek's Unit argument is not read and Target is always taken as a time,
                // though UPnP's Seek names its unit in Unit.
                long target = millis(Http.tag(body, "Target"));
                if (target < 0 || state.equals("NO_MEDIA_PRESENT")) return new String[]{"711", "Illegal seek target"};
                pos = Math.min(target, length);
                playStart = now;
                return ok("");
            case "GetPositionInfo":
                // Only TrackDuration and RelTime are returned; UPnP's GetPositionInfo also returns
                // Track, TrackMetaData, TrackURI, AbsTime and the two counters.
                return ok("<TrackDuration>" + time(state.equals("NO_MEDIA_PRESENT") ? 0 : length) + "</TrackDuration><RelTime>"
                        + time(position()) + "</RelTime>");
            case "GetMediaInfo":
                return ok("<MediaDuration>" + time(uri.isEmpty() ? 0 : length) + "</MediaDuration><CurrentURI>" + Http.escape(uri)
                        + "</CurrentURI><CurrentURIMetaData>" + Http.escape(metadata) + "</CurrentURIMetaData>");
            case "GetTransportInfo":
                // Only CurrentTransportState is returned, without the CurrentTransportStatus and
                // CurrentSpeed that UPnP's GetTransportInfo also carries.
                return ok("<CurrentTransportState>" + state + "</CurrentTransportState>");
            case "Next":
            case "Previous":
                return new String[]{"701", "Transition not available"};
            default:
                return new String[]{"401", "Invalid Action"};
        }
    }

    String[] renderingControl(String action, String body) {
        if (action.equals("GetVolume")) return ok("<CurrentVolume>" + volume + "</CurrentVolume>");
        if (!action.equals("SetVolume")) return new String[]{"401", "Invalid Action"};
        try {
            // InstanceID and Channel are not read, so there is one volume for every channel.
            volume = Math.max(0, Math.min(100, Integer.parseInt(Http.tag(body, "DesiredVolume"))));
            return ok("");
        } catch (NumberFormatException e) {
            return new String[]{"402", "Invalid Args"};
        }
    }

    static String[] ok(String args) { return new String[]{null, args}; }

    /** Starting the receiver app with a media URL plays that media. */
    void playUri(String u) {
        uri = u;
        metadata = "";
        state = "TRANSITIONING";
        pos = 0;
        transitionEnd = System.currentTimeMillis() + 500;
    }

    // DIAL and Roku

    int dial(String method, String path, String body) {
        if (!appInstalled) return 404;
        if (method.equals("GET")) return 200;
        // Any method other than GET or a POST to the app URL gets 405, so a DIAL stop (DELETE of
        // the running instance) is refused.
        if (!method.equals("POST") || !path.equals("/apps/" + RECEIVER_APP)) return 405;
        appRunning = true;
        launchBody = body;
        if (!body.isEmpty()) playUri(body);
        // A DIAL server answers a launch with 201 and a LOCATION header naming the running
        // instance; this one sends 201 with no LOCATION.
        return 201;
    }

    int roku(String method, String path) {
        if (method.equals("GET") && path.equals("/query/apps")) return 200;
        // Keypresses are accepted but change nothing, whereas on a Roku they drive the running
        // channel.
        if (method.equals("POST") && path.startsWith("/keypress/")) return 200;
        if (method.equals("POST") && path.startsWith("/launch/")) {
            appRunning = appInstalled && path.substring(8).equals(rokuAppId);
            return appRunning ? 200 : 404;
        }
        if (!method.equals("POST") || !path.startsWith("/install/")) return 404;
        // Installing here is immediate and needs no user; Roku's ECP install opens the Channel
        // Store screen of that channel instead.
        appInstalled = true;
        String id = URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8);
        if (!id.isEmpty()) rokuAppId = id;
        return 200;
    }

    // XML and time helpers

    static String action(HttpExchange ex) {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
        return h.substring(h.indexOf('#') + 1).replace("\"", "").trim();
    }

    static String soapResponse(String type, String action, String args) {
        return envelope("<u:" + action + "Response xmlns:u=\"" + type + "\">" + args + "</u:" + action + "Response>");
    }

    static String fault(String code, String desc) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError"
                + " xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>" + desc
                + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** "H:MM:SS[.fff]" in ms, or -1. */
    static long millis(String t) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.\\d+)?").matcher(String.valueOf(t));
        return m.matches() ? (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000 : -1;
    }

    /** java standin.StandInTv [--name N] [--kind dlna,dial,roku,firetv]: runs until killed; prints the settings that point discovery at it. */
    public static void main(String[] args) throws IOException {
        String name = "StandIn TV", kind = "dlna";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--name")) name = args[i + 1];
            else if (args[i].equals("--kind")) kind = args[i + 1];
        }
        StandInTv tv = new StandInTv(name, kind, 0, 0).start();
        System.out.println(tv.name + " (" + tv.kinds + ") on http://127.0.0.1:" + tv.httpPort
                + "/desc.xml; discovery: -Dcastie.ssdp.address=127.0.0.1 -Dcastie.ssdp.port=" + tv.ssdpPort);
    }
}
