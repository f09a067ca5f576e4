/*
 * Keeps a single app-wide queue of driver alerts and shows them one at a time in one retained,
 * non-cancelable dialog fragment, found again by the tag "INFO_GROUP_DIALOG_FRAGMENT". The static
 * display methods add an entry to the shared queue and either refresh the running dialog or add a
 * new fragment, and onCreateDialog builds the view and calls updateDialog to render the entry at
 * currentIndex. Button presses or an expired countdown call finishCurrent, which posts the result
 * on the EventBus and advances the index. When the index reaches the end of the queue, the dialog
 * is dismissed and the queue is cleared. A "HIDE_ALL_INFO_DIALOG" EventBus message lets other code
 * clear or filter the queue.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.reporting.ErrorReporter;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.DialogHostActivity;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dialogs that appears over the whole window, requesting the driver to take action
 */
public final class InfoDialogs extends DialogFragment {
    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.y";
    /**
     * Shared by every instance and activity. Entries stay here after they are answered and are
     * only removed by clearAll, resetQueue, filterExcepted or removeFromQueue, so the list holds
     * the whole group shown so far.
     */
    private static final List<DialogInfoGroupState> pendingDialogs = new ArrayList<>();
    /**
     * Index into pendingDialogs of the entry on screen; when it equals the queue size the group is
     * finished and updateDialog closes everything.
     */
    private static int currentIndex = 0;
    /**
     * Time of the last display call that was let through, or 0 once a dialog has rendered its
     * content or been dismissed; canDisplayNow uses it to throttle display calls.
     */
    private static AtomicLong lastShownTime = new AtomicLong();

    private Dialog dialog;
    private CountDownTimer countDownTimer;
    private BroadcastReceiver hideReceiver;

    /**
     * An empty text makes isQueued match any queued entry of the same type, so repeated calls for
     * one type do not add duplicates.
     */
    public synchronized static void display(Context ctx, DialogInfoType typeArg) {
        display(ctx, typeArg, "", null);
    }

    public synchronized static void display(Context ctx, DialogInfoType typeArg, Bundle bundle) {
        display(ctx, typeArg, "", bundle);
    }

