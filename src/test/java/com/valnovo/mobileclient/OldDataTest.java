/*
 * Seeds the legacy Sugar tables with data an older install could leave, then logs out and back in
 * so the login path deals with it, and checks each outcome. The midnight alarm is first found
 * among the alarms Robolectric recorded and fired by hand, so its snapshot exists before the new
 * login. Server rows for form data and a system message are added before that login. The final
 * assertions read the Sugar store, the report through GeneratedReport2, the auto-fill table and
 * the requests the server received.
 */
package com.valnovo.mobileclient;

import static com.valnovo.mobileclient.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.brisazo.data.entity.GeneratedReport2;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.TimeFormatter;
import com.orm.SugarRecord;
import com.valnovo.mobileclient.data.SocketRequest.CallType;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.GeneratedReport;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.MidnightEngineSnapshot;
import com.valnovo.mobileclient.domain.StoreForwardRecord;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.AutoFillDatabase;
import com.valnovo.mobileclient.task.MidnightReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * J40: the midnight alarm saves the day's engine snapshot; at the next login a call and a report
 * left in the old (Sugar) store move to Room (the call is then sent), the server's form auto data
 * is imported into its table, and of two old duty logs the one that ended before the wipe
 * threshold is wiped while the one still running past it stays, unsynced, and is sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldDataTest {

    /**
     * Writes a field by reflection for the record fields the test cannot otherwise set.
     * getDeclaredField only looks at the record's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(Object record, String field, Object value) throws Exception {
        Field f = record.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(record, value);
    }

    @Test
    public void snapshotMigrationImportAndWipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity menu = startAndLogIn();
        Driver driver = DriverSession2.getLegacyDriver();

        // the midnight alarm the timer service set fires
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Picks the alarm whose PendingIntent targets MidnightReceiver. Alarms with no
        // PendingIntent (operation null) are skipped before the intent is read.
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && MidnightReceiver.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
        assertNotNull("no midnight alarm", midnight);
        // send() delivers the saved intent as the alarm would. The loop then gives the receiver up
        // to 60 × 500 ms = 30 s to store the snapshot.
        midnight.operation.send();
        for (int i = 0; i < 60 && MidnightEngineSnapshot.getAllMidnightSnapshots(driver.getId()).isEmpty(); i++) {
            runFor(500);
        }
        assertEquals(1, MidnightEngineSnapshot.getAllMidnightSnapshots(driver.getId()).size());

        // left by an older version: a driver's message call queued and a report in the Sugar store
        MessengerMessage message = new MessengerMessage(driver, "Left in the old queue", false);
        message.save();
        // The call is built in the queued form: the session id tagged SESSION_ID, then the body,
        // an empty argument and the priority, with the message's Sugar id set as data.
        SocketRequest call = new SocketRequest().setCallType(CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.android_insertmessage")
                .addArgument(DriverSession2.getSessionId(), "SESSION_ID")
                .addArgument(message.getBody()).addArgument("").addArgument(message.getPriority())
                .setSugarIdAsData(message);
        StoreForwardRecord record = new StoreForwardRecord();
        record.setCreateTimestamp(System.currentTimeMillis());
        record.setDischargeAfterTimestamp(0L);
        // Fingerprint, priority and function name are all taken from the same call that is
        // serialized, so the record's columns describe the request it holds.
        record.setRequestAsBase64(call.serializeToBase64());
        record.setFingerprint(call.getFingerprint());
        record.setPriority(call.getCallPriority());
        record.setFunctionName(call.getFunctionName());
        set(record, "driverId", driver.getId());
        record.save();
        GeneratedReport report = new GeneratedReport();
        // One hour back, kept in reportTime so the comment can be looked up later by the same
        // driver and timestamp.
        long reportTime = System.currentTimeMillis() - 3600000L;
        set(report, "reportType", 2);
        set(report, "driverId", driver.getId());
        set(report, "comment", "Left in the old store");
        set(report, "timestamp", reportTime);
        report.save();

        // duty logs of 8 and 7 months ago, never sent: the older ended 7 months ago, the newer runs on
        long month = 30L * 24 * 3600 * 1000;
        // month is built from 30L, so 30 × 24 × 3600 × 1000 = 2 592 000 000 ms is computed in long
        // arithmetic; as an int product it would overflow past 2 147 483 647.
        ELEventFinal older = new ELEventFinal(driver, System.currentTimeMillis() - 8 * month, DutyType.OFF_DUTY, driver.getAobrdrulesetId());
        older.save();
        ELEventFinal newer = new ELEventFinal(driver, System.currentTimeMillis() - 7 * month, DutyType.ON_DUTY, driver.getAobrdrulesetId());
        newer.save();

        // the server has a lookup table for the company's forms, and a new system message
        addServerRow("formdatabases jsmith 'TRAILER_LOOKUP','CODE ,NAME\\r\\nT7,Reefer 7\\r\\nT9,Flatbed 9',''");
        addServerRow("systemmessages ACME '2','Winter routes start Monday.','Routes'");

        // The form row is CSV with the header CODE ,NAME and two rows, its line breaks written as
        // the escaped text \r\n. Logging out and in again runs the login with all the seeded data
        // and server rows in place.
        Activity login = logOut(menu);
        logIn(login, "jsmith", "trucker1", "ACME");
        reachMainMenu(app, login);

        // the old store is empty: the call went to the server, the report is in Room
        assertEquals(0, SugarRecord.count(StoreForwardRecord.class));
        assertEquals(0, SugarRecord.count(GeneratedReport.class));
        awaitRequest("GPS.android_insertmessage", "Left in the old queue");
        // The report is read on a pool thread through supplyAsync and joined with get, as
        // StoreForwardTest's queued helper also does.
        assertEquals("Left in the old store", CompletableFuture.supplyAsync(
                () -> GeneratedReport2.Companion.buildFileComment(driver.getId(), reportTime)).get());

        // the auto data table as the server sent it
        List<String> names = new AutoFillDatabase(app).getColumnValues("TRAILER_LOOKUP", "NAME");
        // Two values in the order of the CSV rows, without the header cell.
        assertEquals(List.of("Reefer 7", "Flatbed 9"), names);

        // the log that ended before the threshold is gone, the other stays and was sent
        assertNull(SugarRecord.findById(ELEventFinal.class, older.getId()));
        assertNotNull(SugarRecord.findById(ELEventFinal.class, newer.getId()));
        // The newer log's start is formatted with the app's date-time format, so it can be matched
        // as text inside the sent requests.
        String start = TimeFormatter.INSTANCE.getDateTimeFormat().formatMillis(newer.getTimestamp());
        assertTrue("the unsynced log was not sent", received("GPS.android_inserteldhosstatus").stream().anyMatch(r -> r.contains(start)));
    }
}
