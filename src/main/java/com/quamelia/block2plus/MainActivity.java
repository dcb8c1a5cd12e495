package com.quamelia.block2plus;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.quamelia.block2plus.cmd.HmiCommunicator;

/**
 * Main screen opened from startActivity. Action-bar tabs switch fragment_container between one
 * kept instance of each tab's fragment; the fragments keep their views for reuse.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
	private String[] tabTitles = {"Seas", "Customized", "Demo", "SSID"};
	private Fragment[] tabFragments = {new HomeFragment(), new CustomizedFragment(),
			new DemoFragment(), new SSIDFragment()};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The communicator's dialogs, asset reads and Disconnect run on this activity.
		HmiCommunicator.getInstance().setAppContext(this);
		setContentView(R.layout.main);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for(int i = 0; i < tabTitles.length; i++)
			actionBar.addTab(actionBar.newTab().setText(tabTitles[i]).setTag(tabFragments[i])
					.setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft){
		ft.replace(R.id.fragment_container, (Fragment)tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){
	}
}
