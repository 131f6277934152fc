package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import amo.utils.Utils;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** SMB shares against Debian's smbd on loopback (build/samba.sh; port castie.samba.port, default 4450). */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    /**
     * Read from a JVM system property; without it, 4450 is used.
     */
    static final int PORT = Integer.getInteger("castie.samba.port", 4450);

    @BeforeClass
    public static void startSamba() throws Exception {
        // Standard error is merged into standard output so the single read below captures
        // everything the script printed.
        Process p = new ProcessBuilder("bash", "build/samba.sh", String.valueOf(PORT)).redirectErrorStream(true).start();
        // readAllBytes returns only at end of stream, so this blocks until the script closes its
        // output.
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the whole class before any test runs, and the message carries the
        // script's output.
        assertEquals("build/samba.sh: " + out, 0, p.waitFor());
    }

    /**
     * The cast assumes id names an EditText inside the wizard's layout.
     */
    static void type(SambaWizard w, int id, String text) {
        ((EditText) w.findViewById(id)).setText(text);
    }

    @Test
    public void serverAddedInTheWizardIsBrowsedAndItsFileStreamedToTheTvAndDownloaded() throws Exception {
        // The file is written before browsing so the share typed below lists it. Its 20 bytes are
        // the length the download wait checks at the end.
        File movie = new File("target/samba/media/movie one.mp4");
        Files.write(movie.toPath(), "0123456789 smb bytes".getBytes());
        StandInTv tv = new StandInTv("Den", "dlna", 0, 0).start();
        useTvs(tv);
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = c.get();
        selectTv(gui, "Den");
        // The browser's options menu offers "add an SMB server"; the app opens SambaWizard for it.
        ((Toolbar) gui.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        Intent i = shadowOf(gui).getNextStartedActivity();
        assertEquals(SambaWizard.class.getName(), i.getComponent().getClassName());
        // CastieGUI is paused while the wizard is in front and resumed once it finishes, as on a
        // device, so the browser can show the new server.
        c.pause();
        SambaWizard w = Robolectric.buildActivity(SambaWizard.class, i).setup().get();
        // Saving with every field empty must be refused: a toast and the wizard stays open.
        w.findViewById(R.id.smb_save).performClick();
        assertEquals(w.getString(R.string.smb_nohost), ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        type(w, R.id.smb_name, "NAS");
        // The port is typed into the host field because the server does not listen on the SMB
        // default.
        type(w, R.id.smb_host, "127.0.0.1:" + PORT);
        type(w, R.id.smb_share, "media");
        w.findViewById(R.id.smb_save).performClick();
        assertTrue(w.isFinishing());
        c.resume();
        tapInBrowser(gui, "SMB: NAS/");
        tapInBrowser(gui, "movie one.mp4");
        waitFor("cast", 10000, () -> tv.getUri() != null && tv.getUri().contains("movie"));
        // Expected link: the app's SMB streaming port, then stream.smb/ followed by the server
        // name and the file name with its space encoded as %20, then the Wi-Fi PIN as the query.
        String url = "http://127.0.0.1:" + Utils.getSMBPort() + "/stream.smb/NAS/movie%20one.mp4?pin=" + Utils.getWifiPIN();
        assertEquals(url, tv.getUri());
        // A plain GET returns all 20 bytes.
        assertEquals("0123456789 smb bytes", new String(new URL(url).openStream().readAllBytes()));
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // Offset 11 skips "0123456789 " (10 digits plus a space), so a 206 Partial Content with
        // the last 9 bytes is expected.
        part.setRequestProperty("Range", "bytes=11-");
        assertEquals(206, part.getResponseCode());
        assertEquals("smb bytes", new String(part.getInputStream().readAllBytes()));

        // Long-press, Download, with an allowance of one download: the file lands in Castie/Downloads.
        shadowOf(gui.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit writes synchronously, so mayDLSet sees the allowance of one.
        PreferenceManager.getDefaultSharedPreferences(gui).edit().putInt("curd", 1).commit();
        gui.mayDLSet();
        ListView list = (ListView) gui.getFragmentManager().findFragmentByTag("4").getView();
        int row = 0;
        while (!list.getItemAtPosition(row).toString().equals("movie one.mp4")) row++;
        // Copied into an effectively final local so the anonymous menu item can capture it.
        int pos = row;
        // Stands in for a long-press: item 13 goes straight to the fragment, and getMenuInfo
        // supplies the row position a real context menu would carry.
        gui.getFragmentManager().findFragmentByTag("4").onContextItemSelected(new RoboMenuItem(13) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, pos, pos); }
        });
        File saved = new File(gui.getFilesDir(), "Castie/Downloads/movie one.mp4");
        // The wait is on the file reaching 20 bytes, the size written at the start, so a partial
        // file is not read.
        waitFor("the download", 15000, () -> saved.length() == 20);
        assertEquals("0123456789 smb bytes", new String(Files.readAllBytes(saved.toPath())));
        tv.stop();
    }
}
