/*
 * Checks that a fresh start of CastieGUI shows the toolbar title, the drawer, a device list with
 * only its help row, and a visible, filled media browser.
 */
package amo.castie.xbox.playstation;

import static org.junit.Assert.*;

import android.widget.ListView;
import java.util.Map;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithToolbarDrawerDeviceListAndBrowser() {
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        assertEquals("Castie", ((Toolbar) gui.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull((DrawerLayout) gui.findViewById(R.id.drawer_layout));
        ListView list = gui.findViewById(R.id.listview);
        // Device rows are maps. With no TV found, the first title begins with the help text.
        assertTrue(((Map<?, ?>) list.getAdapter().getItem(0)).get("title").toString().startsWith("No devices detected yet."));
        ListView browser = (ListView) gui.getFragmentManager().findFragmentByTag("4").getView();
        // The browser's sources arrive asynchronously, so the main looper is run until any row
        // appears; only then is it checked for being shown with a nonzero height.
        TestHost.waitFor("the browser's sources", 5000, () -> browser.getAdapter().getCount() > 0);
        assertTrue(browser.isShown() && browser.getHeight() > 0);
    }
}
