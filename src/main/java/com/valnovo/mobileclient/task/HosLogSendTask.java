/*
 * Builds a plain-text diagnostic report of a driver's hours-of-service state and uploads it
 * gzip-compressed and Base64-encoded. sendHosLogs stores the driver id and flag, then starts the
 * task on the thread pool. doInBackground looks up the driver and its engine, quietly returning if
 * either is missing. It appends a header, generator lines for duty events, raw events, engine
 * timelines, flags, limits, a recap and per-day totals. The report is logged locally and then
 * passed to compressAndUpload. With includeInconsistency set, the report gets a prefix and the
 * engine's events are reset after the upload attempt.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.brisazo.config.CoreAccessor;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosFlag;
import com.brisazo.hosengine.HosLogCalculator;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.DateUtils;
import com.brisazo.util.TimeFormatter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.DriverEventReplacer.DriverEventEngine;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.MileageCache;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DateFormatter;
import com.valnovo.mobileclient.utils.DurationFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class HosLogSendTask extends AsyncTask<Void, String, Void> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.task.i";

    /**
     * Both fields are written by sendHosLogs before execution and read on the worker thread.
     */
    private long driverId;
    private boolean includeInconsistency;

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(LOG_TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        Driver driver = (Driver) CoreAccessor.getTerminalFor(driverId);
        if (driver == null) return null;
        HosLogEngine<ELEventFinal, Driver> engine = DriverSession2.getEngineEvents(driver);
        if (engine == null) return null;

        // Flags are computed once, before the report is built, and listed near its end.
        Collection<HosFlag> flags = DriverSession2.getHosFlags(driver).computeFlags(engine, true);
        List<ELEventFinal> eventList = engine.getLogsCopy();

        StringBuilder sb = new StringBuilder();
        if (includeInconsistency){
            sb.append("Requested from Inconsistency: \n\n");
        }
        LoginController lc = DriverSession2.getLoginController(driver);
        ExitController ec = DriverSession2.getExitController(driver);
        sb.append("Driver: \n");
        sb.append(driver.getFullName()).append("(").append(driver.getId()).append("/").append(driver.getServerSideId()).append(")\n");
        sb.append(engine.isInitialized() ? "engine is initialized\n" : "engine is not initialized\n");
        sb.append("Login Controller stage: ").append(lc!=null ? lc.getNextStage() : "none").append("\n");
        sb.append("Logout Controller stage: ").append(ec!=null ? ec.getNextStage() : "none").append("\n");
        sb.append("DeviceId: ").append(AppPreferences.getInstance().getDeviceId()).append("\n");
        sb.append(TimeFormatter.DateFormatter2.format(System.currentTimeMillis())).append(" (UTC: ").append(DateUtils.formatUtc(System.currentTimeMillis())).append(")\n");
        sb.append("\nGenerators: \n");

        // Only duty events become generator lines; all events, duty or not, are listed again under
        // Logs.
        for (ELEventFinal e : eventList){
            if (!e.isDutyEvent()) continue;

            // Example: dur = 3,723,000 ms gives hours 1, mins (3,723,000 - 3,600,000) / 60,000 =
            // 2, secs (123,000 - 120,000) / 1000 = 3.
            long dur = e.endTimestamp - e.getTimestamp();
            long hours = dur / (1000*60*60);
            long mins = (dur - hours*1000*60*60)/(60*1000);
            long secs = (dur - hours*1000*60*60- mins*60*1000)/1000;

            // Each line reads like .add(1, 2, 3,<duty type>, RULESET + <id>, <flags>), one per
            // duty event in log order.
            sb.append(".add(").append(hours).append(", ").append(mins).append(", ").append(secs).append(",").append(e.getDutyType());
            sb.append(", RULESET + ").append(e.getRuleSetId());
            if (e.isAgriculturalExempt()) sb.append(", AGRICULTURAL_EXEMPT");
            if (e.isExceed16hrUsed()) sb.append(", EXCEED_16HR");
            if (e.isOilfieldException()) sb.append(", OILFIELD_EXCEPTION");
            if (e.isDeferringOffduty()) sb.append(", DEFERRING_OFF_DUTY");
            if (e.isAdverseConditions()) sb.append(", INCLEMENT_WEATHER");
            if (e.isOutsideVehicleMode()) sb.append(", OUTSIDE_VEHICLE");
            if (e.isSeatPassenger()) sb.append(", SEAT_PASSENGER");
            if (e.isCMVPersonalUse()) sb.append(", CMV_PERSONAL_USE");
            if (e.isPlanningSplitSleeper()) sb.append(", PLANNING_SPLIT_SLEEPER");
            sb.append(")\n");
        }
        // The Logs heading is written only when there is at least one event.
        if (ClientUtils.isNotEmpty(eventList)){
            sb.append("\nLogs: \n");
            for (ELEventFinal e : eventList){
                sb.append(e.toString()).append("\n")   ;
            }
        }
        sb.append("\nEngine: \n");
        sb.append(engine.describeTimelines());

        if (ClientUtils.isNotEmpty(flags)){
            sb.append("\nFlags: \n");
            for (HosFlag f : flags){
                sb.append(f.describe()).append("\n");
            }
        }


        sb.append("\nCalculations: \n");
        // Every duration is formatted with "0s" as the fallback text.
        sb.append("Driving in workshift: ").append( DurationFormat.formatShortDurationOrFallback(engine.getDrivingInWorkshiftUsed(), "0s")).append("\n") ;
        sb.append("Workshift Length Limit: ").append( DurationFormat.formatShortDurationOrFallback(engine.getShiftLengthLimit(), "0s")).append("\n") ;
        sb.append("Without Break Limit: ").append( DurationFormat.formatShortDurationOrFallback(engine.getWithoutBreakLimit(), "0s")).append("\n") ;
        sb.append("Onduty In Cycle Limit: ").append( DurationFormat.formatShortDurationOrFallback(engine.getOndutyInCycleLimit(), "0s")).append("\n") ;
        sb.append("Cons OffDuty Required For Workshift Reset: ").append( DurationFormat.formatShortDurationOrFallback(engine.getConsOffDutyRequiredForWorkshiftReset(), "0s")).append("\n") ;
        sb.append("Cons OffDuty Required For Short Break: ").append( DurationFormat.formatShortDurationOrFallback(engine.getConsBreakRequiredForShortBreak(), "0s")).append("\n") ;
        sb.append("Cons OffDuty Required For Cycle Reset: ").append( DurationFormat.formatShortDurationOrFallback(engine.getConsOffDutyRequiredForCycleReset(), "0s")).append("\n") ;
        sb.append("Driving In Workshift Limit: ").append( DurationFormat.formatShortDurationOrFallback(engine.getDrivingInWorkshiftLimit(), "0s")).append("\n") ;
        sb.append("Workshift Length Limit: ").append( DurationFormat.formatShortDurationOrFallback(engine.getWorkshiftLengthLimit(), "0s")).append("\n") ;

        // The first argument is a day offset built from the rule set's calculation cycle; with an
        // 8-day cycle, today uses 1 - 8 = -7 and tomorrow uses 2 - 8 = -6.
        long[] todayMileageDurations = engine.calculateMileage(1 - engine.getRules().getCalculationCycle_d(), System.currentTimeMillis(), true);
        long[] tomorrowMileageDurations = engine.calculateMileage(2 - engine.getRules().getCalculationCycle_d(), System.currentTimeMillis(), true);

        sb.append("\nRecap: \n");
        // Today's total adds the ON_DUTY and DRIVING entries of the mileage array, located by each
        // duty type's countPresentBefore() index.
        sb.append("Today: ").append(
                DurationFormat.formatShortDurationOrFallback(
                        todayMileageDurations[DutyType.ON_DUTY.countPresentBefore()]
                                + todayMileageDurations[DutyType.DRIVING.countPresentBefore()]
                        , "0s"
                )
        ).append("\n") ;
        sb.append("Tomorrow: ").append(
                DurationFormat.formatShortDurationOrFallback(
                        tomorrowMileageDurations[DutyType.ON_DUTY.countPresentBefore()]
                                + tomorrowMileageDurations[DutyType.DRIVING.countPresentBefore()]
                        , "0s"
                )
        ).append("\n") ;

        // One line per cycle day, starting with today (i = 0) and going back cycleDays - 1 days.
        int cycleDays = engine.getCycleDays();
        for (int i = 0; i < cycleDays; i++){
            Calendar cal = DateUtils.getDayByOffset(driver, -i);
            long ts = cal.getTimeInMillis();
            long[] durs = engine.calculateDurations(-i, System.currentTimeMillis(), true);
            long[] durs1 = engine.calculateMileage(-i, System.currentTimeMillis(), true);
            // These arrays are indexed by getValue() - 1; the line shows the durations total, and
            // the mileage-array total in parentheses.
            long onDutiesAndDrivings = durs[DutyType.DRIVING.getValue() - 1] + durs[DutyType.ON_DUTY.getValue() - 1];
            long onDutiesAndDrivings1 = durs1[DutyType.DRIVING.getValue() - 1] + durs1[DutyType.ON_DUTY.getValue() - 1];

            String odometerSummary = "0.0";
            // AOBRD drivers take mileage from the cache keyed by day of year; other drivers get a
            // summary from the engine's calc result. Either way "0.0" remains when no data exists.
            if (driver.isAOBRDCompliance()){
                MileageCache mileageCache = MileageCache.forDriver(driver);

                Double totalMileage = mileageCache.getMileage(cal.get(Calendar.DAY_OF_YEAR));

                if (totalMileage != null){
                    // Under the Canadian rule set the mileage is converted to kilometres.
                    if (DriverSession2.isCanadianRuleSet()) {
                        odometerSummary = ClientUtils.milesToKm(totalMileage) + "km";
                    } else {
                        odometerSummary = totalMileage + "mi";
                    }
                }
            } else {
                HosLogCalculator calcResult = engine.getCalcResult();
                if (calcResult != null) {
                    odometerSummary = calcResult.formatOdometerSummary(ts, DriverSession2.isCanadianRuleSet());
                }
            }

            sb.append(DateFormatter.formatMillis("MMM dd", ts)).append(" ").append(odometerSummary).append(" ").append(
                DurationFormat.formatShortDurationOrFallback(onDutiesAndDrivings, "0s"))
                    .append(" (").append( DurationFormat.formatShortDurationOrFallback(onDutiesAndDrivings1, "0s")).append(")")
                    .append("\n");
        }

        final String report = sb.toString();
        // Written to the local HOS logger before upload, so a copy is kept even when sending
        // fails.
        LogSupport.getLogger(LogSupport.Instance.HOS_LOGS).log(report);

        compressAndUpload(report, driverId);

        // The engine must be a DriverEventEngine for this cast to succeed; the reset runs only
        // after the upload attempt.
        if (includeInconsistency){
            ((DriverEventEngine)engine).resetEvents();
        }

        return null;
    }

    private static void compressAndUpload(String uncompressedData, Long driverId) {
        // Above 1,500,000 characters the report is replaced by a short notice, so the server still
        // receives a record of the attempt.
        if (uncompressedData.length() > 1500000){
            Log.w(LOG_TAG, "Max sent log size exceeded, not sending out");
            uncompressedData = "Max sent log size exceeded, not sending out";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(baos);
            byte[] dataBuffer = uncompressedData.getBytes("utf-8");
            out.write(dataBuffer);
            // Closing before reading the buffer writes the gzip trailer, so the bytes encoded
            // below form a complete stream.
            out.close();
            // NO_WRAP keeps the Base64 text on one line with no newline characters.
            String data = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            Log.i(LOG_TAG, "About to push hos logs, " + uncompressedData.length() + " chars, " + data.length() + " bytes compressed and encode");
            // The payload is sent as a function call with the HOS_LOGS operation context; the
            // encoded data goes in data2.
            SocketRequest methodRequest = new SocketRequest()
                    .setCallType(SocketRequest.CallType.FUNCTION)
                    .setFunctionName("gps.getblobstorageid")
                    .setOperationContext(LogSupport.Instance.HOS_LOGS.name())
                    .setData2(data);
            RequestDispatcher.forDriverId(driverId, methodRequest).dispatch();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error sending hos logs", e);
        } finally {
            // Runs on every path, including when an exception stopped the try before out.close().
            try {
                baos.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error sending hos logs- error closing streams", e);
            }
        }
    }

    @Override
    protected void onPostExecute(Void finalResult) {
        showResult(finalResult);
    }

    protected void showResult(Void finalResult) {
        Log.i(LOG_TAG, "Async finished");
    }


    public void sendHosLogs(Long driverId) {
        // Sends a report without the inconsistency prefix and without the event reset.
        sendHosLogs(driverId, false);
    }

    public void sendHosLogs(Long driverId, boolean includeInconsistency){
        // A null id returns without starting the task.
        if (driverId == null) return;
        this.driverId = driverId;
        this.includeInconsistency = includeInconsistency;
        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
