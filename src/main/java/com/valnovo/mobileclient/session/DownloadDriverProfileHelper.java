/*
 * Runs a driver's login-time download of profile data from the fleet server and reports one
 * combined result to a listener. A round starts in downloadProfile or downloadProfileWithUi. Each
 * bumps the static loginAttempt tag, counts each dispatched request in pendingDownloads and
 * attaches the tag to the request. Server replies come back through handleResponse, which drops
 * any reply with a stale tag and routes the rest by function name to a handler that parses and
 * stores the data on a background AsyncTask. Each handler's post-execute step either sends a
 * failed request again through shouldRetry or calls onDownloadingEnd, which notifies the listener
 * once the count reaches zero.
 */
package com.valnovo.mobileclient.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.CannedMessage;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.DriverProfile;
import com.valnovo.mobileclient.domain.HosStatus;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.MidnightEngineSnapshot;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.OfflineSocketResponse;
import com.valnovo.mobileclient.singletons.TrackingProfile;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.ListValues;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("StaticFieldLeak")
public final class DownloadDriverProfileHelper {
    private static final String TAG = DownloadDriverProfileHelper.class.getName();
    /**
     * Number of extra sends allowed for each function name after the first one; see shouldRetry.
     */
    private static final Integer MAX_RETRIES = 5;

    /**
     * Tag of the current round, set as each request's data. It rises when a round starts and again
     * when a round completes, so replies from any earlier round fail the equals checks. It is a
     * boxed Integer and is always compared with equals.
     */
    private static Integer loginAttempt = 0;
    /**
     * Eagerly created single instance; all the round state below lives on it.
     */
    private static final DownloadDriverProfileHelper instance = new DownloadDriverProfileHelper();

    /**
     * Callback of the current round. Each new round replaces it, and it is set to null once it has
     * been called.
     */
    private OnDownloadedListener listener;

    /**
     * Requests of the current round that have no final result yet. The request methods raise it
     * before dispatching, and onDownloadingEnd lowers it and acts when it reaches zero.
     */
    private int pendingDownloads = 0;
    /**
     * Stays true only while every finished request of the round has succeeded.
     */
    private boolean allSuccessful = true;
    @SuppressWarnings("FieldCanBeLocal")
    private int initialDownloadCount;
    /**
     * Id of the round's driver, or -1 before any round has started. It detects a repeat download
     * for the same driver and is the fallback lookup in findDriver and onDownloadingEnd.
     */
    private long driverId = -1;

    /**
     * Sends already used for each function name, keyed by the request's function name.
     */
    private Map<String, Integer> retryCounts = new HashMap<>();

    public static DownloadDriverProfileHelper getInstance() {
        return instance;
    }

    public enum RestOfDataType {SHIPMENT_HISTORY, ASSIGNED_STOPS, UNASSIGNED_STOPS, CLOCK_EVENTS
            , FUEL_LOGS, GENERATED_REPORTS_HISTORY, DOWNLOAD_DVIRS_ALL, DOWNLOAD_DVIRS_ONLY_PRE_TRIP
            , DOWNLOAD_DVIR_HISTORY, DOWNLOAD_DVIR_CONFIRMATION, DOWNLOAD_FORMS_ALL
            , DOWNLOAD_FORMS_ONLY_LOGIN, DOWNLOAD_FORM_AUTO_DATA, DOWNLOAD_TRAILERS
            , DOWNLOAD_REMOTE_VEHICLE_IF_CODRIVER, DOWNLOAD_HISTORIC_MILEAGE, SEND_ECU_LOG
            , DOWNLOAD_HOS_LOGS, DOWNLOAD_SUGGESTED_LOGS, DOWNLOAD_SPECIAL_LOGS, DOWNLOAD_UNASSIGNED_LOGS
            , DOWNLOAD_CERTIFICATION_LOGS, DOWNLOAD_HOS_LOGS_HISTORY, CHECK_IF_THER_IS_BETA, DOWNLOAD_DASHCAM_SETTINGS_REQUEST}

