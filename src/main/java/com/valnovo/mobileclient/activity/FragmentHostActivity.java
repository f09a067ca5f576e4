/*
 * Abstract base activity that shows one main fragment at a time and keeps its own navigation stack
 * of FragmentStackItem entries; the last entry is the screen on display. A navigation request
 * enters through the static helpers or changeFragment. If the current fragment is a BaseFragment,
 * the request waits in pendingFragmentChange while that fragment finishes. It then ends in
 * swapFragment, which pushes the entry and replaces the fragment tagged CURRENT_MAIN_FRAGMENT. The
 * shared animating flag blocks touches, back presses and further changes until the new fragment
 * signals the end of its animation. The stack is saved with the instance state, and entries that
 * jumpToActivity turns into ACTIVITY_JUMP placeholders are resolved in onResume. The class also
 * sets theme, font scale, NFC dispatch, alert sounds, progress dialogs, logout, restarts, driver
 * changes and dialog results that advance controller stages.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.controllers.StageController;
import com.valnovo.mobileclient.controllers.StartWorkController;
import com.valnovo.mobileclient.data.TimeoutProviderImpl;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.domain.Car;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.Shipment;
import com.valnovo.mobileclient.domain.dispatch.Job;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.fragment.BaseFragment;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.InfoDialogs;
import com.valnovo.mobileclient.fragment.dialog.ProgressDialogHelper;
import com.valnovo.mobileclient.model.Carrier;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.EngineDataService_;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.service.GpsLocationService;
import com.valnovo.mobileclient.service.LogcatRecorder;
import com.valnovo.mobileclient.session.CarrierHolder;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.task.DvirLaunchTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ForegroundNotifier;
import com.valnovo.mobileclient.utils.LocaleUtils;
import com.valnovo.mobileclient.utils.NfcUtils;
import com.valnovo.mobileclient.utils.PendingWifiConnection;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.utils.TrailerHitchHelper;
import com.valnovo.mobileclient.values.PrePostTripMode;
import com.valnovo.mobileclient.view.LogRecorderView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FragmentHostActivity extends DialogHostActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final String LOG_TAG = "com.valnovo.mobileclient.activity.l";
    /**
     * Static, so every host instance shares it; setKeepAlive writes it, and nothing in this class
     * reads it.
     */
    public static boolean keepAlive = true;
    /**
     * Static and refreshed from AppPreferences each time a theme is chosen, so it reflects the
     * preference read by the most recently themed host.
     */
    public static boolean nightMode;
    /**
     * Static and shared by all host instances: set true at the end of onResume and false at the
     * start of onPause. isHostResumed exposes it, and onBackPressed uses it to decide whether to
     * defer a press.
     */
    private static boolean resumed;
    public EditText editText = null;
    public Fragment currentFragment;
    /**
     * Holds whatever dialog object the host is tracking; onPause dismisses it according to its
     * type (support DialogFragment, framework DialogFragment or plain Dialog) and then forgets it.
     */
    public Object currentDialog;
    /**
     * Set by onBackPressed while the host is not resumed, and replayed and cleared near the end of
     * onResume.
     */
    public boolean backPressedPending = false;
    protected FragmentType fragmentType;
    /**
     * The entry waiting to be shown while the current BaseFragment finishes; swapFragment clears
     * it, and onResume swaps it in if a pause interrupted the change.
     */
    protected FragmentStackItem pendingFragmentChange;
    protected View parentLayout;
    /**
     * True from the moment a change to or from a BaseFragment starts until its animation ends.
     * While true, touches are swallowed, back presses are ignored and changeFragment retries
     * later; onPause forces it back to false.
     */
    protected AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Navigation history whose last element is the visible screen; it is saved in
     * onSaveInstanceState and replaced wholesale in onRestoreInstanceState.
     */
    protected ArrayList<FragmentStackItem> fragmentStack = new ArrayList<FragmentStackItem>();
    /**
     * Container view that swapFragment replaces the main fragment in; it is protected and
     * non-final, so a host can point it at another container.
     */
    protected int fragmentContainerId = R.id.activityFragmentContainer;
    /**
     * Created lazily by setLoadingVisible the first time it is shown, and then kept and only
     * toggled.
     */
    private LogRecorderView loadingOverlay;
    private boolean unusedFlag = false;
    /**
     * Arms the two-tap exit on the task root: the first back press sets it and posts
     * clearExitArmed after 2000 ms, and a second press within that window exits.
     */
    private boolean exitArmed = false;
    /**
     * Theme applied in onCreate; restartActivity compares it with chooseThemeResId() to decide
     * whether a restart is needed for a theme change.
     */
    private int themeResId;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private PendingWifiConnection pendingWifiConnection;
    /**
     * Last keyboard state that onGlobalLayout broadcast, so an event is sent only when the state
     * flips.
     */
    private boolean keyboardVisible;

    /**
     * to change current fragment you should call this method on current activity
     */
    public static void showFragment(Context contextFrom, FragmentType fragmentTypeNew) {
        // Delegates with a null bundle, so the new screen gets no arguments.
        showFragment(contextFrom, fragmentTypeNew, null);
    }

    public static void showFragment(Context contextFrom, FragmentType fragmentTypeNew, Bundle bundle) {
        // Unwraps the context to the hosting activity; when the context does not lead to a
        // FragmentHostActivity, the request is silently dropped.
        FragmentHostActivity activity = findActivity(contextFrom);
        if (activity != null) {
            activity.changeFragment(new FragmentStackItem(fragmentTypeNew, bundle));
        }
    }

    public static void showFragmentByClassName(Context contextFrom, String className) {
        // Unlike the other helpers, this one does not unwrap ContextWrappers, so a wrapped context
        // is ignored. The class name travels in the bundle under CLASS_NAME and is instantiated
        // reflectively in swapFragment.
        if (contextFrom != null && contextFrom instanceof FragmentHostActivity) {
            Bundle bundle = new Bundle();
            bundle.putString("CLASS_NAME", className);
            ((FragmentHostActivity) contextFrom).changeFragment(new FragmentStackItem(FragmentType.BY_CLASS_NAME, bundle));
        }
    }

    public static void hideKeyboard(Context contextFrom) {
        FragmentHostActivity activity = findActivity(contextFrom);
        if (activity != null) {
            activity.hideKeyboard();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets a FragmentHostActivity;
     * it returns null for a null context or when the chain ends without one.
     */
    public static FragmentHostActivity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentHostActivity) {
                return (FragmentHostActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Same walk as findAppCompatActivity, but when no AppCompatActivity is found it returns the
     * context it was given instead of null.
     */
    public static Context findAppCompatContext(Context context) {
        if (context == null) {
            return null;
        }

        Context currentContext = context;
        while (currentContext instanceof ContextWrapper) {
            if (currentContext instanceof AppCompatActivity) {
                return currentContext;
            }
            currentContext = ((ContextWrapper) currentContext).getBaseContext();
        }
        return context;
    }

    /**
     * Walks the ContextWrapper chain and returns the first AppCompatActivity, or null when there
     * is none.
     */
    public static AppCompatActivity findAppCompatActivity(Context context) {
        if (context == null) {
            return null;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isHostResumed() {
        return resumed;
    }

    /**
     * Pops only the stack entry; the fragment on display is not replaced, so the next navigation
     * or back press works from the shortened stack.
     */
    public static void popTopFragment(Context context) {
        FragmentHostActivity activity = findActivity(context);
        if (activity != null) {
            activity.removeTopEntry();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, because an activity's theme has to be in place
        // before its views are inflated.
        applyTheme();
        try {
            // An IllegalStateException from the superclass is only logged, and the rest of the
            // setup still runs.
            super.onCreate(savedInstanceState);
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, "onCreate: Received error on activity creation", ex);
        }
        initNfc();
        // The font scale is set while the activity is being created, so the screens are laid out
        // with the scaled text size.
        applyFontScale(AppPreferences.getInstance().getFontSize());
        DialogManager.hideAllDialogs(this);
        LocaleUtils.setAppLocale(LocaleUtils.loadAppLocale(), this);
        // The back-stack listener and the recursive lifecycle callbacks below only log; each line
        // names the event, the fragment it concerns and the host's currentFragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        // The true argument makes the callbacks fire for child fragments as well as for the
        // top-level ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {

            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                logFragmentChange("onFragmentPreAttached", f);
                super.onFragmentPreAttached(fm, f, context);
            }

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {

                logFragmentChange("onFragmentAttached", f);
                super.onFragmentAttached(fm, f, context);
            }

            @Override
            public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                logFragmentChange("onFragmentPreCreated", f);
                super.onFragmentPreCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                logFragmentChange("onFragmentCreated", f);
                super.onFragmentCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                logFragmentChange("onFragmentActivityCreated", f);
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                logFragmentChange("onFragmentViewCreated", f);
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
            }

            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentStarted", f);
                super.onFragmentStarted(fm, f);
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentResumed", f);
                super.onFragmentResumed(fm, f);
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentPaused", f);
                super.onFragmentPaused(fm, f);
            }

            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentStopped", f);
                super.onFragmentStopped(fm, f);
            }

            @Override
            public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                logFragmentChange("onFragmentSaveInstanceState", f);
                super.onFragmentSaveInstanceState(fm, f, outState);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentViewDestroyed", f);
                super.onFragmentViewDestroyed(fm, f);
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentDestroyed", f);
                super.onFragmentDestroyed(fm, f);
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                logFragmentChange("onFragmentDetached", f);
                super.onFragmentDetached(fm, f);
            }
        }, true);
    }

    private void onBackStackChanged() {
        // Logs the fragment found under the CURRENT_MAIN_FRAGMENT tag against currentFragment
        // whenever the FragmentManager back stack changes.
        logFragmentChange("onBackStackChanged", getSupportFragmentManager().findFragmentByTag("CURRENT_MAIN_FRAGMENT"));
    }

    /**
     * Shows the loading overlay only when LogcatRecorder reports a session stamp, and otherwise
     * does nothing.
     */
    protected void showLoadingIfNeeded() {
        if (!LogcatRecorder.hasSessionStamp()) {
            return;
        }
        setLoadingVisible(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stack is written into the bundle before super saves the fragment state. A
        // NullPointerException from super is logged, so the stack still ends up in outState.
        FragmentStackItem.saveStack(fragmentStack, outState);
        try {
            super.onSaveInstanceState(outState);
        } catch (NullPointerException ex) {

            Log.e(LOG_TAG, "onSaveInstanceState: Null Pointer", ex);
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the stack wholesale with the one restored from the bundle.
        fragmentStack = (ArrayList<FragmentStackItem>) FragmentStackItem.restoreStack(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout listener is attached on each resume, and onGlobalLayout uses the same view to
        // measure the keyboard.
        parentLayout = findViewById(R.id.parent_layout);
        if (parentLayout != null) {
            parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        // Starts the engine data service when it is not running. From API 26, unless the feature
        // flag skips it, the service is started as a foreground service.
        if (!ForegroundNotifier.isServiceRunning(this, EngineDataService_.class)) {
            Intent enginePartIntent = new Intent(this, EngineDataService_.class);
            if (Build.VERSION.SDK_INT >= 26 && !FeatureFlags.skipForegroundService()) {
                startForegroundService(enginePartIntent);
            } else {
                startService(enginePartIntent);
            }
        }
        // A non-empty stack means the host is coming back to an existing history, and the top
        // entry decides what is on display.
        if (ClientUtils.isNotEmpty(fragmentStack)) {
            Log.v(LOG_TAG, "Activity resume --------------- " + getClass().getName());
            logFragmentStack();
            // An ACTIVITY_JUMP on top means this host launched another activity for that entry,
            // and the user has now come back.
            fragmentType = fragmentStack.get(fragmentStack.size() - 1).getFragmentType();
            if (fragmentType == FragmentType.ACTIVITY_JUMP) {
                currentFragment = null;
                // A lone placeholder leaves nothing to show, so the stack is emptied and the
                // default-screen logic below takes over.
                if (fragmentStack.size() == 1) {
                    fragmentStack.clear();
                    Log.v(LOG_TAG, "check For Fragments At Logout: clear list");
                } else {
                    // When allowsFragments() is false, the placeholder is backed out of. resumed
                    // is set true only further down, so unless another host left that shared flag
                    // true, this press only sets backPressedPending and is replayed near the end
                    // of this method.
                    if (allowsFragments()) {
                        Log.v(LOG_TAG, "check For Fragments At Logout: do nothing");
                    } else {
                        Log.v(LOG_TAG, "check For Fragments At Logout: back pressed");
                        onBackPressed();
                    }
                }
            } else {
                currentFragment = getSupportFragmentManager().findFragmentByTag("CURRENT_MAIN_FRAGMENT");
            }

        }
        // The screen chosen on resume comes from the first match: an entry passed in the intent;
        // then EMPTY when hasGooglePlayServices() is true; then requestLocationAccess when
        // needsChangeToDefault() is true.
        if (handleIntentFragment()) {
            Log.i(LOG_TAG, "solved jump");
        } else if (hasGooglePlayServices()) {
            changeFragment(FragmentType.EMPTY);
        } else if (needsChangeToDefault()) {
            requestLocationAccess();
        }
        // Queued info dialogs and progress dialogs are shown now, and the progress dialogs are
        // refreshed again 500 ms later.
        InfoDialogs.displayNext(this);
        showPendingDialogs();
        new Handler().postDelayed(this::showPendingDialogs, 500);
        resumed = true;
        checkLocationServices();
        // Finishes a change that onPause interrupted: onPause cleared animating but left the
        // pending entry in place.
        if (pendingFragmentChange != null) {
            swapFragment(pendingFragmentChange);
        }
        // Foreground NFC dispatch is turned on only while resumed, and onPause turns it off again.
        // nfcAdapter is null on devices without NFC.
        if (nfcAdapter != null) {
            try {
                nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
            } catch (IllegalStateException ignored) {
                Log.w(LOG_TAG, "Illegal State Exception stopping NFC. Assuming application is terminating.");
            }
        }
        // A back press that arrived while isHostResumed() returned false is replayed here, then cleared.
        if (backPressedPending) {
            onBackPressed();
            backPressedPending = false;
        }

        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log("Activity to Foreground (" + getClass().getSimpleName() + ")");
    }

    private boolean hasGooglePlayServices() {
        // True when a driver session is active, or a login or exit controller still waits on its
        // fragment-change stage, and the stack is empty at the same time.
        return (DriverSession2.hasActiveSession() || hasLoginDefaultStage() || hasExitEmptyStage()) && ClientUtils.isEmpty(fragmentStack);
    }

    private boolean hasLoginDefaultStage() {
        // Uses the presented login controller and requires it to be proceeding with
        // CHANGE_TO_DEFAULT_FRAGMENT still pending.
        LoginController loginController = DriverSession2.getPresentedLoginController();
        return loginController != null && loginController.isProceeding() &&
                loginController.isAnyStagePending(new LoginController.Stage[]{LoginController.Stage.CHANGE_TO_DEFAULT_FRAGMENT});
    }

    private boolean hasExitEmptyStage() {
        // Accepts CHANGE_TO_EMPTY_FRAGMENT as either pending or current on a proceeding exit
        // controller.
        ExitController exitController = DriverSession2.getPresentedExitController();
        return exitController != null && exitController.isProceeding() &&
                (exitController.isAnyStagePending(new ExitController.Stage[]{ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT}) ||
                        exitController.isCurrentStage(new ExitController.Stage[]{ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT}));
    }

    private boolean needsChangeToDefault() {
        // With no active login controller, an empty stack is enough. Otherwise the stack must be
        // empty and CHANGE_TO_DEFAULT_FRAGMENT must not be pending.
        LoginController loginController = DriverSession2.getActiveLoginController();
        if (loginController == null) {
            return ClientUtils.isEmpty(fragmentStack);
        }
        return ClientUtils.isEmpty(fragmentStack) &&
                !loginController.isAnyStagePending(new LoginController.Stage[]{LoginController.Stage.CHANGE_TO_DEFAULT_FRAGMENT});
    }

    @Override
    protected void onPause() {
        // Cleared first, so back presses that arrive during the pause are deferred.
        resumed = false;
        // The tracked dialog is dismissed according to its type, so no window outlives the paused
        // activity. A plain Dialog is dismissed only while it is showing.
        if (currentDialog instanceof androidx.fragment.app.DialogFragment) {
            ((androidx.fragment.app.DialogFragment) currentDialog).dismiss();
        } else if (currentDialog instanceof DialogFragment) {
            ((DialogFragment) currentDialog).dismiss();
        } else if (currentDialog instanceof Dialog) {
            final Dialog d = (Dialog) currentDialog;
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        currentDialog = null;
        // A flag still set at pause means a change never finished. It is reset, and a toast warns
        // the user, so the screen accepts input after resume.
        if (animating.get()) {
            ToastHelper.showToastStub(this, getString(R.string.screen_stuck_in_animation));
            Log.e(LOG_TAG, "onPause: Screen stuck in animation");
            animating.set(false);
            // With debug tracing on, an exception is built and caught only so the log carries the
            // stack trace of the caller.
            if (FeatureFlags.isDebugTraceEnabled()) {
                try {
                    throw new IllegalArgumentException("isAnimating = false");
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "isAnimating = false", e);
                }
            }
        }
        if (nfcAdapter != null) {
            try {
                nfcAdapter.disableForegroundDispatch(this);
            } catch (IllegalStateException ignored) {
                Log.w(LOG_TAG, "Illegal State Exception stopping NFC. Assuming application is terminating.");
            }
        }
        // IllegalStateException and BadTokenException from the superclass are logged and not
        // rethrown.
        try {
            super.onPause();
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, "onPause: Unable to pause activity", ex);
        } catch (WindowManager.BadTokenException ex) {
            Log.e(LOG_TAG, "onPause: Unable to pause activity BadTokenException", ex);
        }

        LogSupport.getLogger(LogSupport.Instance.BLUETOOTH).log("Activity to Background (" + getClass().getSimpleName() + ")");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Touches are consumed while a change animates, so nothing can start another change
            // mid-animation.
            if (animating.get()) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return true;
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return true;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    private void applyTheme() {
        // Only logs which of the four themes applies; the theme itself is chosen by
        // chooseThemeResId.
        nightMode = AppPreferences.getInstance().isNightMode();
        if (isCoDriverMode()) {
            if (nightMode) {
                Log.i(LOG_TAG, "theme change to " + "NightMode_CoDriver");
            } else {
                Log.i(LOG_TAG, "theme change to " + "Codriver");
            }
        } else {
            if (nightMode) {
                Log.i(LOG_TAG, "theme change to " + "NightMode");
            } else {
                Log.i(LOG_TAG, "theme change to " + "LightStatusBar");
            }
        }
        themeResId = chooseThemeResId();
        setTheme(themeResId);
    }

    /**
     * Picks from two flags: co-driver mode chooses between the co-driver pair, and nightMode picks
     * night or light within that pair. It also refreshes the static nightMode.
     */
    private int chooseThemeResId() {
        nightMode = AppPreferences.getInstance().isNightMode();
        if (isCoDriverMode()) {
            if (nightMode) {
                return R.style.AppTheme_NightMode_CoDriver;
            }
            return R.style.AppTheme_Codriver;
        }
        if (nightMode) {
            return R.style.AppTheme_NightMode;
        }
        return R.style.AppTheme_LightStatusBar;
    }

    /**
     * to mark as code driver mode we check driver switching pending and double session case
     */
    private boolean isCoDriverMode() {
        // True while a driver switch is pending, or when at least one session exists and the
        // session holder has a current login controller.
        return DriverSession2.isDriverSwitchPending() || (DriverSession2.getSessionCount() > 0 && DriverSessionHolder.INSTANCE.getCurrentLoginController() != null);
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        // While isHostResumed() is false, the back press is remembered and replayed in onResume.
        if (!isHostResumed()) {
            backPressedPending = true;
            return;
        }
        if (animating.get()) {
            return;
        }
        // Presses are also ignored while the current BaseFragment reports refresh enabled.
        if (currentFragment instanceof BaseFragment && ((BaseFragment) currentFragment).isRefreshEnabled()) {
            return;
        }
        // Goes back one entry. For the stack [A, B], B is removed and changeFragment(A) is called.
        // On the direct path swapFragment pushes A again, giving [A, A], and the second removal
        // leaves [A]. On the animated path the removal happens first ([]), and the later swap
        // pushes A, again giving [A].
        if (fragmentStack.size() > 1) {
            logFragmentStack();
            removeTopEntry();
            changeFragment(fragmentStack.get(fragmentStack.size() - 1));
            removeTopEntry();
        } else if (isTaskRoot()) {
            // At the root with one entry or none, the first press arms exit and shows a hint; only
            // a second press within 2000 ms calls prepareExit, finishes and fades out.
            if (exitArmed) {
                prepareExit();
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                exitArmed = true;
                showMessageRes(R.string.tap_to_exit);
                new Handler().postDelayed(this::clearExitArmed, 2000);
            }
        } else if (isFinishing() || isChangingConfigurations() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
            Log.e(LOG_TAG, "OnBackPressed after activity is finished");
        } else {
            super.onBackPressed();
        }
    }

    private void clearExitArmed() {
        exitArmed = false;
    }

    /**
     * Writes the stack's fragment types, separated by spaces, at verbose level, prefixed with the
     * activity class.
     */
    protected final void logFragmentStack() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass()).append(" listOfFragments [");
        for (int i = 0; i < fragmentStack.size(); i++) {
            if (i != 0) {
                sb.append(" ");
            }
            sb.append(fragmentStack.get(i).getFragmentType());
        }
        sb.append("]");
        String logRecord = sb.toString();
        Log.v(LOG_TAG, logRecord);
    }

    protected void changeFragment(FragmentType fragmentTypeNew) {
        changeFragment(new FragmentStackItem(fragmentTypeNew, null));
    }

    /**
     * Packs the alternating key and value arguments into a bundle with ClientUtils.toBundle.
     */
    protected void changeFragmentWithArgs(FragmentType fragmentTypeNew, Object... args) {
        changeFragment(new FragmentStackItem(fragmentTypeNew, ClientUtils.toBundle(args)));
    }

    protected void changeFragment(FragmentType fragmentTypeNew, Bundle bundle) {
        changeFragment(new FragmentStackItem(fragmentTypeNew, bundle));
    }

    protected void changeFragment(FragmentStackItem item) {
        Log.v(LOG_TAG, "changeFragment: " + item.getFragmentType());
        // A FORM_LIST item must carry a bundle with FORM_TYPE_REQUEST. Any type other than GENERAL
        // that has no templates for the current driver is refused, and nothing is pushed.
        if (item.getFragmentType() == FragmentType.FORM_LIST) {
            final FormType formTypeRequest = (FormType) item.bundle.getSerializable("FORM_TYPE_REQUEST");
            final boolean allowedFormType = formTypeRequest != FormType.GENERAL
                    && ClientUtils.isEmpty(FormTemplate.getByType(DriverSession2.getCurrentDriverId(), formTypeRequest));
            if (allowedFormType) {
                Log.e(LOG_TAG, "changeFragment: there is no form to open with type " + formTypeRequest);
                return;
            }
        }
        // While another change animates, this one is retried. On the main thread the retry is
        // posted 500 ms later. On other threads the calling thread sleeps 500 ms and calls again,
        // and it keeps blocking until the flag clears.
        if (animating.get()) {
            Log.w(LOG_TAG, "some other fragment is changing right now, we will wait for finish of that operation");
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Handler().postDelayed(() -> changeFragmentDeferred(item), 500);
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                changeFragment(item);
            }
            return;
        }
        // Leaving a BaseFragment for a non-dialog item goes through its exit step first: the item
        // is parked, animating is set, and the swap runs when the fragment reports the end. Every
        // other change swaps at once.
        if (currentFragment instanceof BaseFragment && !item.isDialog(this)) {
            pendingFragmentChange = item;
            animating.set(true);
            if (FeatureFlags.isDebugTraceEnabled()) {
                try {
                    throw new IllegalArgumentException("isAnimating = true");
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "isAnimating = true", e);
                }
            }
            runOnUiThread(this::animateFragmentChange);
        } else {
            swapFragment(item);
        }
    }

    private void changeFragmentDeferred(FragmentStackItem item) {
        changeFragment(item);
    }

    /**
     * Runs on the UI thread; clearAndNotifyEnd calls applyPendingChange when the outgoing fragment
     * is done.
     */
    private void animateFragmentChange() {
        ((BaseFragment) currentFragment)
                .clearAndNotifyEnd(this::applyPendingChange);
    }

    private void applyPendingChange() {
        // Swaps only while still animating with an entry parked; if onPause already reset the
        // flag, only an error is logged, and onResume later swaps the parked entry.
        if (animating.get()) {
            if (pendingFragmentChange != null) {
                swapFragment(pendingFragmentChange);
            } else {
                Log.e(LOG_TAG, "changeFragment: we do not have pendingFragmentChange");
            }
        } else {
            Log.e(LOG_TAG, "changeFragment: we are not animating tight now");
        }
    }

    /**
     * The one place where an entry is pushed and the main fragment replaced; every navigation path
     * ends here.
     */
    protected void swapFragment(FragmentStackItem item) {
        if (item == null) {
            Log.w(LOG_TAG, "swapFragment: no fragment to swap into");
            return;
        }
        try {
            // Clearing these first ends any exit phase; changeFragmentWithAnimation sets animating
            // again when the new fragment is a BaseFragment.
            pendingFragmentChange = null;
            animating.set(false);
            if (FeatureFlags.isDebugTraceEnabled()) {
                try {
                    throw new IllegalArgumentException("isAnimating = false");
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "isAnimating = false", e);
                }
            }
            Log.d(LOG_TAG, "swapFragment to " + item.getFragmentType().name());
            // The entry is pushed before the fragment is built, so it stays on the stack even when
            // building fails.
            fragmentStack.add(item);
            // BY_CLASS_NAME builds the fragment by reflection from the bundle's CLASS_NAME through
            // a no-argument constructor; every other type goes to createFragment.
            if (item.getFragmentType() == FragmentType.BY_CLASS_NAME) {
                try {
                    String packageAndClass = item.bundle.getString("CLASS_NAME", "");
                    currentFragment = (Fragment) Class.forName(packageAndClass).newInstance();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                currentFragment = createFragment(item);
            }
            // A null fragment stops the change after the push: no transaction runs, and
            // fragmentType keeps its old value.
            if (currentFragment == null) {
                Log.e(LOG_TAG, "swapFragment fragment not found");
                return;
            }
            if (item.bundle != null) {
                currentFragment.setArguments(item.bundle);
            }
            fragmentType = item.getFragmentType();
            hideKeyboard();
            // Replacing under the fixed CURRENT_MAIN_FRAGMENT tag lets onResume and the logging
            // find the main fragment by tag.
            getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, currentFragment, "CURRENT_MAIN_FRAGMENT").commit();
            logFragmentChange("swapFragment", getSupportFragmentManager().findFragmentByTag("CURRENT_MAIN_FRAGMENT"));
            // An IllegalStateException, such as one from committing after the state has been
            // saved, is printed rather than thrown.
            changeFragmentWithAnimation(currentFragment);
            logFragmentStack();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The names are logged as "to" and "current". During swapFragment both are already the new
     * fragment, because currentFragment is assigned before the log.
     */
    private void logFragmentChange(String action, Fragment to) {
        String from = currentFragment != null ? currentFragment.getClass().getSimpleName() : "null";
        String toString = (to != null) ? to.getClass().getSimpleName() : "null";
        Log.d(LOG_TAG, action + " current fragment is [" + toString + ", current=" + from + "]");
    }

    /**
     * Writes a long into the bundle of the top entry, so it survives restore and rebuilding. It
     * creates the bundle even when val is null and then writes nothing.
     */
    public void setCurrentFragmentParameter(String key, Long val) {
        if (fragmentStack.isEmpty()) {
            return;
        }
        FragmentStackItem currentFragmentStackItem = fragmentStack.get(fragmentStack.size() - 1);
        if (currentFragmentStackItem.bundle == null) {
            currentFragmentStackItem.bundle = new Bundle();
        }
        if (val == null) {
            Log.e(LOG_TAG, "setCurrentFragmentParameter: value passed is null");
            return;
        }
        currentFragmentStackItem.bundle.putLong(key, val);
    }

    /**
     * A null val removes the key from the top entry's bundle instead of storing null.
     */
    public void setCurrentFragmentParameter(String key, Serializable val) {
        if (fragmentStack.isEmpty()) {
            return;
        }
        FragmentStackItem currentFragmentStackItem = fragmentStack.get(fragmentStack.size() - 1);
        if (currentFragmentStackItem.bundle == null) {
            currentFragmentStackItem.bundle = new Bundle();
        }
        if (null != val) {
            currentFragmentStackItem.bundle.putSerializable(key, val);
        } else {
            currentFragmentStackItem.bundle.remove(key);
        }
    }

    /**
     * Targets the entry under the top one. With one entry the index is -1, and the resulting
     * exception is printed and ignored.
     */
    public void setPreviousFragmentParameter(String key, Serializable val) {
        if (fragmentStack.isEmpty()) {
            return;
        }
        try {
            FragmentStackItem result = fragmentStack.get(fragmentStack.size() - 2);
            if (result.bundle == null) {
                result.bundle = new Bundle();
            }
            result.bundle.putSerializable(key, val);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In this class only BY_CLASS_NAME is built, by reflection. Any other type, or any reflection
     * failure, yields null, and swapFragment then stops.
     */
    protected Fragment createFragment(FragmentStackItem item) {
        if (item.getFragmentType() == FragmentType.BY_CLASS_NAME) {
            try {
                String packageAndClass = item.bundle.getString("CLASS_NAME", "");
                return (Fragment) Class.forName(packageAndClass).newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

    protected boolean handleIntentFragment() {
        Intent intent = getIntent();
        // Runs once per launch intent: only when the state was not restored, and the type extra is
        // removed afterwards. The entry is rebuilt from the integer code and bundle written by
        // jumpToActivity.
        if (!isStateRestored() && intent.hasExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE")) {
            changeFragment(new FragmentStackItem(intent.getIntExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE", 0), intent.getBundleExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE")));
            // to remove event after using it
            intent.removeExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the entry to another host activity as intent extras. The entry is then turned in place
     * into an ACTIVITY_JUMP placeholder with no bundle, and onResume resolves that placeholder
     * when the user comes back.
     */
    protected void jumpToActivity(FragmentStackItem fragmentStackItem, Class<? extends FragmentHostActivity> clazz) {
        if (fragmentStackItem.getFragmentType() == FragmentType.ACTIVITY_JUMP) {
            Log.w(LOG_TAG, "jumpToActivity: trying to jump to ACTIVITY_JUMP fragment. Ignored");
            return;
        }
        Log.i(LOG_TAG, "jumpToActivity: from class " + getClass().getSimpleName() + " to class " + clazz.getSimpleName() + " with fragment " + fragmentStackItem.getFragmentType());
        Intent intent = new Intent(this, clazz);
        intent.putExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE", fragmentStackItem.bundle);
        intent.putExtra("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE", fragmentStackItem.getFragmentType().getCode());
        // Only VEHICLE_LIST waits for a result (request 3004). onActivityResult copies the chosen
        // car into the entry under the placeholder, which becomes visible once the placeholder is
        // popped.
        boolean expectResult = fragmentStackItem.getFragmentType() == FragmentType.VEHICLE_LIST;
        fragmentStackItem.setFragmentType(FragmentType.ACTIVITY_JUMP);
        fragmentStackItem.bundle = null;
        logFragmentStack();
        if (expectResult) {
            startActivityForResult(intent, 3004);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Uses a Snackbar on parent_layout when the layout exists and a toast otherwise; the Snackbar
     * is posted to the UI thread, so any thread may call this.
     */
    public void showMessage(final String msg) {
        if (parentLayout == null) {
            parentLayout = findViewById(R.id.parent_layout);
        }
        if (parentLayout == null) {
            ToastHelper.showToastMessage(this, msg);
        } else {
            runOnUiThread(() -> showSnackbar(msg));
        }
    }

    private void showSnackbar(String msg) {
        Snackbar.make(parentLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showMessageRes(int resId) {
        showMessage(getString(resId));
    }

    /**
     * Hides the soft keyboard for the focused view, if there is one, and always forgets editText.
     */
    public void hideKeyboard() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null && imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        editText = null;
    }

    /**
     * A touch outside the focused field hides the keyboard.
     */
    public boolean isKeyboardAutoHideEnabled() {
        return true;
    }

    /**
     * Tells the screens when the soft keyboard opens or closes: it is taken as open when it
     * covers more than a quarter of the window.
     */
    @Override
    public void onGlobalLayout() {
        if (parentLayout == null) {
            return;
        }
        Rect visibleFrame = new Rect();
        parentLayout.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = parentLayout.getRootView().getHeight();
        // The keyboard counts as open when the hidden part of the window is over a quarter of its
        // height. With a root height of 1600, a visible bottom of 900 leaves 700 > 400 (open),
        // while a bottom of 1500 leaves 100 (closed).
        boolean visible = rootHeight - visibleFrame.bottom > rootHeight / 4;
        if (visible != keyboardVisible) {
            keyboardVisible = visible;
            EventBus.broadcast("SOFT_KEYBOARD_VISIBILITY_CHANGE", "KEYBOARD_VISIBLE", visible);
        }
    }

    /**
     * Non-BaseFragments end the change at once. For a BaseFragment, animating stays set until the
     * fragment starts and then reports, through notifyEnd, that its animation is over.
     */
    protected void changeFragmentWithAnimation(Fragment fragment) {
        if (!(fragment instanceof BaseFragment)) {
            if (FeatureFlags.isDebugTraceEnabled()) {
                try {
                    throw new IllegalArgumentException("isAnimating = false");
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "isAnimating = false", e);
                }
            }
            animating.set(false);
            return;
        }
        if (FeatureFlags.isDebugTraceEnabled()) {
            try {
                throw new IllegalArgumentException("isAnimating = true");
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "isAnimating = true", e);
            }
        }
        animating.set(true);
        ViewAnimationHelper.EndCallback onEndCallback = this::clearAnimating;
        ((BaseFragment) fragment).registerStartCallback(() -> {
            runFragmentAnimation(fragment, onEndCallback);
        });
    }

    private void clearAnimating() {
        if (FeatureFlags.isDebugTraceEnabled()) {
            try {
                throw new IllegalArgumentException("isAnimating = false");
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "isAnimating = false", e);
            }
        }
        animating.set(false);
    }

    /**
     * Hands the end callback to the fragment, which calls it when its animation finishes and so
     * clears animating.
     */
    private static void runFragmentAnimation(Fragment fragment, ViewAnimationHelper.EndCallback onEndCallback) {
        ((BaseFragment) fragment).notifyEnd(onEndCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The photo result must be OK and carry extras; the picked image Uri is then handed to
            // PhotoUtils for its listeners.
            case 2004:
                if (resultCode != RESULT_OK || data.getExtras() == null) {
                    Log.w(getClass().getName(), "Photo activity result not ok");
                    return;
                }
                Uri uri = (Uri) data.getExtras().get("ActivityPhotoPickerImageResult");
                if (uri == null) {
                    Log.w(getClass().getName(), "Photo activity uri not ok");
                    return;
                }
                PhotoUtils.dispatchPhotoReceived(uri);
                break;
            // The result of the VEHICLE_LIST jump made by jumpToActivity. A returned car is stored
            // in the entry below the ACTIVITY_JUMP placeholder, because onResume runs after this
            // and pops the placeholder.
            case 3004:
                if (resultCode == RESULT_OK && data.getExtras() != null) {
                    Car selectedTemporaryCar = (Car) data.getExtras().get("TEMPORARY_SELECTED_CAR");
                    if (selectedTemporaryCar == null) {
                        Log.w(LOG_TAG, "Temporary selected car don't exist");
                    } else {
                        setPreviousFragmentParameter("TEMPORARY_SELECTED_CAR", selectedTemporaryCar);
                        Log.i(LOG_TAG, "Temporary selected car returned: " + selectedTemporaryCar.getName());
                    }
                } else {
                    Log.w(getClass().getName(), "Temporary selected car result not ok");
                    return;
                }
                break;
            // The result of the Wi-Fi panel opened by requestWifiEnable. The saved connection is
            // broadcast whatever the result code, and then dropped.
            case 10500:
                EventBus.broadcast("WIFI_ENABLED_FROM_DIALOG", "PENDING_WIFI_CONNECTION", pendingWifiConnection);
                pendingWifiConnection = null;
                break;
            default:
                break;
        }

    }

    /**
     * Removes the last entry; on an empty stack the index is -1 and ArrayList throws.
     */
    protected void removeTopEntry() {
        fragmentStack.remove(fragmentStack.size() - 1);
    }

    /**
     * Called from onResume when the stack is empty and no login stage is waiting; in this class it
     * only logs.
     */
    protected void requestLocationAccess() {
        Log.e(LOG_TAG, "changeToDefaultFragment: Not implemented");
    }

    protected void showPendingDialogs() {
        ProgressDialogHelper.updateProgressOnUi(this);
    }

    /**
     * Passes -1 as the first bound to ProgressDialogHelper.showProgressRange, with progress as the
     * second.
     */
    public void showProgress(final ProgressType progressType, int progress) {
        ProgressDialogHelper.showProgressRange(this, progressType, -1, progress);
    }

    public void hideProgress(final ProgressType progressType) {
        ProgressDialogHelper.clearProgress(this, progressType);
    }

    /**
     * Action codes: 0 shows progress, 1 hides that type, 2 refreshes all pending progress dialogs;
     * any other code is ignored.
     */
    public void updateProgress(ProgressType progressType, int action, int progressValue) {
        switch (action) {
            case 0:
                showProgress(progressType, progressValue);
                break;
            case 1:
                hideProgress(progressType);
                break;
            case 2:
                showPendingDialogs();
                break;
            default:
        }
    }

    /**
     * Both bounds are -1, which is how this class asks for an indeterminate progress.
     */
    public void showIndeterminateProgress(ProgressType progressType) {
        ProgressDialogHelper.showProgressRange(this, progressType, -1, -1);
    }

    /**
     * Forwards progress and maxValue unchanged to ProgressDialogHelper.showProgressRange.
     */
    public void showProgressWithValue(ProgressType progressType, int progress, int maxValue) {
        ProgressDialogHelper.showProgressRange(this, progressType, progress, maxValue);
    }

    protected void showToast(final String text) {
        ToastHelper.showToastMessage(this, text);
    }

    public void saveLastNetworkCallTime(String iconText, Date lastServerRequest, boolean killAfterResult) {
        SharedPreferences prefs = SharedPrefs.INSTANCE.getPrefs();
        // Stores a line made of the request time in the MM/dd/yyyy HH:mm:ss pattern, followed by "
        // via " and iconText, under SAVED_LAST_NETWORK_CALL_TIME. apply() writes it
        // asynchronously.
        prefs.edit()
                .putString(
                        "SAVED_LAST_NETWORK_CALL_TIME",
                        MessageFormat.format("{0,date,MM/dd/yyyy HH:mm:ss} via {1}", lastServerRequest, iconText)
                )
                .apply();
        // When the caller asks to finish, the activity closes before the call is recorded with
        // TimeoutProviderImpl.
        if (killAfterResult) {
            finish();
            return;
        }
        TimeoutProviderImpl.INSTANCE.recordSuccessfulCall(lastServerRequest.getTime());
    }

    /**
     * Opens the change-password dialog for the driver as not cancelable, so the user has to go
     * through it.
     */
    protected void showChangePasswordDialog(Long driverId) {
        DialogManager.showDialog(
                this,
                DialogType.DIALOG_CHANGE_PASSWORD,
                "DRIVER_ID_ARG", driverId,
                "NOT_CANCELABLE_ARG", Boolean.TRUE
        );
    }

    /**
     * Order matters: the carrier, callbacks and sessions are cleared, and dialogs dropped, before
     * the login screen starts; the stack is cleared and the activity finished even if that start
     * fails.
     */
    protected void logout() {
        CarrierHolder.setCarrier((Carrier) null);
        DriverSession2.resetDriverCallbacks();
        DriverSessionHolder.INSTANCE.clearAllSessions();
        clearDialogs();
        Intent loginIntent = new Intent(this, LoginActivity_.class);
        // CLEAR_TOP together with NEW_TASK puts the login activity on top and clears the
        // activities above it in its task.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(loginIntent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to start activity. Finishing anyway", e);
        }
        fragmentStack.clear();
        setResult(RESULT_CANCELED);
        androidx.core.app.ActivityCompat.finishAfterTransition(this);
    }

    private void clearDialogs() {
        // The two info dialogs about logging in on another device and corrupted login are kept,
        // since they explain the logout; all other info dialogs and pending dialogs are dropped.
        EventBroadcaster.hideAllInfoDialogsExcept(
                DialogInfoType.DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE,
                DialogInfoType.PROBLEM_LOGIN_CORRUPTED
        );
        DialogManager.clearPendingDialogs();
    }

    protected void restartActivity(FragmentType requiredFragment) {
        // With no target screen and the theme still right, nothing restarts; a current
        // CHANGE_THEME exit stage is marked done so the exit flow continues.
        if (requiredFragment == null && themeResId == chooseThemeResId()) {
            Log.i(LOG_TAG, "we won't change theme because we are in proper one");
            ExitController exitController = DriverSession2.getActiveExitController();
            if (exitController != null && exitController.isCurrentStage(ExitController.Stage.CHANGE_THEME)) {
                exitController.markStageCompletedInContext(this, ExitController.Stage.CHANGE_THEME);
            }
            return;
        }
        // Clears the stack, closes this task's activities without a transition, and relaunches the
        // same class. The new instance starts with an empty stack and at most a
        // REQUIRED_FRAGMENT_TYPE code.
        fragmentStack.clear();
        finishAffinity();
        overridePendingTransition(0, 0);
        Intent restartActivityIntent = new Intent(this, getClass());
        if (requiredFragment != null) {
            restartActivityIntent.putExtra("REQUIRED_FRAGMENT_TYPE", requiredFragment.getCode());
        } else {
            if (currentFragment != null) {
                // Without an explicit target, only the SETTINGS and HOS screens are carried over
                // to the new instance; any other screen is not requested.
                switch (fragmentType) {
                    case SETTINGS:
                    case HOS:
                        restartActivityIntent.putExtra("REQUIRED_FRAGMENT_TYPE", fragmentType.getCode());
                        break;
                    default:
                }
            }
        }
        startActivity(restartActivityIntent);
    }

    @Override
    protected void onLocationReady() {
        if (!GpsLocationService.tracking) {
            EventBus.broadcast("GPS_NAVIGATION_CAN_START");
        }
    }

    /**
     * Reacts to a driver being signed in on another device and ends with an info dialog naming a
     * driver. A change of theme is requested only in the second branch, when a driver switch is
     * pending.
     */
    protected void handleDriverChange(long driverId) {
        boolean changeTheme = false;
        String driverName = "";
        // With no held driver, the host goes to EMPTY, the driver's session is cleared, and the
        // main service and any countdown are told to stop.
        if (DriverSession2.getHeldDriver() == null) {
            changeFragment(FragmentType.EMPTY);
            Driver legacyDriver = DriverSession2.getLegacyDriver();
            if (legacyDriver != null) {
                driverName = legacyDriver.getFullName();
            }
            DriverSessionHolder.INSTANCE.clearDriver(driverId);
            DriverSession2.resetDriverCallbacks();
            EventBus.broadcast("ASK_FOR_MAIN_SERVICE_STOP");
            EventBus.broadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
        } else if (!ClientUtils.isEqualSafe(driverId, DriverSession2.getLegacyDriverId())) {
            changeTheme = DriverSession2.isDriverSwitchPending();
            if (DriverSession2.getHeldDriver() != null) {
                driverName = DriverSession2.getHeldDriver().getFullName();
            }
            DriverSessionHolder.INSTANCE.clearDriver(driverId);
            DriverSessionHolder.INSTANCE.clearSessionId(driverId);
        } else {
            // The driver is the legacy one: sessions are switched so the remaining driver becomes
            // current, and the affected driver's data is then cleared.
            driverName = DriverSession2.getCurrentDriver().getFullName();
            EventBus.broadcast("com.valnovo.mobileclient.ASC_COUNTDOWN_INTERRUPTED");
            DriverSession2.switchDriver();
            DriverSessionHolder.INSTANCE.clearDriver(driverId);
            DriverSessionHolder.INSTANCE.clearSessionId(driverId);
        }
        // The dialog reads these two values to decide whether the theme changes after it closes
        // and which name it shows.
        Bundle themeBundle = new Bundle();
        themeBundle.putBoolean("CHANGE_THEME_AFTER_DIALOG", changeTheme);
        themeBundle.putString("NAME_OF_LOGGED_DRIVER", driverName);
        InfoDialogs.display(this, DialogInfoType.DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE, themeBundle);
        EventBus.broadcast("DM_CLEAR_NOTIFICATIONS");
    }

    protected void restartIfNeeded(boolean restart) {
        if (restart) {
            restartActivity(null);
        }
    }

    protected void sendCommand(String vin, String mobileNumber) {
        FleetServerRequests.setVehicleByVin(vin, mobileNumber);
    }

    protected void setKeepAlive(boolean value) {
        keepAlive = value;
    }

    /**
     * Firmware upgrade progress is shown against a fixed maximum of 100.
     */
    protected void showUpgradeProgress(int progressValue) {
        showProgressWithValue(ProgressType.UPGRADING_FTSLINK, progressValue, 100);
    }

    /**
     * Closes the upgrade progress and shows the completion dialog with the success flag in its
     * bundle.
     */
    protected void showFirmwareUpgradeComplete(boolean success) {
        hideProgress(ProgressType.UPGRADING_FTSLINK);
        Bundle firmwareBundle = new Bundle();
        firmwareBundle.putBoolean("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE_EXTRA", success);
        showDialog(DialogInfoType.FTS_LINK_FIRMWARE_UPGRADE_COMPLETE, firmwareBundle);
    }

    // 4 shows the overlay (creating it on first use), 5 hides it
    protected void setLoadingVisible(int visibility) {
        // The overlay is added once at the bottom of parent_layout, using layout params that match
        // the parent's type, and after that is only made visible or gone; any other value leaves
        // it unchanged.
        if (View.INVISIBLE == visibility) {
            if (loadingOverlay == null) {
                ViewGroup parent = (ViewGroup) findViewById(R.id.parent_layout);
                loadingOverlay = new LogRecorderView(this);
                ViewGroup.LayoutParams layoutParams = createOverlayLayoutParams(parent);
                loadingOverlay.setLayoutParams(layoutParams);
                parent.addView(loadingOverlay);
            }
            loadingOverlay.setVisibility(View.VISIBLE);
        } else if (5 == visibility && loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Pins the overlay to the bottom at full width for CoordinatorLayout, FrameLayout or
     * RelativeLayout parents.
     */
    private ViewGroup.LayoutParams createOverlayLayoutParams(ViewGroup parent) {
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params;
            params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            return params;
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            return params;
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            return params;
        }
        // For any other parent type no params are built.
        return null;
    }

    /**
     * Plays a sound only when alert sounds are enabled and the current driver allows violation
     * sounds; soundType is the resource passed to MediaPlayer.create.
     */
    public void playAlertSound(int soundType) {
        if (FeatureFlags.isAlertSoundDisabled()) {
            return;
        }
        if (DriverSession2.getCurrentDriver() == null || !DriverSession2.getCurrentDriver().isViolationSoundAllowed()) {
            return;
        }
        // MediaPlayer.create returns an already prepared player, or null when the resource cannot
        // be played.
        MediaPlayer alert = MediaPlayer.create(this, soundType);
        if (alert == null) {
            Log.e(LOG_TAG, "Problem playing alert sound: playAlert haven't initialized MediaPlayer - soundType: " + soundType);
            return;
        }
        // The host's listeners own the player from here on: onCompletion releases it after
        // playback.
        alert.setOnErrorListener(this);
        alert.setOnPreparedListener(this);
        alert.setOnCompletionListener(this);
        alert.start();
    }

    /**
     * Below API 29 the call does nothing. From API 29 it keeps the connection and opens the system
     * Wi-Fi panel; the result comes back as request 10500.
     */
    public void requestWifiEnable(PendingWifiConnection pendingWifiConnection) {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        this.pendingWifiConnection = pendingWifiConnection;
        Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
        startActivityForResult(panelIntent, 10500);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int extra1, int extra2) {
        Log.w(LOG_TAG, "Media player error: " + extra1 + " / " + extra2);
        // Returning false lets MediaPlayer go on to call onCompletion, which releases the player
        // after an error as well.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Each alert player is released when it finishes, so finished players do not hold
        // resources.
        mediaPlayer.release();
    }

    public void applyFontScale(int value) {
        // Shift range to [-1; 1]
        final int defaultValue = AppPreferences.getInstance().getStorageVersion();
        // With getStorageVersion() returning 10: value 5 gives 0 and a scale of 1.0, value 10
        // gives 1 and 1.2, and value 0 gives -1 and 0.8.
        final float normalizedValue = (value / ((float) defaultValue) * 2) - 1;
        final float shiftAmount = 0.2f;
        final float scaleFactor = 1 + normalizedValue * shiftAmount;
        Configuration conf = getResources().getConfiguration();
        conf.fontScale = scaleFactor;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            // scaledDensity is derived from the new fontScale, so sp sizes follow the change
            // before the configuration is pushed to the base context's resources.
            metrics.scaledDensity = conf.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(conf, metrics);
        }
    }

    /**
     * NfcAdapter.getDefaultAdapter is null on devices without NFC, so the dispatch calls in
     * onResume and onPause are skipped there.
     */
    private void initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent nfcIntent = new Intent(this, getClass());
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent relaunches this activity with SINGLE_TOP, so tags arrive in onNewIntent. From
        // API 31 a pending intent must declare its mutability, and it is made mutable so the
        // system can add the tag data.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent is checked for a tag before the superclass handles it.
        handleNfcTag(intent);
        super.onNewIntent(intent);
    }

    private void handleNfcTag(Intent intent) {
        String tagId = NfcUtils.readTag(intent);
        if (ClientUtils.isNotBlank(tagId)) {
            try {
                // Only a tag id that parses as a long is shown and broadcast. Any other id throws,
                // and the exception is printed.
                long parsedTagId = Long.parseLong(tagId);
                ToastHelper.showToastMessage(this, getString(R.string.id) + parsedTagId);
                EventBus.broadcast("ON_CHANGE_ISSUE_STATE", "NFC_TAG_ID", parsedTagId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the stage done only on a controller that exists and is proceeding, so a decline also
     * works when no flow is running.
     */
    private <T extends Enum> void runControllerStage(StageController<T> controller, T stage) {
        if (controller != null && controller.isProceeding()) {
            controller.markStageCompletedInContext(this, stage);
        }
    }

    @Override
    protected void onDialogButtonAction(DialogType dialogType, Bundle params, DialogInfoType dialogInfoType, boolean confirmed) {
        // A confirmed DVIR prompt launches the DVIR flow. A declined one marks the matching stage
        // done, so the waiting login, start-work or exit flow moves on.
        if (dialogInfoType != null) {
            switch (dialogInfoType) {
                case FORCE_TRAILER_PRE_TRIP_DVIR:
                    if (confirmed) {
                        new DvirLaunchTask(this, PrePostTripMode.PRE_TRIP, false).launch();
                    } else {
                        // Both controllers are tried; the helper skips any that is missing or not
                        // proceeding.
                        runControllerStage(DriverSession2.getActiveLoginController(), LoginController.Stage.DVIR_SHOW_TRAILER);
                        runControllerStage(DriverSession2.getActiveStartWorkController(), StartWorkController.Stage.SHOW_DVIR_TRAILER);
                    }
                    break;
                case FORCE_VEHICLE_PRE_TRIP_DVIR:
                    if (confirmed) {
                        new DvirLaunchTask(this, PrePostTripMode.PRE_TRIP, true).launch();
                    } else {
                        runControllerStage(DriverSession2.getActiveLoginController(), LoginController.Stage.DVIR_SHOW_VEHICLE);
                        runControllerStage(DriverSession2.getActiveStartWorkController(), StartWorkController.Stage.SHOW_DVIR_VEHICLE);
                    }
                    break;
                case FORCE_TRAILER_POST_TRIP_DVIR:
                    if (confirmed) {
                        new DvirLaunchTask(this, PrePostTripMode.POST_TRIP, false).launch();
                    } else {
                        // A declined post-trip prompt marks both the send stage and the show stage
                        // done on the exit controller.
                        runControllerStage(DriverSession2.getActiveExitController(), ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER_SEND);
                        runControllerStage(DriverSession2.getActiveExitController(), ExitController.Stage.SHOW_LOGOUT_DVIR_TRAILER);
                    }
                    break;
                case FORCE_VEHICLE_POST_TRIP_DVIR:
                    if (confirmed) {
                        new DvirLaunchTask(this, PrePostTripMode.POST_TRIP, true).launch();
                    } else {
                        runControllerStage(DriverSession2.getActiveExitController(), ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE_SEND);
                        runControllerStage(DriverSession2.getActiveExitController(), ExitController.Stage.SHOW_LOGOUT_DVIR_VEHICLE);
                    }
                    break;
                // A confirmed reminder records that filling in shipments has started and opens the
                // shipment screen; a decline completes the REMIND_ABOUT_SHIPMENTS stage.
                case REMIND_ABOUT_SHIPMENT_DIAlOG:
                    if (confirmed) {
                        AppPreferences.getInstance().setFillingShipmentsStarted(true);
                        showFragment(this, FragmentType.SHIPMENT, null);
                    } else {
                        runControllerStage(DriverSession2.getActiveExitController(), ExitController.Stage.REMIND_ABOUT_SHIPMENTS);
                    }
                    break;
                case UNHITCH_TRAILER_AFTER_POST_TRIP:
                    if (confirmed) {
                        TrailerHitchHelper.unhitchTrailer(DriverSession2.getCurrentDriver());
                    }
                    break;
                case ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS:
                    // Looks up the route by its local id and starts building the shipment in the
                    // background; startIt runs right away, without waiting for that task.
                    if (confirmed && params != null) {
                        long driverId = params.getLong("DRIVER_ID");
                        long routeId = params.getLong("ROUTE_LOCAL_ID");
                        Route route = Route.findById(Route.class, routeId);
                        createShipmentForRouteManifest(driverId, route);
                        route.startIt();
                    }
                    break;
                case DIALOG_CHECK_NOT_CERTIFIED_DAYS:
                    // Opens the log screen that matches the driver's compliance mode, AOBRD or
                    // ELD.
                    Driver driver = (Driver) params.getSerializable("DRIVER_ARG");
                    if (confirmed && driver != null) {
                        if (driver.isAOBRDCompliance()) {
                            changeFragment(FragmentType.MANAGE_LOGS_AOBRD);
                        } else {
                            changeFragment(FragmentType.MANAGE_LOGS_ELD);
                        }
                    }
                    break;
                case AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR:
                    if (confirmed && params != null) {
                        // Opens the trailer DVIR list in post-trip mode for the trailer carried in
                        // the dialog parameters.
                        EventBroadcaster.changeFragment(FragmentType.DVIR_LIST, ClientUtils.toBundle(
                                "PRE_POST_TRIP_MODE", PrePostTripMode.POST_TRIP,
                                "TRUE_FOR_VEHICLES", false,
                                "TEMPORARY_SELECTED_TRAILER", params.getSerializable("TEMPORARY_SELECTED_TRAILER")));
                    }
                    break;
                case AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR:
                    if (confirmed && params != null) {
                        EventBroadcaster.changeFragment(FragmentType.DVIR_LIST, ClientUtils.toBundle(
                                "PRE_POST_TRIP_MODE", PrePostTripMode.PRE_TRIP,
                                "TRUE_FOR_VEHICLES", false,
                                "TEMPORARY_SELECTED_TRAILER", params.getSerializable("TEMPORARY_SELECTED_TRAILER")));
                    }
                    break;
                default:
                    super.onDialogButtonAction(dialogType, params, dialogInfoType, confirmed);
            }
        } else {
            super.onDialogButtonAction(dialogType, params, dialogInfoType, confirmed);
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void createShipmentForRouteManifest(long driverId, Route route) {
        // Runs the scan and saves on an AsyncTask thread, so the database work stays off the UI
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Thread.currentThread().setName("createShipmentForRouteManifest");
                // A time of 0 means "not set yet", and stops whose arrive or depart time is 0 are
                // skipped once a value is known.
                long minTime = 0;
                long maxTime = 0;
                for (Job job : route.getJobs()) {
                    for (StopEvent stopEvent : job.getActiveStops()) {
                        // Example: stops (arrive 100, depart 150) and (arrive 0, depart 200).
                        // minTime becomes 100 from the first arrival, and no later time is lower.
                        // maxTime goes 100, then 150, then 200, so the shipment spans 100 to 200.
                        if (minTime == 0 || (stopEvent.getArriveTime() > 0 && minTime > stopEvent.getArriveTime())) {
                            minTime = stopEvent.getArriveTime();
                        }
                        if (minTime == 0 || (stopEvent.getDepartTime() > 0 && minTime > stopEvent.getDepartTime())) {
                            minTime = stopEvent.getDepartTime();
                        }
                        if (maxTime == 0 || (stopEvent.getArriveTime() > 0 && maxTime < stopEvent.getArriveTime())) {
                            maxTime = stopEvent.getArriveTime();
                        }
                        if (maxTime == 0 || (stopEvent.getDepartTime() > 0 && maxTime < stopEvent.getDepartTime())) {
                            maxTime = stopEvent.getDepartTime();
                        }
                    }
                }
                // The shipment takes its manifest number, shipper and commodity from the route,
                // and the span from the stop times. It is saved locally before being sent to the
                // server.
                Shipment shipment = new Shipment();
                shipment.setDriverId(driverId);
                shipment.setDocumentNumber(route.getCustomerManifestNo());
                shipment.setShipper(route.getShipper());
                shipment.setCommodity(route.getCommodityCode());
                shipment.setStartTimestamp(minTime);
                shipment.setEndTimestamp(maxTime);
                shipment.save();
                FleetServerRequests.insertShipment(shipment);
                return null;
            }
        }.execute();
    }

    /**
     * Runs just before the two-tap exit finishes the activity; empty in this class.
     */
    protected void prepareExit() {
    }

    /**
     * Decides what onResume does with an ACTIVITY_JUMP placeholder when entries sit below it:
     * false backs out of the placeholder, true leaves the stack as it is.
     */
    protected boolean allowsFragments() {
        return false;
    }
}
