package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import amo.billing.BillingClientLifecycle;
import amo.utils.Utils;
import amo.utils.flipperCrypto;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The licence check at start, purchases from billing (none verifies: the app has no key) and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @After
    public void tearDown() {
        // Test purchases are added through static calls, so they are cleared after each test to
        // keep them out of the next one.
        BillingClient.clearTestPurchases();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and waits until billing has connected and its owned purchases reached the app. */
    static CastieGUI startAndBill() {
        CastieGUI gui = startApp();
        BillingClientLifecycle billing = ((CastieLoader) gui.getApplication()).getBillingClientLifecycle();
        // Both checks are needed: "ready" shows the connection is up, and a non-null purchase
        // update shows the owned purchases arrived.
        waitFor("the owned purchases", 10000, () -> "ready".equals(billing.readyEvent.getValue())
                && billing.purchaseUpdateEvent.getValue() != null);
        return gui;
    }

    /** A licence stored the way the app stores it, but with another install's creds. */
    static String otherInstallsLicence() throws Exception {
        // Encrypts the same "isValid" text the app stores, but keyed with this device's
        // credentials plus a suffix, so the app's check must reject it.
        return flipperCrypto.encrypt("isValid", Utils.getCredentials() + "another-install");
    }

    @Test
    public void freshInstallIsUnpaidAndShowsAds() {
        CastieGUI gui = startAndBill();
        assertFalse(CastieGUI.isPaid);
        assertFalse(CastieGUI.mayPlay);
        assertFalse(CastieGUI.mayDL);
        // A fresh start creates an install token, while the licence stays absent and reads as
        // "Invalid".
        assertFalse(prefs().getString("installToken", "").isEmpty());
        assertEquals("Invalid", prefs().getString("amoPaid", "Invalid"));
        assertTrue(gui.navigationView.getMenu().findItem(R.id.ni_up).isVisible());
        assertEquals(View.VISIBLE, gui.findViewById(R.id.dsAdView).getVisibility());
    }

    @Test
    public void licenceStoredWithAnotherInstallsCredsStaysUnpaid() throws Exception {
        // A token stored beside the foreign licence, so the check has an install token to work
        // with.
        prefs().edit().putString("installToken", "this-install").putString("amoPaid", otherInstallsLicence()).commit();
        startAndBill();
        assertFalse(CastieGUI.isPaid);
        assertFalse(CastieGUI.mayPlay);
        assertFalse(Utils.checkIsValid());
    }

    @Test
    public void purchasesThatFailVerificationGrantNothing() throws Exception {
        // A stored licence value and packs from earlier: the licence purchase resets the one, the pack purchase revokes the others.
        prefs().edit().putString("amoPaid", otherInstallsLicence()).commit();
        // Packs granted before start; once the unverifiable pack purchase arrives, mayPlay and
        // mayDL must both read false.
        Utils.setPBPacks(2, 1);
        // Both purchases carry the same fixed signature, which cannot verify.
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"castie_license\",\"purchaseToken\":\"lic-1\",\"acknowledged\":false}", "c2lnbmF0dXJl"));
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"castie_pandudp\",\"purchaseToken\":\"pack-1\"}", "c2lnbmF0dXJl"));
        CastieGUI gui = startApp();
        // Waits for the reset, which happens only after billing has reported the purchases.
        waitFor("the licence reset", 10000, () -> "Invalid".equals(prefs().getString("amoPaid", "")));
        assertFalse(CastieGUI.isPaid);
        assertFalse(CastieGUI.mayPlay);
        assertFalse(CastieGUI.mayDL);
        assertEquals(View.VISIBLE, gui.findViewById(R.id.dsAdView).getVisibility());
    }

    @Test
    public void upgradeScreenOffersTheProductsAndAPurchaseThereEndsUnpaid() {
        CastieGUI gui = startAndBill();
        gui.navigationView.getMenu().performIdentifierAction(R.id.ni_up, 0);
        Intent intent = shadowOf(gui).getNextStartedActivity();
        assertEquals(amoUpgrade.class.getName(), intent.getComponent().getClassName());
        amoUpgrade up = Robolectric.buildActivity(amoUpgrade.class, intent).setup().get();
        List<Object> products = new ArrayList<>();
        // Each upgrade button carries its product id as its view tag, read in button order.
        for (int id : new int[] {R.id.up_license, R.id.up_pandudp, R.id.up_ppbp, R.id.up_pdlp}) products.add(up.findViewById(id).getTag());
        assertEquals(Arrays.asList("castie_license", "castie_pandudp", "castie_ppbp", "castie_pdlp"), products);

        BillingClientLifecycle billing = ((CastieLoader) gui.getApplication()).getBillingClientLifecycle();
        int[] updates = {0};
        // Counts purchase updates, so the end of the purchase flow shows up as one more update
        // than before the click.
        billing.purchaseUpdateEvent.observeForever(p -> updates[0]++);
        int before = updates[0];
        up.findViewById(R.id.up_license).performClick();
        waitFor("the purchase flow to end", 10000, () -> updates[0] > before);
        // The flow must run instead of reporting the product unavailable, and must still leave the
        // app unpaid.
        assertFalse(ShadowToast.showedToast(up.getString(R.string.up_unavailable)));
        assertFalse(CastieGUI.isPaid);
        assertEquals("Invalid", prefs().getString("amoPaid", "Invalid"));
    }
}
