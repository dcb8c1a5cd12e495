/*
 * Edits the eight channel duty values for one time point of a schedule table and previews their
 * combined spectrum as a line chart. SetSeekBarProgress loads channelDuty from the table, and
 * those values are what the bars show once the view is created. onCreateView loads the model's
 * spectrum table once. onViewCreated switches the communicator to interactive mode, sets up the
 * bars and chart, and pushes the loaded duties. Each bar change updates channelDuty, its percent
 * label and the chart, and user moves are sent live. OK writes channelDuty back into the table;
 * OK, Cancel and the back key all leave through GoBack.
 */
package com.quamelia.block2plus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quamelia.block2plus.cmd.HmiCommunicator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class SpectrumFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Index i in mSeekBar, seekBarIDs, setValueTextViewIDs and channelDuty always refers to the
     * same channel, eight in all.
     */
    private SeekBar[] mSeekBar = new SeekBar[8];
    private int[] seekBarIDs = new int[]{
            R.id.seekBar1,
            R.id.seekBar2,
            R.id.seekBar3,
            R.id.seekBar4,
            R.id.seekBar5,
            R.id.seekBar6,
            R.id.seekBar7,
            R.id.seekBar8
    };

    private int[] setValueTextViewIDs = new int[]{
            R.id.setValueTextView1,
            R.id.setValueTextView2,
            R.id.setValueTextView3,
            R.id.setValueTextView4,
            R.id.setValueTextView5,
            R.id.setValueTextView6,
            R.id.setValueTextView7,
            R.id.setValueTextView8
    };

    /**
     * Current duty per channel, stored as a byte. Progress values above 127 wrap to negatives, so
     * readers add 256 to get back 0..255.
     */
    private byte[] channelDuty = new byte[mSeekBar.length];

    private Button okBtn;
    private Button cancelBtn;
    private LineChart mChart;
    private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();

    /**
     * Loaded once per fragment instance from the model's CSV. Column 0 is the x-axis label and
     * columns 1 to 8 hold one value per channel.
     */
    private int[][] spectrumData = null;
    /**
     * Working copy of spectrumData. Its column 9 is overwritten with the weighted sum on each
     * update, leaving spectrumData unchanged.
     */
    private int[][] chartData;

    /**
     * Position in mData set by SetSeekBarProgress and reused by SaveChannelPwm, so the save writes
     * to the same cells that were read.
     */
    private int mTimePointIdx;
    private int mCycleDay;
    private byte[][] mData;

    private RelativeLayout main_container = null;
    private LinearLayout contentLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // Model codes come from startActivity's radio buttons. Any code other than _C or _A,
        // including _F, loads spectrum_R.
        String model = hmiCmd.Model();

        if(spectrumData == null){
            if(model.compareTo("_C") == 0)
                spectrumData = hmiCmd.readSpectrumCSV2Array("spectrum_C");
            else if(model.compareTo("_A") == 0)
                spectrumData = hmiCmd.readSpectrumCSV2Array("spectrum_A");
            else
                spectrumData = hmiCmd.readSpectrumCSV2Array("spectrum_R");

            ChartDataInit();
        }

        // Cached like the spectrum table: it is inflated only on the first call and the same view
        // is returned afterwards.
        if(main_container == null)
            main_container = (RelativeLayout)inflater.inflate(R.layout.spectrum, container, false);

        return main_container;
    }

    /**
     * Copies row by row into new arrays, so writes into chartData column 9 never touch
     * spectrumData.
     */
    private void ChartDataInit(){
        chartData = new int[spectrumData.length][];
        for(int r = 0; r < spectrumData.length; r++){
            chartData[r] = new int[spectrumData[r].length];
            for(int c = 0; c < spectrumData[r].length; c++){
                chartData[r][c] = spectrumData[r][c];
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        final Activity superActivity = getActivity();

        // Interactive mode stays on until GoBack runs.
        hmiCmd.switch2InteractiveMode();

        mChart= (LineChart) superActivity.findViewById(R.id.chart1);

        InitSeekBar();

        SetSeekBarColor();

        SetChartTitle();
        SetChartProperty();
        XAxisConfig();
        YAxisConfig();

        for (int i = 0; i < seekBarIDs.length; i++){
            Activity activity = getActivity();
            SeekBar sb = (SeekBar) activity.findViewById(seekBarIDs[i]);
            TextView tv = (TextView) activity.findViewById(setValueTextViewIDs[i]);
            // Labels divide by 2.4, so progress 240 shows 100% and 120 shows 50%, truncated toward
            // zero.
            tv.setText(Integer.toString((int) (sb.getProgress() / 2.4)) + "%");
        }

        okBtn = (Button) superActivity.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes into the table before leaving. Cancel skips this, though any
                        // duties changed by dragging have already been passed to setDutyRatio.
                        SaveChannelPwm();
                        GoBack(superActivity);
                    }
                }
        );

        hmiCmd.SetBtnOnTouchListener(okBtn, R.drawable.ok);

        cancelBtn = (Button) superActivity.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoBack(superActivity);
                    }
                }
        );

        hmiCmd.SetBtnOnTouchListener(cancelBtn, R.drawable.cancel);

        //非常重要：让监听按键的方法是onViewCreated，而不是onCreateView。
        this.getView().setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode and hold focus, otherwise its key listener
        // receives no key events.
        this.getView().requestFocus();

        //监听键盘点击事件：监听back按钮。
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // One press brings a key-down and a key-up; only the key-up goes back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    GoBack(superActivity);
                    consumed = true;
                }
                return consumed;
            }
        });

        // Pushes the loaded duties to the bars and sends them once to the communicator. This
        // explicit send is needed because the posted setProgress calls reach onProgressChanged
        // with fromUser false and send nothing.
        UpdateSeekBarProgress();

        UpdateChartData();

        mChart.getAxisRight().setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        mChart.animateXY(500, 500);
        mChart.invalidate();

        ContentView cv = new ContentView();
        contentLayout = (LinearLayout)superActivity.findViewById(R.id.spectrumContent);
        cv.SetContent(contentLayout);
        cv.scaleContentView(superActivity, main_container, false);
    }

    private void YAxisConfig(){
        YAxis y = mChart.getAxisLeft();
        y.setTextSize(16f);
        y.setTextColor(Color.WHITE);
        y.setEnabled(true);

    }

    private void XAxisConfig(){
        XAxis x = mChart.getXAxis();
        x.setTextSize(16f);
        x.setDrawAxisLine(true);
        x.setTextColor(Color.WHITE);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);

    }

    private void SetChartProperty(){
        mChart.setHighlightEnabled(true);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setDrawGridBackground(true);
        mChart.setGridBackgroundColor(Color.DKGRAY);
        mChart.setBackgroundColor(Color.DKGRAY);
        mChart.setBorderColor(Color.BLACK);

    }

    private void SetChartTitle(){
        mChart.setDescription("Spectral Power Distribution");
        mChart.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when getWidth is known; called directly before the chart is
                // measured, the width would read 0.
                mChart.setDescriptionPosition(mChart.getWidth() - 20, 50);
            }
        });
        mChart.setDescriptionColor(Color.WHITE);
        mChart.setDescriptionTextSize(16f);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // A bar whose ID is not one of the eight gives -1 and is ignored.
        int seekBarIdx = findSeekBarIndex(seekBar);
        if (seekBarIdx != -1) {
            channelDuty[seekBarIdx] = (byte)progress;

            Activity activity = getActivity();
            TextView tt = (TextView)activity.findViewById(setValueTextViewIDs[seekBarIdx]);
            tt.setText(Integer.toString((int)(progress / 2.4)) + "%");

            UpdateChartData();

            // Only user drags send the whole duty array; programmatic setProgress updates just the
            // label and chart.
            if(fromUser)
                hmiCmd.setDutyRatio(channelDuty);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Matches by view ID rather than object identity and returns the first of the eight positions
     * whose ID equals the bar's.
     */
    private int findSeekBarIndex(SeekBar bar) {
        for (int idx = 0; idx < mSeekBar.length; idx++) {
            if (bar.getId() == seekBarIDs[idx]) {
                return idx;
            }
        }
        return -1;
    }

    private void UpdateChartData(){
        ArrayList<String> xVals = new ArrayList<String>();
        int i;
        int j;

        // One x label per spectrum row, taken from column 0.
        for (i = 0; i < spectrumData.length; i++)
            xVals.add("" + spectrumData[i][0]);

        double[] percentage = new double[channelDuty.length];
        int value;
        for(i = 0; i < channelDuty.length; i++){
            value = channelDuty[i];
            if(value < 0)
                value += 256;
            // Full scale is 240: duty 240 weights a channel by 1.0 and 120 by 0.5, while 255 gives
            // about 1.06.
            percentage[i] = (double)value / 240;
        }

        for(i = 0; i < chartData.length; i++){
            int sum = 0;
            // Columns 1 to length-2 are channels, and column j uses percentage[j-1]. Each product
            // is truncated before summing, so a cell of 1001 at duty 120 adds 500.
            for(j = 1; j < chartData[i].length - 1; j++){
                sum += (int)(chartData[i][j] * percentage[j - 1]);
            }
            // Rows are expected to have ten columns. With fewer, this index fails; with more, the
            // inner loop reads past the eight percentages.
            chartData[i][9] = sum;
        }

        ArrayList<Entry> vals1 = new ArrayList<Entry>();
        for (i = 0; i < chartData.length; i++) {
            // Entry takes the y value first, then the x index.
            vals1.add(new Entry(chartData[i][9], i));
        }

        LineDataSet set1;
        set1 = new LineDataSet(vals1, "DataSet 1");
        LineDataSetInit(set1);
        LineData data = new LineData(xVals, set1);
        data.setValueTextSize(9f);
        data.setDrawValues(true);

        mChart.setData(data);
        mChart.invalidate();
    }

    private void LineDataSetInit(LineDataSet set1){
        set1.setDrawCubic(true);
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);
        set1.setCircleSize(5f);
        set1.setHighLightColor(Color.BLUE);
        set1.setColor(Color.RED);
    }

    private void InitSeekBar(){
        Activity activity = getActivity();

        for (int i = 0; i < seekBarIDs.length; i++) {
            mSeekBar[i] = (SeekBar)(activity.findViewById(seekBarIDs[i]));
            // This fragment listens to all eight bars, which is why onProgressChanged must look up
            // the index.
            mSeekBar[i].setOnSeekBarChangeListener(this);
        }
    }

    private void UpdateSeekBarProgress(){
        for(int i = 0; i < mSeekBar.length; i++){
            int value = channelDuty[i];
            if(value < 0)
                value += 256;
            final int k = i;
            final int v = value;
            // setProgress is posted to each bar's queue, so it runs later on the UI thread rather
            // than at once. k and v are final copies for the anonymous Runnable.
            mSeekBar[i].post(new Runnable() {
                @Override
                public void run(){
                    mSeekBar[k].setProgress(v);
                }
            });
        }

        hmiCmd.setDutyRatio(channelDuty);
    }

    /**
     * Keeps a reference to the table and the position, then loads the eight duties from it. It
     * does not touch the bars, which pick up the values in onViewCreated.
     */
    public void SetSeekBarProgress(byte[][] data, int timePointIdx, int cycleDay){
        mData = data;
        mTimePointIdx = timePointIdx;
        mCycleDay = cycleDay;

        int d = cycleDay;
        // Days count from 1, and day 0 is read like day 1: both use block 0.
        if(d != 0)
            d = d - 1;

        for (int i = 0; i < mSeekBar.length; i++){
            // Each day is a 32-row block and channels sit in columns 4 to 11. Time point 5 on day
            // 3 reads row 5 + 1 + 2*32 = 70.
            channelDuty[i] = data[timePointIdx+1 + d*32][i+4];
        }
    }

    private void SetSeekBarColor(){
        String model = hmiCmd.Model();

        final int blueLightPurple = Color.rgb(80, 5, 200); //Blue
        final int lightPurple = Color.rgb(212, 111, 249);
        final int lightYellow = Color.rgb(255, 247, 127);

        // The final else branch covers _R and any other code.
        if(model.compareTo("_C") == 0){
            mSeekBar[0].setBackgroundColor(blueLightPurple);
            mSeekBar[1].setBackgroundColor(Color.WHITE);
            mSeekBar[2].setBackgroundColor(Color.BLUE);
            mSeekBar[3].setBackgroundColor(blueLightPurple);
            mSeekBar[4].setBackgroundColor(lightPurple);
            mSeekBar[5].setBackgroundColor(Color.GREEN);
            mSeekBar[6].setBackgroundColor(Color.WHITE);
            mSeekBar[7].setBackgroundColor(blueLightPurple);
        }
        else if(model.compareTo("_A") == 0){
            mSeekBar[0].setBackgroundColor(blueLightPurple);
            mSeekBar[1].setBackgroundColor(lightYellow);
            mSeekBar[2].setBackgroundColor(Color.BLUE);
            mSeekBar[3].setBackgroundColor(Color.WHITE);
            mSeekBar[4].setBackgroundColor(Color.RED);
            mSeekBar[5].setBackgroundColor(Color.GREEN);
            mSeekBar[6].setBackgroundColor(lightYellow);
            mSeekBar[7].setBackgroundColor(blueLightPurple);
        }
        else if(model.compareTo("_F") == 0){
            mSeekBar[0].setBackgroundColor(Color.RED);
            mSeekBar[1].setBackgroundColor(Color.GREEN);
            mSeekBar[2].setBackgroundColor(Color.CYAN);
            mSeekBar[3].setBackgroundColor(Color.RED);
            mSeekBar[4].setBackgroundColor(Color.RED);
            mSeekBar[5].setBackgroundColor(Color.CYAN);
            mSeekBar[6].setBackgroundColor(Color.GREEN);
            mSeekBar[7].setBackgroundColor(Color.RED);
        }
        else{
            mSeekBar[0].setBackgroundColor(blueLightPurple);
            mSeekBar[1].setBackgroundColor(Color.WHITE);
            mSeekBar[2].setBackgroundColor(Color.BLUE);
            mSeekBar[3].setBackgroundColor(lightYellow);
            mSeekBar[4].setBackgroundColor(lightPurple);
            mSeekBar[5].setBackgroundColor(Color.GREEN);
            mSeekBar[6].setBackgroundColor(Color.WHITE);
            mSeekBar[7].setBackgroundColor(blueLightPurple);
        }
    }

    /**
     * Shared exit for OK, Cancel and the back key. It returns the communicator to normal mode,
     * shows the action bar again and pops this fragment off the back stack.
     */
    private void GoBack(Activity superActivity){
        hmiCmd.switch2NormalMode();

        ActionBar ab = superActivity.getActionBar();
        ab.show();
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    private void SaveChannelPwm(){
        int d = mCycleDay;
        // Day 0 writes the same duties into the same time point of 28 day blocks. For time point
        // 0, those are rows 1, 33, and so on up to 1 + 27*32 = 865.
        if(d == 0){
            for(int j = 0; j < 28; j++){
                for (int i = 0; i < mSeekBar.length; i++){
                    // mData is the array passed to SetSeekBarProgress, not a copy, so these writes
                    // change the caller's table.
                    mData[mTimePointIdx+1 + (d + j)*32][i+4] = channelDuty[i];
                }
            }
        }

        else{
            // Any other day writes only its own block, using the same row formula as
            // SetSeekBarProgress.
            d = d -1;
            for (int i = 0; i < mSeekBar.length; i++){
                mData[mTimePointIdx+1 + d*32][i+4] = channelDuty[i];
            }
        }
    }
}
