package com.quamelia.block2plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The SSID tab renames the module's access point. */
@RunWith(RobolectricTestRunner.class)
public class SsidTest extends AppHarness {

    /**
     * All three fields are filled before save is pressed, so each call replaces any earlier input
     * and the checks run on that one click.
     */
    private static void enter(MainActivity main, String name, String password, String confirm) {
        ((EditText) main.findViewById(R.id.ssidTxt)).setText(name);
        ((EditText) main.findViewById(R.id.passwordTxt)).setText(password);
        ((EditText) main.findViewById(R.id.confirmPasswordTxt)).setText(confirm);
        click(main, R.id.saveSSIDBtn);
    }

    @Test
    public void checksTheInputThenRenamesTheAccessPointAndExits() throws Exception {
        MainActivity main = launchMain();
        selectTab(main, 3);
        enter(main, "Lab", "secret12", "secret12");
        // Valid input still fails here because no module link exists yet.
        assertEquals("Not connected to the lighting system.", alertMessage().toString());

        startModule(true);
        selectTab(main, 0);
        click(main, R.id.btnConnect);
        connectMain(main);
        selectTab(main, 3);
        enter(main, "Lab", "secret12", "secret13");
        assertEquals("'Password' is not identical to 'Confirm Password'", alertMessage().toString());
        // Seven characters fail the length check while eight pass in the next step, so the lower
        // bound is eight.
        enter(main, "Lab", "secret1", "secret1");
        assertTrue(alertMessage().toString().startsWith("The allowable length of 'Password'"));
        // Cleared so the next assertion sees only the commands of the valid save.
        module.received.clear();

        forbidExit();
        enter(main, "Lab", "secret12", "secret12");
        // After $$$ the module is in command mode; the final reboot drops the link, which is why
        // isConnected is false afterwards.
        assertEquals(List.of("$$$", "set ap ssid hmeb2Lab", "set ap pass secret12", "save", "reboot"),
                module.received);
        assertEquals("hmeb2Lab", module.apSsid);
        assertEquals("secret12", module.apPass);
        assertFalse(hmiCmd.isConnected());
        assertTrue(alertMessage().toString().startsWith(
                "Please reconnect to the WiFi Access Point named hmeb2Lab in the Settings app."));
        // the app ends once the user has read how to reconnect
        assertTrue(latestAlert().isShowing());
        assertEquals(0, exitStatusOnOk());
    }
}
