/*
 * Checks the start screen and the main screen under Robolectric. The model radio buttons must set
 * the communicator's model code. The start button must either offer to turn WiFi on and open the
 * WiFi settings, or go straight to MainActivity when the current network is a module's. Each of
 * the four tabs, and the fast demo, spectrum and climate screens reached from them, must lie
 * wholly inside the window.
 */
package com.quamelia.block2plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start screen and the main screen's tabs, each screen inside the window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppHarness {

    @Test
    public void modelRadiosSetTheCommunicatorsModel() throws Exception {
        // Reef starts checked; clicking coral gives _C and fish gives _F, and checking one radio
        // unchecks the others in its group.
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
        // Android reports an SSID wrapped in double quotes, so the value set here carries them
        // too.
        setWifiSsid("\"homeNet\"");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // With WiFi also off, the dialog's positive button is expected both to switch WiFi on and
        // to open the system WiFi settings.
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
        // hmeb2Lab has the form the SSID tab gives a module's access point, so start opens
        // MainActivity with no dialog.
        setWifiSsid("\"hmeb2Lab\"");
        start.findViewById(R.id.startBtn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each view with an id in the scaled content lies whole inside the window, measured as drawn. */
    private static void assertWhollyShown(MainActivity main, int content) {
        pump(100);
        View layout = main.findViewById(content);
        assertTrue(layout.isShown());
        // The content root's own scale is passed down because children are drawn inside that scale
        // while their getWidth and getHeight stay unscaled; scales set on the children themselves
        // are not applied.
        assertWhollyShown(layout, layout.getScaleX(), layout.getScaleY());
    }

    private static void assertWhollyShown(View view, float scaleX, float scaleY) {
        // Only views that have an id and are shown get checked, yet the recursion still walks into
        // unnamed groups so that their named children are reached.
        if (view.getId() != View.NO_ID && view.isShown()) {
            String name = view.getResources().getResourceEntryName(view.getId());
            Rect shown = new Rect();
            // The view's resource name is the failure message; getGlobalVisibleRect returns false
            // when no part of the view is visible.
            assertTrue(name, view.getGlobalVisibleRect(shown));
            // The +1 allows for rounding of the drawn rect: a 100 px wide view at scale 0.85 must
            // show at least 84 px of its 85.
            assertTrue(name, shown.width() + 1 >= view.getWidth() * scaleX);
            assertTrue(name, shown.height() + 1 >= view.getHeight() * scaleY);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertWhollyShown(((ViewGroup) view).getChildAt(i), scaleX, scaleY);
    }

    @Test
    public void mainActivityShowsEachTabsScreen() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        ActionBar bar = main.getActionBar();
        // Exactly four tabs are expected, in the same order as titles and contents below.
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Seas", "Customized", "Demo", "SSID"};
        int[] contents = {R.id.homeContent, R.id.customContent, R.id.demoContent, R.id.ssidContent};
        for (int i = 0; i < 4; i++) {
            selectTab(main, i);
            assertEquals(titles[i], bar.getTabAt(i).getText());
            assertWhollyShown(main, contents[i]);
        }
        // The demo screen is measured again with the fast option checked.
        selectTab(main, 2);
        ((RadioGroup) main.findViewById(R.id.demoTypeRadioGroup)).check(R.id.fastRadio);
        assertWhollyShown(main, R.id.demoContent);
        selectTab(main, 1);
        // tune1 opens the spectrum screen inside the Customized tab; cancelBtn leaves it before
        // climateBtn is pressed.
        click(main, R.id.tune1);
        assertWhollyShown(main, R.id.spectrumContent);
        click(main, R.id.cancelBtn);
        click(main, R.id.climateBtn);
        assertWhollyShown(main, R.id.climateContent);
    }
}
