/*
 * Exercises the app's media browser by tapping entries in its ListView under Robolectric: local
 * folders and files, m3u lists from a local file or a web server, and the back key. Helpers find
 * the browser by fragment tag "4", search its items by their toString text, and send a back
 * key-down to the activity. Casting tests then wait for a StandInTv to receive a URI. They check
 * it is either the app's local server URL with the pin or the list site's absolute URL.
 */
package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import amo.utils.Utils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    static ListView browser(CastieGUI gui) {
        // The fragment registered under tag "4" must have a ListView as its root view. Any other
        // root makes this cast throw ClassCastException.
        return (ListView) gui.getFragmentManager().findFragmentByTag("4").getView();
    }

    static boolean lists(CastieGUI gui, String text) {
        ListView l = browser(gui);
        // Matching is by exact toString equality, so folder entries must be given with their
        // trailing slash.
        for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i).toString().equals(text)) return true;
        return false;
    }

    static void back(CastieGUI gui) {
        // Only the ACTION_DOWN event is sent; no key-up follows.
        gui.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tappingALocalFileCastsIt() throws Exception {
        StandInTv tv = new StandInTv("Living Room", "dlna", 0, 0).start();
        useTvs(tv);
        // The ActivityController is kept because the pause().resume() call below needs it.
        ActivityController<CastieGUI> c = Robolectric.buildActivity(CastieGUI.class).setup();
        CastieGUI gui = c.get();
        File clip = new File(gui.getFilesDir(), "my clip.mp4");
        Files.write(clip.toPath(), "ten bytes!".getBytes());
        selectTv(gui, "Living Room");
        // At start the browser fills the screen below the device list and lists this phone's folders.
        tapInBrowser(gui, gui.getString(R.string.mf_phone) + ": " + gui.getFilesDir() + "/");
        assertTrue(gui.findViewById(R.id.fragmentHolder).getHeight() > 200);
        // Storage is asked for first; the folder opens when the user has allowed it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(gui).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(gui.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, a pause and resume of the activity comes before the file tap, so the
        // app meets the permission on its resume path.
        c.pause().resume();
        tapInBrowser(gui, "my clip.mp4");
        waitFor("cast", 10000, () -> tv.getUri() != null && tv.getUri().contains("clip"));
        // The expected URL joins the loopback host, the app's LAN port, the file's absolute path
        // encoded by Utils.doEncodeUnwise (the name holds a space), and the wifi pin.
        assertEquals("http://127.0.0.1:" + Utils.getLANPort() + Utils.doEncodeUnwise(clip.getPath()) + "?pin=" + Utils.getWifiPIN(), tv.getUri());
        // Reading the URL back checks that the server returns exactly the ten bytes written.
        assertEquals("ten bytes!", new String(new URL(tv.getUri()).openStream().readAllBytes()));
        tv.stop();
    }

    /** A web list's root-relative entry is on the list's site, not on the phone's server. */
    @Test
    public void webListsRootRelativeChannelPlaysFromItsSite() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The list's only entry is /live/valley.m3u8, a path that starts with a slash. It must
        // resolve against the site's scheme, host and port, giving base + /live/valley.m3u8.
        byte[] m3u = "#EXTM3U\n#EXTINF:-1,Valley TV\n/live/valley.m3u8\n".getBytes();
        // Replies with the fixed list bytes and a Content-Length equal to their count.
        site.createContext("/lists/tv.m3u", ex -> {
            ex.sendResponseHeaders(200, m3u.length);
            ex.getResponseBody().write(m3u);
            ex.close();
        });
        site.start();
        StandInTv tv = new StandInTv("Kitchen", "dlna", 0, 0).start();
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Kitchen");
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        gui.OnPlaybackURI(base + "/lists/tv.m3u", "TV", "", "", "");
        tapInBrowser(gui, "Valley TV");
        waitFor("the channel on the TV", 10000, () -> tv.getUri().contains("valley"));
        assertEquals(base + "/live/valley.m3u8", tv.getUri());
        tv.stop();
        // stop(0) closes the site's server without waiting for open exchanges.
        site.stop(0);
    }

    @Test
    public void m3uOpensAsItsEntriesAndBackClimbsToTheExitQuestion() throws Exception {
        CastieGUI gui = startApp();
        shadowOf(gui.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(gui.getFilesDir(), "tv");
        dir.mkdirs();
        // The first #EXTINF carries attributes, one of them a quoted tvg-name holding a comma. The
        // expected title is the text after the comma outside the quotes, News One, and tvg-logo
        // becomes the item's art. The second entry's relative path two.mp4 is expected to resolve
        // inside the list's own folder.
        Files.write(new File(dir, "channels.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-name=\"One, HD\" tvg-logo=\"http://127.0.0.1/one.png\",News One\n"
                + "http://127.0.0.1:9/one.ts\n#EXTINF:-1,Local Two\ntwo.mp4\n").getBytes());
        String root = gui.getString(R.string.mf_phone) + ": " + gui.getFilesDir() + "/";
        tapInBrowser(gui, root);
        tapInBrowser(gui, "tv/");
        tapInBrowser(gui, "channels.m3u");
        ListView list = browser(gui);
        // The test polls until both the count of 2 and the News One title hold, since the entries
        // may not be there right after the tap.
        waitFor("the list's entries", 10000, () -> list.getCount() == 2 && lists(gui, "News One"));
        MediaFragment.Item one = (MediaFragment.Item) list.getItemAtPosition(0), two = (MediaFragment.Item) list.getItemAtPosition(1);
        assertEquals("http://127.0.0.1:9/one.ts http://127.0.0.1/one.png", one.loc + " " + one.art);
        assertEquals("Local Two " + new File(dir, "two.mp4").getPath(), two.title + " " + two.loc);
        // Back goes up one level at a time; at the root it asks whether to exit.
        back(gui);
        waitFor("the list's folder", 10000, () -> lists(gui, "channels.m3u"));
        back(gui);
        waitFor("the phone folder", 10000, () -> lists(gui, "tv/"));
        back(gui);
        waitFor("the root", 10000, () -> lists(gui, root));
        // The latest dialog is captured before the final back, so assertNotSame proves a new
        // dialog appeared rather than a stale one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        back(gui);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, exit);
        assertEquals(gui.getString(R.string.pbEC), shadowOf(exit).getTitle().toString());
        assertEquals("EXIT", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