    /**
     * Called from a handler's onPostExecute once a request has a final result, either success or
     * retries used up. Because the result is ANDed into allSuccessful, one failure makes the whole
     * round fail: with three pending requests finishing true, false, true, the listener gets
     * false. The decrement and the zero test run under the instance lock.
     */
    private synchronized void onDownloadingEnd(Context context, boolean successful) {
        allSuccessful &= successful;
        Log.i(TAG, "onDownloadingEnd: for " + pendingDownloads);
        if (--pendingDownloads == 0) {
            Log.i(TAG, "onDownloadingEnd: finish " + (allSuccessful ? "successful" : "failed"));
            ProgressDialogHelper.clearProgress(context, ProgressType.DOWNLOADING_PROFILE_RULES);

            if (listener != null) {
                // If no driver is found, this returns after clearing progress but before the
                // callback, so loginAttempt, listener and the fresh-login flag all keep their
                // values.
                Driver driver = DriverSession2.getDriverByLegacyId(driverId);
                if (driver == null) {
                    Log.e(TAG, "onDownloadingEnd: driver is null.");
                    return;
                }

                // Bumping the tag as the round ends makes replies and post-execute steps that
                // still carry the old tag fail their equals checks. They then neither reach a
                // handler nor decrement the counter again.
                loginAttempt++;
                listener.onDownloaded(driver, allSuccessful);
                // With the listener cleared, a round notifies it at most once; a later zero count
                // without a new round only logs.
                listener = null;
                AppPreferences.getInstance().clearFreshLogin();
            } else
                Log.i(TAG, "onDownloadingEnd: interactionListener is empty");
        }
    }

    /**
     * Starts separate fleet server downloads outside any round. They are not counted in
     * pendingDownloads, carry no loginAttempt tag and never reach the listener. A null driver does
     * nothing.
     */
    public static void refreshDriverServices(Driver driver) {
        if (driver == null)
            return;

        // DVIR issues and confirmation are fetched only when the driver may do DVIR inspections;
        // forms and trailers are fetched for every non-null driver.
        if (driver.isDvirInspectionAllowed()) {
            FleetServerRequests.downloadDvirIssues(driver);
            FleetServerRequests.downloadDvirConfirmation(driver);
        }
        FleetServerRequests.downloadFormsWithTimestamp(driver);
        FleetServerRequests.downloadTrailers(driver);
    }

    /**
     * Receives the outcome of a round. onDownloadingEnd passes the driver looked up by driverId
     * and the combined success flag; downloadProfile also calls it directly with null and false
     * when it is given no driver.
     */
    public interface OnDownloadedListener {
        void onDownloaded(Driver driver, boolean allSuccessful);
    }

    /**
     * Downloads the driver's profile data from the server.
     */
    public void downloadProfile(Driver driver, OnDownloadedListener listener) {
        // Starts a round without showing progress itself. It first loads any stored profile, then
        // sends requests chosen from the driver's permissions and local data, each adding one to
        // pendingDownloads. The tracking profile, driver profile and review midnights are always
        // requested. Rules, HOS statuses, HOS subtypes and canned messages depend on the checks
        // below, so a round counts three to seven requests. The session info request is sent but
        // not counted.
        Log.i(TAG, "downloadDriverProfile: ASKING FOR DOWNLOAD!");
        // A null driver gets an immediate failure callback and no round starts, so the counters
        // and the tag stay as they are.
        if (driver == null) {
            listener.onDownloaded(null, false);
            return;
        }
        // A round still in progress only causes a warning, plus a toast when it belongs to another
        // driver; the new round then takes over.
        if (pendingDownloads > 0) {
            if (driver.getId() == driverId) {
                Log.w(TAG, "downloadDriverProfile: we are trying second time to download that driver info, but is in progress");
            } else {
                Log.w(TAG, "downloadDriverProfile: previous downloading didn't end");
                EventBroadcaster.showToastResource(R.string.last_driver_login_didnt_end);
            }
        }

        // Starting a new round resets the counter even when an earlier round is still running.
        // Late completions from that earlier round no longer match loginAttempt and are not
        // counted.
        pendingDownloads = 0;
        allSuccessful = true;
        // The listener of an abandoned round is replaced here and is never called.
        this.listener = listener;
        driverId = driver.getId();
        //noinspection ConstantConditions
        loginAttempt++;

        // Retry budgets start fresh for this round.
        retryCounts.clear();
        // Loading the stored profile first gives the driver a profile before the server reply
        // arrives, or when none does; an online reply in handleDriverProfile replaces it.
        loadDriverProfileFromDatabase(driver);
        requestTrackingProfile(driver);
        requestDriverProfile(driver);
        FleetServerRequests.insertSessionInfo(driver);

        boolean hasRuleSet = RuleSet.getRuleSetFromDatabaseById(driver.getAobrdrulesetId()) != null;
        // For drivers with elog allowed, profile rules are requested when the
        // DOWNLOADED_FOR_4_1_000 flag is not yet set or the driver's rule set is missing from the
        // database. handleProfileRules sets that flag, so later logins skip this request as long
        // as the rule set stays stored.
        if (!SharedPrefs.instance.getPrefs().getBoolean("DOWNLOADED_FOR_4_1_000", false) || !hasRuleSet)
            if (driver.isElogAllowed())
                requestProfileRules(driver);
        // HOS statuses are downloaded only when the table is empty and elog is allowed. In every
        // other case they are loaded from the local table and no request is sent.
        if (Select.from(HosStatus.class).count() == 0L && driver.isElogAllowed()) requestHosStatuses(driver);
        else HosStatus.setHosStatusesFromLocalDB();
        // HOS subtypes are requested on each login with elog allowed, even when some are already
        // stored.
        if (driver.isElogAllowed()) requestHosSubtypes(driver);
        requestReviewMidnights(driver);
        if (driver.isMessagingAllowed())
            requestCannedMessages(driver);

        initialDownloadCount = pendingDownloads;
        // The progress broadcast goes out after all requests have been dispatched;
        // onDownloadingEnd clears the same progress type when the count reaches zero.
        EventBroadcaster.sendProgress(ProgressType.DOWNLOADING_PROFILE_RULES);
    }

