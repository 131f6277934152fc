/*
 * Covers three context actions of CastieGUI against local servers: a free user's download gated by
 * a rewarded ad, sharing a file or remote media through a chooser, and the more-info panel filled
 * from IMDB pages. A JDK HttpServer started before each test serves a 200000-byte clip and a
 * plain-text address at /ip. The share test points the castie.wan.url system property at /ip, and
 * teardown clears it and turns rewarded-ad test fill off. For the info panel, AQuery's static
 * fetch executor is replaced by reflection, so fetches are held and then answered by calling the
 * handler's callback method by name.
 */
package amo.castie.xbox.playstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** More info from IMDB pages, download (a free user's reward pack) and share. */
@RunWith(RobolectricTestRunner.class)
public class MediaExtrasTest {
    /**
     * The contents are never filled in; the download test compares lengths, and the share test
     * only writes the bytes to a file.
     */
    private final byte[] clip = new byte[200000];
    private HttpServer web;
    private String base;

    @Before
    public void startWeb() throws Exception {
        // Port 0 asks the system for a free port, and a backlog of 0 takes the default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/clip.mp4", ex -> {
            ex.sendResponseHeaders(200, clip.length);
            ex.getResponseBody().write(clip);
            ex.close();
        });
        web.createContext("/ip", ex -> {
            // Answers with an address and a trailing newline. The share test expects Utils.getWAN
            // to return it without the newline.
            byte[] b = "203.0.113.7\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @After
    public void stopWeb() {
        web.stop(0);
        // RewardedAd test fill and the castie.wan.url property are JVM-wide, so they are reset
        // here to keep them out of later tests.
        RewardedAd.setTestFill(false);
        System.clearProperty("castie.wan.url");
    }

    /**
     * The item carries only a title, so onContextItemSelected must pick the action by its text.
     */
    private static RoboMenuItem menuItem(Context c, int title) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(c.getString(title));
        return item;
    }

    /**
     * Returns the title of the most recent AlertDialog shown anywhere. If the last action opened
     * no dialog, that is an earlier one.
     */
    private static String latestPopupTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void freeUserDownloadsWithTheRewardPackIntoTheDownloadsFolder() {
        // With test fill on, a rewarded ad loads, so the video-ad offer below can be accepted.
        RewardedAd.setTestFill(true);
        CastieGUI gui = TestHost.startApp();
        shadowOf(gui.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both flags are static on CastieGUI. A fresh app is expected to be unpaid and to hold no
        // download pack.
        assertFalse(CastieGUI.isPaid);
        assertFalse(CastieGUI.mayDL);
        // The browser (drawer item), where a page's video is found
        ((com.google.android.material.navigation.NavigationView) gui.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.ni_wb, 0);
        // Sets the browser's found video to the clip's URL; the wait checks that curWVURL took it.
        gui.setWVMediaItem(base + "/clip.mp4");
        TestHost.waitFor("the web video", 5000, () -> gui.curWVURL.equals(base + "/clip.mp4"));
        RoboMenuItem download = menuItem(gui, R.string.media_options_download);

        // No download pack: the upgrade popup, and on a later attempt the offer of a video ad.
        gui.onContextItemSelected(download);
        assertEquals(gui.getString(R.string.pbPremium), latestPopupTitle());
        // Retries up to three more times until the reward offer appears, so the test doesn't
        // depend on how many refusals come first. The assertion after the loop fails if the offer
        // never shows.
        for (int i = 0; i < 3 && !latestPopupTitle().equals(gui.getString(R.string.pbReward)); i++)
            gui.onContextItemSelected(download);
        assertEquals(gui.getString(R.string.pbReward), latestPopupTitle());
        // Accepting the offer runs the ad; the wait expects mayDL to turn true once the reward is
        // granted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the download pack", 5000, () -> CastieGUI.mayDL);

        gui.onContextItemSelected(download);
        // The file is expected in Castie/Downloads under the app's files folder, named after the
        // URL's last path segment.
        File file = new File(gui.getFilesDir(), "Castie/Downloads/clip.mp4");
        // Polls by length, since the file can exist before all 200000 bytes are written.
        TestHost.waitFor("the download", 15000, () -> file.length() == clip.length);
        NotificationManager nm = (NotificationManager) gui.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks that the first posted notification uses the castie_media_pb_channel channel.
        TestHost.waitFor("the progress notification", 5000, () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && shadowOf(nm).getAllNotifications().get(0).getChannelId().equals("castie_media_pb_channel"));

        // The pack held one download: the next attempt finds none left.
        gui.onContextItemSelected(download);
        assertFalse(CastieGUI.mayDL);
    }

    @Test
    public void shareSendsALocalFileThroughTheFileProviderAndOtherwiseASecuredLink() throws Exception {
        // Set before the app starts, so its WAN lookup reads the /ip context of the local server.
        System.setProperty("castie.wan.url", base + "/ip");
        CastieGUI gui = TestHost.startApp();
        File file = new File(gui.getFilesDir(), "Castie/Downloads/clip.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), clip);

        while (shadowOf(gui).getNextStartedActivity() != null) ; // those of the start
        // MediaFragment's share of a local file
        gui.OnShareURI(file.getPath());
        // waitForChooser polls for the next started activity and asserts it is a chooser.
        Intent chooser = waitForChooser(gui);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The expected authority is the package name plus .provider. The path shows the files
        // folder's Castie directory exposed under a castie root.
        assertEquals("content://amo.castie.xbox.playstation.provider/castie/Downloads/clip.mp4", uri.toString());
        // This is the /ip answer with its newline dropped.
        assertEquals("203.0.113.7", Utils.getWAN());

        // MediaFragment's share of a DLNA server's item: a link on the WAN address with a share token
        gui.OnShareURI("/dlna/127.0.0.1:9/res/movie.mp4");
        String text = waitForChooser(gui).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The newest ServerSecurity entry is the one this share added. Its secId appears twice in
        // the link: as the first path segment and as the sec value.
        ServerSecurity ss = Utils.serverSecurities.get(Utils.serverSecurities.size() - 1);
        // endsWith is used because the share text may hold more than the link before it.
        assertTrue(text, text.endsWith("http://203.0.113.7:" + Utils.getLANPort() + "/" + ss.secId + "/res/movie.mp4?sec=" + ss.secId));
        // The stored host is the host:port taken from the /dlna/ path.
        assertEquals("127.0.0.1:9", ss.host);

        // A link to a LAN address is shared the same way, through the app's server.
        gui.OnShareURI("http://192.168.1.20:9000/res/movie.mp4");
        text = waitForChooser(gui).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        ss = Utils.serverSecurities.get(Utils.serverSecurities.size() - 1);
        assertTrue(text, text.endsWith("http://203.0.113.7:" + Utils.getLANPort() + "/" + ss.secId + "/res/movie.mp4?sec=" + ss.secId));
        // For a plain http URL, the stored host is the URL's authority, and the link keeps only
        // its path.
        assertEquals("192.168.1.20:9000", ss.host);
    }

    private static Intent waitForChooser(CastieGUI gui) {
        Intent[] next = new Intent[1];
        // The lambda stores each polled intent in the array so the one that ended the wait can be
        // checked after it.
        TestHost.waitFor("the share chooser", 10000, () -> (next[0] = shadowOf(gui).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
        return next[0];
    }

    @Test
    public void infoPanelShowsRatingAndRuntimeFromImdb() throws Exception {
        CastieGUI gui = TestHost.startApp();
        // Must run before showMoreInfo, so the fetches it starts are held instead of run.
        List<AbstractAjaxCallback<?, ?>> fetches = holdAQueryFetches();

        // MediaFragment's "more info" on a local video without a description
        gui.showMoreInfo("Blade.Runner.1982.mkv", "", "", "/sdcard/Movies/Blade.Runner.1982.mkv");
        assertEquals(View.VISIBLE, gui.findViewById(R.id.popup_window).getVisibility());
        // The expected search URL comes from the file name: Blade.Runner.1982.mkv becomes the
        // title Blade Runner, encoded with + for the space, with year and extension dropped.
        answer(gui, fetches, "https://www.imdb.com/search/title?title=Blade+Runner",
                "<html><body><div class=\"lister-item\"><span class=\"rating rating-list\" data-auth=\"a\""
                + " id=\"tt0083658|imdb|8.1|8.1|advsearch\" title=\"Users rated this 8.1/10\"></span></div></body></html>");
        // The title id tt0083658 is the first |-separated field of the rating span's id in the
        // search page. The app is expected to fetch this title page with it.
        answer(gui, fetches, "http://m.imdb.com/title/tt0083658/",
                "<html><head><meta name=\"description\" content=\"A blade runner must pursue four replicants.\">"
                + "<link rel='image_src' href=\"http://127.0.0.1:9/br.jpg\"></head><body>"
                + "<span class=\"itemprop\" itemprop=\"genre\">Sci-Fi</span>"
                + "<time datetime=\"PT117M\">1h 57min</time>"
                + "<span>Rated R for violence, some sexuality and nudity</span></body></html>");

        // Genre and description are expected joined as "Genre: " plus the genre, a newline, then
        // the meta description.
        assertEquals("Genre: Sci-Fi\nA blade runner must pursue four replicants.", ((TextView) gui.findViewById(R.id.location_description)).getText().toString());
        assertEquals(View.VISIBLE, gui.findViewById(R.id.rating_iv).getVisibility());
        // The "Rated R" span text is expected to select the mpaa_rating_r drawable.
        assertEquals(R.drawable.mpaa_rating_r, shadowOf(((android.widget.ImageView) gui.findViewById(R.id.rating_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, gui.findViewById(R.id.runtime).getVisibility());
        // The runtime shown is the time element's text, not a value derived from its PT117M
        // attribute.
        assertEquals("1h 57min", ((TextView) gui.findViewById(R.id.runtime)).getText().toString());
    }

    /** Holds AQuery's fetches instead of running them (IMDB can't be reached here); returns them as they come. */
    private static List<AbstractAjaxCallback<?, ?>> holdAQueryFetches() throws Exception {
        // A CopyOnWriteArrayList lets execute add from other threads while the test reads the
        // list.
        List<AbstractAjaxCallback<?, ?>> held = new CopyOnWriteArrayList<>();
        // fetchExe is a static field, so the replacement outlives this test's app.
        Field exe = AbstractAjaxCallback.class.getDeclaredField("fetchExe");
        exe.setAccessible(true);
        // Overriding execute means no held task is ever queued or run. Each Runnable is cast to
        // AbstractAjaxCallback, so any other task given to this executor throws
        // ClassCastException.
        exe.set(null, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable r) {
                held.add((AbstractAjaxCallback<?, ?>) r);
            }
        });
        return held;
    }

    /** Answers the held fetch of url with page, the way AQuery calls its handler back by name. */
    private static void answer(CastieGUI gui, List<AbstractAjaxCallback<?, ?>> fetches, String url, String page) throws Exception {
        // Takes the first held fetch whose URL matches exactly; on null, the next assertion fails
        // and lists the URLs that were seen.
        AbstractAjaxCallback<?, ?> cb = fetches.stream().filter(f -> f.getUrl().equals(url)).findFirst().orElse(null);
        assertNotNull("no fetch of " + url + " in " + fetches.stream().map(AbstractAjaxCallback::getUrl).toList(), cb);
        assertSame(gui, cb.getHandler());
        // The callback name stored in the fetch is looked up as a public method of the activity
        // taking (String, String, AjaxStatus). getMethod finds only public methods, and status 200
        // marks the fetch as successful.
        gui.getClass().getMethod(cb.getCallback(), String.class, String.class, AjaxStatus.class).invoke(gui, url, page, new AjaxStatus(200, "OK"));
    }
}
