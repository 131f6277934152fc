/*
 * Checks how the device list follows TVs found by SSDP on loopback. names reads the rows as the
 * list adapter shows them. The tests change the discovery properties between steps so that
 * searches happen only when wanted. One test takes a TV through being found, a refused DIAL
 * device, loss and return; the other restarts the activity in the same process.
 */
package amo.castie.xbox.playstation;

import static amo.castie.xbox.playstation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import com.connectsdk.device.ConnectableDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInTv;

/** The device list follows the TVs (rescan, removal), a DIAL-only device is not connected, the last TV comes back by itself. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * A row title may carry more after ":::"; only the part before it, the device name, is kept.
     */
    static List<String> names(CastieGUI gui) {
        ListView list = gui.findViewById(R.id.listview);
        List<String> n = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            n.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("title").toString().split(":::")[0]);
        return n;
    }

    @Test
    public void rescanFindsNewTvDialOnlyIsRefusedLostTvIsRemovedAndReconnectedWhenBack() throws Exception {
        StandInTv tv = new StandInTv("Living Room", "dlna", 0, 0).start(), dial = new StandInTv("Dial Box", "dial", 0, 0);
        useTvs(tv);
        // With a ten-minute interval, only the first search and explicit rescans find TVs in this
        // part.
        System.setProperty("castie.ssdp.interval", "600000"); // only the first search and rescans find TVs
        CastieGUI gui = startApp();
        selectTv(gui, "Living Room");
        ConnectableDevice first = gui.mDevice;

        dial.start();
        System.setProperty("castie.ssdp.port", tv.getSsdpPort() + "," + dial.getSsdpPort());
        gui.onOptionsItemSelected(new RoboMenuItem(R.id.action_rescan));
        waitFor("the new TV listed", 10000, () -> names(gui).contains("Dial Box"));
        int row = names(gui).indexOf("Dial Box");
        ((ListView) gui.findViewById(R.id.listview)).performItemClick(null, row, row);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gui.getString(R.string.pbDNR), shadowOf(popup).getTitle().toString());
        assertEquals("Dial Box" + gui.getString(R.string.pbDNRD), shadowOf(popup).getMessage().toString());
        popup.dismiss();
        // Refusing the DIAL device must leave the TV selected earlier unchanged.
        assertSame(first, gui.mDevice);

        System.setProperty("castie.ssdp.interval", "1000");
        tv.stop();
        // With the interval shortened, the stopped TV no longer answers, so it is dropped from the
        // list and the selection is cleared.
        gui.rescanDM(); // wakes the waiting search
        waitFor("the lost TV removed", 20000, () -> !names(gui).contains("Living Room") && gui.mDevice == null);
        assertEquals(gui.getString(R.string.selectdevice), ((TextView) gui.findViewById(R.id.deviceselect)).getText().toString());

        StandInTv back = new StandInTv("Living Room", "dlna", 0, tv.getSsdpPort()).start();
        waitFor("the TV reconnected without a tap", 20000, () -> gui.mDevice != null && gui.mDevice != first
                && gui.mDevice.getId().equals(back.getUdn()) && gui.curDID.equals(back.getUdn()));
        assertEquals(gui.getString(R.string.title_section1) + " Living Room", ((TextView) gui.findViewById(R.id.deviceselect)).getText().toString());
        back.stop();
        dial.stop();
    }

    /** Left with Back and EXIT and opened again in the same process, the app lists the TV found before. */
    @Test
    public void reopenedAppListsTheTvFoundBefore() throws Exception {
        StandInTv tv = new StandInTv("Hall", "dlna", 0, 0).start();
        useTvs(tv);
        CastieGUI first = startApp();
        waitFor("the TV listed", 15000, () -> names(first).contains("Hall"));
        MediaBrowserTest.back(first);
        // Confirms the exit dialog that Back opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the first app closed", 2000, first::isFinishing);
        CastieGUI second = startApp();
        waitFor("the TV listed again", 5000, () -> names(second).contains("Hall"));
        tv.stop();
    }
}
