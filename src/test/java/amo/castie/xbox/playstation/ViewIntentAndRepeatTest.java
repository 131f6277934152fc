package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** A file opened from another app plays on the selected TV, other types are refused; with repeat on, its end plays it again. */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentAndRepeatTest {
    @Test
    public void viewedLocalFilePlaysOnTheTvAndRepeatPlaysItAgain() throws Exception {
        StandInTv tv = new StandInTv("Den", "dlna", 0, 0).start();
        // 10000 ms of media, which the seek bar shows as a maximum of 10.
        tv.setMediaLength(10000);
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Den");

        // notes.txt is never created; the text type alone is refused with the not-supported toast.
        gui.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gui.getFilesDir(), "notes.txt"))));
        waitFor("the not-supported toast", 5000, () -> gui.getString(R.string.stFNS).equals(ShadowToast.getTextOfLatestToast()));

        File f = new File(gui.getFilesDir(), "clip.mp4");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        gui.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        // Only the prefix is compared because the PIN value after "pin=" is not checked.
        String url = "http://127.0.0.1:" + Utils.getLANPort() + f.getAbsolutePath() + "?pin=";
        waitFor("playing", 10000, () -> tv.getTransportState().equals("PLAYING") && tv.getUri().startsWith(url));

        gui.findViewById(R.id.btnRepeat).performClick();
        SeekBar sb = gui.findViewById(R.id.seekBar1);
        // Max 10 is 10000 ms in seconds, so the duration has reached the app before the seek.
        waitFor("duration known", 10000, () -> sb.getMax() == 10);
        // 8000 ms leaves 2 seconds to the end.
        gui.doSeekTo(8000);
        waitFor("near the end", 5000, () -> tv.getPositionMs() >= 8000);
        // Playing again with a position under 5000 ms, after having passed 8000, shows the end led
        // to a restart rather than a stop.
        waitFor("played again from the start", 20000, () -> tv.getTransportState().equals("PLAYING")
                && tv.getPositionMs() < 5000 && tv.getUri().startsWith(url));
        tv.stop();
    }

    /** Repeat saved on shows the repeat button pressed when the app starts. */
    @Test
    public void savedRepeatShowsOnTheButtonAtStart() {
        // Written before launch so startup reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("repeatAll", true).commit();
        CastieGUI gui = startApp();
        assertTrue(gui.repeatAll);
        // The pressed repeat drawable shows repeat is on.
        assertEquals(R.drawable.btn_repeat_all_off_pressed, shadowOf(((ImageView) gui.findViewById(R.id.btnRepeat)).getDrawable()).getCreatedFromResId());
    }
}
