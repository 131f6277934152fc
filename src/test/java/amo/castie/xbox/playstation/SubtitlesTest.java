package amo.castie.xbox.playstation;

import static org.junit.Assert.*;

import amo.utils.Utils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;
import standin.SubtitleService;

/** Subtitle search against the stand-in service, the picked subtitle saved and cast with the item. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {
    /**
     * Holds the .srt files given to the service; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File srt(String name) throws Exception {
        File f = tmp.newFile(name);
        // One cue with CRLF line ends and comma millisecond separators. The saved .srt must keep
        // the comma form and the .vtt must turn it into a dot.
        Files.write(f.toPath(), "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n".getBytes("UTF-8"));
        return f;
    }

    @Test
    public void searchListsSubtitlesAndPickingOneCastsTheItemWithIt() throws Exception {
        SubtitleService svc = new SubtitleService(srt("Big.Buck.Bunny.eng.srt"), srt("Big.Buck.Bunny.fre.srt"), srt("Sintel.eng.srt"), srt("Buck Bunny.eng.srt"),
                srt("CLOSE.ENCOUNTERS.eng.srt"));
        // Set before startApp so the app is launched with the service address in place.
        System.setProperty("castie.subtitles.url", svc.start());
        StandInTv tv = new StandInTv("Living Room TV", "dlna", 0, 0).start();
        TestHost.useTvs(tv);
        CastieGUI gui = TestHost.startApp();
        ListView list = gui.findViewById(R.id.listview);
        TestHost.waitFor("the TV in the list", 15000, () -> list.getAdapter().getCount() > 0
                && ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("title").toString().startsWith("Living Room TV"));
        list.performItemClick(null, 0, 0);
        TestHost.waitFor("the TV selected", 15000, () -> gui.mDevice != null);

        // No subtitle for this title: the "not found" toast.
        MediaObject none = new MediaObject("http://127.0.0.1:1/x.mp4", false, false, false, 7);
        // No file name resembles this title.
        none.setTitle("Elephants Dream");
        gui.OnSubtitleSearch(none);
        String notFound = gui.getString(R.string.stNRF);
        TestHost.waitFor("the not-found toast", 10000, () -> notFound.equals(ShadowToast.getTextOfLatestToast()));

        String media = "http://127.0.0.1:1/movies/bunny.mp4";
        MediaObject mo = new MediaObject(media, false, false, false, 7);
        mo.setTitle("Big Buck Bunny");
        gui.OnSubtitleSearch(mo);
        TestHost.waitFor("the subtitle list", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the English subtitles of this title (the pref subtitleLang is "en").
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Big.Buck.Bunny - English", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Buck Bunny - English", dialog.getListView().getAdapter().getItem(1).toString());

        // Selects the second row, Buck Bunny, before the positive button confirms.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The TV gets the media URL unchanged; the subtitle travels in the metadata checked next.
        TestHost.waitFor("the item cast with its subtitle", 15000, () -> media.equals(tv.getUri()));
        // The name's space is encoded in the link the TV fetches, and the app's server answers it.
        String link = "http://127.0.0.1:" + Utils.getLANPort() + "/Castie/Subtitles/Buck%20Bunny.eng.srt?pin=" + Utils.getWifiPIN();
        assertTrue(tv.getMetadata(), tv.getMetadata().contains(link));
        assertTrue(new String(new URL(link).openStream().readAllBytes(), "UTF-8").contains("Hello"));
        File dir = new File(gui.getFilesDir(), "Castie/Subtitles");
        // The saved .srt keeps the original comma timestamps.
        assertTrue(new String(Files.readAllBytes(new File(dir, "Buck Bunny.eng.srt").toPath()), "UTF-8").contains("00:00:01,000 --> 00:00:02,500"));
        String vtt = new String(Files.readAllBytes(new File(dir, "Buck Bunny.eng.vtt").toPath()), "UTF-8");
        // The .vtt copy has the WEBVTT header and dots in place of commas: 00:00:01,000 becomes
        // 00:00:01.000.
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains("00:00:01.000 --> 00:00:02.500"));

        // An S followed by an E is no episode marker without numbers: the title is searched as it is.
        MediaObject film = new MediaObject("http://127.0.0.1:1/movies/ce.mp4", false, false, false, 7);
        film.setTitle("CLOSE ENCOUNTERS");
        gui.OnSubtitleSearch(film);
        // The wait is for a dialog other than the earlier one, so the old list is not read again.
        TestHost.waitFor("the film's subtitle list", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // A match shows the search kept both words of the title.
        assertEquals("CLOSE.ENCOUNTERS - English", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        tv.stop();
        svc.stop();
    }
}
