/*
 * Drives the Customized tab against a linked LightingModule. openCustomized links the app, opens
 * tab 1 and clears the module's log, so each test sees only its own commands. pickTime and
 * pickCycleDay work the time and cycle-day dialogs, spectrum opens the Spectrum fragment for one
 * point, and apply presses Apply and gathers the 56 tables the module stored. record cuts one
 * 16-byte row out of those tables by day and row; that is how the schedule's times and levels are
 * checked after climate, sorting and saving.
 */
package com.quamelia.block2plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The Customized tab's schedule, its Spectrum and Climate screens, Save and Apply. */
@RunWith(RobolectricTestRunner.class)
public class CustomizedTest extends AppHarness {

    /**
     * Clearing after the tab is open drops the link-up commands, so later waits and size checks
     * count only the test's own sends.
     */
    private MainActivity openCustomized(int modelRadio) throws Exception {
        startModule(true);
        MainActivity main = launchMain(modelRadio);
        connectMain(main);
        selectTab(main, 1);
        module.received.clear();
        return main;
    }

    private static void pickTime(MainActivity main, int button, int hour, int minute) {
        click(main, button);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(20);
    }

    private static void pickCycleDay(MainActivity main, int day) {
        click(main, R.id.cycleDayBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.cycleDayPicker)).setValue(day);
        dialog.findViewById(R.id.button1).performClick();
        pump(20);
    }

    /** Apply, and the 56 tables the module got. */
    private byte[][] apply(MainActivity main) {
        module.received.clear();
        click(main, R.id.applyBtn);
        List<String> got = awaitReceived("cn");
        // 59 commands: "ci", "lA", one "p n" for each of the 56 tables, and "cn".
        assertEquals(59, got.size());
        assertEquals(List.of("ci", "lA", "p 1"), got.subList(0, 3));
        // 56 tables of 16 rows of 16 bytes give 896 rows, 32 for each of 28 days, which record
        // indexes.
        byte[][] tables = new byte[56][];
        for (int n = 1; n <= 56; n++)
            tables[n - 1] = module.tables.get(n);
        return tables;
    }

    private static byte[] record(byte[][] tables, int day, int row) {
        // Day 28, row 12: at = 27 * 32 + 12 = 876, so the row is in table 876 / 16 = 54, at bytes
        // 876 % 16 * 16 = 192 to 207.
        int at = (day - 1) * 32 + row;
        return Arrays.copyOfRange(tables[at / 16], at % 16 * 16, at % 16 * 16 + 16);
    }

    @Test
    public void timePointsChangeForOneDayOrAllDays() throws Exception {
        MainActivity main = openCustomized(R.id.radio_reef);
        assertEquals("06:00", text(main, R.id.time1).toString());
        assertEquals("17:30", text(main, R.id.time9).toString());
        assertEquals("Day All", text(main, R.id.cycleDayBtn).toString());

        pickTime(main, R.id.time3, 8, 15);
        assertEquals("08:15", text(main, R.id.time3).toString());
        // Day 5 first shows the 08:15 set under Day All; the later 09:45 holds for day 5 only,
        // since day 6 still reads 08:15.
        pickCycleDay(main, 5);
        assertEquals("Day 5", text(main, R.id.cycleDayBtn).toString());
        assertEquals("08:15", text(main, R.id.time3).toString());
        pickTime(main, R.id.time3, 9, 45);
        pickCycleDay(main, 6);
        assertEquals("08:15", text(main, R.id.time3).toString());
        pickCycleDay(main, 5);
        assertEquals("09:45", text(main, R.id.time3).toString());
        // Day 0 puts the button back to Day All.
        pickCycleDay(main, 0);
        assertEquals("Day All", text(main, R.id.cycleDayBtn).toString());
    }

    private static Fragment spectrum(MainActivity main, int tune) {
        click(main, tune);
        pump(50);
        // Pumping after the click lets the fragment transaction run before the fragment is looked
        // up by tag.
        return main.getFragmentManager().findFragmentByTag("Spectrum");
    }

    private static void drag(SeekBar bar) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down near the left edge, a move to 40 % of the width and up at 80 %, so the progress
        // ends well past its starting 40.
        float[] xs = {2, bar.getWidth() * 0.4f, bar.getWidth() * 0.8f};
        for (int i = 0; i < 3; i++)
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], xs[i], y, 0));
    }

    @Test
    public void spectrumShowsAndStoresAPointsDuties() throws Exception {
        MainActivity main = openCustomized(R.id.radio_coral);
        Fragment spectrum = spectrum(main, R.id.tune2);
        assertTrue(spectrum.isVisible());
        assertFalse(main.getActionBar().isShowing());
        SeekBar bar1 = main.findViewById(R.id.seekBar1);
        assertEquals(40, bar1.getProgress());
        assertEquals(5, ((SeekBar) main.findViewById(R.id.seekBar8)).getProgress());
        assertEquals("16%", text(main, R.id.setValueTextView1).toString());
        assertEquals(Color.rgb(80, 5, 200),
                ((ColorDrawable) main.findViewById(R.id.seekBar4).getBackground()).getColor());

        // the chart holds the summed power of the 8 channels at each wavelength of spectrum_C
        List<Entry> chart = ((LineChart) main.findViewById(R.id.chart1)).getData().getDataSet().getYVals();
        assertEquals(101, chart.size());
        BufferedReader csv = new BufferedReader(new InputStreamReader(main.getAssets().open("spectrum_C.csv")));
        // The header is skipped; the next 101 rows line up with the chart's 101 points.
        csv.readLine();
        int[] duty = {40, 30, 20, 20, 10, 10, 5, 5};
        for (int i = 0; i < 101; i++) {
            String[] row = csv.readLine().split(",");
            int sum = 0;
            // Each channel's value is scaled by duty / 240 and truncated before summing, so duty
            // 40 adds a sixth of its column, rounded down.
            for (int c = 0; c < 8; c++)
                sum += (int) (Integer.parseInt(row[c + 1]) * (duty[c] / 240.0));
            assertEquals(sum, chart.get(i).getVal(), 0);
        }
        // Opening the point sends its current duties once, after "ci".
        assertEquals(List.of("ci", "wd 40 30 20 20 10 10 5 5"), awaitReceived("wd 40 30 20 20 10 10 5 5"));

        drag(bar1);
        int dragged = bar1.getProgress();
        assertTrue(dragged > 100);
        // Each drag sends a new "wd" with only the dragged channel's duty changed.
        awaitReceived("wd " + dragged + " 30 20 20 10 10 5 5");
        main.findViewById(R.id.okBtn).performClick();
        // OK ends with "cn" and brings back the action bar and the schedule view.
        awaitReceived("cn");
        assertTrue(main.getActionBar().isShowing());
        assertTrue(main.findViewById(R.id.customContent).isShown());

        // OK stored the duty for all days; Cancel and Back store nothing
        pickCycleDay(main, 3);
        spectrum = spectrum(main, R.id.tune2);
        // The duty dragged under Day All is also day 3's.
        assertEquals(dragged, ((SeekBar) main.findViewById(R.id.seekBar1)).getProgress());
        drag(main.findViewById(R.id.seekBar2));
        // Cancel after a drag leaves seekBar2 at 30 when the point is reopened.
        main.findViewById(R.id.cancelBtn).performClick();
        pump(50);
        spectrum = spectrum(main, R.id.tune2);
        assertEquals(30, ((SeekBar) main.findViewById(R.id.seekBar2)).getProgress());
        drag(main.findViewById(R.id.seekBar2));
        module.received.clear();
        // Back is sent to the fragment's view as a key-down and key-up pair.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            spectrum.getView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        awaitReceived("cn");
        pump(100);
        // After a further 100 ms the log still holds one "cn", so Back sends it once.
        assertEquals(1, java.util.Collections.frequency(module.received, "cn"));
        assertTrue(main.getActionBar().isShowing());
        spectrum(main, R.id.tune2);
        assertEquals(30, ((SeekBar) main.findViewById(R.id.seekBar2)).getProgress());
    }

    @Test
    public void climateSetsTheButtonAndAcclimation() throws Exception {
        MainActivity main = openCustomized(R.id.radio_reef);
        click(main, R.id.climateBtn);
        assertTrue(main.findViewById(R.id.climateContent).isShown());
        SeekBar days = main.findViewById(R.id.periodSeekbar);
        assertFalse(days.isEnabled());
        // The period bar stays disabled until acclimation is switched on.
        click(main, R.id.acclimationSwitch);
        assertTrue(days.isEnabled());
        days.setProgress(4);
        assertEquals("4 days", text(main, R.id.periodDaysTxt).toString());
        days.setProgress(0);
        // Progress 0 shows 1 day rather than 0.
        assertEquals("1 days", text(main, R.id.periodDaysTxt).toString());
        // Set back to 4 before leaving, and the applied schedule uses it.
        days.setProgress(4);
        click(main, R.id.climateGoBackBtn);
        assertTrue(main.findViewById(R.id.customContent).isShown());

        click(main, R.id.climateBtn);
        click(main, R.id.rainyBtn);
        assertTrue(main.findViewById(R.id.customContent).isShown());
        // Picking a climate returns to the schedule and puts that climate's picture on the button.
        assertEquals(main.getDrawable(R.drawable.rainy_f).getConstantState(),
                main.findViewById(R.id.climateBtn).getBackground().getConstantState());
        // rainy: 40 %; acclimation over 4 days: 0.40, 0.55, 0.70, 0.85, then 1 (10:00 point, CH1 200)
        byte[][] tables = apply(main);
        // Day n, row 5 is the 10:00 point: CH1 200 × 40 % × the day's factor. Day 2 is 200 × 0.40
        // × 0.55 = 44, and day 5 is 200 × 0.40 = 80.
        int[] expected = {32, 44, 56, 68, 80};
        for (int day = 1; day <= 5; day++)
            assertEquals(expected[day - 1], record(tables, day, 5)[4] & 0xff);
    }

    @Test
    public void applySendsTheSortedLedInScaledSchedule() throws Exception {
        MainActivity main = openCustomized(R.id.radio_reef);
        click(main, R.id.climateBtn);
        click(main, R.id.cloudyBtn);
        // Moving the first point to 23:30 puts it after the rest, so after Apply it shows as
        // time12, and time1 becomes 07:00.
        pickTime(main, R.id.time1, 23, 30);
        byte[][] tables = apply(main);
        assertEquals("07:00", text(main, R.id.time1).toString());
        assertEquals("23:30", text(main, R.id.time12).toString());
        // sorted: 07:00 first, 23:30 last; lead-in at 06:59 with the last point's levels, at 80 %
        assertArrayEquals(new byte[]{0, 0x59, 0x06, 0, 8, 6, 4, 4, 3, 3, 1, 1, 0, 0, 0, 0},
                record(tables, 1, 0));
        // Byte 2 holds the hour in hex digits that read as the clock: 07:00 is 0x07, and 23:30 in
        // day 28 row 12 is 0x23.
        assertEquals(0x07, record(tables, 1, 1)[2]);
        assertEquals(0x23, record(tables, 28, 12)[2]);
        // Cloudy scales by 80 %: 200 becomes 160 and 220 becomes 176.
        assertEquals(160, record(tables, 1, 4)[4] & 0xff);
        assertEquals(176, record(tables, 28, 6)[4] & 0xff);
        // Rows 13 to 31 repeat row 12, the last point.
        for (int row = 12; row < 32; row++)
            assertArrayEquals(record(tables, 2, 12), record(tables, 2, row));
    }

    @Test
    public void saveWritesTheScheduleThatTheNextScreenLoads() throws Exception {
        MainActivity main = openCustomized(R.id.radio_reef);
        pickTime(main, R.id.time1, 5, 45);
        click(main, R.id.saveBtn);
        // Save writes custom1.csv in the app's files directory.
        File saved = new File(main.getFilesDir(), "custom1.csv");
        List<String> lines = Files.readAllLines(saved.toPath());
        assertEquals("Day,Sec,Min,Hour,CH1,CH2,CH3,CH4,CH5,CH6,CH7,CH8", lines.get(0));
        // A header plus 896 rows, 32 for each of 28 days.
        assertEquals(897, lines.size());
        assertEquals("1,0,45,5,10,8,5,5,4,4,2,2", lines.get(2));
        // Levels are written as signed bytes, so 200 appears as -56 and 160 as -96.
        assertEquals("1,0,0,10,-56,-96,120,80,60,40,30,20", lines.get(6));
        byte[][] before = apply(main);

        // After a disconnect and a fresh launch, the new main screen shows the saved times, and
        // its Apply must send the same tables as before.
        hmiCmd.Disconnect();
        pump(100);
        main = launchMain();
        connectMain(main);
        selectTab(main, 1);
        assertEquals("05:45", text(main, R.id.time1).toString());
        assertEquals("22:00", text(main, R.id.time12).toString());
        assertArrayEquals(before, apply(main));
    }
}
