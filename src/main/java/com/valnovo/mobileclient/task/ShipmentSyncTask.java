/*
 * Replaces a driver's shipments with ones parsed from server rows, off the main thread.
 * startShipmentSync keeps the rows and the driver id and starts the task on the thread pool. The
 * background step deletes the driver's shipments returned for timestamp 0 in one transaction, then
 * parses, tags and saves each row one at a time. The main thread then broadcasts the shipments
 * download.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.SugarRecord;

import java.util.List;

public class ShipmentSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DvirHistorySyncTask.class.getName();

    private long driverId;
    private List<List<String>> rows;

    @Override
    protected Void doInBackground(Void... params) {
        return saveShipmentsInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onShipmentsSynced(aVoid);
    }

    protected final Void saveShipmentsInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Fixed at 0, so the query is not limited to a recent window.
        long timestamp = 0;

        List<Shipment> oldShipments = Shipment.getForDriverAndAfterTimestamp(driverId, timestamp);
        SugarRecord.deleteInTx(oldShipments);

        for (List<String> row : rows) {
            // Each shipment is saved separately, outside the delete transaction, so a failure part
            // way keeps the shipments saved so far.
            Shipment shipment = Shipment.parseResponse(row);
            shipment.setDriverId(driverId);
            shipment.save();
        }

        return null;
    }

    protected void onShipmentsSynced(Void aVoid) {
        EventBroadcaster.sendDownloadSuccess(DataType.SHIPMENTS);
        Log.i(TAG, "Async finished");
    }

    public void startShipmentSync(List<List<String>> rows, long driverId) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");

        this.rows = rows;
        this.driverId = driverId;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
