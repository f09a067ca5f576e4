/*
 * Lists form kinds, each with a numeric position, a label string resource and an icon resource. A
 * form template counts as a kind when its type column contains the tag "#position#", so a type
 * value holding several tags matches each of them. hasFormForDriverId counts a driver's
 * non-deleted templates matching the tag through the ORM query API. checkExistenceAsync runs that
 * check for the session's current driver on a background pool and reports the result on the main
 * thread.
 */
package com.valnovo.mobileclient.model.form;

import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.session.DriverSession2;
import com.orm.query.Condition;
import com.orm.query.Select;

/**
 * Declaration order differs from position order; lookups go by position, so reordering constants
 * is harmless, but positions must stay unique.
 */
public enum FormType {
    GENERAL(6, R.string.form_type_general, R.drawable.ic_form_general_grey_24dp),
    STOP(7, R.string.form_type_stop, R.drawable.ic_form_stop_grey_24dp),
    CLOCK_IN(8, R.string.form_type_clock_in, R.drawable.ic_form_clock_in_grey_24dp),
    CLOCK_OUT(9, R.string.form_type_clock_out, R.drawable.ic_form_clock_out_grey_24dp),
    LOGIN(10, R.string.form_type_login, R.drawable.ic_form_log_in_grey_24dp),
    LOGOUT(11, R.string.form_type_logout, R.drawable.ic_form_log_out_grey_24dp),
    STOP_COMPLETION(12, R.string.form_type_stop_completion, R.drawable.ic_form_stop_completion_grey_24dp),
    JOB_ACCEPT(13, R.string.form_type_job_acceptance, R.drawable.ic_form_stop_accept_grey_24dp),
    JOB_DECLINE(14, R.string.form_type_job_rejection, R.drawable.ic_form_stop_reject_grey_24dp),
    STOP_ENROUTE(15, R.string.form_type_stop_enroute, R.drawable.ic_form_en_route_grey_24dp),
    STOP_ARRIVAL(16, R.string.form_type_stop_arrival, R.drawable.ic_form_stop_arrival_grey_24dp),
    ROUTE_COMPLETED(21, R.string.route_completed, R.drawable.ic_form_route_completed_grey_24dp),
    ROUTE_DECLINED(23, R.string.route_declined, R.drawable.ic_form_route_decline_grey_24dp),
    ROUTE_ACCEPTED(22, R.string.route_accepted, R.drawable.ic_form_route_accepted_grey_24dp),
    ROUTE_STARTED(20, R.string.route_started, R.drawable.ic_form_route_started_grey_24dp),
    STOP_STARTED(17, R.string.stop_started, R.drawable.ic_form_stop_started_grey_24dp),
    JOB_RELEASE(18, R.string.job_release, R.drawable.ic_form_stop_release_grey_24dp),
    ROUTE(19, R.string.route, R.drawable.ic_form_route_grey_24dp)
    ;

    private static final String TAG = FormType.class.getName();

    private final int position;
    private final int descriptionResourceId;
    private final int iconResourceId;

    FormType(int position, int descriptionResourceId, int iconResourceId) {
        this.position = position;
        this.descriptionResourceId = descriptionResourceId;
        this.iconResourceId = iconResourceId;
    }

    /**
     * Linear search by position; an unknown value such as 5 or 24 throws IllegalArgumentException.
     */
    public static FormType fromPosition(int position) {
        for (FormType type: values()) {
            if (type.position == position) {
                return type;
            }
        }
        throw new IllegalArgumentException("There is no FormType for position: " + position);
    }

    public static void checkExistenceAsync(final FormType formType, final OnCheckListener listener) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "]");
        // THREAD_POOL_EXECUTOR lets several checks run in parallel instead of queuing on
        // AsyncTask's serial executor.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                Log.i(TAG, "Async background");
                // The rename stays on the pool thread after the task ends.
                Thread.currentThread().setName("Checking existence of form " + formType);
                return hasForm(formType);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.i(TAG, "Async finished");
                // onPostExecute runs on the main thread; a null listener means the result is
                // discarded.
                if (listener != null) {
                    listener.onCheck(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null current driver id makes this return false.
     */
    public static boolean hasForm(FormType formType) {
        return formType.hasFormForDriverId(DriverSession2.getCurrentDriverId());
    }

    /**
     * For STOP this gives "%#7#%", the same pattern hasFormForDriverId matches against.
     */
    public String getTag() {
        return "%#" + getPosition() + "#%";
    }

    public int getPosition() {
        return position;
    }

    public int getDescriptionResourceId() {
        return descriptionResourceId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public boolean hasFormForDriver(Driver driver) {
        if (driver == null) {
            return false;
        }
        return hasFormForDriverId(driver.getId());
    }

    public boolean hasFormForDriverId(Long driverId) {
        if (driverId == null) {
            return false;
        }
        try {
            final long count = Select.from(FormTemplate.class)
                    .where(Condition.prop("driver_id").eq(driverId),
                            Condition.prop("deleted").eq((Object) "0"),
                            Condition.prop("type").like("%#" + getPosition() + "#%"))
                    .count();
            return count > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface OnCheckListener {
        void onCheck(boolean exists);
    }
}
