package com.quamelia.block2plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamelia.block2plus.cmd.HmiCommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.LightingModule;

/** The Seas tab's link to the module and the communicator's requests. */
@RunWith(RobolectricTestRunner.class)
public class SeasTest extends AppHarness {

    private static List<String> names(List<String> commands) {
        List<String> names = new ArrayList<>();
        for (String c : commands)
            names.add(c.split(" ")[0]);
        return names;
    }

    private static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                return true;
        return false;
    }

    @Test
    public void connectsAtFirstShowAndTogglesWithTheButton() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        assertEquals(List.of("ru", "rh", "ci", "wr", "cn", "rs"), names(module.received));
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) % 100;
        assertTrue(module.received.get(3).endsWith(" " + (year / 10 * 16 + year % 10)));
        assertEquals("5", text(main, R.id.btnDay).toString());
        assertEquals("77", text(main, R.id.btnSinkHeat).toString());

        click(main, R.id.btnConnect);
        assertTrue(!hmiCmd.isConnected());
        assertEquals("Disconnected", text(main, R.id.btnConnect).toString());
        assertEquals("Day ?", text(main, R.id.btnDay).toString());
        assertEquals("?", text(main, R.id.btnSinkHeat).toString());

        module.received.clear();
        click(main, R.id.btnConnect);
        connectMain(main);
        assertEquals(List.of("ru", "rh", "ci", "wr", "cn", "rs"), names(module.received));
    }

    @Test
    public void withoutAModuleTheConnectionFails() throws Exception {
        MainActivity main = launchMain();
        assertTrue(alertMessage().toString().startsWith("Failed to connect"));
        assertEquals("Disconnected", text(main, R.id.btnConnect).toString());
        assertTrue(!hmiCmd.isConnected());
    }

    @Test
    public void lunarDayButtonShowsTheModulesDay() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        module.lunarDay = 21;
        click(main, R.id.btnDay);
        assertTrue(pumpUntil(() -> "21".contentEquals(text(main, R.id.btnDay)), 2000));
    }

    @Test
    public void temperatureButtonTogglesFahrenheitAndCelsius() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        click(main, R.id.btnSinkHeat);
        assertEquals("25", text(main, R.id.btnSinkHeat).toString());
        assertEquals(0, hmiCmd.getCF());
        click(main, R.id.btnSinkHeat);
        assertEquals("77", text(main, R.id.btnSinkHeat).toString());
        assertEquals(1, hmiCmd.getCF());

        // the 30 s poll goes out while the main thread is busy
        module.temperatureF = 86;
        module.received.clear();
        Thread.sleep(31000);
        assertEquals(List.of("rh"), module.received);
        assertTrue(pumpUntil(() -> "86".contentEquals(text(main, R.id.btnSinkHeat)), 2000));
    }

    @Test
    public void repliesThatArriveTogetherAreAllRead() throws Exception {
        MainActivity main = launchMain();
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), LightingModule.PORT));
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("*HELLO*\r\n\u0001\u0001ru\u0015\r\n\u0001\u0001rhV\r\n".getBytes());
                    s.getInputStream().read();
                } catch (IOException e) {
                    // the link is closed
                }
            }).start();
            assertTrue(hmiCmd.establishConn());
            assertTrue(pumpUntil(() -> "21".contentEquals(text(main, R.id.btnDay))
                    && "86".contentEquals(text(main, R.id.btnSinkHeat)), 2000));
        }
    }

    @Test
    public void otherRequestsAreSentAndTheirRepliesParsed() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        module.clock = new byte[]{0x00, 0x30, 0x12, 5, 0x17, 0x12, 0x26};
        byte[] table = new byte[256];
        table[0] = 0x18;
        table[4] = 100;
        module.tables.put(3, table);
        module.received.clear();
        ShadowLog.clear();

        hmiCmd.readRealTime();
        hmiCmd.readScenarioTable((byte) 2);
        hmiCmd.readDayProfile();
        hmiCmd.switch2TwinkleNeonMode();
        hmiCmd.ResetMcuChip();
        assertEquals(List.of("rr", "rt 2", "rd", "ct", "cr"), awaitReceived("cr"));
        pump(100);
        assertTrue(logged("HandleReceivedMsg", "Rx: read time 26/12/17(05) 12:30:00"));
        assertTrue(logged("HandleReceivedMsg", "table: 0 24 0 0 0 100 0"));
        assertTrue(logged("HandleReceivedMsg", "Rx: read scenario table"));
        assertTrue(logged("HandleReceivedMsg", "dayProfile: 2 50"));
        assertTrue(logged("HandleReceivedMsg", "read day"));
    }

    @Test
    public void framesCarryTheirLengthAndParameterBytes() throws Exception {
        startModule(true);
        MainActivity main = launchMain();
        connectMain(main);
        ShadowLog.clear();
        hmiCmd.readHeatsinkTemperature();
        hmiCmd.setFastSpeed((byte) 1, (byte) 4);
        hmiCmd.setDutyRatio(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) 200});
        byte[] table = new byte[256];
        table[255] = 0x42;
        hmiCmd.sendTable("p".getBytes(), (byte) 7, table);
        awaitReceived("p 7");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("sendCmd");
        assertEquals("Payload:010072680d", sent.get(0).msg);
        assertEquals("Payload:01016601040d", sent.get(1).msg);
        assertEquals("Payload:0108776401020304050607c80d", sent.get(2).msg);
        String p = ShadowLog.getLogsForTag("sendTable").get(0).msg;
        assertTrue(p.startsWith("Payload:01ff7007") && p.endsWith("420d"));
        assertEquals(8 + 2 * 261, p.length());
        assertArrayEquals(table, module.tables.get(7));
    }

    @Test
    public void bcdConvertsBothWays() {
        assertEquals(0x37, hmiCmd.Dec2BCD(37));
        assertEquals(0x05, hmiCmd.Dec2BCD(5));
        assertEquals(45, hmiCmd.BCD2Dec(0x45));
        assertEquals(59, hmiCmd.BCD2Dec(hmiCmd.Dec2BCD(59)));
    }

    @Test
    public void replyParserSkipsTheGreetingAndReadsMarkers() throws Exception {
        Class<?> task = Class.forName(HmiCommunicator.class.getName() + "$ReadTask");
        Constructor<?> make = task.getDeclaredConstructor(HmiCommunicator.class);
        make.setAccessible(true);
        Object reader = make.newInstance(hmiCmd);
        Method handle = task.getDeclaredMethod("HandleReceivedMsg", char[].class, int.class);
        handle.setAccessible(true);
        String[] lines = {"*HELLO*\u0006ci---", "\u0001\u0000r", "\u0001\u0001rh",
                "\u0015\u0000E---", "\u0015"};
        for (String line : lines) {
            ShadowLog.clear();
            handle.invoke(reader, line.toCharArray(), line.length());
            List<String> logs = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HandleReceivedMsg"))
                logs.add(item.msg);
            switch (line.charAt(0)) {
                case '*': assertEquals(List.of("Hello", "ACK"), logs); break;
                case 1: assertEquals(line.length() == 3 ? "Incomplete" : "Other Cmds", logs.get(1)); break;
                default: assertEquals(line.length() > 1 ? "NAK: errorFlag:E" : "NAK", logs.get(0));
            }
        }
    }
}