    /**
     * The queue itself is only touched by displayNow, so a postponed call does not enqueue
     * anything until it comes back through the broadcaster.
     */
    public synchronized static void display(Context ctx, DialogInfoType type, String text, Bundle bundle) {
        DialogHostActivity activity = DialogHostActivity.findDialogHost(ctx);
        // Postpones when no dialog host activity can be found or when another display call was let
        // through less than 10 seconds ago and its dialog has not yet rendered.
        if (activity == null || !canDisplayNow()) {
            Log.i(logTag, "Postponed dialog - " + type.getDefaultMessage(ctx));
            // The retry goes through EventBroadcaster after 500 ms rather than calling display
            // directly, so whichever activity receives the broadcast can try again.
            new Handler(Looper.getMainLooper()).postDelayed(() -> displayFallback(type, text, bundle), 500);
            return;
        }

        lastShownTime.set(System.currentTimeMillis());
        // Fragment transactions and dialog views must be handled on the UI thread, so calls from
        // other threads are reposted to the activity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            displayNow(activity, type, text, bundle);
        } else {
            activity.runOnUiThread(() -> displayInActivity(activity, type, text, bundle));
        }
    }

    private static void displayInActivity(DialogHostActivity activity, DialogInfoType type, String text, Bundle bundle) {
        displayNow(activity, type, text, bundle);
    }

    private static void displayFallback(DialogInfoType type, String text, Bundle bundle) {
        EventBroadcaster.showInfoDialogWithText(type, text, bundle);
    }

    /**
     * Example: if lastShownTime is 1000 and now is 8000, 1000 is not below 8000 - 10000, so the
     * call is postponed; at 12000 it would pass. A stored 0 always passes.
     */
    private static boolean canDisplayNow() {
        return lastShownTime.get() == 0 || lastShownTime.get() < System.currentTimeMillis() - 10000;
    }

    /**
     * Runs on the UI thread and is synchronized on the class together with display, so that adding
     * to the queue and looking up the fragment are serialized.
     */
    private synchronized static void displayNow(AppCompatActivity activity, DialogInfoType showDialogType, String showDialogText, Bundle bundle) {
        Log.i(logTag, "Showing dialog - " + showDialogType.getDefaultMessage(activity));
        // Only adds an entry when no entry of the same type with this text (or any text, if blank)
        // is already queued, including entries already answered in the current group.
        if (!isQueued(showDialogType, showDialogText)) {
            pendingDialogs.add(new DialogInfoGroupState(showDialogType, showDialogText, bundle));
        }

        // If the fragment already has a visible dialog, the new entry is picked up by
        // updateDialog, which refreshes the step counter without changing the entry on screen.
        InfoDialogs dialog = findDialog(activity);
        if (dialog != null && dialog.dialog != null && dialog.dialog
            .isShowing()) { // if we are already running dialog, just change type or message
            dialog.updateDialog();
            return;
        } else if (DialogManager.isActivityUnavailable(activity)) {
            Log.e(logTag, "Cannot show dialog - context is null or activity busy");
            return;
        }

        // The new fragment does nothing until the fragment manager calls onCreateDialog, which
        // builds the view and renders the queue. commitAllowingStateLoss lets the add go through
        // even after the activity has saved its state.
        try {
            dialog = new InfoDialogs();
            dialog.setCancelable(false);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "INFO_GROUP_DIALOG_FRAGMENT");
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Log.e(logTag, "Cannot show dialog - error", ex);
        }
    }

    /**
     * Shows the head of the queue again, at index 0 rather than currentIndex, going through
     * display and its throttle; with an empty queue it hides everything in a DialogHostActivity.
     */
    public static void displayNext(Context ctx) {
        if (ClientUtils.isNotEmpty(pendingDialogs)) {
            // Because this entry is already queued, displayNow will not add it twice and only
            // refreshes or creates the dialog.
            DialogInfoGroupState nextShow = pendingDialogs.get(0);
            display(ctx, nextShow.getType(), nextShow.getDialogSubstance(), nextShow.getBundle());
        } else {
            if (ctx instanceof DialogHostActivity) {
                hideAllFromActivity((DialogHostActivity)ctx);
            }
        }
    }

    /**
     * Refreshes the fragment attached to the given activity after the queue changed; it logs an
     * error if the host exists but no fragment with the tag is found.
     */
    @SuppressLint("SetTextI18n")
    private static void updateIfRunning(Context activity) {
        DialogHostActivity dialogHostActivity = DialogHostActivity.findDialogHost(activity);
        if (dialogHostActivity != null) {
            // existing dialog on UI
            InfoDialogs dialogFragment = findDialog(activity);
            if (dialogFragment != null) {
                // change type or message
                dialogFragment.updateDialog();
            } else {
                // we have floated into impossible state
                Log.e(logTag, "showDialog: we can't find dialog but 'isRunning' is set to true");
            }
        }
    }

    /**
     * Removes queued entries of a type, one per pass, while isQueued still reports a match for the
     * given text. A blank text matches every entry of that type.
     */
    public static void removeAllOfType(DialogHostActivity activity, DialogInfoType removeType, String subStance) {
        while (isQueued(removeType, subStance)) {
            final int currentIndexTemp = indexOfType(removeType);
            // Keeps currentIndex pointing at the same entry once an earlier one is removed.
            // Example: with queue [A, B, C], currentIndex 2 (showing C), and A removed, the index
            // becomes 1 and C is still on screen.
            if (currentIndexTemp < currentIndex) {
                currentIndex -= 1;
            }
            // removeFromQueue drops the first entry of the type, which is the one whose position
            // was used for the index adjustment above.
            removeFromQueue(removeType);
            if (ClientUtils.isNotEmpty(pendingDialogs)) {
                updateIfRunning(activity);
            }
        }
        // If nothing is left, the whole dialog is torn down rather than left showing a stale
        // entry.
        if (ClientUtils.isEmpty(pendingDialogs)) {
            hideAllFromActivity(activity);
        }
    }

    /**
     * Clears the shared queue first so any updateDialog triggered by the dismissal sees an empty
     * queue.
     */
    private static void hideAllFromActivity(DialogHostActivity activity) {
        clearAll(activity);

        // Dismissing through a finishing or reconfiguring activity could fail, so in that case the
        // EventBus message is sent instead and each dialog resets itself through its hide
        // receiver.
        if (activity != null && !activity.isFinishing() && !activity.isChangingConfigurations()) {
            try {
                InfoDialogs dialogFragment = findDialog(activity);
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // let every other info dialog hide itself
            EventBus.send("HIDE_ALL_INFO_DIALOG");
        }
    }

    /**
     * Resets the shared queue state and dismisses every InfoDialogs fragment in the activity; with
     * any other context it asks all dialogs through the EventBus to clear themselves.
     */
    private static void clearAll(Context activity) {
        currentIndex = 0;
        pendingDialogs.clear();

        if (activity instanceof DialogHostActivity) {
            DialogHostActivity dha = (DialogHostActivity) activity;
            for (Fragment frag : dha.getSupportFragmentManager().getFragments()) {
                if (frag instanceof InfoDialogs) {
                    InfoDialogs infoDialog = (InfoDialogs) frag;
                    infoDialog.dismissDialog();
                }
            }
        }
        else {
            // This is for non DialogHostActivity. Run on all activities.
            EventBus.send("HIDE_ALL_INFO_DIALOG");
        }
    }

    /**
     * Plays the alert for a type that has a sound resource, once per queue entry, because
     * markAsRead is set the first time the entry is rendered. Types that should be spoken are read
     * out through EventBroadcaster, and the others play the sound through the hosting
     * FragmentHostActivity.
     */
    private void playAlarmOrSpeech(Context context, DialogInfoGroupState state) {
        DialogInfoType type = state.getType();

        if (type != null && type.getSoundResId() != 0) { // only types with an alarm
            // The final-stage volume flag is sent on every render of an alarm type, before the
            // read check, and it is false only while the effective duty type is SLEEPER.
            boolean isNotSleeper = (com.brisazo.hosengine.DutyType.SLEEPER != DriverSession2.getEffectiveDutyType());
            EventBroadcaster.sendFinalStageVolume(isNotSleeper);
            if (!state.isRead()) {
                state.markAsRead();
                // alarm or say next
                if (type.shouldPlaySound()) {
                    Log.e(logTag, "playAlarmOrSpeech: say " + type.getDefaultMessage(context) + " " + state);
                    EventBroadcaster.sayMessageOrInit(2, type.getDefaultMessage(context));
                } else {
                    FragmentHostActivity activity = FragmentHostActivity.findActivity(context);
                    if (activity != null) {
                        int alarmResource = type.getSoundResId();
                        if (alarmResource == 0) {
                            ErrorReporter.report("About to play Alarm with alarmResource = 0", "DialogInfoType", type.name());
                        } else if (alarmResource > 0) {
                            activity.playAlertSound(alarmResource);
                        }
                    } else {
                        Log.e(logTag, "playAlarmOrSpeech: attempt to play alert in non SkeletonActivity" + context);
                    }
                }
            }
        }
    }

    /**
     * Returns null for contexts that are not an AppCompatActivity or when no fragment with the tag
     * is attached.
     */
    private static InfoDialogs findDialog(Context ctx) {
        if (ctx instanceof AppCompatActivity) {
            return (InfoDialogs) ((AppCompatActivity) ctx).getSupportFragmentManager().findFragmentByTag("INFO_GROUP_DIALOG_FRAGMENT");
        }

        return null;
    }

    /**
     * Matches by type identity; when subStanceToCheck is blank, any entry of that type counts,
     * otherwise its text must be equal.
     */
    private static boolean isQueued(DialogInfoType typeToCheck, String subStanceToCheck) {
        for (DialogInfoGroupState c : pendingDialogs) {
            if (c.getType() == typeToCheck) {
                if (ClientUtils.isBlank(subStanceToCheck) || c.getDialogSubstance().equals(subStanceToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removing inside the for-each loop is followed immediately by break, so iteration never
     * continues over the changed list; only the first matching entry is removed.
     */
    private static void removeFromQueue(DialogInfoType removeType) {
        for (DialogInfoGroupState gs : pendingDialogs) {
            if (gs.getType() == removeType) {
                pendingDialogs.remove(gs);
                break;
            }
        }
    }

    /**
     * Returns the position of the first entry of the type, or -1 when none is queued.
     */
    private static int indexOfType(DialogInfoType typeToCheck) {
        int currentIndex = 0;
        for (DialogInfoGroupState c : pendingDialogs) {
            if (c.getType() == typeToCheck) {
                return currentIndex;
            }
            currentIndex++;
        }
        return -1;
    }

    /**
     * The retained fragment keeps its fields, including the countdown timer and dialog reference,
     * across activity recreation.
     */
    public InfoDialogs() {
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog from reporting a
        // dismissal when its view is torn down during recreation, so the queue survives a
        // rotation.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // make sure we don't have any timers running
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        this.dialog = null;
        // Clearing the throttle lets the next display call go through immediately.
        lastShownTime.set(0);

        unregisterHideReceiver();
        super.onDestroyView();
    }

    /**
     * The AlertDialog is not shown yet here; updateDialog sees it is not showing and shows it, and
     * the content is filled in from the show listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View inflate = View.inflate(getActivity(), R.layout.dialog_fragment_generic_info, null);
        dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
            .setCancelable(false)
            .setView(inflate)
            .create();
        updateDialog();
        // Registered per dialog so a "HIDE_ALL_INFO_DIALOG" message can reach it even when its
        // activity cannot be used directly.
        registerHideReceiver();
        return dialog;
    }

    /**
     * Stops the countdown so its onFinish cannot advance a dialog that is already gone, then
     * releases the receiver and clears the throttle.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // make sure we don't have any timers running
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        dialog = null;
        lastShownTime.set(0);
        unregisterHideReceiver();
        super.onDismiss(dialogInterface);
    }

    /**
     * Dismisses the AlertDialog if one was built, otherwise the fragment itself, through the
     * state-aware dismiss override below.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            lastShownTime.set(0);
        } else {
            dismiss();
        }
    }

    private void registerHideReceiver() {
        hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no exception list the whole queue is dropped; with a list only those type
                // codes survive, and the dialog restarts at the first remaining entry.
                ArrayList<Integer> exceptTypeCodes = intent.getIntegerArrayListExtra("EXCEPT_DIALOG_INFO_TYPE");
                if (exceptTypeCodes == null) {
                    resetQueue();
                } else {
                    if (filterExcepted(exceptTypeCodes)) {
                        currentIndex = 0;
                        updateDialog();
                    }
                }
            }
        };

        EventBus.register(hideReceiver, "HIDE_ALL_INFO_DIALOG");
    }

    /**
     * Removes every queued entry whose type code is not in the list and returns whether any entry
     * was kept. If none was kept, it also resets the queue, dismisses the dialog and unregisters
     * the receiver.
     */
    private boolean filterExcepted(List<Integer> exceptTypeCodes) {
        boolean hasExcepted = false;
        for (int i = 0; i < pendingDialogs.size(); i++) {
            DialogInfoGroupState state = pendingDialogs.get(i);
            // Remove all existing dialogs except the ones passed in exceptTypeCodes param.
            if (containsType(exceptTypeCodes, state.getType())) {
                hasExcepted = true;
            } else {
                // Stepping i back after the removal makes the next pass read the element that
                // shifted into slot i. Example: removing slot 1 of [A, B, C] moves C to slot 1,
                // which is checked next.
                pendingDialogs.remove(i);
                i--;
            }
        }

        if (!hasExcepted) {
            resetQueue();
        }

        return hasExcepted;
    }

    /**
     * Compares the integer codes sent in the intent with the type's code, returning true on the
     * first match.
     */
    private boolean containsType(List<Integer> types, DialogInfoType type) {
        boolean hasExceptedType = false;
        for (int code : types) {
            if (code == type.getCode()) {
                hasExceptedType = true;
                break;
            }
        }

        return hasExceptedType;
    }

    /**
     * Dismisses first and then empties the queue, so the dialog closes without rendering the
     * cleared state.
     */
    private void resetQueue() {
        dismissDialog();
        currentIndex = 0;
        pendingDialogs.clear();
        unregisterHideReceiver();
    }

    private void unregisterHideReceiver() {
        if (hideReceiver != null) {
            EventBus.unregister(hideReceiver);
            hideReceiver = null;
        }
    }

    /**
     * The delay is in seconds and counts from the entry's start timestamp, so time already spent
     * showing the entry is subtracted from the wait.
     */
    private void bindPositiveButton(final Dialog dialog, final DialogInfoGroupState dialogGroupState) {
        final AppCompatButton positiveButton = dialog.findViewById(R.id.dialog_info_positive_button);
        if (positiveButton != null && dialogGroupState != null) {
            final DialogInfoType diType = dialogGroupState.getType();

            positiveButton.setOnClickListener(view -> onPositiveClick(view));

            if (diType.getDelay() > 0) {
                // Example: with a delay of 30 and a start 12000 ms ago, 30000 - 12000 gives 18000
                // ms left on the countdown.
                final long timeToWaitMs = diType.getDelay() * 1000 - (System.currentTimeMillis() - dialogGroupState.getTimestampOfStart());

                // If the delay has already run out, the entry is accepted as if the positive
                // button had been pressed.
                if (timeToWaitMs < 0) {
                    finishCurrent(true);
                    return;
                }

                // Only one timer runs per fragment; finishCurrent cancels and clears it before the
                // next entry is bound, so each entry with a delay gets its own timer.
                if (countDownTimer == null) {
                    countDownTimer = new CountDownTimer(timeToWaitMs, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            updateCountdownText(positiveButton, dialogGroupState);
                        }

                        @Override
                        public void onFinish() {
                            // A timer cancelled by finishCurrent leaves the field null, so this
                            // check keeps a late onFinish from advancing a second time.
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                                finishCurrent(true);
                            }
                        }
                    }.start();
                }
                // Shows the remaining seconds straight away instead of waiting for the first tick.
                updateCountdownText(positiveButton, dialogGroupState);
            } else {
                // Without a delay the button shows its plain text, and any timer left from a
                // previous entry is cancelled.
                positiveButton.setText(diType.getPositiveButtonText());
                // make sure we don't have any countdown timer still running
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        }
    }

    private void onPositiveClick(View view) {
        finishCurrent(true);
    }

    /**
     * The negative button is hidden for types without one, so a binding left from the previous
     * entry does not carry over.
     */
    private void bindNegativeButton(final Dialog dialog, final DialogInfoGroupState dialogGroupState) {
        final AppCompatButton negativeButton = dialog.findViewById(R.id.dialog_info_negative_button);
        if (negativeButton != null && dialogGroupState != null) {
            final DialogInfoType type = dialogGroupState.getType();
            if (type.hasNegativeButton()) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(type.getNegativeButtonText());
                negativeButton.setOnClickListener(view -> onNegativeClick(view));
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }
    }

    private void onNegativeClick(View view) {
        finishCurrent(false);
    }

    /**
     * Works out the remaining time again from the entry's start rather than using the timer's
     * value; integer division truncates, so 17999 ms shows as 17.
     */
    private void updateCountdownText(AppCompatButton positiveButton, DialogInfoGroupState dialogGroupState) {
        DialogInfoType diType = dialogGroupState.getType();
        long timeToWaitMs = diType.getDelay() * 1000 - (System.currentTimeMillis() - dialogGroupState.getTimestampOfStart());
        positiveButton.setText(positiveButton.getContext().getString(diType.getPositiveButtonText())
            + " (" + (timeToWaitMs / 1000) + ")");
    }

    /**
     * Renders the entry at currentIndex, or closes everything when the queue is empty or fully
     * answered. It runs twice on first display: once to show the dialog and once from the show
     * listener to fill the content.
     */
    private void updateDialog() {

        if (dialog == null) {
            // we may be asked to update the dialog before onCreateDialog() is called
            return;
        }

        // currentIndex equal to the size means the last entry was just answered.
        if (ClientUtils.isEmpty(pendingDialogs) || currentIndex == pendingDialogs.size()) {
            dismissDialog();
            clearAll(getActivity());
            return;
        }

        // The layout views are only reachable after the dialog is shown, so the content is filled
        // in from the show listener on the next call.
        if (!dialog.isShowing()) {
            // we need to wait for dialog initialization, to get reference to its content
            dialog.setOnShowListener(dialogInterface -> InfoDialogs.this.onShown(dialogInterface));
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e(logTag, ex.getMessage());
            }
        } else {
            DialogInfoGroupState currentDialogState = pendingDialogs.get(currentIndex);

            final DialogInfoType showDialogType = currentDialogState.getType();
            final TextView titleText = (TextView) dialog.findViewById(R.id.dialog_info_title);
            TextView messageText = (TextView) dialog.findViewById(R.id.dialog_info_message);
            DriverLimitsWatcher.getInstance().markShown(showDialogType);

            if (lastShownTime.get() > 0) {
                Log.i(logTag, "unblockedDialog");
            }
            // A rendered dialog lifts the display throttle, so new display calls go through
            // without waiting the 10 seconds.
            lastShownTime.set(0);

            try {
                if (titleText != null) {
                    final String title = showDialogType.getTitle(dialog.getContext());
                    titleText.setText(title);
                }
                if (messageText != null) {
                    messageText.setText(showDialogType.getMessage(dialog.getContext(), currentDialogState.getBundle()));
                }
            } catch (IllegalArgumentException iae) {
                // If the type cannot build its title or message for this bundle, the entry is
                // dropped and the next one, now at the same index, is rendered.
                removeFromQueue(showDialogType);
                updateDialog();
                return;
            }

            // The step counter only appears when more than one entry is queued; with 3 entries and
            // currentIndex 1 it is formatted with 2 and 3.
            TextView stepsText = (TextView) dialog.findViewById(R.id.dialog_info_steps);
            if (stepsText != null) {
                if (pendingDialogs.size() > 1) {
                    stepsText.setVisibility(View.VISIBLE);
                    stepsText.setText(stepsText.getContext().getResources().getString(R.string.which_from_max, currentIndex + 1, pendingDialogs.size()));
                } else {
                    stepsText.setVisibility(View.GONE);
                }
            }

            bindPositiveButton(dialog, currentDialogState);
            bindNegativeButton(dialog, currentDialogState);

            View titleContainer = dialog.findViewById(R.id.dialog_info_title_contener);
            View clockIcon = dialog.findViewById(R.id.dialog_info_bell_icon);
            TextView clockLabel = (TextView) dialog.findViewById(R.id.dialog_info_bell_label);

            if (titleText != null && titleContainer != null && clockIcon != null && clockLabel != null) {
                if (ClientUtils.isNotBlank(showDialogType.getTitle(dialog.getContext()))) {
                    titleText.setVisibility(View.VISIBLE);
                    final int TITLE_RIGHT_PADDING_DP = 36;
                    final int TITLE_BOTTOM_PADDING_DP = 24;

                    // The header styles are checked in order. A code symbol gives an orange header
                    // with the bell label, an exceeded limit or a within-limit type while on duty
                    // gives an orange header without the bell, another within-limit type gives a
                    // red header, and anything else gets a plain header.
                    if (ClientUtils.isNotBlank(showDialogType.getCodeSymbol())) {

                        clockIcon.setVisibility(View.VISIBLE);
                        clockLabel.setVisibility(View.VISIBLE);

                        titleText.setPadding(0, 0, ClientUtils.dpToPx(TITLE_RIGHT_PADDING_DP), ClientUtils.dpToPx(TITLE_BOTTOM_PADDING_DP));
                        final String codeSymbol = AbstractEventDM.getDMCodeSymbol(showDialogType.getCode() - 100);
                        clockLabel.setText(codeSymbol);

                        titleContainer.setBackgroundResource(R.color.fw_orange);
                        titleText.setTextColor(ThemeResources.getThemeColor(dialog.getContext(), R.attr.reversed_text_color));
                    } else if (showDialogType.isLimitExceeded() || (showDialogType.isWithinLimit()
                        && DriverSession2.getEffectiveDutyType() == DutyType.ON_DUTY)) {
                        clockIcon.setVisibility(View.GONE);
                        titleText.setPadding(0, 0, ClientUtils.dpToPx(TITLE_RIGHT_PADDING_DP), ClientUtils.dpToPx(TITLE_BOTTOM_PADDING_DP));

                        titleText.setTextColor(ThemeResources.getThemeColor(dialog.getContext(), R.attr.reversed_text_color));
                        clockLabel.setVisibility(View.GONE);
                        titleContainer.setBackgroundResource(R.color.fw_orange);
                    } else if (showDialogType.isWithinLimit()) {
                        clockIcon.setVisibility(View.GONE);
                        clockLabel.setVisibility(View.GONE);

                        titleText.setPadding(0, 0, ClientUtils.dpToPx(TITLE_RIGHT_PADDING_DP), ClientUtils.dpToPx(TITLE_BOTTOM_PADDING_DP));
                        titleText.setTextColor(ThemeResources.getThemeColor(dialog.getContext(), R.attr.reversed_text_color));
                        titleContainer.setBackgroundResource(R.color.fw_red);
                    }
                    // ok, let's clean the bell icon
                    else {
                        if (clockIcon.getVisibility() == View.VISIBLE) {
                            clockIcon.setVisibility(View.GONE);
                            clockLabel.setVisibility(View.GONE);
                        }
                        titleText.setPadding(0, 0, 0, 0);
                        titleContainer.setBackground(null);

                        titleText.setTextColor(ThemeResources.getThemeColor(dialog.getContext(), R.attr.main_text_color));
                    }
                } else {
                    // A blank title hides the whole header area and the bell.
                    titleContainer.setBackground(null); // ok, let's clean the title bar
                    clockIcon.setVisibility(View.GONE);
                    clockLabel.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                }
            }

            // Runs on every render, but playAlarmOrSpeech sounds each entry only once.
            playAlarmOrSpeech(dialog.getContext(), currentDialogState);
        }
    }

    private void onShown(DialogInterface dialogInterface) {
        updateDialog();
    }

    /**
     * Records the driver's answer for the current entry and moves on. true comes from the positive
     * button or an expired delay, and false from the negative button.
     */
    private void finishCurrent(boolean actionResult) {

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // With an empty queue there is nothing to report, so the fragment is closed and the index
        // reset.
        if (ClientUtils.isEmpty(pendingDialogs)) {
            dismiss();
            currentIndex = 0;
            return;
        }

        DialogInfoGroupState currentDialogState = pendingDialogs.get(currentIndex);
        final DialogInfoType diType = currentDialogState.getType();
        // Listeners get the type, its bundle and the answer before the index moves on.
        EventBus.send("DIALOG_BUTTON_ACTION",
            "DIALOG_INFO_TYPE", diType,
            "DIALOG_BUNDLE", currentDialogState.getBundle(),
            "DIALOG_ACTION", actionResult);

        DriverLimitsWatcher.getInstance().markShown(diType);

        if (diType.shouldPlaySound()) {
            EventBroadcaster.sayMessage(3);
        }

        // The answered entry stays in the queue so the step counter and isQueued still see it
        // until the group is cleared.
        currentIndex++;

        // Resetting the next entry's timestamp makes its delay count from when it appears rather
        // than from when it was queued.
        if (ClientUtils.isNotEmpty(pendingDialogs) && currentIndex != pendingDialogs.size()) {
            DialogInfoGroupState nextDialogState = pendingDialogs.get(currentIndex);
            if (nextDialogState != null) {
                nextDialogState.resetTimestamp();
            }
        }

        // Either renders the next entry or, when the index has reached the queue size, dismisses
        // and clears everything.
        updateDialog();
    }

    /**
     * Skips the dismissal once the fragment state is saved, since FragmentManager rejects that
     * commit, but always clears the display throttle.
     */
    @Override
    public void dismiss() {
        if (!isStateSaved()) {
            super.dismiss();
        }
        lastShownTime.set(0);
    }
}
