/*
 * Checks that a sea pin's dialog turns the sea's scenario into the 56 tables sent to a linked
 * LightingModule, and checks the scenario reading on its own. The first test cancels one pin to
 * show that nothing is sent. It then sets sunrise and intensity on another pin and checks the
 * dialog's labels, the command order and chosen rows of the stored tables. day builds a small
 * scenario CSV and reads it through readScenarioCSV2Array, so the last test can check the shift to
 * sunrise, intensity scaling, sorting and the lead-in row directly.
 */
package com.quamelia.block2plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** A sea pin's dialog programs the sea's scenario into the module. */
@RunWith(RobolectricTestRunner.class)
public class SeaPresetTest extends AppHarness {

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pinProgramsTheSeaAtTheChosenSunriseAndIntensity() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        module.received.clear();

        click(main, R.id.caribbeanBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sunny Days: 28/28 ", shown(dialog, R.id.sunnyDay));
        dialog.findViewById(R.id.cancelBtn).performClick();
        pump(50);
        assertFalse(dialog.isShowing());
        // Cancel sends nothing to the module.
        assertTrue(module.received.isEmpty());

        click(main, R.id.hawaiiBtn);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Day Time: 13 hours", shown(dialog, R.id.dayTime));
        assertEquals("Evening Time: 4 hours", shown(dialog, R.id.eveningTime));
        assertEquals("Sunny Days: 20/28 ", shown(dialog, R.id.sunnyDay));
        assertEquals("Partly Cloudy: 8/28 ", shown(dialog, R.id.partlyCloudy));
        assertEquals("Cloudy Days: 0/28 ", shown(dialog, R.id.cloudyDay));
        assertEquals("Raining Days: 0/28 ", shown(dialog, R.id.rainingDay));
        // Eight presses down reach 0, and fourteen up from 0 stop at 11, so sunrise stays within
        // those; four down then leave it at 7.
        for (int i = 0; i < 8; i++)
            dialog.findViewById(R.id.decBtn).performClick();
        assertEquals("SunRise Time: 0 am", shown(dialog, R.id.sunriseTime));
        for (int i = 0; i < 14; i++)
            dialog.findViewById(R.id.incBtn).performClick();
        assertEquals("SunRise Time: 11 am", shown(dialog, R.id.sunriseTime));
        for (int i = 0; i < 4; i++)
            dialog.findViewById(R.id.decBtn).performClick();
        ((SeekBar) dialog.findViewById(R.id.intensityBar)).setProgress(50);
        assertEquals("Light Intensity: 50%", shown(dialog, R.id.lightIntensity));
        dialog.findViewById(R.id.okBtn).performClick();
        // OK shows a progress dialog while the tables go out.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        List<String> expected = new ArrayList<>(List.of("ci", "lA"));
        for (int n = 1; n <= 56; n++)
            expected.add("p " + n);
        expected.add("cn");
        // Programming sends "ci", "lA", "p 1" to "p 56" in order, then "cn".
        assertEquals(expected, awaitReceived("cn"));
        // Day 1 at sunrise 7: dark rows at 01:00, 07:00 full at 50 %, 20:00 evening, 23:00 -> 00:00.
        byte[] first = module.tables.get(1), second = module.tables.get(2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 0, 0, 0, 0},
                java.util.Arrays.copyOfRange(first, 0, 16));
        // Table 1's third row starts at byte 32 and table 2's row 14 at byte 224; byte 2 is the
        // hour and byte 4 is CH1.
        assertEquals(0x01, first[2 * 16 + 2]);
        assertEquals(0x07, second[14 * 16 + 2]);
        // At 50 %, 255 becomes 127; partly cloudy adds 80 %, so 255 × 0.8 × 0.5 = 102.
        assertEquals(127, second[14 * 16 + 4]);
        assertEquals(0x20, second[15 * 16 + 2]);
        assertEquals(10, second[15 * 16 + 11]);
        // Day 21 is partly cloudy: 80 % of 255 at 50 %.
        assertEquals(0x07, module.tables.get(42)[14 * 16 + 2]);
        assertEquals(102, module.tables.get(42)[14 * 16 + 4]);
        pump(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the next pin's dialog starts again at 100 %
        module.received.clear();
        click(main, R.id.caribbeanBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        awaitReceived("cn");
        // At 100 % the byte is 255, which reads as -1 as a signed byte, so the 50 % from the last
        // dialog was not kept.
        assertEquals(-1, module.tables.get(2)[14 * 16 + 4]);
    }

    /** One day (block 28, after 864 zero rows) read at the given sunrise and intensity. */
    private byte[][] day(int sunrise, int percent) {
        // Three timed rows, out of order (06:40 before 06:30), then 29 rows at 00:00, make one
        // day's 32 rows.
        StringBuilder csv = new StringBuilder("Day,Sec,Min,Hour,CH1,CH2,CH3,CH4,CH5,CH6,CH7,CH8\n");
        csv.append("1,0,40,6,150,255,0,0,0,0,0,0\n1,0,30,6,200,0,0,0,0,0,0,0\n1,0,10,23,50,0,0,0,0,0,0,0\n");
        for (int i = 0; i < 29; i++)
            csv.append("1,0,0,0,0,0,0,0,0,0,0,0\n");
        byte[][] data = hmiCmd.readScenarioCSV2Array(
                new ByteArrayInputStream(csv.toString().getBytes()), sunrise, percent, true);
        return java.util.Arrays.copyOfRange(data, 864, 896);
    }

    @Test
    public void scenarioIsShiftedScaledSortedAndLedIn() {
        byte[][] day = day(7, 50);
        // Sunrise 7 moves each row an hour later, and 50 % halves the levels: 23:10 becomes 00:10
        // with 25, 00:00 becomes 01:00, and 06:30 becomes 07:30 with 100. Row 0 is the lead-in at
        // 00:09, a minute before the first point, with the last point's levels 75 and 127. Row
        // bytes are day, second, minute and hour, then the eight channels.
        assertArrayEquals(new byte[]{1, 0, 9, 0, 75, 127, 0, 0, 0, 0, 0, 0}, day[0]);
        assertArrayEquals(new byte[]{1, 0, 10, 0, 25, 0, 0, 0, 0, 0, 0, 0}, day[1]);
        assertArrayEquals(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, day[2]);
        assertArrayEquals(new byte[]{1, 0, 30, 7, 100, 0, 0, 0, 0, 0, 0, 0}, day[30]);
        assertArrayEquals(new byte[]{1, 0, 40, 7, 75, 127, 0, 0, 0, 0, 0, 0}, day[31]);

        // At sunrise 6 no row moves, and at 100 % CH2's 255 reads as -1.
        assertEquals(-1, day(6, 100)[30][5]);

        // Sunrise 5 moves rows an hour earlier: 06:30 to 05:30, with a lead-in at 05:29, 23:10 to
        // 22:10, and the 00:00 rows to 23:00, which fill the rest of the day.
        day = day(5, 100);
        assertArrayEquals(new byte[]{1, 0, 29, 5, 0, 0, 0, 0, 0, 0, 0, 0}, day[0]);
        assertArrayEquals(new byte[]{1, 0, 10, 22, 50, 0, 0, 0, 0, 0, 0, 0}, day[3]);
        for (int r = 4; r < 32; r++)
            assertEquals(23, day[r][3]);
    }
}
