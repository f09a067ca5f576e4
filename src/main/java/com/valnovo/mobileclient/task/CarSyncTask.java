/*
 * Stores a driver's vehicle list from a server response in the local Sugar ORM database, working
 * off the main thread, and then reports the download. startCarSync records the response, driver id
 * and replace flag in fields and starts the task on the thread pool. The background step parses
 * the downloaded cars and loads the cars already stored for that driver. It then either deletes
 * all stored cars or drops each downloaded car whose server id is already stored, and saves what
 * remains. Back on the main thread the download is broadcast, and the driver's login controller,
 * if one exists, gets both vehicle stages marked done.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.orm.SugarRecord;

import java.util.List;

public class CarSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "com.valnovo.mobileclient.task.o";

    /**
     * Set by the caller: true replaces the stored list wholesale, false only adds cars whose
     * server ids are not stored yet.
     */
    private boolean replaceExisting;
    private long driverId;
    private SocketResponse response;
    private List<Car> downloadedCars;
    private List<Car> existingCars;

    @Override
    protected Void doInBackground(Void... params) {
        return loadCarsInBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyCarsDownloaded(aVoid);
    }

    protected Void loadCarsInBackground(Void... params) {
        Log.i(TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        downloadedCars = Car.parseArguments(response, driverId);
        existingCars = Car.getAllFromIH(driverId);

        if (replaceExisting) {
            deleteOldCars();
        }
        else {
            removeDuplicateCars();
        }

        saveCars();
        return null;
    }

    private void deleteOldCars() {
        if (ClientUtils.isNotEmpty(existingCars)) {
            SugarRecord.deleteInTx(existingCars);
        }
    }

    /**
     * Compares each downloaded car with every stored car and removes the downloaded copy on the
     * first server id match.
     */
    private void removeDuplicateCars() {
        for (int i = 0; i < downloadedCars.size(); i++) {
            Car loadedCar = downloadedCars.get(i);

            for (int j = 0; j < existingCars.size(); j++) {
                Car existing = existingCars.get(j);
                if (loadedCar.getServerId() == existing.getServerId()) {
                    downloadedCars.remove(i);
                    String msg = "SaveCarsInLocalDb: removed car " + loadedCar.getName() + ", serverId:" + loadedCar.getServerId() + ", from downloaded list because we already have it";
                    Log.i(TAG, msg);
                    // Removing index i shifts the next car into slot i, so i steps back before the
                    // outer loop increments it. With downloaded ids [5,7] and stored [5], car 5 is
                    // removed at i=0, i becomes -1 and then 0 again, and car 7 is checked next.
                    i--;
                    // One match is enough, and the removed car must not be compared again.
                    break;
                }
            }
        }
    }

    private void saveCars() {
        // Saves in one transaction, and only when cars are left to save.
        if (ClientUtils.isNotEmpty(downloadedCars)) {
            SugarRecord.saveInTx(downloadedCars);
        }
    }
    protected void notifyCarsDownloaded(Void aVoid) {
        EventBroadcaster.sendDownloadSuccess(DataType.COMPANY_VEHICLES);
        LoginController loginController = DriverSession2.getLoginController(driverId);
        if (loginController != null) {
            loginController.markStageCompleted(LoginController.Stage.DOWNLOAD_VEHICLE_IF_CODRIVER);
            loginController.markStageCompleted(LoginController.Stage.DOWNLOAD_VEHICLE);
        }
        else {
            // Without a controller no stage can be marked, so a login fault is shown. The flag
            // passed with it tells whether this driver id equals the currently presented driver
            // id.
            EventBroadcaster.showLoginFaultResource(R.string.error_downloading_cars, ClientUtils.isEqualSafe(DriverSession2.getPresentedDriverId(), driverId));
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("There is no loginController for driverId = " + driverId + ", won't mark DOWNLOAD_VEHICLE");
        }
        Log.i(TAG, "Async finished");
    }

    public void startCarSync(SocketResponse response, long driverId, boolean replaceExisting) {
        // An empty response never starts the task, so no broadcast or stage marking happens.
        if (ClientUtils.isEmpty(response)) {
            return;
        }

        this.replaceExisting = replaceExisting;
        this.driverId = driverId;
        this.response = response;

        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        // An AsyncTask instance can be executed only once, so each sync needs a new task object.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
