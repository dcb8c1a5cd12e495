/*
 * Lets the user rename the lighting system's WiFi access point and set its password. The inflated
 * layout is cached, and onViewCreated empties the three text fields and wires the save button. The
 * click handler validates the input, then sends a fixed series of text commands through the shared
 * HmiCommunicator singleton, pausing half a second after each one. Finally it closes the link and
 * shows a dialog whose dismissal ends the process.
 */
package com.quamelia.block2plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quamelia.block2plus.cmd.HmiCommunicator;

public class SSIDFragment extends Fragment {
    private EditText ssidTxt, passwordTxt, confirmedPasswordTxt;
    private Button saveSSIDBtn;
    private final String testSSID = "";
    private final String pwd = "";
    /**
     * Shared singleton, so the connection checked on save is the same one SpectrumFragment and
     * startActivity get from getInstance.
     */
    private HmiCommunicator hmiCmd = HmiCommunicator.getInstance();
    /**
     * Kept across view recreations: onCreateView inflates it only while it is null, so later calls
     * return the same view tree rather than a fresh one.
     */
    private RelativeLayout main_container = null;
    private LinearLayout contentLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        if(main_container == null)
            main_container = (RelativeLayout)inflater.inflate(R.layout.ssid, container, false);

        return main_container;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        final Activity activity = getActivity();

        // Widgets are found through the activity's view tree, not the fragment's view v. The
        // fields are emptied on every view creation, so earlier entries are discarded even when
        // the cached layout is reused.
        ssidTxt = (EditText)activity.findViewById(R.id.ssidTxt);
        ssidTxt.setText("");

        passwordTxt = (EditText)activity.findViewById(R.id.passwordTxt);
        passwordTxt.setText("");

        confirmedPasswordTxt = (EditText)activity.findViewById(R.id.confirmPasswordTxt);
        confirmedPasswordTxt.setText("");

        saveSSIDBtn = (Button)activity.findViewById(R.id.saveSSIDBtn);
        saveSSIDBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSSIDBtnAction();
                    }
                }
        );

        ContentView cv = new ContentView();
        contentLayout = (LinearLayout)activity.findViewById(R.id.ssidContent);
        cv.SetContent(contentLayout);
        cv.scaleContentView(activity, main_container, true);
    }

    /**
     * Blocks the calling thread for the given time. When reached from the save button, that is the
     * UI thread, so the screen does not respond during each pause. An interrupt is only logged and
     * ends the pause early.
     */
    private void delay(long millis){
        try{
            Thread.sleep(millis);
        }
        catch (InterruptedException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Nothing is sent unless the link is up, the two password fields match exactly, and the
     * password has 8 to 64 characters.
     */
    private void saveSSIDBtnAction(){
        if(!hmiCmd.isConnected())
            showAlert("Not connected to the lighting system.");
        else{
            String password = passwordTxt.getText().toString();
            String confirmedPassword = confirmedPasswordTxt.getText().toString();
            // The typed name always gets the hmeb2 prefix, which is what startActivity looks for
            // in the connected network name; typing 42 gives hmeb242.
            String ssid = "hmeb2" + ssidTxt.getText().toString();
            // compareTo returns 0 only for identical strings, so the match is exact and
            // case-sensitive.
            if(password.compareTo(confirmedPassword) == 0){
                // The bounds count Java chars, not the bytes sent later: a 7-character password is
                // rejected, while 8 and 64 pass.
                if(password.length() < 8 || password.length() > 64){
                    showAlert("The allowable length of 'Password' is between 8 and 64 characters");
                }
                else{
                    // The first command goes out with the flag false and all later ones with true.
                    // The order is fixed: $$$, then ssid, pass, save and reboot.
                    hmiCmd.putCommandMode("$$$".getBytes(), false);
                    delay(500);
                    byte[] nameArray = ssid.getBytes();
                    String cmd = "set ap ssid ";
                    byte[] cmdBytes = cmd.getBytes();

                    // Joins the 12-byte prefix with the name bytes: for hmeb242 the array is 19
                    // bytes reading set ap ssid hmeb242, with no terminator or line ending added
                    // here.
                    byte[] ssidCmd = new byte[cmdBytes.length + nameArray.length];
                    System.arraycopy(cmdBytes, 0, ssidCmd, 0, cmdBytes.length);
                    System.arraycopy(nameArray, 0, ssidCmd, cmdBytes.length, nameArray.length);

                    hmiCmd.putCommandMode(ssidCmd, true);
                    delay(500);
                    cmd = "set ap pass ";
                    cmdBytes = cmd.getBytes();
                    // The password is sent as raw bytes in the platform default charset, so a
                    // non-ASCII character adds more than one byte beyond the length that was
                    // checked.
                    byte[] pwdArray = password.getBytes();
                    byte[] passCmd = new byte[cmdBytes.length + pwdArray.length];

                    System.arraycopy(cmdBytes, 0, passCmd, 0, cmdBytes.length);
                    System.arraycopy(pwdArray, 0, passCmd, cmdBytes.length, pwdArray.length);

                    hmiCmd.putCommandMode(passCmd, true);
                    delay(500);
                    cmd = "save";
                    cmdBytes = cmd.getBytes();
                    hmiCmd.putCommandMode(cmdBytes, true);

                    delay(500);
                    cmd = "reboot";
                    cmdBytes = cmd.getBytes();
                    hmiCmd.putCommandMode(cmdBytes, true);

                    delay(500);
                    // The link is closed only after all five commands and their pauses have run.
                    hmiCmd.Disconnect();

                    // The process ends once the user has read this and closed it.
                    showAlert("Please reconnect to the WiFi Access Point named " + ssid + " in the Settings app. Then retry the 'disconnected' button" +
                            " in the 'Seas' tab.").setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Ends the whole process, so the user must relaunch the app
                                    // after joining the renamed network.
                                    System.exit(0);
                                }
                            }
                    );
                }
            }
            else
                showAlert("'Password' is not identical to 'Confirm Password'");
        }
    }

    /**
     * The dialog is not cancelable, so neither the back key nor an outside tap closes it and only
     * OK dismisses it. Returning the dialog lets the caller attach a dismiss listener after it is
     * shown.
     */
    private AlertDialog showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        ).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setMessage(msg);
        dialog.show();
        return dialog;
    }
}
