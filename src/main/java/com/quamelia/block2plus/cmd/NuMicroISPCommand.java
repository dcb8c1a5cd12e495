/*
 * Builds fixed 64-byte command packets for an ISP bootloader, along with a 4-byte checksum for
 * each. Every public builder puts the command code, the packet number and any extra arguments into
 * an int array and calls GenerateCmdBytes. That method writes each int as four little-endian
 * bytes, appends the optional data bytes and zero-fills the rest of the packet. It then sums the
 * filled bytes into chksumBytes. All results live in shared instance arrays, so callers must read
 * cmdBytes() and chksumBytes() before building the next packet.
 */
package com.quamelia.block2plus.cmd;

import java.util.Arrays;

public class NuMicroISPCommand {
    /**
     * Used as the leading word of follow-on APROM packets, after the first packet has sent
     * CMD_UPDATE_APROM.
     */
    static final int CMD_CONTINUE_UPDATE = 0x0;
    // 從 ASPROM 接收 USB 封包並更新 flash。
    static final int CMD_UPDATE_APROM = 0xA0;
    // 從 ASPROM 接收 USB 封包並更新 Config。
    static final int CMD_UPDATE_CONFIG = 0xA1;
    // 讀取 Config 所有值。
    static final int CMD_READ_CONFIG = 0xA2;
    // Erase 包括 Data Flash 的全部 flash。
    static final int CMD_ERASE_ALL = 0xA3;

    // 同步封包編號。
    static final int CMD_SYNC_PACKNO = 0xA4;
    // 取得韌體版本。
    static final int CMD_GET_FWVER = 0xA6;
    // 執行 APROM 程式。
    static final int CMD_RUN_APROM = 0xAB;
    // 執行 LDROM 程式。
    static final int CMD_RUN_LDROM = 0xAC;
    // 重設裝置。
    static final int CMD_RESET = 0xAD;
    // 到連接 ISP。
    static final int CMD_CONNECT = 0xAE;
    // 取得裝置 ID。
    static final int CMD_GET_DEVICEID = 0xB1;
    // 從 LD ROM 更新 DataFlash。
    static final int CMD_UPDATE_DATAFLASH = 0xC3;
    // 寫入校驗和。
    static final int CMD_WRITE_CHECKSUM = 0xC9;
    // 取得 Flash 模式。
    static final int CMD_GET_FLASHMODE = 0xCA;

    // 重新傳送封包。
    static final int CMD_RESEND_PACKET = 0xFF;

    /**
     * Every packet is 64 bytes, so 4 bytes per argument plus dataLen must fit or the write
     * overruns cmdBytes; two args leave 56 data bytes, four leave 48.
     */
    static final int CMD_LEN = 64;

    /**
     * Scratch space refilled by each Int32ToByte call and copied out at once.
     */
    byte[] buffer = new byte[4];
    byte[] cmdBytes = new byte[CMD_LEN];
    byte[] chksumBytes = new byte[4];
    int cmdChecksum;

    /**
     * Continuation packet with an 8-byte header, so at most 56 data bytes.
     */
    public void Update_ApRom(int packetNumber, byte[] data, int dataLen) {
        int[] args = {
            CMD_CONTINUE_UPDATE, packetNumber
        };

        GenerateCmdBytes(args, args.length, data, dataLen);
    }

    /**
     * First packet of an update with a 16-byte header (code, packet number, address, length), so
     * at most 48 data bytes.
     */
    public void Update_ApRom(int packetNumber, int addr, int len, byte[] data, int dataLen) {
        int[] args = {
            CMD_UPDATE_APROM, packetNumber, addr, len
        };

        GenerateCmdBytes(args, args.length, data, dataLen);
    }

    public void Sync_PackNo(int pn, int rn) {
        int[] args = {
            CMD_SYNC_PACKNO, pn, rn
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void Get_DeviceID(int packetNumber) {
        int[] args = {
            CMD_GET_DEVICEID, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void Get_FwVer(int packetNumber) {
        int[] args = {
            CMD_GET_FWVER, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void Run_ApRom(int packetNumber) {
        int[] args = {
            CMD_RUN_APROM, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void Read_Config(int packetNumber) {
        int[] args = {
            CMD_READ_CONFIG, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void Connect(int packetNumber) {
        int[] args = {
            CMD_CONNECT, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    public void BootloaderReset(int packetNumber) {
        int[] args = {
            CMD_RESET, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }

    /**
     * Returns the internal array itself, which the next builder call overwrites.
     */
    public byte[] cmdBytes() {
        return cmdBytes;
    }

    public byte[] chksumBytes() {
        return chksumBytes;
    }

    private void ClearCmdBytes() {
        Arrays.fill(cmdBytes, (byte)0x0);
    }

    /**
     * Little-endian order, so 0xAE becomes AE 00 00 00.
     */
    private void Int32ToByte(int value) {
        buffer[0] = (byte) value;
        buffer[1] = (byte) (value >> 8);
        buffer[2] = (byte) (value >> 16);
        buffer[3] = (byte) (value >> 24);
    }

    private void ChecksumToBytes() {
        chksumBytes[0] = (byte) cmdChecksum;
        chksumBytes[1] = (byte)(cmdChecksum >> 8);
        chksumBytes[2] = (byte)(cmdChecksum >> 16);
        chksumBytes[3] = (byte)(cmdChecksum >> 24);
    }

    // 計算檢查碼。
    private void CalChecksum(byte[] data, int dataLen) {
        int sum = 0;
        for (int i = 0; i < dataLen; i++) {
            // A byte 0xAE reads as -82 in Java, and adding 256 restores it to 174 so the sum is
            // over unsigned values.
            int value = data[i];
            if (value < 0)
                value += 256;
            sum += value;
        }
        cmdChecksum = sum;

        ChecksumToBytes();
    }

    /**
     * 產生 Command Byte[].
     * @param args command args
     * @param argsLen length of command args
     * @param data data body
     * @param dataLen length of data body
     */
    private void GenerateCmdBytes(int[] args, int argsLen, byte[] data, int dataLen) {
        // Clearing prevents bytes left from a longer earlier packet from staying in the padding.
        ClearCmdBytes();

        int index = 0;
        if (args != null) {
            for (int i = 0; i < argsLen; i++) {
                Int32ToByte(args[i]);
                for (int k = 0; k < 4; k++) {
                    cmdBytes[index] = buffer[k];
                    index++;
                }
            }
        }

        if (data != null) {
            for (int i = 0; i < dataLen; i++) {
                cmdBytes[index] = data[i];
                index++;
            }
        }

        // Only the filled bytes are summed. For Connect(1) the bytes AE 00 00 00 01 00 00 00 give
        // 174 + 1 = 175, so chksumBytes becomes AF 00 00 00.
        CalChecksum(cmdBytes, index);
    }

    public void ResendPacket(int packetNumber) {
        int[] args = {
            CMD_RESEND_PACKET, packetNumber
        };

        GenerateCmdBytes(args, args.length, null, 0);
    }
}
