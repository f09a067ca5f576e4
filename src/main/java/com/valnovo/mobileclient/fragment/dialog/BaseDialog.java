package com.valnovo.mobileclient.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AlertDialogLayout;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.fragment.app.DialogFragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.utils.Utils;
import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardCalendarView;
import com.valnovo.mobileclient.view.StandardCompound;
import com.valnovo.mobileclient.view.StandardDropDown;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.Calendar;

/**
 * An app standard wrapper for Android {@code AlertDialog} and
 * {@code androidx.fragment.app.DialogFragment} implementations.
 */
public abstract class BaseDialog extends DialogFragment implements DialogHandle {
    /**
     * Log tag kept as it stands.
     */
    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.b";

    private ScrollView scrollView;
    private LinearLayout listContainer;
    private int maxContentHeight;
    private View contentView;

    /**
     * My Android associate - AlertDialog inner instance.
     */
    protected Dialog dialog;
    /**
     * Layout resource id to bind the dialog on.
     */
    protected int contentLayoutId;
    /**
     * The title resource, used when {@link #titleText} is blank. Use 0 for no title.
     */
    protected int titleResId;
    /**
     * The title to show with the dialog - has priority over {@link #titleResId}.
     */
    protected String titleText;
    /**
     * Id of the resource selecting the default "OK" button caption.
     * The value 0 will hide the Ok button.
     */
    protected int positiveButtonResId = android.R.string.yes;
    /**
     * Id of the resource selecting the "Cancel" button caption.
     * The value 0 will hide the cancel button.
     */
    protected int negativeButtonResId = android.R.string.cancel;
    /**
     * Id of the resource selecting the neutral button caption.
     * The value 0 will hide the neutral button.
     */
    protected int neutralButtonResId;
    /**
     * The message resource, used when {@link #messageText} is blank. Use 0 for no message.
     */
    protected int messageResId;
    /**
     * The message to show with the dialog - has priority over {@link #messageResId}. Use null for no message.
     */
    protected String messageText;
    /**
     * Passed to {@code setRetainInstance} when the dialog is shown.
     */
    protected boolean retainInstance = true;
    /**
     * Flag indicating if the dialog is cancelable, also with a touch anywhere outside the dialog.
     */
    protected boolean cancelable = true;
    /**
     * Flag indicating if the user has requested Ok. It is set by {@link #onPositiveClicked()}.
     * It is used to decide when validation errors are to be shown.
     */
    protected boolean okRequested;
    /**
     * Whether the title is a custom view built by {@link #createTitleView()}.
     */
    protected boolean useCustomTitle = false;

    protected int textColorAttr = R.attr.main_text_color;
    protected int titlePaddingTop = Utils.dpToPx(8);
    protected int titlePaddingSide = Utils.dpToPx(16);

    /**
     * True only when dismissal came from the system, e.g. a touch outside; every explicit close
     * clears it.
     */
    private boolean dismissedExternally = false;
    private boolean dismissRequested = false;

    private DialogRequest pendingRequest;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so the fields are set before the dialog is
        // built.
        readArguments(getArguments());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Set before the view is destroyed so handleBackgroundClick can tell an outside touch
        // apart from a programmatic close.
        dismissedExternally = !dismissRequested;
        onDialogClosed();
        this.dialog = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Runs while dismissedExternally still holds the value from onDismiss; it must stay before
        // the reset on the next line.
        handleBackgroundClick();
        dismissedExternally = false;
        onDialogClosed();
        // Keep a retained dialog from sending its dismiss message
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private TextView createTitleView() {
        TextView titleView = new TextView(requireContext());
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setPadding(titlePaddingSide, titlePaddingTop, 0, 0);
        titleView.setTextColor(ThemeResources.getThemeColor(requireContext(), textColorAttr));

        if (Utils.isNotBlank(titleText)) {
            titleView.setText(titleText);
        } else if (titleResId != 0) {
            titleView.setText(titleResId);
        }
        return titleView;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restore the arguments from the saved state, too.
        readArguments(savedInstanceState);
        dismissedExternally = false;
        dismissRequested = false;
        // For already existing dialogs, do not create again
        if (dialog != null) {
            return dialog;
        }
        // Create a new instance with current activity context
        dialog = buildDialog(getActivity());
        return dialog;
    }

    private void handleBackgroundClick() {
        // Only cancelable dialogs can be closed from the background, so other dismissals keep
        // their manager state.
        if (cancelable && dismissedExternally) {
            Log.i(logTag, "Dialog detected click on background");
            onBackgroundDismissed();
            // Let the manager forget the dialog state
            DialogManager.removeDialogState(pendingRequest, getTag());
        }
    }