    /**
     * Shows a progress indicator while the driver's profile data is downloaded.
     */
    public void downloadProfileWithUi(Context context, Driver driver, OnDownloadedListener listener) {
        // Starts a round like downloadProfile, but it shows a progress dialog on the given context
        // and requests six data sets without checking permissions or local tables. It does not
        // request the tracking profile, load the stored profile, send session info or reset
        // retryCounts.
        if (pendingDownloads > 0) {
            if (driver.getId() == driverId) {
                Log.w(TAG, "downloadDriverProfile: we are trying second time to download that driver info, but is in progress");
            } else {
                Log.w(TAG, "downloadDriverProfile: previous downloading didn't end");
                ToastHelper.showToast(context, R.string.last_driver_login_didnt_end);
            }
        }

        pendingDownloads = 0;
        allSuccessful = true;
        this.listener = listener;
        driverId = driver.getId();
        //noinspection ConstantConditions
        loginAttempt++;

        // onDownloadingEnd clears this dialog, using the same progress type, when the count
        // reaches zero.
        ProgressDialogHelper.showProgress(context, ProgressType.DOWNLOADING_PROFILE_RULES);
        requestDriverProfile(driver);
        requestProfileRules(driver);
        requestHosStatuses(driver);
        requestHosSubtypes(driver);
        requestReviewMidnights(driver);
        requestCannedMessages(driver);
        initialDownloadCount = pendingDownloads;
    }

    /**
     * Entry point for server replies. It returns false when the request's data tag is not the
     * current loginAttempt or its function name is not one of the seven below. Otherwise it starts
     * the matching handler and returns true. The switch compares strings exactly, so the names
     * must match the requests' function names, case included.
     */
    public boolean handleResponse(Context context, SocketRequest request, SocketResponse response) {
        // Example: a round whose start moves loginAttempt to 4 tags its requests with 4 and then
        // moves the tag to 5 when it completes, so a reply tagged 4 that arrives after that is
        // dropped here.
        if (!request.getData().equals(loginAttempt)) {
            Log.w(TAG, "downloadDriverProfile: received login callback from another login try");
            return false;
        }

        switch (request.getFunctionName()) {
            case "GPS.ANDROID_GETTRACKINGPROFILE":
                handleTrackingProfile(context, request, response); break;
            case "GPS.ANDROID_AOBRDPROFILEREQUEST":
                handleDriverProfile(context, request, response); break;
            case "GPS.ANDROID_GETHOSSTATUSES":
                handleHosStatuses(context, request, response); break;
            case "GPS.ANDROID_GETCANNEDMESSAGES":
                handleCannedMessages(context, request, response); break;
            case "GPS.ANDROID_GETAOBRDPROFILESRULES":
                handleProfileRules(context, request, response); break;
            case "GPS.ANDROID_HOSGETSUBTYPES":
                handleHosSubtypes(context, request, response); break;
            case "GPS.android_reviewmidnights":
                handleReviewMidnights(context, request, response); break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each request method counts itself in pendingDownloads before dispatching and tags the
     * request with the current loginAttempt through setData. handleResponse and each onPostExecute
     * compare against that tag. The session id goes in as the SESSION_ID argument.
     */
    private void requestTrackingProfile(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_GETTRACKINGPROFILE")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt)
        ).dispatch();
    }

    /**
     * Answered by handleDriverProfile.
     */
    private void requestDriverProfile(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_AOBRDPROFILEREQUEST")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt)
        ).dispatch();
    }

