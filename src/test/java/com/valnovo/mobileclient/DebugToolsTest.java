package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * J39: the ECU feed log viewer (Settings, "ECU feed log") shows today's ECU feed log line by line,
 * and the server's log requests (codes 13, 17, 25, 36) upload the connectivity, ECU feed, recorded
 * logcat and HOS logs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugToolsTest {

    @Test
    public void ecuFeedLogShownAndLogsUploadedOnServerRequest() throws Exception {
        Activity menu = startAndLogIn();

        // the two days before, 1.5 MB of ECU feed log each: more than one 2 MB upload holds
        String day = ("x".repeat(1023) + "\n").repeat(1536);
        for (int back = 1; back <= 2; back++) {
            String name = "ecu-feed-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 86400000L)) + ".log";
            Files.write(new File(menu.getApplicationInfo().dataDir, name).toPath(), day.getBytes());
        }

        // the server asks for logs
        for (String code : new String[]{"13", "17", "25", "36"}) {
            addServerRow("notifications jsmith '" + code + "','" + code + "'");
        }

        clickDrawerRow(menu, menu.getString(R.string.settings));
        View row = findView(menu.getWindow().getDecorView(), menu.getString(R.string.view_ecu_logs));
        while (row.findViewById(R.id.horizontal_contener) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.horizontal_contener).performClick();
        runFor(2000);
        saveScreen(menu, "ecu-feed-log");

        // the lines of today's ECU feed log (written where the app keeps its logs when no folder was chosen)
        File log = new File(menu.getApplicationInfo().dataDir, "ecu-feed-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        String shown = ((TextView) findShown(menu.getWindow().getDecorView(), R.id.ecuViewerText)).getText().toString();
        String[] shownLines = shown.split("\n");
        assertTrue(shown, shownLines.length > 1);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(lines.subList(0, shownLines.length), Arrays.asList(shownLines));

        // each log goes up as a blob, the ECU feed's as two, then is bound to the session under its log's code
        for (int i = 0; i < 120 && received("GPS.android_pushlogs").size() < 5; i++) {
            runFor(500);
        }
        for (String code : new String[]{"13", "17", "25", "36"}) {
            awaitRequest("GPS.android_pushlogs", code);
        }
        assertEquals(5, received("gps.android_insertblobstorage").size());
    }
}
