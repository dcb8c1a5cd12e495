/*
 * Drives the Demo tab with a linked LightingModule: openDemo links the app, selects tab 2 and
 * clears the module's log. The tests check how the type buttons switch pages and what each speed
 * or Start sends. Every command group opens with "ci".
 */
package com.quamelia.block2plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Demo tab's effect types, fast speeds and start. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest extends AppHarness {

    private MainActivity openDemo() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        selectTab(main, 2);
        module.received.clear();
        return main;
    }

    @Test
    public void typeFlipsBetweenTheEffectAndSpeedPages() throws Exception {
        MainActivity main = openDemo();
        RadioGroup type = main.findViewById(R.id.demoTypeRadioGroup);
        ViewSwitcher pages = main.findViewById(R.id.viewswitcher);
        View start = main.findViewById(R.id.startDemoBtn);
        assertEquals(R.id.neonRadio, type.getCheckedRadioButtonId());
        type.check(R.id.fastRadio);
        // Fast shows the second page and hides Start; the other types bring back page 0 and Start.
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(View.INVISIBLE, start.getVisibility());
        type.check(R.id.twinkleRadio);
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(View.VISIBLE, start.getVisibility());
        type.check(R.id.neonRadio);
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void fastSpeedsAndNormalAreSent() throws Exception {
        MainActivity main = openDemo();
        ((RadioGroup) main.findViewById(R.id.demoTypeRadioGroup)).check(R.id.fastRadio);
        int[] speeds = {R.id.fastSpeed1, R.id.fastSpeed2, R.id.fastSpeed3, R.id.fastSpeed4, R.id.normalRadio};
        for (int id : speeds)
            click(main, id);
        // Speeds 1 to 4 send "f 1" with 1, 2, 4 and 8, each between "ci" and "cf"; Normal sends
        // "ci" then "cn".
        assertEquals(List.of("ci", "f 1 1", "cf", "ci", "f 1 2", "cf", "ci", "f 1 4", "cf",
                "ci", "f 1 8", "cf", "ci", "cn"), awaitReceived("cn"));
    }

    @Test
    public void startSendsTheEffectsSettings() throws Exception {
        MainActivity main = openDemo();
        ((SeekBar) main.findViewById(R.id.cycleBar)).setProgress(200);
        ((SeekBar) main.findViewById(R.id.durationBar)).setProgress(30);
        ((SeekBar) main.findViewById(R.id.strengthBar)).setProgress(255);
        click(main, R.id.startDemoBtn);
        ((RadioGroup) main.findViewById(R.id.demoTypeRadioGroup)).check(R.id.twinkleRadio);
        click(main, R.id.startDemoBtn);
        // Each Start sends "ww" with the type's number, then cycle, duration and strength: neon,
        // the default type, gives 16 and twinkle gives 1.
        assertTrue(pumpUntil(() -> module.received.size() == 6, 3000));
        assertEquals(List.of("ci", "ww 16 200 30 255", "cd", "ci", "ww 1 200 30 255", "cd"),
                module.received);
    }
}
