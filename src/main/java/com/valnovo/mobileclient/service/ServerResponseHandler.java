/*
 * Turns server replies to socket requests into local state: dispatchResponse picks a handler from
 * the request's function name, after first routing replies that carry the NAV_LICENSE_ACQUISITION
 * context. Handlers read the reply's rows as lists of strings, update SugarRecord entities such as
 * drivers, duty logs, DVIRs, forms, stops, trailers and vehicles, and report results through
 * EventBroadcaster, EventBus and toasts. Many handlers also complete stages of the driver's
 * LoginController or ExitController, so login and logout can move on even when a reply is empty or
 * offline. Several handlers send the next request in a chain: stub login, then driver access, then
 * geofences, then finishLogin; blob id, then blob insert, then detail insert; and paged log
 * downloads that request again while a page is full.
 */
package com.valnovo.mobileclient.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.brisazo.data.entity.DashCamSettings;
import com.brisazo.data.message.SystemMessage;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.fieldwarrior.R;
import com.brisazo.util.AppContextProvider;
import com.brisazo.util.DateUtils;
import com.brisazo.util.EventBus;
import com.brisazo.util.FileUtils;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.TimeFormatter;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.PermissionHelper;
import com.valnovo.mobileclient.activity.SessionActivity;
import com.valnovo.mobileclient.base.BufferedService;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.data.DriverRecords;
import com.valnovo.mobileclient.data.RequestDispatcher;
import com.valnovo.mobileclient.data.SocketRequest;
import com.valnovo.mobileclient.data.SocketResponse;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.debugtools.LogUploadTask;
import com.valnovo.mobileclient.debugtools.LogcatCollectTask;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.DriverProfile;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.FuelLogEntry;
import com.valnovo.mobileclient.domain.Geofence;
import com.valnovo.mobileclient.domain.MessengerMessage;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.StopEventPathCoordinate;
import com.valnovo.mobileclient.domain.Trailer;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.dvir.DvirIssueFilled;
import com.valnovo.mobileclient.domain.dvir.DvirIssueForConfirmation;
import com.valnovo.mobileclient.domain.dvir.DvirReportFilled;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.logs.CertificationCache;
import com.valnovo.mobileclient.logs.DiagnosticEngine;
import com.valnovo.mobileclient.logs.DriverEventReplacer;
import com.valnovo.mobileclient.logs.EventLogQuery;
import com.valnovo.mobileclient.model.ImageUriHolder;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.navigation.NavigationManager;
import com.valnovo.mobileclient.session.DownloadDriverProfileHelper;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.singletons.InternetConnection;
import com.valnovo.mobileclient.singletons.MileageCache;
import com.valnovo.mobileclient.task.FormTemplateSyncTask;
import com.valnovo.mobileclient.task.EntitySyncTask;
import com.valnovo.mobileclient.task.TimeClockSyncTask;
import com.valnovo.mobileclient.task.ShipmentSyncTask;
import com.valnovo.mobileclient.task.DispatchSyncTask;
import com.valnovo.mobileclient.task.CarSyncTask;
import com.valnovo.mobileclient.task.CsvImportTask;
import com.valnovo.mobileclient.task.DvirTemplateSyncTask;
import com.valnovo.mobileclient.task.DvirHistorySyncTask;
import com.valnovo.mobileclient.task.HosLogSendTask;
import com.valnovo.mobileclient.task.ResyncLogsTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.DataType;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ListValues;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.SequenceIdGenerator;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;
import com.valnovo.mobileclient.utils.TripleDesCipher;
import com.valnovo.mobileclient.utils.UpdatesHelper;
import com.valnovo.mobileclient.view.StopRouteButtons;

import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An abstract Thread subclass whose shown members are response handlers. dispatchResponse is the
 * package-private entry point, and every other instance method is private, so it is reached only
 * from dispatchResponse or from another handler.
 */
public abstract class ServerResponseHandler extends Thread {

    /**
     * Tag for every android.util.Log call in this class; the LogSupport loggers used by the login,
     * miles and vehicle handlers write to their own channels instead.
     */
    private static final String logTag = "com.valnovo.mobileclient.service.d";

    /**
     * Returns a three-state result: null when there is no driver, so loginWithLocalDriver can tell
     * "no local driver" apart from "wrong password". Otherwise it hashes the typed password with
     * the driver's own salt through sha256Base64 and compares the result with the stored hash
     * string. A password is only accepted when it was hashed with the same salt it was stored
     * with.
     */
    public static Boolean checkPassword(Driver driver, String password) {
        if (driver == null) {
            return null;
        }
        String testPassword = TripleDesCipher.sha256Base64(password, driver.getSalt());
        return driver.getPassword().equals(testPassword);
    }

