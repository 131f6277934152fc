/*
 * Checks how CastieGUI reacts to StandInTv TVs of types roku, dial and firetv, with and without
 * the receiver app, and how the mirror menu item behaves. startAndSelect starts the TV and routes
 * discovery to it. It also points the castie.uwp.port property at the TV's HTTP port and taps the
 * TV in the device list. accept waits for a popup by title and presses its positive button.
 * CastieGUI keeps install and auto-select state in static fields, so tearDown resets them and
 * stops the TV to give each test the same starting flags.
 */
package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInTv;

/** The receiver apps on the TV (Roku channel, Xbox/Windows app over DIAL, Fire TV app) and screen mirroring. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverAppsTest {
    /**
     * Set by startAndSelect so tearDown can stop it; it stays null in the mirroring test.
     */
    StandInTv tv;

    @After
    public void tearDown() {
        if (tv != null) tv.stop();
        // Turns off Robolectric's check that started activities resolve, which the mirroring test
        // turns on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // the app keeps these in static fields
        CastieGUI.isCastieUWP = CastieGUI.castieInstall = CastieGUI.rokuInstall = CastieGUI.isRokuInstalled = false;
        CastieGUI.autoSelectXbox = false;
        CastieGUI.autoSelectFName = CastieGUI.rokuIP = "";
    }

    /** Starts the app with tv as its TV and taps it in the device list once it is found and ready. */
    CastieGUI startAndSelect(StandInTv tv, String name) throws Exception {
        this.tv = tv.start();
        useTvs(tv);
        // Set before startApp, pointing castie.uwp.port at the TV's own HTTP port.
        System.setProperty("castie.uwp.port", String.valueOf(tv.getHttpPort()));
        CastieGUI gui = startApp();
        selectTv(gui, name);
        return gui;
    }

    /** Waits for the popup with this title and taps its positive button. */
    static void accept(String title) {
        // Only the latest dialog is checked, so a popup shown and then replaced between polls is
        // missed.
        waitFor("popup " + title, 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rokuWithoutChannelOffersItAndInstallsIt_remoteTargetsIt() throws Exception {
        CastieGUI gui = startAndSelect(new StandInTv("Den Roku", "roku", 0, 0), "Den Roku");
        accept(gui.getString(R.string.pbCFR));
        waitFor("the channel installed", 10000, () -> tv.isReceiverAppInstalled());
        // gui.mDevice is the selected TV; hasCastiePlayer turning true shows the app has seen the
        // install.
        waitFor("the app to see the channel", 10000, () -> gui.hasCastiePlayer(gui.mDevice));

        // castie://rokuremote opens the remote page aimed at this Roku's ECP address
        shadowOf(gui.mScrape).getWebViewClient().shouldOverrideUrlLoading(gui.mScrape, "castie://rokuremote");
        String page = shadowOf(gui.mScrape).getLastLoadedUrl();
        // The remote page is a bundled asset that receives the TV's address as ip and its port as
        // rp.
        assertTrue(page, page.startsWith("file:///android_asset/castie_rr.html?ip=127.0.0.1&")
                && page.endsWith("&rp=" + tv.getHttpPort()));
    }

    @Test
    public void xboxWithoutReceiverAppOffersTheStore() throws Exception {
        CastieGUI gui = startAndSelect(new StandInTv("Xbox A", "dlna,dial", 0, 0).model("Xbox One"), "Xbox A");
        // Clears activities started during startup, so the next started activity is the one the
        // popup opens.
        shadowOf(gui).clearNextStartedActivities();
        accept(gui.getString(R.string.pbCFW));
        Intent store = shadowOf(gui).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the last path segment of the store URL is fixed.
        assertTrue(store.getDataString().endsWith("/9NXVHRCT027B"));
        // The static flags record this TV by name; tearDown resets them.
        assertTrue(CastieGUI.autoSelectXbox);
        assertEquals("Xbox A", CastieGUI.autoSelectFName);
    }

    @Test
    public void xboxWithReceiverAppGetsTheMediaThroughDial() throws Exception {
        CastieGUI gui = startAndSelect(new StandInTv("Xbox B", "dlna,dial", 0, 0).model("Xbox One").receiverApp(true), "Xbox B");
        // Waits for castieInstall to be false. It then expects isCastieUWP true and xboxInstalls
        // holding the TV's host followed by a colon.
        waitFor("the probe to find the receiver app", 10000, () -> !CastieGUI.castieInstall);
        assertTrue(CastieGUI.isCastieUWP);
        assertEquals("127.0.0.1:", gui.xboxInstalls);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was shown or the latest isn't the pbCFW offer. String.valueOf
        // keeps a null title from throwing.
        assertTrue(shown == null || !gui.getString(R.string.pbCFW).equals(String.valueOf(shadowOf(shown).getTitle())));

        String media = "http://127.0.0.1:" + tv.getHttpPort() + "/movie.mp4";
        gui.OnPlaybackURI(media, "Movie", "", "", "");
        // The media URL itself is expected as the body of the DIAL launch request.
        waitFor("the DIAL launch", 10000, () -> media.equals(tv.getLaunchBody()));
        assertTrue(tv.isReceiverAppRunning());
    }

    @Test
    public void fireTvWithoutReceiverAppOffersItAndAsksItsInstallService() throws Exception {
        CastieGUI gui = startAndSelect(new StandInTv("Fire Den", "firetv", 0, 0), "Fire Den");
        accept(gui.getString(R.string.pbCFFTV));
        // The install request sent to the TV is expected to name YOUR_APP_ASIN.
        waitFor("the install asked of the TV", 10000, () -> "YOUR_APP_ASIN".equals(tv.getInstallAsin()));
        assertEquals(gui.getString(R.string.pbCFFTV_), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void fireTvWithReceiverAppOffersNothing() throws Exception {
        CastieGUI gui = startAndSelect(new StandInTv("Fire Hall", "firetv", 0, 0).receiverApp(true), "Fire Hall");
        assertTrue(gui.hasCastiePlayer(gui.mDevice));
        // run(7000) advances 7 s, past the 5 s delay, so any offer would have appeared by now.
        run(7000); // the check would run 5 s after the TV is ready
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !gui.getString(R.string.pbCFFTV).equals(String.valueOf(shadowOf(shown).getTitle())));
    }

    @Test
    public void mirroringOpensCastSettingsElseSaysNotSupported() {
        CastieGUI gui = startApp();
        shadowOf(gui).clearNextStartedActivities();
        // With activity checks on, starting an unresolved intent fails as on a device, so the
        // first tap finds no cast settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_mirror));
        assertEquals("Device " + gui.getString(R.string.stNS), ShadowToast.getTextOfLatestToast());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "CastSettings";
        // Registering a resolver for the CAST_SETTINGS action lets the second tap start it.
        shadowOf(gui.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.CAST_SETTINGS"), settings);
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_mirror));
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(gui).getNextStartedActivity().getAction());
    }
}
