package com.quamelia.block2plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: the start screen and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void modelRadiosSetTheCommunicatorsModel() throws Exception {
        startActivity start = launch();
        assertTrue(((RadioButton) start.findViewById(R.id.radio_reef)).isChecked());
        start.findViewById(R.id.radio_coral).performClick();
        assertEquals("_C", hmiCmd.Model());
        start.findViewById(R.id.radio_fish).performClick();
        assertEquals("_F", hmiCmd.Model());
        assertTrue(((RadioButton) start.findViewById(R.id.radio_fish)).isChecked());
        assertTrue(!((RadioButton) start.findViewById(R.id.radio_coral)).isChecked());
    }

    @Test
    public void startOffTheModulesWifiShowsTheWifiDialog() throws Exception {
        startActivity start = launch();
        setWifiSsid("\"homeNet\"");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        start.findViewById(R.id.startBtn).performClick();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(20);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
    }

    @Test
    public void startOnTheModulesWifiOpensMainActivity() throws Exception {
        startActivity start = launch();
        setWifiSsid("\"hmeb2Lab\"");
        start.findViewById(R.id.startBtn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainActivityShowsEachTabsScreen() throws Exception {
        MainActivity main = launchMain();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Seas", "Customized", "Demo", "SSID"};
        int[] contents = {R.id.homeContent, R.id.customContent, R.id.demoContent, R.id.ssidContent};
        for (int i = 0; i < 4; i++) {
            selectTab(main, i);
            assertEquals(titles[i], bar.getTabAt(i).getText());
            assertTrue(main.findViewById(contents[i]).isShown());
        }
    }
}
