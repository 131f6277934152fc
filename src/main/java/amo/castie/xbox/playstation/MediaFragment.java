/*
 * Navigation state is trail, a stack of opened folder Items; each navigation call edits trail and
 * then calls load, which lists the last folder on a new thread and hands the rows to show on the
 * main thread. gen numbers the loads so that a listing finishing after a newer one is dropped. The
 * root appears in two steps: storage folders and SMB servers first, then, after a three-second
 * SSDP search, the DLNA servers too. Folder clicks push onto trail; files and context-menu actions
 * reach the listener as strings or MediaObjects built by path, share and mo.
 */
package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import amo.utils.Utils;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.smb.SmbFile;

/**
 * The media browser: this phone's storage, the SMB servers of SambaConfig, DLNA media servers on the
 * network and M3U lists. What the user picks goes to the activity through OnPathChangedListener.
 */
public class MediaFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    public interface OnPathChangedListener {
        void OnPathChanged(String path);

        /**
         * load passes true whenever a folder is open, false at the root.
         */
        void OnBackKeyNeeded(boolean keyENV);

        /**
         * load asks this before listing a local folder; false postpones the listing until
         * onResume.
         */
        boolean OnCheckPermissions();

        /**
         * click uses this form, always with an empty subPath.
         */
        void OnPlaybackURI(String path, String title, String description, String artUrl, String subPath);

        void OnPlaybackURI(String path, String title, String artUrl);

        void OnPlaybackURI(String url, MediaObject info);

        void OnShareURI(String shareUrl);

        void OnDownloadURI(MediaObject info);

        void OnSubtitleSearch(MediaObject info);

        void OnPlaylistAddItem(MediaObject info);

        void OnPlaylistAdd(List<MediaObject> items);

        void OnPlaylistPlay(MediaObject info);

        void showMoreInfo(String title, String description, String imageUrl, String shareUrl);

