package amo.castie.torrents;

import amo.castie.xbox.playstation.CastieGUI;
import amo.castie.xbox.playstation.CastieNotificationService;
import amo.castie.xbox.playstation.R;
import amo.utils.Utils;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import bt.Bt;
import bt.BtClientBuilder;
import bt.data.file.FileSystemStorage;
import bt.magnet.MagnetUriParser;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.metainfo.TorrentFile;
import bt.module.ServiceModule;
import bt.net.InetPeer;
import bt.net.InetPeerAddress;
import bt.net.Peer;
import bt.peer.PeerSource;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.TorrentSessionState;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Downloads the magnet link or .torrent in the intent's data into <files>/Castie/Downloads, with the
 * progress in its foreground notification, and hands the file to CastieGUI as a VIEW intent with
 * extra type=1: for type 1 (stream) once the start of the file is in, for type 0 when it is complete.
 * System properties: castie.torrent.peer=host:port adds a known peer to every torrent,
 * castie.torrent.port sets the listening port (default 6891).
 */
public class CastieTorrentFS extends Service {
    private static final String TAG = "CastieTorrentFS";
    private static final String CHANNEL = CastieNotificationService.CHANNEL_ID;
    private static int nextId = 700;
    private static BtRuntime runtime;
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String link = intent.getDataString();
        final int type = intent.getIntExtra("type", 0);
        final int id = nextId++;
        final String title = link.startsWith("magnet") ? Utils.getMagnetTitle(link) : Utils.getTorrentTitle(link);
        startForeground(id, note(title, -1, "Starting"));
        synchronized (this) {
            running++;
        }
        new Thread(new Runnable() {
            public void run() {
                String end;
                try {
                    end = download(link, title, type, id) ? "Complete" : "Stopped";
                } catch (Exception e) {
                    Log.e(TAG, "download " + link, e);
                    end = "Failed: " + e;
                }
                finished(id, title, end);
            }
        }, "torrent-" + id).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (CastieTorrentFS.class) {
            if (runtime != null) runtime.shutdown();
            runtime = null;
        }
        super.onDestroy();
    }

    private boolean download(String link, final String title, int type, final int id) {
        File dir = new File(Utils.getFilesDirStringAbsolute(this) + "/Castie/Downloads");
        dir.mkdirs();
        boolean magnet = link.startsWith("magnet");
        return fetch(magnet ? link : null, magnet ? null : loader(link), dir, type == 1, state -> {
            int pct = state.getPiecesTotal() > 0 ? state.getPiecesComplete() * 100 / state.getPiecesTotal() : -1;
            manager().notify(id, note(title, pct, (state.getDownloaded() >> 10) + " KB, " + state.getConnectedPeers().size() + " peers"));
        }, t -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path(t)), this, CastieGUI.class)
                .putExtra("type", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    /** Reads a .torrent from a content:, http(s): or file: URI or a plain path. */
    private Supplier<Torrent> loader(final String link) {
        return () -> {
            try (InputStream in = link.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(link))
                    : link.contains("://") ? new URL(link).openStream() : new FileInputStream(link)) {
                return new MetadataService().fromInputStream(in);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /** One runtime for all downloads: UDP trackers, magnet peers and peer exchange; no local service discovery (LAN multicast), no DHT. */
    static synchronized BtRuntime runtime() {
        if (runtime == null) {
            Config cfg = new Config();
            cfg.setAcceptorPort(Integer.getInteger("castie.torrent.port", 6891));
            final String peer = System.getProperty("castie.torrent.peer");
            if (peer != null) cfg.setAcceptorAddress(InetAddress.getLoopbackAddress());
            runtime = BtRuntime.builder(cfg).disableLocalServiceDiscovery().disableAutomaticShutdown()
                    .module(binder -> {
                        if (peer != null) ServiceModule.extend(binder).addPeerSourceFactory(id -> new PeerSource() {
                            public boolean update() { return true; }
                            public Collection<Peer> getPeers() {
                                int i = peer.lastIndexOf(':');
                                return Collections.singleton(InetPeer.build(new InetPeerAddress(peer.substring(0, i), Integer.parseInt(peer.substring(i + 1)))));
                            }
                        });
                    }).build();
        }
        return runtime;
    }

    /**
     * Runs a magnet link (torrent null) or a torrent into dir until it is complete, giving progress
     * each second; play gets the torrent once: when streaming (pieces in order) as soon as the start
     * of its largest file is in, else when complete. True when it completed.
     */
    static boolean fetch(String magnet, Supplier<Torrent> torrent, File dir, final boolean stream,
                         final Consumer<TorrentSessionState> progress, final Consumer<Torrent> play) {
        final Torrent[] meta = new Torrent[1];
        final boolean[] sent = new boolean[2];
        final Consumer<Torrent> once = t -> {
            synchronized (sent) {
                if (sent[0]) return;
                sent[0] = true;
            }
            play.accept(t);
        };
        final BtRuntime rt = runtime();
        // A runtime shutdown also ends the torrent with "downloaded", so that one is not taken.
        BtClientBuilder b = Bt.client(rt).storage(new FileSystemStorage(dir.toPath())).afterTorrentFetched(t -> meta[0] = t)
                .afterDownloaded(t -> { if (rt.isRunning()) { sent[1] = true; once.accept(t); } }).stopWhenDownloaded();
        if (stream) b.sequentialSelector();
        (torrent == null ? b.magnet(MagnetUriParser.lenientParser().parse(magnet)) : b.torrent(torrent)).build().startAsync(state -> {
            progress.accept(state);
            if (stream && meta[0] != null && ready(meta[0], state.getPiecesComplete())) once.accept(meta[0]);
        }, 1000).join();
        return sent[1];
    }

    /** The torrent's largest file, as the path under the files folder that CastieGUI plays. */
    static String path(Torrent t) {
        StringBuilder p = new StringBuilder("/Castie/Downloads");
        if (t.getFiles().size() > 1) p.append('/').append(t.getName());
        for (String e : t.getFiles().get(largest(t)).getPathElements()) p.append('/').append(e);
        return p.toString();
    }

    private static int largest(Torrent t) {
        List<TorrentFile> fs = t.getFiles();
        int big = 0;
        for (int i = 1; i < fs.size(); i++) if (fs.get(i).getSize() > fs.get(big).getSize()) big = i;
        return big;
    }

    /** When streaming (pieces come in order): the first 5% of the largest file is in. */
    static boolean ready(Torrent t, int complete) {
        List<TorrentFile> fs = t.getFiles();
        int big = largest(t);
        long off = 0;
        for (int i = 0; i < big; i++) off += fs.get(i).getSize();
        return complete * t.getChunkSize() >= off + fs.get(big).getSize() / 20;
    }

    private synchronized void finished(int id, String title, String end) {
        manager().notify(id, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.castie_device_48_w)
                .setContentTitle(title).setContentText(end).build());
        if (--running == 0) {
            stopForeground(false);
            stopSelf();
        }
    }

    private Notification note(String title, int pct, String text) {
        return new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.castie_device_48_w)
                .setContentTitle(title).setContentText(text).setProgress(100, Math.max(pct, 0), pct < 0)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    private NotificationManager manager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
