package com.quamelia.block2plus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity, its Start on the
 * module's WiFi, then the main screen, whose Seas tab links to the module at 127.0.0.1 (start the
 * module stand-in first). The main looper runs for run.seconds (70 by default) as the device's
 * main thread would, and the Seas labels are printed whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppHarness {

    @Test
    public void run() throws Exception {
        MainActivity main = launchMain();
        String shown = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 70);
        while (System.currentTimeMillis() < end) {
            pump(200);
            String now = text(main, R.id.btnConnect) + " | " + text(main, R.id.btnDay) + " | "
                    + text(main, R.id.btnSinkHeat);
            if (!now.equals(shown))
                System.out.println("Seas: " + (shown = now));
        }
    }
}
