/*
 * Streams the device log into a text view. onResume wipes the log buffer, loads a one-off dump of
 * warnings and above, then starts a background LogcatReader at warning level; the level methods
 * restart that reader with a different minimum priority. The reader appends each line to two
 * static lists, both guarded by the recentLines monitor, and calls refreshText, which renders
 * either the full history or the recent window depending on showAll. Only one reader runs at a
 * time, because every start first stops and joins the previous thread. onPause stops the reader
 * and clears the device log buffer.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.valnovo.mobileclient.activity.BaseNavigationActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogcatFragment extends BaseFragment {

    /**
     * Full history since the last reader start. It is static, so it is shared by every instance.
     * It has no size limit and is emptied only by startLogcat. Access it only while holding the
     * recentLines lock.
     */
    static final LinkedList<String> allLines = new LinkedList<>();
    /**
     * Rolling window of the latest lines. Because it is trimmed while size > 25 before each add,
     * it holds at most 26 lines: 26 becomes 25, then 26 again.
     */
    static final LinkedList<String> recentLines = new LinkedList<>();
    /**
     * Fragment-wide stop flag. stopReader clears it and each reader sets it when it starts, so the
     * read loop exits when either this flag or the reader's own flag is false.
     */
    private boolean running = false;
    private Thread readerThread = null;
    private LogcatReader readerTask = null;
    protected TextView textView;
    /**
     * When true, refreshText shows allLines; when false, it shows only recentLines. A level button
     * sets it to false and stopLogging sets it back to true.
     */
    private boolean showAll = true;

    void showVerbose() {
        startLogcat("V");
    }

    void showInfo() {
        startLogcat("I");
    }

    void showDebug() {
        startLogcat("D");
    }

    void showWarning() {
        startLogcat("W");
    }

    void showError() {
        startLogcat("E");
    }

    /**
     * Ends the reader, then switches to the full history and appends a marker counting the lines
     * kept. For example, 40 lines give "stopped on 40 elements".
     */
    void stopLogging() {
        showAll = true;
        stopReader();
        allLines.add("stopped on " + allLines.size() + " elements");
        refreshText();
    }

    private void startLogcat(String logLevel) {
        // Joins the old reader first, so the lists are never cleared while another thread is still
        // appending to them.
        stopReader();
        showAll = false;
        synchronized (recentLines) {
            recentLines.clear();
            allLines.clear();
        }

        readerTask = new LogcatReader(logLevel);
        readerThread = new Thread(readerTask);
        readerThread.start();
    }

    public void enableScrolling() {
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    public class LogcatReader implements Runnable {
        private volatile boolean running = true;
        private volatile Process process = null;
        final String level;

        LogcatReader(String newLevel) {
            level = newLevel;
        }

        /**
         * Destroying the process closes its output, so a readLine blocked in run returns and the
         * loop can end. The field is copied into a local so that the null check and destroy see
         * the same value.
         */
        public void requestStop() {
            running = false;
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }

        @Override
        public void run() {
            try {
                LogcatFragment.this.running = true;
                // The filter "*:" plus a level selects every tag at that priority or higher. For
                // example, "W" yields warnings, errors and fatal lines.
                process = Runtime.getRuntime().exec("logcat *:" + level);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String lastLine;
                // readLine blocks, so the flags are only checked again after the next line arrives
                // or the stream ends. This is why requestStop also kills the process.
                while (running && LogcatFragment.this.running) {
                    lastLine = bufferedReader.readLine();
                    if (lastLine == null) {
                        break;
                    } else {
                        synchronized (recentLines) {
                            while (recentLines.size() > 25) {
                                recentLines.removeFirst();
                            }
                            recentLines.add(lastLine);
                            allLines.add(lastLine);
                        }
                    }
                    // This runs on the reader thread, so any displayText override that touches
                    // views must hand the work to the UI thread.
                    refreshText();
                }
            } catch (IOException e) {
                running = false;
            } finally {
                // Runs on a normal end, on a stop and after an IOException, so the logcat process
                // is always released.
                if (process != null) {
                    try {
                        process.getInputStream().close();
                    } catch (IOException ignored) {
                    }
                    process.destroy();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the reader thread and its
        // fields outlive the recreated view.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((BaseNavigationActivity) getActivity()).hideLogcatButton();
        }

        try {

            // Empties the device log buffer. The "-d" command below then dumps what remains and
            // exits, rather than streaming.
            Runtime.getRuntime().exec("logcat -c");
            String cmd = "logcat -d *:W"; //this is to get the minimum of Warnings in logcat
            Process process = Runtime.getRuntime().exec(
                    cmd);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String lastLine;
            while ((lastLine = reader.readLine()) != null) {
                synchronized (recentLines) {
                    while (recentLines.size() > 25) {
                        recentLines.removeFirst();
                    }
                    recentLines.add(lastLine);
                    allLines.add(lastLine);
                }
            }
            refreshText();
        } catch (IOException ignored) {
        }
        // startLogcat clears both lists again, so the dumped lines stay on screen only until the
        // live reader's first refresh.
        startLogcat("W");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reader and wipes the device log, so the next onResume starts from an empty
        // buffer.
        this.clearLogcat();

        if (getActivity() != null) {
            ((BaseNavigationActivity) getActivity()).showLogcatButton();
        }
    }

    protected void displayText(final String text) {
        if (textView != null) {
            textView.setText(text);
        } else {
            // With no view there is nothing to draw, so the reader is stopped. When this runs on
            // the reader thread, stopReader skips the self-join.
            clearLogcat();
        }
    }

    protected void refreshText() {
        StringBuilder logString = new StringBuilder();
        // The recentLines monitor guards both lists, so allLines is read under the same lock the
        // reader uses when writing.
        synchronized (recentLines) {
            if (showAll) {
                for (String line : allLines) {
                    logString.append(line).append("\n");
                }
            } else {
                for (String line : recentLines) {
                    logString.append(line).append("\n");
                }
            }
        }
        displayText(logString.toString());
    }

    public void stopReader() {
        // Cleared even when there is no reader, so a loop that is still starting sees the stop.
        // The references are nulled afterwards so the next start creates a fresh task and thread.
        running = false;
        if (readerThread == null || readerTask == null)
            return;

        readerTask.requestStop();
        try {
            // Blocks the caller until the reader loop ends; stopping the task ends its logcat
            // process, so a pending read returns. The reader thread never waits on itself.
            if (Thread.currentThread() != readerThread) {
                readerThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        readerThread = null;
        readerTask = null;
    }

    public void clearLogcat() {
        stopReader();

        try {
            // "logcat -c" empties the device log buffer. The process is started but not waited on,
            // and an IOException is ignored.
            List<String> cmd = new ArrayList<String>();
            cmd.add("logcat");
            cmd.add("-c");

            ProcessBuilder pb = new ProcessBuilder().command(cmd).redirectErrorStream(true);
            pb.start();
        } catch (IOException e) {
        }
    }

}
