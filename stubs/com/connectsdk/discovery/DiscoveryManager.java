// Stand-in for Connect SDK written from the app's calls: SSDP discovery of DLNA renderers, DIAL devices, Rokus and Fire TVs.
package com.connectsdk.discovery;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.connectsdk.core.Http;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches with M-SEARCH every castie.ssdp.interval ms (default 10000) at castie.ssdp.address
 * (default 239.255.255.250) on each port of castie.ssdp.port (comma-separated, default 1900).
 * One device per IP (per IP and port on loopback); a device unseen for 3 rounds is removed. A Fire TV answers the
 * search target urn:amazon-com:device:firetv:1 (a stand-in's own; a real one is found through Amazon's discovery).
 */
public class DiscoveryManager {
    public enum PairingLevel { OFF, ON }

    static final String[] SEARCH_TARGETS = {"urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:dial-multiscreen-org:service:dial:1", "roku:ecp", "urn:amazon-com:device:firetv:1"};
    static DiscoveryManager instance;

    final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, RemoteInstallService> aftvis = new ConcurrentHashMap<>();
    Thread thread;
    boolean searchNow;
    int round;

    /** The app never calls init(Context), so the manager sets itself up here. */
    public static synchronized DiscoveryManager getInstance() {
        // The manager is made here on first use, unlike Connect SDK, where getInstance() throws an
        // Error until init(Context) has been called.
        if (instance == null) instance = new DiscoveryManager();
        return instance;
    }

    /** A listener that is added hears of each device already found too, on the main thread. */
    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
        for (ConnectableDevice d : devices.values()) Util.runOnUI(() -> listener.onDeviceAdded(this, d));
    }

    /** No device here asks for pairing. */
    public void setPairingLevel(PairingLevel level) {}

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "ssdp-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    /** Searches again at once. */
    public synchronized void reStart() {
        searchNow = true;
        notifyAll();
        start();
    }

    public Map<String, ConnectableDevice> getAllDevices() { return Collections.unmodifiableMap(devices); }

    /** The install service of each Fire TV found, by its friendly name. */
    public ConcurrentHashMap<String, RemoteInstallService> getAFTVIS() { return aftvis; }

    void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            while (true) {
                search(socket);
                synchronized (this) {
                    if (!searchNow) wait(Long.getLong("castie.ssdp.interval", 10000));
                    searchNow = false;
                }
            }
        } catch (Exception e) {
            synchronized (this) { thread = null; }
            ServiceCommandError error = new ServiceCommandError(0, "Discovery failed: " + e);
            Util.runOnUI(() -> {
                for (DiscoveryManagerListener l : listeners) l.onDiscoveryFailed(this, error);
            });
        }
    }

    void search(DatagramSocket socket) throws IOException {
        round++;
        InetAddress address = InetAddress.getByName(System.getProperty("castie.ssdp.address", "239.255.255.250"));
        for (String port : System.getProperty("castie.ssdp.port", "1900").split(",")) {
            for (String st : SEARCH_TARGETS) {
                byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address.getHostAddress() + ":" + port.trim()
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(m, m.length, address, Integer.parseInt(port.trim())));
            }
        }
        Map<String, Set<String>> found = new LinkedHashMap<>();
        byte[] buf = new byte[4096];
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            String location = header(msg, "LOCATION"), st = header(msg, "ST");
            if (location != null && st != null) found.computeIfAbsent(location, k -> new LinkedHashSet<>()).add(st);
        }
        Map<ConnectableDevice, Boolean> seen = new LinkedHashMap<>(); // device -> services added
        for (Map.Entry<String, Set<String>> e : found.entrySet()) {
            try {
                found(e.getKey(), e.getValue(), seen);
            } catch (Exception ignored) {
                // a device that does not serve its description is skipped this round
            }
        }
        for (Map.Entry<ConnectableDevice, Boolean> e : seen.entrySet()) {
            ConnectableDevice d = e.getKey();
            boolean changed = e.getValue();
            for (DeviceService s : d.getServices()) changed |= s.refresh();
            String key = key(d.getServices().get(0).getServiceDescription());
            if (devices.putIfAbsent(key, d) == null) fire(0, d);
            else if (changed) fire(1, d);
        }
        for (Map.Entry<String, ConnectableDevice> e : devices.entrySet()) {
            if (round - e.getValue().lastSeen >= 3 && devices.remove(e.getKey()) != null) fire(2, e.getValue());
        }
    }

    static String key(ServiceDescription sd) throws IOException {
        return InetAddress.getByName(sd.getIpAddress()).isLoopbackAddress() ? sd.getIpAddress() + ":" + sd.getPort() : sd.getIpAddress();
    }

    /** Adds the services named by the search targets that answered at this location. */
    void found(String location, Set<String> targets, Map<ConnectableDevice, Boolean> seen) throws IOException {
        URL url = new URL(location);
        String ip = url.getHost();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String key = key(new ServiceDescription("", ip, port, location));
        ConnectableDevice d = devices.get(key);
        for (ConnectableDevice other : seen.keySet()) {
            if (d == null && key(other.getServices().get(0).getServiceDescription()).equals(key)) d = other;
        }
        Http desc = null;
        boolean added = false;
        for (String st : targets) {
            String name = st.contains("MediaRenderer") ? "DLNA" : st.contains("dial") ? "DIAL" : st.contains("firetv") ? "FireTV" : "Roku";
            if (d != null && d.getService(name) != null) continue;
            if (desc == null) {
                desc = Http.request("GET", location, null);
                if (desc.code != 200) throw new IOException("HTTP " + desc.code + " from " + location);
            }
            if (d == null) {
                String udn = Http.tag(desc.body, "UDN");
                d = new ConnectableDevice(udn != null ? udn : ip + ":" + port, ip,
                        String.valueOf(Http.tag(desc.body, "friendlyName")), Http.tag(desc.body, "modelName"));
            }
            ServiceDescription sd = new ServiceDescription(name, ip, port, location);
            DeviceService s = null;
            if (name.equals("DLNA")) {
                String avt = controlUrl(desc.body, "AVTransport", location);
                if (avt != null) s = new DLNAService(sd, avt, controlUrl(desc.body, "RenderingControl", location));
            } else if (name.equals("DIAL")) {
                sd.applicationURL = desc.applicationUrl;
                if (desc.applicationUrl != null) s = new DIALService(sd);
            } else if (name.equals("FireTV")) {
                s = new FireTVService(sd);
                aftvis.put(d.getFriendlyName(), new RemoteInstallService("http://" + ip + ":" + port + "/firetv/install/"));
            } else {
                s = new RokuService(sd);
            }
            if (s != null) {
                d.addService(s);
                added = true;
            }
        }
        if (d == null || d.getServices().isEmpty()) return;
        d.lastSeen = round;
        seen.merge(d, added, Boolean::logicalOr);
    }

    static String controlUrl(String description, String serviceKind, String location) throws IOException {
        Matcher m = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
        while (m.find()) {
            String type = Http.tag(m.group(1), "serviceType"), control = Http.tag(m.group(1), "controlURL");
            if (type != null && control != null && type.contains(":" + serviceKind + ":")) {
                String base = Http.tag(description, "URLBase");
                return new URL(new URL(base != null ? base : location), control).toString();
            }
        }
        return null;
    }

    static String header(String message, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    /** 0 added, 1 updated, 2 removed; on the main thread. */
    void fire(int what, ConnectableDevice d) {
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener l : listeners) {
                if (what == 0) l.onDeviceAdded(this, d);
                else if (what == 1) l.onDeviceUpdated(this, d);
                else l.onDeviceRemoved(this, d);
            }
        });
    }
}
