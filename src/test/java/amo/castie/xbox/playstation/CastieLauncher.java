package amo.castie.xbox.playstation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInTv;

/**
 * Starts the app in its host, Robolectric: the README's start command runs it (mvn test -Dtest=CastieLauncher).
 * A stand-in TV runs on loopback and discovery is pointed at it; the main looper runs for castie.run.seconds
 * (default 20), then the device list is printed and the screen is saved as target/castie-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastieLauncher {
    @Test
    public void run() throws Exception {
        StandInTv tv = new StandInTv("Living Room TV", "dlna", 0, 0).start();
        System.setProperty("castie.ssdp.address", "127.0.0.1");
        System.setProperty("castie.ssdp.port", String.valueOf(tv.getSsdpPort()));
        System.setProperty("castie.ssdp.interval", "2000");
        CastieGUI gui = Robolectric.buildActivity(CastieGUI.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("castie.run.seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ListView list = gui.findViewById(R.id.listview);
        System.out.println("Device list:");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
        View root = gui.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/castie-screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("Screen saved to " + out.getAbsolutePath());
        tv.stop();
    }
}
