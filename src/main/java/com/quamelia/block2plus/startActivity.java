/*
 * Entry screen that records the chosen light model in the shared communicator and opens
 * MainActivity only when the current WiFi network name contains hmeb2. Otherwise a dialog offers
 * to turn WiFi on and open the system WiFi settings.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.quamelia.block2plus.cmd.HmiCommunicator;

public class startActivity extends Activity {
    private WifiManager mWifiManager;
    private RadioButton curRadioBtn;
    /**
     * Matched anywhere in the network name, so the quotes Android places around SSIDs and the
     * suffix SSIDFragment appends still pass.
     */
    private static final String wifi_SSID = "hmeb2";
    private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        mWifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // Tracks the checked button by hand, starting at the reef button that onRadioButtonClicked
        // will uncheck first.
        curRadioBtn = (RadioButton)findViewById(R.id.radio_reef);
    }

    private boolean CheckConnectedWifiSSID(){

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();

        // A null SSID counts as not connected.
        return (ssid != null && ssid.contains(wifi_SSID));
    }

    public void sendMessage(View view){
        if(!CheckConnectedWifiSSID())
            ShowWifiAlertDlg();
        else{            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    private void ShowWifiAlertDlg(){

        AlertDialog alertDialog =
                getWifiDlg("Wifi Settings", "Please connect to the WiFi Access Point named hmeb2* in WiFi Settings!!!");

        alertDialog.show();
    }

    private AlertDialog getWifiDlg(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // WiFi is switched on before the settings screen opens; the Cancel button only
                // dismisses the dialog.
                mWifiManager.setWifiEnabled(true);
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    public void onRadioButtonClicked(View view){
        // Unchecks the previous choice before checking the new one, so at most one of these
        // buttons is checked at a time.
        curRadioBtn.setChecked(false);
        curRadioBtn = (RadioButton)view;
        curRadioBtn.setChecked(true);

        // Each button sets the model code that SpectrumFragment reads: reef _R, coral _C, aquatic
        // _A, fish _F. Any other ID leaves the model unchanged.
        switch (view.getId()){
            case R.id.radio_reef:
                hmiCmd.setModel("_R");
                break;
            case R.id.radio_coral:
                hmiCmd.setModel("_C");
                break;
            case R.id.radio_aquatic:
                hmiCmd.setModel("_A");
                break;
            case R.id.radio_fish:
                hmiCmd.setModel("_F");
                break;
        }
    }
}
