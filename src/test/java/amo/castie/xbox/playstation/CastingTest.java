package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** Against a stand-in DLNA TV: find, select, volume, cast, control, follow to the end, playlists. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    /**
     * Found TV listed and selected; volume dialog; a local file plays with its metadata and notification; pause, play,
     * seek and stop reach the TV; a free user's TV shows the welcome image after stop.
     */
    @Test
    public void selectTvCastLocalFileAndControlIt() throws Exception {
        StandInTv tv = new StandInTv("Living Room", "dlna", 0, 0).start();
        // A 60000 ms media length; the seek bar counts seconds, so its max is later expected to be
        // 60.
        tv.setMediaLength(60000);
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Living Room");
        assertEquals(gui.getString(R.string.title_section1) + " Living Room", ((TextView) gui.findViewById(R.id.deviceselect)).getText().toString());

        // The TV starts at half volume; the dialog must show this as 50% before the slider sets
        // 30.
        waitFor("volume read from the TV", 5000, () -> gui.mVolume == 0.5f);
        gui.findViewById(R.id.deviceselect).performClick();
        Dialog vol = ShadowDialog.getLatestDialog();
        assertEquals("Adjust Volume - currently: 50%", ((TextView) vol.findViewById(R.id.txtVolume)).getText().toString());
        ((SeekBar) vol.findViewById(R.id.volSB)).setProgress(30);
        vol.findViewById(R.id.btnOk).performClick();
        waitFor("volume set", 5000, () -> tv.getVolume() == 30);

        File f = new File(gui.getFilesDir(), "my clip.mp4");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        // Casts a local file: on the TV its URI carries the name percent-encoded and a pin query,
        // as checked below.
        gui.OnPlaybackURI(f.getAbsolutePath(), "My Clip", "A test clip", "", "");
        waitFor("playing", 10000, () -> tv.getTransportState().equals("PLAYING"));
        assertTrue(tv.getUri(), tv.getUri().contains("/my%20clip.mp4?pin="));
        assertTrue(tv.getMetadata().contains("<dc:title>My Clip</dc:title><dc:description>A test clip</dc:description>"));
        NotificationManager nm = gui.getApplicationContext().getSystemService(NotificationManager.class);
        waitFor("media notification", 5000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                n.getChannelId().equals("castie_media_pb_channel") && "My Clip".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // Pausing and playing twice checks that the same button pauses again after a resume, not
        // only on the first toggle.
        for (int i = 0; i < 2; i++) { // a pause followed at once by play; after the resume the button pauses again
            gui.findViewById(R.id.play).performClick();
            waitFor("paused", 5000, () -> tv.getTransportState().equals("PAUSED_PLAYBACK") && gui.isPaused);
            gui.findViewById(R.id.play).performClick();
            waitFor("resumed", 5000, () -> tv.getTransportState().equals("PLAYING") && gui.isPlaying);
        }

        SeekBar sb = gui.findViewById(R.id.seekBar1);
        waitFor("duration on the seek bar", 10000, () -> sb.getMax() == 60);
        // Mimics a drag: start tracking, move to 40, stop tracking. The bar is in seconds, so 40
        // expects the TV at 40000 ms or later.
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        sb.setProgress(40);
        l.onStopTrackingTouch(sb);
        waitFor("seeked", 5000, () -> tv.getPositionMs() >= 40000);

        gui.findViewById(R.id.stop).performClick();
        // After stop, the TV must show the app's welcome image and every notification must be
        // gone.
        waitFor("welcome image after stop", 5000, () -> tv.getUri().contains("/castie/welcome.jpg?pin="));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        tv.stop();
    }

    /** Item by item: the end of one item starts the next; rewind/forward step back and on; the end of the last ends the playlist with its toast. */
    @Test
    public void playlistMovesToNextItemAtEnd() throws Exception {
        StandInTv tv = new StandInTv("Den", "dlna", 0, 0).start();
        tv.setMediaLength(10000);
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Den");
        // Playlist items built from paths under the app's files dir; the titles set below are what
        // the TV's metadata is matched against.
        MediaObject a = new MediaObject(new File(gui.getFilesDir(), "a.mp4").getPath(), false, false, true, 0);
        MediaObject b = new MediaObject(new File(gui.getFilesDir(), "b.mp3").getPath(), false, false, true, 0);
        a.setTitle("First");
        b.setTitle("Second");
        gui.OnPlaylistAdd(Arrays.asList(a, b));
        gui.OnPlaylistPlay(a);
        waitFor("first item playing", 10000, () -> tv.getTransportState().equals("PLAYING") && tv.getMetadata().contains("First"));
        SeekBar sb = gui.findViewById(R.id.seekBar1);
        waitFor("duration known", 10000, () -> sb.getMax() == 10);
        gui.doSeekTo(8000);
        waitFor("second item playing", 15000, () -> tv.getTransportState().equals("PLAYING") && tv.getMetadata().contains("Second"));
        gui.findViewById(R.id.prev).performClick();
        waitFor("back to the first", 10000, () -> tv.getTransportState().equals("PLAYING") && tv.getMetadata().contains("First"));
        gui.findViewById(R.id.next).performClick();
        waitFor("on to the second", 10000, () -> tv.getTransportState().equals("PLAYING") && tv.getMetadata().contains("Second"));
        // The duration is awaited again for the second item before seeking near its end.
        waitFor("duration known", 10000, () -> sb.getMax() == 10);
        gui.doSeekTo(8000);
        // The playlist-end toast is the proof that the last item finished; the TV's state is not
        // checked here.
        waitFor("end of playlist", 15000, () -> gui.getString(R.string.stPLE).equals(ShadowToast.getTextOfLatestToast()));
        tv.stop();
    }
}
