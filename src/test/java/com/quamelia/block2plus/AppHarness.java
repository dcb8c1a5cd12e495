package com.quamelia.block2plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quamelia.block2plus.cmd.HmiCommunicator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LightingModule;

/** Runs the app from the manifest's launcher activity, against the module stand-in. */
public abstract class AppHarness {
    protected final HmiCommunicator hmiCmd = HmiCommunicator.getInstance();
    protected LightingModule module;

    @Before
    public void pointAtThisMachine() {
        hmiCmd.setIp("127.0.0.1");
        hmiCmd.setModel("_R");
    }

    @After
    public void stopModule() throws Exception {
        if (hmiCmd.isConnected())
            hmiCmd.Disconnect();
        Thread.sleep(100);
        if (module != null)
            module.close();
    }

    protected void startModule(boolean upToDate) throws Exception {
        module = new LightingModule(upToDate);
    }

    /** The launcher activity that the manifest names, started as the launcher starts it. */
    protected static startActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent at runtime, so the test follows whatever the
        // manifest names; the cast in the return fails with ClassCastException unless that
        // activity is a startActivity.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (startActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void setWifiSsid(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** From the start screen's model and Start, on the module's WiFi, to the main screen (Seas tab). */
    protected static MainActivity launchMain() throws Exception {
        return launchMain(R.id.radio_reef);
    }

    protected static MainActivity launchMain(int modelRadio) throws Exception {
        startActivity start = launch();
        start.findViewById(modelRadio).performClick();
        // The SSID is set after the model is picked and before Start is pressed.
        setWifiSsid("hmeb2Test");
        start.findViewById(R.id.startBtn).performClick();
        // Robolectric records the intent instead of starting the activity, so the main screen is
        // built here from that intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        pump(50);
        return main;
    }

    protected void connectMain(MainActivity main) {
        // Linked means the label reads "Connected" within 5 s and the module then gets "rs" within
        // 8 s.
        pumpUntil(() -> "Connected".contentEquals(text(main, R.id.btnConnect)), 5000);
        awaitReceived("rs");
    }

    protected static void selectTab(MainActivity main, int index) {
        main.getActionBar().setSelectedNavigationItem(index);
        pump(20);
    }

    protected static CharSequence text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump(20);
    }

    /** Runs the main looper for a while, as the device's main thread would. */
    protected static void pump(long millis) {
        pumpUntil(() -> false, millis);
    }

    /**
     * Each pass runs all due main-looper work, checks done, then sleeps 5 ms so other threads can
     * move. The do-while makes at least one pass even for 0 ms. Returns true as soon as done
     * holds, and false once the time is up.
     */
    protected static boolean pumpUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits until the module got the command, then returns all it got from the first on. */
    protected List<String> awaitReceived(String command) {
        // The copy keeps later commands out of the returned list, which holds everything since the
        // module's list was last cleared.
        org.junit.Assert.assertTrue(command, pumpUntil(() -> module.received.contains(command), 8000));
        return new ArrayList<>(module.received);
    }

    /** Keeps the test JVM alive where the app ends itself; the exit's status is thrown instead. */
    static final class ExitAsked extends SecurityException {
        final int status;

        ExitAsked(int status) {
            this.status = status;
        }
    }

    static void forbidExit() {
        // Every permission check passes except exit, which throws instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAsked(status);
            }
        });
    }

    /** Presses OK on the latest alert, where the app ends itself, and gives the exit's status. */
    static int exitStatusOnOk() {
        forbidExit();
        Throwable exit = null;
        try {
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            pump(50);
        } catch (Throwable t) {
            exit = t;
        } finally {
            // Cleared in finally, so the next test runs without the exit block even when the click
            // threw.
            System.setSecurityManager(null);
        }
        // The ExitAsked may arrive wrapped in other exceptions, so causes are followed. If none is
        // an ExitAsked, exit ends null and reading status throws NullPointerException, failing the
        // test.
        while (exit != null && !(exit instanceof ExitAsked))
            exit = exit.getCause();
        return ((ExitAsked) exit).status;
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static CharSequence alertMessage() {
        return shadowOf(latestAlert()).getMessage();
    }
}
