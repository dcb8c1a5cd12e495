/*
 * Stand-in for the LED lighting module (a device), not its firmware: a TCP server on
 * 127.0.0.1:2000 that speaks the module's protocol as the app uses it and prints every command it
 * gets. It answers each framed command with one line, takes the WiFly's command mode, and with
 * --outdated reports old firmware and takes the ISP update in its bootloader after cr.
 * Run alone: java stubs/module/standin/LightingModule.java [--outdated]
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LightingModule implements Runnable {
    public static final int PORT = 2000;

    /** Each command as it was printed, as "rh", "wd 1 2 ...", "p 3", "set ap ssid X", "isp a4 2". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Tables that p wrote, by table number (1..56), 16 records of 16 bytes each. */
    public final Map<Integer, byte[]> tables = new ConcurrentHashMap<>();
    public volatile int temperatureF = 77;
    /** 1..28; 10 and 13 would end the app's reply line. */
    public volatile int lunarDay = 5;
    /** BCD sec, min, hour, lunar day as is, BCD date, month, year: set by wr, returned by rr. */
    public volatile byte[] clock = {0x00, 0x30, 0x12, 5, 0x17, 0x12, 0x26};
    public volatile boolean upToDate;
    public volatile String apSsid = "hmeb2", apPass = "";
    /** How many more ISP packets the bootloader answers; then it stays silent, as on a lost link. */
    public volatile int ispAnswers = Integer.MAX_VALUE;
    /** The image that the last firmware update carried. */
    public volatile byte[] image;

    private final ServerSocket server;
    private volatile Socket client;
    private String pendingSsid, pendingPass;
    private int imageFill, lastPacket;

    public LightingModule(boolean upToDate) throws IOException {
        this.upToDate = upToDate;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread t = new Thread(this, "lighting-module");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        new LightingModule(!(args.length > 0 && args[0].equals("--outdated")));
        System.out.println("Lighting module stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        server.close();
        if (client != null)
            client.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                // the link dropped: wait for the next one
            }
        }
    }

    private void log(String cmd) {
        received.add(cmd);
        System.out.println("module got: " + cmd);
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        out.write("*HELLO*\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        boolean bootloader = false;
        while (true) {
            if (bootloader) {
                byte[] packet = new byte[64];
                in.readFully(packet);
                byte[] answer = ispPacket(packet);
                if (ispAnswers-- > 0) {
                    out.write(answer);
                    out.flush();
                }
                continue;
            }
            int b = in.readUnsignedByte();
            if (b == '$') {
                in.readUnsignedByte();
                in.readUnsignedByte();
                log("$$$");
                commandMode(in, out);
                return;
            }
            if (b != 0x01)
                continue;
            int len = in.readUnsignedByte();
            String cmd = String.valueOf((char) in.readUnsignedByte());
            if (!cmd.equals("p") && !cmd.equals("f"))
                cmd += (char) in.readUnsignedByte();
            int para = -1;
            if (cmd.equals("p") || cmd.equals("f") || cmd.equals("rt"))
                para = in.readUnsignedByte();
            byte[] data = new byte[cmd.equals("p") ? 256 : cmd.equals("rt") ? 0 : len];
            in.readFully(data);
            in.readUnsignedByte(); // CR
            StringBuilder text = new StringBuilder(cmd);
            if (para >= 0)
                text.append(' ').append(para);
            for (int i = 0; data.length <= 8 && i < data.length; i++)
                text.append(' ').append(data[i] & 0xff);
            log(text.toString());
            if (cmd.equals("cr") && !upToDate) {
                // restarts into its bootloader, which answers only ISP packets
                bootloader = true;
                lastPacket = -1;
                continue;
            }
            out.write(reply(cmd, para, data));
            out.flush();
        }
    }

    /** One reply line; its bytes stay below 0x80 and are never LF or CR. */
    private byte[] reply(String cmd, int para, byte[] data) {
        if (cmd.equals("wr"))
            clock = data.clone();
        if (cmd.equals("p"))
            tables.put(para, data.clone());
        byte[] body;
        switch (cmd) {
            case "rh": body = new byte[]{(byte) temperatureF}; break;
            case "ru": body = new byte[]{(byte) lunarDay}; break;
            case "rr": body = clock.clone(); break;
            case "rs": body = new byte[16]; body[15] = (byte) (upToDate ? 1 : 0); break;
            case "rt": body = table(2 * para - 1); break;
            case "rd": body = dayProfile(); break;
            default:
                return ("\u0006" + (cmd + "----").substring(0, 5) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        }
        byte[] line = new byte[body.length + 6];
        line[0] = 0x01;
        line[1] = safe(body.length);
        line[2] = (byte) cmd.charAt(0);
        line[3] = (byte) cmd.charAt(1);
        for (int i = 0; i < body.length; i++)
            line[4 + i] = safe(body[i]);
        line[line.length - 2] = '\r';
        line[line.length - 1] = '\n';
        return line;
    }

    private static byte safe(int b) {
        int v = b & 0x7f;
        return (byte) (v == '\n' || v == '\r' ? v + 1 : v);
    }

    private byte[] table(int number) {
        byte[] t = tables.get(number);
        return t == null ? new byte[256] : t;
    }

    /** For each of the 28 days, half the brightest CH1 level in the day's two tables. */
    private byte[] dayProfile() {
        byte[] profile = new byte[28];
        for (int day = 0; day < 28; day++)
            for (int n = 1; n <= 2; n++)
                for (int r = 0; r < 16; r++)
                    profile[day] = (byte) Math.max(profile[day], (table(2 * day + n)[r * 16 + 4] & 0xff) / 2);
        return profile;
    }

    private void commandMode(DataInputStream in, OutputStream out) throws IOException {
        out.write("CMD\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        StringBuilder line = new StringBuilder();
        while (true) {
            int b = in.readUnsignedByte();
            if (b != '\r') {
                line.append((char) b);
                continue;
            }
            String cmd = line.toString();
            line.setLength(0);
            log(cmd);
            if (cmd.equals("reboot"))
                return; // drops the link; the next one starts in normal mode
            if (cmd.startsWith("set ap ssid "))
                pendingSsid = cmd.substring(12);
            else if (cmd.startsWith("set ap pass "))
                pendingPass = cmd.substring(12);
            else if (cmd.equals("save")) {
                apSsid = pendingSsid != null ? pendingSsid : apSsid;
                apPass = pendingPass != null ? pendingPass : apPass;
                System.out.println("module access point: " + apSsid + " / " + apPass);
            }
            out.write("AOK\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private static int int32(byte[] p, int at) {
        return (p[at] & 0xff) | (p[at + 1] & 0xff) << 8 | (p[at + 2] & 0xff) << 16 | (p[at + 3] & 0xff) << 24;
    }

    /** Keeps the image that update packets carry and answers with the sum and the packet number + 1. */
    private byte[] ispPacket(byte[] packet) {
        int cmd = int32(packet, 0);
        int number = int32(packet, 4);
        log(String.format("isp %x %d", cmd, number));
        if (number != lastPacket && cmd == 0xA0) {
            image = new byte[int32(packet, 12)];
            imageFill = 0;
            imageFill = copy(packet, 16);
        } else if (number != lastPacket && cmd == 0x00 && image != null) {
            imageFill = copy(packet, 8);
        }
        lastPacket = number;
        if (image != null && imageFill == image.length && !upToDate) {
            upToDate = true;
            System.out.println("module firmware updated: " + image.length + " bytes, sum " + sum(image));
        }
        int sum = sum(packet);
        byte[] answer = new byte[64];
        answer[0] = (byte) sum;
        answer[1] = (byte) (sum >> 8);
        for (int i = 0; i < 4; i++)
            answer[4 + i] = (byte) ((number + 1) >> (8 * i));
        return answer;
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes)
            sum += b & 0xff;
        return sum;
    }

    private int copy(byte[] packet, int from) {
        int n = Math.min(64 - from, image.length - imageFill);
        System.arraycopy(packet, from, image, imageFill, n);
        return imageFill + n;
    }
}
