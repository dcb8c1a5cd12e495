/*
 * Keeps one shared TCP link to a lighting system's network module and speaks two formats over it:
 * framed commands (SOH, a data-length byte, an ASCII command, an optional parameter byte, data,
 * CR) answered by text lines, and fixed 64-byte packets while firmware is being updated.
 * establishConn opens the socket and starts a read thread and a 30-second temperature poll. Each
 * framed send then waits in delay() until the read thread sets canSend on a received line, so
 * sends and replies alternate. Parsed replies reach the buttons passed in through the setters by
 * posting to the main looper. A status reply whose version byte differs from FW_VER switches the
 * read thread to 64-byte packets and drives a Timer through a connect phase and an update phase,
 * each queued packet sent again until its reply matches or time runs out.
 */
package com.quamelia.block2plus.cmd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quamelia.block2plus.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class HmiCommunicator
{

    /**
     * SOH starts each framed command and CR ends it; ACK and NAK are reply codes in
     * HandleReceivedMsg, each skipped together with the five characters after it.
     */
    private final byte SOH = (byte)0x01;
    private final byte ACK = (byte)0x06;
    private final byte NAK = (byte)0x15;
    private final byte CR = (byte)0x0d;

    /**
     * Created eagerly and shared. setAppContext and the three button setters must run before a
     * connection, because reply handling and Disconnect post to appContext's main looper and write
     * to those buttons.
     */
    public static HmiCommunicator instance = new HmiCommunicator();
    private static final String TAG = "HmiCommunicator";
    private HmiCommunicator()
    {
    }

    private Button lunarDayBtn;
    private Button thermoBtn;
    private Button connectBtn;

    private Context appContext;

    /**
     * Read by establishConn; setIp replaces it, and the change takes effect on the next connect.
     */
    private String SERVERIP = "192.168.98.98";
    public static final int SERVERPORT = 2000;

    private Socket wiflySocket;

    private String Hostname     = "wifly";
    /**
     * Null until establishConn succeeds and again after Disconnect; sendCmd and writeToWifly drop
     * the frame while outputStream is null.
     */
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;

    /**
     * Set by establishConn and cleared first by Disconnect; the read thread loops only while it is
     * true.
     */
    private boolean isConnected = false;

    /**
     * Last weekday value received in an ru reply, echoed in the weekday slot of writeRealTime's
     * frame; it stays 1 until such a reply arrives.
     */
    private int lunarDay = 0x01;
    /**
     * Stored by setModel and returned by Model; nothing else in this class reads it.
     */
    private String model = "_R";

    private ReadTask readThreadTask;


    public void setAppContext(Context context)
    {
        this.appContext = context;
    }

    public static HmiCommunicator getInstance()
    {
        return instance;
    }

    public boolean isConnected(){
        return this.isConnected;
    }

    /**
     * The lunar-day read goes first. Each later send waits in delay() for a received line, which
     * gives the ru reply time to set lunarDay before writeRealTime copies it into its frame.
     */
    public void synch()
    {
        readLunarDay();
        readHeatsinkTemperature();

        switch2InteractiveMode();
        writeRealTime();
        switch2NormalMode();
    }

    /**
     * Read by the rh handler, which converts the device value with FtoC only when CF is 0;
     * Disconnect puts it back to 1.
     */
    static int CF = 1; /*F=1, C=0*/
    public void setCF(int cf)
    {
        CF = cf;
    }

    public int getCF()
    {
        return CF;
    }

    /**
     * Shared by the read thread and every framed sender: HandleReceivedMsg sets it to 1 on each
     * received line and delay() clears it after each wait, so one line releases one send.
     */
    static int canSend = 0;
    /**
     * Polls canSend every 5 ms and gives up after 200 sleeps, so a send with no fresh line goes
     * out anyway after at least about one second. canSend is cleared either way; of two sends
     * after a single line, the first goes out at once and the second waits the full time.
     */
    private void delay()
    {
        int cnt = 0;
        for (; ; )
        {
            if (canSend != 0)
            {
                break;
            }
            else
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                cnt++;
                if (cnt > 200)
                {
                    break;
                }
            }
        }
        canSend = 0;
    }
    /**
     * Builds SOH, a length byte counting only the data, the command bytes, the data and CR, waits
     * in delay(), then writes it. readLunarDay gives 01 00 72 75 0d, five bytes, because null data
     * counts as zero bytes. The length byte is cast from int, so 128 data bytes give 0x80 and more
     * than 255 wrap around.
     */
    public void sendCmd(byte[] b, byte[] d)
    {
        if (outputStream != null)
        {

            int CMD_LEN = b.length;
            int DATA_LEN = 0;
            if (d == null)
            {

            }
            else
            {
                DATA_LEN = d.length;
            }


            // Length = SOH + byte_number + CMD +DATA+CR

            int totalLength = CMD_LEN + DATA_LEN + 1 + 1 + 1;
            byte[] payload = new byte[totalLength];

            payload[0] = SOH;
            payload[1] = (byte) DATA_LEN;
            int n = 2;
            for (int i = 0; i < CMD_LEN; i++)
            {
                payload[n] = b[i];
                n++;
            }
            for (int i = 0; i < DATA_LEN; i++)
            {
                payload[n] = d[i];
                n++;
            }
            // n has reached totalLength - 1 here, so CR takes the last slot.
            payload[n] = CR;

            Log.d("sendCmd", "Payload:" + bytesToHexStr(payload));

            delay();
            writeToWifly(totalLength, payload);
        }
    }

    /**
     * Writes and flushes one whole frame; an IOException is only printed, and the caller gets no
     * sign of it.
     */
    private void writeToWifly(int totalLength, byte[] payload)
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.write(payload, 0, totalLength);
                outputStream.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same frame as the two-argument form, with one parameter byte between command and data; the
     * length byte still counts the data alone. setFastSpeed(day, speed) gives 01 01 66 day speed
     * 0d, and readScenarioTable(day) gives 01 00 72 74 day 0d.
     */
    public void sendCmd(byte[] b, byte para, byte[] d)
    {
        if (outputStream != null)
        {

            int CMD_LEN = b.length;

            int DATA_LEN = 0;
            if (d == null)
            {

            }
            else
            {
                DATA_LEN = d.length;
            }

            // Length = SOH + byte_number + CMD+Para +DATA+CR

            int totalLength = CMD_LEN + DATA_LEN + 1 + 1 + 1 + 1;
            byte[] payload = new byte[totalLength];

            payload[0] = SOH;
            payload[1] = (byte) DATA_LEN;
            int n = 2;
            for (int i = 0; i < CMD_LEN; i++)
            {
                payload[n] = b[i];
                n++;
            }
            payload[n] = para;
            n++;

            for (int i = 0; i < DATA_LEN; i++)
            {
                payload[n] = d[i];
                n++;
            }
            payload[n] = CR;

            Log.d("sendCmd", "Payload:" + bytesToHexStr(payload));

            delay();
            writeToWifly(totalLength, payload);
        }
    }

    /**
     * %02x on a byte prints the unsigned value, so 0xf0 appears as f0 rather than a negative
     * number.
     */
    private String bytesToHexStr(byte[] in)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : in)
        {
            builder.append(String.format(Locale.ENGLISH,"%02x", b));
        }
        return builder.toString();
    }

    /**
     * The flag is cleared first so the read loop stops, and the streams are nulled so sendCmd
     * becomes a no-op. A firmware update's timer and dialog end too. The button reset is posted
     * because this runs on the read or Timer thread too. Closing the socket makes a pending
     * readLine in the read thread throw.
     */
    public void Disconnect()
    {
        isConnected = false;

        inputStream = null;
        outputStream = null;

        readThreadTask = null;
        stopTimerTask();
        // A running firmware update ends with the link.
        stopTimer();
        isUpdatingFw = false;
        if (fwUpdatingProgressDlg != null)
            fwUpdatingProgressDlg.dismiss();

        Handler mainHandler = new Handler(this.appContext.getMainLooper());
        Runnable Task = new Runnable()
        {
            @Override
            public void run()
            {
                thermoBtn.setText("?");
                lunarDayBtn.setText("Day ?");
                thermoBtn.setBackgroundResource(R.drawable.temperature_f);
                // CF returns to Fahrenheit together with the thermometer image, so the next rh
                // reply is shown unconverted.
                CF = 1;

                connectBtn.setBackgroundResource(R.drawable.disconnected);
                connectBtn.setText("Disconnected");
            }
        };
        mainHandler.post(Task);
        Log.e("Disconnect", "Disconnect!!!");

        try
        {
            // A read blocked in the read thread then fails, and its catch calls Disconnect a
            // second time, which repeats these steps on state that is already cleared.
            wiflySocket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resolves SERVERIP, connects with a 1500 ms timeout and wraps both socket streams. Any
     * failure returns false with isConnected false and nothing started. On success the read thread
     * and the temperature timer start, the first poll coming 30 seconds later.
     */
    public boolean establishConn()
    {
        boolean flag = false;
        try
        {
            InetAddress serverAddr = InetAddress.getByName(SERVERIP);
            wiflySocket = new Socket();
            wiflySocket.connect(new InetSocketAddress(serverAddr, SERVERPORT), 1500);
            flag = true;
            Log.i("TCP Client", "C: Connecting...");
            try
            {
                outputStream = new BufferedOutputStream(wiflySocket.getOutputStream());
                inputStream = new BufferedInputStream(wiflySocket.getInputStream());
            }
            catch (UnknownHostException e)
            {
                Log.w(TAG, "Don't know about host " + Hostname);
            }
            catch (Exception e)
            {
                Log.w(TAG, "S: Error", e);
                // A failure while taking the streams closes the new socket, so it does not stay
                // open while isConnected is false.
                wiflySocket.close();
                flag = false;
            }

        }
        catch (Exception e)
        {
            Log.w(TAG, "C: Error", e);
            flag = false;
        }
        isConnected = flag;

        if (isConnected)
        {
            // The new link's greeting releases the first send, not a line left from the last link.
            canSend = 0;
            readThreadTask = new ReadTask();
            new Thread(readThreadTask).start();
            startReadHeatTimer();
        }

        return flag;
    }

    /**
     * Runs on its own thread for one connection. In line mode it parses each text line; while
     * isUpdatingFw is set it instead waits for at least 64 available bytes and hands them to
     * CmdRsp as one packet reply. An exception ends the loop and calls Disconnect.
     */
    private class ReadTask implements Runnable
    {
        /**
         * Reused for every 64-byte reply; each read overwrites it before CmdRsp compares it.
         */
        private byte[] buffer = new byte[TOTAL_LENGTH_FOR_CMD];

        @Override
        public void run()
        {
            try
            {
                // readLine ends at '\n', '\r' or "\r\n", so a data byte equal to 0x0a or 0x0d
                // inside a reply also ends the line. Bytes are decoded with the platform charset,
                // UTF-8 on Android, so only values below 0x80 reach the parser unchanged. One
                // reader serves the whole link, so lines it has read ahead are not lost.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (isConnected)
                {
                    // While updating, the line reader is bypassed and inputStream is polled
                    // directly; that branch does not block, so the loop keeps spinning until 64
                    // bytes are available.
                    if (isUpdatingFw == false)
                    {
                        // Blocks until a line ends or the stream closes; at end of stream it
                        // returns null, which is skipped, and the loop goes on until isConnected
                        // is cleared.
                        String data = reader.readLine();

                        char[] msg = data == null ? null : data.toCharArray();

                        if (msg != null)
                        {
                            HandleReceivedMsg(msg, msg.length);
                        }
                    }
                    else
                    {
                        if (inputStream.available() >= TOTAL_LENGTH_FOR_CMD)
                        {
                            inputStream.read(buffer);
                            CmdRsp(buffer, TOTAL_LENGTH_FOR_CMD);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.i(TAG, "ReadTask: IOException");
                Disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Disconnect();
                Log.i(TAG, "ReadTask: Exception");
            }
            finally
            {
                Log.i(TAG, "ReadTask: Finished");
            }
        }

        /**
         * Accepts a reply for a queue head when its first two bytes equal the first two checksum
         * bytes saved by AddCmdToQueue, its byte 4 is one more than the command's byte 4 and its
         * byte 5 is equal. For example a command with 0x04 at byte 4 matches a reply with 0x05
         * there. Only a match removes both heads, counts actualSentPacks, releases the next send
         * and clears the timeout count; otherwise nothing changes and the head is sent again
         * later.
         */
        private void handleCmdRsp(byte[] buffer, Queue<byte[]> cmdList, Queue<byte[]> chksumList)
        {
            // The copies pad to full length, so indexes 0 to 5 exist; the checksum copy pads the
            // four saved bytes with zeros.
            byte[] cmdData = Arrays.copyOf(cmdList.peek(), TOTAL_LENGTH_FOR_CMD);
            byte[] chkSum = Arrays.copyOf(chksumList.peek(), 64);
            if (buffer[0] == chkSum[0] && buffer[1] == chkSum[1]
            && (buffer[4] - 1) == cmdData[4] && buffer[5] == cmdData[5])
            {
                cmdList.remove();
                chksumList.remove();

                actualSentPacks++;
                shouldSend = true;
                fwUpdatingTimeoutCnt = 0;
            }
        }

        /**
         * The connect queue holds its one entry until the reply arrives, and meanwhile the update
         * queue is already filled, so a reply is compared against both heads.
         */
        private void CmdRsp(byte[] msg, int len)
        {
            // The Timer thread's ticks hold the same lock while they look at the queues.
            synchronized (HmiCommunicator.this)
            {
                if (checkConnectCmdList.size() > 0)
                {
                    handleCmdRsp(msg, checkConnectCmdList, checkConnectCmdChksumList);
                }

                if (updateFwCmdList.size() > 0)
                {
                    handleCmdRsp(msg, updateFwCmdList, updateFwCmdChksumList);
                }
            }
        }
        /**
         * Parses one line received from the module and handles the responses it contains.
         */
        private void HandleReceivedMsg(char[] buffer, int msgLen)
        {
            String msg;

            int i = 0;
            /** Skip a seven-character greeting framed by '*' */
            if (msgLen > 6 && buffer[0] == '*' && buffer[6] == '*')
            {
                Log.i("HandleReceivedMsg", "Hello");
                i = 7;
            }

            // Any line, even one with no recognized reply, releases the next waiting send through
            // delay().
            canSend = 1;

            // A recognized reply moves i to its last character, so the loop's i++ lands on
            // whatever follows; unrecognized characters are skipped one by one.
            for (; i < msgLen; i++)
            {
                switch (buffer[i])
                {
                    case SOH:
                        msg = "SOH";
                        Log.d("HandleReceivedMsg", msg);

                        // The break leaves only the switch, so scanning goes on with the next
                        // character.
                        if (i + 3 >= msgLen)
                        {
                            Log.d("HandleReceivedMsg", "Incomplete");
                            break;
                        }

                        // After SOH, i+1 holds the length byte, i+2 and i+3 the command letters
                        // and i+4 the first data character. The rh reply carries one temperature
                        // character: 77 is shown as 77 with CF 1, or as FtoC(77) = 25 with CF 0.
                        if (buffer[i + 2] == 'r' && buffer[i + 3] == 'h' && i + 4 < msgLen)
                        {
                            int temp = buffer[i + 4];

                            int temperature = temp;
                            if (CF == 0)
                            {
                                temperature = FtoC(temperature);
                            }
                            final int heatTemp = temperature;
                            Handler mainHandler = new Handler(appContext.getMainLooper());

                            Runnable Task = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    thermoBtn.setText(Integer.toString(heatTemp));
                                }
                            };
                            mainHandler.post(Task);

                            msg = String.format(Locale.ENGLISH,"Rx: read temp:%d ->canSend=1", temp);
                            Log.d("HandleReceivedMsg", msg);

                            i = i + 4;
                        }
                        else if (buffer[i + 2] == 'r' && buffer[i + 3] == 'u' && i + 4 < msgLen)
                        {
                            // The day is stored before posting, so a later writeRealTime sends it
                            // back.
                            final int day = buffer[i + 4];
                            lunarDay = day;

                            Handler mainHandler = new Handler(appContext.getMainLooper());

                            Runnable Task = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    lunarDayBtn.setText(Integer.toString(day));
                                }
                            };
                            mainHandler.post(Task);
                            msg = String.format(Locale.ENGLISH,"Rx: read lunar day:%02d ->canSend=1", day);
                            Log.d("HandleReceivedMsg", msg);

                            i = i + 4;
                        }
                        else if (buffer[i + 2] == 'r' && buffer[i + 3] == 'r' && i + 10 < msgLen)
                        {
                            // Seven BCD characters in the order writeRealTime sends them: second,
                            // minute, hour, weekday, date, month, two-digit year. They are only
                            // logged.
                            int sec = BCD2Dec(buffer[i + 4]);
                            int min = BCD2Dec(buffer[i + 5]);
                            int hour = BCD2Dec(buffer[i + 6]);

                            int day = BCD2Dec(buffer[i + 7]);

                            int date = BCD2Dec(buffer[i + 8]);
                            int month = BCD2Dec(buffer[i + 9]);
                            int year = BCD2Dec(buffer[i + 10]);

                            msg = String.format(Locale.ENGLISH,"Rx: read time %02d/%02d/%02d(%02d) %02d:%02d:%02d ->canSend=1", year, month, date, day, hour, min, sec);
                            Log.d("HandleReceivedMsg", msg);

                            i = i + 10;
                        }
                        else if (buffer[i + 2] == 'r' && buffer[i + 3] == 't' && i + 259 < msgLen)
                        {
                            // The 256 data characters at i+4 through i+259 are logged as 16 rows;
                            // j runs 3, 19, ... 243, so j / 16 numbers the rows 0 to 15 and i + j
                            // + 1 is the first character of each row.
                            for (int j = 3; j < 3 + 256; j = j + 16)
                            {
                                msg = String.format(Locale.ENGLISH,"table: %d %d %d %d %d %d %d %d %d %d %d %d %d %d %d %d %d ", j / 16, (int) buffer[i + j + 1], (int) buffer[i + j + 2], (int) buffer[i + j + 3], (int) buffer[i + j + 4], (int) buffer[i + j + 5], (int) buffer[i + j + 6], (int) buffer[i + j + 7], (int) buffer[i + j + 8], (int) buffer[i + j + 9], (int) buffer[i + j + 10], (int) buffer[i + j + 11], (int) buffer[i + j + 12], (int) buffer[i + j + 13], (int) buffer[i + j + 14], (int) buffer[i + j + 15], (int) buffer[i + j + 16]);
                                Log.d("HandleReceivedMsg", msg);
                            }

                            msg = String.format(Locale.ENGLISH,"Rx: read scenario table ->canSend=1");
                            Log.d("HandleReceivedMsg", msg);

                            i = i + 3 + 256;
                        }
                        else if (buffer[i + 2] == 'r' && buffer[i + 3] == 'd' && i + 31 < msgLen)
                        {
                            // Logs the 28 data characters at i+4 through i+31 with indexes 1 to
                            // 28.
                            for (int j = 3; j < 3 + 28; j++)
                            {
                                msg = String.format(Locale.ENGLISH,"dayProfile: %d %d", j - 2, (int) buffer[i + j + 1]);
                                Log.d("HandleReceivedMsg", msg);

                            }
                            msg = String.format(Locale.ENGLISH,"read day->canSend=1");
                            Log.d("HandleReceivedMsg", msg);

                            i = i + 3 + 28;
                        }
                        else if (buffer[i + 2] == 'r' && buffer[i + 3] == 's' && i + 19 < msgLen)
                        {
                            // The status reply's character at i+19 is compared with FW_VER. A
                            // mismatch starts the update here on the read thread; isUpdatingFw is
                            // set at once, so after the rest of this line is scanned the next loop
                            // pass reads 64-byte packets instead of lines.
                            if (buffer[i + 19] != FW_VER) {
                                msg = String.format(Locale.ENGLISH, "Need Update");
                                Log.d("HandleReceivedMsg", msg);

                                startFwUpdating(true);
                            } else {
                                msg = String.format(Locale.ENGLISH, "FW is up to date");
                                Log.d("HandleReceivedMsg", msg);
                            }
                            // i + 3 + 16 is i + 19, the version character itself.
                            i = i + 3 + 16;
                        }
                        else
                        {
                            Log.d("HandleReceivedMsg", "Other Cmds");
                        }
                        break;

                    case ACK:
                        Log.d("HandleReceivedMsg", "ACK");
                        // If fewer than five characters follow, the skip simply ends the loop.
                        i = i + 5;
                        break;

                    case NAK:
                        // The character two after NAK is logged as its error flag when present;
                        // the same span is skipped as for ACK.
                        if (i + 2 < msgLen)
                        {
                            Log.d("HandleReceivedMsg", "NAK: errorFlag:"+ buffer[i + 2]);
                        }
                        else
                        {
                            Log.d("HandleReceivedMsg", "NAK");
                        }
                        i = i + 5;
                        break;

                    default:
                        Log.d("HandleReceivedMsg", "data");
                        break;
                }
            }
        }
    }

    public void setIp(String ip)
    {
        SERVERIP = ip;
    }

    /**
     * The mode switches are two-letter framed commands without data; each goes through sendCmd and
     * so waits its turn in delay().
     */
    public void switch2InteractiveMode()
    {
        sendCmd("ci".getBytes(), null);
    }

    public void switch2NormalMode()
    {
        sendCmd("cn".getBytes(), null);
    }

    public void switch2FastMode()
    {
        sendCmd("cf".getBytes(), null);
    }
    public void switch2TwinkleNeonMode(){
        sendCmd("ct".getBytes(), null);
    }

    public void switch2DemoMode()
    {
        sendCmd("cd".getBytes(), null);
    }

    public void ResetMcuChip()
    {
        sendCmd("cr".getBytes(), null);
    }

    public void setFastSpeed(byte day, byte speed)
    {
        byte[] d = new byte[1];
        d[0] = speed;
        sendCmd("f".getBytes(), day, d);
    }

    /**
     * The array is sent as data, so its length becomes the frame's length byte.
     */
    public void setDutyRatio(byte[] duty)
    {
        sendCmd("wd".getBytes(), duty);
    }

    /**
     * The four parameters form the data of a ww frame: 01 04 77 77, mode, count, delay,
     * brightness, 0d.
     */
    public void setNeonTwinkleParams(byte mode, byte count,byte delay,byte brightness){
        byte[] data = new byte[4];
        data[0] = mode;
        data[1] = count;
        data[2] = delay;
        data[3] = brightness;
        Log.d("setNeonTwinkleParams", "write");

        sendCmd("ww".getBytes(), data);
    }

    public void setDayBtn(Button btn)
    {
       this.lunarDayBtn = btn;
    }

    public void setThermoBtn(Button btn)
    {
        this.thermoBtn = btn;
    }

    public void setConnectBtn(Button btn)
    {
        this.connectBtn = btn;
    }

    /**
     * Every field except the weekday slot is BCD. Calendar.MONTH is zero-based, hence the +1. For
     * example, minute 37 is sent as 0x37, and the year as its last two digits.
     */
    public void writeRealTime()
    {
        Calendar calendar = Calendar.getInstance();

        int year = Dec2BCD(calendar.get(Calendar.YEAR) % 100);
        int month = Dec2BCD(calendar.get(Calendar.MONTH) + 1);
        int mday = Dec2BCD(calendar.get(Calendar.DAY_OF_MONTH));

        // The weekday slot carries lunarDay as received, without BCD conversion.
        int day = lunarDay;

        int hour = Dec2BCD(calendar.get(Calendar.HOUR_OF_DAY));
        int minute = Dec2BCD(calendar.get(Calendar.MINUTE));
        int second = Dec2BCD(calendar.get(Calendar.SECOND));

        Log.i("WriteRealTime", "Lunar Day:" + day + ", Year:" + year + ", Month:" + month + ", date: " + mday + ", hour:" + hour + ", minute:" + minute + ", second:" + second);

        // The frame is 01 07 77 72, these seven bytes and 0d, twelve bytes in all.
        byte[] tm = new byte[7];
        tm[0] = (byte) second;
        tm[1] = (byte) minute;
        tm[2] = (byte) hour;

        tm[3] = (byte) day;
        tm[4] = (byte) mday;
        tm[5] = (byte) month;
        tm[6] = (byte) year;

        sendCmd("wr".getBytes(), tm);
    }

    public void readRealTime()
    {
        sendCmd("rr".getBytes(), null);
    }

    public void readLunarDay()
    {
        sendCmd("ru".getBytes(), null);
    }

    /**
     * Skipped while updating, so the 30-second poll does not put a framed command into the 64-byte
     * packet stream.
     */
    public void readHeatsinkTemperature()
    {
        if (isUpdatingFw == false)
        {
            sendCmd("rh".getBytes(), null);
        }
    }

    public void readScenarioTable(byte day)
    {
        sendCmd("rt".getBytes(), day, null);
    }

    public void readDayProfile()
    {
        sendCmd("rd".getBytes(), null);
    }

    /**
     * Its rs reply is where the firmware version is checked and an update may start.
     */
    public void readStatus() {
        sendCmd("rs".getBytes(), null);
    }

    /**
     * Sends 128 data bytes, all zero except the first, 0xf0; with lA and the framing the frame is
     * 133 bytes and its length byte wraps to 0x80.
     */
    public void LoginScenarioTable()
    {
        byte[] table = new byte[16 * 8];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = 0;
        }
        table[0] = (byte) 0xf0;
        sendCmd("lA".getBytes(), table);
    }

    /**
     * Does nothing without an open stream. Otherwise an AsyncTask shows a progress dialog on the
     * main thread, then in the background switches to interactive mode, sends lA, sends the rows
     * in 256-byte blocks and switches back to normal mode. Every one of those sends waits in
     * delay(), and the background thread takes those waits.
     */
    public void ProgramScenarioContent(final byte[][] data)
    {
        if (outputStream != null)
        {
            class ProgramOperation extends AsyncTask<Void, byte[], Boolean>
            {

                private static final String TAG = "ProgramOperation";
                private ProgressDialog progressDialog;
                private Context mContext;

                public ProgramOperation(Context context)
                {
                    mContext = context;
                }

                @Override
                protected Boolean doInBackground(Void... arg0)
                {
                    Log.d(TAG, "DoInBackground");

                    switch2InteractiveMode();
                    LoginScenarioTable();

                    byte[] t = new byte[16 * 16];
                    int cnt = 0;

                    // Each 12-byte row becomes 16 bytes: columns 1 to 3 as BCD, a zero, columns 4
                    // to 11 unchanged and four zeros; column 0 is dropped. Sixteen rows fill one
                    // block, sent as p with the block number i / 16 counted from 1, so 896 rows
                    // give blocks 1 to 56; rows after the last full block are not sent.
                    for (int i = 1; i <= data.length; i++)
                    {
                        byte[] temp = data[i - 1];

                        // A value of 45 becomes 0x45.
                        t[cnt++] = (byte) Dec2BCD(temp[1]);
                        t[cnt++] = (byte) Dec2BCD(temp[2]);
                        t[cnt++] = (byte) Dec2BCD(temp[3]);
                        t[cnt++] = (byte) 0x00;

                        t[cnt++] = (temp[4]);
                        t[cnt++] = (temp[5]);
                        t[cnt++] = (temp[6]);
                        t[cnt++] = (temp[7]);
                        t[cnt++] = (temp[8]);
                        t[cnt++] = (temp[9]);
                        t[cnt++] = (temp[10]);
                        t[cnt++] = (temp[11]);

                        t[cnt++] = (byte) 0;
                        t[cnt++] = (byte) 0;
                        t[cnt++] = (byte) 0;
                        t[cnt++] = (byte) 0;

                        if (i % 16 == 0)
                        {
                            sendTable("p".getBytes(), (byte) (i / 16), t);
                            Arrays.fill(t, (byte) 0);
                            cnt = 0;
                            // One step per block matches the maximum of data.length / 16 set in
                            // onPreExecute.
                            progressDialog.incrementProgressBy(1);
                        }
                    }

                    switch2NormalMode();
                    Log.i(TAG, "Done");
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();

                    }
                }

                @Override
                protected void onPreExecute()
                {
                    // onPreExecute runs on the main thread before doInBackground, so the dialog
                    // exists by the time the loop advances it.
                    if (progressDialog == null)
                    {
                        progressDialog = new ProgressDialog(mContext);
                        progressDialog.setMessage("Sending, please wait...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                        int max = data.length / 16;
                        progressDialog.setMax(max);
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                    }
                }
            }
            ProgramOperation programExe = new ProgramOperation(appContext);
            programExe.execute();
        }
    }

    /**
     * Parses a scenario CSV into 896 rows of 12 bytes, skipping the first line as a header.
     * Columns 0 to 2 are kept, column 3 is shifted by sunriseHour - 6, and columns 4 to 11 are
     * scaled by perc / 100 and truncated. Unfilled rows stay all zero; a line that fails to parse
     * ends reading with the rows read so far, and more than 896 data lines overflow the array.
     */
    public byte[][] readScenarioCSV2Array(InputStream inputStream, int sunriseHour, int perc, boolean shiftFlag)
    {
        int offset = sunriseHour - 6;
        float percentage = perc / 100.f;

        byte[][] data = new byte[64 * 14][12];
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line = br.readLine();
            int cnt = 0;
            while ((line = br.readLine()) != null)
            {
                String[] buf = line.split(",");
                byte a = 0;
                for (int i = 0; i < 12; i++)
                {
                    if (i == 0)
                    {
                        a = (byte) Integer.parseInt(buf[i]);
                        data[cnt][i] = a;
                    }
                    else if (i == 1)
                    {
                        a = (byte) Integer.parseInt(buf[i]);
                        data[cnt][i] = a;
                    }
                    else if (i == 2)
                    {
                        a = (byte) Integer.parseInt(buf[i]);
                        data[cnt][i] = a;
                    }
                    else if (i == 3)
                    {
                        // Example: sunriseHour 8 moves hour 23 to 25, which wraps to 1;
                        // sunriseHour 5 moves hour 0 to -1, which wraps to 23.
                        a = (byte) (Integer.parseInt(buf[i]) + offset);

                        // Wrapped into 0..23, also when a sunrise before 6 shifts an hour below 0.
                        a = (byte) ((a + 24) % 24);
                        data[cnt][i] = a;
                    }
                    else if (i >= 4)
                    {
                        // Example: 200 at perc 50 becomes 100; 255 at perc 100 is stored as byte
                        // -1, which ByteToInt reads back as 255.
                        a = (byte) (int) (Integer.parseInt(buf[i]) * percentage);
                        data[cnt][i] = a;
                    }
                }
                cnt++;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (NumberFormatException e)
        {
        }

        // DataShift compares neighbouring rows, so they are first ordered by day, hour and minute.
        if (shiftFlag)
        {
            SortByTime(data);
            DataShift(data);
        }

        return data;
    }

    /**
     * Works on groups of 32 rows, so data.length must be a multiple of 32; 896 rows give 28
     * groups. In each group it finds the first three consecutive rows whose levels in columns 4 to
     * 11 are all zero, moves the rows before the middle one down by one, dropping that middle row,
     * and puts a new row in front with the first row's time one minute earlier and the last row's
     * levels.
     */
    private void DataShift(byte[][] data)
    {
        int groupPoints = 32;
        int totalPoints = data.length;

        /** In each group of 32 points, find three dark points in a row and insert a new first point there */

        boolean flag = false;
        int idx = -1;
        for (int h = 0; h < totalPoints; h=h + groupPoints)
        {
            flag = false;
            idx = -1;
            byte[][] group = new byte[groupPoints][];
            for (int g = 0; g < groupPoints; g++)
            {
                group[g] = data[h+g];
            }

            for (int k = 0; k < group.length - 2; k++)
            {
                byte[] aPoint = group[k];
                byte[] bPoint = group[k + 1];
                byte[] cPoint = group[k + 2];

                int levelSum = 0;
                // Summing unsigned values over all three rows gives zero only when every level is
                // zero; signed values such as -1 and 1 could cancel out.
                for (int n = 4; n < aPoint.length; n++)
                {
                    levelSum = levelSum + ByteToInt(aPoint[n]);
                    levelSum = levelSum + ByteToInt(bPoint[n]);
                    levelSum = levelSum + ByteToInt(cPoint[n]);
                }

                if (levelSum == 0)
                {
                    flag = true;
                    // idx is the middle dark row: dark rows 2, 3 and 4 give idx 3.
                    idx = k + 1;
                    break;
                }
            }

            if (flag)
            {
                // With idx 3, rows 0, 1 and 2 move to 1, 2 and 3 and the old row 3 is gone; the
                // sources are read from group, which keeps the old references, so the copy order
                // does not matter.
                for (int k = idx; k > 0; k--)
                {
                    data[h + k] = group[k - 1];
                }

                byte[] tail = group[groupPoints - 1];
                byte[] head = group[0];

                byte day = head[0];
                byte sec = head[1];
                byte min = head[2];
                byte hour = head[3];

                // One minute earlier, borrowing from the hour: 06:00 becomes 05:59 and 06:15
                // becomes 06:14; 00:00 stays 00:00.
                if (min == 0 && hour != 0)
                {
                    min = 59;
                    hour--;
                }
                else if (min != 0)
                {
                    min--;
                }

                byte[] first = new byte[12];
                first[0] = day;
                first[1] = sec;
                first[2] = min;
                first[3] = hour;

                // The new first row takes the levels of the group's last row.
                first[4] = tail[4];
                first[5] = tail[5];
                first[6] = tail[6];
                first[7] = tail[7];
                first[8] = tail[8];
                first[9] = tail[9];
                first[10] = tail[10];
                first[11] = tail[11];

                // The old first point now also sits at h + 1, so replace the row instead of overwriting it
                data[h] = first;
            }
        }
    }

    /**
     * Orders rows by day, then hour, then minute, compared as signed bytes, which keeps numeric
     * order for 0 to 127. Column 1 is not compared, and Arrays.sort on objects is stable, so rows
     * equal in those three keys keep their file order.
     */
    private void SortByTime(byte[][] data)
    {
        Arrays.sort(data, new Comparator<byte[]>()
        {
            @Override
            public int compare(final byte[] entry1, final byte[] entry2)
            {
                final byte hour1 = entry1[3];
                final byte hour2 = entry2[3];

                byte min1 = entry1[2];
                byte min2 = entry2[2];

                byte day1 = entry1[0];
                byte day2 = entry2[0];
                if (day1 == day2)
                {
                    return hour1 == hour2 ? Byte.valueOf(min1).compareTo(min2) : Byte.valueOf(hour1).compareTo(hour2);
                }
                else
                {
                    return Byte.valueOf(day1).compareTo(day2);
                }
            }
        });
    }

    /**
     * Reads a byte as unsigned: -1 gives 255 and -128 gives 128; non-negative values are
     * unchanged.
     */
    private int ByteToInt(byte a)
    {
        int b = a;

        if (b < 0)
        {
            b = 256 + b;
        }
        return b;
    }

    /**
     * Reads the asset filename + ".csv", skips its header line and parses ten integers per line
     * into up to 101 rows; unread rows stay zero. A parse error logs the name and returns the rows
     * read so far, and the reader is closed in every case.
     */
    public int[][] readSpectrumCSV2Array(String filename)
    {
        int[][] data = new int[100 + 1][10];
        AssetManager assetManager = appContext.getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(filename + ".csv"))))
        {
            String line = br.readLine();
            int cnt = 0;
            while ((line = br.readLine()) != null)
            {
                String[] buf = line.split(",");
                for (int i = 0; i < 10; i++)
                {
                    data[cnt][i] = Integer.parseInt(buf[i]);
                }
                cnt++;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (NumberFormatException e)
        {
            Log.i("Error", filename);
        }
        Log.i("Done", filename);
        return data;
    }

    /**
     * Takes the low eight bits as two BCD digits. For 0x95 the byte is negative, but the tens
     * nibble is masked again after the shift, so sign extension drops out: 9 * 10 + 5 = 95. A
     * digit above 9 is not rejected: 0x1a gives 20.
     */
    public int BCD2Dec(int data)
    {
        byte tens = (byte) ((byte) data & 0xf0);
        tens = (byte) ((byte) (tens >> 4) & 0xf);
        byte units = (byte) ((byte) data & 0xf);
        return tens * 10 + units;
    }

    /**
     * Gives two BCD digits for 0 to 99, e.g. 37 becomes 0x37; for 100 and up the tens no longer
     * fit in one nibble.
     */
    public int Dec2BCD(int data)
    {
        int tens = ((data / 10) << 4) & 0xf0;
        int units = data % 10;
        return tens | units;
    }

    /**
     * Rounded to the nearest degree: 25 gives 77.
     */
    public int CtoF(int c)
    {
        float b = (1.8f * c) + 32.f;
        return Math.round(b);
    }

    /**
     * Rounded to the nearest degree, halves upward: 77 gives 25, and 33 gives 0.56, which rounds
     * to 1.
     */
    public int FtoC(int f)
    {
        float b = (5.f * (f - 32.f)) / 9.f;
        return Math.round(b);
    }

    /**
     * Writes the bytes raw, with CR only if asked, with no SOH or length byte and without waiting
     * in delay().
     */
    public void putCommandMode(byte[] b, boolean withCR)
    {
        int len = 0;
        if (withCR)
            len = b.length + 1;
        else
            len = b.length;

        byte[] payload = new byte[len];

        for (int i = 0; i < b.length; i++)
        {
            payload[i] = b[i];
        }
        if (withCR)
        {
            payload[len - 1] = CR;
        }

        Log.d("putCommandMode", "Payload:" + bytesToHexStr(payload));

        writeToWifly(len, payload);
    }

    /**
     * Like sendCmd with a parameter, but the length byte is fixed at 0xff and the array is sized
     * for a one-byte command: len + 5 covers SOH, length, command, parameter and CR. With p and
     * 256 bytes the frame is 261 bytes: 01 ff 70, the block number, the data and 0d.
     */
    public void sendTable(byte[] b, byte para, byte[] t)
    {
        int len = t.length;

        byte[] payload = new byte[len + 1 + 1 + 1 + 1 + 1];

        payload[0] = SOH;
        payload[1] = (byte) 0xff;
        int n = 2;

        for (int i = 0; i < b.length; i++)
        {
            payload[n] = b[i];
            n++;
        }

        payload[n] = para;
        n++;

        for (int i = 0; i < t.length; i++)
        {
            payload[n] = t[i];
            n++;
        }
        payload[n] = CR;
        delay();
        Log.d("sendTable", "Payload:" + bytesToHexStr(payload));

        writeToWifly(len + 1 + 1 + 1 + 1 + 1, payload);
    }

    public void setModel(String m)
    {
        model = m;
    }

    public String Model()
    {
        return model;
    }


    /**
     * Shows a pressed image on touch down and restores imgID afterwards. Down returns false,
     * leaving the event to the button; up calls performClick and falls through into default, so
     * after a click, and on any other action such as a cancel, imgID is set back and the event is
     * consumed.
     */
    public void SetBtnOnTouchListener(final Button btn, final int imgID)
    {
        btn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        btn.setBackgroundResource(R.drawable.normal_btn_click);
                        return false;
                    }
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                    default:
                    {
                        btn.setBackgroundResource(imgID);
                        return true;
                    }
                }
            }
        });
    }

