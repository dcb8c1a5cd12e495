/*
 * Checks the firmware update that an out-of-date LightingModule triggers once the main screen
 * links up, and the NuMicroISPCommand packets the update is built from. The first test lets the
 * update run to "System Updated!" and compares the stored image with the hmi_led_drv.bin asset.
 * The second cuts the link mid-update, then lets the bootloader answer only its connect command.
 * The last checks each packet's 64-byte little-endian layout and its checksum.
 */
package com.quamelia.block2plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.quamelia.block2plus.cmd.NuMicroISPCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** An out-of-date module gets hmi_led_drv.bin through NuMicro ISP packets. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends AppHarness {

    @Test
    public void outdatedModuleIsUpdatedWithTheAsset() throws Exception {
        startModule(false);
        MainActivity main = launchMain();
        assertTrue(pumpUntil(() -> latestAlert() != null && latestAlert().isShowing()
                && alertMessage().toString().startsWith("System Updated!"), 20000));
        assertEquals("System Updated! Please reset the lighting system.", alertMessage().toString());
        assertFalse(hmiCmd.isConnected());
        assertEquals("Disconnected", text(main, R.id.btnConnect).toString());

        InputStream in = main.getAssets().open("hmi_led_drv.bin");
        byte[] asset = new byte[in.available()];
        in.read(asset);
        assertArrayEquals(asset, module.image);
        assertTrue(module.upToDate);
        // Packets are resent, so only each first occurrence is kept, in order: connect, sync, the
        // first data packet, then continuations numbered 6 to 14 in steps of 2.
        List<String> packets = new ArrayList<>();
        for (String c : module.received)
            if (c.startsWith("isp") && !packets.contains(c))
                packets.add(c);
        assertEquals(List.of("isp ae 1", "isp a4 2", "isp a0 4", "isp 0 6", "isp 0 8", "isp 0 10",
                "isp 0 12", "isp 0 14"), packets);
        // "cr" reaches the module before the ISP connect packet.
        assertTrue(module.received.indexOf("cr") < module.received.indexOf("isp ae 1"));
        ProgressDialog progress = progressDialogs().get(0);
        assertEquals(7, progress.getMax());
        assertFalse(progress.isShowing());
        // Pressing OK on the final alert ends the app with status 0.
        assertEquals(0, exitStatusOnOk());
    }

    private static List<ProgressDialog> progressDialogs() {
        List<ProgressDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                shown.add((ProgressDialog) d);
        return shown;
    }

    @Test
    public void aDroppedLinkOrASilentBootloaderEndsTheUpdate() throws Exception {
        startModule(false);
        MainActivity main = launchMain();
        // Waits until the update is under way: the connect packet sent and its progress dialog
        // shown.
        assertTrue(pumpUntil(() -> module.received.contains("isp ae 1") && progressDialogs().size() == 1, 8000));
        hmiCmd.Disconnect();
        pump(50);
        // Disconnecting mid-update closes the progress dialog.
        assertFalse(progressDialogs().get(0).isShowing());

        // the link comes back as before; the bootloader then answers the connect command only
        module.ispAnswers = 1;
        module.received.clear();
        click(main, R.id.btnConnect);
        connectMain(main);
        // six unanswered packets restart the update, whose connect command then times out
        assertTrue(pumpUntil(() -> progressDialogs().size() == 3
                && !progressDialogs().get(1).isShowing() && !progressDialogs().get(2).isShowing(), 20000));
    }

    private static void assertPacket(NuMicroISPCommand isp, byte[] data, int... args) {
        // Arguments fill the 64-byte packet from the start as little-endian ints, then the data;
        // the remaining bytes stay zero.
        ByteBuffer expected = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (int a : args)
            expected.putInt(a);
        expected.put(data);
        assertArrayEquals(expected.array(), isp.cmdBytes());
        // The checksum is the unsigned sum of all 64 bytes, given as one little-endian int.
        int sum = 0;
        for (byte b : expected.array())
            sum += b & 0xff;
        assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sum).array(),
                isp.chksumBytes());
    }

    @Test
    public void ispPacketsHoldCommandNumberArgumentsDataAndChecksum() {
        NuMicroISPCommand isp = new NuMicroISPCommand();
        // 0xC0 + i gives each data byte a distinct nonzero value, so a shifted or missing byte
        // changes the packet.
        byte[] data = new byte[56];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (0xC0 + i);
        isp.Update_ApRom(6, data, 56);
        // Two ints plus 56 data bytes fill all 64 bytes; the next packet has four ints, so it
        // carries 48.
        assertPacket(isp, data, 0x00, 6);
        byte[] first = java.util.Arrays.copyOf(data, 48);
        isp.Update_ApRom(4, 0x100, 300, first, 48);
        assertPacket(isp, first, 0xA0, 4, 0x100, 300);
        isp.Sync_PackNo(2, 2);
        assertPacket(isp, new byte[0], 0xA4, 2, 2);
        // Commands without data are checked against an empty array, so every byte after their
        // arguments must be zero.
        isp.Connect(1);
        assertPacket(isp, new byte[0], 0xAE, 1);
        isp.Get_DeviceID(3);
        assertPacket(isp, new byte[0], 0xB1, 3);
        isp.Get_FwVer(5);
        assertPacket(isp, new byte[0], 0xA6, 5);
        isp.Run_ApRom(7);
        assertPacket(isp, new byte[0], 0xAB, 7);
        isp.Read_Config(9);
        assertPacket(isp, new byte[0], 0xA2, 9);
        isp.BootloaderReset(11);
        assertPacket(isp, new byte[0], 0xAD, 11);
        isp.ResendPacket(0x1234);
        assertPacket(isp, new byte[0], 0xFF, 0x1234);
    }
}
