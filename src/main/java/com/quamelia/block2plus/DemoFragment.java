/*
 * Lets the user configure and start a lighting demo by sending commands through the shared
 * HmiCommunicator singleton. The layout is inflated once and kept, and InitGUI wires the widgets
 * the first time the view is created. Picking a demo type can flip a ViewSwitcher and hide the
 * start button. A fast-speed choice is sent at once. The start button sends interactive mode, then
 * the seek bar settings, then demo mode.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.quamelia.block2plus.cmd.HmiCommunicator;

public class DemoFragment extends Fragment
{
	private ImageView bgImg;
	private RadioGroup demoTypeRadio;
	private RadioGroup fastRadioGroup;
	private ImageButton startDemoBtn;
	private ViewSwitcher viewSwitcher;
	private Animation slide_in_left, slide_out_right;
	private SeekBar cycleBar;
	private SeekBar durationBar;
	private SeekBar strengthBar;
	private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();
	/**
	 * Holds the inflated layout so a later onCreateView returns the same view, and the widgets
	 * keep the state they had.
	 */
	private RelativeLayout main_container = null;
	private LinearLayout contentLayout = null;
	private boolean guiCreated = false;
	/**
	 * Radio id of the checked demo type, starting at the neon radio; SendDemoSettings reads it to
	 * pick the mode byte.
	 */
	private int demoType = R.id.neonRadio;
	/**
	 * Tracks which ViewSwitcher child is showing: false for the one shown at start, true after one
	 * showPrevious call.
	 */
	private boolean isFastType = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates only on the first call, so the fragment keeps one view tree across view
		// recreations.
		if (main_container == null)
			main_container = (RelativeLayout) inflater.inflate(R.layout.demo, container, false);
		return main_container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// GUI must be initialized after onCreateView call
		if ( !guiCreated )
		{
			// InitGUI finds widgets through the activity, so it only works once this view is
			// attached, which is why it runs here rather than in onCreateView.
			InitGUI();
			Activity activity = getActivity();
			ContentView cv = new ContentView();
			contentLayout = (LinearLayout) activity.findViewById(R.id.demoContent);
			cv.SetContent(contentLayout);
			cv.scaleContentView(activity, main_container, true);
		}
	}

	private void InitGUI()
	{
		Activity superActivity = getActivity();
		viewSwitcher = (ViewSwitcher) superActivity.findViewById(R.id.viewswitcher);
		bgImg = (ImageView) superActivity.findViewById(R.id.demoBgImg);
		demoTypeRadio = (RadioGroup) superActivity.findViewById(R.id.demoTypeRadioGroup);
		fastRadioGroup = (RadioGroup) superActivity.findViewById(R.id.fastRadioGroup);
		startDemoBtn = (ImageButton) superActivity.findViewById(R.id.startDemoBtn);
		cycleBar = (SeekBar) superActivity.findViewById(R.id.cycleBar);
		durationBar = (SeekBar) superActivity.findViewById(R.id.durationBar);
		strengthBar = (SeekBar) superActivity.findViewById(R.id.strengthBar);
		slide_in_left = AnimationUtils.loadAnimation(superActivity, android.R.anim.slide_in_left);
		slide_out_right = AnimationUtils.loadAnimation(superActivity, android.R.anim.slide_out_right);
		// Setup slide animations for view switcher
		viewSwitcher.setInAnimation(slide_in_left);
		viewSwitcher.setOutAnimation(slide_out_right);
		// set default demo type given by demoType variable
		demoTypeRadio.check(demoType);
		demoTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				boolean fastType = false;
				if (checkedId == R.id.neonRadio)
					bgImg.setBackgroundColor(Color.BLACK);
				else if (checkedId == R.id.twinkleRadio)
					bgImg.setBackgroundColor(Color.BLACK);
				else
				{
					bgImg.setBackgroundColor(Color.BLACK);
					fastType = true;
				}
				// Only a change between the fast and non-fast groups moves the switcher. For
				// example, neon to twinkle keeps fastType false and nothing moves. Twinkle to any
				// other radio makes fastType true, so the switcher steps back and the start button
				// is hidden.
				if (isFastType != fastType)
				{
					viewSwitcher.showPrevious();
					isFastType = !isFastType;
					if (isFastType == true)
						startDemoBtn.setVisibility(View.INVISIBLE);
					else
						startDemoBtn.setVisibility(View.VISIBLE);
				}
				demoType = checkedId;
			}
		});

		fastRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Each case switches to interactive mode before sending its settings; the speed
				// cases send a second value of 1, 2, 4 or 8 and then switch to fast mode.
				switch (checkedId)
				{
				case R.id.normalRadio:
					hmiCmd.switch2InteractiveMode();
					hmiCmd.switch2NormalMode();
					break;
				case R.id.fastSpeed1:
					hmiCmd.switch2InteractiveMode();
					hmiCmd.setFastSpeed((byte) 1, (byte) 1);
					hmiCmd.switch2FastMode();
					break;

				case R.id.fastSpeed2:
					hmiCmd.switch2InteractiveMode();
					hmiCmd.setFastSpeed((byte) 1, (byte) 2);
					hmiCmd.switch2FastMode();
					break;
				case R.id.fastSpeed3:
					hmiCmd.switch2InteractiveMode();
					hmiCmd.setFastSpeed((byte) 1, (byte) 4);
					hmiCmd.switch2FastMode();
					break;
				case R.id.fastSpeed4:
					hmiCmd.switch2InteractiveMode();
					hmiCmd.setFastSpeed((byte) 1, (byte) 8);
					hmiCmd.switch2FastMode();
					break;
				}
			}
		});
		// start demo
		startDemoBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startDemo();
			}
		});
		guiCreated = true;
	}

	private void startDemo()
	{
		// Settings are sent between interactive mode and demo mode, so the device has the
		// parameters before the demo starts.
		hmiCmd.switch2InteractiveMode();
		SendDemoSettings();
		hmiCmd.switch2DemoMode();
	}

	private void SendDemoSettings()
	{
		byte mode;
		// The casts keep the low 8 bits of each progress value, so a progress of 200 is sent as
		// byte -56 (0xC8).
		byte count = (byte) cycleBar.getProgress();
		byte duration = (byte) durationBar.getProgress();
		byte strength = (byte) strengthBar.getProgress();
		// Neon sends 0x10; every other checked id, twinkle included, sends 0x01.
		if (demoType == R.id.neonRadio)
			mode = 0x10;
		else
			mode = 0x01;
		hmiCmd.setNeonTwinkleParams(mode, count, duration, strength);
	}
}
