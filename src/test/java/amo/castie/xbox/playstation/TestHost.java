package amo.castie.xbox.playstation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import standin.StandInTv;

/** Test helpers: start the app in its host, point discovery at stand-in TVs, and run the main looper. */
public final class TestHost {
    private TestHost() {}

    /** Starts stand-in TVs on loopback and points discovery at them. */
    public static void useTvs(StandInTv... tvs) {
        StringBuilder ports = new StringBuilder();
        for (StandInTv tv : tvs) ports.append(ports.length() == 0 ? "" : ",").append(tv.getSsdpPort());
        System.setProperty("castie.ssdp.address", "127.0.0.1");
        System.setProperty("castie.ssdp.port", ports.toString());
        System.setProperty("castie.ssdp.interval", "1000");
    }

    public static CastieGUI startApp() {
        return Robolectric.buildActivity(CastieGUI.class).setup().get();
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

    /** Runs the main looper for ms of real time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