        void OnBackupURI(String embeddedLink);
    }

    /**
     * Item kinds, also choosing how list reads a folder and how path and share build strings.
     */
    static final int LOCAL = 0, SMB = 1, DLNA = 2, M3U = 3;
    /**
     * Used in the Browse body and SOAPAction; server only checks that serviceType contains
     * "ContentDirectory".
     */
    static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * A row. loc: a local path, a path below an SMB server (folders end with "/"), a DLNA object id
     * (folders) or a URL; ctl: the SMB server name or the DLNA control URL.
     */
    static class Item {
        final int kind;
        final boolean folder;
        final String title, loc, ctl;
        /**
         * Filled after construction by browse and m3u; empty for local and SMB rows.
         */
        String desc = "", art = "";

        Item(int kind, boolean folder, String title, String loc, String ctl) {
            this.kind = kind;
            this.folder = folder;
            this.title = title;
            this.loc = loc;
            this.ctl = ctl;
        }

        @Override
        public String toString() {
            // The adapter shows toString, so the slash is what marks a folder in the list.
            return folder ? title + "/" : title;
        }
    }

    private OnPathChangedListener mListener;
    private ArrayAdapter<Item> adapter;
    // The folders opened, the current one last; empty at the root.
    private final ArrayList<Item> trail = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Raised by each load; show applies a result only while its captured number still equals gen.
     */
    private int gen;
    /**
     * Set when a local listing waited for permission or the SMB list may change; onResume then
     * loads again.
     */
    private boolean reload;

    /**
     * startPath is a local folder opened first; without it the root is shown.
     */
    public static MediaFragment newInstance(String startPath) {
        MediaFragment f = new MediaFragment();
        Bundle b = new Bundle();
        b.putString("path", startPath);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement OnPathChangedListener.
        mListener = (OnPathChangedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> click(adapter.getItem(position)));
        registerForContextMenu(list);
        String start = getArguments() == null ? null : getArguments().getString("path");
        if (start != null) browseTo(start);
        else browseToGlobalRoot();
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a refused storage permission or a visit to the SMB screens
        if (reload) load();
    }

    public void browseToGlobalRoot() {
        trail.clear();
        load();
    }

    public void browseTo(String dir) {
        trail.clear();
        // trail is cleared first, so going up from here returns to the root, not the parent
        // directory: browseTo("/sdcard/Movies") then upOneLevel shows the root.
        open(new Item(LOCAL, true, new File(dir).getName(), dir, null));
    }

    public void browseToLiveTV(String m3uUrl) {
        // Unlike browseTo, the trail is kept, so going up returns to the folder shown before.
        open(new Item(M3U, true, Utils.getFileNameFromUri(m3uUrl), m3uUrl, null));
    }

    /** url (the server's description) is not needed; cUrl is its ContentDirectory control URL. */
    public void browseToDLNA(String name, String url, String cUrl) {
        // "0" is the UPnP ContentDirectory id of the top container.
        open(new Item(DLNA, true, name, "0", cUrl));
    }

    public void upOneLevel() {
        // At the root there is nothing to remove, and the root is simply listed again.
        if (!trail.isEmpty()) trail.remove(trail.size() - 1);
        load();
    }

    private void open(Item folder) {
        trail.add(folder);
        load();
    }

    /** Lists the current folder (or the root) in the background. */
    private void load() {
        reload = false;
        final Item p = trail.isEmpty() ? null : trail.get(trail.size() - 1);
        mListener.OnBackKeyNeeded(p != null);
        // Only local folders need the storage permission; on refusal the folder stays on trail, so
        // onResume retries the same one.
        if (p != null && p.kind == LOCAL && !mListener.OnCheckPermissions()) {
            reload = true;
            return;
        }
        mListener.OnPathChanged(p == null ? "/" : share(p));
        final int g = ++gen;
        final Context ctx = getActivity().getApplicationContext();
        new Thread(() -> {
            ArrayList<Item> items = new ArrayList<>();
            try {
                if (p == null) {
                    root(ctx, items);
                    // A copy is shown first, because dlnaServers keeps appending to items for up
                    // to three seconds while show reads its list later on the main thread.
                    show(g, new ArrayList<>(items));
                    dlnaServers(items);
                } else list(ctx, p, items);
            } catch (Exception e) {
                // After the toast, the rows gathered so far are still shown below.
                ui.post(() -> Toast.makeText(ctx, R.string.mf_error, Toast.LENGTH_SHORT).show());
            }
            // At the root this second show adds the DLNA servers; elsewhere it is the only one.
            show(g, items);
        }).start();
    }

    private void show(final int g, final List<Item> items) {
        ui.post(() -> {
            // Example: opening A then B quickly gives g 1 and 2; if A's thread ends last, its rows
            // are dropped.
            if (g != gen) return;
            adapter.clear();
            adapter.addAll(items);
        });
    }

    private void click(Item i) {
        if (i.folder) open(i);
        else mListener.OnPlaybackURI(path(i), i.title, i.desc, i.art, "");
    }

    /** What CastieGUI plays: a local path, http://<lan ip>:<smb port>/stream.smb/<server name>/<path>, or a URL. */
    private static String path(Item i) {
        if (i.kind != SMB) return i.loc;
        return "http://" + Utils.getLocalIpAddress() + ":" + Utils.getSMBPort() + "/stream.smb/" + Utils.doEncodeUnwise(i.ctl + "/" + i.loc);
    }

    /** What CastieGUI shares: smb://<server name>/<path>, /dlna/<host:port>/<path>, a local path or a URL. */
    private static String share(Item i) {
        if (i.kind == SMB) return "smb://" + i.ctl + "/" + i.loc;
        return i.kind == DLNA ? i.loc.replace("http://", "/dlna/") : i.loc;
    }

    private static MediaObject mo(Item i) {
        return mo(i, "");
    }

    /** query: added to the item's URL (a download of an SMB item asks the app's server with its pin). */
    private static MediaObject mo(Item i, String query) {
        // The URL is path(i) with query appended, so an SMB download gets the stream URL followed
        // by ?pin=.
        MediaObject mo = new MediaObject(path(i) + query, false, false, i.kind == LOCAL, 7);
        mo.setTitle(i.title);
        mo.setDesc(i.desc);
        mo.setCoverLocation(i.art);
        return mo;
    }

    private static void sort(List<Item> items) {
        // Folders first, then titles ignoring case: "b", "A.mp4", "a" (folders a and b) sort as
        // a/, b/, A.mp4.
        Collections.sort(items, (a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1) : a.title.compareToIgnoreCase(b.title));
    }

    private static void root(Context ctx, List<Item> items) {
        ArrayList<File> dirs = new ArrayList<>();
        dirs.add(ctx.getFilesDir());
        // getExternalFilesDirs can hold null for storage that is not mounted, which the null check
        // below skips.
        Collections.addAll(dirs, ctx.getExternalFilesDirs(null));
        dirs.add(Environment.getExternalStorageDirectory());
        for (File d : dirs)
            if (d != null && d.isDirectory())
                items.add(new Item(LOCAL, true, ctx.getString(R.string.mf_phone) + ": " + d.getPath(), d.getPath(), null));
        // One row per saved SMB server; loc "" means the server's top folder.
        for (SambaServers s : SambaServers.load(ctx))
            items.add(new Item(SMB, true, "SMB: " + s.name, "", s.name));
    }

    private static void list(Context ctx, Item p, List<Item> items) throws Exception {
        if (p.kind == LOCAL) {
            // If the folder cannot be read, listFiles returns null and the NullPointerException
            // reaches load's catch, which shows mf_error.
            for (File f : new File(p.loc).listFiles())
                if (!f.isHidden() && (f.isDirectory() || Utils.validateMime(f.getName())))
                    items.add(new Item(LOCAL, f.isDirectory(), f.getName(), f.getPath(), null));
            sort(items);
        } else if (p.kind == SMB) {
            for (SmbFile f : SambaServers.find(ctx, p.ctl).open(p.loc).listFiles()) {
                String n = f.getName();
                // SMB folder names end with "/"; names ending "$/" are administrative shares such
                // as "C$/" and are left out.
                boolean dir = n.endsWith("/");
                if (!n.endsWith("$/") && (dir || Utils.validateMime(n)))
                    items.add(new Item(SMB, dir, dir ? n.substring(0, n.length() - 1) : n, p.loc + n, p.ctl));
            }
            sort(items);
        } else if (p.kind == DLNA) browse(p, items);
        else m3u(p.loc, items);
    }

    /** #EXTINF titles and tvg-logo art, then the entry's URL or path. */
    private static void m3u(String url, List<Item> items) throws Exception {
        // The prefix check covers both http and https lists.
        boolean web = url.startsWith("http");
        BufferedReader r = new BufferedReader(new InputStreamReader(web ? new URL(url).openStream() : new FileInputStream(url), "UTF-8"));
        String l, title = "", art = "";
        while ((l = r.readLine()) != null) {
            l = l.trim();
            if (l.startsWith("#EXTINF")) {
                // The title follows the first comma outside quoted attributes.
                int c = -1;
                boolean q = false;
                // For #EXTINF:-1 tvg-name="A, B" tvg-logo="x.png",News the comma inside quotes is
                // skipped and the title is "News".
                for (int k = 0; k < l.length() && c < 0; k++)
                    if (l.charAt(k) == '"') q = !q;
                    else if (l.charAt(k) == ',' && !q) c = k;
                title = c < 0 ? "" : l.substring(c + 1).trim();
                // 10 is the length of tvg-logo=" so the substring starts at the logo's first
                // character.
                int s = l.indexOf("tvg-logo=\""), e = s < 0 ? -1 : l.indexOf('"', s + 10);
                art = e < 0 ? "" : l.substring(s + 10, e);
            } else if (!l.equals("") && !l.startsWith("#")) {
                // A root-relative entry is a local path in a list on the phone, and relative to the list's site in a web list.
                if (!l.contains("://") && (web || !l.startsWith("/")))
                    l = web ? new URL(new URL(url), l).toString() : new File(new File(url).getParentFile(), l).getPath();
                // Without an #EXTINF title, the entry's file name is shown.
                Item i = new Item(M3U, false, title.equals("") ? Utils.getFileNameFromUri(l) : title, l, null);
                i.art = art;
                items.add(i);
                // Reset so an entry without its own #EXTINF does not inherit the previous one's
                // title or art.
                title = art = "";
            }
        }
        r.close();
    }

    /** UPnP ContentDirectory Browse of one container. */
    private static void browse(Item p, List<Item> items) throws Exception {
        // The object id is escaped because ids may contain & or <; RequestedCount 0 asks for all
        // children.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"" + CD + "\"><ObjectID>"
                + TextUtils.htmlEncode(p.loc) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL(p.ctl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPAction", "\"" + CD + "#Browse\"");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Result carries the DIDL-Lite listing as escaped text, so it is parsed a second time.
        String didl = text(xml(c.getInputStream()).getDocumentElement(), "Result");
        NodeList l = xml(new ByteArrayInputStream(didl.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
        for (int n = 0; n < l.getLength(); n++) {
            if (!(l.item(n) instanceof Element)) continue;
            Element e = (Element) l.item(n);
            // getLocalName needs the namespace-aware parser set up in xml; anything but container
            // is treated as an item.
            boolean dir = e.getLocalName().equals("container");
            String res = text(e, "res");
            // Items without a res address cannot be played and are skipped.
            if (!dir && res.equals("")) continue;
            // A folder's loc is its object id, for the next Browse; a file's loc is its res URL.
            Item i = new Item(DLNA, dir, text(e, "title"), dir ? e.getAttribute("id") : res, p.ctl);
            i.desc = text(e, "description");
            i.art = text(e, "albumArtURI");
            items.add(i);
        }
    }

    /** SSDP M-SEARCH for media servers (3 s); each answer's description gives its ContentDirectory. */
    private static void dlnaServers(List<Item> items) {
        // Servers answering more than once, or on several ports, are described only once, keyed by
        // their LOCATION.
        HashSet<String> seen = new HashSet<>();
        try (DatagramSocket s = new DatagramSocket()) {
            // The same settings as the TV discovery (DiscoveryManager): a loopback address and ports for runs here.
            InetAddress host = InetAddress.getByName(System.getProperty("castie.ssdp.address", "239.255.255.250"));
            for (String port : System.getProperty("castie.ssdp.port", "1900").split(",")) {
                byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: " + host.getHostAddress() + ":" + port.trim() + "\r\nMAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes("UTF-8");
                // Each comma-separated port gets its own M-SEARCH to the same address.
                s.send(new DatagramPacket(q, q.length, host, Integer.parseInt(port.trim())));
            }
            byte[] b = new byte[4096];
            long end = System.currentTimeMillis() + 3000, left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                // The timeout shrinks to the time left, so receive throws SocketTimeoutException
                // at the deadline and the catch below ends the search.
                s.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(b, b.length);
                s.receive(p);
                for (String h : new String(b, 0, p.getLength(), "UTF-8").split("\r\n"))
                    if (h.toUpperCase().startsWith("LOCATION:") && seen.add(h.substring(9).trim()))
                        server(h.substring(9).trim(), items);
            }
        } catch (Exception e) {
            // the time is up
        }
    }

    private static void server(String loc, List<Item> items) {
        try {
            Element d = xml(new URL(loc).openStream()).getDocumentElement();
            // URLBase is optional; without it, controlURL is resolved against the description's
            // own URL.
            String base = text(d, "URLBase");
            NodeList ss = d.getElementsByTagNameNS("*", "service");
            for (int n = 0; n < ss.getLength(); n++) {
                Element e = (Element) ss.item(n);
                if (text(e, "serviceType").contains("ContentDirectory"))
                    items.add(new Item(DLNA, true, "DLNA: " + text(d, "friendlyName"), "0",
                            new URL(new URL(base.equals("") ? loc : base), text(e, "controlURL")).toString()));
            }
        } catch (Exception e) {
        }
    }

    private static Document xml(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed for getElementsByTagNameNS with "*" and for getLocalName in browse.
        f.setNamespaceAware(true);
        try {
            return f.newDocumentBuilder().parse(in);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
    }

    private static String text(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        // Takes the first matching descendant at any depth, trimmed; callers treat "" as absent.
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Item i = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Folders get no context menu.
        if (i.folder) return;
        menu.setHeaderTitle(i.title);
        menu.add(0, 11, 0, R.string.media_options_add);
        menu.add(0, 12, 0, R.string.mf_play_folder);
        menu.add(0, 13, 0, R.string.media_options_download);
        menu.add(0, 14, 0, R.string.mf_share);
        if (Utils.getMime(i.loc).startsWith("video")) menu.add(0, 15, 0, R.string.media_options_sub);
        menu.add(0, 16, 0, R.string.media_options_moreinfo);
        // Archive is offered only for items whose location is an http or https URL.
        if (i.loc.startsWith("http")) menu.add(0, 17, 0, R.string.mf_archive);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only ids 11 to 17 are handled here; other ids go on to other handlers.
        if (item.getItemId() < 11 || item.getItemId() > 17) return false;
        Item i = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case 11: mListener.OnPlaylistAddItem(mo(i)); break;
            case 12:
                ArrayList<MediaObject> all = new ArrayList<>();
                for (int n = 0; n < adapter.getCount(); n++)
                    if (!adapter.getItem(n).folder) all.add(mo(adapter.getItem(n)));
                mListener.OnPlaylistAdd(all);
                // The long-pressed row is a file, so all holds at least one entry.
                mListener.OnPlaylistPlay(all.get(0));
                break;
            case 13: mListener.OnDownloadURI(mo(i, i.kind == SMB ? "?pin=" + Utils.getWifiPIN() : "")); break;
            case 14: mListener.OnShareURI(share(i)); break;
            case 15: mListener.OnSubtitleSearch(mo(i)); break;
            case 16: mListener.showMoreInfo(i.title, i.desc, i.art, path(i)); break;
            case 17: mListener.OnBackupURI(i.loc); break;
        }
        return true;
    }

    /** Items 1, 2 and 4 are started by CastieGUI.onOptionsItemSelected. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 1, 0, R.string.smb_add);
        menu.add(0, 2, 0, R.string.smb_servers);
        menu.add(0, 4, 0, R.string.mf_help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The SMB list may change there; the root shows it again on return.
        if (trail.isEmpty() && (item.getItemId() == 1 || item.getItemId() == 2)) reload = true;
        // Returning false lets the activity carry out the item.
        return false;
    }
}
