/*
 * Reads the current ECU feed log through the content resolver on a single background thread and
 * passes the whole text to setContent. Subclasses bind textView and control which thread the text
 * is applied on. onResume creates a new scheduled executor whose first run starts immediately, and
 * onPause shuts it down, so each resume-pause pair has its own executor.
 */
package com.valnovo.mobileclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.brisazo.util.AppContextProvider;
import com.valnovo.mobileclient.debugtools.LogSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls today's ECU feed log file every 10 seconds while resumed and shows its text.
 */
public class EcuFeedLogReaderFragment extends BaseFragment implements Runnable {

    /**
     * Stays null until a subclass binds it; setContent ignores text while it is null.
     */
    protected TextView textView;
    private ScheduledExecutorService executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention keeps this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new executor is created on each resume because onPause shuts the previous one down,
        // and a shut-down executor cannot be reused.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this, 0L, 10L, TimeUnit.SECONDS);
    }

    public void refreshAdapter() {
        // Enables scrolling on textView, so it has to be called after textView is bound.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (executor != null) {
            // shutdownNow interrupts a read in progress and cancels later runs; setting null marks
            // that no executor is running.
            executor.shutdownNow();
            executor = null;
        }
    }

    protected void setContent(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public void run() {
        // Uses the application context, so the read does not depend on this fragment being
        // attached.
        Context context = AppContextProvider.INSTANCE.getContext();
        // No ECU feed log written today leaves the text unchanged.
        DocumentFile documentFile = LogSupport.getLogger(LogSupport.Instance.ECU_FEED).findCurrentLogFile();
        if (documentFile != null) {
            try {
                StringBuilder b = new StringBuilder();
                // try-with-resources closes the reader and the stream; each tick reads the whole
                // file again, and every line, including the last, ends with a newline.
                try (InputStream inputStream = context.getContentResolver().openInputStream(documentFile.getUri());
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        b.append(line).append("\n");
                    }
                    // Text is set only after the whole file has been read; an IOException leaves
                    // the previous text in place.
                    setContent(b.toString());
                }
            } catch (IOException ex) {
                Log.w(getClass().getName(), "Error reading the ECU feed file", ex);
            }

        }
    }
}
