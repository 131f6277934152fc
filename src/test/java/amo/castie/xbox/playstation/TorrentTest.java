package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.torrents.CastieTorrentFS;
import amo.castie.torrents.TorrentSeeder;
import amo.utils.Utils;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardedAd;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import standin.StandInTv;

/**
 * A .torrent opened from another app goes to the torrent popup; its service fetches the file from a
 * seeder on loopback and hands it back to CastieGUI, which casts it (play) or leaves it in Castie/Downloads.
 * A fresh install has no download allowance, so each test first earns one the way the app offers a free user:
 * the rewarded ad offered on the fifth web download attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInTv tv;
    TorrentSeeder seeder;
    ServiceController<CastieTorrentFS> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy(); // shuts the torrent runtime down; the next start reads the properties again
        if (seeder != null) seeder.close();
        if (tv != null) tv.stop();
        RewardedAd.setTestFill(false);
        CastieGUI.isTorrentStream = false;
    }

    static String latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    static void tap(String title, int button) {
        waitFor("popup " + title, 10000, () -> title.equals(latestTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Free user: web download attempts until the reward popup comes, then watch the ad for one download. */
    static void earnDownload(CastieGUI gui) {
        assertFalse(CastieGUI.mayDL);
        RewardedAd.setTestFill(true);
        gui.OnPathChanged("Browser");
        RoboMenuItem dl = new RoboMenuItem();
        dl.setTitle(gui.getString(R.string.media_options_download));
        String reward = gui.getString(R.string.pbReward);
        for (int i = 0; i < 5 && !reward.equals(latestTitle()); i++) gui.onContextItemSelected(dl);
        tap(reward, DialogInterface.BUTTON_POSITIVE);
        waitFor("the reward", 5000, () -> CastieGUI.mayDL);
    }

    /**
     * Seeds a file, opens its .torrent as another app would, taps button in the torrent popup, runs the service
     * CastieGUI started and returns the VIEW intent the service hands back.
     */
    Intent torrent(CastieGUI gui, String name, int button, int type) throws Exception {
        seeder = new TorrentSeeder(tmp.newFolder(), name, 300 * 1024);
        System.setProperty("castie.torrent.peer", seeder.peer());
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("castie.torrent.port", String.valueOf(s.getLocalPort()));
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        gui.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seeder.writeTorrent(tmp.newFolder()))));
        tap(gui.getString(R.string.pbTorrents), button);
        Intent start = app.getNextStartedService();
        assertEquals(CastieTorrentFS.class.getName(), start.getComponent().getClassName());
        assertEquals(type, start.getIntExtra("type", -1));
        app.clearNextStartedActivities();
        service = Robolectric.buildService(CastieTorrentFS.class, start).create().startCommand(0, 1);
        Intent[] back = new Intent[1];
        waitFor("the file handed back", 30000, () -> (back[0] = app.getNextStartedActivity()) != null
                && CastieGUI.class.getName().equals(back[0].getComponent().getClassName()));
        assertEquals(1, back[0].getIntExtra("type", 0));
        assertEquals("/Castie/Downloads/" + name, back[0].getDataString());
        return back[0];
    }

    @Test
    public void torrentChosenToPlayIsStreamedToTheTv() throws Exception {
        tv = new StandInTv("Living Room", "dlna", 0, 0).start();
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Living Room");
        earnDownload(gui);
        gui.onNewIntent(torrent(gui, "clip.mp4", DialogInterface.BUTTON_POSITIVE, 1));
        assertTrue(CastieGUI.isTorrentStream);
        waitFor("the TV to play the file", 15000, () -> String.valueOf(tv.getUri()).contains("/Castie/Downloads/clip.mp4")
                && "PLAYING".equals(tv.getTransportState()));
    }

    @Test
    public void torrentChosenToDownloadLandsInDownloads() throws Exception {
        CastieGUI gui = startApp();
        earnDownload(gui);
        torrent(gui, "song.mp3", DialogInterface.BUTTON_NEGATIVE, 0);
        File got = new File(Utils.getFilesDirStringAbsolute(gui) + "/Castie/Downloads/song.mp3");
        assertArrayEquals(Files.readAllBytes(seeder.file.toPath()), Files.readAllBytes(got.toPath()));
        assertFalse("the earned download is spent", Utils.canPlayOrDownload(false, 1));
    }
}
