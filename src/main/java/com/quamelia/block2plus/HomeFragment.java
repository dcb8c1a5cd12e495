/*
 * Drives the home screen: region buttons, a lunar-day button, a temperature button and a connect
 * toggle, all talking to the shared HmiCommunicator singleton. Connecting calls establishConn and
 * synch, then a background thread waits about 150 ms. The attempt counts as a success only if the
 * day and temperature buttons no longer show their placeholder text. Each region button opens a
 * dialog showing its climate figures. In that dialog the user picks a sunrise hour and a light
 * intensity, and OK programs a scenario read from a CSV asset. InitGUI must run first because it
 * sets the activity field that the other methods use.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quamelia.block2plus.cmd.HmiCommunicator;

import java.io.IOException;
import java.io.InputStream;

public class HomeFragment extends Fragment
{
	private final static String TAG = "HomeFragment";
	private Button hawaiiBtn;
	private Button caribbeanBtn;
	private Button metiteraneanSeaBtn;
	private Button southChinaSeaBtn;
	private Button comorosBtn;
	private Button greatBarrierReefBtn;
	private Button connectBtn;
	private Button dayBtn;
	private Button heatBtn;
	private Button infoBtn;
	RelativeLayout main_container;
	LinearLayout contentLayout;
	private boolean guiCreated = false;
	/**
	 * Background the connect button returns to when a touch ends; the connect and disconnect paths
	 * set it to the connected or disconnected image.
	 */
	private int connectBtnImgID = R.drawable.disconnected;
	private Activity activity;
	private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();
	/**
	 * Light intensity percent chosen in the scenario dialog; reset to 100 each time a dialog
	 * opens.
	 */
	private int intensity = 100;
	/**
	 * Sunrise hour kept between dialogs, limited to 0..11 by the dialog's buttons.
	 */
	private int sunriseTime = 6;
	private SeekBar intensityBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if ( main_container == null )
			main_container = (RelativeLayout) inflater.inflate(R.layout.home, container, false);
		return main_container;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		if ( !guiCreated )
		{
			InitGUI();
			// Runs the connect toggle on the first view creation, so an attempt to connect is made
			// as soon as the screen first appears.
			connectBtnAction();
			ContentView cv = new ContentView();
			contentLayout = (LinearLayout) activity.findViewById(R.id.homeContent);
			cv.SetContent(contentLayout);
			cv.scaleContentView(activity, main_container, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	private void InitGUI()
	{
		activity = getActivity();
		hawaiiBtn = (Button) activity.findViewById(R.id.hawaiiBtn);
		hawaiiBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Arguments are day hours, evening hours, then sunny, partly cloudy, cloudy and
				// raining days out of 28; for Hawaii, 20 + 8 + 0 + 0 = 28.
				showAlert("Hawaii", 13, 4, 20, 8, 0, 0);
			}
		});
		hmiCmd.SetBtnOnTouchListener(hawaiiBtn, R.drawable.pin);

		caribbeanBtn = (Button) activity.findViewById(R.id.caribbeanBtn);
		caribbeanBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert("Caribbean Sea", 13, 4, 28, 0, 0, 0);
			}
		});
		hmiCmd.SetBtnOnTouchListener(caribbeanBtn, R.drawable.pin);

		metiteraneanSeaBtn = (Button) activity.findViewById(R.id.metiteraneanSeaBtn);
		metiteraneanSeaBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert("Mediteranean Sea", 11, 6, 23, 5, 0, 0);
			}
		});
		hmiCmd.SetBtnOnTouchListener(metiteraneanSeaBtn, R.drawable.pin);

		comorosBtn = (Button) activity.findViewById(R.id.comorosBtn);
		comorosBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert("Comoros", 11, 6, 18, 5, 3, 2);
			}
		});
		hmiCmd.SetBtnOnTouchListener(comorosBtn, R.drawable.pin);

		southChinaSeaBtn = (Button) activity.findViewById(R.id.southChinaSeaBtn);
		southChinaSeaBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert("South China Sea", 13, 4, 18, 5, 3, 2);
			}
		});
		hmiCmd.SetBtnOnTouchListener(southChinaSeaBtn, R.drawable.pin);

		greatBarrierReefBtn = (Button) activity.findViewById(R.id.greatBarrierReefBtn);
		greatBarrierReefBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlert("Great Barrier Reef", 11, 6, 20, 8, 0, 0);
			}
		});
		hmiCmd.SetBtnOnTouchListener(greatBarrierReefBtn, R.drawable.pin);

		// lunar day button
		dayBtn = (Button) activity.findViewById(R.id.btnDay);
		// The communicator keeps this button; its text is later checked against "Day ?" to judge
		// whether a connection synchronized.
		hmiCmd.setDayBtn(dayBtn);
		dayBtn.setOnClickListener(new View.OnClickListener()
		{ // Read Lunar Day
			public void onClick(View v)
			{
				hmiCmd.readLunarDay();
			}
		});

		// Heat config button
		heatBtn = (Button) activity.findViewById(R.id.btnSinkHeat);
		// Likewise registered so its text can be checked against "?" after connecting.
		hmiCmd.setThermoBtn(heatBtn);
		heatBtn.setOnClickListener(new View.OnClickListener()
		{ // toggle temperature unit
			@Override
			public void onClick(View v)
			{
				heatBtnAction();
			}
		});
		hmiCmd.SetBtnOnTouchListener(heatBtn, R.drawable.temperature_f);

		// connect button
		connectBtn = (Button) activity.findViewById(R.id.btnConnect);
		hmiCmd.setConnectBtn(connectBtn);
		connectBtn.setBackgroundResource(R.drawable.disconnected);
		connectBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				connectBtnAction();
			}
		});

		// ACTION_DOWN returns true to take the gesture and show the pressed image. ACTION_UP runs
		// the click and falls into the default case, which restores connectBtnImgID and returns
		// false.
		connectBtn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// set background to pressed state on press down
					connectBtn.setBackgroundResource(R.drawable.normal_btn_click);
					return true;
				case MotionEvent.ACTION_UP:
					v.performClick();
				default:
					// default background
					connectBtn.setBackgroundResource(connectBtnImgID);
					return false;
				}
			}
		});

		infoBtn = (Button) activity.findViewById(R.id.btnInfo);
		infoBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		guiCreated = true;
	}

	private void heatBtnAction()
	{
		// "?" means no temperature is known, so nothing is converted or toggled.
		if (heatBtn.getText().toString().compareTo("?") != 0)
		{
			int temp;
			int temperature = Integer.parseInt(heatBtn.getText().toString());
			// A CF value of 0 means Celsius is shown; the branch converts the shown number and
			// stores the other unit.
			if (hmiCmd.getCF() == 0)
			{// change from C to F
				temp = hmiCmd.CtoF(temperature);
				// The background change is posted to the button's queue rather than done in place.
				heatBtn.post(new Runnable()
				{
					public void run()
					{
						heatBtn.setBackgroundResource(R.drawable.temperature_f);
						hmiCmd.SetBtnOnTouchListener(heatBtn, R.drawable.temperature_f);
					}
				});
				hmiCmd.setCF(1);
			}
			else
			{// change from F to C
				temp = hmiCmd.FtoC(temperature);
				heatBtn.post(new Runnable()
				{
					public void run()
					{
						hmiCmd.SetBtnOnTouchListener(heatBtn, R.drawable.temperature_c);
						heatBtn.setBackgroundResource(R.drawable.temperature_c);
					}
				});
				hmiCmd.setCF(0);
			}
			// The converted value replaces the text, so pressing again converts back, for example
			// 25 to its Fahrenheit value and back.
			heatBtn.setText(Integer.toString(temp));
		}
	}

	private void connectBtnAction()
	{
		boolean result;
		// Toggles the connection: connects when disconnected, otherwise disconnects and shows the
		// disconnected image.
		if (hmiCmd.isConnected() == false)
		{
			result = hmiCmd.establishConn();
			if (result == true)
			{ // establish connection successfully
				hmiCmd.synch();
				// Waits on a separate thread so the caller is not blocked while synch runs. It
				// then counts the attempt as good only if both buttons have left their placeholder
				// text, "Day ?" and "?".
				new Thread(new Runnable()
				{
					public void run()
					{// wait 150 * 1ms to synchronize with the device
						// 150 sleeps of 1 ms, so at least about 150 ms pass before the check.
						for (int i = 0; i < 150; i++)
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						// check synchronization state
						if (dayBtn.getText().equals("Day ?") == false
								&& heatBtn.getText().equals("?") == false)
						{
							// force reading status soon after linking
							hmiCmd.readStatus();
							// Set before posting, so a later touch release on the connect button
							// also restores the connected image.
							connectBtnImgID = R.drawable.connected;
							connectBtn.post(new Runnable()
							{
								public void run()
								{
									// display linking success
									// connection is established
									connectBtn.setBackgroundResource(connectBtnImgID);
									connectBtn.setText("Connected");
									heatBtn.setBackgroundResource(R.drawable.temperature_f);
								}
							});

						}
						else
						{ // alert info about failing to connect
							// Failure from the background thread: the connection is closed, and
							// the dialog and button updates are posted to the main looper.
							hmiCmd.Disconnect();
							Handler h = new Handler(activity.getMainLooper());
							h.post(new Runnable()
							{
								public void run()
								{
									ShowFailConnectionDlg();
									SetBtnDisconnectImg();
								}
							});
						}
					}
				}).start();
			}
			else
			{// display linking failure
				// Here establishConn itself returned false, so no thread is started.
				SetBtnDisconnectImg();
				ShowFailConnectionDlg();
			}
		}
		else
		{
			// close connection
			hmiCmd.Disconnect();
			SetBtnDisconnectImg();
		}
	}

	private void ShowFailConnectionDlg()
	{
		// Uses the platform line separator so the message shows on two lines.
		String newLine = System.getProperty("line.separator");
		showAlert("Failed to connect " + newLine + "the lighting system !!");
	}

	private void SetBtnDisconnectImg()
	{
		connectBtnImgID = R.drawable.disconnected;
		connectBtn.setBackgroundResource(connectBtnImgID);
		connectBtn.setText("Disconnected");
		heatBtn.setBackgroundResource(R.drawable.temperature_f);
		// Resets the unit flag to 1 together with the Fahrenheit image, so the next toggle goes
		// from Fahrenheit to Celsius.
		hmiCmd.setCF(1);
	}

	/**
	 * Builds the region dialog; the title is also the key that picks the scenario file when OK is
	 * pressed.
	 */
	private void showAlert(final String title, int dayTime, int eveningTime, int sunnyDays,
			int sunnyCloudyDays, int cloudyDays, int rainingDays)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.sea_config);
		dialog.setTitle(title);
		TextView dayTimeTxt = (TextView) dialog.findViewById(R.id.dayTime);
		dayTimeTxt.setText("Day Time: " + dayTime + " hours");
		TextView eveningTimeTxt = (TextView) dialog.findViewById(R.id.eveningTime);
		eveningTimeTxt.setText("Evening Time: " + eveningTime + " hours");
		TextView sunnyDayTxt = (TextView) dialog.findViewById(R.id.sunnyDay);
		sunnyDayTxt.setText("Sunny Days: " + sunnyDays + "/28 ");
		TextView partlyCloudyTxt = (TextView) dialog.findViewById(R.id.partlyCloudy);
		partlyCloudyTxt.setText("Partly Cloudy: " + sunnyCloudyDays + "/28 ");
		TextView cloudyDayTxt = (TextView) dialog.findViewById(R.id.cloudyDay);
		cloudyDayTxt.setText("Cloudy Days: " + cloudyDays + "/28 ");
		TextView rainingDayTxt = (TextView) dialog.findViewById(R.id.rainingDay);
		rainingDayTxt.setText("Raining Days: " + rainingDays + "/28 ");

		final TextView sunriseTxt = (TextView) dialog.findViewById(R.id.sunriseTime);
		sunriseTxt.setText("SunRise Time: " + sunriseTime + " am");

		Button incBtn = (Button) dialog.findViewById(R.id.incBtn);
		incBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clamped to 0..11, so at 11 a press leaves it at 11 and only refreshes the text.
				if ( sunriseTime < 11 )
					sunriseTime++;
				sunriseTxt.setText("SunRise Time: " + sunriseTime + " am");
			}
		});

		Button decBtn = (Button) dialog.findViewById(R.id.decBtn);
		decBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( sunriseTime > 0 )
					sunriseTime--;
				sunriseTxt.setText("SunRise Time: " + sunriseTime + " am");
			}
		});

		final TextView intensityTxt = (TextView) dialog.findViewById(R.id.lightIntensity);
		// Each dialog starts at 100%, as its bar does.
		intensity = 100;
		intensityTxt.setText("Light Intensity: 100%");
		intensityBar = (SeekBar) dialog.findViewById(R.id.intensityBar);
		intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Stores the bar's progress for the OK handler; the text is refreshed on every
				// change.
				intensity = progress;
				intensityTxt.setText("Light Intensity: " + intensity + "%");
			}
		});
		Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// read corresponding scenario from assets
				String filename = null;
				// The title must match one of these strings exactly. For example, "South China
				// Sea" becomes "South_China_Sea" + Model() + ".csv". Any other title leaves
				// filename null, and the dialog closes without programming anything.
				if (title.compareTo("Caribbean Sea") == 0)
					filename = "Caribbean_Sea" + hmiCmd.Model();
				else if (title.compareTo("Hawaii") == 0)
					filename = "Hawaii" + hmiCmd.Model();
				else if (title.compareTo("Mediteranean Sea") == 0)
					filename = "Mediteranean_Sea" + hmiCmd.Model();
				else if (title.compareTo("Comoros") == 0)
					filename = "Comoros" + hmiCmd.Model();
				else if (title.compareTo("South China Sea") == 0)
					filename = "South_China_Sea" + hmiCmd.Model();
				else if (title.compareTo("Great Barrier Reef") == 0)
					filename = "Great_Barrier_Reef" + hmiCmd.Model();
				if (filename != null)
				{
					try
					{
						InputStream in = activity.getBaseContext().getAssets()
								.open(filename + ".csv");
						// Passes the chosen sunrise hour and intensity with the stream, and the
						// returned table is then sent to the device.
						byte[][] data = hmiCmd.readScenarioCSV2Array(in, sunriseTime, intensity,
								true);
						hmiCmd.ProgramScenarioContent(data);
					}
					catch (IOException e)
					{
						// A missing or unreadable asset is reported, and the dialog still closes.
						e.printStackTrace();
						showAlert("Failed to read the scenario " + filename + ".csv");
					}
				}
				// Dismisses the dialog whether or not the file was read.
				dialog.dismiss();
			}
		});
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows a message with one OK button; it cannot be cancelled any other way. It uses the
	 * activity field, so it works only after InitGUI has run.
	 */
	private void showAlert(final String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setMessage(msg);
		dialog.show();
	}
}
