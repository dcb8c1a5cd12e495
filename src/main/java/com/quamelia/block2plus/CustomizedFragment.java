/*
 * Edits a lighting schedule held as a table of 12-byte rows: day, second, minute, hour, then eight
 * channel levels. The table is loaded from custom1.csv in the files directory, or from the bundled
 * asset of that name when no file has been saved. Each day takes a block of 32 rows: row 0 is a
 * lead-in point, rows 1 to 12 are the twelve editable time points shown on the time and tune
 * buttons, and the remaining rows are filled later. Time buttons change a point's hour and minute,
 * tune buttons open SpectrumFragment on a point, and the climate button opens ClimateFragment.
 * Apply and Save both run AdjustChannelPower, which sorts and pads the table and applies
 * acclimation and intensity before the rows are programmed or written back as CSV.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.quamelia.block2plus.cmd.HmiCommunicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CustomizedFragment extends Fragment {

	private LinearLayout contentLayout;
	private Button cycleDayBtn,saveBtn,applyBtn,climateBtn;
	private boolean guiCreated = false;
	/**
	 * Indexed 0 to 11. InitBtnsByArray sets each button's tag to its index, and the click
	 * listeners parse that tag back to find the time point.
	 */
	private Button[] timeBtn = new Button [12];
	private int[] timeIDs={R.id.time1,R.id.time2,R.id.time3,R.id.time4,R.id.time5,R.id.time6,
			R.id.time7,R.id.time8,R.id.time9,R.id.time10,R.id.time11,R.id.time12};
	
	private Button[] tuneBtn = new Button [12];
	private int[] tuneIDs={R.id.tune1,R.id.tune2,R.id.tune3,R.id.tune4,R.id.tune5,R.id.tune6,
			R.id.tune7,R.id.tune8,R.id.tune9,R.id.tune10,R.id.tune11,R.id.tune12};

	/**
	 * Kept as fields and reused, so their settings stay between visits; ClimateFragment's settings
	 * are read each time a schedule is built.
	 */
	private SpectrumFragment spectrumFragment = new SpectrumFragment();
	private ClimateFragment climateFragment = new ClimateFragment();
	private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();

	private int selectedHour = 0;
	private int selectedMinutes = 0;
	private int oldHour = 0;
	private int oldMinute = 0;
	private int cycleDay = 0;			//"0" means show all days, "1" means day1 (actual day0), "2" means day2....and so on.
	private int acclimationDays;
	private int intensityPercentage;
	
	private byte[][] data = null;

	private RelativeLayout main_container = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Loaded only once per fragment instance, so edits survive the view being recreated; if
		// reading fails, data stays null.
		if(data == null){
			try {
			    File file = new File(getActivity().getFilesDir(), "custom1.csv");
                InputStream in;
                if(file.exists() == false){
                    in = getActivity().getBaseContext().getAssets().open("custom1.csv");
                }else{
                    in = new FileInputStream(file);
                }
                data = hmiCmd.readScenarioCSV2Array(in,6,100,false);
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		if(main_container == null)
			main_container = (RelativeLayout) inflater.inflate(R.layout.customized, container, false);
		return main_container;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		if(!guiCreated){
			InitGUI();
			Activity activity = getActivity();

			ContentView cv = new ContentView();
			contentLayout = (LinearLayout)activity.findViewById(R.id.customContent);
			cv.SetContent(contentLayout);
			cv.scaleContentView(activity, main_container, true);
		}

	}
	

	private void InitGUI() {
		final Activity activity = getActivity();
		
		InitBtnsByArray(tuneBtn,tuneIDs);                    //find the 12 buttons, set tag
		
		View.OnClickListener tuneClkListener =new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d("TuneBtn", "Click:" + v.getTag());	
				int idx = Integer.parseInt(v.getTag().toString());
				ShowSpectrum(idx);
				activity.getActionBar().hide();
			}
		};
		SetBtnsClickListener(tuneBtn,tuneClkListener);  
		
		InitBtnsByArray(timeBtn,timeIDs);		
		View.OnClickListener timeClkListener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d("TimeBtn", "Click:" + v.getTag());
				if(v instanceof Button){
					 Button btn = (Button)v;
					 ShowTimePickerDlg(btn);
				}
			}
		};
		SetBtnsClickListener(timeBtn,timeClkListener);
		// Fills the time button labels from the loaded table, so data must be non-null by this
		// point.
		SetTimeBtnsText();

		climateBtn = (Button)activity.findViewById(R.id.climateBtn);
		climateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowClimate();
			}});
		hmiCmd.SetBtnOnTouchListener(climateBtn, R.drawable.sunny_f);
		
		cycleDayBtn = (Button)activity.findViewById(R.id.cycleDayBtn);
		cycleDayBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowCycleDayPickerDlg();
			}
		});
		hmiCmd.SetBtnOnTouchListener(cycleDayBtn, R.drawable.time_btn);
		
		saveBtn = (Button)activity.findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SaveToCsv();
			}
		});
		hmiCmd.SetBtnOnTouchListener(saveBtn, R.drawable.save);

		applyBtn = (Button)activity.findViewById(R.id.applyBtn);
		applyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Apply();
			}
		});
		hmiCmd.SetBtnOnTouchListener(applyBtn, R.drawable.apply);
		
		// Hands the climate button to ClimateFragment so that a weather choice there changes this
		// button's image. This must happen before that fragment's buttons are used.
		climateFragment.setClimateBtn(climateBtn);
		guiCreated = true;
	}
	private void Apply(){
		// Apply and Save build from the same adjusted rows, so programming and saving use
		// identical values.
		byte[][] savedData = AdjustChannelPower();
        hmiCmd.ProgramScenarioContent(savedData);
	}
	private void SaveToCsv(){
		byte[][] savedData = AdjustChannelPower();
		
		StringBuilder str = new StringBuilder(256);
		// Each row that follows holds twelve values written as signed decimal bytes, so a channel
		// level of 200 is written as -56.
		str.append("Day,Sec,Min,Hour,CH1,CH2,CH3,CH4,CH5,CH6,CH7,CH8\r\n");
		for(int i = 0; i < savedData.length; i++){
			for(int j = 0; j < savedData[i].length; j++){
				str.append(savedData[i][j]);
				if(j == (savedData[i].length - 1))
					str.append("\r\n");
				else
					str.append(",");
			}
		}

		// Writing this file makes later loads prefer it over the bundled asset.
		File file = new File(getActivity().getFilesDir(), "custom1.csv");
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(str.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void InitBtnsByArray(Button []btn, int []ids){
		Activity activity = getActivity();
		for(int i=0; i<btn.length; i++){
			btn[i] = (Button)activity.findViewById(ids[i]);
			btn[i].setTag(i);
		}
	}
	private void SetBtnsClickListener(Button []btn,View.OnClickListener l){
		for (int i=0;i<btn.length;i++){
			btn[i].setOnClickListener(l);
		}
	}
	private void SetTimeBtnsText(){
		int d = cycleDay;
		// A cycleDay of 0 ("All") shows day 1's rows. A cycleDay of 3 shows day block 2, so button
		// 0 reads row 1 + 2*32 = 65, with the hour in column 3 and the minute in column 2.
		if(d > 0) d--;
		for(int i=0; i<timeBtn.length; i++){
			int h = data[i+1+d*32][3];
			int m = data[i+1+d*32][2];
			String txt = String.format(Locale.ENGLISH, "%02d:%02d",h,m);
			timeBtn[i].setText(txt);
		}
	}
	private void ModifyTime(int timePoint, int h, int m){
		int d = cycleDay;
		byte hour = (byte)h;
		byte min = (byte)m;
		// For "All", the same time point is rewritten in each of 28 day blocks. Otherwise only the
		// selected day's row changes; for example, time point 4 on day 2 is row 4 + 1 + 32 = 37.
		if(d == 0){
			for(int i=0; i<28; i++){
				data[timePoint+1+i*32][2] = min;
				data[timePoint+1+i*32][3] = hour;
			}
		}else{
			if(d>0) d--;
			data[timePoint+1+d*32][2] = min;
			data[timePoint+1+d*32][3] = hour;
		}
	}

	private void ShowSpectrum(int timePointIdx) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction  ft = fm.beginTransaction();
			// Passes the fragment this same table array, the point index and the day selection
			// before it is shown.
			spectrumFragment.SetSeekBarProgress(data, timePointIdx, cycleDay);
			ft.replace(R.id.fragment_container, spectrumFragment,"Spectrum");
			ft.addToBackStack(null);
			ft.commit();
	}
	private void ShowClimate(){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction  ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, climateFragment,"Climate");
		ft.addToBackStack(null);
		ft.commit();
	}
	private void ShowTimePickerDlg(final Button btn){
		// The button's "HH:mm" text seeds the picker, so the labels must stay in that form.
		String []time = btn.getText().toString().split(":");
	    oldHour=Integer.parseInt(time[0]);
	    oldMinute=Integer.parseInt(time[1]);
	    
		TimePickerDialog timePickerDialog= new TimePickerDialog(getActivity(),new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				
				selectedHour = hourOfDay;
				selectedMinutes = minute;
				String txt = String.format(Locale.ENGLISH, "%02d:%02d",selectedHour,selectedMinutes);
				btn.setText(txt);
				// Updates the table as well as the label; the tag gives the time point, 0 to 11.
				ModifyTime(Integer.parseInt(btn.getTag().toString()), selectedHour, selectedMinutes);
			}
		}, oldHour, oldMinute, true);
		timePickerDialog.show();
	}
	
	public void ShowCycleDayPickerDlg(){
		
		final Dialog dlg = new Dialog(getActivity() );
		dlg.setTitle("Cycle Day");
		dlg.setContentView(R.layout.cycle_day_picker);
		Button setBtn=(Button)dlg.findViewById(R.id.button1);
		Button cancelBtn=(Button)dlg.findViewById(R.id.button2);
		
		final NumberPicker np=(NumberPicker)dlg.findViewById(R.id.cycleDayPicker);
		
		// Index 0 is "All" and indexes 1 to 28 are days, matching the meaning of cycleDay and the
		// 28 blocks written by ModifyTime.
		String[] values=new String[29];
		values[0]="All";
		for(int i=1; i<values.length; i++)
			values[i]=Integer.toString(i);
		np.setWrapSelectorWheel(false);
		np.setMaxValue(values.length-1);
		np.setMinValue(0); 
		np.setDisplayedValues(values);
		np.setValue(cycleDay);

		setBtn.setOnClickListener(new View.OnClickListener(){

          @Override
          public void onClick(View v) {
        	  cycleDay = np.getValue();
        	  if(cycleDay == 0){
        		  cycleDayBtn.setText("Day All");
        	  }else{
        		  String txt = "Day "+String.valueOf(cycleDay);
        		  cycleDayBtn.setText(txt);
        	  }
        	  // Reloads the time labels from the newly chosen day's rows.
        	  SetTimeBtnsText();
        	  dlg.dismiss();
          }
         });
		cancelBtn.setOnClickListener(new View.OnClickListener(){
          @Override 
          public void onClick(View v) {
        	  dlg.dismiss();
          }
         });
	     dlg.show();
	}
	
	private byte[][] AdjustChannelPower(){
		byte[][] d = null;
		// The order matters: points are sorted first, so that DataAdjust finds the latest point at
		// row 12 and the earliest at row 1.
		DataSort();
		DataAdjust();
		// The points may have moved, so the time buttons show their rows again.
		SetTimeBtnsText();
		// Without acclimation, data goes straight to ChangeAllChannelPower, which builds its own
		// new array, so the stored levels are not dimmed in either case.
		if(climateFragment.IsAcclimated()){
			acclimationDays = climateFragment.AcclimationDays();
			 d = performAcclimation();
		}
		intensityPercentage = climateFragment.IntensityPercentage();
		if(d == null){
			 d= ChangeAllChannelPower(data);
		}else{
			 d= ChangeAllChannelPower(d);
		}
		return d;
	}
	private void DataSort(){
		int totalPoints = data.length;
		byte[][] toSort = new byte[12][];
		// Each 32-row day block has its twelve points, rows 1 to 12, sorted in place; row 0 and
		// rows 13 to 31 are left for DataAdjust.
		for(int i = 0; i < totalPoints; i += 32){
			int k;
			for (k=0; k<12; k++){
				toSort[k]=data[k+i+1];
			}
			
			// order by day, then hour, then minute
			Arrays.sort(toSort, new Comparator<byte[]>(){
				@Override
				public int compare(byte[] lhs, byte[] rhs) {
					
					byte h1 = lhs[3];
					byte h2 = rhs[3];
					byte m1 = lhs[2];
					byte m2 = rhs[2];
					byte d1 = lhs[0];
					byte d2 = rhs[0];
					// Fields are compared as signed bytes and seconds are ignored. Arrays.sort on
					// objects is stable, so points with equal day, hour and minute keep their
					// order.
					int result = (d1 == d2)?
							((h1 == h2)?
									Byte.valueOf(m1).compareTo(m2)
									:Byte.valueOf(h1).compareTo(h2))
							:Byte.valueOf(d1).compareTo(d2);
				return result;
			}});
			
			for (k=0 ; k<toSort.length; k++){
				data[k+i+1] = toSort[k];                    //save to data array
			}
		}
	}
	private void DataAdjust(){
		int totalPoints = data.length;
		for(int i = 0; i < totalPoints; i += 32){			
			byte [] lastPoint = data[i+12];
			
			// Rows 12 to 31 all get the last point's values, so the day holds its final levels
			// through the unused rows.
			for(int lastIdx = 12; lastIdx < 32; lastIdx++){
				for(int idx = 0; idx < lastPoint.length; idx++){
					data[i+lastIdx][idx]  = lastPoint[idx];
				}
			}
			
			byte [] firstPoint = data[i+1];
			byte _d = firstPoint[0];
			byte _s = firstPoint[1];
			byte _min = firstPoint[2];
			byte _h = firstPoint[3];
			// one minute before the first point, with the channels of the last point
			if(_min == 0 && _h != 0){
				_min = 59;
				_h -= 1;
			}else if(_min !=0){
				_min -=1;
			}
			byte[] newFirstPoint = new byte[12];
			newFirstPoint[0] = _d;
			newFirstPoint[1] = _s;
			newFirstPoint[2] = _min;
			newFirstPoint[3] = _h;
			newFirstPoint[4] = lastPoint[4];
			newFirstPoint[5] = lastPoint[5];
			newFirstPoint[6] = lastPoint[6];
			newFirstPoint[7] = lastPoint[7];
			newFirstPoint[8] = lastPoint[8];
			newFirstPoint[9] = lastPoint[9];
			newFirstPoint[10] = lastPoint[10];
			newFirstPoint[11] = lastPoint[11];
			
			for(int idx = 0; idx < newFirstPoint.length; idx++){
				data[i][idx] = newFirstPoint[idx];
			}

		}	
	}
	private byte[][] ChangeAllChannelPower(byte [][]data){
		
		// Builds a new array sized from the first row, so every row must be as long as the first.
		byte[][] d = new byte[data.length][data[0].length];
		float percent = (float) (intensityPercentage/100.0);
		for(int i =0; i<data.length; i++){
	        for(int j=0; j<data[i].length;j++){
	        	int value = 0;
	        	if(j >= 4){
	        		// Channel bytes are read as 0 to 255: a stored -56 is 200, which becomes 120
	        		// at 60 percent because the int compound multiply truncates toward zero.
	        		// Columns 0 to 3, the time fields, are copied unchanged.
	        		value = data[i][j];
	        		if (value < 0)
		         		value += 256;
		        	value *= percent;
	        		value = (byte) value;
	        	}else{
	        		value = data[i][j];
	        	}
	        	d[i][j]= (byte) value;
	        }
	    }
		// Reset to 100 after each use; AdjustChannelPower reads the value from ClimateFragment
		// again before every call.
		intensityPercentage=100;
		return d;
	}
	private byte[][] performAcclimation(){
    	byte[][] d = new byte[data.length][];	//work on a copy so the stored schedule is not dimmed again on each call
    	for(int i = 0; i < data.length; i++)
    		d[i] = data[i].clone();
    	
    	float minPercentage = 0.4f;
    	// Ramps the eight channels from 40 percent in the first day block, adding
    	// 0.6/acclimationDays per day. With 3 days, blocks 0, 1 and 2 run at 40, 60 and 80
    	// percent, and later blocks keep full levels for ChangeAllChannelPower to scale.
    	float step = (float) (0.6/acclimationDays);
    	int totalPoints = acclimationDays * 32;
    	for(int i = 0; i < totalPoints; i++){
    		byte [] arr = d[i];
    		for(int j = 0; j < 8; j++){
    			// i/32 is integer division, giving the day block of row i.
    			float temp = minPercentage + (i/32) * step;
    			int value = arr[j+4];
                if (value<0)
                    value += 256;
    			value *= temp;
    			d[i][j+4] = (byte)value;
    		}
    	}
    	return d;
    }
}