    /**
     * An empty reply, or -1 as its first long, counts as a failed assignment and ends with a
     * failure toast. On success the server's first long becomes the transaction id of the
     * ELEventFinal that the request carries; a request with no event still gets the success toast.
     */
    private static void handleAssignmentResponse(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response) || response.getFirstLong() == -1) {
            ToastHelper.showToastForContextRes(context, R.string.assignment_failure);
            return;
        }

        ELEventFinal acceptAssignment = request.getSugarData(ELEventFinal.class);

        if (acceptAssignment != null) {
            acceptAssignment.setTransactionId(response.getFirstLong());
        }

        ToastHelper.showToastForContextRes(context, R.string.assignment_success);
    }

    /**
     * Works like handleAssignmentResponse: -1 or an empty reply gives the reject failure toast,
     * and otherwise the first long is stamped as the transaction id of the carried event.
     */
    private static void handleRejectResponse(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response) || response.getFirstLong() == -1) {
            ToastHelper.showToastForContextRes(context, R.string.reject_failure);
            return;
        }

        ELEventFinal acceptAssignment = request.getSugarData(ELEventFinal.class);

        if (acceptAssignment != null) {
            acceptAssignment.setTransactionId(response.getFirstLong());
        }

        ToastHelper.showToastForContextRes(context, R.string.reject_success);
    }

    /**
     * Has the same shape as the reject handler and uses the same reject success and failure
     * strings; only the function name that routes here is different.
     */
    private static void handleUndoHosResponse(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response) || response.getFirstLong() == -1) {
            ToastHelper.showToastForContextRes(context, R.string.reject_failure);
            return;
        }

        ELEventFinal acceptAssignment = request.getSugarData(ELEventFinal.class);

        if (acceptAssignment != null) {
            acceptAssignment.setTransactionId(response.getFirstLong());
        }

        ToastHelper.showToastForContextRes(context, R.string.reject_success);
    }

    /**
     * Returns true when a case handled the reply and false from the default branch, so the caller
     * can pass unknown function names on. Two groups return the helper's own boolean instead of
     * true: driver profile downloads and APK update calls. The response may be null (timeout), an
     * OfflineSocketResponse, or have no rows, and each handler checks for the cases it cares
     * about.
     */
    boolean dispatchResponse(Context context, SocketRequest request, SocketResponse response) {

        // The license check runs before the switch and needs a non-null response; when such a
        // request gets a null reply, it is routed by function name like any other.
        if (response != null && request.haveOperationContext("NAV_LICENSE_ACQUISITION")) {
            // handle here some license response
            NavigationManager.getInstance().onLicenseAcquisitionCallReady(response);
            return true;
        }

        // A String switch compares with equals, so matching is case-sensitive:
        // "GPS.android_getvehicles" and "GPS.ANDROID_GETVEHICLES" would be different keys, and
        // each case must match exactly the name the request was built with.
        switch (request.getFunctionName()) {
            case "androidlogin":
                onDriverStubLogin(context, request, response);
                break;
            case "GPS.ANDROID_GETTRACKINGPROFILE":
            case "GPS.ANDROID_AOBRDPROFILEREQUEST":
            case "GPS.ANDROID_GETHOSSTATUSES":
            case "GPS.ANDROID_GETCANNEDMESSAGES":
            case "GPS.ANDROID_GETAOBRDPROFILESRULES":
            case "GPS.ANDROID_HOSGETSUBTYPES":
            case "GPS.android_reviewmidnights":
                // These profile-download replies, including the midnight review, are all handled
                // by DownloadDriverProfileHelper, and its boolean becomes the result of
                // dispatchResponse.
                return DownloadDriverProfileHelper.getInstance().handleResponse(context, request, response);

            case "GPS.getandroidapkinfo":
            case "GPS.androidgetapkpacketV2":
                return UpdatesHelper.getInstance().onSocketResponse(request, response);

            case "GPS.ANDROID_GETDRIVERACCESS":
                onDriverAccessDownloaded(context, request, response);
                break;
            case "GPS.ANDROID_GETLOGINGEOFENCES":
                onGeofencesDownloaded(context, request, response);
                break;
            case "GPS.ANDROID_DVIR_INSERTHEADER":
                onDvirHeaderSubmitted(context, request, response);
                break;
            case "GPS.ANDROID_DVIR_INSERTDETAIL":
                onDvirItemInserted(context, request, response);
                break;
            case "GPS.ANDROID_INSERTFORM":
                onFormHeaderSubmitted(context, request, response);
                break;
            case "GPS.ANDROID_INSERTFORMDETAIL":
                onFormItemInserted(context, request, response);
                break;
            case "gps.getblobstorageid":
                onBlobStorageIdReceived(context, request, response);
                break;
            case "gps.android_insertblobstorage":
                onBlobStorageInserted(context, request, response);
                break;
            case "GPS.ANDROID_GETDVIRHISTORY":
                onDvirHistoryDownloaded(request, response);
                break;
            case "GPS.android_getvehicles":
                // The same server function serves two purposes; the FIND_VEHICLE_BY_ESN operation
                // context marks a lookup for one ESN, and without it the reply is treated as the
                // driver's full vehicle list.
                if (request.haveOperationContext("FIND_VEHICLE_BY_ESN")) {
                    onVehicleFoundByEsn(request, response);
                } else {
                    onVehiclesDownloaded(request, response);
                }
                break;

            case "GPS.android_requesteldtransmission":
                onEldTransmissionRequested(request, response);
                break;

            // The three log-insert functions share one handler, because each returns the server id
            // and transaction id in the same first-row layout.
            case "Gps.android_inserteventlog":
            case "GPS.android_inserteldhosstatus":
            case "GPS.android_inserteldevent":
                onLogSent(context, request, response);
                break;
            case "GPS.ANDROID_INSERT_SHIPMENT":
                onShipmentSaved(request, response);
                break;
            case "GPS.ANDROID_DOWNLOADSHIPMENTS":
                onShipmentHistoryDownloaded(request, response);
                break;
            case "GPS.ANDROID_REVIEWTIMECLOCK":
                onTimeClocksDownloaded(request, response);
                break;
            case "GPS.ANDROID_DVIR_GETISSUES":
                // Any non-blank PRE_TRIP_ONLY argument on the request selects the pre-trip path; a
                // blank or absent one means the full DVIR issue template download.
                if (ClientUtils.isNotBlank(request.getArgumentByNameNotNull("PRE_TRIP_ONLY"))) {
                    onPreTripDvirsDownloaded(request, response);
                } else {
                    onAllDvirsDownloaded(request, response);
                }
                break;
            case "GPS.ANDROID_LOGOUT":
                onDriverLogoutFinished(context, request);
                break;

            case "GPS.ANDROID_INSERTELDCERTIFICATION":
                onCertificationEventSaved(request, response);
                break;

            case "GPS.ANDROID_GETSTOPS":
                onAssignedStopsDownloaded(request, response);
                break;
            case "GPS.ANDROID_GETALLUNASSIGNEDSTOPS":
                onUnassignedStopsDownloaded(request, response);
                break;

            case "GPS.fw_setvehicle":
                onSetCurrentCar(request, response);
                break;

            // These replies need no local update, but they still return true so the caller counts
            // them as handled.
            case "gps.android_insertgpslog":
            case "gps.android_insertcableversion":
            case "GPS.ANDROID_UNHITCHTRAILER":
                // do nothing about it
                break;

            case "GPS.ANDROID_GETTRAILERS":
                onTrailersDownloaded(request, response);
                break;

            case "GPS.ANDROID_GETFORMS":
                // A non-blank LOGIN_FORMS_ONLY argument marks the smaller template download made
                // during login; other GETFORMS replies go through the full template sync.
                if (ClientUtils.isNotBlank(request.getArgumentByNameNotNull("LOGIN_FORMS_ONLY"))) {
                    onFormTemplatesLoginDownloaded(request, response);
                } else {
                    onFormTemplatesDownloaded(request, response);
                }
                break;
            case "GPS.ANDROID_DOWNLOADELDLOGS":
                // The same duty-log handler serves the current and the historical download; the
                // boolean picks the login stage, the paging request and the preference keys used
                // for the cursor.
                onDutyLogsDownloaded(request, response, false);
                break;
            case "GPS.ANDROID_DOWNLOADELDLOGSHIST":
                onDutyLogsDownloaded(request, response, true);
                break;
            case "GPS.ANDROID_DOWNLOADCERTIFICATIONS":
                onCertificationLogsDownloaded(request, response);
                break;
            case "GPS.ANDROID_DOWNLOADHOSLOGSUGGEST":
                onSuggestedLogsDownloaded(request, response);
                break;
            case "GPS.ANDROID_DOWNLOADELDEVENTLOGS":
                onSpecialLogsDownloaded(request, response);
                break;
            case "GPS.ANDROID_DOWNLOADUNASSIGNED":
                onUnassignedLogsDownloaded(request, response);
                break;

            case "GPS.ANDROID_DOWNLOADETLDRANSMISION":
                onGeneratedReportHistory(request, response);
                break;
            // The spellings of these three function names must match the requests exactly, because
            // the switch compares strings.
            case "gps.android_ACCEPTUNNASIGNEDLOG":
                handleAssignmentResponse(context, request, response);
                break;
            case "gps.ANDROID_REJECTUNNASIGNEDLOG":
                handleRejectResponse(context, request, response);
                break;
            case "gps.ANDROID_UNDOHOSUNASSIGNED":
                handleUndoHosResponse(context, request, response);
                break;
            case "GPS.ANDROID_VERIFYEVENTLOG":
                onLogVerified(context, request);
                break;
            case "GPS.android_getdistances":
                onHistoricMileageDownloaded(request, response);
                break;
            case "GPS.ANDROID_SETVEHICLEBYVIN":
                onSetVehicleByVin(request, response);
                break;
            case "GPS.ANDROID_GETDVIRCONFIRMATION":
                onDvirConfirmationsDownloaded(request, response);
                break;
            case "GPS.ANDROID_INSERTFUELLOG":
                onFuelLogInserted(request, response);
                break;
            case "GPS.ANDROID_GETFUELLOGS":
                onFuelLogsDownloaded(request, response);
                break;

            case "GPS.ANDROID_HOSINITIATETRANSFER":
                onLogTransferInitiated(request, response);
                break;
            case "GPS.ANDROID_HOSCOMPLETETRANSFER":
                onLogTransferCompleted(response);
                break;

            case "GPS.ANDROID_HITCHTRAILER":
                TrailerHitchHelper.handleHitchResponse(request, response);
                break;
            case "GPS.ANDROID_CHANGEPASSWORD":
                onPasswordChanged(response);
                break;
            case "GPS.android_checkforbeta":
                onBetaCheckResponse(request, response);
                break;
            case "GPS.ANDROID_CHECKIN":
                onRouteStarted(response);
                break;
            case "GPS.ANDROID_CHECKOUT":
                onRouteCompleted(response);
                break;
            case "GPS.ANDROID_REQUESTJOB":
                onJobAccepted(context, request, response);
                break;
            case "GPS.ANDROID_REQUESTMANIFEST":
                onRouteAccepted(context, request, response);
                break;

            case "gps.androidgetapk":
                // The APK binary reply is decoded and written to a file before the update flow is
                // told about it through EventBus.
                onApkBinaryDownloaded(response);
                break;
            case "GPS.android_pushlogs":
                Log.i(logTag, "Logcat bound successfully");
                break;
            case "GPS.ANDROID_GETMESSAGES":
                onMessagesReceived(request, response);
                break;
            // "!N" is the notification poll; the codes it returns start other downloads, log
            // uploads or UI events in onNotificationsChecked.
            case "!N":
                onNotificationsChecked(request, response);
                break;
            case "GPS.ANDROID_GETMILESTODAY":
                onMilesTodayReceived(response);
                break;
            case "GPS.ANDROID_GETINCABINFEEDBACK":
                onIncabinAlertsReceived(response);
                break;
            case "GPS.android_getformdatabases":
                onFormAutoDataDownloaded(request, response);
                break;
            case "GPS.ANDROID_INSERTSTOP":
                onStopInserted(request, response);
                break;
            case "GPS.ANDROID_GETGARMINCAMSETTINGS":
                onDashCamSettingsDownloaded(request, response);
                break;
            case "GPS.android_getlivestreamrequest":
                onLiveStreamRequest(response);
                break;
            case "GPS.fleetcam_inserteventheader":
                // Fleet camera event header replies are handed to BufferedService, which owns that
                // upload's state.
                BufferedService.handleResponse(request, response);
                break;
            case "GPS.ANDROID_GETIMAGEBYID":
                onImageDownloaded(request, response);
                break;
            case "GPS.android_insertmessage":
                onNewMessageSynced(request);
                break;
            case "GPS.android_getpath":
                saveStopPath(request, response);
                break;
            case "GPS.android_getecudata":
                applyEngineData(request, response);
                break;
            case "android.getsystemmessages":
                onGetSystemMessages(request, response);
                break;
            case "android.marksystemmessagereceived":
                logSystemMessageRead(request);
                break;
            // Unknown function names come here, and the false result tells the caller that this
            // class did not consume the reply.
            default:
                return false;
        }
        return true;
    }

    /**
     * Argument index 1 of the mark-received request holds the message id; the reply itself is not
     * read, so any reply is logged as a success.
     */
    private void logSystemMessageRead(SocketRequest request) {
        Log.i(logTag, "System message with id " + request.getArgumentByIndex(1) + " annotated as read successfully");
    }

    /**
     * A reply to a request that was already handled offline, or an empty reply, completes
     * CHECK_SYSTEM_MESSAGES through markFutureLoginStage, so login moves on without showing a
     * dialog. The progress indicator is hidden first, so it closes on every path.
     */
    private void onGetSystemMessages(SocketRequest request, SocketResponse response) {
        EventBroadcaster.hideProgress(ProgressType.DEFAULT);

        if (request.wasDispatchedOffline()) {
            markFutureLoginStage(request, LoginController.Stage.CHECK_SYSTEM_MESSAGES);
            Log.i(logTag, "onGetSystemMessages: dispatched in offline ignoring");
            return;
        }
        if (ClientUtils.isEmpty(response)) {
            markFutureLoginStage(request, LoginController.Stage.CHECK_SYSTEM_MESSAGES);
            Log.i(logTag, "onGetSystemMessages: no messages");
            return;
        }

        // Each row is read as [id, message text, title]; note that the SystemMessage constructor
        // takes the title before the message, which is the reverse of the column order.
        ArrayList<SystemMessage> listMessages = new ArrayList<>();
        for (List<String> argument : response.getArguments()) {
            long id = ListValues.getLong(argument, 0);
            String message = ListValues.getString(argument, 1);
            String title = ListValues.getString(argument, 2);
            Log.d(logTag, "onGetSystemMessages: messageId = " + id + ", header = " + title + ", value = " + message);
            SystemMessage systemMessage = new SystemMessage(id, title, message);
            listMessages.add(systemMessage);
        }

        // The list goes into a Bundle under INPUTTED_MESSAGE_LIST, the key the system message
        // dialog reads its messages from.
        Bundle data = new Bundle();
        data.putParcelableArrayList("INPUTTED_MESSAGE_LIST", listMessages);
        // Sent from the main thread: the login stage asks for the messages while the menu resumes,
        // before the menu registers its dialog receiver, and a reply sent before that was lost.
        new Handler(Looper.getMainLooper()).post(() -> EventBroadcaster.sendDialogShow(DialogType.DIALOG_SYSTEM_MESSAGE, data));
    }

    /**
     * The first value of the first row is divided by 1000 and multiplied by 0.621371192, for
     * example 16093.44 gives 16.09344 then 10.0 miles. The second value is divided by 60, so 5400
     * gives 90 minutes. Both are applied to the ELEventFinal carried by the request. An empty
     * reply leaves the event untouched.
     */
    private void applyEngineData(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            return;
        }

        double milesDouble = ListValues.getDouble(response.getArguments().get(0), 0);
        double kilometers = milesDouble / 1000.0;
        double miles = kilometers * 0.621371192;
        double heaveTimeMinutes = ListValues.getDouble(response.getArguments().get(0), 1) / 60.0;
        ELEventFinal logEvent = request.getSugarData(ELEventFinal.class);
        if (logEvent != null) {
            logEvent.makeEngineDataFromServer(miles, heaveTimeMinutes);
        }
    }

    /**
     * Marks the MessengerMessage carried by the request as synchronized and saves it before
     * posting NEW_MESSAGE_SYNCHRONIZED, so subscribers that reload from the database already see
     * the flag. A request with no message would fail at the first call.
     */
    private void onNewMessageSynced(SocketRequest request) {
        MessengerMessage message = request.getSugarData(MessengerMessage.class);
        message.setSynchronized(true);
        message.save();
        EventBus.post("NEW_MESSAGE_SYNCHRONIZED", "MESSAGE", message);
    }

    /**
     * Each reply row is read as [latitude, longitude] and becomes a StopEventPathCoordinate tied
     * to the stop carried by the request.
     */
    private void saveStopPath(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            return;
        }

        StopEvent stop = request.getSugarData(StopEvent.class);
        if (stop == null) {
            Log.e(logTag, "There is no Stop attached to request of path, id:" + request.getData());
            return;
        }
        List<StopEventPathCoordinate> coordinates = new ArrayList<>();
        for (List<String> coord : response.getArguments()) {
            double latitude = ListValues.getDouble(coord, 0);
            double longitude = ListValues.getDouble(coord, 1);
            coordinates.add(new StopEventPathCoordinate(stop, latitude, longitude));
        }

        // the stop already has a stored path
        if (ClientUtils.isNotEmpty(stop.getCoordsList())) {
            return;
        }

        // saveInTx writes every coordinate in one transaction, so a path is stored whole or not at
        // all.
        SugarRecord.saveInTx(coordinates);
    }

    /**
     * An empty reply still broadcasts IMAGE download success, so a screen waiting for the image
     * stops waiting. The DOCUMENT_TYPE argument is parsed with Integer.parseInt, which throws
     * NumberFormatException when the argument is blank.
     */
    private void onImageDownloaded(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "Didn't download image");
            EventBroadcaster.sendDownloadSuccess(DataType.IMAGE);
            return;
        }

        int imageType = Integer.parseInt(request.getArgumentByNameNotNull("DOCUMENT_TYPE"));

        Bitmap bitmap = response.decodeBitmap();

        // The bitmap is saved with a "download_" prefix, and the resulting Uri reaches
        // attachImageUri through a callback, so the holder is updated only after the file exists.
        PhotoUtils.saveBitmapWithCallback(FieldWarriorApplication.getAppContext(), bitmap, "download_", null, false,
                imageUri -> attachImageUri(imageType, request, imageUri));
    }

    /**
     * Type 1 attaches the Uri to a form item, 2 to a DVIR issue and 3 to a fuel log entry, each
     * fetched from the request's Sugar data and saved again. Any other type, or a missing holder,
     * attaches nothing, but IMAGE success is still broadcast so the waiting UI is released.
     */
    private static void attachImageUri(int imageType, SocketRequest request, Uri imageUri) {
        if (imageType == 1) {
            FormItemFilled formItem = request.getSugarData(FormItemFilled.class);
            if (formItem != null) {
                formItem.setImageUriString(imageUri.toString());
                formItem.save();
            }
        } else if (imageType == 2) {
            DvirIssueFilled dvirItem = request.getSugarData(DvirIssueFilled.class);
            if (dvirItem != null) {
                dvirItem.setImageUriString(imageUri.toString());
                dvirItem.save();
            }
        } else if (imageType == 3) {
            FuelLogEntry fuelLogEntry = request.getSugarData(FuelLogEntry.class);
            if (fuelLogEntry != null) {
                fuelLogEntry.setImageUriString(imageUri.toString());
                fuelLogEntry.save();
            }
        }

        EventBroadcaster.sendDownloadSuccess(DataType.IMAGE);
    }

    /**
     * The car id comes from request argument 1. If parsing fails, or the value is 0, the method
     * returns early, and that return also skips the DOWNLOAD_DASHCAM_SETTINGS stage mark at the
     * end. For a valid car, stored settings are reused when present and created otherwise, so
     * columns the server leaves out fall back to the defaults given below.
     */
    private void onDashCamSettingsDownloaded(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            long carId = 0;
            try {
                carId = Long.parseLong(request.getArgumentByIndex(1));
            } catch (Exception e) {
                Log.e(logTag, "onDashCamSettingsDownloaded: something wrong with carID  ", e);
            }
            if (carId == 0) {
                Log.e(logTag, "onDashCamSettingsDownloaded: carId = 0");
                return;
            }

            DashCamSettings settings = DashCamSettings.loadForCar(carId);
            if (settings == null) {
                settings = new DashCamSettings();
            }

            // Only the first row is read. Columns: 0 RTMP uri, 1 to 3 FTP uris, 4 hour period
            // (default 12), 5 incident limit (5), 6 speed limit (0), 7 speeding, 8 harsh braking,
            // 9 harsh acceleration, 10 audio recording, 11 speed limit duration (5), 12 the camera
            // flag (false), 13 auto recording. The boolean defaults are true except column 12, and
            // columns 8, 9 and 11 to 13 are read out of order.
            List<String> values = response.getArguments().get(0);

            settings.setRtmpUri(ListValues.getString(values, 0));
            settings.setFtpUri0(ListValues.getString(values, 1));
            settings.setFtpUri1(ListValues.getString(values, 2));
            settings.setFtpUri2(ListValues.getString(values, 3));
            settings.setHourPeriod(ListValues.getIntOrDefault(values, 4, 12));
            settings.setIncidentLimit(ListValues.getIntOrDefault(values, 5, 5));
            settings.setSpeedLimit(ListValues.getIntOrDefault(values, 6, 0));
            settings.setIncidentSpeedingEnabled(ListValues.getBooleanOrDefault(values, 7, true));
            settings.setIncidentHarshAccelerationEnabled(ListValues.getBooleanOrDefault(values, 9, true));
            settings.setIncidentHarshBreakingEnabled(ListValues.getBooleanOrDefault(values, 8, true));
            settings.setRecordAudioEnabled(ListValues.getBooleanOrDefault(values, 10, true));
            settings.setAutoRecordEnabled(ListValues.getBooleanOrDefault(values, 13, true));
            settings.setSpeedLimitDuration(ListValues.getIntOrDefault(values, 11, 5));
            settings.setGarminCamera(ListValues.getBooleanOrDefault(values, 12, false));

            settings.setCarId(carId);

            // A numeric FeatureFlags label replaces the server's incident limit, so a label of "3"
            // gives a limit of 3. A label that is not a number is caught and printed, and the
            // server value stays.
            if (ClientUtils.isNotBlank(FeatureFlags.getLabel())) {
                try {
                    int maxIncidentCount = Integer.parseInt(FeatureFlags.getLabel());
                    settings.setIncidentLimit(maxIncidentCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            settings.persist(false);
            // Settings marked with the camera flag also show the audio permission notification,
            // after the settings are persisted and before DASHCAM_SETTINGS_DOWNLOADED is posted.
            if (settings.isGarminCamera()) {
                PermissionHelper.showAudioPermissionNotification(AppContextProvider.INSTANCE.getContext());
            }
            EventBus.post("DASHCAM_SETTINGS_DOWNLOADED");
        }
        // This stage is completed for empty replies as well, so login does not wait for dashcam
        // settings that never arrive.
        markFutureLoginStage(request, LoginController.Stage.DOWNLOAD_DASHCAM_SETTINGS);

    }

    /**
     * Reads the first row as device name, start offset, duration in seconds, duration in
     * milliseconds, port-name offset byte count and source time offset, reduces the device name to
     * its FW_ part, and asks EventBroadcaster to start streaming. An empty reply does nothing.
     */
    private void onLiveStreamRequest(SocketResponse response) {

        if (ClientUtils.isNotEmpty(response)) {
            List<String> values = response.getArguments().get(0);

            String deviceName = ListValues.getString(values, 0);
            Long startOffset = ListValues.getLong(values, 1);
            int durationSeconds = ListValues.getInt(values, 2);
            long duration = ListValues.getDurationMillis(values, 3);
            Long freePortNameOffsetBytesCount = ListValues.getLong(values, 4);
            Long sourceTimeOffset = ListValues.getLong(values, 5);

            String fwId = extractFwId(deviceName);

            EventBroadcaster.startDashcamStreaming(
                    fwId,
                    startOffset, durationSeconds, duration,
                    freePortNameOffsetBytesCount, sourceTimeOffset);

        }
    }

    /**
     * @return the part of the device name starting with "FW_", without anything before it
     */
    private String extractFwId(String deviceName) {
        // A blank name gives "", so the stream starts with an empty id instead of a null one.
        if (ClientUtils.isBlank(deviceName)) {
            return "";
        }

        if (deviceName.startsWith("FW_")) {
            return deviceName;
        }

        // The first group is greedy, so the second group starts at the last "FW_": "A_FW_B_FW_C"
        // gives "FW_C", and "CAM_FW_12" gives "FW_12". A name with no "FW_" does not match and is
        // returned unchanged.
        Pattern pattern = Pattern.compile("(^.*)(FW_.*)");
        Matcher matcher = pattern.matcher(deviceName);
        if (matcher.find()) {
            deviceName = matcher.group(2);
        }

        return deviceName;
    }

    /**
     * Each non-empty row's first value is shown as a toast. It is also spoken when the legacy
     * driver's usingIncabinAlertTTS is 2, or is 1 and the in-cab TTS preference is on; 0 or any
     * other value gives the toast alone. The driver is looked up again for every row.
     */
    private void onIncabinAlertsReceived(SocketResponse response) {

        if (ClientUtils.isNotEmpty(response)) {
            for (List<String> argument : response.getArguments()) {
                if (ClientUtils.isNotEmpty(argument)) {
                    EventBroadcaster.showToast(argument.get(0));
                    Driver driver = DriverSession2.getLegacyDriver();
                    if (driver != null && (driver.usingIncabinAlertTTS == 2 ||
                            (driver.usingIncabinAlertTTS == 1 && AppPreferences.getInstance().isIncabinAlertsTts()))) {
                        EventBroadcaster.sayMessageOrInit(2, argument.get(0));
                    }
                }
            }
        }
    }

    /**
     * A null reply returns before the APK_UPGRADE progress is hidden. Otherwise the first value of
     * the first row is decoded as NO_WRAP Base64 and written to a Downloads file named "test" plus
     * nanoTime plus ".jpg". UPDATE_ACTION is posted with action 1 and that file name after the try
     * block, so it is posted even when the write fails. A reply with no rows makes next() throw
     * NoSuchElementException.
     */
    private void onApkBinaryDownloaded(SocketResponse response) {
        if (response == null) {
            Log.w(logTag, "Updates returned with null");
            return;
        }
        EventBroadcaster.hideProgress(ProgressType.APK_UPGRADE);
        Log.i(logTag, "Got binary response!" + response);
        Object val = response.getArguments().iterator().next().iterator().next();
        byte[] decodedString = Base64.decode((String) val, Base64.NO_WRAP);
        Log.i(logTag, "Decoded array: " + decodedString.length);

        String fileName = "test" + System.nanoTime() + ".jpg";
        File file = FileUtils.getDownloadsFile(fileName);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(decodedString);
            outputStream.close();
            Log.i(logTag, "Written to: " + file);
        } catch (Exception e) {
            Log.e(logTag, "Error saving image", e);
        }

        EventBus.post("UPDATE_ACTION", "ACTION", 1, "FILENAME", fileName);
    }

    /**
     * An offline or empty reply shows the no-internet toast and hides the assigning progress.
     * Otherwise the first string decides: "-1" only shows the invalid-session toast; "-2" with a
     * job means another driver took it, so the job is deleted and the unassigned list refreshed;
     * any other value accepts the job. A "-2" with no job attached matches no branch and only
     * hides progress.
     */
    private void onJobAccepted(Context context, SocketRequest request, SocketResponse response) {
        if (response instanceof OfflineSocketResponse || ClientUtils.isEmpty(response)) {
            ToastHelper.showToastForContextRes(context, R.string.no_internet_connection);
            EventBroadcaster.hideProgress(ProgressType.DISPATCH_ASSIGNING);
            return;
        }

        Job job = request.getSugarData(Job.class);
        String firstString = response.getFirstString();

        if ("-1".equals(firstString)) {
            ToastHelper.showToastForContextRes(context, R.string.session_invalid);
        } else if ("-2".equals(firstString) && job != null) {
            ToastHelper.showToastForContextRes(context, R.string.job_was_taken);
            job.delete();
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
            // logLine runs after delete(), on the in-memory job object that was just removed from
            // the database.
            job.logLine("taken");
        } else if (job != null) {
            // Status 1 and the assigned flag are saved before setAsExclusive, and exclusivity is
            // then checked by comparing this job's id with Job.getNonCompletedExclusiveJobId(), so
            // proximity updates are sent only when this job turned out to be the exclusive one.
            job.setStatus(1);
            job.setAssigned(true);
            job.save();
            job.logLine("assigned");
            job.setAsExclusive();
            boolean exclusive = job.getJobId() == Job.getNonCompletedExclusiveJobId();
            List<StopEvent> stops = job.getActiveStops();
            // Every active stop gets status 301, the assigned flag and the current time as its
            // start, and is saved. A request for its path is then sent, and its reply is stored by
            // saveStopPath.
            for (StopEvent stop : stops) {
                stop.setStatus(301);
                stop.setAssigned(true);
                stop.setStartTimestamp(System.currentTimeMillis());
                stop.save();
                FleetServerRequests.downloadStopPath(DriverSession2.getCurrentDriver(), stop);
                stop.logLine("assigned");
                if (exclusive) {
                    EventBroadcaster.sendProximityUpdate(stop, true);
                }
            }
            // The JOB_ACCEPT forms are shown before both stop lists are told to refresh.
            FormType formType = FormType.JOB_ACCEPT;
            StopRouteButtons.showJobForms(job, formType);
            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
        }

        EventBroadcaster.hideProgress(ProgressType.DISPATCH_ASSIGNING);
    }

    /**
     * Follows onJobAccepted for a whole route. On "-2" the stops of each job are deleted first,
     * then the jobs, then the route, so no stop is left pointing at a deleted job. On acceptance
     * the route is saved with status 1, marked assigned and exclusive, its stops are accepted, and
     * each stop is reported through sendStopTransmitted with false.
     */
    private void onRouteAccepted(Context context, SocketRequest request, SocketResponse response) {
        if (response instanceof OfflineSocketResponse || ClientUtils.isEmpty(response)) {
            ToastHelper.showToastForContextRes(context, R.string.no_internet_connection);
            EventBroadcaster.hideProgress(ProgressType.DISPATCH_ASSIGNING);
            return;
        }

        Route route = request.getSugarData(Route.class);
        String firstString = response.getFirstString();

        if ("-1".equals(firstString)) {
            ToastHelper.showToastForContextRes(context, R.string.session_invalid);
        } else if ("-2".equals(firstString) && route != null) {
            ToastHelper.showToastForContextRes(context, R.string.route_was_taken);
            List<Job> jobs = route.getJobs();
            for (Job job : jobs) {
                List<StopEvent> stops = job.getStops();
                SugarRecord.deleteInTx(stops);
            }
            SugarRecord.deleteInTx(jobs);
            route.delete();
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
            route.logLine("taken");
        } else if (route != null) {

            route.setStatus(1);
            route.setAssigned(true);
            route.setAsExclusive();
            route.save();
            route.acceptAllStopsInside();
            for (Job job : route.getJobs()) {
                // Exclusivity is decided per job, so only the stops of the job that matches
                // Job.getNonCompletedExclusiveJobId() get proximity updates.
                boolean exclusive = job.getJobId() == Job.getNonCompletedExclusiveJobId();
                for (StopEvent stop : job.getStops()) {
                    FleetServerRequests.sendStopTransmitted(stop, false);
                    if (exclusive) {
                        EventBroadcaster.sendProximityUpdate(stop, true);
                    }
                }
            }
            // The form list screen opens with FORM_TYPE_REQUEST set to ROUTE_ACCEPTED and
            // FORM_DATA set to the route id, so the screen shows that route's acceptance forms.
            Bundle bundle = new Bundle();
            FormType formType = FormType.ROUTE_ACCEPTED;
            bundle.putSerializable("FORM_TYPE_REQUEST", formType);
            bundle.putInt("FORM_DATA", route.getRouteId());
            EventBroadcaster.changeFragment(FragmentType.FORM_LIST, bundle);

            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
            route.logLine("assigned");
        }

        EventBroadcaster.hideProgress(ProgressType.DISPATCH_ASSIGNING);
    }


    /**
     * The stage is marked before any check, so login moves on whatever the reply holds. Empty
     * replies and replies with no driver still broadcast UNASSIGNED_STOPS success, so the list
     * screen stops waiting; real data goes to DispatchSyncTask with false for unassigned.
     */
    private void onUnassignedStopsDownloaded(SocketRequest request, SocketResponse response) {
        markFutureLoginStage(request, LoginController.Stage.DOWNLOAD_UNASSIGNED_STOPS);

        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "Unassigned Stops received empty");
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
            return;
        }

        Driver driver = request.getDriver();
        if (driver == null) {
            Log.w(logTag, "Unassigned Stops received empty driver");
            EventBroadcaster.sendDownloadSuccess(DataType.UNASSIGNED_STOPS);
            return;
        }

        new DispatchSyncTask().startSync(driver, response.getArguments(), false);
    }

    /**
     * The same flow as the unassigned handler, with ASSIGNED_STOPS and true passed to
     * DispatchSyncTask.
     */
    private void onAssignedStopsDownloaded(SocketRequest request, SocketResponse response) {
        markFutureLoginStage(request, LoginController.Stage.DOWNLOAD_ASSIGNED_STOPS);

        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "Assigned Stops received empty");
            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            return;
        }

        Driver driver = request.getDriver();
        if (driver == null) {
            Log.w(logTag, "Assigned Stops received empty driver");
            EventBroadcaster.sendDownloadSuccess(DataType.ASSIGNED_STOPS);
            return;
        }

        new DispatchSyncTask().startSync(driver, response.getArguments(), true);
    }

    /**
     * Only logs the outcome: success means a non-null reply whose first value is true. No state is
     * changed.
     */
    private void onRouteStarted(SocketResponse response) {
        if (response != null && response.isFirstTrue()) {
            Log.i(logTag, "onRouteStarted: successfully");
        } else {
            Log.i(logTag, "onRouteStarted: failure");
        }
    }

    /**
     * Logs check-out the same way as check-in; nothing local depends on the result.
     */
    private void onRouteCompleted(SocketResponse response) {
        if (response != null && response.isFirstTrue()) {
            Log.i(logTag, "onRouteCompleted: successfully");
        } else {
            Log.i(logTag, "onRouteCompleted: failure");
        }
    }


    /**
     * A non-blank first argument is stored as the beta version link; any other reply stores "", so
     * a link from an earlier check does not remain.
     */
    private void onBetaCheckResponse(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.CHECK_BETA);

        if (ClientUtils.isNotEmpty(response) && ClientUtils.isNotBlank(response.getFirstArgument())) {
            AppPreferences.getInstance().setBetaVersionLink(response.getFirstArgument());
        } else {
            AppPreferences.getInstance().setBetaVersionLink("");
        }
    }

    /**
     * The reply is not read: the event's local id comes from the request's long data. The
     * verification progress is cleared before the lookup, so it closes even when the event is
     * missing. The stored verified date keeps its size but loses its sign, so -1700 becomes 1700,
     * before LOG_VERIFIED is posted.
     */
    private void onLogVerified(Context context, SocketRequest request) {
        Long eventLocalId = request.getLongData();
        ELEventFinal logModel = ELEventFinal.findByLocalId(eventLocalId);
        ProgressDialogHelper.clearProgress(context, ProgressType.HOS_LOGS_VERIFICATION);
        if (logModel != null) {
            Long date = logModel.getVerifiedDate();
            logModel.setVerifiedDate(Math.abs(date));
            logModel.save();
            EventBus.post("LOG_VERIFIED", "EVENT_LOCAL_ID", eventLocalId);
        }
    }

    /**
     * The request's integer data tells which export progress to hide: 1 web service, 2 email, 3
     * all methods; other values hide none. The old dataTransferFailed value is kept in wasFirst.
     * The flag becomes true for offline, empty, or a first value that is not positive. Only a
     * change from failed to succeeded starts DataTransferCheckTask on a new thread, seeded with
     * the stored check counter, which defaults to 0.
     */
    private void onEldTransmissionRequested(SocketRequest request, SocketResponse response) {
        int whereTo = (Integer) request.getData();
        switch (whereTo) {
            case 1:
                EventBroadcaster.hideProgress(ProgressType.EXPORT_LOGS_WS);
                break;
            case 2:
                EventBroadcaster.hideProgress(ProgressType.EXPORT_LOGS_EMAIL);
                break;
            case 3:
                EventBroadcaster.hideProgress(ProgressType.EXPORT_LOGS_ALL_METHODS);
                break;
        }
        boolean wasFirst = DiagnosticService.dataTransferFailed;
        if (response instanceof OfflineSocketResponse) {
            EventBroadcaster.showInfoDialog(DialogInfoType.REQUEST_ELD_TRANSMISSION_OFFLINE);
            DiagnosticService.dataTransferFailed = true;
        } else if (ClientUtils.isEmpty(response)) {
            DiagnosticService.dataTransferFailed = true;
        } else {
            List<String> arguments = response.getArguments().get(0);
            if (ClientUtils.isNotEmpty(arguments)) {
                // A first value above zero counts as a successful transfer: "5" clears the flag,
                // while "0" or "-1" set it.
                DiagnosticService.dataTransferFailed = !(Integer.parseInt(arguments.get(0)) > 0);
            } else {
                DiagnosticService.dataTransferFailed = true;
            }
        }
        if (wasFirst && !DiagnosticService.dataTransferFailed) {
            Thread thread = new Thread(new DiagnosticService.DataTransferCheckTask(
                    SharedPrefs.instance.getPrefs().getInt(DiagnosticService.dataTransferChecksCounterPref, 0)));
            thread.start();
        }
    }

    /**
     * The stage is marked first, so offline and empty replies still let login continue; the entity
     * sync runs only with real rows.
     */
    private void onGeneratedReportHistory(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.DOWNLOAD_GENERATED_REPORTS_HISTORY);

        if (response instanceof OfflineSocketResponse) {
            return;
        }

        if (ClientUtils.isEmpty(response)) {
            Log.e(logTag, "on getGeneratedReportHistory socket response came null");
            return;
        }

        long driverId = DriverSession2.getDriverIdBySessionRequest(request);
        new EntitySyncTask().startEntitySync(response.getArguments(), driverId);
    }

    /**
     * Only an empty reply completes FORM_TEMPLATES_LOGIN_SAVE here; with data, the template sync
     * starts with 0L as the form report id and this method marks no stage.
     */
    private void onFormTemplatesLoginDownloaded(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            long driverId = DriverSession2.getDriverIdBySessionRequest(request);
            new FormTemplateSyncTask().startFormTemplateSync(response.getArguments(), driverId, 0L);
        } else {
            markFutureLoginStage(request, LoginController.Stage.FORM_TEMPLATES_LOGIN_SAVE);
        }
    }

    /**
     * The request's Long data is passed as the form report id; the sync is not given 0L here,
     * unlike the login variant.
     */
    private void onFormTemplatesDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.FORM_TEMPLATES_ALL_DOWNLOAD);
        if (ClientUtils.isNotEmpty(response)) {
            long driverId = DriverSession2.getDriverIdBySessionRequest(request);
            long formReportFilledId = request.getData(Long.class);
            new FormTemplateSyncTask().startFormTemplateSync(response.getArguments(), driverId, formReportFilledId);
        }
    }

    /**
     * The server id is the reply's first long. The local certification event is updated only when
     * the request carries its local id and the server id is not 0; otherwise a warning says the
     * server stored it but the local copy was not linked.
     */
    private void onCertificationEventSaved(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            Long certLocalId = request.getLongData();
            long serverId = response.getFirstLong();
            if (certLocalId != null && serverId != 0) {
                EventLogQuery.updateServerId(certLocalId, serverId);
                Log.i(logTag, "Certification event stored on the server side successfully");
            } else {
                Log.w(logTag, "Certification event stored on the server side successfully, but not in local database");
            }
        } else {
            Log.w(logTag, "Certification event not stored on the server side successfully");
        }
    }

    /**
     * The local shipment is found by the request's long data. When that id is not -1 and the
     * shipment already holds a different server id, the mismatch is logged, but the new server id
     * is still written. The waiting-for-save flag is cleared before saving, and SHIPMENTS success
     * is broadcast only when the shipment exists. Errors are caught and logged.
     */
    private void onShipmentSaved(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            try {
                Long id = request.getLongData();
                long serverId = response.getFirstLong();
                Log.d(logTag, "Looking for shipment by local id: " + id);
                Shipment shipment = Shipment.findById(Shipment.class, id);

                if (shipment != null) {
                    if (id != -1 && (serverId != shipment.getServerId())) {
                        Log.e(logTag, "onShipmentsSaveResponse: serverId mismatch!");
                    }
                    shipment.setServerId(serverId);
                    shipment.setWaitingForSaveInServer(false);
                    shipment.save();
                    EventBroadcaster.sendDownloadSuccess(DataType.SHIPMENTS);
                } else {
                    Log.e(logTag, "onShipmentsSaveResponse: shipment in local DB not found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "onShipmentsSaveResponse: parsing gone wrong");
            }
        } else {
            Log.e(logTag, "onShipmentsSaveResponse: there are no data");
        }
    }

    /**
     * Marks the shipment history stage before the empty check, then syncs the rows for the driver
     * behind the request's session.
     */
    private void onShipmentHistoryDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.DOWNLOAD_SHIPMENT_HISTORY);

        if (ClientUtils.isEmpty(response)) {
            Log.e(logTag, "onShipmentsHistoryResponse: response is null");
            return;
        }

        long driverId = DriverSession2.getDriverIdBySessionRequest(request);
        new ShipmentSyncTask().startShipmentSync(response.getArguments(), driverId);
    }

    /**
     * An offline reply marks the stage and returns without any broadcast. An empty reply
     * broadcasts TIMECLOCK_EVENTS success so the screen stops waiting. A reply whose driver is no
     * longer known is dropped. Real data goes to TimeClockSyncTask together with the request's
     * timestamp.
     */
    private void onTimeClocksDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.DOWNLOAD_CLOCK_EVENTS);

        if (response instanceof OfflineSocketResponse) {
            Log.w(logTag, "onTimeClocksHistoryResponse: response is offline");
            return;
        }

        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "onTimeClocksHistoryResponse: response is null");
            EventBroadcaster.sendDownloadSuccess(DataType.TIMECLOCK_EVENTS);
            return;
        }

        Driver driver = request.getDriver();

        if (driver == null) {
            Log.w(logTag, "onTimeClocksHistoryResponse: Driver changed");
            return;
        }

        new TimeClockSyncTask().startSync(driver, request.getTimestamp(), response.getArguments());
    }

    /**
     * After the full template sync starts, DVIR history for the driver's car is requested, but
     * only when no LoginController is proceeding for that driver.
     */
    private void onAllDvirsDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.DVIR_TEMPLATES_ALL_DOWNLOAD);
        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "onAllDvirDownloaded: response from server for GPS.ANDROID_DVIR_GETISSUES is null");
            return;
        }

        new DvirTemplateSyncTask().startDvirTemplateSync(response.getArguments(), request.getDriver(), false);
        Driver driver = request.getDriver();
        if (driver != null) {
            LoginController loginController = DriverSession2.getLoginController(driver);
            if (loginController == null || !loginController.isProceeding()) {
                FleetServerRequests.requestDvirHistoryForCar(driver.getId(), driver.getCar());
            }
        }
    }

    /**
     * An empty pre-trip reply means none of the DVIR login steps have anything to do, so all six
     * DVIR stages are completed ahead of time and the DVIR progress is hidden. With data,
     * confirmation and history downloads are requested before the pre-trip template sync starts
     * with true.
     */
    private void onPreTripDvirsDownloaded(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("there are no Pre-Trip DVIRs");
            markFutureLoginStage(request, LoginController.Stage.DVIR_HISTORY_SAVE);
            markFutureLoginStage(request, LoginController.Stage.DVIR_CONFIRMATION_SAVE);
            markFutureLoginStage(request, LoginController.Stage.DVIR_CONFIRMATION_SHOW);
            markFutureLoginStage(request, LoginController.Stage.DVIR_SHOW_TRAILER);
            markFutureLoginStage(request, LoginController.Stage.DVIR_SHOW_VEHICLE);
            markFutureLoginStage(request, LoginController.Stage.DVIR_TEMPLATES_PRETRIP_SAVE);
            EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_DVIR);
        } else {
            EventBroadcaster.sendRestOfDriverData(request.getDriver(), DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_CONFIRMATION);
            EventBroadcaster.sendRestOfDriverData(request.getDriver(), DownloadDriverProfileHelper.RestOfDataType.DOWNLOAD_DVIR_HISTORY);
            new DvirTemplateSyncTask().startDvirTemplateSync(response.getArguments(), request.getDriver(), true);
        }
    }

    /**
     * The first row is read as [server id, transaction id]. With a local id and a non-zero server
     * id, both are written to the local event. Otherwise a first value of "OK" is the plain
     * acknowledgement for AOBRD logs, and anything else is logged with the TIMESTAMP argument. The
     * resync progress is cleared for every reply that carries the resync context, empty ones
     * included.
     */
    private void onLogSent(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            Long localEventId = request.getLongData();
            List<String> arguments = response.getArguments().get(0);
            long serverId = ListValues.getLong(arguments, 0);
            Long transactionId = ListValues.getLong(arguments, 1);
            if (localEventId != null && serverId != 0) {
                EventLogQuery.updateServerIdAndTransactionId(localEventId, serverId, transactionId);
            } else if ("OK".equals(response.getFirstArgument())) {
                Log.i(logTag, "AOBRD log send successfully");
            } else {
                String timestamp = request.getArgumentByNameNotNull("TIMESTAMP");
                Log.e(logTag, "Server side ID not set to the event, timestamp: " + timestamp);
            }
        }
        if (request.haveOperationContext("RESYNC_LOGS_OPERATION_CONTEXT")) {
            ProgressDialogHelper.clearProgress(context, ProgressType.RESYNC_LOGS);
        }
    }

    /**
     * Each row becomes a suggested-change event. Rows with negative timestamps, and duplicates,
     * are skipped. When the event it changes exists locally, an earlier suggestion on it is
     * retired first, the new one copies the original's non-suggested data, and the original is
     * flagged as having a suggestion. Without an original, any suggestion already matching this
     * event is retired and the new event is marked as created by the server side.
     */
    private void onSuggestedLogsDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.SUGGESTED_LOGS);

        if (ClientUtils.isNotEmpty(response)) {
            Driver driver = request.getDriver();
            for (List<String> arguments : response.getArguments()) {
                ELEventFinal logModel = ELEventFinal.parseSuggestedChangeEvent(driver, arguments);
                if (logModel.getTimestamp() < 0) {
                    Log.e(logTag, "Log [" + logModel.toString() + "] cannot be accepted because of negative timestamp");
                    continue;
                }
                if (!EventLogQuery.isDuplicateEvent(logModel)) {
                    ELEventFinal original = logModel.findOriginal();
                    if (original != null) {
                        if (original.getSuggestedId() != 0) {
                            retireSuggestedChange(driver, original);
                        }
                        logModel.copyNotSuggestedData(original);
                        logModel.save();
                        original.setHaveSuggested();
                        original.save();
                    } else {
                        retireSuggestedChange(driver, logModel);
                        logModel.setCreatedByIntelliHub();
                        logModel.save();
                    }

                    // Events still waiting for a sequence id get one here. The server is then told
                    // about the suggestion through markHosSuggestion, and the event is saved again
                    // so the id is stored.
                    if (logModel.isSequenceIdWaiting()) {
                        logModel.fillSequenceId();
                        FleetServerRequests.markHosSuggestion(logModel);
                        logModel.save();
                    }
                }
            }
            EventBus.post("SUGGESTED_EDITS_DOWNLOADED");
        }
    }

    /**
     * The old suggestion is set to record status 4 with its last-edit time set to now, saved, and
     * then rejected on the server, so no more than one suggestion stays active for an event.
     */
    private void retireSuggestedChange(Driver driver, ELEventFinal logModel) {
        ELEventFinal existingSuggested = logModel.findSuggestedChange();
        if (existingSuggested != null) {
            existingSuggested.setRecordStatus(4);
            existingSuggested.updateLastEditTimestampToNow();
            existingSuggested.save();
            FleetServerRequests.rejectHosSuggestion(driver, existingSuggested);
        }
    }

    /**
     * The stage is marked first. Empty or offline replies normally only log. With fake data
     * enabled, and no status-1 unassigned logs for the current car, five fake events are created
     * instead.
     */
    private void onUnassignedLogsDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.UNASSIGNED_LOGS);

        if (ClientUtils.isEmpty(response) || response instanceof OfflineSocketResponse) {
            if (FeatureFlags.isFakeDataEnabled()) {
                List<ELEventFinal> unassignedLogs = EventLogQuery.findByCarNameAndStatus(DriverSession2.getCurrentDriver().getCarName(), 1);
                if (ClientUtils.isEmpty(unassignedLogs)) {
                    for (int i = 0; i < 5; i++) {
                        ELEventFinal fake = ELEventFinal.generateFake();
                        // Each fake starts one hour plus a random part of up to 172,800,000 ms (48
                        // hours) before now, and ends up to 3,600,000 ms (one hour) later. A
                        // random value of 0.5 gives a start 25 hours ago. The event is posted once
                        // per fake, inside the loop.
                        fake.setTimestamp(System.currentTimeMillis() - 3600000L - (long) (Math.random() * 1.728E08));
                        fake.setEndTimestamp(fake.getTimestamp() + (long) (Math.random() * 3.6E06));
                        fake.save();
                        EventBus.post("UNASSIGNED_LOGS_DOWNLOADED");
                    }
                }
            }
            Log.w(logTag, "Unassigned Logs downloaded with empty data");
            return;
        }

        // Real rows are parsed as unassigned events; negative timestamps and duplicates are
        // skipped before saving, and one UNASSIGNED_LOGS_DOWNLOADED is posted after the loop.
        for (List<String> arguments : response.getArguments()) {
            ELEventFinal logModel = ELEventFinal.parseUnassignedEvent(arguments);
            if (logModel.getTimestamp() < 0) {
                Log.e(logTag, "Log [" + logModel.toString() + "] cannot be accepted because of negative timestamp");
                continue;
            }
            if (!EventLogQuery.isDuplicateEvent(logModel)) {
                logModel.save();
            }
        }
        EventBus.post("UNASSIGNED_LOGS_DOWNLOADED");
    }

    /**
     * Parses special events page by page. Empty or offline replies simply complete SPECIAL_LOGS.
     * Every valid event counts toward the page size, but only new ones are saved. New ones with DM
     * code 3 that are still logging are kept as missing-transfer candidates.
     */
    private void onSpecialLogsDownloaded(SocketRequest request, SocketResponse response) {
        Driver driver = request.getDriver();
        if (ClientUtils.isEmpty(response) || response instanceof OfflineSocketResponse) {
            Log.d(logTag, "No special events downloaded");
            markLoginStage(request, LoginController.Stage.SPECIAL_LOGS);
            return;
        }
        List<ELEventFinal> missingTransfers = new LinkedList<>();
        List<ELEventFinal> downloadedEvents = new LinkedList<>();
        for (List<String> arguments : response.getArguments()) {
            ELEventFinal logModel = ELEventFinal.parseSpecialEvent(driver, arguments);
            if (logModel.getTimestamp() < 0) {
                Log.e(logTag, "Log [" + logModel.toString() + "] cannot be accepted because of negative timestamp");
                continue;
            }
            downloadedEvents.add(logModel);
            if (!EventLogQuery.isDuplicateEvent(logModel)) {
                logModel.save();
                if (logModel.getDMCode() == 3 && logModel.isLogging()) {
                    missingTransfers.add(logModel);
                }
            }
        }
        logDownloadedEvents(downloadedEvents);
        // A page at least as large as the download limit means more pages exist, so the next page
        // is requested from the events just received. A shorter page completes SPECIAL_LOGS and
        // tells DiagnosticEngine about the driver.
        if (downloadedEvents.size() >= ELEventFinal.getLimitOfLogsDownloading()) {
            Log.i(logTag, request.getFunctionName() + " downloaded " + downloadedEvents.size() + " logs and there will be more");
            FleetServerRequests.downloadEldEventLogs(driver, downloadedEvents);
        } else {
            Log.i(logTag, request.getFunctionName() + " downloaded " + downloadedEvents.size() + " logs and it's finish");
            markLoginStage(request, LoginController.Stage.SPECIAL_LOGS);
            DiagnosticEngine.onDriverChange(driver);
        }
        // For every candidate with no matching clearing event, ECU data is requested at the car
        // and time of its transfer target. Candidates whose target cannot be found are skipped.
        for (ELEventFinal missingTransferEvent : missingTransfers) {
            if (!missingTransferEvent.haveMatchingClearing()) {
                ELEventFinal transferTarget = AbstractEventDM.getTargetForTransferId(driver, missingTransferEvent.getTargetMissingTransferId());
                if (transferTarget != null) {
                    FleetServerRequests.downloadEcuData(driver, transferTarget.getCarId(), transferTarget.getTimestamp(), missingTransferEvent, false);
                }
            }
        }
    }

    /**
     * Downloads duty events page by page. The local type-1 events are read first, even before the
     * driver null check. Resync mode needs the resync context and requires the driver to be the
     * current driver object itself, since == compares references. A null driver only logs and
     * marks no stage. Offline or null replies rebuild events from local data, and also end a
     * resync with a toast.
     */
    private void onDutyLogsDownloaded(SocketRequest request, SocketResponse response, boolean historyMode) {
        Driver driver = request.getDriver();
        List<ELEventFinal> existingEvents = EventLogQuery.findEventsOfTypeForDriver(driver, 1);
        boolean specialResyncMode = request.haveOperationContext("RESYNC_LOGS_OPERATION_CONTEXT") && DriverSession2.getCurrentDriver() == driver;

        if (driver == null) {
            Log.w(logTag, "Downloaded duty logs with unknown driver" + (historyMode ? " (historical)" : ""));
        } else if (response == null || response instanceof OfflineSocketResponse) {
            Log.w(logTag, "Downloaded duty logs with empty data, we will use offline data" + (historyMode ? " (historical)" : ""));
            if (specialResyncMode) {
                EventBroadcaster.hideProgress(ProgressType.RESYNC_LOGS);
                EventBroadcaster.showToastResource(R.string.resync_logs_offline);
            }
            DriverEventReplacer.replaceEvents(driver, existingEvents, !historyMode);

            if (historyMode) {
                markLoginStage(request, LoginController.Stage.HOS_LOGS_HISTORY);
            } else {
                markLoginStage(request, LoginController.Stage.HOS_LOGS);
            }
        } else {
            boolean AOBRD = driver.isAOBRDCompliance();
            // For AOBRD drivers, the page that carries FIRST_PART deletes the local duty events
            // before new ones arrive. The context is then cleared, so the follow-up request below
            // receives the cleared operation context.
            if (AOBRD && request.haveOperationContext("FIRST_PART")) {
                SugarRecord.deleteInTx(existingEvents);
                existingEvents.clear();
                request.clearOperationContext();
            }

            // allEvents begins with the remaining local events, and new downloaded events of type
            // 1 with record status 1 are added, so finishLogsSync works on the merged set.
            List<ELEventFinal> allEvents = new LinkedList<>(existingEvents);
            List<ELEventFinal> downloadedEvents = new LinkedList<>();
            for (List<String> arguments : response.getArguments()) {
                ELEventFinal logModel = ELEventFinal.parseDutyEvent(driver, arguments);
                if (logModel.getTimestamp() < 0) {
                    Log.e(logTag, "Log [" + logModel.toString() + "] cannot be accepted because of negative timestamp");
                    continue;
                }
                downloadedEvents.add(logModel);
                // A type-1 event without a duty type is added to downloadedEvents before the
                // check, so it counts toward the page size, but it is never saved.
                if (logModel.getDutyType() == null && logModel.getEventType() == 1) {
                    Log.e(logTag, "Downloaded broken duty log" + (historyMode ? " (historical)" : ""));
                    continue;
                }
                if (!EventLogQuery.isDuplicateEvent(logModel, AOBRD)) {
                    if (logModel.getEventType() == 1 && logModel.getRecordStatus() == 1) {
                        allEvents.add(logModel);
                    }
                    logModel.save();
                } else {
                    // A duplicate is not saved again; instead its record status is copied onto the
                    // matching local events.
                    transferLogStatus(logModel, AOBRD);
                }
            }
            logDownloadedEvents(downloadedEvents);
            // The paging cursor is the latest downloaded timestamp that is not in the future. With
            // times t1 < t2 < now < t3, the cursor is t2, so a future-dated event cannot push the
            // next page past real data.
            long lastLogTimestamp = 0;
            for (ELEventFinal event : downloadedEvents) {
                if (event.getTimestamp() > lastLogTimestamp && event.getTimestamp() < System.currentTimeMillis()) {
                    lastLogTimestamp = event.getTimestamp();
                }
            }
            // A full page requests the next one from the cursor and stores the cursor in
            // preferences under a key ending in the driver id. History pages use the historical
            // download; current pages call requestLogs again with the same operation context.
            if (downloadedEvents.size() >= ELEventFinal.getLimitOfLogsDownloading()) {
                Log.i(logTag, request.getFunctionName() + " downloaded " + downloadedEvents.size() + " logs and there will be more");
                if (historyMode) {
                    FleetServerRequests.downloadHistoricalEldLogs(driver, lastLogTimestamp);
                    SharedPrefs.instance.getPrefs().edit().putLong("LAST_DOWNLOADED_HISTORICAL_LOG" + driver.getId(), lastLogTimestamp).apply();
                } else {
                    FleetServerRequests.requestLogs(driver, request.getOperationContext(), lastLogTimestamp);
                    SharedPrefs.instance.getPrefs().edit().putLong("LAST_DOWNLOADED_DUTY_LOG" + driver.getId(), lastLogTimestamp).apply();
                }
            } else {
                if (historyMode) {
                    // Once history is complete, its cursor is set to 14 days ago (1000 × 24 × 3600
                    // × 14 = 1,209,600,000 ms) and the finished flag is stored.
                    lastLogTimestamp = System.currentTimeMillis() - 1000L * 24 * 3600 * 14;
                    SharedPrefs.instance.getPrefs().edit().putLong("LAST_DOWNLOADED_HISTORICAL_LOG" + driver.getId(), lastLogTimestamp).apply();
                    SharedPrefs.instance.getPrefs().edit().putBoolean("LAST_DOWNLOADED_HISTORICAL_FINISHED_LOG" + driver.getId(), true).apply();
                }
                // An empty final history page sets the certification cache borderline to that same
                // 14-day point, so older days are treated as certified.
                if (ClientUtils.isEmpty(downloadedEvents) && historyMode) {
                    lastLogTimestamp = System.currentTimeMillis() - 1000L * 24 * 3600 * 14;
                    Log.i(logTag, "We are making assumption that everything before " +
                            TimeFormatter.defaultFormatter.format(lastLogTimestamp) + " is certified (FW-2186)");
                    CertificationCache cache = DriverSession2.getLoginLog(driver);
                    if (cache != null) {
                        cache.setBorderline(lastLogTimestamp);
                    }
                }
                Log.i(logTag, request.getFunctionName() + " downloaded " + downloadedEvents.size() + " logs and it's finish");
                // The merge and replacement happen before the stage is marked, so the next login
                // stage sees the final event set.
                finishLogsSync(driver, allEvents, specialResyncMode, historyMode);
                if (historyMode) {
                    markLoginStage(request, LoginController.Stage.HOS_LOGS_HISTORY);
                } else {
                    markLoginStage(request, LoginController.Stage.HOS_LOGS);
                }
            }
        }
    }

    /**
     * Copies the downloaded record status onto every local event that matches it; the matching
     * takes the AOBRD rules into account.
     */
    private void transferLogStatus(ELEventFinal downloadedEvent, boolean AOBRD) {
        List<ELEventFinal> matchingEvents = EventLogQuery.findMatchingEvents(downloadedEvent, AOBRD);
        if (matchingEvents.size() > 0) {
            for (ELEventFinal logToSave : matchingEvents) {
                logToSave.setRecordStatus(downloadedEvent.getRecordStatus());
                logToSave.save();
                Log.d(logTag, "logTransfer: log(" + downloadedEvent.getServerId() + "status changed to " + downloadedEvent.getRecordStatus());
            }
        }
    }

    /**
     * Writes one info line per downloaded event, with its server id, raw timestamp and formatted
     * time.
     */
    private void logDownloadedEvents(List<ELEventFinal> downloadedEvents) {
        for (ELEventFinal logModel : downloadedEvents) {
            Log.i(logTag, "downloaded log hosid:" + logModel.getServerId() + " date:" + logModel.getTimestamp() + "/"
                    + DateUtils.format(logModel.getTimestamp()));
        }
    }

    /**
     * Sorts the merged events by their natural order before replacement. The replace call gets
     * true only for a non-history download whose driver is the legacy driver object itself. The
     * certification cache is registered again afterwards, and in resync mode ResyncLogsTask starts
     * for the presented session and current driver.
     */
    private void finishLogsSync(Driver driver, List<ELEventFinal> allEvents, boolean specialResyncMode, boolean historyMode) {
        Collections.sort(allEvents);
        Driver legacyDriver = DriverSession2.getLegacyDriver();
        DriverEventReplacer.replaceEvents(driver, allEvents, !historyMode && driver == legacyDriver);
        CertificationCache.register(driver);
        if (specialResyncMode) {
            new ResyncLogsTask().startResync(DriverSession2.getPresentedSessionKey(), DriverSession2.getCurrentDriverId());
        }
    }

    /**
     * Marks CERTIFICATION_LOGS first, then saves each certification event that has a valid
     * timestamp and is not a duplicate, and registers the driver's certification cache again.
     */
    private void onCertificationLogsDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.CERTIFICATION_LOGS);

        if (ClientUtils.isEmpty(response)) {
            Log.d(logTag, "No certification events downloaded");
            return;
        }

        Driver driver = request.getDriver();
        for (List<String> arguments : response.getArguments()) {
            ELEventFinal logModel = ELEventFinal.parseCertificationEvent(driver, arguments);
            if (logModel.getTimestamp() < 0) {
                Log.e(logTag, "Log [" + logModel.toString() + "] cannot be accepted because of negative timestamp");
                continue;
            }
            if (!EventLogQuery.isDuplicateEvent(logModel)) {
                logModel.save();
            }
        }
        CertificationCache.register(driver);
    }

    /**
     * Used when form upload cannot go on during logout: both form-send exit stages are completed
     * and the form upload progress is hidden, so logout does not wait for forms.
     */
    private void sendFormsOnLogout() {
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null) {
            exitController.markStageCompleted(ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
            exitController.markStageCompleted(ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
        }
        EventBroadcaster.hideProgress(ProgressType.FORM_UPLOAD);
    }

    /**
     * During a logout in progress, an empty or offline reply completes both DVIR send stages;
     * DVIR_NEW_REPORT_WILL_BE_SEND is posted for every such reply. Otherwise the first long is the
     * report id: -1 means the session is invalid and releases logout, and any other value is
     * stored on the form before its items are sent.
     */
    private void onDvirHeaderSubmitted(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response) || response instanceof OfflineSocketResponse) {
            ExitController exitController = DriverSession2.getActiveExitController();
            if (exitController != null && exitController.isProceeding()) {
                exitController.markStageCompletedInContext(context, ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                exitController.markStageCompletedInContext(context, ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
            }
            EventBus.post("DVIR_NEW_REPORT_WILL_BE_SEND");
            return;
        }

        DvirReportFilled filledForm = DvirReportFilled.getHistoricForm(request.getLongData());
        if (filledForm == null) {
            Log.e(logTag, "onFormHeaderSubmitted: can't find form with proper id nor it is carried in the call");
            return;
        }

        try {
            long newId = response.getFirstLong();

            if (newId == -1) {
                EventBroadcaster.showToastResource(R.string.session_invalid);
                sendDvirsOnLogout();
                Log.e(logTag, "onDvirHeaderSubmitted: Session is invalid, obtained -1 as reportId");
                return;
            }
            filledForm.setReportId(newId);
            filledForm.sendFormItems(context, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes both DVIR send stages of an active exit and hides the DVIR upload progress, so
     * logout moves on without the DVIR.
     */
    private void sendDvirsOnLogout() {
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null) {
            exitController.markStageCompleted(ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
            exitController.markStageCompleted(ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
        }
        EventBroadcaster.hideProgress(ProgressType.DVIR_UPLOAD);
    }

    /**
     * An offline reply releases logout if the request carried LOGOUT_CONTEXT. A null reply is a
     * failed insert, and the request is retried within the holder's limit. Otherwise the item is
     * marked sent and the parent form's progress is checked again.
     */
    private void onDvirItemInserted(Context context, SocketRequest request, SocketResponse response) {
        if (response instanceof OfflineSocketResponse) {
            Log.w(logTag, "Dvir item sending gave offline response");
            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                sendDvirsOnLogout();
            }
            return;
        }

        DvirIssueFilled dvirItem = DvirIssueFilled.getByLocalId(request.getLongData());
        if (dvirItem == null) {
            Log.w(logTag, "DVIR Issue for inserted item not found");
            return;
        }
        dvirItem.getId();
        if (response == null) {
            Log.e(logTag, "dvirItemInserted: error on insert of dvir item");
            retryHolderSend(request, dvirItem);
        } else {
            dvirItem.setSendSuccessfully(true);
            dvirItem.save();
            DvirReportFilled filledForm = DvirReportFilled.getHistoricForm(dvirItem.getParentFormReportId());
            if (filledForm == null) {
                Log.w(logTag, "DVIR for inserted item not found");
                return;
            }

            int progress = (int) filledForm.getProgress();
            int sizeToSend = (int) filledForm.getItemToSendSize();

            // While getItemToSendSize() is greater than getProgress(), for example 5 and 3, the
            // dialog shows 3 of 5 and DVIR_PART_SEND is posted. When they meet, 5 and 5, the
            // report is flagged complete and DVIR_NEW_REPORT_FULLY_SEND carries its mode and
            // whether it was for the vehicle or the trailer.
            if (sizeToSend > progress) {
                ProgressDialogHelper.showProgressInContext(context, ProgressType.DVIR_UPLOAD, progress, sizeToSend, "DVIR" + dvirItem.getParentFormReportId());
                EventBus.post("DVIR_PART_SEND");
            } else {
                filledForm.setSendComplete(true);
                filledForm.save();

                ProgressDialogHelper.hideProgress(context, ProgressType.DVIR_UPLOAD);
                EventBus.post("DVIR_NEW_REPORT_FULLY_SEND", "PRE_POST_TRIP_MODE", filledForm.getMode(), "IS_FOR_VEHICLE", !filledForm.isTrailerReport());
            }
        }
    }

    /**
     * Follows onDvirHeaderSubmitted, but an empty or offline reply completes only the logout forms
     * stage. FORM_WAS_UPLOADED is posted before the report id is checked, so it is posted for a -1
     * reply too.
     */
    private void onFormHeaderSubmitted(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response) || response instanceof OfflineSocketResponse) {
            ExitController exitController = DriverSession2.getActiveExitController();
            if (exitController != null && exitController.isProceeding()) {
                exitController.markStageCompleted(ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
            }
            EventBus.post("FORM_NEW_REPORT_WILL_BE_SEND");
            return;
        }

        Driver driver = request.getDriver();
        FormReportFilled filledForm = request.getSugarData(FormReportFilled.class);
        if (filledForm == null) {
            Log.e(logTag, "onFormHeaderSubmitted: can't find form with id: " + request.getLongData());
            return;
        }

        if (driver != null) {
            EventBus.post("FORM_WAS_UPLOADED", "DRIVER_ID", driver.getId());
        }

        try {
            long newId = response.getFirstLong();

            if (newId == -1) {
                EventBroadcaster.showToastResource(R.string.session_invalid);
                sendFormsOnLogout();
                Log.e(logTag, "onFormHeaderSubmitted: Session is invalid, obtained -1 as reportId");
                return;
            }
            filledForm.setReportId(newId);
            filledForm.sendFormItems(context, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of a binary upload: the reply gives a blob id, and the data is then sent with
     * gps.android_insertblobstorage. The third argument is the kind: 2 for logcat, 3 for
     * LogSupport logs, and 1 for images, which sendImageBlob sends. An empty reply inside a logout
     * context releases the DVIR or form logout stages.
     */
    private void onBlobStorageIdReceived(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                if (request.haveOperationContext("INSERT_DVIR_ITEM")) {
                    sendDvirsOnLogout();
                } else if (request.haveOperationContext("INSERT_FORM_ITEM")) {
                    sendFormsOnLogout();
                }
            }
            return;
        }

        int blobId = response.getFirstInt();
        if (request.haveOperationContext("LOGCAT")) {
            Log.i(logTag, "ID for logcats acquired: " + blobId + ", sending out blob...");
            String blob = (String) request.getData2();
            // The original request is passed to setOperationContext, so the insert reply can be
            // routed by the same context checks in onBlobStorageInserted.
            SocketRequest request1 = new SocketRequest()
                    .setCallType(SocketRequest.CallType.BINARY_FILE_2)
                    .setFunctionName("gps.android_insertblobstorage")
                    .addArgument(blob).addArgument(blobId).addArgument(2)
                    .setOperationContext(request);
            RequestDispatcher.forDriverId(request.getDriverId(), request1).dispatch();
        } else if (request.haveOperationContext(LogSupport.Instance.names)) {
            String blob = (String) request.getData2();
            Log.i(logTag, "ID for logs acquired: " + blobId + ", sending out blob...");
            SocketRequest request2 = new SocketRequest()
                    .setCallType(SocketRequest.CallType.BINARY_FILE_2)
                    .setFunctionName("gps.android_insertblobstorage")
                    .addArgument(blob).addArgument(blobId).addArgument(3)
                    .setOperationContext(request);
            RequestDispatcher.forDriverId(request.getDriverId(), request2).dispatch();
        } else {
            sendImageBlob(context, blobId, request);
        }
    }

    /**
     * Saves the blob id on the holder and then sends the detail record that refers to it. DVIR
     * issues use data4, form items use long data, data3 and data4, and fuel logs are sent for the
     * current driver. A null or unknown holder matches no branch and nothing is sent.
     */
    private void attachBlobId(ImageUriHolder holder, SocketRequest request, int blobId) {
        if (holder instanceof DvirIssueFilled) {
            DvirIssueFilled dvirItem = (DvirIssueFilled) holder;
            dvirItem.setBlobId(blobId);
            dvirItem.save();
            FleetServerRequests.insertDvirDetail(dvirItem, blobId, (String) request.getData4(), request.getDriverId(), request.getOperationContext());
        } else if (holder instanceof FormItemFilled) {
            FormItemFilled formItem = (FormItemFilled) holder;
            formItem.setBlobId(blobId);
            formItem.save();
            FleetServerRequests.insertFormItemDetail(formItem, request.getLongData(), "" + blobId,
                    (Integer) request.getData3(), (String) request.getData4(), request.getDriverId(), request.getOperationContext());
        } else if (holder instanceof FuelLogEntry) {
            FuelLogEntry fuelLogEntry = (FuelLogEntry) holder;
            fuelLogEntry.setBlobId(blobId);
            fuelLogEntry.save();
            FleetServerRequests.insertFuelLog(fuelLogEntry, DriverSession2.getCurrentDriver());
        }
    }

    /**
     * A missing holder, or one with a blank image Uri, skips the upload but still attaches the
     * blob id, so the detail insert goes ahead without an image. The image is compressed to at
     * most 300,000 bytes; if that is not possible nothing more is sent. Data fields 1 to 4 are
     * copied onto the insert request, so findImageHolder can find the holder again from its reply.
     */
    private void sendImageBlob(Context context, int blobId, SocketRequest request) {
        try {
            ImageUriHolder holder = findImageHolder(request);
            if (holder == null || ClientUtils.isBlank(holder.getImageUriString())) {
                Log.w(logTag, "insertBlobStorage: there is attempt to send empty image");
                attachBlobId(holder, request, blobId);
                return;
            }
            byte[] imageBytes = PhotoUtils.compressToMaxBytes(context, Uri.parse(holder.getImageUriString()), 300000);

            if (imageBytes == null) {
                Log.w(logTag, "Cannot compress the image enough to fit into snf");
                return;
            }
            // Encoding uses Base64.DEFAULT, which wraps lines, unlike the NO_WRAP decoding of the
            // APK reply.
            String blob = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            SocketRequest request1 = new SocketRequest()
                    .setCallType(SocketRequest.CallType.BINARY_FILE_2)
                    .setFunctionName("gps.android_insertblobstorage")
                    .addArgument(blob).addArgument(blobId).addArgument(1)
                    .setData(request.getData()).setData2(request.getData2())
                    .setData3(request.getData3()).setData4(request.getData4())
                    .setOperationContext(request);
            RequestDispatcher.forDriverId(request.getDriverId(), request1).dispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The operation context chooses where the holder comes from: DVIR issue, form item or fuel
     * log, each looked up by the request's long data2. Without one of those contexts, data2 itself
     * is cast to ImageUriHolder, which throws ClassCastException if it holds anything else.
     */
    private ImageUriHolder findImageHolder(SocketRequest request) {
        ImageUriHolder holder;
        if (request.haveOperationContext("INSERT_DVIR_ITEM")) {
            holder = DvirIssueFilled.getByLocalId(request.getLongData2());
        } else {
            if (request.haveOperationContext("INSERT_FORM_ITEM")) {
                holder = FormItemFilled.getByLocalId(request.getLongData2());
            } else if (request.haveOperationContext("INSERT_FUEL_LOG_ITEM")) {
                holder = FuelLogEntry.getByLocalId(request.getLongData2());
            } else {
                holder = (ImageUriHolder) request.getData2();
            }
        }
        return holder;
    }

    /**
     * The count is checked before it is incremented, so counts 0 to 5 all allow another try: a
     * holder at 5 moves to 6 and is resent once more, and the next failure stops. The same request
     * is dispatched again on the active session.
     */
    private void retryHolderSend(SocketRequest request, ImageUriHolder formItem) {
        if (formItem != null && formItem.getTryToSendCount() <= 5) {
            formItem.incrementTryToSendCount();
            RequestDispatcher.forActiveSession(request).dispatch();
        }
    }

    /**
     * Mirrors onDvirItemInserted for form items: offline releases logout, null retries, otherwise
     * the item is marked sent and progress compared with the item count. Completion posts
     * FORM_NEW_REPORT_FULLY_SEND with data3 as the form type position.
     */
    private void onFormItemInserted(Context context, SocketRequest request, SocketResponse response) {
        if (response instanceof OfflineSocketResponse) {
            Log.w(logTag, "Form item sending gave offline response");
            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                sendFormsOnLogout();
            }
            return;
        }

        FormItemFilled formItem = FormItemFilled.getByLocalId(request.getLongData());
        if (formItem == null) {
            Log.w(logTag, "Form Issue for inserted item not found");
            return;
        }
        formItem.getId();
        if (response == null) {
            Log.e(logTag, "formItemInserted: error on insert of form item");
            retryHolderSend(request, formItem);
        } else {
            formItem.setSendSuccessfully(true);
            formItem.save();
            FormReportFilled filledForm = FormReportFilled.getHistoricForm(formItem.getParentFormReportId());
            if (filledForm == null) {
                Log.w(logTag, "Form for inserted item not found");
                return;
            }

            int progress = (int) filledForm.getProgress();
            int sizeToSend = (int) filledForm.getItemToSendSize();

            if (sizeToSend > progress) {
                ProgressDialogHelper.showProgressInContext(context, ProgressType.FORM_UPLOAD, progress, sizeToSend, "FORM" + formItem.getParentFormReportId());
                EventBus.post("FORM_PART_SEND");
            } else {
                filledForm.setSendComplete(true);
                filledForm.save();

                ProgressDialogHelper.hideProgress(context, ProgressType.FORM_UPLOAD);
                EventBus.post("FORM_NEW_REPORT_FULLY_SEND", "REQUEST_FORM_TYPE_POSITION", request.getData3());
            }
        }
    }

    /**
     * Success means the first value of the first row is exactly the string "1"; an empty reply, an
     * empty row or any other value counts as failure.
     */
    private boolean isResponseSuccessful(SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            List<String> arguments = response.getArguments().get(0);
            if (ClientUtils.isNotEmpty(arguments)) {
                return "1".equals(arguments.get(0));
            }
        }
        return false;
    }

    /**
     * Log uploads, whether LogSupport names or LOGCAT, go to onLogsPushed before the success
     * check, because they have no image holder. For images, the blob id is read back from request
     * argument 1. On success the local image file is deleted when PhotoUtils.maxAgeDays is 0, and
     * then the detail insert follows. On failure the insert is retried until the holder's count
     * passes 5, and then a toast reports the photo as not sent.
     */
    private void onBlobStorageInserted(Context context, SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            if (request.haveOperationContext("LOGOUT_CONTEXT")) {
                if (request.haveOperationContext("INSERT_DVIR_ITEM")) {
                    sendDvirsOnLogout();
                } else if (request.haveOperationContext("INSERT_FORM_ITEM")) {
                    sendFormsOnLogout();
                }
            }
            return;
        }

        if (request.haveOperationContext(LogSupport.Instance.names) || request.haveOperationContext("LOGCAT")) {
            onLogsPushed(request);
            return;
        }

        boolean success = isResponseSuccessful(response);

        int blobId = Integer.parseInt(request.getArgumentByIndex(1));
        ImageUriHolder holder = findImageHolder(request);

        if (holder == null) {
            Log.e(logTag, "onInsertBlobStorage: cannot get holder from request");
            return;
        }
        if (success) {
            if (PhotoUtils.maxAgeDays == 0) {
                PhotoUtils.deleteFile(context, holder.getImageUriString());
            }
            attachBlobId(holder, request, blobId);
        } else {
            if (holder.getTryToSendCount() <= 5) {
                holder.incrementTryToSendCount();
                RequestDispatcher.forActiveSession(request).dispatch();
            } else {
                Log.e(logTag, "onInsertBlobStorage: we tried 5 times to send image: " + holder.getImageUriString() + " but all failed");
                ToastHelper.showToastForContextRes(context, R.string.photo_has_not_been_sent);
            }
        }
    }

    /**
     * Links an uploaded log blob to the session with GPS.android_pushlogs. The mode is "1" for
     * logcat, or the context code of the LogSupport instance named by the operation context.
     * valueOf is reached only after haveOperationContext matched a name, so it does not throw. A
     * driver with no session id uses "Local session".
     */
    private void onLogsPushed(SocketRequest request) {
        int blobId = Integer.parseInt(request.getArgumentByIndex(1));
        Log.i(logTag, "Logs pushed, binding blob: " + blobId + " to session");
        String mode = "1"; //by default LOGCAT
        if (request.haveOperationContext(LogSupport.Instance.names)) {
            LogSupport.Instance instance = LogSupport.Instance.valueOf(request.getOperationContext());
            mode = instance.getContextCode();
        }

        long driverId = request.getDriverId();
        String sessionId = DriverSession2.getSessionIdByDriverId(driverId);
        sessionId = ClientUtils.isBlank(sessionId) ? "Local session" : sessionId;
        SocketRequest request1 = new SocketRequest().setCallType(SocketRequest.CallType.STORED_PROCEDURE)
                .setFunctionName("GPS.android_pushlogs").addArgument(blobId)
                .addArgument(sessionId, "SESSION_ID").addArgument(mode);
        RequestDispatcher.forDriverId(driverId, request1).dispatch();
    }

    /**
     * The server trailers stored for the driver are deleted before the reply is parsed, so
     * trailers the server no longer lists disappear. A car's hitched trailer is added back when
     * its name is missing from the new list, so a hitched trailer keeps its record. An empty reply
     * returns before the delete and keeps the old trailers.
     */
    private void onTrailersDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.GET_TRAILERS);
        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "Trailers downloaded, but empty");
            return;
        }

        long driverId = DriverSession2.getDriverIdBySessionRequest(request);
        SugarRecord.deleteInTx(Trailer.getAllTrailersFromServerInDB(driverId));

        Collection<Trailer> installBase = new LinkedList<>();
        for (List<String> items : response.getArguments()) {
            Trailer trailer = new Trailer(driverId, items);
            installBase.add(trailer);
        }

        List<Car> carList = Car.getAllFromIH(driverId);
        for (Car car : carList) {
            if (isTrailerMissing(car.getTrailerName(), installBase)) {
                installBase.add(car.getHitchedTrailer());
            }
        }

        SugarRecord.saveInTx(installBase);
    }

    /**
     * A blank name is never reported missing, so cars without a trailer add nothing. Names are
     * compared with case-sensitive equals.
     */
    private boolean isTrailerMissing(String trailerName, Collection<Trailer> trailerList) {
        if (ClientUtils.isBlank(trailerName)) {
            return false;
        }

        for (Trailer trailer : trailerList) {
            if (trailerName.equals(trailer.getName())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each row is [date text, miles]. The date is parsed with the US pattern "MM/dd/yyyy HH:mm:ss
     * a" in the formatter's default zone, and its day of year is then read in the driver's
     * terminal time zone; that day is the MileageCache key. A row whose date cannot be parsed is
     * logged and skipped.
     */
    private void onHistoricMileageDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.GET_HISTORIC_MILEAGE);
        if (ClientUtils.isEmpty(response)) {
            LogSupport.getLogger(LogSupport.Instance.MILES).log("No mile entries returned this time");
            return;
        }
        Driver driver = request.getDriver();
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a", Locale.US);
        Calendar instance = Calendar.getInstance(driver.getTerminalTimeZone());
        for (List<String> entry : response.getArguments()) {
            LogSupport.getLogger(LogSupport.Instance.MILES).log("Read miles entry: " + entry);
            try {
                instance.setTime(dateFormat.parse(entry.get(0)));
                Double miles = Double.parseDouble(entry.get(1));
                MileageCache.forDriver(driver).setMileage(instance.get(Calendar.DAY_OF_YEAR), miles);
            } catch (ParseException e) {
                LogSupport.getLogger(LogSupport.Instance.MILES).log("Error parsing miles date: " + entry.get(0));
            }
        }
    }

    /**
     * Used when the server cannot confirm a login. Blank input counts as a wrong password. A
     * lookup exception leaves passwordOk null. A null result picks the message by reply kind: null
     * is a timeout, offline is no connection, and anything else is an invalid session. Wrong
     * passwords and unknown rule sets are reported next. On success the driver's car is cleared, a
     * local session is registered, and access is checked with car choice on.
     */
    private void loginWithLocalDriver(String login, String password, boolean showCarChoice, SocketResponse response) {
        if (ClientUtils.isBlank(login) || ClientUtils.isBlank(password)) {
            EventBroadcaster.showLoginFaultResource(R.string.login_fault_wrong_password_info, showCarChoice);
            return;
        }

        Driver storedDriver = null;
        Boolean passwordOk = null;
        try {
            storedDriver = Driver.getDriverFromDatabase(login);
            passwordOk = checkPassword(storedDriver, password);
            if (storedDriver != null) {
                DriverProfile driverProfileFromDatabase = DriverProfile.getDriverProfileFromDatabase(storedDriver.getId());
                if (driverProfileFromDatabase != null) {
                    storedDriver.setProfile(driverProfileFromDatabase);
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "No driver in the local database");
        }

        if (passwordOk == null) {
            if (response == null) {
                EventBroadcaster.showLoginFaultResource(R.string.login_fault_timeout_info, showCarChoice);
            } else if (response instanceof OfflineSocketResponse) {
                EventBroadcaster.showLoginFaultResource(R.string.login_fault_no_connection_info, showCarChoice);
            } else {
                EventBroadcaster.showLoginFaultResource(R.string.login_fault_invelid_session_id_info, showCarChoice);
            }
        } else if (!passwordOk) {
            Log.w(logTag, "Wrong local password");
            EventBroadcaster.showLoginFaultResource(R.string.login_fault_wrong_password_info, showCarChoice);
        } else if (!isRuleSetValid(storedDriver)) {
            EventBroadcaster.showLoginFaultResource(R.string.unknown_ruleset, showCarChoice);
        } else {
            // With driver id 42, the session name becomes "Local session#42#" followed by the
            // current nanoTime, so two local sessions for the same driver get different names.
            String sDriver = "#" + storedDriver.getId() + "#";
            storedDriver.setCar(null);
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("Driver car was removed");
            String sessionId = "Local session" + sDriver + System.nanoTime(); // the driver id is part of the session name
            DriverSessionHolder.INSTANCE.registerLocalSession(sessionId, storedDriver.getId());
            onDriverAccessChecked(storedDriver, true, sessionId);
        }
    }

    /**
     * A driver is valid when the rule set named by its AOBRD rule set id is stored locally;
     * without it, the driver is valid only when elog is not allowed.
     */
    private boolean isRuleSetValid(Driver storedDriver) {
        if (storedDriver == null) {
            return false;
        }
        if (RuleSet.getRuleSetFromDatabaseById(storedDriver.getAobrdrulesetId()) != null) {
            return true;
        }
        return !storedDriver.isElogAllowed();
    }

    /**
     * Request arguments 0 to 2 are login, password and company key, and a Boolean.TRUE data value
     * asks for car choice. An ECU data request is sent before the reply is checked. Empty,
     * row-less or offline replies fall back to local login. "-1" means a wrong password. Any other
     * first string is the session id for a stub driver built from the login and password.
     */
    private void onDriverStubLogin(Context context, SocketRequest request, SocketResponse response) {
        ProgressDialogHelper.hideProgress(context, ProgressType.AUTHENTICATION);
        String login = request.getArgumentByIndex(0);
        String password = request.getArgumentByIndex(1);
        String companyKey = request.getArgumentByIndex(2);
        boolean showCarChoice = Boolean.TRUE.equals(request.getData());

        EventBroadcaster.requestEcuData("INITIAL REQUEST");
        if (ClientUtils.isEmpty(response) || ClientUtils.isEmpty(response.getArguments().get(0)) || response instanceof OfflineSocketResponse) {
            loginWithLocalDriver(login, password, showCarChoice, response);
            return;
        }

        String sessionId = response.getFirstString();

        if (sessionId.equals("-1")) {
            EventBroadcaster.showLoginFaultResource(R.string.login_fault_wrong_password_info, isCodriverRequest(request));
        } else {
            Driver driverStub = Driver.insertOrUpdateDriverStub(login, password);
            DriverSessionHolder.INSTANCE.loginDriver(driverStub, sessionId);

            Log.i(logTag, "Logged in driver stub id: " + driverStub.getId());

            // A reply to a live request fetches driver access and shows the driver info progress,
            // using the no-session variant when car choice was asked for. A reply to a request
            // already handled offline only records session info for the stub.
            if (!request.wasDispatchedOffline()) {
                if (showCarChoice) {
                    FleetServerRequests.fetchDriverAccessNoSession(login, password, companyKey, driverStub.getId());
                } else {
                    FleetServerRequests.fetchDriverAccess(login, password, companyKey, driverStub.getId());
                }
                ProgressDialogHelper.showProgress(context, ProgressType.DRIVER_INFO);
            } else {
                FleetServerRequests.insertSessionInfo(driverStub);
            }
        }
    }

    /**
     * Drivers with login location checking, except the literal "Test" login, first download login
     * geofences, and onGeofencesDownloaded continues from there; the others finish login at once.
     */
    private void onDriverAccessChecked(Driver driver, boolean showCarChoice, String sessionId) {
        if (driver.isCheckLoginLocation() && !"Test".equals(driver.getLogin())) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onGetDriverAccess: Downloading geofences...");
            FleetServerRequests.downloadLoginGeofences(driver);
        } else {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onGetDriverAccess: Login success...");
            finishLogin(sessionId, driver, showCarChoice);
        }
    }

    /**
     * Request data 1 to 3 hold login, password and company key. Null, offline, empty and short
     * replies each give their own fault path; offline tries local login. A row needs at least 8
     * columns. The driver info progress is hidden after every branch.
     */
    private void onDriverAccessDownloaded(Context context, SocketRequest request, SocketResponse response) {
        String login = (String) request.getData();
        String password = (String) request.getData2();
        String companyKey = (String) request.getData3();

        if (response == null) { // timeout
            Log.e(logTag, "onGetDriverAccess: Login timeout");
            EventBroadcaster.showLoginFaultResource(R.string.login_fault_timeout_info, isCodriverRequest(request));

        } else if (response instanceof OfflineSocketResponse) { // no connection
            Log.w(logTag, "onGetDriverAccess: Login No Connection");
            // The offline fallback counts as a codriver login when the presented session id equals
            // the request's SESSION_ID argument.
            boolean codriver = ClientUtils.isEqualSafe(DriverSession2.getPresentedSessionId(), request.getArgumentByNameNotNull("SESSION_ID"));
            loginWithLocalDriver(login, password, codriver, response);

        } else if (ClientUtils.isEmpty(response.getArguments()) || ClientUtils.isEmpty(response.getArguments().get(0))) {
            Log.e(logTag, "onGetDriverAccess: Login Failed, empty arguments");
            EventBroadcaster.showLoginFault(isCodriverRequest(request));

        } else if (response.getArguments().get(0).size() < 8) {
            Log.e(logTag, "onGetDriverAccess: Login Failed, Incorrect Number Of Params");
            EventBroadcaster.showLoginFaultResource(R.string.login_fault_incorect_number_of_params_info, isCodriverRequest(request));

        } else {
            Driver driver = Driver.parseResponse(response.getArguments().get(0));
            // A new random salt is made on every successful access download, and the password is
            // stored hashed with it; checkPassword later uses this salt. Column 36 seeds the
            // sequence id generator, and -1 is used when that column is absent.
            String salt = TripleDesCipher.generateRandomString();
            String hashed = TripleDesCipher.sha256Base64(password, salt);
            int sequenceId = ListValues.getIntOrDefault(response.getArguments().get(0), 36, -1);
            SequenceIdGenerator.initSequence(sequenceId);

            driver = Driver.insertOrUpdateDriver(login, hashed, salt, driver);

            String sessionId = request.getArgumentByNameNotNull("SESSION_ID");
            AppPreferences.getInstance().setCompanyKey(companyKey);
            boolean showCarChoice = false;
            onDriverAccessChecked(driver, showCarChoice, sessionId);
        }
        ProgressDialogHelper.hideProgress(context, ProgressType.DRIVER_INFO);
    }

    /**
     * The request's data must be a Driver, or the progress is hidden and IllegalArgumentException
     * is thrown. An online reply with a driver id replaces all stored geofences of that driver.
     * Each row is [id, name, latitude, longitude, radius], and a row that fails to parse is logged
     * and skipped. Offline or null replies keep the stored geofences, and the check below uses
     * them.
     */
    private void onGeofencesDownloaded(Context context, SocketRequest request, SocketResponse response) {
        if (!(request.getData() instanceof Driver)) {
            ProgressDialogHelper.hideProgress(context, ProgressType.DOWNLOADING_GEOFENCES);
            throw new IllegalArgumentException("No driver information carried in geofences call");
        }
        Driver requestedDriver = (Driver) request.getData();
        Long driverId = request.getLongData2();
        requestedDriver.setId(driverId);
        if (response != null && !(response instanceof OfflineSocketResponse) && driverId != null) {
            Geofence.deleteAllGeofencesForDriverId(driverId);
            for (List<String> geofence : response.getArguments()) {
                try {
                    Long id = Long.parseLong(geofence.get(0));
                    String name = geofence.get(1);
                    double latitude = Double.parseDouble(geofence.get(2));
                    double longitude = Double.parseDouble(geofence.get(3));
                    double radius = Double.parseDouble(geofence.get(4));
                    new Geofence(id, name, latitude, longitude, radius, driverId).save();
                } catch (Exception e) {
                    LogSupport.getLogger(LogSupport.Instance.LOGIN).log("Error downloading geofences", e);
                }
            }
        } else {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("Offline response to the geofences call, skipping the deletion");
        }

        String coords = GpsLocationService.getCurrentLocation() != null ? GpsLocationService.getCurrentLocation().getLatitude() + "/" + GpsLocationService.getCurrentLocation().getLongitude() : context.getString(R.string.not_set);
        String message = context.getString(R.string.login_from_ua_location) + coords;

        // Without a current location, the login result message with "not set" coordinates is sent
        // and login goes no further here.
        if (GpsLocationService.getCurrentLocation() == null) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("Geo coordinates not available when checking geofences");
            EventBroadcaster.sendLoginResult(message, isCodriverRequest(request));
            EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_GEOFENCES);
            return;
        }
        try {
            List<Geofence> driverGeofences = DriverRecords.findByDriverId(Geofence.class, driverId);
            if (driverGeofences != null && !driverGeofences.isEmpty()) {
                // Login finishes when the location is inside one of the driver's geofences, or
                // when the login equals "sampleuser" ignoring case. Outside every geofence, or
                // with no geofences stored, the result message with the coordinates is sent
                // instead.
                if (!isInsideGeofence(driverGeofences) && !requestedDriver.getLogin().equalsIgnoreCase("sampleuser")) {
                    EventBroadcaster.sendLoginResult(message, isCodriverRequest(request));
                    EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_GEOFENCES);
                } else {
                    String sessionId = request.getArgumentByNameNotNull("SESSION_ID");
                    finishLogin(sessionId, requestedDriver, false);
                }
            } else {
                EventBroadcaster.sendLoginResult(message, isCodriverRequest(request));
                EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_GEOFENCES);
            }
        } catch (Exception e) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("Error processing geofences", e);
            EventBroadcaster.sendLoginResult(message, isCodriverRequest(request));
            EventBroadcaster.hideProgress(ProgressType.DOWNLOADING_GEOFENCES);
        }
        ProgressDialogHelper.hideProgress(context, ProgressType.DOWNLOADING_GEOFENCES);
    }

    /**
     * For an androidlogin request made while no driver is presented, the Boolean request data
     * gives the answer. Otherwise a request counts as codriver when its driver id equals the
     * presented driver id.
     */
    private boolean isCodriverRequest(SocketRequest request) {
        if (ClientUtils.isEqualSafe(request.getFunctionName(), "androidlogin")
                && DriverSession2.getPresentedDriverId() == null && request.getData() instanceof Boolean) {
            return (Boolean) request.getData();
        }
        return ClientUtils.isEqualSafe(request.getDriverId(), DriverSession2.getPresentedDriverId());
    }

    /**
     * Uses a flat-earth distance: 69.1 miles per degree of latitude, and longitude degrees scaled
     * by the cosine of the latitude, where dividing by 57.3 turns degrees into radians. Miles
     * become meters, which are compared with the radius. At the equator, 0.01° of latitude gives
     * 0.691 miles, about 1112 m, so a 1000 m radius is missed. The first geofence that contains
     * the point returns true.
     */
    private boolean isInsideGeofence(List<Geofence> geofences) {
        for (Geofence geofence : geofences) {
            double geofenceLatitude = geofence.getLatitude();
            double geofenceLongitude = geofence.getLongitude();

            double distanceFromCenter = Math.sqrt(
                    Math.pow(((geofenceLatitude - GpsLocationService.getCurrentLocation().getLatitude()) * 69.1), 2.0) +
                            Math.pow(((geofenceLongitude - GpsLocationService.getCurrentLocation().getLongitude()) * 69.1 * Math.cos(geofenceLatitude / 57.3)), 2.0));
            double distanceInMeters = distanceFromCenter * 1609.344; // 1 mile to 1609.344 meters
            Log.e("DistanceFromCenter", "" + distanceInMeters);
            if (distanceInMeters <= geofence.getRadius()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null driver gives a plain login fault. With car choice, login as codriver needs an
     * existing driving session, and without one a fault is shown. With a session, the driver is
     * logged into it and LOGIN_RESULT code 2 is posted. Without car choice, the driver becomes
     * current and code 1 is posted. LOGIN_AS_CODRIVER is true when the driver is not already
     * active.
     */
    private void finishLogin(String sessionId, Driver driver, boolean showCarChoice) {
        if (driver == null) {
            EventBroadcaster.showLoginFault(false);
        } else if (showCarChoice) {
            if (DriverSessionHolder.INSTANCE.getDrivingSession() == null) {
                EventBroadcaster.showLoginFault(!DriverSession2.isDriverActive(driver.getId()));
            } else {
                DriverSessionHolder.INSTANCE.loginDriver(driver, sessionId);
                DriverSession2.setDriver(driver);
                EventBus.post("LOGIN_RESULT", "LOGIN_AS_CODRIVER", !DriverSession2.isDriverActive(driver.getId()), "LOGIN_RESULT_CODE", 2);
            }
        } else {
            DriverSession2.setDriver(driver);
            EventBus.post("LOGIN_RESULT", "LOGIN_AS_CODRIVER", !DriverSession2.isDriverActive(driver.getId()), "LOGIN_RESULT_CODE", 1);
        }
    }

    /**
     * backgroundDriverMissing is reset before any early return. A blank session id, a request
     * already handled offline, or a driver id of 0 that cannot be resolved from the session each
     * leave the logout progress dialogs open. In every other case both the online and offline
     * logout progress are hidden.
     */
    private void onDriverLogoutFinished(Context context, SocketRequest request) {
        long driverId = request.getDriverId();
        String sessionId = request.getArgumentByNameNotNull("SESSION_ID");

        SessionActivity.backgroundDriverMissing = false;

        if (ClientUtils.isBlank(sessionId)) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onDriverLogoutFinished: driver session ID is empty");
            return;
        }

        if (request.wasDispatchedOffline()) {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onDriverLogoutFinished: ignoring that logout, it was dispatched before as offline");
            return;
        }

        if (driverId == 0) {
            Driver driver = DriverSession2.getDriverBySessionId(sessionId);
            if (driver == null || driver.getId() == null || driver.getId() == 0) {
                LogSupport.getLogger(LogSupport.Instance.LOGIN).log("onDriverLogoutFinished: driverId is empty");
                return;
            }
        }
        ProgressDialogHelper.hideProgress(context, ProgressType.SESSION_LOGOUT);
        ProgressDialogHelper.hideProgress(context, ProgressType.SESSION_LOGOUT_OFFLINE);
    }

    /**
     * While login is at SELECT_VEHICLE, the login's vehicle selector handles the reply. Otherwise
     * the car carried as the request's second Sugar data is changed with the REASON_FOR_CHANGE
     * argument, and the vehicle screens are told. In both cases unassigned ELD logs are requested
     * next, and all ELD logs again when Car.shouldReDownloadLogs accepts the request's String
     * data; an unknown car returns before both.
     */
    private void onSetCurrentCar(SocketRequest request, SocketResponse response) {
        LoginController loginController = DriverSession2.getLoginController(request.getDriver());
        if (loginController != null && loginController.isCurrentStage(new LoginController.Stage[]{LoginController.Stage.SELECT_VEHICLE})) {
            loginController.getVehicleSelector().onSetVehicleResponse(request, response);
        } else {
            Car car = request.getSugarData2(Car.class);
            if (car == null) {
                Log.e(logTag, "onSetCurrentCar: received car change with unknown vehicle");
                return;
            }
            Car.requestCarChange(car, request.getArgumentByNameNotNull("REASON_FOR_CHANGE"));
            EventBus.post("HIDE_VEHICLE_FRAGMENT");
            EventBus.post("FINALLY_SELECTED_VEHICLE", "SHOULD_SELECT_CAR", true);
        }

        FleetServerRequests.downloadUnassignedEld(request.getDriver());
        if (Car.shouldReDownloadLogs(request.getData(String.class))) {
            FleetServerRequests.downloadAllEldLogs(request.getDriver());
        }
    }

    /**
     * The server id, the reply's first long, is written to the local fuel log only when the
     * request carries its local id and the id is not 0; FUEL_LOGS success is broadcast only in
     * that case.
     */
    private void onFuelLogInserted(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            Long localEntryId = request.getLongData();
            long fuelLogServerId = response.getFirstLong();
            if (localEntryId == null || fuelLogServerId == 0) {
                Log.w(logTag, "Server side ID not set to the Fuel Log");
            } else {
                FuelLogEntry.updateFuelLogServerId(localEntryId, fuelLogServerId);
                EventBroadcaster.sendDownloadSuccess(DataType.FUEL_LOGS);
            }
        }
    }

    /**
     * Marks the stage, saves each parsed fuel log that is not already stored, and broadcasts
     * FUEL_LOGS success whether or not the reply had rows.
     */
    private void onFuelLogsDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.DOWNLOAD_FUEL_LOGS);
        if (ClientUtils.isEmpty(response)) {
            Log.d(logTag, "No Fuel Logs downloaded");
            EventBroadcaster.sendDownloadSuccess(DataType.FUEL_LOGS);
            return;
        }
        Driver driver = request.getDriver();
        for (List<String> arguments : response.getArguments()) {
            FuelLogEntry fuelLogEntry = FuelLogEntry.parse(driver, arguments);
            if (!FuelLogEntry.isInDatabase(fuelLogEntry)) {
                fuelLogEntry.save();
            }
        }
        EventBroadcaster.sendDownloadSuccess(DataType.FUEL_LOGS);
    }

    /**
     * The first long is a transaction id or an error: -1 means a transfer to another codriver is
     * in progress, -2 means the log belongs to someone else, and 0 or a missing local id leaves
     * the event unchanged. Any other value is stored as the event's transfer transaction id.
     */
    private void onLogTransferInitiated(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            Long logLocalId = request.getLongData();
            long transactionId = response.getFirstLong();
            if (transactionId == -1) {
                Log.w(logTag, "Transfer to a different codriver is in progress");
            } else if (transactionId == -2) {
                Log.w(logTag, "You are trying to transfer a log id that is not yours");
            } else if (logLocalId != null && transactionId != 0) {
                EventLogQuery.updateTransferTransactionId(logLocalId, transactionId);
            } else {
                Log.w(logTag, "Transaction ID not set to the event");
            }
        }
    }

    /**
     * A first value of 1 is logged as success and -1 as failure, both at warning level; other
     * values are ignored and nothing local changes.
     */
    private void onLogTransferCompleted(SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            int result = response.getFirstInt();
            switch (result) {
                case 1:
                    Log.w(logTag, "transfer of log to codriver completed with success");
                    break;
                case -1:
                    Log.w(logTag, "transfer of log to codriver completed with failure");
                    break;
            }
        }
    }

    /**
     * A reply to a request already handled offline is ignored. When a login is running, the
     * vehicle dialog is hidden and SELECT_VEHICLE completed before the reply is read. Offline and
     * null replies look the car up locally, and online replies build it from the reply. Both
     * request a change with reason "V". An unknown car hides the VIN check progress.
     */
    private void onSetVehicleByVin(SocketRequest request, SocketResponse response) {
        if (request.wasDispatchedOffline()) {
            Log.i(logTag, "onSetVehicleByVin: ignoring online response, because we already dispatched offline");
            return;
        }

        long assignedDriverId = DriverSession2.getDriverIdBySessionRequest(request);
        LoginController loginController = DriverSession2.getLoginController(assignedDriverId);
        if (loginController != null) {
            EventBroadcaster.sendDialogHide(DialogType.DIALOG_VEHICLE_SCREEN);
            loginController.markStageCompleted(LoginController.Stage.SELECT_VEHICLE);
        }

        if (response == null || (response instanceof OfflineSocketResponse)) {
            Log.i(logTag, "onSetVehicleByVin: offline response");
            Car car = Car.getCarFromSetVehicleByVinLocally(request);
            if (car != null) {
                Car.requestCarChange(car, "V");
            } else {
                EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
                Log.w(logTag, "Offline socket response to set car by vin - unknown vehicle");
            }
        } else {
            Log.i(logTag, "onSetVehicleByVin: online response");
            Car car = Car.getCarFromSetVehicleByVin(request, response);
            if (car != null) {
                Car.requestCarChange(car, "V");
                // After an online car change, unassigned and all ELD logs are requested, unless a
                // login is still running with UNASSIGNED_LOGS pending.
                if (loginController == null || !loginController.isAnyStagePending(new LoginController.Stage[]{LoginController.Stage.UNASSIGNED_LOGS})) {
                    FleetServerRequests.downloadUnassignedEld(request.getDriver());
                    FleetServerRequests.downloadAllEldLogs(request.getDriver());
                }
            } else {
                EventBroadcaster.hideProgress(ProgressType.CHECKING_VIN);
                Log.w(logTag, "Online socket response to set car by vin - unknown vehicle");
            }
        }

    }

    /**
     * Only a non-empty reply removes the unresolved confirmation issues and saves the downloaded
     * ones, so an empty reply keeps the old list. Both confirmation stages and DVIR_CONFIRMATION
     * success follow in every case.
     */
    private void onDvirConfirmationsDownloaded(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isNotEmpty(response)) {
            DvirIssueForConfirmation.removeUnresolvedIssues();
            List<List<String>> arguments = response.getArguments();
            if (ClientUtils.isNotEmpty(arguments)) {
                for (List<String> issueItem : arguments) {
                    DvirIssueForConfirmation.parse(issueItem).save();
                }
            }
        }
        markFutureLoginStage(request, LoginController.Stage.DVIR_CONFIRMATION_SAVE);
        markFutureLoginStage(request, LoginController.Stage.DVIR_CONFIRMATION_LATE_DOWNLOAD);
        EventBroadcaster.sendDownloadSuccess(DataType.DVIR_CONFIRMATION);
    }

    /**
     * Offline, accepted, refused and empty replies each get their own toast; acceptance means the
     * first value is true.
     */
    private void onPasswordChanged(SocketResponse response) {
        if (response instanceof OfflineSocketResponse) {
            EventBroadcaster.showToastResource(R.string.on_change_password_response);
        } else if (ClientUtils.isNotEmpty(response)) {
            if (response.isFirstTrue()) {
                EventBroadcaster.showToastResource(R.string.password_changed);
            } else {
                EventBroadcaster.showToastResource(R.string.password_not_changed);
            }
        } else {
            EventBroadcaster.showToastResource(R.string.error_password_changed);
        }
    }

    /**
     * The ESN argument is read under the name "ARGUNEMT_ESN" exactly as spelled, so the request
     * must use the same spelling. Found cars are synced with false, while the full vehicle
     * download uses true.
     */
    private void onVehicleFoundByEsn(SocketRequest request, SocketResponse response) {
        String arg = request.getArgumentByNameNotNull("ARGUNEMT_ESN");
        if (response instanceof OfflineSocketResponse || ClientUtils.isEmpty(response)) {
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("not found vehicle for ESN:" + arg);
            return;
        }
        long driverId = DriverSession2.getDriverIdBySessionRequest(request);
        LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("found vehicle for ESN:" + arg + " (" + response.getArguments().size() + " cars)");
        new CarSyncTask().startCarSync(response, driverId, false);
    }

    /**
     * An empty reply completes both DVIR history stages. With the TRAILER_ISSUES context, request
     * argument 1 is parsed as a trailer id and the car id is 0. Otherwise it is parsed as a car id
     * and the trailer id is 0L. A non-numeric argument throws NumberFormatException.
     */
    private void onDvirHistoryDownloaded(SocketRequest request, SocketResponse response) {
        long driverId = DriverSession2.getDriverIdBySessionRequest(request);

        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "onGetDvirsHistory: list of DvirIssueFilledFromDB empty!");
            LoginController loginController = DriverSession2.getLoginController(driverId);
            if (loginController != null) {
                loginController.markStageCompleted(LoginController.Stage.DVIR_HISTORY_SAVE);
                loginController.markStageCompleted(LoginController.Stage.DVIR_HISTORY_LATE_DOWNLOAD);
            }
            return;
        }

        if (request.haveOperationContext("TRAILER_ISSUES")) {
            long trailerId;
            trailerId = Long.parseLong(request.getArgumentByIndex(1));
            new DvirHistorySyncTask().startDvirHistorySync(response.getArguments(), driverId, trailerId, 0);
        } else {
            int carId = Integer.parseInt(request.getArgumentByIndex(1));
            new DvirHistorySyncTask().startDvirHistorySync(response.getArguments(), driverId, 0L, carId);
        }
    }

    /**
     * An offline reply is a login fault only when the current driver has no stored cars; otherwise
     * both vehicle stages complete. A non-empty reply replaces the driver's cars through
     * CarSyncTask. An empty reply is a fault only for the driving driver with no stored cars, and
     * otherwise both stages complete.
     */
    private void onVehiclesDownloaded(SocketRequest request, SocketResponse response) {
        long driverId = DriverSession2.getDriverIdBySessionRequest(request);

        //no internet case
        if (response instanceof OfflineSocketResponse) {
            if (ClientUtils.isEmpty(Car.getAllFromIH(DriverSession2.getCurrentDriverId()))) {
                EventBroadcaster.showLoginFaultResource(R.string.error_downloading_cars, isCodriverRequest(request));
            } else {
                markLoginStage(request, LoginController.Stage.DOWNLOAD_VEHICLE_IF_CODRIVER);
                markLoginStage(request, LoginController.Stage.DOWNLOAD_VEHICLE);
            }
            return;
        }

        if (ClientUtils.isNotEmpty(response)) {
            LogSupport.getLogger(LogSupport.Instance.VEHICLES).log("new list of cars appeared (" + response.getArguments().size() + "), we will replace vehicles for driver " + driverId);
            new CarSyncTask().startCarSync(response, driverId, true);
        } else {
            if (DriverSessionHolder.INSTANCE.getDrivingDriverId() != null && ClientUtils.isEqualSafe(driverId, DriverSessionHolder.INSTANCE.getDrivingDriverId())
                    && ClientUtils.isEmpty(Car.getAllFromIH(DriverSession2.getCurrentDriverId()))) {
                EventBroadcaster.showLoginFaultResource(R.string.error_downloading_cars, isCodriverRequest(request));
            } else {
                markLoginStage(request, LoginController.Stage.DOWNLOAD_VEHICLE_IF_CODRIVER);
                markLoginStage(request, LoginController.Stage.DOWNLOAD_VEHICLE);
            }
        }
    }

    /**
     * The first row gives the server stop id in column 0 and the job id in column 1. They are
     * saved on the stop carried by the request, and a stop list refresh is broadcast for that
     * driver.
     */
    private void onStopInserted(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            return;
        }

        StopEvent stop = request.getSugarData(StopEvent.class);
        List<String> values = response.getArguments().get(0);
        int stopId = ListValues.getInt(values, 0);
        int jobId = ListValues.getInt(values, 1);
        if (stop != null) {
            stop.setStopId(stopId);
            stop.setJobId(jobId);
            stop.save();
            EventBroadcaster.sendDownloadSuccessForDriver(DataType.ASSIGNED_STOPS, request.getDriverId());
            // the server's job of the new stop comes with the driver's stops (DispatchSyncTask)
            FleetServerRequests.downloadStops(request.getDriver());
        }
    }


    /**
     * The first string is today's mileage. Blank and negative values are logged and dropped. A
     * valid value is stored for the legacy driver under today's day of year in that driver's
     * terminal time zone; with no legacy driver nothing is stored.
     */
    private void onMilesTodayReceived(SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            LogSupport.getLogger(LogSupport.Instance.MILES).log("Empty response from the GET MILES TODAY function");
        } else {
            String milesString;
            double huboMiles;
            milesString = response.getFirstString();
            if (ClientUtils.isBlank(milesString)) {
                LogSupport.getLogger(LogSupport.Instance.MILES).log("Cannot parse miles: " + milesString);
                return;
            }
            huboMiles = Double.parseDouble(milesString);
            if (huboMiles < 0) {
                LogSupport.getLogger(LogSupport.Instance.MILES).log("Negative number for today's mileage: " + huboMiles);
                return;
            }
            if (DriverSession2.getLegacyDriver() != null) {
                Calendar instance = Calendar.getInstance(DriverSession2.getLegacyDriver().getTerminalTimeZone());
                MileageCache.forDriver(DriverSession2.getLegacyDriver()).setMileage(instance.get(Calendar.DAY_OF_YEAR), huboMiles);
                LogSupport.getLogger(LogSupport.Instance.MILES).log("Miles today dispatched successfully: " + huboMiles);
            }
        }
    }

    /**
     * Each row carries the notification code in column 1, and driverId comes from the request's
     * session. Every row has its own try block, so a bad row is printed and the rest still run.
     * Several codes act only when driverId belongs to the current, legacy or presented driver.
     */
    private void onNotificationsChecked(SocketRequest request, SocketResponse response) {
        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "onCheckNotifications: with null response");
            return;
        }
        long driverId = DriverSession2.getDriverIdBySessionRequest(request);

        for (List<String> notification : response.getArguments()) {
            try {
                int notificationCode = Integer.parseInt(notification.get(1));
                Log.v(logTag, "onCheckNotifications: with [" + describeNotification(notificationCode) + "]");
                switch (notificationCode) {
                    case 1:
                        FleetServerRequests.downloadStops(DriverSession2.getDriverByLegacyId(driverId));
                        break;
                    case 2:
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getCurrentDriverId())) {
                            FleetServerRequests.downloadMessages(DriverSession2.getCurrentDriver());
                        }
                        break;
                    // Code 3 acts only for the current driver with ELD compliance: the server
                    // request is cleared first, and then a full log resync starts.
                    case 3: {
                        Driver currentDriver = DriverSession2.getCurrentDriver();
                        if (currentDriver != null && driverId == currentDriver.getId() && currentDriver.isELDCompliance()) {
                            FleetServerRequests.clearRequest(currentDriver, notificationCode);
                            requestLogResync();
                        }
                        break;
                    }
                    // Codes 5 and 20 do nothing while login is proceeding for that driver.
                    case 5: {
                        LoginController loginController5 = DriverSession2.getLoginController(driverId);
                        if (loginController5 != null && loginController5.isProceeding()) {
                            break;
                        }
                        FleetServerRequests.downloadForms(DriverSession2.getDriverByLegacyId(driverId));
                        break;
                    }
                    case 6:
                        EventBus.post("FORCE_CHANGE_PASSWROD", "DRIVER_ID", driverId);
                        break;
                    case 7:
                        EventBus.post("SEND_GPS_DATA_REQUESTED");
                        break;
                    case 8:
                        EventBus.post("ANOTHER_DEVICE_EXPROPRIATE_DRIVER", "DRIVER_ID", driverId);
                        break;
                    case 9:
                        new LogcatCollectTask(driverId).startAsync();
                        break;
                    case 10:
                        new LogUploadTask(LogSupport.Instance.ASC, driverId).startAsync();
                        break;
                    case 11:
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getCurrentDriverId())) {
                            requestUpgradeOnExit();
                        }
                        break;
                    case 13:
                        new LogUploadTask(LogSupport.Instance.CONNECTIVITY, driverId).startAsync();
                        break;
                    case 14:
                        // Codes 14, 22, 26 and 27 act for the legacy driver when driverId matches
                        // its id, otherwise for the held driver when it matches the presented id;
                        // any other driver is ignored.
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
                            FleetServerRequests.downloadDailyMileage(DriverSession2.getLegacyDriver());
                        } else if (driverId == DriverSession2.getPresentedDriverId()) {
                            FleetServerRequests.downloadDailyMileage(DriverSession2.getHeldDriver());
                        }
                        break;
                    case 15:
                        FleetServerRequests.downloadHosLogSuggestions(DriverSession2.getDriverByLegacyId(driverId));
                        break;
                    case 16:
                        UpdatesHelper.getInstance().initializeOtaUpgrade();
                        break;
                    case 17:
                        new LogUploadTask(LogSupport.Instance.ECU_FEED, driverId).startAsync();
                        break;
                    case 18:
                        UpdatesHelper.getInstance().abortOtaUpdate();
                        break;
                    case 19:
                        FleetServerRequests.downloadShipments(DriverSession2.getDriverByLegacyId(driverId));
                        break;
                    case 20: {
                        LoginController loginController20 = DriverSession2.getLoginController(driverId);
                        if (loginController20 != null && loginController20.isProceeding()) {
                            break;
                        }
                        FleetServerRequests.downloadDvirIssues(DriverSession2.getDriverByLegacyId(driverId));
                        break;
                    }
                    case 21:
                        new LogUploadTask(LogSupport.Instance.VEHICLES, driverId).startAsync();
                        break;
                    case 22:
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
                            // A cursor of 0L asks for the current and historical logs from the
                            // start, for example after a log transfer.
                            FleetServerRequests.requestLogs(DriverSession2.getLegacyDriver(), null, 0L);
                            FleetServerRequests.downloadHistoricalEldLogs(DriverSession2.getLegacyDriver(), 0L);
                        } else if (driverId == DriverSession2.getPresentedDriverId()) {
                            FleetServerRequests.requestLogs(DriverSession2.getHeldDriver(), null, 0L);
                            FleetServerRequests.downloadHistoricalEldLogs(DriverSession2.getHeldDriver(), 0L);
                        }
                        break;
                    case 23:
                        new LogUploadTask(LogSupport.Instance.BLUETOOTH, driverId).startAsync();
                        break;
                    case 24:
                        new LogUploadTask(LogSupport.Instance.DMEVENTS, driverId).startAsync();
                        break;
                    case 25:
                        new LogUploadTask(LogSupport.Instance.RECORDED_LOGCAT, driverId).startAsync();
                        break;
                    case 26:
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
                            FleetServerRequests.downloadUnassignedStops(DriverSession2.getLegacyDriver());
                        } else if (driverId == DriverSession2.getPresentedDriverId()) {
                            FleetServerRequests.downloadUnassignedStops(DriverSession2.getHeldDriver());
                        }
                        break;
                    case 27:
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
                            FleetServerRequests.downloadIncabinFeedback(DriverSession2.getLegacyDriver());
                        } else if (driverId == DriverSession2.getPresentedDriverId()) {
                            FleetServerRequests.downloadIncabinFeedback(DriverSession2.getHeldDriver());
                        }
                        break;
                    case 30:
                        new LogUploadTask(LogSupport.Instance.DISPATCH, driverId).startAsync();
                        break;
                    case 31:
                        new LogUploadTask(LogSupport.Instance.GPS, driverId).startAsync();
                        break;
                    case 32:
                        new LogUploadTask(LogSupport.Instance.NAV_PROVIDER, driverId).startAsync();
                        break;
                    case 33:
                        new LogUploadTask(LogSupport.Instance.LOGIN, driverId).startAsync();
                        break;
                    case 34:
                        new LogUploadTask(LogSupport.Instance.CRADLEPOINT, driverId).startAsync();
                        break;
                    case 35:
                        new LogUploadTask(LogSupport.Instance.FTS_LINK, driverId).startAsync();
                        break;
                    case 36:
                        new HosLogSendTask().sendHosLogs(driverId);
                        break;
                    case 37:
                        // Code 37 requests a live stream only for the legacy driver.
                        if (ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
                            FleetServerRequests.requestLiveStream();
                        }
                        break;
                    case 38:
                        EventBroadcaster.adjustNotificationTime(true);

                        // The boost is switched off again after 300,000 ms (5 minutes), on the main
                        // looper, since the response thread has none.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                ServerResponseHandler::resetUpgradeFlag,
                                300000L);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Static so it can be passed as a method reference to the delayed post; it turns the
     * notification time adjustment off again.
     */
    private static void resetUpgradeFlag() {
        EventBroadcaster.adjustNotificationTime(false);
    }

    /**
     * Shows the resync progress and then requests logs with RESYNC_LOGS_OPERATION_CONTEXT from 0L.
     * The reply reaches onDutyLogsDownloaded, where that context turns on resync mode.
     */
    private void requestLogResync() {
        EventBroadcaster.sendProgress(ProgressType.RESYNC_LOGS);
        FleetServerRequests.requestLogs(DriverSession2.getCurrentDriver(), "RESYNC_LOGS_OPERATION_CONTEXT", 0L);
    }

    /**
     * The close request, id 1 with the final stage, is posted only when InternetConnection reports
     * power; otherwise the request is logged and dropped.
     */
    private void requestUpgradeOnExit() {
        if (InternetConnection.INSTANCE.isPowered()) {
            Log.i(logTag, "Upgrade on exit requested");
            EventBus.post("FINAL_STAGE_TO_CLOSE_BROADCAST", "FINAL_STAGE_TO_CLOSE_ID", 1);
        } else {
            Log.i(logTag, "Upgrade on exit requested, but we're operating over serial");
        }

    }

    /**
     * Every message is acknowledged to the server, even one already stored, while only new ones
     * are saved. The message posted is the last one with priority 1, stored or new. Failing that,
     * it is the last new message. If every message was already stored and none has priority 1, the
     * post carries null.
     */
    private void onMessagesReceived(SocketRequest request, SocketResponse response) {
        List<MessengerMessage> receivedMessages = new ArrayList<>();
        if (ClientUtils.isEmpty(response)) {
            Log.i(logTag, "Messages are empty");
            return;
        }
        MessengerMessage highPriorityMessage = null;
        for (List<String> values : response.getArguments()) {
            MessengerMessage message = new MessengerMessage(values, request.getDriver());
            FleetServerRequests.messageReceived(message);
            if (!message.isInDatabase()) {
                receivedMessages.add(message);
                message.save();
            }
            if (message.getPriority() == 1) {
                highPriorityMessage = message;
            }
        }
        if (highPriorityMessage == null && ClientUtils.isNotEmpty(receivedMessages)) {
            highPriorityMessage = receivedMessages.get(receivedMessages.size() - 1);
        }
        EventBus.post("NEW_MESSAGE_RECEIVED", "MESSAGE", highPriorityMessage);
    }

    /**
     * Only the first row of the reply is passed to the CSV import, together with the request's
     * driver id.
     */
    private void onFormAutoDataDownloaded(SocketRequest request, SocketResponse response) {
        markLoginStage(request, LoginController.Stage.GET_FORM_AUTO_DATA);
        if (ClientUtils.isEmpty(response)) {
            Log.w(logTag, "Form auto data - empty");
            return;
        }
        new CsvImportTask().startCsvImport(response.getArguments().get(0), request.getDriverId());
    }

    /**
     * Completes the stage only when it is the current stage of the driver's login, so a late or
     * out-of-order reply cannot complete a stage the login has not reached; otherwise the skip is
     * logged.
     */
    private void markLoginStage(SocketRequest request, LoginController.Stage stageToMark) {
        LoginController loginController = DriverSession2.getLoginController(request.getDriverId());
        if (loginController != null && loginController.isCurrentStage(new LoginController.Stage[]{stageToMark})) {
            loginController.markStageCompleted(stageToMark);
        } else {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("not marking login stage " + stageToMark + " because it's not current one");
        }
    }

    /**
     * Completes the stage whenever the login is proceeding, whatever stage is current, so a
     * handler can complete a stage that login will reach later.
     */
    private void markFutureLoginStage(SocketRequest request, LoginController.Stage stageToMark) {
        LoginController loginController = DriverSession2.getLoginController(request.getDriverId());
        if (loginController != null && loginController.isProceeding()) {
            loginController.markStageCompleted(stageToMark);
        } else {
            LogSupport.getLogger(LogSupport.Instance.LOGIN).log("not marking future login stage " + stageToMark + " because it's not on proceed");
        }
    }

    /**
     * Gives the text used only in the verbose log of onNotificationsChecked. Codes 4 and 12 have
     * text but no action in that switch, and codes without a case, such as 28 and 29, give
     * "unknown".
     */
    private String describeNotification(int notificationCode) {
        switch (notificationCode) {
            case 1:
                return "check stops";
            case 2:
                return "check new messages";
            case 3:
                return "resync logs";
            case 4:
                return "aobrd profile need to be updated";
            case 5:
                return "resync forms";
            case 6:
                return "password change";
            case 7:
                return "gps data requested";
            case 8:
                return "logged on other device";
            case 9:
                return "logcat logs requested by crm";
            case 10:
                return "asc logs requested by crm";
            case 11:
                return "initialize upgrade on exit";
            case 12:
                return "timer logs requested by crm (disabled)";
            case 13:
                return "connectivity logs requested by crm";
            case 14:
                return "requested odometer update";
            case 15:
                return "suggested needs to be re-downloaded";
            case 16:
                return "initialize upgrade by serial";
            case 17:
                return "ecu logs requested by crm";
            case 18:
                return "abort upgrade by serial";
            case 19:
                return "shipments needs to be re-downloaded";
            case 20:
                return "dvirs needs to be re-downloaded";
            case 21:
                return "vehicle logs requested by crm";
            case 22:
                return "logs needs to be re-downloaded, because of transfer";
            case 23:
                return "bluetooth logs requested by crm";
            case 24:
                return "malfunction logs requested by crm";
            case 25:
                return "logcat logs requested by crm";
            case 26:
                return "there are new unassigned stops";
            case 27:
                return "incabin alert";
            case 30:
                return "dispatch logs requested by crm";
            case 31:
                return "gps logs requested by crm";
            case 32:
                return "navigation provider logs requested by crm";
            case 33:
                return "login logs requested by crm";
            case 34:
                return "cradlepoint logs requested by crm";
            case 35:
                return "fts link logs requested by crm";
            case 36:
                return "hos logs list requested by crm";
            case 37:
                return "dash cam stream requested by FleetCam";
            case 38:
                return "notification boost";
        }
        return "unknown";
    }
}
