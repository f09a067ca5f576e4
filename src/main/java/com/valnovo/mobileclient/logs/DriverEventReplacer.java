/*
 * Rebuilds a driver's hours-of-service state by creating a fresh `DriverEventEngine`, registering
 * it in `DriverSession2`, and recalculating it from a list of events. When recalculation finishes,
 * `commitDriverState` persists the outcome and starts a sync task. The nested engine supplies the
 * data hooks the base `HosLogEngine` needs: rule sets, logs, mileage, snapshots and settings.
 * `getDutyStatusText` formats a one-line summary from any engine.
 */
package com.valnovo.mobileclient.logs;

import android.content.Context;
import android.util.Log;

import com.brisazo.util.EventBus;
import com.brisazo.config.CoreAccessor;
import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.hosengine.api.DriverTimeContext;
import com.brisazo.hosengine.api.LocationFix;
import com.brisazo.hosengine.api.LogEntry;
import com.brisazo.hosengine.api.RuleSet2;
import com.brisazo.hosengine.api.VehicleStatus;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.MidnightEngineSnapshot;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.singletons.EngineDataCache;
import com.valnovo.mobileclient.singletons.MileageCache;
import com.valnovo.mobileclient.utils.DurationFormat;
import com.valnovo.mobileclient.utils.DutyStatusPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DriverEventReplacer {

    private static final String TAG = "com.valnovo.mobileclient.logs.h";

    public static void replaceEvents(
        Driver driver,
        List<ELEventFinal> driverEvents,
        boolean resetTelematics
    ) {
        // A null driver is only logged; no engine is created or registered.
        if (driver == null) {
            Log.e(TAG, "replaceForDriver: driver == null");
        } else {
            DriverEventEngine engine = new DriverEventEngine(driver);
            // The new engine is registered in the session before recalculation starts.
            DriverSession2.setEngineEvents(driver.getId(), engine);

            // The callback's boolean becomes the `recalculated` flag that `commitDriverState`
            // saves.
            engine.recalculate(driverEvents, r -> resetAndRecalculate(engine, resetTelematics, r));
        }
    }

    private static void resetAndRecalculate(DriverEventEngine engine, boolean resetTelematics, boolean r) {
        engine.commitDriverState(r, resetTelematics);
    }

    /**
     * Returns the duty name, the formatted time and the label joined by single spaces. Driving and
     * on-duty are both shown under the DRIVING name with the available driving time. Sleeper and
     * off-duty are shown under OFF_DUTY with the required rest time. Any other duty type yields
     * two spaces, and a null engine or driver yields an empty string.
     */
    public static <T extends LogEntry, D extends DriverTimeContext> String getDutyStatusText(
        Context ctx,
        HosLogEngine<T, D> engine
    ) {
        String dutyType = "";

        if (engine != null && engine.getDriver() != null) {
            String time;
            String label;
            switch (engine.getDutyType2()) {
                case DRIVING:
                case ON_DUTY:
                    label = ctx.getString(R.string.available);
                    time = DurationFormat.formatDurationOrFallback(engine.getAvailableDrivingTime(), "0m 0s");
                    dutyType = DutyType.DRIVING.getHumanName();
                    break;

                case SLEEPER:
                case OFF_DUTY:
                    dutyType = DutyType.OFF_DUTY.getHumanName();
                    time = DurationFormat.formatDurationOrFallback(engine.getRequiredRestTime(), "0m 0s");
                    label = ctx.getString(R.string.required);
                    break;

                default:
                    time = "";
                    label = "";
                    break;
            }

            return dutyType + " " + time + " " + label;
        }

        return "";
    }


    public static class DriverEventEngine extends HosLogEngine<ELEventFinal, Driver> {

        public DriverEventEngine(Driver driver) {
            super(driver);
        }

        /**
         * When the engine's driver is the session's current driver and the last event is not
         * driving, it broadcasts that the countdown was interrupted. It then saves the last duty
         * type and the recalculated flag, and launches a sync task with the engine's events.
         * Alerts are dismissed only when `resetTelematics` is set.
         */
        public void commitDriverState(boolean recalculated, boolean resetTelematics) {
            if (getDriver() == DriverSession2.getCurrentDriver()
                    && getLastEvent() != null
                    && getLastEvent().getDutyType() != DutyType.DRIVING) {
                EventBus.send("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED", new Object[0]);
            }
            if (getLastEvent() != null) {
                DutyStatusPrefs.saveDutyType(getDriver().getId().longValue(), getLastEvent().getDutyType());
            }
            DutyStatusPrefs.saveEngineState(getDriver().getId(), recalculated);
            new DriverStateSyncTask(getDriver(), getEvents()).execute(new Void[0]);
            if (resetTelematics) {
                DriverLimitsWatcher.getInstance().dismissAllAlerts();
            }
        }

        @Override
        public boolean isRecalcCheckEnabled() { return false; }
        @Override
        public boolean isAsync() { return true; }
        /**
         * Recalculation is enabled only for a present driver whose elog is allowed.
         */
        @Override
        public boolean isRecalcEnabled() { return getDriver() != null && getDriver().isElogAllowed(); }


        // Reloads the driver when it has no server-side id yet
        private void refreshServerSideId() {
            if (getDriver() != null) {
                if (getDriver().getServerSideId() == null) {
                    Driver refreshedDriver = (Driver) CoreAccessor.getTerminalFor(getDriver().getId());

                    setDriver(refreshedDriver);
                }
            }
        }

        /**
         * Reloads the driver's events of type 1 and passes them to `replaceEvents` with telematics
         * reset. That registers a new engine in the session in place of this one.
         */
        public void resetEvents() {
            if (getDriver() == null) {
                Log.e(TAG, "resetImpl: driver == null");
            } else {
                List<ELEventFinal> list = EventLogQuery.findEventsOfTypeForDriver(getDriver(), 1);

                // Passes a new list, so the engine works on its own copy of the query result.
                replaceEvents(getDriver(), new ArrayList<>(list), true);
            }
        }

        @Override
        public void log(String logString) {
            Log.d(TAG, logString);
        }

        @Override
        public RuleSet2 getRuleSetById(int ruleSetId) {
            return RuleSet.getRuleSetFromDatabaseById(ruleSetId);
        }

        @Override
        public LocationFix getSettings() {
            return EngineDataCache.getInstance().getSnapshot();
        }

        /**
         * Left empty, so recording an event triggers no extra work here.
         */
        @Override
        public void onEventRecorded(ELEventFinal newEvent) {
        }

        @Override
        public void addEvent(ELEventFinal newEvent) {
            // The id is refreshed first, so the event is attached to the reloaded driver whenever
            // one was fetched.
            refreshServerSideId();
            newEvent.setDriver(getDriver());
            super.addEvent(newEvent);
        }

        @Override
        public List<ELEventFinal> getLogs() {
            Integer serverSideId = getDriver().getServerSideId();

            return EventLogQuery.findActiveByDriverServerId(serverSideId);
        }

        @Override
        public Double getMileageAt(Long t) {
            // Mileage is looked up by day of year in the device's default time zone; for example,
            // a timestamp on February 1 maps to key 32.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(t);

            return MileageCache.forDriver(getDriver()).getMileage(Integer.valueOf(day.get(Calendar.DAY_OF_YEAR)));
        }

        @Override
        public List<VehicleStatus> getRawEvents() {
            // Snapshots are copied into a new list typed as `VehicleStatus`.
            return new ArrayList<>(MidnightEngineSnapshot.getAllMidnightSnapshots(getDriver().getId().longValue()));
        }
    }

}
