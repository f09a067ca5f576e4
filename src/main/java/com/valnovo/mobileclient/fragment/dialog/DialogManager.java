/*
 * Central static entry point for showing, hiding and restoring dialog fragments. showDialog and
 * hideDialog resolve the caller's context to an AppCompatActivity. When that activity is missing,
 * finishing, being recreated or destroyed, they log the problem and, after a short delay on the
 * main looper, re-send the request through EventBroadcaster instead of touching fragments. The
 * pendingDialogs list, guarded by synchronizing on itself, records dialog requests by DialogType.
 * addDialogState and removeDialogState add and remove entries by type, and restoreDialogs uses the
 * list to dismiss tagged dialog fragments that have no entry and to re-show entries whose dialog
 * is not running.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ProgressType;

import java.util.LinkedList;
import java.util.List;

public abstract class DialogManager {

    /**
     * Private constructor on an abstract class, so it can be neither instantiated nor subclassed
     * elsewhere; every member is static.
     */
    private DialogManager() {}

    /**
     * Pending dialog requests, shown again by restoreDialogs when they are not running
     */
    static final List<BaseDialog.DialogRequest> pendingDialogs = new LinkedList<>();

    /**
     * The log tag.
     */
    private static final String TAG = DialogManager.class.getName();

    /**
     * Clears every progress indicator through ProgressDialogHelper and resets its running flag;
     * other dialog fragments and pendingDialogs are left untouched.
     */
    public static void hideAllDialogs(Context context) {
        ProgressDialogHelper.clearProgress(context, ProgressType.ALL);
        ProgressDialogHelper.dialogRunning = false;
    }

    /**
     * Returns true when the context does not resolve to an AppCompatActivity, or when that
     * activity is finishing, changing configuration or destroyed; showDialog and hideDialog use
     * true to postpone their fragment work.
     */
    public static boolean isActivityUnavailable(Context context) {
        context = DriverMainActivity.findAppCompatContext(context);
        if (!(context instanceof AppCompatActivity)) {
            return true;
        }
        AppCompatActivity appActivity = (AppCompatActivity) context;
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices only the first
        // two checks decide.
        return appActivity.isFinishing()
                || appActivity.isChangingConfigurations()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appActivity.isDestroyed());
    }

    /**
     * Convenience overload that packs the varargs into a Bundle with ClientUtils.toBundle and
     * hands it to the Bundle overload.
     */
    public static void showDialog(Context context, DialogType dialogType, Object... args) {
        showDialog(context, dialogType, ClientUtils.toBundle(args));
    }

    public static void showDialog(Context context, DialogType dialogType, Bundle args) {
        context = DriverMainActivity.findAppCompatContext(context);
        // An unavailable activity does not drop the request: after 500 ms it is re-sent through
        // EventBroadcaster.sendDialogShow with the same type and arguments.
        if (isActivityUnavailable(context)) {
            Log.w(TAG, "Cannot show dialog " + dialogType.getTag() + " - context isn't activity or busy (" + context + ")");
            new Handler(Looper.getMainLooper()).postDelayed(() -> showDialogLater(dialogType, args), 500);
            return;
        }
        try {
            AppCompatActivity appActivity = (AppCompatActivity) context;
            // A fresh instance of the dialog class is created for every show and receives both the
            // activity and the arguments through showIn.
            dialogType.createInstance().showIn(appActivity, args);
        } catch (Exception e) {
            Log.e(TAG, "Cannot show dialog " + dialogType.getTag() + " - error", e);
            // An exception while showing also schedules the same delayed re-send, again after 500
            // ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showDialogWhenReady(dialogType, args), 500);
        }
    }

    /**
     * Both delayed show paths end in the same broadcast; the two names only separate the
     * unavailable-activity case from the exception case.
     */
    private static void showDialogLater(DialogType dialogType, Bundle args) {
        EventBroadcaster.sendDialogShow(dialogType, args);
    }

    private static void showDialogWhenReady(DialogType dialogType, Bundle args) {
        EventBroadcaster.sendDialogShow(dialogType, args);
    }

    public static void hideDialog(Context context, DialogType dialogType) {
        context = DriverMainActivity.findAppCompatContext(context);
        if (isActivityUnavailable(context)) {
            Log.w(TAG, "Cannot hide dialog " + dialogType.getTag() + " - context isn't activity or busy (" + context + ")");
            // Hiding uses a shorter 200 ms delay before re-sending the request as a dialog-hide
            // event.
            new Handler(Looper.getMainLooper()).postDelayed(() -> hideDialogLater(dialogType), 200);
            return;
        }
        try {
            AppCompatActivity appActivity = (AppCompatActivity) context;
            // A new instance of the type is created only to call dismissIn, which takes the
            // activity rather than an existing fragment reference.
            dialogType.createInstance().dismissIn(appActivity);
        } catch (Exception e) {
            // Unlike showDialog, a failed hide is only logged and no retry is scheduled.
            Log.e(TAG, "Cannot hide dialog " + dialogType.getTag() + " - error", e);
        }
    }

    private static void hideDialogLater(DialogType dialogType) {
        EventBroadcaster.sendDialogHide(dialogType);
    }

    // # # # # # # # #
    // RESTORATION LOGIC

    /**
     * Attempts to find dialog's fragment of given type, in running state
     */
    @Nullable
    static DialogHandle findRunningDialog(AppCompatActivity appCompatActivity, DialogType dialogType) {
        // Looks the fragment up by the type's tag and returns it only if it is a DialogHandle
        // whose Dialog exists, is showing and is not being removed; any other state yields null.
        String tag = dialogType.getTag();
        Fragment fragment = appCompatActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogHandle) {
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            if (dialog != null && dialog.isShowing() && !fragment.isRemoving()) {
                return (DialogHandle) fragment;
            }
        }
        return null;
    }

    public static void restoreDialogs(AppCompatActivity appCompatActivity) {
        // The lock is held for the whole pass, so the list cannot change between the leftover
        // sweep and the re-show loop.
        synchronized (pendingDialogs) {
            for (Fragment fragment : appCompatActivity.getSupportFragmentManager().getFragments()) {
                // Untagged fragments and the fragment tagged CURRENT_MAIN_FRAGMENT are never
                // treated as dialogs.
                if (ClientUtils.isBlank(fragment.getTag()) || fragment.getTag().equals("CURRENT_MAIN_FRAGMENT")) {
                    continue;
                }
                if (fragment instanceof DialogHandle
                        && !hasPendingDialog(fragment.getTag())) {
                    // dialog without pending state is a leftover - dismiss it
                    Log.i(TAG, "Dialog dismissing zombie: " + fragment.getTag());
                    ((DialogHandle) fragment).dismiss();
                }
            }
            // Second pass: a pending request whose dialog is not running is re-shown only if its
            // type allows resurrection on another activity; otherwise it is logged and stays in
            // the list.
            for (BaseDialog.DialogRequest dialogRequest : pendingDialogs) {
                DialogHandle restoredDialog = findRunningDialog(appCompatActivity, dialogRequest.type);
                if (restoredDialog == null) {
                    if (dialogRequest.type.isResurrectedOnOtherActivity()) {
                        Log.i(TAG, "Dialog resurrection: " + dialogRequest.type.getTag());
                        // Goes through showDialog with the stored arguments, so an unavailable
                        // activity again falls back to the delayed broadcast.
                        showDialog(appCompatActivity, dialogRequest.type, dialogRequest.arguments);
                    } else {
                        Log.i(TAG, "Dialog resurrection: " + dialogRequest.type.getTag() + "skipped");
                    }
                }
            }
        }
    }

    /**
     * Clears state of pending dialogs
     */
    public static void clearPendingDialogs() {
        synchronized (pendingDialogs) {
            pendingDialogs.clear();
        }
    }

    /**
     * Linear scan by tag string; its only caller, restoreDialogs, already holds the pendingDialogs
     * lock.
     */
    private static boolean hasPendingDialog(String dialogTag) {
        for (BaseDialog.DialogRequest pendingDialog : pendingDialogs) {
            if (pendingDialog.type.getTag().equals(dialogTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes {@link BaseDialog.DialogRequest} of given dialog
     *
     * @param dialogTag tag of dialog
     */
    static void removeDialogState(@Nullable BaseDialog.DialogRequest dialog, String dialogTag) {
        // Entries are matched by DialogType identity, not by request object, so whichever entry
        // has the same type is removed.
        synchronized (pendingDialogs) {
            if (dialog == null) {
                // fall back to looking the state up by its tag
                Log.w(TAG, "Dialog state was forgotten: " + dialogTag);
                dialog = findPendingState(dialogTag);
            }
            if (dialog != null) {
                for (BaseDialog.DialogRequest pendingDialog : pendingDialogs) {
                    if (pendingDialog.type == dialog.type) {
                        Log.i(TAG, "Dialog removing from list: " + pendingDialog.type.getTag());
                        pendingDialogs.remove(pendingDialog);
                        // Breaking right after remove stops the loop from iterating further over
                        // the list it has just modified.
                        break;
                    }
                }
            } else {
                Log.w(TAG, "Dialog have already removed state: " + dialogTag);
            }
        }
    }

    /**
     * Returns the first request whose type tag equals dialogTag, or null; it runs inside
     * removeDialogState's lock.
     */
    private static BaseDialog.DialogRequest findPendingState(String dialogTag) {
        for (BaseDialog.DialogRequest pendingDialog : pendingDialogs) {
            if (pendingDialog.type.getTag().equals(dialogTag)) {
                Log.i(TAG, "Dialog state found in list: " + pendingDialog.type.getTag());
                return pendingDialog;
            }
        }
        return null;
    }

    static void addDialogState(BaseDialog.DialogRequest dialogRequest) {
        synchronized (pendingDialogs) {
            // One entry per DialogType: if type A is added with arguments X and then again with Y,
            // X is kept and Y is ignored, so restoreDialogs re-shows A with X.
            boolean alreadyExist = false;
            for (BaseDialog.DialogRequest pendingDialog : pendingDialogs) {
                if (pendingDialog.type == dialogRequest.type) {
                    alreadyExist = true;
                    break;
                }
            }
            if (!alreadyExist) {
                Log.i(TAG, "Dialog adding to list: " + dialogRequest.type.getTag());
                pendingDialogs.add(dialogRequest);
            }
        }
    }
    // END OF RESTORATION LOGIC
    // # # # # # # # #

    static void onDismissFailed(Context context, DialogType type, Throwable exception) {
        // Fallback after a failed dismiss. With an activity, a running dialog of this type is
        // dismissed directly. Without an activity, a hide event is broadcast instead. If the
        // activity exists but no running dialog is found, the failure is only logged.
        AppCompatActivity activity = FragmentHostActivity.findAppCompatActivity(context);
        if (activity != null) {
            DialogHandle runningDialog = DialogManager.findRunningDialog(activity, type);
            if (runningDialog != null) {
                Log.e(TAG, "dismiss dialog failed. Starting Last Resort method", exception);
                runningDialog.dismiss();
            } else {
                Log.e(TAG, "dismiss dialog failed. Cannot find Running dialog", exception);
            }
        } else {
            Log.e(TAG, "dismiss dialog failed. Cannot find Activity context", exception);
            EventBroadcaster.sendDialogHide(type);
        }
    }

    static void reportDialogAction(DialogType type, Bundle arguments, boolean action) {
        // Posts a button result on the event bus under DIALOG_BUTTON_ACTION, carrying the dialog
        // type, its arguments and the boolean action flag.
        EventBus.post(
                "DIALOG_BUTTON_ACTION",
                "DIALOG_CUSTOM_TYPE", type,
                "DIALOG_BUNDLE", arguments,
                "DIALOG_ACTION", action);
    }
}
