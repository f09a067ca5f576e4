/*
 * Compares the driver's current HOS sub-statuses with those saved in shared preferences at an
 * earlier login, and prompts the driver when some were removed or added. On the first run it only
 * saves the list and reports no change. Later runs call fillSubStatusLists, which builds two " &
 * "-joined strings. Disabled lists saved names whose ids are now absent; enabled lists
 * descriptions of current sub-types whose ids were not saved. If either string is non-blank, a
 * dialog receives both strings and the driver id.
 */
package com.valnovo.mobileclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;

import java.util.ArrayList;
import java.util.List;

public class SubStatusCheckTask extends AsyncTask<Void, String, Boolean> {

    private static final String LOG_TAG = "com.valnovo.mobileclient.task.e";

    private Driver driver;
    /**
     * Start empty so the separator is skipped before the first name and the final blank test
     * works.
     */
    private String disabledSubStatuses = "";
    private String enabledSubStatuses = "";

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.i(LOG_TAG, "Async background");
        Thread.currentThread().setName(this.getClass().getSimpleName());

        boolean isRepeatedLogin = HosSubtype.wereSubStatusesSavedBefore();
        if (!isRepeatedLogin){
            // The first check only stores the current list and returns false, so no dialog appears
            // on that login.
            HosSubtype.saveListInSharedPreff(driver);
            return false;
        }

        fillSubStatusLists();

        return ClientUtils.isNotBlank(disabledSubStatuses) || ClientUtils.isNotBlank(enabledSubStatuses);
    }

    private List<HosSubtype> getAllSubtypes() {
        List<HosSubtype> allAvailableSubtypes = new ArrayList<>();
        // Client and ELD sub-types are merged into one list, and any duplicates between them are
        // kept.
        allAvailableSubtypes.addAll(driver.getHosSubtypesClient());
        allAvailableSubtypes.addAll(driver.getHosSubtypesELD());
        return allAvailableSubtypes;
    }

    private void fillSubStatusLists() {
        List<HosSubtype> allAvailableSubtypes = getAllSubtypes();
        // savedNames is read at the same index as savedIds, so the name at index i must belong to
        // the id at index i.
        List<Integer> savedIds = HosSubtype.getIdListFromSharedPreff();
        List<String> savedNames = HosSubtype.getNameListFromSharedPreff();

        //disabled
        for (int i = 0; i < savedIds.size(); i++){
            boolean wasNotDeleted = false;
            for (HosSubtype hs : allAvailableSubtypes){
                // A saved id counts as still present when any current sub-type has that id.
                if (hs.getHosId() == savedIds.get(i)){
                    wasNotDeleted = true;
                    break;
                }
            }
            if (!wasNotDeleted){
                // Example: saved sub-types A and B both gone gives "A & B".
                if (ClientUtils.isNotBlank(disabledSubStatuses)) {
                    disabledSubStatuses += " & ";
                }
                disabledSubStatuses += savedNames.get(i);
            }
        }

        //enabled
        for (HosSubtype hs : allAvailableSubtypes){
            boolean wasPreviouslyPresent = false;
            for (Integer id : savedIds){
                // A current sub-type is new when none of the saved ids match its id.
                if (hs.getHosId() == id){
                    wasPreviouslyPresent = true;
                    break;
                }
            }
            if (!wasPreviouslyPresent){
                if (ClientUtils.isNotBlank(enabledSubStatuses)) {
                    enabledSubStatuses += " & ";
                }
                enabledSubStatuses += hs.getDescription();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean finalResult) {
        showResult(finalResult);
    }

    protected void showResult(Boolean finalResult) {
        Log.i(LOG_TAG, "Async finished");
        // The dialog appears only when at least one sub-status was removed or added.
        if (finalResult){
            EventBroadcaster.showInfoDialogWithBundle(DialogInfoType.NO_SPECIAL_SUBTYPES_PROMPT, ClientUtils.toBundle(
                "DISABLED_SUB_STATUSES", disabledSubStatuses,
                "ENABLED_SUB_STATUSES", enabledSubStatuses,
                "DRIVER_ID", driver.getId()
            ));
        }
    }

    public void startCheck(Driver driver){
        // A null driver is ignored and the task never starts.
        if (driver == null) return;

        this.driver = driver;

        Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
