/*
 * Keeps a shared, static list of progress entries keyed by progress type and context string, and
 * shows one blocking progress dialog while that list is non-empty. The public show, hide and clear
 * methods change the list first and then call updateProgressOnUi. On the host activity's UI
 * thread, that runs toggleDialog to create, refresh or dismiss the dialog, and stores the result
 * in the activity's currentDialog. The dialog is a retained support or framework DialogFragment
 * when an activity is available, otherwise a plain AlertDialog. The static dialogRunning flag
 * tells createDialog whether to refresh an existing dialog instead of adding another.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.DriverMainActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.ProgressAdapter;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ProgressType;
import com.valnovo.mobileclient.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ProgressDialogHelper {
    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.ad";

    /**
     * Contexts the user hid with the dialog's hide button. showProgressInContext ignores any
     * non-blank context found here, and nothing in this class ever removes an entry.
     */
    private static final Set<String> hiddenContexts = new HashSet<>();

    /**
     * Entries shown by the dialog, at most one per type and context pair, because getOrCreateState
     * looks an entry up before adding it. ProgressAdapter is given this same list, so
     * notifyDataSetChanged in refreshDialog shows its current contents.
     */
    private final static List<DialogProgressState> progressStates = new ArrayList<>();

    /**
     * Set true when a dialog is created, either in the fragments' onCreateDialog or in the
     * plain-dialog branch of createDialog, and set false when it is dismissed. createDialog reads
     * it to decide whether to refresh instead of create.
     */
    static boolean dialogRunning;

    private ProgressDialogHelper() {

    }

    /**
     * Without a FragmentHostActivity for the context nothing is drawn here; an event is posted on
     * the bus instead, for whoever listens to dialog changes.
     */
    public static void updateProgressOnUi(Context context) {
        FragmentHostActivity ca = FragmentHostActivity.findActivity(context);
        if (ca != null) {
            ca.runOnUiThread(() -> attachDialog(ca));
        } else {
            EventBus.post(
                    "PROGRESS_DIALOG_ALTERED",
                    "VIEW_OPERATION",
                    2
            );
        }
    }

    /**
     * Assigning the return value keeps currentDialog in step: it holds a new or refreshed dialog
     * object after an update, and null after a dismissal.
     */
    private static void attachDialog(FragmentHostActivity ca) {
        ca.currentDialog = ProgressDialogHelper.toggleDialog(ca, ca.currentDialog);
    }

    /**
     * Returns true only when this call finished the type's context-less entry and removed the
     * entries of that type; the dialog is updated in either case.
     */
    public static boolean hideProgress(Context context, ProgressType type) {
        boolean complete = completeProgress(type);
        updateProgressOnUi(context);
        return complete;
    }

    /**
     * Both counts are passed as -1, and negative values leave counts untouched, so this only makes
     * sure an entry with an empty context exists for the type.
     */
    public static void showProgress(Context context, ProgressType type) {
        showProgressRange(context, type, -1, -1);
    }

    /**
     * The value becomes the entry's total count. For example, showProgressValue(ctx, type, 5)
     * leaves the pending count as it is and sets the total to 5.
     */
    public static void showProgressValue(Context context, ProgressType type, int value) {
        showProgressRange(context, type, -1, value);
    }

    public static void showProgressMessage(Context context, ProgressType type, int messageResId, String value) {
        showProgressInContext(context, type, -1, messageResId, value);
    }

    /**
     * min is stored as the pending count and max as the total count, each only when it is zero or
     * more.
     */
    public static void showProgressRange(Context context, ProgressType type, int min, int max) {
        updateProgressState(type, min, max, "");
        ProgressDialogHelper.updateProgressOnUi(context);
    }

    /**
     * A blank context is never treated as hidden, so progress without a context still gets through
     * after the hide button was used.
     */
    public static void showProgressInContext(Context context, ProgressType type, int min, int max, String progressContext) {
        if (ClientUtils.isNotBlank(progressContext) && hiddenContexts.contains(progressContext)) {
            Log.i(logTag, "showGlobalProgress: dialog progress with context " + progressContext + " is hidden by user");
            return;
        }

        updateProgressState(type, min, max, progressContext);
        ProgressDialogHelper.updateProgressOnUi(context);
    }

    /**
     * ProgressType.ALL empties the list; any other type removes every entry of that type, whatever
     * its context.
     */
    public static void clearProgress(Context context, ProgressType type) {
        removeProgressState(type);
        ProgressDialogHelper.updateProgressOnUi(context);
    }

    /**
     * Synchronized on the class so that two UI updates cannot create or dismiss at the same time.
     * An empty list dismisses the dialog and also broadcasts HIDE_PROGRESS_LAST_RESORT, which the
     * fragments listen for to dismiss themselves.
     */
    private synchronized static Object toggleDialog(Context context, Object dialog) {
        if (ClientUtils.isNotEmpty(progressStates)) {
            return createDialog(context, "PROGRESS_DIALOG_FRAGMENT", dialog);
        } else {
            dismissDialog(context, dialog);
            EventBus.post("HIDE_PROGRESS_LAST_RESORT");
            return null;
        }
    }

    /**
     * Only the entry with an empty context is advanced, one step per call. Once it reports
     * complete, entries of that type with other contexts are removed along with it. For a type
     * with no such entry, nothing changes and false is returned.
     */
    private static boolean completeProgress(ProgressType type) {
        DialogProgressState state = findState(type, "");
        if (state == null) {
            return false;
        }

        state.incrementPending();
        if (state.isComplete()) {
            removeStatesOfType(type);
            return true;
        }

        return false;
    }

    /**
     * A null type is ignored. A negative count means keep the current value, which lets callers
     * set only the pending count or only the total.
     */
    private static void updateProgressState(ProgressType type, int pendingCount, int totalCount, String progressContext) {
        if (type != null) {
            DialogProgressState state = getOrCreateState(type, progressContext);

            if (pendingCount >= 0) {
                state.setPendingCount(pendingCount);
            }
            if (totalCount >= 0) {
                state.setTotalCount(totalCount);
            }
        }
    }

    private static void removeProgressState(ProgressType type) {
        if (type == ProgressType.ALL) {
            synchronized (progressStates) {
                progressStates.clear();
            }
        } else {
            removeStatesOfType(type);
        }
    }

    /**
     * When no usable activity is found, the method returns early and leaves dialogRunning as it
     * was.
     */
    private static void dismissDialog(Context currentContext, Object dialog) {
        Context context = DriverMainActivity.findAppCompatContext(currentContext);
        if (DialogManager.isActivityUnavailable(context)) {
            Log.e(logTag, "Cannot show dialog - context is null or activity busy");
            return;
        }
        // The object is dismissed by its concrete type. If it is none of these, the fragment is
        // looked up by tag in the activity's support or framework fragment manager. An
        // IllegalStateException from the dismissal is logged and swallowed, and dialogRunning is
        // cleared afterwards.
        try {
            if (dialog instanceof SupportProgressDialogFragment) {
                ((SupportProgressDialogFragment) dialog).dismiss();
            } else if (dialog instanceof ProgressDialogFragment) {
                ((ProgressDialogFragment) dialog).dismiss();
            } else if (dialog instanceof Dialog) {
                ((Dialog) dialog).dismiss();
            } else if (context instanceof AppCompatActivity) {
                AppCompatActivity ca = (AppCompatActivity) context;
                SupportProgressDialogFragment fragment = (SupportProgressDialogFragment) ca.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
                if (fragment != null) {
                    fragment.dismiss();
                }
            } else if (context instanceof Activity) {
                Activity activity = (Activity) context;
                ProgressDialogFragment fragment = (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
        } catch (IllegalStateException ex) {
            Log.e(logTag, "Cannot show dialog - error", ex);
        }

        dialogRunning = false;
    }

    /**
     * With a dialog already running, the existing one is refreshed and returned. If it cannot be
     * found, the method falls through and builds a new one.
     */
    private static Object createDialog(Context context, String dialogTag, Object existingDialog) {
        if (dialogRunning) {
            Dialog dialog = findDialog(context, existingDialog);
            if (dialog != null) {
                refreshDialog(dialog);
                return dialog;
            }
            Log.e(logTag, "showDialog: we can't find dialog but 'isRunning' is set to true");
        }

        if (context == null) {
            return null;
        }
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations())) {
            // no progress dialog while the activity is closing or being recreated
            return null;
        }

        // For activities the dialog is added as a tagged fragment, and dialogRunning becomes true
        // only later, when the fragment's onCreateDialog runs. A transaction that throws
        // IllegalStateException yields null, so the caller then holds no dialog.
        try {
            if (context instanceof AppCompatActivity) {
                AppCompatActivity ca = (AppCompatActivity) context;
                SupportProgressDialogFragment dialogFragment = new SupportProgressDialogFragment();
                dialogFragment.setCancelable(false);

                androidx.fragment.app.FragmentTransaction transaction = ca.getSupportFragmentManager().beginTransaction();
                transaction.add(dialogFragment, dialogTag);
                transaction.commit();

                return dialogFragment;
            } else if (context instanceof Activity) {
                Activity ca = (Activity) context;
                ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
                dialogFragment.setCancelable(false);

                FragmentTransaction transaction = ca.getFragmentManager().beginTransaction();
                transaction.add(dialogFragment, dialogTag);
                // The framework fragment is committed with state loss allowed, while the support
                // path uses a plain commit, whose IllegalStateException ends in the catch below.
                transaction.commitAllowingStateLoss();

                return dialogFragment;
            } else {
                //there's no activity
                //we will show simple dialog box
                dialogRunning = true;
                // A plain dialog has no fragment callback, so the flag is set here and cleared
                // again by the dismiss listener.
                Dialog dialog = buildDialog(context);
                dialog.setOnDismissListener(dlg -> onDialogDismissed((DialogInterface) dlg));
                dialog.show();
                return dialog;
            }
        } catch (IllegalStateException ex) {
            return null;
        }
    }

    @SuppressLint("SetTextI18n")
    private static void refreshDialog(Dialog dialog) {
        // An empty list dismisses the dialog and posts the change event. A dialog that is not
        // showing yet gets an OnShowListener that calls this method again once it appears,
        // replacing any earlier show listener, because its views and buttons are only read while
        // it is showing.
        if (dialog == null) {
            Log.e(logTag, "refreshDialog: we can't find dialog !!!");
            return;
        }
        if (ClientUtils.isEmpty(progressStates)) {
            dialog.dismiss();
            EventBus.post(
                    "PROGRESS_DIALOG_ALTERED",
                    "VIEW_OPERATION",
                    2
            );
            return;
        }

        if (dialog.isShowing()) {
            RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
            // The cast assumes the dialog came from buildDialog, which makes an AlertDialog with a
            // negative hide button.
            Button hideButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
            updateButtonVisibility(hideButton);

            // The adapter is created once around the shared list; later calls only notify it of
            // changes.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(recyclerView.getContext()));
                recyclerView.setAdapter(new ProgressAdapter(progressStates));
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else {
            dialog.setOnShowListener(dlg -> onDialogShown(dialog, (DialogInterface) dlg));
        }
    }

    private static void onDialogShown(Dialog dialog, DialogInterface dialogInterface) {
        refreshDialog(dialog);
    }

    /**
     * The hide button is shown, with its click handler set, as soon as any entry has a total; when
     * no entry has one, it is hidden.
     */
    private static void updateButtonVisibility(Button button) {
        synchronized (progressStates) {
            for (DialogProgressState state : progressStates) {
                if (state.hasTotal()) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(view -> hideCompletedStates(view));
                    return;
                }
            }
        }

        button.setVisibility(View.GONE);
    }

    /**
     * Removes every entry that has a total and adds its context to hiddenContexts. It walks
     * backwards so that removing by index does not skip the next element. For example, with
     * entries [A (no total), B (total), C (total)], index 2 and then index 1 are removed and only
     * A remains.
     */
    private static void hideCompletedStates(View buttonView) {
        for (int i = progressStates.size() - 1; i >= 0; --i) {
            DialogProgressState state = progressStates.get(i);
            if (state.hasTotal()) {
                progressStates.remove(i);
                hiddenContexts.add(state.getProgressContext());
            }
        }

        EventBus.post(
                "PROGRESS_DIALOG_ALTERED",
                "VIEW_OPERATION",
                2
        );
    }

    private static void onDialogDismissed(DialogInterface dialog) {
        dialogRunning = false;
    }

    private static Dialog buildDialog(Context context) {
        View view = View.inflate(context, R.layout.dialog_fragment_progress, null);
        // The dialog is built non-cancelable with a null listener on the hide button. When entries
        // exist, refreshDialog runs here before the dialog is shown, so it only registers the show
        // listener that fills the list later.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(R.string.please_wait)
                .setCancelable(false)
                .setView(view)
                .setNegativeButton(R.string.hide, null)
                .create();
        refreshDialog(dialog);
        return dialog;
    }

    /**
     * Resolves the Dialog behind a stored object: directly for a plain Dialog, through getDialog
     * for either fragment type, and otherwise by the shared fragment tag. Returns null when
     * nothing matches.
     */
    private static Dialog findDialog(Context context, Object existingDialog) {
        if (existingDialog instanceof SupportProgressDialogFragment) {
            return ((SupportProgressDialogFragment) existingDialog).getDialog();
        } else if (existingDialog instanceof ProgressDialogFragment) {
            return ((ProgressDialogFragment) existingDialog).getDialog();
        } else if (existingDialog instanceof Dialog) {
            return (Dialog) existingDialog;
        } else if (context instanceof AppCompatActivity) {
            AppCompatActivity ca = (AppCompatActivity) context;
            SupportProgressDialogFragment fragment = (SupportProgressDialogFragment) ca.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
            if (fragment != null) {
                return fragment.getDialog();
            }
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            ProgressDialogFragment fragment = (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT");
            if (fragment != null) {
                return fragment.getDialog();
            }
        }

        return null;
    }

    /**
     * Entries are keyed by type and context together, so the same type with two different contexts
     * gives two rows.
     */
    private static DialogProgressState getOrCreateState(ProgressType type, String progressContext) {
        DialogProgressState state = findState(type, progressContext);
        if (state == null) {
            state = new DialogProgressState(type, progressContext);

            synchronized (progressStates) {
                progressStates.add(state);
            }
        }

        return state;
    }

    private static DialogProgressState findState(ProgressType type, String progressContext) {
        synchronized (progressStates) {
            for (DialogProgressState state : progressStates) {
                if (state.getType() == type && state.getProgressContext().equals(progressContext)) {
                    return state;
                }
            }
        }

        return null;
    }

    /**
     * Removes all entries of the type and returns the last one removed, or null; the callers here
     * ignore the return value.
     */
    private static DialogProgressState removeStatesOfType(ProgressType type) {
        synchronized (progressStates) {
            DialogProgressState removed = null;
            Iterator<DialogProgressState> iter = progressStates.iterator();
            while (iter.hasNext()) {
                DialogProgressState ps = iter.next();
                if (ps.getType() == type) {
                    iter.remove();
                    removed = ps;
                }
            }

            return removed;
        }
    }

    /**
     * Support-library host for the progress dialog, used with AppCompatActivity and retained
     * across activity recreation. It builds its dialog with buildDialog, marks dialogRunning while
     * it lives and listens for HIDE_PROGRESS_LAST_RESORT.
     */
    public static class SupportProgressDialogFragment extends androidx.fragment.app.DialogFragment {
        Dialog dialog;

        BroadcastReceiver hideReceiver;

        public SupportProgressDialogFragment() {
            // make sure we won't lose a dialog when Activity is recreated
            setRetainInstance(true);
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // keep the retained dialog from being dismissed when its view is destroyed
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            // Clearing the cached dialog and the receiver here means the next onCreateDialog call
            // sets up a fresh dialog and a fresh subscription.
            this.dialog = null;
            unregisterHideReceiver();

            super.onDestroyView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialogRunning = true;
            registerHideReceiver();
            dialog = buildDialog(getActivity());
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogRunning = false;
            this.dialog = null;
            unregisterHideReceiver();
            super.onDismiss(dialog);
        }

        private void registerHideReceiver() {
            EventBus.subscribe(hideReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast is acted on only if the shared list is really empty. The
                    // receiver then unsubscribes itself, so it acts at most once.
                    if (ClientUtils.isEmpty(progressStates)) {
                        dismissOwnDialog();
                        unregisterHideReceiver();
                    }
                }
            }, "HIDE_PROGRESS_LAST_RESORT");
        }

        private void unregisterHideReceiver() {
            if (hideReceiver != null) {
                EventBus.unsubscribe(hideReceiver);
                hideReceiver = null;
            }
        }

        /**
         * Dismisses the cached dialog directly, or the fragment itself when no dialog is cached.
         */
        private void dismissOwnDialog() {
            if (dialog != null) {
                dialog.dismiss();
            } else {
                dismiss();
            }
        }
    }

    /**
     * Framework-fragment counterpart used for activities that are not AppCompatActivity. It has
     * the same dialogRunning and hide-broadcast handling but no onDestroyView override.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        Dialog dialog;

        BroadcastReceiver hideReceiver;

        public ProgressDialogFragment() {
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialogRunning = true;
            registerHideReceiver();
            dialog = buildDialog(getActivity());
            return this.dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogRunning = false;
            this.dialog = null;
            unregisterHideReceiver();
            super.onDismiss(dialog);
        }

        private void registerHideReceiver() {
            EventBus.subscribe(hideReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ClientUtils.isEmpty(progressStates)) {
                        dismissOwnDialog();
                        unregisterHideReceiver();
                    }
                }
            }, "HIDE_PROGRESS_LAST_RESORT");
        }

        private void unregisterHideReceiver() {
            if (hideReceiver != null) {
                EventBus.unsubscribe(hideReceiver);
                hideReceiver = null;
            }
        }

        private void dismissOwnDialog() {
            if (dialog != null) {
                dialog.dismiss();
            } else {
                dismiss();
            }
        }
    }
}
