/*
 * Collects the app's stored log files for one log source, gzip-compresses them into Base64 chunks
 * and pushes each chunk to the server as a function request for a request id. startAsync runs run
 * on a new thread; run picks a directory, filters and orders the files, and streams them into the
 * current gzip chunk. Whenever a chunk fills, and once at the end, run calls closeAndEncode, which
 * hands the text to sendLogs. Size limits are smaller when the app reports a Garmin device.
 */
package com.valnovo.mobileclient.debugtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.brisazo.util.AppContextProvider;
import com.brisazo.util.FileUtils;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class LogUploadTask implements Runnable {
  private static final String tag = "com.valnovo.mobileclient.debugtools.b";

  /**
   * Supplies the file-name fragment used to select logs and the name sent as the operation
   * context.
   */
  private final LogSupport.Instance logSource;
  private final long requestId;

  public LogUploadTask(LogSupport.Instance source, long requestId) {
    logSource = source;
    this.requestId = requestId;
  }

  @SuppressLint("NewApi")
  public void startAsync() {
    new Thread(this).start();
  }

  @SuppressLint("NewApi")
  @Override
  public void run() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    GZIPOutputStream gzipOutputStream = null;
    try {
      final Context applicationContext = AppContextProvider.INSTANCE.getContext();
      DocumentFile documentFile;
      // From API 30 on, a saved tree Uri is read through DocumentFile, falling back to the app's
      // data directory; older versions read the app's log directory as a plain file.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Uri testsTreeUri = FileUtils.loadSavedLogsDir();
        if (testsTreeUri != null) {
          documentFile = DocumentFile.fromTreeUri(applicationContext, testsTreeUri);
        } else {
          documentFile = DocumentFile.fromFile(applicationContext.getApplicationContext().getDataDir());
        }
      } else {
        documentFile = DocumentFile.fromFile(FileUtils.getFieldWarriorDir());
      }
      // Without a directory nothing is read or sent.
      if (documentFile == null) {
        Log.e(tag, "documentFile is null sending logs interrupted");
        return;
      }

      byte[] buffer = new byte[2048];

      List<DocumentFile> foundLogs = new ArrayList<>();
      for (DocumentFile f : documentFile.listFiles()) {
        // Matching is a substring test, so the prefix may appear anywhere in the name; skipping
        // nameless entries keeps null names out of the sort below.
        if (f.getName() != null && f.getName().contains(logSource.getPathPrefix())) {
          foundLogs.add(f);
        }
      }
      // Reverse lexicographic order: the highest-sorting names are read first and are the ones
      // kept once the total limit is reached.
      Collections.sort(foundLogs, (o1, o2) -> o2.getName().compareTo(o1.getName()));

      gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

      // Both limits count uncompressed bytes read from the files, not gzip output.
      int maxBytesInOneFile;
      if (FieldWarriorApplication.isGarmin()) {
        maxBytesInOneFile = 256 * 1024;
      } else {
        maxBytesInOneFile = 2 * 1024 * 1024;
      }

      int maxTotalBytes;
      if (FieldWarriorApplication.isGarmin()) {
        maxTotalBytes = 8 * 1024 * 1024;
      } else {
        maxTotalBytes = 64 * 1024 * 1024;
      }

      int totalSent = 0;
      // The chunk counter starts over with every new chunk, the total counts all files
      int fileSent = 0;
      // fileSent is not reset between files, so one chunk can hold the end of one log and the
      // start of the next.
      for (DocumentFile file : foundLogs) {
        try {
          final InputStream inputStream = applicationContext.getContentResolver().openInputStream(file.getUri());
          int read;
          while ((read = inputStream.read(buffer)) > 0) {
            // Once the total is hit, only a short notice is sent and the rest of this file is
            // dropped.
            if (totalSent > maxTotalBytes) {
              Log.w(getClass().getName(), "Too many bytes in total (" + totalSent + "/" + maxTotalBytes + ")");
              sendLogs(encodeSizeExceededNotice());
              break;
            }
            // On reaching the per-chunk limit the current gzip chunk is sent and a fresh one
            // begins, so large logs become several uploads.
            if (fileSent > maxBytesInOneFile) {
              Log.w(getClass().getName(), "Too many bytes in one file (" + fileSent + "/" + maxBytesInOneFile + ")");
              closeAndEncode(byteArrayOutputStream, gzipOutputStream);
              // Closed streams cannot be reused, so a fresh pair replaces them before more data is
              // written.
              byteArrayOutputStream = new ByteArrayOutputStream();
              gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
              fileSent = 0;
            }
            // The limit check runs before this write, so a chunk can pass the limit by up to one
            // buffer: at 2 MiB with 2048-byte reads, a fileSent of exactly 2097152 fails the >
            // test and the chunk ends at up to 2099200 bytes.
            gzipOutputStream.write(buffer, 0, read);
            totalSent += read;
            fileSent += read;
          }
          Log.w(getClass().getName(), "Last log in bytes have " + fileSent + "/" + maxBytesInOneFile + " in total " + totalSent + "/" + maxTotalBytes);
          inputStream.close();
        } catch (IOException e) {
          Log.w(getClass().getName(), "Error appending to sent logs: content of " + file);
        }
      }
      // The last chunk is sent even when no file matched.
      closeAndEncode(byteArrayOutputStream, gzipOutputStream);
    } catch (IOException e) {
      Log.e(getClass().getName(), "Error launching ASC collector", e);
    } finally {
      try {
        byteArrayOutputStream.close();
        if (gzipOutputStream != null) {
          gzipOutputStream.close();
        }
      } catch (IOException e) {
        Log.e(tag, "Error launching ASC collector - error closing streams", e);
      }
    }
  }

  /**
   * Closing writes the gzip trailer before encoding; a close failure is only logged, and whatever
   * bytes exist are still sent.
   */
  private void closeAndEncode(ByteArrayOutputStream byteArrayOutputStream, GZIPOutputStream gzipOutputStream) {
    try {
      byteArrayOutputStream.close();
      gzipOutputStream.close();
    } catch (IOException e) {
      Log.e(getClass().getName(), "Error launching ASC collector", e);
    }
    final String encodedLogs = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    Log.w(getClass().getName(), "Sending log file requested by CRM (" + encodedLogs.length() + " chars)");
    sendLogs(encodedLogs);
  }

  private void sendLogs(String encodedLogs) {
    Log.i(getClass().getName(), "About to push " + logSource.name() + " logs, " + encodedLogs.length() + " bytes compressed and encoded");
    // The payload travels in data2, addressed to the gps.getblobstorageid function with the source
    // name as context.
    SocketRequest request = new SocketRequest().setCallType(SocketRequest.CallType.FUNCTION).setFunctionName("gps.getblobstorageid").setOperationContext(logSource.name()).setData2(encodedLogs);
    RequestDispatcher.forDriverId(requestId, request).dispatch();
  }

  /**
   * Builds the short notice sent in place of further data once the total limit is passed; returns
   * an empty string if compression fails.
   */
  private String encodeSizeExceededNotice() {
    try {
      Log.w(getClass().getName(), "Max sent log size exceeded, not sending out");
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
      gzipOutputStream.write("Max sent log size exceeded, not sending out".getBytes("utf-8"));
      gzipOutputStream.close();
      return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    } catch (IOException e) {
      Log.e(getClass().getName(), "Error launching ASC collector", e);
    }
    return "";
  }
}
