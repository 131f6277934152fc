package amo.castie.xbox.playstation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import amo.castie.http.LocalProxyService;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** The screens CastieGUI starts (settings, help, about, bookmarks, downloads) and what it does with what they leave. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static int tvs;
    StandInTv tv;
    String tvName;

    /** A TV of its own for each test: the apps of earlier tests stay discovery listeners and reconnect to their last TV. */
    @Before
    public void setUp() throws Exception {
        tvName = "Den TV " + ++tvs;
        tv = new StandInTv(tvName, "dlna", 0, 0).start();
        TestHost.useTvs(tv);
    }

    @After
    public void tearDown() {
        tv.stop();
        LocalProxyService.stop(); // the next test's app serves its own files folder
        RewardedAd.setTestFill(false);
    }

    /** A skip length picked in the settings screen is what fast-forward jumps once CastieGUI resumes; "clear cache" clears the browser's. */
    @Test
    public void settingChangedInSettingsTakesEffectOnResume() {
        tv.setMediaLength(600000);
        CastieGUI gui = TestHost.startApp();
        TestHost.selectTv(gui, tvName);
        gui.OnPlaybackURI("http://127.0.0.1:9/film.mp4", "Film", "", "", "");
        TestHost.waitFor("playback of known length", 20000, () -> gui.isPlaying && gui.curDurM > 0);
        EditSettings settings = open(menu(gui, R.id.action_settings), EditSettings.class);
        ((ListPreference) settings.findPreference("timeJump")).setValue("60");
        Preference clear = settings.findPreference("clearCache");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        TestHost.resume(gui);
        assertTrue(shadowOf((WebView) gui.findViewById(R.id.mScrape)).wasClearCacheCalled());
        gui.findViewById(R.id.next).performClick();
        TestHost.waitFor("a 60 s skip on the TV", 10000, () -> tv.getPositionMs() >= 60000);
    }

    /** The first run shows help; its online help opens the support page in the browser; About shows the version. */
    @Test
    public void helpOnFirstRunOpensSupportPageAndAboutShowsVersion() {
        CastieGUI gui = TestHost.startApp();
        Help help = open(gui, Help.class);
        help.findViewById(R.id.scr_help_online).performClick();
        assertTrue(help.isFinishing());
        TestHost.resume(gui);
        assertTrue(shadowOf((WebView) gui.findViewById(R.id.mScrape)).getLastLoadedUrl().startsWith("http://streamhub.example/site/support.html?"));
        About about = open(drawer(gui, R.id.ni_ab), About.class);
        assertTrue(((TextView) about.findViewById(R.id.scr_version)).getText().toString().startsWith("Version 4.1 ("));
    }

    /**
     * A free user's bookmark is refused; after two plays (a fresh start counts one) a rewarded ad is offered
     * and, once watched, the page is bookmarked; it is listed, and a tap opens it in the browser again.
     */
    @Test
    public void bookmarkSavedInBrowserIsListedAndOpensOnTap() {
        RewardedAd.setTestFill(true);
        CastieGUI gui = TestHost.startApp();
        drawer(gui, R.id.ni_wb);
        menu(gui, R.id.action_eurl);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText("http://news.example/today.html");
        shadowOf(box).clickOnItem(0);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        assertEquals(gui.getString(R.string.pbBookmark).replace("\n\n", "  "), ShadowToast.getTextOfLatestToast());
        gui.OnPlaybackURI("http://news.example/a.mp4", "A", "", "", "");
        gui.OnPlaybackURI("http://news.example/b.mp4", "B", "", "", "");
        RoboMenuItem bookmarkPage = new RoboMenuItem();
        bookmarkPage.setTitle(gui.getString(R.string.media_options_bookmark_url));
        gui.onContextItemSelected(bookmarkPage);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gui.getString(R.string.pbRewardBM), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the reward", 5000, () -> gui.allowNextBM);
        gui.onContextItemSelected(bookmarkPage);
        assertEquals(gui.getString(R.string.stBA), ShadowToast.getTextOfLatestToast());
        menu(gui, R.id.action_home);
        CastieBookmarks list = open(drawer(gui, R.id.ni_bm), CastieBookmarks.class);
        ListView lv = list.findViewById(R.id.scr_list);
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(0);
        assertTrue(list.isFinishing());
        TestHost.resume(gui);
        assertEquals("http://news.example/today.html", shadowOf((WebView) gui.findViewById(R.id.mScrape)).getLastLoadedUrl());
    }

    /** A file picked in the downloads list is cast from the app's server once CastieGUI resumes. */
    @Test
    public void downloadedFilePickedInDownloadsIsCast() throws Exception {
        CastieGUI gui = TestHost.startApp();
        File f = new File(gui.getFilesDir(), "Castie/Downloads/clip.mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "clip bytes".getBytes());
        TestHost.selectTv(gui, tvName);
        file_activity files = open(menu(gui, R.id.action_dl), file_activity.class);
        ListView lv = files.findViewById(R.id.scr_list);
        assertEquals("clip.mp4", lv.getAdapter().getItem(0));
        shadowOf(lv).performItemClick(0);
        assertTrue(files.isFinishing());
        TestHost.resume(gui);
        TestHost.waitFor("the file on the TV", 20000, () -> tv.getUri().contains("/Castie/Downloads/clip.mp4"));
        try (InputStream in = new URL(tv.getUri()).openStream()) {
            assertEquals("clip bytes", new String(in.readAllBytes()));
        }
    }

    static CastieGUI menu(CastieGUI gui, int id) {
        gui.onOptionsItemSelected(new RoboMenuItem(id));
        return gui;
    }

    static CastieGUI drawer(CastieGUI gui, int id) {
        ((NavigationView) gui.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
        return gui;
    }

    /** Builds the screen of that class that CastieGUI started (the first run also starts Help). */
    static <T extends Activity> T open(CastieGUI gui, Class<T> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(gui).getNextStartedActivity()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) found = i;
        assertNotNull(cls.getSimpleName() + " started", found);
        return Robolectric.buildActivity(cls, found).setup().get();
    }
}
