/*
 * Dumps the device log buffer with logcat -d on a separate thread, joins its lines with CRLF and
 * sends the text to the server for the given request id.
 */
package com.valnovo.mobileclient.debugtools;

import android.util.Log;

import com.valnovo.mobileclient.service.FleetServerRequests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatCollectTask implements Runnable {
  private static final String tag = "com.valnovo.mobileclient.debugtools.c";

  private final long requestId;

  public LogcatCollectTask(long requestId) {
    this.requestId = requestId;
  }


  public void startAsync() {
    new Thread(this).start();
  }

  @Override
  public void run() {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec("logcat -d");
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuilder log = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        try {
          log.append(line)
              .append("\r\n");
        } catch (java.lang.OutOfMemoryError e) {
          Log.e(tag, "Out of memory", e);
          return;
        }
      }

      FleetServerRequests.sendLogcat(log.toString(), requestId);
    } catch (IOException e) {
      Log.e(getClass().getName(), "Error launching logcat collector", e);
    } finally {
      // Runs in finally, so the logcat process is destroyed on the out-of-memory return and on
      // read errors too.
      if (process != null) {
        process.destroy();
      }
    }
  }
}
