package amo.castie.torrents;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.maker.TorrentBuilder;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

/**
 * Test helper: seeds one small file of random bytes on 127.0.0.1 with the same BitTorrent library.
 * A test points the service at it with System.setProperty("castie.torrent.peer", seeder.peer())
 * (before the service's first start) and starts CastieTorrentFS with seeder.magnet() or a file
 * written by seeder.writeTorrent(dir). The torrent names no tracker.
 */
public class TorrentSeeder implements AutoCloseable {
    public final File file;
    public final byte[] torrent;
    public final int port;
    private final Torrent meta;
    private final BtRuntime runtime;
    private final BtClient client;

    /** Writes size random bytes to dir/name, makes its torrent (16 KB pieces) and starts seeding on a free port. */
    public TorrentSeeder(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        file = new File(dir, name);
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        torrent = new TorrentBuilder().rootPath(dir.toPath()).addFile(file.toPath()).pieceSize(16384).createdBy("TorrentSeeder").build();
        meta = new MetadataService().fromByteArray(torrent);
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Config cfg = new Config();
        cfg.setAcceptorAddress(InetAddress.getLoopbackAddress());
        cfg.setAcceptorPort(port);
        runtime = BtRuntime.builder(cfg).disableLocalServiceDiscovery().disableAutomaticShutdown().build();
        client = Bt.client(runtime).storage(new FileSystemStorage(dir.toPath())).torrent(() -> meta).build();
        client.startAsync();
    }

    /** "127.0.0.1:port", the value for the castie.torrent.peer property. */
    public String peer() {
        return "127.0.0.1:" + port;
    }

    /** A magnet link with the display name and this seeder as its peer (x.pe). */
    public String magnet() {
        return "magnet:?xt=urn:btih:" + meta.getTorrentId() + "&dn=" + file.getName() + "&x.pe=" + peer();
    }

    /** Writes the .torrent as dir/<file name>.torrent. */
    public File writeTorrent(File dir) throws IOException {
        dir.mkdirs();
        File f = new File(dir, file.getName() + ".torrent");
        Files.write(f.toPath(), torrent);
        return f;
    }

    @Override
    public void close() {
        client.stop();
        runtime.shutdown();
    }
}