//---------------------------------------------

    private Timer readHeatTimer;
    /**
     * The read request runs on the Timer thread, which it can block for up to about a second in
     * delay(), so the main thread never writes to the socket for it.
     */
    private TimerTask readHeatTimerTask;

    /**
     * A TimerTask can be scheduled only once, so each start builds a new one.
     */
    private void initializeReadHeatTimerTask()
    {
        readHeatTimerTask = new TimerTask()
        {
            public void run()
            {
                readHeatsinkTemperature();
            }
        };
    }

    /**
     * First poll after 30 s and then every 30 s, each through readHeatsinkTemperature on this
     * Timer's own thread.
     */
    public void startReadHeatTimer()
    {
        readHeatTimer = new Timer();

        initializeReadHeatTimerTask();

        readHeatTimer.schedule(readHeatTimerTask, 30000, 30000);

    }

    /**
     * Cancelling the Timer also drops its pending task; the field is nulled, so a second call does
     * nothing.
     */
    public void stopTimerTask()
    {
        if (readHeatTimer != null) {
            readHeatTimer.cancel();
            readHeatTimer = null;
        }
    }
//-------------------------------------------------------------
private final int FW_VER = 1;
    /**
     * Size of every update packet in both directions: queued commands are padded to it, each send
     * writes exactly this many bytes, and the read thread waits for this many before a reply is
     * checked.
     */
    private final int TOTAL_LENGTH_FOR_CMD = 64;
    /**
     * Timestamps are whole seconds, so the connect phase fails once the difference reaches 6.
     */
    private final int CHKCONNECTTIMEOUTSECOND = 5;
    private final String fwFileName = "hmi_led_drv";

    /**
     * Each command queue is paired with a checksum queue: AddCmdToQueue adds to both, handleCmdRsp
     * removes from both and the builders clear both, so the two heads belong together.
     */
    private Queue<byte[]> checkConnectCmdList = new LinkedList<>();
    private Queue<byte[]> checkConnectCmdChksumList = new LinkedList<>();
    private Queue<byte[]> updateFwCmdList = new LinkedList<>();
    private Queue<byte[]> updateFwCmdChksumList = new LinkedList<>();

    private byte[] fwData = null;
    private int fwDataSize = 0;
    /**
     * Counts matching replies; FwUpdating resets it after the connect phase, and sendUpdateFWCmd
     * uses it to lengthen the wait after the first reply.
     */
    private int actualSentPacks = 0;
    private int packetNumber = 0;
    /**
     * Counts update-phase timeouts since the last matching reply of any kind; the connect reply
     * also clears it, so a restart after more than five timeouts begins again from zero.
     */
    private int fwUpdatingTimeoutCnt;
    /**
     * Releases the next update packet; set by a matching reply or a timeout and cleared by each
     * send.
     */
    private boolean shouldSend;
    /**
     * Whole seconds since the epoch at the start of the current phase or at the last update send.
     */
    private long preTimeStamp;
    /**
     * Compared with a difference of whole seconds, so 0.03 is exceeded as soon as the second count
     * advances, while 1.0 and 1.5 both need a difference of 2.
     */
    private float updateFwTimeoutSecond    = 0.03f;
    /**
     * Switches the read thread between line parsing and 64-byte packets and stops the temperature
     * polls; cleared when the update finishes, fails in the connect phase or the link drops.
     */
    private boolean isUpdatingFw = false;

    /**
     * One builder reused for every packet; AddCmdToQueue copies its output right after each build.
     */
    private NuMicroISPCommand ispCmd = new NuMicroISPCommand();

    private Timer timer;
    private ProgressDialog fwUpdatingProgressDlg;

    /**
     * Writes one update packet as is, with no framing and no wait in delay(); the Timer callbacks
     * do the pacing.
     */
    private void sendBytesCmd(byte[] data, int size)
    {
        try
        {
            outputStream.write(data, 0, size);
            outputStream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
     }
    /**
     * isUpdatingFw is set before anything else, so the read thread treats the next bytes as
     * packets; then the image is loaded, both queues are built and the progress dialog is posted
     * with one step per update packet. The optional reset goes through sendCmd and waits in
     * delay(); when called from the rs reply handler, that line has already set canSend, so the
     * reset goes out at once. A Timer then runs onChkConnect every 30 ms.
     */
    public void startFwUpdating(boolean needReset)
    {
        isUpdatingFw = true;
        ReadFwBinary();
        CreateUpdateFwCmdList();
        CreateConnectList();

        Handler mainHandler = new Handler(HmiCommunicator.this.appContext.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                fwUpdatingProgressDlg = new ProgressDialog(appContext);
                fwUpdatingProgressDlg.setMessage("Updating, please wait...");
                fwUpdatingProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                fwUpdatingProgressDlg.setMax(updateFwCmdList.size());
                fwUpdatingProgressDlg.show();
                fwUpdatingProgressDlg.setCanceledOnTouchOutside(false);
                fwUpdatingProgressDlg.setCancelable(false);
            }
        });
        if(needReset)
        {
            ResetMcuChip();
        }
        // A Timer left from an earlier attempt is cancelled before the field is replaced.
        stopTimer();

        actualSentPacks = 0;
        preTimeStamp = new Date().getTime() / 1000;
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                onChkConnect();
            }
        };

        timer.schedule(task, 0, 30);
    }

    /**
     * Writes the connect packet again on every 30 ms tick until its reply empties the connect
     * queue, then stops this Timer and starts the update phase on a new one. If more than
     * CHKCONNECTTIMEOUTSECOND whole seconds pass first, the update is abandoned and the read
     * thread returns to line mode.
     */
    private synchronized void onChkConnect()
    {
        long curTimeStamp = new Date().getTime() / 1000;
        if (curTimeStamp - preTimeStamp > CHKCONNECTTIMEOUTSECOND)
        {
            Log.e("FW Error", "Updating System failed, please try again!");
            isUpdatingFw = false;
            stopTimer();
            fwUpdatingProgressDlg.dismiss();
        }
        else
        {
            if (checkConnectCmdList.size() > 0)
            {
                sendConnectCmd();
            }
            else
            {
                stopTimer();
                FwUpdating();
            }

        }
    }

    /**
     * Queues the single connect packet with packet number 1; the update packets then start at 2.
     */
    private void CreateConnectList()
    {
        checkConnectCmdChksumList.clear();
        checkConnectCmdList.clear();
        packetNumber = 1;
        ispCmd.Connect(packetNumber);
        AddCmdToQueue(ispCmd.cmdBytes(), checkConnectCmdList, checkConnectCmdChksumList);
    }

    /**
     * Packet numbers are 2, 4, 6 and so on. The sync command comes first, then the start command
     * carrying address 0, the total size and the first 48 bytes, then 56-byte chunks. copyOfRange
     * pads with zeros past the end. Example: a 160-byte image queues chunks at 48 and 104, and a
     * 170-byte one also a chunk at 160 with 10 bytes of the image.
     */
    private void CreateUpdateFwCmdList()
    {
        updateFwCmdChksumList.clear();
        updateFwCmdList.clear();

        packetNumber = 2;
        ispCmd.Sync_PackNo(packetNumber, packetNumber);
        AddCmdToQueue(ispCmd.cmdBytes(), updateFwCmdList, updateFwCmdChksumList);
        byte[] initData = Arrays.copyOfRange(fwData, 0, 48);
        packetNumber += 2;
        ispCmd.Update_ApRom(packetNumber, 0x0, fwDataSize, initData, 48);
        AddCmdToQueue(ispCmd.cmdBytes(), updateFwCmdList, updateFwCmdChksumList);

        int fwDataIdx = 48;
        packetNumber += 2;
        while (fwDataIdx < fwDataSize)
        {
            byte[] data = Arrays.copyOfRange(fwData, fwDataIdx, fwDataIdx + 56);
            ispCmd.Update_ApRom(packetNumber, data, 56);
            AddCmdToQueue(ispCmd.cmdBytes(), updateFwCmdList, updateFwCmdChksumList);
            fwDataIdx += 56;
            packetNumber += 2;
        }
    }

    /**
     * The queued arrays are new copies, the command fixed at 64 bytes and the checksum at its
     * first 4 bytes, so they stay as they are whatever ispCmd builds next.
     */
    private void AddCmdToQueue(byte[] cmd, Queue<byte[]> cmdQueue, Queue<byte[]> chksumQueue)
    {
        byte[] raw = Arrays.copyOf(cmd, TOTAL_LENGTH_FOR_CMD);
        cmdQueue.add(raw);

        byte[] cmdChksum = Arrays.copyOf(ispCmd.chksumBytes(), 4);
        chksumQueue.add(cmdChksum);
    }


    /**
     * Peeks without removing; only a matching reply removes the entry.
     */
    private void sendConnectCmd()
    {
        byte[] cmdData = checkConnectCmdList.peek();
        sendBytesCmd(cmdData, TOTAL_LENGTH_FOR_CMD);
    }

    /**
     * Resets the counter and the first short timeout, then runs onUpdate every 10 ms after a 500
     * ms pause.
     */
    public void FwUpdating()
    {
        actualSentPacks = 0;
        updateFwTimeoutSecond = 0.03f;
        preTimeStamp = new Date().getTime() / 1000;
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                onUpdate();
            }
        };
        timer.schedule(task, 500, 10);
    }

    /**
     * Sizes the buffer from available() and fills it with one read; fwDataSize is then the buffer
     * length.
     */
    private void ReadFwBinary()
    {
        AssetManager assetManager = this.appContext.getAssets();
        try (InputStream inputStream = assetManager.open(fwFileName + ".bin"))
        {
            fwData = new byte[inputStream.available()];
            inputStream.read(fwData);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (NumberFormatException e)
        {
            Log.i("Error", fwFileName);
        }

        fwDataSize = fwData.length;
    }

    /**
     * The wait for a reply grows with progress: the first update packet uses the initial 0.03, the
     * packet sent after one reply gets 1.5 and later ones 1.0. Sending restarts the clock and
     * holds further sends until a reply or a timeout sets shouldSend.
     */
    private void sendUpdateFWCmd()
    {
         if(actualSentPacks == 1)
        {
            updateFwTimeoutSecond = 1.5f;
         }

        if(actualSentPacks >= 2)
        {
            updateFwTimeoutSecond = 1.0f;
        }

        // The head stays queued until handleCmdRsp removes it, so a timeout sends the same packet
        // again.
        byte[] cmdData = updateFwCmdList.peek();
        sendBytesCmd(cmdData, TOTAL_LENGTH_FOR_CMD);

        preTimeStamp = new Date().getTime() / 1000;
        shouldSend = false;
    }

    /**
     * Runs every 10 ms on the Timer thread. A timeout both counts and releases a send, so the head
     * packet is resent; more than five timeouts since the last matching reply restart the whole
     * update without a chip reset. When a send is released and the queue is empty, the update is
     * done: the timer stops, the link is closed and an alert is posted.
     */
    private synchronized void onUpdate()
    {
        long curr = new Date().getTime() / 1000;
        if (curr - preTimeStamp > updateFwTimeoutSecond)
        {
            shouldSend = true;
            fwUpdatingTimeoutCnt++;
            Log.w("onUpdate", "Wait Update Rsp Timoueout");
        }

        if (fwUpdatingTimeoutCnt > 5)
        {
            stopTimer();
            Log.w("onUpdate", "Updating FW failed.");
            // The restart shows a new dialog in place of this one.
            fwUpdatingProgressDlg.dismiss();
            startFwUpdating(false);
        }
        else
        {
            if (shouldSend)
            {
                if (updateFwCmdList.size() > 0)
                {
                    // The bar advances on every send, including a resend after a timeout.
                    fwUpdatingProgressDlg.incrementProgressBy(1);
                    sendUpdateFWCmd();
                }
                else
                {
                    stopTimer();
                    isUpdatingFw = false;
                    fwUpdatingProgressDlg.dismiss();
                    fwUpdatingProgressDlg = null;
                    // fwUpdatingProgressDlg was nulled just above, so Disconnect's own dismiss is
                    // skipped.
                    Disconnect();

                    Handler handler = new Handler(appContext.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showAlert("System Updated! Please reset the lighting system.");
                        }
                    });
                }
            }
        }
    }

    /**
     * Built on the main thread through the post in onUpdate; its only button closes the dialog and
     * ends the process with System.exit(0).
     */
    private void showAlert(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                System.exit(0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * Cancels the firmware-update Timer; called from inside one of its tasks, the running task
     * still finishes, which is how onChkConnect and onUpdate stop their own timer.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Asks before an update: Yes starts it with a chip reset from the main thread, No only closes
     * the dialog, and back cannot dismiss it.
     */
    private void ShowFwUpdateDlg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("System Update?")
                .setMessage("Make sure the wifi signal is excellent if you want to update.")
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startFwUpdating(true);
                        dialog.dismiss();
                    }
                });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

}
