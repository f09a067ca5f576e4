/*
 * Decides whether to remind the driver about shipments for the current day. startCheck sets the
 * day bounds from the driver's calendar and runs the task on the thread pool. doInBackground moves
 * the start back to the earliest started route and loads the driver's shipments in that range. No
 * shipments gives true and shows the reminder dialog. Otherwise, any exit or start-work controller
 * that is in progress gets its shipment stage marked complete.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;

import com.brisazo.util.DateUtils;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.List;

public class ShipmentRemindTask extends AsyncTask<Void, String, Boolean> {

    /**
     * All three fields are set by startCheck before execution; fromTimestamp is then lowered on
     * the worker thread.
     */
    private long driverId;
    private long fromTimestamp;
    private long toTimestamp;

    @Override
    protected Boolean doInBackground(Void... v) {
        Thread.currentThread().setName(this.getClass().getSimpleName());

        List<Route> routesStartedBeforeToday = Route.getAllStartedRoutes(driverId);
        for (Route r : routesStartedBeforeToday){
            // Example: the day starts at 1000 and a route started at 400, so fromTimestamp becomes
            // 400; routes started later than the day start leave it unchanged.
            fromTimestamp = Math.min(r.getTimestamp(), fromTimestamp);
        }
        List<Shipment> shipments = Shipment.getBetweenForDriver(driverId, fromTimestamp, toTimestamp);
        handleShipments(shipments);
        // True means no shipments were found in the range, which is the case that triggers the
        // reminder.
        return ClientUtils.isEmpty(shipments);
    }

    private void handleShipments(List<Shipment> shipments){
    }

    @Override
    protected void onPostExecute(Boolean finalResult) {
        showReminder(finalResult);
    }

    protected void showReminder(Boolean finalResult) {
        // When the reminder is shown, neither controller stage is marked here.
        if (finalResult){
            EventBroadcaster.showInfoDialog(DialogInfoType.REMIND_ABOUT_SHIPMENT_DIAlOG);
        } else {
            notifyControllers();
        }
    }

    private void notifyControllers() {
        ExitController ec = DriverSession2.getExitController(driverId);
        // Only a controller currently proceeding has its stage marked; a missing or idle
        // controller is skipped.
        if (ec != null && ec.isProceeding()){
            ec.markStageCompleted(ExitController.Stage.REMIND_ABOUT_SHIPMENTS);
        }

        StartWorkController swc = DriverSession2.getStartWorkController(driverId);
        if (swc != null && swc.isProceeding()){
            swc.markStageCompleted(StartWorkController.Stage.CHECK_SHIPMENTS);
        }
    }

    public void startCheck(Driver driver){
        driverId = driver.getId();
        long now = System.currentTimeMillis();
        // Both bounds come from the driver's calendar day around now.
        fromTimestamp = DateUtils.getStartOfDay(driver, now).getTimeInMillis();
        toTimestamp = DateUtils.getEndOfDay(driver, now).getTimeInMillis();
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
