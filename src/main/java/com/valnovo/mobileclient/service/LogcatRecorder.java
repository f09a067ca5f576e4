/*
 * Records device log output into an in-memory buffer on a background thread, then hands the
 * collected text to a local logger and a server upload. A status code drives it: 1 clears the
 * device log, makes a fresh buffer and restarts the reader thread; 2 stops the reader; 3 sends
 * whatever the buffer holds. The reader runs logcat at Info level and above. It drops lines that
 * match the ignore pattern, strips two package names and shortens each remaining line before
 * appending it. The running flag and the buffer are shared between the caller's thread and the
 * reader thread.
 */
package com.valnovo.mobileclient.service;

import android.annotation.SuppressLint;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressLint("Registered")
public abstract class LogcatRecorder extends CradlepointService {
    private Thread readerThread = null;
    private LogcatReader reader = null;
    /**
     * Static, so one stamp is shared by every instance; zero or a negative value counts as no
     * stamp.
     */
    private static long sessionStamp = 0;
    public static boolean hasSessionStamp(){
        return sessionStamp > 0;
    }

    public static long getSessionStamp() {
        return sessionStamp;
    }

    public static void setSessionStamp(long sessionStamp) {
        LogcatRecorder.sessionStamp = sessionStamp;
    }

    public class LogcatReader implements  Runnable {
        /**
         * The first group is two two-digit numbers joined by a dash, groups two to five are single
         * space-free fields, and group six is the rest. The "$2 $6" replacement keeps only the
         * second field and the message, so "NN-NN T P Q I Tag: hi" becomes "T Tag: hi".
         */
        String logPattern = "(\\d\\d-\\d\\d) ([^ ]*) ([^ ]*) ([^ ]*) ([^ ]*) (.*)";
        /**
         * Volatile so that a stop() from another thread is seen by the read loop.
         */
        private volatile boolean active = true;
        LogcatReader() {
            active = true;
        }
        public void stop() {
            active = false;
        }
        @Override
        public void run() {
            Process process = null;
            try {
                // Sets the outer class's running flag, which stopReader clears, so the loop below
                // ends when either flag is false.
                running = true;
                process = Runtime.getRuntime().exec("logcat *:I");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line;
                // readLine blocks, so both flags are checked again only after logcat emits another
                // line or its stream ends.
                while (active && running && (line = bufferedReader.readLine()) != null) {
                    if (line.matches(ignoredLogPattern)) {
                        // we are not interested in these
                    } else {
                        String processed = line;
                        processed = processed.replaceAll("com.brisazo.fieldwarrior", "");
                        processed = processed.replaceAll("com.valnovo.mobileclient", "");
                        processed = processed.replaceAll(logPattern, "$2 $6");
                        // Appends to the outer buffer, which case 1 creates before this thread
                        // starts.
                        buffer.append(processed).append("\n");
                    }
                }
            } catch (IOException e){
                // On a read failure the loop stops and an event is posted with the value 5.
                active=false;
                EventBus.post("SHOW_LOG_RECORDER", "SHOW_LOG_RECORDER_ACTION", 5);
            } finally {
                if (process != null) {
                    // Ends the logcat child process however the loop finished.
                    process.destroy();
                }
            }
        }
    }

    private boolean running = false;

    private StringBuilder buffer;
    // 1 starts recording, 2 stops it, 3 sends the recorded log
    protected void describeProviderStatus(int status) {
        switch (status) {
            case 1:

                // The device log is cleared first so recording starts from now, and the buffer
                // must exist before updateStationaryState starts the reader that appends to it.
                startCountdown();
                buffer = new StringBuilder();
                updateStationaryState();
                break;
            case 2:
                stopReader();
                break;
            case 3:
                // The buffer is not cleared after sending, so a later 3 sends the same text again
                // plus anything added since.
                if(ClientUtils.isNotEmpty(buffer)) {
                    String data = buffer.toString();
                    LogSupport.getLogger(LogSupport.Instance.RECORDED_LOGCAT).log( data);
                    FleetServerRequests.sendLogcat(data, DriverSession2.getLegacyDriverId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used with matches(), so the whole line must match; the leading and trailing wildcards make
     * any line that contains one of these alternatives count as ignored.
     */
    final String ignoredLogPattern = "(.*)(Sugar|chatty| I am_|FleetLog|auditd| I sf_|" +
            " I notification| I snet_|DutySurfaceView|LogSupport|SQL Log|SwitchProviderTask ignored|" +
            "ASC|CONNECTIVITY|SPECIAL|ECU_FEED|DMEVENTS|System.out| I art|SkImageDecoder|winsys|binder_sample|" +
            "AppWidgetContext|IMG_MMU|JpgDecComp|JpgDecPipe|MiniThumbFile|ImgScaler|M4U_L|enter Skia Jpeg try_path|" +
            "JpegDecDriver|mHalJpgDec|HW Decoder|surfaceflinger|AudioPolicy|audio_hw_primary|avc: denied " +
            "|MISFIRED RRB|comm.serialport.mgr.svc|garmin.fleet.svc.nav|netstats_mobile_sample|netstats_wifi_sample" +
            "|wpa_supplicant|LatinIME|RecyclerView: No adapter attached|WifiHAL|HS20|DhcpClient|I/display)(.*)";

    private void startCountdown() {
        // Clearing Logcat...
        try {
            Runtime.getRuntime().exec("logcat -c");
            // Reading the dump to its end below means the method returns only after that logcat
            // process has finished writing.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            // drain the remaining output
            while ((line = bufferedReader.readLine()) != null) {
            }
        } catch (IOException e) {
        }
    }

    public void stopReader() {
        running = false;
        if(readerThread!=null && reader!=null){
            reader.stop();
            try {
                // The reader thread can exit only after its blocking readLine returns, so this
                // join waits for that.
                readerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readerThread = null;
            reader = null;
        }
    }

    private void updateStationaryState() {
        // Any earlier reader is stopped first, so only one thread appends to the buffer at a time.
        stopReader();
        reader = new LogcatReader();
        readerThread = new Thread(reader);
        readerThread.start();
    }
}
