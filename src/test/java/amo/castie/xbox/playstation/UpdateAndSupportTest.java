/*
 * Drives the update check, the rating prompt and the support mail by calling CastieGUI's handlers
 * directly and inspecting the dialogs and started intents. The update handler is fed the version
 * text as if it had been downloaded. The rating prompt is opened from the options menu, and each
 * of its buttons is checked for the intent it starts.
 */
package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.androidquery.callback.AjaxStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt, the support mail and the forced update check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndSupportTest {
    /**
     * Searches every shown dialog, not just the latest, and matches on title. It returns null when
     * none matches.
     */
    static AlertDialog popup(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) return (AlertDialog) d;
        return null;
    }

    @Test
    public void anUpdateTextNamingANewerVersionShowsTheUpdatePopup() {
        CastieGUI gui = startApp();
        String update = gui.getString(R.string.pbCNU);
        // What the update host answers: "package:minimum versionCode" lines (this build's versionCode is 41)
        gui.getCastieKS("https://updates.example/app/appVer1.txt", "amo.other.app:99\r\namo.castie.xbox.playstation:41\r\n", new AjaxStatus(200, "OK"));
        assertNull(popup(update));
        assertTrue(gui.isCastie);
        // A higher minimum for this package, 42, shows the update popup; the other package's
        // higher number had no effect in the call above.
        gui.getCastieKS("https://updates.example/app/appVer1.txt", "amo.other.app:99\r\namo.castie.xbox.playstation:42\r\n", new AjaxStatus(200, "OK"));
        assertNotNull(popup(update));
        // (its button and Back open the store and end the process, so neither is pressed here)
    }

    @Test
    public void theRatingPromptOpensTheStoreOrTheSupportMail() {
        CastieGUI gui = startApp();
        String rateQ = gui.getString(R.string.pbHow);
        while (shadowOf(gui).getNextStartedActivity() != null) ;
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        popup(rateQ).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so the click's posted work starts the mail intent.
        run(100);
        Intent mail = shadowOf(gui).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" " + Constants.castieVer));

        // Clears the shown dialogs so popup finds the second prompt and not the first one.
        ShadowDialog.reset();
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        popup(rateQ).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals("market://details?id=amo.castie.xbox.playstation", shadowOf(gui).getNextStartedActivity().getDataString());
        // The positive choice also stores "rated" in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(gui).getBoolean("rated", false));
    }
}
