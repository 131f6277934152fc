/*
 * Drives the app's local HTTP server end to end under Robolectric. A StandInTv or media server is
 * started and the app is pointed at it through TestHost. The URL the app hands the TV, or puts in
 * a share sheet, is then fetched with plain HttpURLConnection requests. The get and body helpers
 * open a connection and read its whole body, so each assertion sees the server's status, headers
 * and bytes as any client would. LocalProxyService is static, so stopServer runs after every test
 * to let the next test's app bind its own instance.
 */
package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.castie.http.LocalProxyService;
import amo.utils.ServerSecurity;
import amo.utils.Utils;
import android.content.Intent;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInTv;

/** The app's local server (LocalProxyService) as the TV and shared links reach it. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    /** The server is static: stop it so the next test's app starts its own (with that app's files folder). */
    @After
    public void stopServer() {
        LocalProxyService.stop();
    }

    /**
     * This only opens the connection. The request goes out on the first getResponseCode,
     * getContentType or getInputStream call, so a Range header set here is still sent. A null
     * range asks for the whole resource.
     */
    static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /**
     * getInputStream throws IOException for error statuses such as 403, so this is only called on
     * responses expected to succeed. try-with-resources closes the stream either way.
     */
    static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /** A cast local file is served to its URL with the pin, in part for a range; a wrong pin is refused; a stopped server is restarted on resume. */
    @Test
    public void castLocalFileIsServedOnlyWithPin() throws Exception {
        StandInTv tv = new StandInTv("Kitchen", "dlna", 0, 0).start();
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Kitchen");
        byte[] data = new byte[100];
        // Byte i holds the value i, so any slice can be recognised: bytes 10 to 19 hold the values
        // 10 to 19.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The space in the name checks that the URL sent to the TV percent-encodes it; the wait
        // below looks for clip%20one.mp4.
        File f = new File(gui.getFilesDir(), "clip one.mp4");
        Files.write(f.toPath(), data);
        gui.OnPlaybackURI(f.getAbsolutePath(), "Clip", "", "", "");
        waitFor("URL on the TV", 10000, () -> tv.getUri().contains("clip%20one.mp4"));
        String url = tv.getUri();

        HttpURLConnection c = get(url, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        assertArrayEquals(data, body(c));
        // HTTP ranges are inclusive, so bytes=10-19 is ten bytes. That matches copyOfRange(data,
        // 10, 20), whose end index is exclusive, and the Content-Range header names the full
        // length 100.
        c = get(url, "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-19/100", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), body(c));
        // The first request keeps the path but replaces the pin digits with 1. The second drops
        // the whole query string, so a missing pin must be refused as well.
        assertEquals(403, get(url.replaceAll("pin=\\d+", "pin=1"), null).getResponseCode());
        assertEquals(403, get(url.substring(0, url.indexOf('?')), null).getResponseCode());

        // The old URL is reused unchanged after the pause and resume, so the 200 shows the server
        // came back on the same port and accepts the same pin.
        LocalProxyService.stop();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gui);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(gui);
        assertEquals(200, get(url, null).getResponseCode());
        tv.stop();
    }

    /** A shared link of a media server's file carries a sec id that the server honours; a wrong or expired one is refused. */
    @Test
    public void sharedLinkIsServedWithItsSecIdUntilExpired() throws Exception {
        StandInTv server = new StandInTv("Media Server", "dlna", 0, 0).start();
        CastieGUI gui = startApp();
        // The /dlna/<host:port>/desc.xml form names the media server's description document. The
        // app answers with a chooser whose EXTRA_INTENT carries the share text.
        gui.OnShareURI("/dlna/127.0.0.1:" + server.getHttpPort() + "/desc.xml");
        Intent[] chooser = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        waitFor("share sheet", 5000, () -> (chooser[0] = shadowOf(gui).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the text after the last newline is taken as the link, so any lines before it in the
        // share text are not checked.
        String link = text.substring(text.lastIndexOf('\n') + 1);
        // The expected shape is the app's LAN port, one hex-and-dash id segment, the desc.xml
        // path, then a sec token of the same alphabet.
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:" + Utils.getLANPort() + "/[-0-9a-f]+/desc\\.xml\\?sec=[-0-9a-f]+"));

        HttpURLConnection c = get(link, null);
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(body(c), StandardCharsets.UTF_8).contains("<friendlyName>Media Server</friendlyName>"));
        // replaceAll on sec=.* replaces everything from sec= to the end, leaving sec=x.
        assertEquals(403, get(link.replaceAll("sec=.*", "sec=x"), null).getResponseCode());

        // The entry is built with id old and new Date(0), the epoch, as its date. Its host and
        // path still point at the live media server, so a refusal can't come from an unreachable
        // target.
        Utils.addServerSecurity(new ServerSecurity("old", "/old/desc.xml", null, null, new Date(0), 0,
                "127.0.0.1:" + server.getHttpPort(), "/dlna/127.0.0.1:" + server.getHttpPort() + "/desc.xml"));
        assertEquals(403, get("http://127.0.0.1:" + Utils.getLANPort() + "/old/desc.xml?sec=old", null).getResponseCode());
        server.stop();
    }

    /** On the app's own receiver, a playlist goes out as the generated /castie.m3u8 of its items; the welcome image follows a stop. */
    @Test
    public void receiverPlaylistAndWelcomeImageAreServed() throws Exception {
        StandInTv tv = new StandInTv("Castie-Den", "dlna", 0, 0).start();
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Castie-Den");
        File a = new File(gui.getFilesDir(), "a.mp4"), b = new File(gui.getFilesDir(), "b b.mp3");
        Files.write(a.toPath(), new byte[]{1});
        Files.write(b.toPath(), new byte[]{2, 2});
        // Each MediaObject wraps a file path. The titles set next are expected as the #EXTINF
        // names in the playlist.
        MediaObject ma = new MediaObject(a.getPath(), false, false, true, 0), mb = new MediaObject(b.getPath(), false, false, true, 0);
        ma.setTitle("First");
        mb.setTitle("Second");
        gui.OnPlaylistAdd(Arrays.asList(ma, mb));
        gui.startPlaylist(0);
        waitFor("playlist on the TV", 10000, () -> tv.getUri().contains("/castie.m3u8?pin="));
        // Split on newlines, index 0 is the header and each item gives an #EXTINF line followed by
        // its URL. That puts the second item at indices 3 and 4, and its URL is fetched directly
        // to check it serves b's two bytes.
        String[] m3u = new String(body(get(tv.getUri(), null)), StandardCharsets.UTF_8).split("\n");
        assertEquals("#EXTM3U", m3u[0]);
        assertEquals("#EXTINF:-1,Second", m3u[3]);
        assertArrayEquals(new byte[]{2, 2}, body(get(m3u[4], null)));

        // Stopping playback is expected to make the app send its welcome image to the TV.
        gui.findViewById(R.id.stop).performClick();
        waitFor("welcome image", 5000, () -> tv.getUri().contains("/castie/welcome.jpg"));
        HttpURLConnection c = get(tv.getUri(), null);
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        tv.stop();
    }
}