    /**
     * Besides the session id, this request passes the driver's server-side id as a second
     * argument; answered by handleReviewMidnights.
     */
    private void requestReviewMidnights(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.android_reviewmidnights")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .addArgument(driver.getServerSideId())
                .setData(loginAttempt))
                .dispatch();
    }

    /**
     * Answered by handleProfileRules.
     */
    private void requestProfileRules(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_GETAOBRDPROFILESRULES")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt)
        ).dispatch();
    }

    /**
     * Answered by handleHosStatuses.
     */
    private void requestHosStatuses(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_GETHOSSTATUSES")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt))
                .dispatch();
    }

    /**
     * Answered by handleCannedMessages.
     */
    private void requestCannedMessages(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_GETCANNEDMESSAGES")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt))
                .dispatch();
    }

    /**
     * Answered by handleHosSubtypes.
     */
    private void requestHosSubtypes(Driver driver) {
        pendingDownloads++;
        RequestDispatcher.forDriver(driver, new SocketRequest()
                .setCallType(SocketRequest.CallType.STORED_PROCEDURE_WITH_CURSOR)
                .setFunctionName("GPS.ANDROID_HOSGETSUBTYPES")
                .addArgument(DriverSession2.getSessionIdByDriver(driver), "SESSION_ID")
                .setData(loginAttempt))
        .dispatch();
    }

    /**
     * Parses the tracking profile on a pool thread and returns whether it succeeded; the
     * post-execute step then retries or ends this request's share of the round. An offline
     * response counts as success and leaves the stored tracking profile alone.
     */
    private void handleTrackingProfile(final Context context, final SocketRequest request, SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (trackingProfile)");
        Log.d(TAG, "onGetTrackingProfile: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (trackingProfile)");
                Thread.currentThread().setName("onGetTrackingProfile");
                try {
                    Driver driver = findDriver(request);
                    if (response instanceof OfflineSocketResponse)
                        return true;

                    // A missing driver or an empty response counts as failure and is retried.
                    if (ClientUtils.isEmpty(response) || driver == null)
                        return false;

                    // Only the first result set is read, and it needs at least three values before
                    // TrackingProfile.update receives it. A set of two values, for example, shows
                    // the incorrect-params toast and fails.
                    List<String> trackingProfile = response.getArguments().get(0);
                    if (trackingProfile == null) {
                        EventBroadcaster.showToastResource(R.string.tracing_params_not_found);
                        return false;
                    }
                    if (trackingProfile.size() < 3) {
                        EventBroadcaster.showToastResource(R.string.tracing_profile_incorect_number_of_params);
                        return false;
                    }

                    TrackingProfile.update(trackingProfile);
                    return true;

                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (trackingProfile)", e);
                }
                // Any exception above ends here, so it is treated like a failed download and
                // retried.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    // A failure with budget left sends the same request object again with a new
                    // fingerprint. Its tag is unchanged, so the reply still passes handleResponse,
                    // and pendingDownloads is not raised a second time. Only a final result
                    // reaches onDownloadingEnd, and only while the round has not moved on.
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetTrackingProfile: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (trackingProfile)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (trackingProfile)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Attaches the stored profile when there is one. With none stored, the driver keeps whatever
     * profile it already had until the server reply fills it in.
     */
    private void loadDriverProfileFromDatabase(Driver driver) {
        DriverProfile profile = DriverProfile.getDriverProfileFromDatabase(driver.getId());
        if (profile != null) {
            driver.setProfile(profile);
        } else {
            Log.i(TAG, "There is no profile in database for that driver (maybe first login of that driver)");
        }
    }

    /**
     * Stores the downloaded driver profile. A missing driver fails here and is retried. Separate
     * toasts tell a timeout (null response) apart from an empty or short reply.
     */
    private void handleDriverProfile(final Context context, final SocketRequest request, final SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (driverProfile)");
        Log.d(TAG, "onGetDriverProfile: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (driverProfile)");
                Thread.currentThread().setName("onGetDriverProfile");
                try {
                    Driver driver = findDriver(request);
                    if (driver == null) {
                        ToastHelper.showToast(context, R.string.login_fault_info);
                    } else if (response instanceof OfflineSocketResponse) {
                        return true;
                    } else if (response == null) {
                        ToastHelper.showToast(context, R.string.login_fault_timeout_info);
                    } else {
                        List<List<String>> responseSets = response.getArguments();
                        Log.d(TAG, "Response received: " + responseSets);
                        if (responseSets == null || responseSets.size() == 0) {
                            ToastHelper.showToast(context, R.string.login_fault_info);
                        } else {
                            List<String> values = responseSets.get(0);
                            // The first result set must have at least 15 values. The driver's
                            // stored profile is updated in place when one exists, and a new one
                            // bound to the driver's id is created only when none does.
                            if (values.size() >= 15) {
                                DriverProfile profile = DriverProfile.getDriverProfileFromDatabase(driver.getId());
                                if (profile == null) {
                                    profile = new DriverProfile();
                                    profile.setDriverId(driver.getId());
                                }
                                profile.parse(values);
                                // this is a new profile just downloaded, set it for our driver
                                driver.setProfile(profile);
                                // The driver already holds the new profile before the save runs;
                                // if the save throws, the request still reports failure.
                                profile.save();
                                return true;
                            } else {
                                ToastHelper.showToast(context, R.string.driver_profile_incorect_number_of_params);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (driverProfile)", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetDriverProfile: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (driverProfile)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (driverProfile)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the duty statuses sent by the server. No driver is looked up here, because statuses
     * are stored through DutyType and HosStatus, not on the driver object.
     */
    private void handleHosStatuses(final Context context, final SocketRequest request, SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (hosStatuses)");
        Log.d(TAG, "onGetHosStatuses: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (hosStatuses)");
                Thread.currentThread().setName("onGetHosStatuses");
                try {
                    // Offline, the statuses stored locally are loaded instead, and that counts as
                    // success.
                    if (response instanceof OfflineSocketResponse) {
                        HosStatus.setHosStatusesFromLocalDB();
                        return true;
                    }

                    if (ClientUtils.isNotEmpty(response)) {
                        List<List<String>> responseSets = response.getArguments();
                        // Each row is read as name, server value, sequence and default subtype id
                        // at positions 0 to 3. A row that throws is skipped and the loop goes on,
                        // so the download returns true even when some rows fail.
                        for (List<String> statusValues : responseSets) {
                            try {
                                String humanName = ListValues.getString(statusValues, 0);
                                String serverValue = ListValues.getString(statusValues, 1);
                                int sequence = ListValues.getInt(statusValues, 2);
                                int defaultSubtypeId = ListValues.getInt(statusValues, 3);

                                // The server value selects the DutyType; the other fields are set
                                // on it, and it is marked present before it is stored.
                                DutyType dutyType = DutyType.fromServerValue(serverValue);
                                dutyType.setHumanName(humanName);
                                dutyType.setPresent(true);
                                dutyType.setSequence(sequence);
                                dutyType.setDefaultSubtypeId(defaultSubtypeId);

                                HosStatus.storeHosStatus(dutyType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (hosStatuses)", e);
                }
                // A response that ClientUtils.isNotEmpty rejects ends here and is retried.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetHosStatuses: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (hosStatuses)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (hosStatuses)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the stored canned messages with the server's list and puts that list on the driver,
     * or puts the stored list on the driver when the reply is offline.
     */
    private void handleCannedMessages(final Context context, final SocketRequest request, SocketResponse response) {
        Log.d(TAG, "onGetCannedMessages: start");
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (canned)");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (canned)");
                Thread.currentThread().setName("onGetCannedMessages");
                try {
                    Driver driver = findDriver(request);
                    if (response instanceof OfflineSocketResponse) {
                        loadCannedMessagesOffline(driver);
                    } else if (response != null) {
                        // The whole CannedMessage table is cleared before the new rows are parsed.
                        // One message is then built per result row, and the list is saved in a
                        // single transaction.
                        CannedMessage.deleteAll(CannedMessage.class);
                        List<CannedMessage> list = new ArrayList<>();
                        for (List<String> responseValues : response.getArguments()) {
                            CannedMessage cannedMessage = new CannedMessage(responseValues);
                            list.add(cannedMessage);
                        }
                        driver.setCannedMessages(list);
                        SugarRecord.saveInTx(list);
                    } else {
                        // A null response is treated as a timeout: it shows a toast and fails,
                        // which leads to a retry.
                        ToastHelper.showToast(context, R.string.login_fault_timeout_info);
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (canned)", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetCannedMessages: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (canned)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (canned)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tells whether the rule set named by the driver's aobrdrulesetId is in the database. It
     * decides the result of handleProfileRules both offline and after an update.
     */
    private boolean hasRuleSet(Driver driver) {
        if (RuleSet.getRuleSetFromDatabaseById(driver.getAobrdrulesetId()) != null)
            return true;

        Log.e(TAG, "No Profile Rules for that driver found in database");
        return false;
    }

    /**
     * Downloads the rule sets and succeeds only if the driver's own rule set is in the database
     * afterwards. Offline, success means that rule set is already stored.
     */
    private void handleProfileRules(final Context context, final SocketRequest request, final SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (profileRules)");
        Log.d(TAG, "onGetProfileRules: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (profileRules)");
                Thread.currentThread().setName("onGetProfileRules");
                try {
                    Driver driver = findDriver(request);

                    if (response instanceof OfflineSocketResponse)
                        return hasRuleSet(driver);

                    if (response == null || driver == null) {
                        ToastHelper.showToast(context, R.string.profile_dictionary_downloading_failed);
                        return false;
                    }

                    // The flag is set as soon as a non-null online reply arrives, before its
                    // contents are checked; downloadProfile reads it to decide whether to request
                    // rules.
                    SharedPrefs.instance.getPrefs().edit().putBoolean("DOWNLOADED_FOR_4_1_000", true).apply();
                    List<List<String>> responseSets = response.getArguments();

                    if (responseSets == null || responseSets.size() == 0) {
                        ToastHelper.showToast(context, R.string.profile_dictionary_downloading_failed);
                        return false;
                    } else {
                        // The rule set cache is cleared before the new rows are applied. Rows with
                        // fewer than 10 values get a toast and are skipped, and the rest are saved
                        // through RuleSet.update. For example, of three rows where one has 8
                        // values, two rule sets are stored, and the result depends only on whether
                        // the driver's rule set is then found.
                        RuleSet.clearRulesetCache();
                        for (List<String> ruleSetValues : responseSets) {
                            if (ruleSetValues.size() < 10)
                                ToastHelper.showToast(context, R.string.driver_profile_incorect_number_of_params);
                            else {
                                RuleSet ruleSet = new RuleSet(ruleSetValues);
                                ruleSet.update();
                            }
                        }
                        return hasRuleSet(driver);
                    }

                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (profileRules)", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetProfileRules: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (profileRules)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (profileRules)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Puts every stored HOS subtype on the driver; used when the reply is offline.
     */
    private void loadHosSubtypesOffline(Driver driver) {
        List<HosSubtype> hosSubtypeList = HosSubtype.getAll();
        Log.i(TAG, "Read " + hosSubtypeList.size() + " HOS subtypes");
        driver.setHosSubtypesELD(hosSubtypeList);
    }

    /**
     * Puts every stored canned message on the driver; used when the reply is offline.
     */
    private void loadCannedMessagesOffline(Driver driver) {
        driver.setCannedMessages(CannedMessage.getAll());
    }

    /**
     * Follows the same replace-and-store flow as the canned messages. Offline, it loads the stored
     * subtypes. A non-null reply clears the HosSubtype table, builds one subtype per row, sets the
     * list on the driver and saves it in one transaction. A null reply is a timeout failure.
     */
    private void handleHosSubtypes(final Context context, final SocketRequest request, final SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (hosSubtypes)");
        Log.d(TAG, "onGetHOSSubtypes: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (hosSubtypes)");
                Thread.currentThread().setName("onGetHOSSubtypes");
                try {
                    Driver driver = findDriver(request);
                    if (driver == null) {
                        ToastHelper.showToast(context, R.string.login_fault_info);
                    } else if (response instanceof OfflineSocketResponse) {
                        loadHosSubtypesOffline(driver);
                    } else if (response != null) {
                        HosSubtype.deleteAll(HosSubtype.class);
                        List<HosSubtype> list = new ArrayList<>();
                        for (List<String> responseValues : response.getArguments()) {
                            HosSubtype hosSubtype = new HosSubtype(responseValues);
                            list.add(hosSubtype);
                        }
                        driver.setHosSubtypesELD(list);
                        SugarRecord.saveInTx(list);
                    } else {
                        ToastHelper.showToast(context, R.string.login_fault_timeout_info);
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (hosSubtypes)", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetHOSSubtypes: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (hosSubtypes)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (hosSubtypes)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores per-day midnight snapshots holding the day, odometer and engine total hours. The
     * driver comes from request.getDriver() here, while a retry resolves it through findDriver.
     */
    private void handleReviewMidnights(final Context context, final SocketRequest request, final SocketResponse response) {
        Log.i(TAG, "Async requested [" + Thread.currentThread().getName() + "] (midnights)");
        Log.d(TAG, "onGetReviewMidnights: start");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.i(TAG, "Async background (midnights)");
                Thread.currentThread().setName("onGetReviewMidnights");
                try {
                    Driver driver = request.getDriver();
                    if (driver == null) {
                        ToastHelper.showToast(context, R.string.login_fault_info);
                    } else if (response instanceof OfflineSocketResponse) {
                        // nothing to store while offline
                    } else if (response != null) {
                        // Only this driver's rows are deleted, matched on driver_id with the
                        // driver's id as a string, so other drivers' snapshots stay. An offline
                        // reply skips this and keeps the existing rows.
                        MidnightEngineSnapshot.deleteAll(MidnightEngineSnapshot.class, "driver_id = ?", driver.getId() + "");
                        List<MidnightEngineSnapshot> list = new ArrayList<>();
                        for (List<String> responseValues : response.getArguments()) {
                            MidnightEngineSnapshot snapshot = MidnightEngineSnapshot.parse(responseValues, driver);
                            list.add(snapshot);
                        }
                        // Each parsed snapshot is written to the MILES log before the list is
                        // saved in one transaction.
                        for (MidnightEngineSnapshot snapshot : list) {
                            LogSupport.getLogger(LogSupport.Instance.MILES).log(snapshot.getTheday() + " "
                                    + snapshot.getTheday() + " " + snapshot.getOdometer() + " " + snapshot.getEnginetotalhours());
                        }
                        SugarRecord.saveInTx(list);
                    } else {
                        ToastHelper.showToast(context, R.string.login_fault_timeout_info);
                        return false;
                    }

                    return true;
                } catch (Exception e) {
                    Log.i(TAG, "Async background exception (midnights)", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (shouldRetry(request, result)) {
                        request.generateNewFingerPrint();
                        RequestDispatcher.forDriver(findDriver(request), request).dispatch();
                    } else if (request.getData().equals(loginAttempt)) {
                        Log.d(TAG, "onGetReviewMidnights: end " + result);
                        onDownloadingEnd(context, result);
                    }
                    Log.i(TAG, "Async finished (midnights)");
                } catch (Exception e) {
                    Log.i(TAG, "Async finished exception (midnights)", e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the driver for a reply, first through the request's session and then by driverId of
     * the current round. It returns null when neither lookup finds one.
     */
    private Driver findDriver(SocketRequest request) {
        Driver driver = DriverSession2.getDriverBySessionRequest(request);
        if (driver == null)
            driver = DriverSession2.getDriverByLegacyId(driverId);

        return driver;
    }

    /**
     * Decides whether a failed request is sent again. A true result never retries; false or null
     * may. Each function name has its own count, so with MAX_RETRIES at 5 a request is sent at
     * most six times. Failures one to five store counts 1 to 5 and retry, and the sixth failure
     * finds 5 and gives up. retryCounts is cleared only in downloadProfile.
     */
    private boolean shouldRetry(SocketRequest request, Boolean success) {
        if (Boolean.TRUE.equals(success))
            return false;

        Integer count = retryCounts.get(request.getFunctionName());
        if (count == null) count = 0;

        if (count < MAX_RETRIES) {
            Log.d(TAG, "Downloading driver Profile: retrying " + request.getFunctionName() + " (" + (count + 1) + "/" + MAX_RETRIES + ")");
            retryCounts.put(request.getFunctionName(), count + 1);
            return true;
        }

        return false;
    }
}