    private Dialog buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        // Title: a custom view, a resource, or text?
        if (useCustomTitle) {
            builder.setCustomTitle(createTitleView());
        } else if (Utils.isNotBlank(titleText)) {
            builder.setTitle(titleText);
        } else if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        // Message: resource or text?
        if (Utils.isNotBlank(messageText)) {
            builder.setMessage(messageText);
        } else if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        builder.setCancelable(cancelable);
        if (contentLayoutId != 0) {
            contentView = View.inflate(context, contentLayoutId, null);
            bindViews(contentView);
            Utils.disableFadingScrollbars(contentView);
            builder.setView(contentView);
        }
        // Buttons: a 0 id means no button
        if (positiveButtonResId != 0) {
            // Null listeners here; onDialogShown puts its own click handlers on the buttons so a
            // click does not always close the dialog.
            builder.setPositiveButton(positiveButtonResId, null);
        }
        if (negativeButtonResId != 0) {
            builder.setNegativeButton(negativeButtonResId, null);
        }
        if (neutralButtonResId != 0) {
            builder.setNeutralButton(neutralButtonResId, null);
        }

        Dialog dialog = builder.create();
        // Touch outside follows the same flag as back-button cancel.
        dialog.setCanceledOnTouchOutside(cancelable);
        attachShowListener(dialog);
        return dialog;
    }

    protected void onContextReady(Context context) {
    }

    public DialogType getDialogType() {
        return DialogType.findByClass(getClass());
    }

    private DialogHandle findRunningDialog(AppCompatActivity activity) {
        return DialogManager.findRunningDialog(activity, getDialogType());
    }

    @Override
    public final void dismissIn(AppCompatActivity activity) {
        DialogHandle currentTask = findRunningDialog(activity);
        if (currentTask != null) {
            currentTask.dismiss();
        }
    }

    @Override
    public final void showIn(AppCompatActivity activity, Bundle setupArgs) {
        // The first request is kept; later calls reuse it even when the arguments differ.
        if (pendingRequest == null) {
            pendingRequest = new DialogRequest(getDialogType(), setupArgs);
        }
        // The state is recorded before the check for a running dialog, so an update also records
        // it.
        DialogManager.addDialogState(pendingRequest);
        // An already running dialog of this type gets updated instead
        DialogHandle currentTask = findRunningDialog(activity);
        if (currentTask != null) {
            Log.w(logTag, "Cannot show dialog " + getDialogType() + " - already running, we will update");
            currentTask.setArguments(setupArgs);
            currentTask.setupContent();
            return;
        }

        setArguments(setupArgs);
        setRetainInstance(retainInstance);
        setCancelable(cancelable);
        // Uses the type tag so findRunningDialog can locate this dialog by type.
        show(activity.getSupportFragmentManager(), getDialogType().getTag());
    }

    @Override
    public final void dismiss() {
        dismissedExternally = false;
        dismissRequested = true;

        // Dismissing after the state is saved would throw, so the fragment is left alone but its
        // request is still removed.
        if (!isStateSaved()) {
            try {
                super.dismiss();
            } catch (IllegalStateException ex) {
                DialogManager.onDismissFailed(getContext(), getDialogType(), ex);
            }
        }
        // Make sure we removed the request
        DialogManager.removeDialogState(pendingRequest, getTag());
    }

    public final void closeDialog() {
        dismissedExternally = false;
        dismissRequested = true;
        // Prefers closing the inner dialog, which goes through onDismiss; falls back to the
        // fragment dismiss.
        if (dialog != null) {
            dialog.dismiss();
            DialogManager.removeDialogState(pendingRequest, getTag());
        } else {
            try {
                dismiss();
            } catch (IllegalStateException ex) {
                Log.e(logTag, "Cannot dismiss dialog correctly. " + getDialogType(), ex);
                EventBroadcaster.sendDialogHide(getDialogType());
            }
        }
    }

    public void bindViews(View view) {
        listContainer = view.findViewById(R.id.dialog_list_contener);
        scrollView = view.findViewById(R.id.dialog_scroll_view);
    }

    /**
     * This is the callback for initializing dialog views details.
     */
    public void setupContent() {
    }

    /**
     * Reads the dialog state from the arguments or the saved state.
     */
    public void readArguments(Bundle args) {
    }

    protected final void onPositiveClicked() {
        okRequested = true;
        // dismissRequested blocks a second ok after a close has started, e.g. on a double tap.
        if (isInputValid() && !dismissRequested) {
            // all fields are valid, build the result and close
            Bundle result = buildResult();
            // A result holding OK_BUTTON_IS_DISMISSING set to false keeps the dialog open and
            // reports nothing; a null result closes it.
            if (result != null && !result.getBoolean("OK_BUTTON_IS_DISMISSING", true)) {
                return;
            }
            DialogManager.reportDialogAction(getDialogType(), result, true);
            closeDialog();
            onDialogClosed();
        } else {
            // Invalid input: scroll to the first error found
            scheduleScrollToError();
        }
        // Runs on both paths, since shown error text can change the content height.
        scheduleLayoutFix();
    }

    protected boolean isInputValid() {
        // No validation before Ok was requested
        if (!okRequested) {
            return false;
        }
        return true;
    }

    protected Bundle buildResult() {
        return null;
    }

    protected void onNeutral() {
    }

    protected void onDialogClosed() {
    }

    protected void onBackgroundDismissed() {
    }

    protected final void onNegativeClicked() {
        Bundle result = getCancelResult();
        // A null result or CANCEL_BUTTON_RESULT missing or true closes the dialog; an explicit
        // false keeps it open.
        if (result == null || result.getBoolean("CANCEL_BUTTON_RESULT", true)) {
            DialogManager.reportDialogAction(getDialogType(), result, false);
            closeDialog();
            onDialogClosed();
        }
    }

    /**
     * By default, cancellation reports a bundle with "CANCEL_BUTTON_RESULT" set to {@code true}.
     *
     * @return the result to be reported when the dialog gets cancelled.
     */
    protected Bundle getCancelResult() {
        return Utils.toBundle("CANCEL_BUTTON_RESULT", true);
    }

    private void attachShowListener(Dialog dialog) {
        dialog.setOnShowListener(this::onDialogShown);
    }

    /**
     * Callback to the dialog 'OnShow' event; wires the dialog buttons to our handlers.
     *
     * @param dialog the shown dialog
     */
    private void onDialogShown(DialogInterface dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        final Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setOnClickListener(this::onPositiveButtonClicked);
        }
        final Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this::onNegativeButtonClicked);
        }
        final Button neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setOnClickListener(this::onNeutralButtonClicked);
        }
        setupContent();
        // onDialogClosed also runs at show time, so overrides must be safe to call more than once.
        onDialogClosed();
        onContextReady(FieldWarriorApplication.getAppContext());
    }

    private void onPositiveButtonClicked(View view) {
        onPositiveClicked();
    }

    private void onNegativeButtonClicked(View view) {
        onNegativeClicked();
    }

    private void onNeutralButtonClicked(View view) {
        onNeutral();
    }

    /**
     * Adds the heights of the visible rows above the first row in error; e.g. visible rows of 100
     * and 80 before it give 180. -1 means no error row or no container.
     */
    private int findErrorOffset() {
        if (listContainer == null) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; listContainer.getChildCount() > i; i++) {
            View currentChild = listContainer.getChildAt(i);
            if (currentChild instanceof StandardAbstract && ((StandardAbstract) currentChild).isError()) {
                return offset;
            }
            if (currentChild.getVisibility() == View.VISIBLE) {
                offset += currentChild.getMeasuredHeight();
            }
        }

        return -1;
    }

    private void scheduleScrollToError() {
        if (scrollView == null) {
            // This feature makes no sense if can't scroll
            return;
        }
        // The listener stays until the container has a height, since offsets read before measuring
        // would be 0.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listContainer == null) {
                    return;
                }
                // Only scroll if content is measured
                if (listContainer.getHeight() > 0) {
                    postScrollToOffset(findErrorOffset());
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void postScrollToOffset(int errorOffset) {
        // -1 means no error was found, so the scroll position is left as it is.
        if (errorOffset < 0) {
            return;
        }
        scrollView.post(() -> smoothScrollToOffset(errorOffset));
    }

    private void smoothScrollToOffset(int scrollOffset) {
        // We do not expect X-scrolling
        scrollView.smoothScrollTo(0, scrollOffset);
    }

    /**
     * Attach a change listener that re-runs {@link #isInputValid()}.
     *
     * @param view the view to attach the change listener to.
     */
    protected void attachInputListener(View view) {
        if (view instanceof StandardInputText) {
            ((StandardInputText) view).setOnTextChangeListener(new Utils.StringTextWatcher() {
                @Override
                public void onTextValue(String stringValue) {
                    isInputValid();
                }
            });
        } else if (view instanceof EditText) {
            ((EditText) view).addTextChangedListener(new Utils.StringTextWatcher() {
                @Override
                public void onTextValue(String stringValue) {
                    isInputValid();
                }
            });
        } else if (view instanceof StandardCompound) {
            ((StandardCompound) view).setOnCheckedChangeListener(this::onCompoundChanged);
        } else if (view instanceof StandardDropDown) {
            ((StandardDropDown) view).setOnItemSelectedListener(this::onDropDownChanged);
        } else if (view instanceof StandardCalendarView) {
            ((StandardCalendarView) view).setCalendarChangeListener(this::onCalendarChanged);
        }
    }

    private void onCompoundChanged(CompoundButton buttonView, boolean isChecked) {
        isInputValid();
    }

    private void onDropDownChanged(String item, int selectedIndex) {
        isInputValid();
    }

    private void onCalendarChanged(Calendar calendar) {
        isInputValid();
    }

    /**
     * Our workaround for replacing the content height for dialog when needed.
     * See {@link #scheduleLayoutFix()}
     *
     * @param view the view containing the dialog's content.
     */
    private void fixContentHeight(View view) {
        // Only applied from API 25 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        View alertLayout = findAlertDialogLayout(view);
        if (alertLayout != null && alertLayout.getParent() instanceof ContentFrameLayout) {
            // Reports the measured heights of the alert layout and its frame.
            Log.w(logTag, "View height mismatch? " + alertLayout.getMeasuredHeight() + " " + ((ContentFrameLayout) alertLayout.getParent()).getMeasuredHeight());
            // Remember the max height seen
            maxContentHeight = Math.max(maxContentHeight, Math.max(alertLayout.getMeasuredHeight(), ((ContentFrameLayout) alertLayout.getParent()).getMeasuredHeight()));
            if (alertLayout.getMeasuredHeight() != ((ContentFrameLayout) alertLayout.getParent()).getMeasuredHeight()) {
                Log.w(logTag, "View height mismatch!");
                // we do reset the layout height ..
                ((ContentFrameLayout) alertLayout.getParent()).getLayoutParams().height = alertLayout.getMeasuredHeight();
                ((ContentFrameLayout) alertLayout.getParent()).requestLayout();
                // .. and ask fix scroll after measures are complete
                Utils.doOnLayout(view, () -> postFixScrollHeight(view));
            }
        }
    }

    private void postFixScrollHeight(View view) {
        fixScrollHeight(view);
    }

    /**
     * Our workaround for adapting the scroll height only when we have an overflowing.
     * See {@link #scheduleLayoutFix()}
     *
     * @param view the view that should have some content scrolling.
     */
    private void fixScrollHeight(View view) {
        // Only applied from API 25 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        View alertLayout = findAlertDialogLayout(view);
        if (alertLayout != null && alertLayout.getParent() instanceof ContentFrameLayout) {
            int measuredHeight = ((ContentFrameLayout) alertLayout.getParent()).getMeasuredHeight();
            int overflow = getScrollOverflow(view);
            if (alertLayout.getMeasuredHeight() == measuredHeight && overflow > 0) {
                // make sure we don't go over max
                int desiredMeasuredHeight = Math.min(maxContentHeight, measuredHeight + overflow);
                // Stops when the limit would not grow the frame, e.g. when maxContentHeight is not
                // above the current height.
                if (desiredMeasuredHeight <= measuredHeight) {
                    return;
                }
                Log.w(logTag, "View scroll mismatch! " + overflow);
                ((ContentFrameLayout) alertLayout.getParent()).getLayoutParams().height = desiredMeasuredHeight;
                ((ContentFrameLayout) alertLayout.getParent()).requestLayout();
            }
        }
    }


    protected void scheduleLayoutFix() {
        Utils.doOnLayout(contentView, this::fixLayoutHeight);
    }

    /**
     * Scrolls the dialog content back to its top after the next layout pass.
     */
    protected void scrollToTop() {
        Utils.doOnLayout(contentView, () -> postScrollToOffset(0));
    }

    /**
     * Fixes the content height of the dialog content view.
     */
    private void fixLayoutHeight() {
        fixContentHeight(contentView);
    }

    private int getScrollOverflow(View contentView) {
        ScrollView scrollView = contentView.findViewById(R.id.dialog_scroll_view);
        if (scrollView == null) {
            return 0;
        }
        // Assumes the scroll view has a child; a positive value is content hidden below the
        // visible area.
        return scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
    }

    /**
     * Walks up the parent chain; null when no AlertDialogLayout ancestor exists.
     */
    private AlertDialogLayout findAlertDialogLayout(View view) {
        if (view instanceof AlertDialogLayout) {
            return (AlertDialogLayout) view;
        }
        if (view.getParent() instanceof View) {
            return findAlertDialogLayout((View) view.getParent());
        } else {
            return null;
        }
    }

    protected final String[] getStringArray2(int resId) {
        return getResources().getStringArray(resId);
    }

    protected final int getDialogPadding() {
        return ThemeResources.getThemeDimensionPixels(getContext(), R.attr.dialogPreferredPadding);
    }

    // Class used to handle pending dialog requests

    static class DialogRequest {
        DialogType type;
        Bundle arguments;

        public DialogRequest(DialogType type, Bundle arguments) {
            this.type = type;
            this.arguments = arguments;
        }
    }
}
