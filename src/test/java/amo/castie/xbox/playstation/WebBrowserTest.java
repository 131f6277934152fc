package amo.castie.xbox.playstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.MyScrape;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** The in-app browser: pages, ad blocking, media found on a page and cast from the bar. Sites answer from loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    static int tvs;
    StandInTv tv;
    String tvName;
    HttpServer site;
    CastieGUI gui;

    /** Each test gets a TV of its own (see ScreensTest) and a loopback site, and starts in the browser (drawer: web browser). */
    @Before
    public void setUp() throws Exception {
        tvName = "Web TV " + ++tvs;
        tv = new StandInTv(tvName, "dlna", 0, 0).start();
        TestHost.useTvs(tv);
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
        gui = TestHost.startApp();
        ((NavigationView) gui.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.ni_wb, 0);
    }

    @After
    public void tearDown() {
        site.stop(0);
        tv.stop();
        System.clearProperty("castie.youtube.host");
    }

    /** A page linking an .mp4 offers it in the bar; a tap casts it with the page's title. */
    @Test
    public void pageWithMp4LinkIsOfferedAndTapCastsIt() {
        TestHost.selectTv(gui, tvName);
        showHtml(page("<title>Holiday clip</title>", "<a href=\"http://127.0.0.1:9/media/holiday.mp4\">watch</a>"));
        TextView bar = gui.findViewById(R.id.wvUrlText);
        TestHost.waitFor("the offer", 5000, () -> bar.getText().toString().contains("Tap here to play: http://127...mp4"));
        bar.performClick();
        TestHost.waitFor("the video on the TV", 20000, () -> tv.getUri().equals("http://127.0.0.1:9/media/holiday.mp4"));
        assertTrue(tv.getMetadata().contains("Holiday clip"));
    }

    /** While the setting adBlocker is on, an ad host and an ad path get an empty response; off (on resume) they load. */
    @Test
    public void adsBlockedWithEmptyResponseWhileSettingOn() throws Exception {
        WebView web = gui.findViewById(R.id.mScrape);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String ad = "https://securepubads.doubleclick.net/tag/js/gpt.js";
        WebResourceResponse r = client.shouldInterceptRequest(web, ad);
        assertEquals(-1, r.getData().read());
        assertNotNull(client.shouldInterceptRequest(web, "http://cdn.example/pagead/show.js"));
        assertNull(client.shouldInterceptRequest(web, "http://news.example/story.js"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://ad.doubleclick.net/click"));
        PreferenceManager.getDefaultSharedPreferences(gui).edit().putBoolean("adBlocker", false).commit();
        TestHost.resume(gui);
        assertNull(client.shouldInterceptRequest(web, ad));
    }

    /**
     * The drawer opens the browser at the web home; in the address box a media URL is cast, a page address is
     * loaded (http:// added) and an empty one is refused with "Invalid URL."; the menu goes back to the media browser.
     */
    @Test
    public void addressBoxCastsMediaLoadsPagesAndRefusesEmpty() {
        WebView web = gui.findViewById(R.id.mScrape);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(gui.getWebHome(), shadowOf(web).getLastLoadedUrl());
        TestHost.selectTv(gui, tvName);
        assertEquals(gui.getString(R.string.stURL), typeAddress(""));
        typeAddress("news.example/today.html");
        assertEquals("http://news.example/today.html", shadowOf(web).getLastLoadedUrl());
        typeAddress("http://127.0.0.1:9/live/show.mp4");
        TestHost.waitFor("the typed video on the TV", 20000, () -> tv.getUri().equals("http://127.0.0.1:9/live/show.mp4"));
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_frag));
        assertEquals(View.GONE, web.getVisibility());
        TestHost.waitFor("the media browser shown", 2000, () -> !gui.getFragmentManager().findFragmentByTag("4").isHidden());
    }

    /** When the page renderer dies, the browser is rebuilt as a MyScrape that still reads pages for media. */
    @Test
    public void browserRebuiltAfterRendererDiesStillFindsMedia() {
        WebView web = gui.findViewById(R.id.mScrape);
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        TestHost.waitFor("the rebuilt browser", 5000, () -> gui.findViewById(R.id.mScrape) instanceof MyScrape);
        showHtml(page("<title>After the crash</title>", "<video src=\"http://127.0.0.1:9/media/after.mp4\"></video>"));
        TestHost.waitFor("the offer", 5000, () -> gui.curWVURL.equals("http://127.0.0.1:9/media/after.mp4"));
    }

    /** A page read too short is fetched again from its address, but an address that keeps answering nothing is given up. */
    @Test
    public void shortPageIsFetchedAgainOnlyAFewTimes() {
        AtomicInteger fetches = new AtomicInteger();
        site.createContext("/loading", ex -> {
            fetches.incrementAndGet();
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("wait".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        gui.lastUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/loading"; // the page in the browser
        showHtml("<p>loading</p>");
        TestHost.waitFor("the first try and two more", 10000, () -> fetches.get() >= 3);
        TestHost.run(2000);
        assertEquals(3, fetches.get());
    }

    /** A redirector resource on a page is fetched without following it (HttpConnection); its Location video is offered. */
    @Test
    public void redirectorTargetIsOffered() {
        site.createContext("/redirector", ex -> {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:9/files/movie.mp4");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        WebView web = gui.findViewById(R.id.mScrape);
        shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:" + site.getAddress().getPort() + "/redirector?id=7");
        TestHost.waitFor("the redirect target offered", 10000, () -> gui.curWVURL.equals("http://127.0.0.1:9/files/movie.mp4"));
    }

    /** A page showing a YouTube thumbnail gets the video's streams from its watch page; the 720p MP4 is cast. */
    @Test
    public void youtubeVideoOnPageIsReadFromWatchPageAndCast() {
        site.createContext("/watch", ex -> {
            String json = "{\"playabilityStatus\":{\"status\":\"OK\"},\"streamingData\":{\"formats\":["
                    + "{\"itag\":18,\"url\":\"http://127.0.0.1:9/vp/v480.mp4?itag=18\"},{\"itag\":22,\"url\":\"http://127.0.0.1:9/vp/v720.mp4?itag=22\"}],"
                    + "\"adaptiveFormats\":[{\"itag\":137,\"url\":\"http://127.0.0.1:9/vp/a137.mp4\"}]},"
                    + "\"videoDetails\":{\"videoId\":\"" + ex.getRequestURI().getQuery().substring(2) + "\",\"title\":\"Loopback talk\",\"lengthSeconds\":\"212\"}}";
            byte[] b = ("<html><script>var ytInitialPlayerResponse = " + json + ";</script></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        System.setProperty("castie.youtube.host", "http://127.0.0.1:" + site.getAddress().getPort());
        TestHost.selectTv(gui, tvName);
        showHtml(page("<meta property=\"og:image\" content=\"https://i.ytimg.com/vi/lbTalk01/hqdefault.jpg\">", "a talk"));
        TestHost.waitFor("the YouTube video offered", 10000, () -> gui.curWVURL.equals("http://127.0.0.1:9/vp/v720.mp4?itag=22"));
        gui.findViewById(R.id.wvUrlText).performClick();
        TestHost.waitFor("the video on the TV", 20000, () -> tv.getUri().equals("http://127.0.0.1:9/vp/v720.mp4?itag=22"));
        assertTrue(tv.getMetadata().contains("Loopback talk"));
    }

    /** Hands HTML to the page's JavaScript bridge, as the page script does when a page has loaded. */
    void showHtml(String html) {
        WebView web = gui.findViewById(R.id.mScrape);
        ((CastieGUI.HtmlBridge) shadowOf(web).getJavascriptInterface("amoHTML")).showHTML(html);
    }

    /** A page long enough to be read as it is (shorter ones are fetched again). */
    static String page(String head, String body) {
        return "<head>" + head + "</head><body><p>" + "Some text. ".repeat(100) + "</p>" + body + "</body>";
    }

    /** Types into the address box and presses OK; gives the toast shown. */
    String typeAddress(String address) {
        ShadowToast.reset();
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_eurl));
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText(address);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        return ShadowToast.getTextOfLatestToast();
    }
}
