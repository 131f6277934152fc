package amo.castie.xbox.playstation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.connectsdk.discovery.DiscoveryManager;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import standin.StandInTv;

/** Test helpers: start the app in its host, point discovery at stand-in TVs, and run the main looper. */
public final class TestHost {
    private TestHost() {}

    /** Points discovery at stand-in TVs and has it search them at once (an earlier test's search may be running). */
    public static void useTvs(StandInTv... tvs) {
        StringBuilder ports = new StringBuilder();
        for (StandInTv tv : tvs) ports.append(ports.length() == 0 ? "" : ",").append(tv.getSsdpPort());
        System.setProperty("castie.ssdp.address", "127.0.0.1");
        System.setProperty("castie.ssdp.port", ports.toString());
        System.setProperty("castie.ssdp.interval", "1000");
        DiscoveryManager.getInstance().reStart();
    }

    public static CastieGUI startApp() {
        return Robolectric.buildActivity(CastieGUI.class).setup().get();
    }

    /** Waits for the TV named name in the device list (help row gone), taps it and waits until it is the ready device. */
    public static void selectTv(CastieGUI gui, String name) {
        ListView list = gui.findViewById(R.id.listview);
        int[] pos = {-1};
        waitFor("the TV in the device list", 15000, () -> {
            boolean help = false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String title = ((Map<?, ?>) list.getAdapter().getItem(i)).get("title").toString();
                if (title.startsWith(name + ":::")) pos[0] = i;
                help |= title.endsWith(":::helpid");
            }
            return pos[0] >= 0 && !help;
        });
        list.performItemClick(null, pos[0], pos[0]);
        waitFor("the TV to be ready", 10000, () -> gui.mDevice != null && gui.curDID.equals(gui.mDevice.getId()));
    }

    /** Waits until the media browser (the fragment tagged "4") lists a row reading text, then taps it. */
    public static void tapInBrowser(CastieGUI gui, String text) {
        ListView list = (ListView) gui.getFragmentManager().findFragmentByTag("4").getView();
        int[] r = {-1};
        waitFor("browser row " + text, 15000, () -> {
            for (r[0] = list.getAdapter().getCount() - 1; r[0] >= 0; r[0]--)
                if (list.getAdapter().getItem(r[0]).toString().equals(text)) return true;
            return false;
        });
        list.performItemClick(list.getAdapter().getView(r[0], null, list), r[0], r[0]);
    }

    /** Runs the main looper, its clock kept in step with real time (the app's background threads use it), until cond holds. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Pauses and resumes an activity, as when a screen it started is closed. */
    public static void resume(Activity a) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnResume(a);
    }

    /** Runs the main looper for ms of real time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
