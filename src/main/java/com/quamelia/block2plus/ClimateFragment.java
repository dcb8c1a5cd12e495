/*
 * Presents a weather choice and an acclimation period setting, and keeps them for the caller to
 * read back. The layout is inflated once and reused, and InitGUI wires the views a single time, so
 * the settings survive each trip through the back stack. Picking a weather button records its
 * index, copies that weather's image onto the button passed to setClimateBtn, and pops the back
 * stack. IsAcclimated, AcclimationDays and IntensityPercentage then report the choices, and
 * setClimateBtn must be called before any weather button is tapped.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quamelia.block2plus.cmd.HmiCommunicator;

public class ClimateFragment extends Fragment{
	
	private CheckBox acclimationSwitch ;
	private SeekBar periodSeekbar;
	private TextView periodTxt;
	private Button goBackBtn;
	private Button weathBtn;
	private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();
	private boolean guiCreated = false;
	
	private int selectedClimateIdx = 0;
	/**
	 * Matches climateBtnIDs and weathImg by index, so the rainy button (index 3) yields 40 percent
	 * and the default index 0 yields 100.
	 */
	private int [] intensityPercentage={100,80,60,40};
	private int [] climateBtnIDs={R.id.sunnyBtn,R.id.cloudyBtn,R.id.overcastBtn,R.id.rainyBtn};
	private int [] weathImg={R.drawable.sunny_f,R.drawable.cloudy_f,
			R.drawable.overcast_f,R.drawable.rainy_f};
	
	private Button []climateBtn = new Button[climateBtnIDs.length];

	private RelativeLayout main_container = null;
	private LinearLayout contentLayout = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			// Cached so that a fragment brought back from the back stack shows the same views with
			// their checked and progress states.
			if(main_container == null)
				main_container = (RelativeLayout) inflater.inflate(R.layout.climate, container, false);
			return main_container;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// This guard is needed because the view is reused; without it, each new view creation
		// would rebind every button and register another scaling listener.
		if(!guiCreated){
			InitGUI();
			Activity activity = getActivity();
			
			ContentView cv = new ContentView();
			contentLayout = (LinearLayout)activity.findViewById(R.id.climateContent);
			cv.SetContent(contentLayout);
			cv.scaleContentView(activity, main_container, true);

		}
	}
	private void InitGUI(){
		
		final Activity superActivity = getActivity();
		
		for(int i = 0; i < climateBtnIDs.length; i++){
			// Each listener gets its own copy of the loop index, so it keeps its own weather
			// index.
			final int idx = i;
			climateBtn[i] = (Button)superActivity.findViewById(climateBtnIDs[i]);
			climateBtn[i].setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					selectedClimateIdx = idx;
					weathBtn.setBackgroundResource(weathImg[idx]);               //change background
					hmiCmd.SetBtnOnTouchListener(weathBtn, weathImg[idx]); 
					GoBack(superActivity);
				}
				
			});
			hmiCmd.SetBtnOnTouchListener(climateBtn[idx], weathImg[idx]);
		}
		
		acclimationSwitch = (CheckBox)superActivity.findViewById(R.id.acclimationSwitch);
		acclimationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The period can only be changed while acclimation is on, and the same rule is
				// applied once below for the starting state.
				periodSeekbar.setEnabled(acclimationSwitch.isChecked());
			}
		});
		
		periodTxt = (TextView)superActivity.findViewById(R.id.periodDaysTxt);
		
		periodSeekbar = (SeekBar)superActivity.findViewById(R.id.periodSeekbar);
		periodSeekbar.setEnabled(acclimationSwitch.isChecked());
		
		periodSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keeps the bar at one day or more: dragging it to 0 shows "1 days" and sets the
				// progress back to 1, and the repeat callback for 1 changes nothing.
				if(progress < 1) progress = 1;
				periodTxt.setText(progress+" days");
				seekBar.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	}
			
		});
		
		goBackBtn = (Button)superActivity.findViewById(R.id.climateGoBackBtn);
		goBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				GoBack(superActivity);
			}
		});
        hmiCmd.SetBtnOnTouchListener(goBackBtn, R.drawable.back);
        guiCreated = true;
	}
	
	public void setClimateBtn(Button btn){
		weathBtn = btn;
	}
	
	public boolean IsAcclimated(){
		// Before InitGUI has run there is no switch, so this reports false instead of failing.
		return (acclimationSwitch == null)?false : acclimationSwitch.isChecked();
	}
	
	public int AcclimationDays(){
		return periodSeekbar.getProgress();
	}
	
	public int IntensityPercentage(){
		return intensityPercentage[selectedClimateIdx];
	}
	
	private void GoBack(Activity superActivity){
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
	}
}
