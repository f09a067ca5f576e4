/*
 * Runs the startup sequence before either the menu or the login screen opens, with each step
 * triggered by a dialog button, a permission result or an activity result. On a fresh start it
 * sets up error reporting and stores a device ID. Once location is ready it shows the
 * background-location disclosure a single time. After that it works through Garmin compatibility,
 * permissions, the logs folder and the service start, then launches the next screen. The
 * logsDirSkipped flag keeps the logs-folder step from returning once the user has declined it.
 */
package com.valnovo.mobileclient.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.brisazo.flags.FeatureFlags;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.EventBus;
import com.brisazo.util.FileUtils;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopAction;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.model.Dispatchable;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ForegroundNotifier;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class StartupActivity extends DialogHostActivity {

    private static final String logTag = "com.valnovo.mobileclient.activity.m";
    /**
     * These codes send each answer back to the right step: the permission codes are matched in
     * onRequestPermissionsResult and requestCodeLogsDir in onActivityResult.
     */
    final int requestCodeBasePermissions = 20907;
    final int requestCodeAudioPermission = 20908;
    final int requestCodeLogsDir = 20909;
    final int requestCodeBackgroundLocation = 20910;
    final int requestCodeFineLocation = 20911;
    /**
     * Set when the user declines or cancels choosing a logs folder, so requestRequiredPermissions
     * skips CHOOSE_LOGS_DIR and goes straight to launchNextActivity for the rest of this instance.
     */
    private boolean logsDirSkipped = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Only on a fresh start; a recreation from saved state skips this setup.
        if ( savedInstanceState == null ) {

            ErrorReporter.init( getApplicationContext() );
            // A blank stored ID, or the literal text "null", counts as unset and is replaced by
            // the Android ID; any other stored ID is kept.
            if ( ClientUtils.isBlank( AppPreferences.getInstance().getDeviceId() ) ||
                "null".equalsIgnoreCase( AppPreferences.getInstance().getDeviceId() ) ) {
                String androidId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
                Log.i( logTag, "android device ID = " + androidId );
                AppPreferences.getInstance().setDeviceId( androidId );
            }
        }
    }

    @Override
    protected void onLocationReady() {
        // On the first run the disclosure dialog is shown, and its button reaches continueStartup
        // through BACKGROUND_LOCATION_ACCESS_INFO; later runs continue directly.
        if ( !isBackgroundDisclosureShown() ){
            hasGooglePlayServices();
        } else {
            continueStartup();
        }
    }

    /**
     * The flag is written only by markBackgroundDisclosureShown, once the disclosure's button has
     * been handled.
     */
    private boolean isBackgroundDisclosureShown() {
        return SharedPrefs.getPreferences().getBoolean( "BACKGROUND_LOCATION_PERMISSION_DISCLOSURE_SHOWN", false );
    }

    private void markBackgroundDisclosureShown() {
        SharedPrefs.getPreferences().edit()
            .putBoolean( "BACKGROUND_LOCATION_PERMISSION_DISCLOSURE_SHOWN", true )
            .apply();
    }

    private void continueStartup() {
        // With the ASK_FOR_AUDIO_PERMISSION extra set, only the audio request runs in place of the
        // normal chain.
        if ( getIntent().getBooleanExtra( "ASK_FOR_AUDIO_PERMISSION", false ) ) {
            requestAudioPermission();
        } else {
            checkFlavor();
            // Started in the background without waiting, so the rewrite runs alongside the
            // permission chain that checkFlavor began.
            rewriteDispatchIds();
            DialogManager.hideAllDialogs( this );
        }
    }

    private void requestAudioPermission () {
        // Only the Garmin 780 model asks. Below M permissions are granted at install, so the
        // method returns early there, as it does when audio is already granted.
        if ( FieldWarriorApplication.isGarminModel780() ) {
            String[] permissionsArray = new String[] { android.Manifest.permission.RECORD_AUDIO };
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                this.checkCallingOrSelfPermission( permissionsArray[ 0 ] ) == PackageManager.PERMISSION_GRANTED ) {
                return;
            }
            requestPermissions( permissionsArray, requestCodeAudioPermission );
        }
    }

    /**
     * Shows the background-location disclosure; its button is handled in onDialogButtonAction
     * under BACKGROUND_LOCATION_ACCESS_INFO.
     */
    protected void hasGooglePlayServices() {
        InfoDialogs.display( this, DialogInfoType.BACKGROUND_LOCATION_ACCESS_INFO );
    }

    /**
     * Each call moves one step along the chain: base permissions, then background location from Q,
     * then a logs folder from R unless skipped. It launches the next activity only when nothing is
     * left to ask, and dialogs and results call it again after every step.
     */
    protected void requestRequiredPermissions() {
        final String[] permissionsArray;
        // Below P the full required list is checked; from P on the service list is used.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {
            permissionsArray = PermissionHelper.getRequiredPermissions();
        } else {
            permissionsArray = PermissionHelper.getServicePermissions();
        }

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
        // permission is granted; for example, three permissions with one denied sum to -1.
        int hasPermissions = 0;
        for ( final String permission : permissionsArray ) {
            hasPermissions += checkCallingOrSelfPermission( permission );
        }

        if ( hasPermissions != PackageManager.PERMISSION_GRANTED ) {
            // Has no permissions ask them now
            ActivityCompat.requestPermissions( this, permissionsArray, requestCodeBasePermissions );

        } else if ( checkCallingOrSelfPermission( Manifest.permission.ACCESS_BACKGROUND_LOCATION ) !=
            PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            // Reached only once the base set is granted; background location is a separate
            // permission from Q on.
            String permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            ActivityCompat.requestPermissions( this, new String[] { permission }, requestCodeBackgroundLocation );

        } else if ( FileUtils.loadSavedLogsDir() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !logsDirSkipped ) {
            // From R the user picks a logs folder unless one is already saved or was skipped; the
            // answer returns in onDialogButtonAction under CHOOSE_LOGS_DIR.
            showDialog( DialogInfoType.CHOOSE_LOGS_DIR );
        } else {
            // Every check has passed, so the permission chain ends here.
            launchNextActivity();
        }
    }

    @Override
    @SuppressLint ( "NewApi" )
    protected void onDialogButtonAction( final DialogType type, final Bundle extras,
                                         final DialogInfoType infoType, final boolean optPositiveButtonPressed ) {
        // Only the info types listed below are handled here; a null info type or any other type
        // goes to the parent.
        if ( infoType != null ) {
            switch ( infoType ) {
                case CONFIRM_LOGS_DIR:
                    if ( optPositiveButtonPressed ) {
                        // This is the URI chosen in onActivityResult, carried to this dialog in
                        // its extras.
                        Uri logsDirBundleUri = extras.getParcelable( "LOGS_DIR_BUNDLE_URI" );
                        // The previously saved folder is made the active logs dir first and the
                        // new URI saved second; migrateLogsInBackground then runs in that state.
                        FileUtils.setLogsDir( FileUtils.loadSavedLogsDir() );
                        FileUtils.saveLogsDir( logsDirBundleUri ); //save new logDir
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                            LogSupport.migrateLogsInBackground();
                        }
                        // Re-enters the chain; with a folder now saved, the logs step is passed.
                        requestRequiredPermissions();
                    } else {
                        // Declining the confirmation reopens the folder picker so the user can
                        // choose again.
                        Intent folderPicker = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
                        startActivityForResult( folderPicker, requestCodeLogsDir );
                    }
                    return;
                case CHOOSE_LOGS_DIR:
                    if ( optPositiveButtonPressed ) {
                        Intent folderPicker = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
                        folderPicker.addFlags( Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );
                        startActivityForResult( folderPicker, requestCodeLogsDir );
                    } else {
                        // Remembers the skip so requestRequiredPermissions will not ask for a
                        // folder again.
                        logsDirSkipped = true;
                        launchNextActivity();
                    }
                    return;
                case BACKGROUND_LOCATION_ACCESS_INFO:
                    // Startup continues before the flag is stored; the stored flag makes later
                    // onLocationReady calls skip the disclosure.
                    continueStartup();
                    markBackgroundDisclosureShown();
                    return;
                case DEVICE_COMPATIBILITY_GARMIN:
                case DEVICE_COMPATIBILITY_NON_GARMIN:
                    // Runtime permissions exist from M; before M they were granted at install, so
                    // the screen launches directly.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        requestRequiredPermissions();
                    } else {
                        launchNextActivity();
                    }
                    return;
                case ASK_FOR_PERMISSIONS:
                    if ( optPositiveButtonPressed ) {
                        requestRequiredPermissions();
                    } else {
                        // Refusing the permission rationale closes the startup screen.
                        finish();
                    }
                    return;
                default:
                    break;
            }
        }
        super.onDialogButtonAction( type, extras, infoType, optPositiveButtonPressed );
    }

    @Override
    @SuppressLint ( "NewApi" )
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions,
                                            final int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Any answer to the base request leads to a fine-location request; an empty result, as
        // from an interrupted request, is ignored.
        if ( requestCode == requestCodeBasePermissions && grantResults.length > 0 ) {

            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, requestCodeFineLocation );

        } else if ( requestCode == requestCodeAudioPermission ) {

            // The audio-only start finishes whatever the answer is.
            finish();

        } else if ( requestCode == requestCodeFineLocation ) {
            // Any single denial marks fine location as refused; an empty array counts as granted.
            boolean accessFineLocationGranted = true;
            for ( int grantResult : grantResults ) {
                if ( grantResult != PackageManager.PERMISSION_GRANTED ) {
                    accessFineLocationGranted = false;
                    break;
                }
            }
            if ( accessFineLocationGranted ) {
                ActivityCompat.requestPermissions( this,
                    new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, requestCodeBackgroundLocation );
            } else {
                // The rationale dialog's positive button restarts requestRequiredPermissions.
                showDialog( DialogInfoType.ASK_FOR_PERMISSIONS );
            }

        } else if ( requestCode == requestCodeBackgroundLocation ) {
            boolean allPermissionsGranted = true;
            for ( int grantResult : grantResults ) {
                // Denials count only from R; below R the flag stays true, so launchNextActivity
                // runs even if background location was refused.
                if ( grantResult != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if ( !allPermissionsGranted ) {
                showDialog( DialogInfoType.ASK_FOR_PERMISSIONS );
            } else {
                launchNextActivity();
            }
        }
    }

    private void checkFlavor() {
        // Computed only for the log line below.
        String sockets = FieldWarriorApplication.isGarmin() ? "gar" : "nogar";
        Log.e( logTag, "checkForWrongFlavor: sockets " + sockets );
        // Garmin devices see a compatibility dialog first; its button then applies the same M
        // check as the other two branches.
        if ( FieldWarriorApplication.isGarmin() ) {
            showDialog( DialogInfoType.DEVICE_COMPATIBILITY_GARMIN );
        } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            requestRequiredPermissions();
        } else {
            launchNextActivity();
        }
    }

    private void launchNextActivity() {
        // launchAllowed comes from the base class; when it is false the launch is handed to
        // onLaunchDeferred instead.
        if ( launchAllowed ) {
            Class<?> activityToRun;
            DriverSession currentSession = DriverSessionHolder.INSTANCE.getDrivingSession();
            // The menu is chosen for a logged-in session when session restore is enabled, or when
            // the engine service is already running and the session is ready. Any other case
            // clears all sessions and pending dialogs and goes to login.
            if ( FeatureFlags.isSessionRestoreEnabled() && currentSession != null && currentSession.getSessionId() != null && currentSession.isLogged() ) {
                activityToRun = MenuActivity_.class;
            } else if ( ForegroundNotifier.isServiceRunning( this, EngineDataService_.class ) && isSessionReady( currentSession ) ) {
                activityToRun = MenuActivity_.class;
            } else {
                DriverSessionHolder.INSTANCE.clearAllSessions();
                DialogManager.clearPendingDialogs();
                activityToRun = LoginActivity_.class;
            }

            Intent newIntent = new Intent( this, EngineDataService_.class );
            // From O a service started from the background needs startForegroundService, unless
            // the flag forces plain startService. The service is started on every path before the
            // next screen.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !FeatureFlags.useStartServiceOnly() ) {
                startForegroundService( newIntent );
            } else {
                startService( newIntent );
            }

            newIntent = new Intent( this, activityToRun );
            // -1 marks the extra as absent. Only a non-negative type is forwarded, so 2 is copied
            // and -1 is dropped.
            int requiredFragmentType = getIntent().getIntExtra(
                "REQUIRED_FRAGMENT_TYPE", -1 );

            if ( requiredFragmentType >= 0 ) {
                Log.i( logTag, "Required fragment type [" + requiredFragmentType + "]" );
                newIntent.putExtra( "REQUIRED_FRAGMENT_TYPE", requiredFragmentType );
            }
            startActivity( newIntent );
            // Finishing removes the startup screen from the back stack.
            finish();
        } else {
            onLaunchDeferred();
        }
    }

    /**
     * A session without an ID is not ready, and a logged-in one is. Otherwise the session is ready
     * when its login controller exists and either START_MENU_ACTIVITY is not pending or it is the
     * next stage; with that stage pending but another stage next, the result is false.
     */
    private boolean isSessionReady( DriverSession session ) {
        if ( session == null || session.getSessionId() == null ) {
            return false;
        } else if ( session.isLogged() ) {
            return true;
        }
        LoginController loginController = session.getLoginController();
        if ( loginController == null ) {
            return false;
        }
        if ( loginController.isAnyStagePending( new LoginController.Stage[] { LoginController.Stage.START_MENU_ACTIVITY } ) ) {
            return loginController.getNextStage() == LoginController.Stage.START_MENU_ACTIVITY;
        }
        return true;
    }

    @Override
    protected void resumeStartup() {
        // Re-enters the permission chain from M, and launches directly below it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            requestRequiredPermissions();
        } else {
            launchNextActivity();
        }
    }

    /**
     * Rewrites the driver id of the stored dispatch entities in the background.
     */
    @Deprecated
    @SuppressLint( "StaticFieldLeak" )
    private void rewriteDispatchIds() {
        AsyncTask< Void, Void, Void > task = new AsyncTask< Void, Void, Void >() {
            @Override
            protected Void doInBackground( Void... params ) {
                Log.i( logTag, "Async background rewriteDispatch" );
                // Naming the thread makes this work identifiable in logs and thread dumps.
                Thread.currentThread().setName( "RewriteDispatch" );
                Dispatchable.rewriteDriverId( StopEvent.class );
                Dispatchable.rewriteDriverId( Route.class );
                Dispatchable.rewriteDriverId( Job.class );
                Dispatchable.rewriteDriverId( StopAction.class );
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid ) {
                Log.i( logTag, "Async finished rewriteDispatch" );
            }
        };
        // The thread-pool executor runs the task in parallel with other AsyncTasks instead of
        // queueing it on the serial default.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only the logs-folder picker result is handled; takePersistableUriPermission exists from
        // KitKat.
        if ( requestCode == requestCodeLogsDir && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

            if ( resultCode == Activity.RESULT_OK ) {
                if ( data != null ) {
                    Uri logsDirUri = data.getData();
                    ContentResolver contentResolver = this.getContentResolver();
                    // Persisting read and write access keeps the chosen folder usable after the
                    // app restarts.
                    contentResolver.takePersistableUriPermission(
                        logsDirUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );

                    Bundle logsDirExtras = new Bundle();
                    // The displayed name drops the "primary:" prefix of the tree's last path
                    // segment, so "primary:Logs" shows as "Logs".
                    logsDirExtras.putString( "LOGS_FOLDER_NAME",
                        logsDirUri.getLastPathSegment().replace( "primary:", "" ) );
                    logsDirExtras.putParcelable( "LOGS_DIR_BUNDLE_URI", logsDirUri );

                    // All info dialogs are hidden except CONFIRM_LOGS_DIR, whose code is passed as
                    // the exception, before the confirmation opens.
                    List< Integer > exceptions = new ArrayList< >();
                    exceptions.add( DialogInfoType.CONFIRM_LOGS_DIR.getCode() );
                    EventBus.broadcast( "HIDE_ALL_INFO_DIALOG",
                        "EXCEPT_DIALOG_INFO_TYPE", exceptions );
                    showDialog( DialogInfoType.CONFIRM_LOGS_DIR, logsDirExtras );
                }
            } else if ( resultCode == Activity.RESULT_CANCELED ) {
                // Cancelling the picker counts as a skip, the same as declining CHOOSE_LOGS_DIR.
                logsDirSkipped = true;
                launchNextActivity();
            }
        }
    }
}
