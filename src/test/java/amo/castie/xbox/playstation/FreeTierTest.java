package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.utils.Utils;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardedAd;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** The free user's playback limit and the rewarded ads (the ad stand-in fills only when a test says so). */
@RunWith(RobolectricTestRunner.class)
public class FreeTierTest {
    StandInTv tv;

    @After
    public void tearDown() {
        if (tv != null) tv.stop();
        RewardedAd.setTestFill(false);
    }

    /** The latest popup that the app showed (its loading spinners aside). */
    static AlertDialog popup() {
        AlertDialog popup = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) popup = (AlertDialog) d;
        return popup;
    }

    static String popupTitle() {
        return popup() == null ? null : shadowOf(popup()).getTitle().toString();
    }

    /** Taps WATCH AD on the latest popup with an ad available; unless moreAds, the loads after that one get none. */
    static void watchAd(CastieGUI gui, boolean moreAds) {
        RewardedAd.setTestFill(true);
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (moreAds) return;
        while (gui.rewardedAd == null) shadowOf(Looper.getMainLooper()).runOneTask();
        RewardedAd.setTestFill(false);
    }

    void play(CastieGUI gui, String name) {
        String media = "http://127.0.0.1:" + tv.getHttpPort() + "/" + name;
        gui.OnPlaybackURI(media, name, "", "", "");
        waitFor(name + " playing", 15000, () -> media.equals(tv.getUri()) && "PLAYING".equals(tv.getTransportState())
                && gui.isPlaying && gui.curDur > 600);
    }

    @Test
    public void pastTheLimitTheFreeUserIsOfferedAnAdAndThenLosesPlayback() throws Exception {
        tv = new StandInTv("Den TV", "dlna", 0, 0).start();
        tv.setMediaLength(3600000);
        useTvs(tv);
        CastieGUI gui = startApp();
        selectTv(gui, "Den TV");
        play(gui, "movie1.mp4");

        // 30 minutes counted by the media timer: the limit offers a rewarded ad
        ShadowDialog.reset();
        gui.curTime = 1800;
        gui.checkPBLimit();
        assertEquals(gui.getString(R.string.pbReward), popupTitle());
        watchAd(gui, false);
        waitFor("the reward", 5000, () -> gui.hasRewarded && gui.needsReward);
        assertEquals("PLAYING", tv.getTransportState());

        // The next video, 30 minutes on, with no ad to offer: the limit ends playback
        play(gui, "movie2.mp4");
        // the third playback's own reward offer holds the limit back until the TV reports this video's position
        waitFor("movie2's position", 15000, () -> !gui.upgradeCancel);
        gui.lastRShow -= 30 * 60000;
        gui.curTime = 1800;
        gui.checkPBLimit();
        assertEquals("Playback limit reached", popupTitle());
        waitFor("the TV to stop the movie", 10000, () -> !tv.getUri().endsWith("movie2.mp4") || !"PLAYING".equals(tv.getTransportState()));
        assertFalse(gui.isPlaying);
        assertTrue(ShadowToast.showedToast(gui.getString(R.string.stPBL).replace("%s", "30")));
    }

    @Test
    public void aRewardedAdGrantsTheFreeUserADownload() {
        CastieGUI gui = startApp();
        gui.navigationView.getMenu().performIdentifierAction(R.id.ni_wb, 0);
        run(200);
        RoboMenuItem download = new RoboMenuItem();
        download.setTitle(gui.getString(R.string.media_options_download));
        // Without a download right, every 5th try offers an ad and the others the upgrade
        for (int i = 0; i < 3; i++) {
            gui.onContextItemSelected(download);
            assertEquals(gui.getString(R.string.pbPremium), popupTitle());
        }
        gui.onContextItemSelected(download);
        assertEquals(gui.getString(R.string.pbReward), popupTitle());
        assertFalse(CastieGUI.mayDL);
        watchAd(gui, true);
        waitFor("the download right", 5000, () -> CastieGUI.mayDL);
        assertEquals(1, Utils.curDownloads(false, false, false, false));
    }
}
