/*
 * Inflates the inspection report footer layout (a comment field, a vehicle satisfactory toggle and
 * a send button) and relays user edits to a single FooterListener. Text and toggle changes are
 * forwarded only while listenerEnabled is true. populate clears that flag while it writes the
 * listener's stored comment and satisfactory values into the widgets, so those programmatic writes
 * are not echoed back as edits. Tapping send and pressing the Done or Go keyboard action both end
 * in refreshAdapter. A listener must be set before populate runs, because populate reads from it.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.BaseNavigationActivity;
import com.valnovo.mobileclient.utils.ClientUtils;

public class DvirFormFooter extends FrameLayout {

    public StandardInputText commentInput;
    public StandardCompound vehicleSatisfactoryToggle;
    public Button sendReportButton;

    public LinearLayout floatingContainer;

    private FooterListener listener;
    /**
     * Gates the outgoing change callbacks. It is false only for the span of populate, so that
     * setText and setChecked there do not report back as user edits.
     */
    private boolean listenerEnabled = true;

    /**
     * Works in two directions: the footer pushes comment changes, toggle changes and send requests
     * through it, and populate reads the saved comment via setupPullToRefresh and the saved state
     * via getSatisfactory.
     */
    public interface FooterListener {

        public void onCommentChanged(String comment);

        public void onSatisfactoryChanged(boolean satisfactory);

        public void onToggleChanged(boolean checked);

        public void refreshAdapter();

        public String setupPullToRefresh();

        public int getStatusCode();

        public Boolean getSatisfactory();
    }

    public DvirFormFooter(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        inflate(context, R.layout.fragment_dvir_form_footer, this);

        commentInput = findViewById(R.id.fragmentInspectionReportFooterCommentEditText);
        vehicleSatisfactoryToggle = findViewById(R.id.fragmentInspectionReportFooterVehicleSatisfactoryToggleButton);
        sendReportButton = findViewById(R.id.fragmentInspectionReportFooterSendReportButton);
        floatingContainer = (LinearLayout) findViewById(R.id.floating_contener);

        sendReportButton.setOnClickListener(view -> onSendClicked(view));

        // The context is captured so the editor handler can hide the soft keyboard when the host
        // is a BaseNavigationActivity.
        commentInput.setOnEditorActionListener((view, actionId, event) -> onEditorAction(context, view, actionId, event));
        commentInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String text) {
                if (listener != null && listenerEnabled) {
                    listener.onCommentChanged(text);
                }
            }
        });
        vehicleSatisfactoryToggle.setOnCheckedChangeListener((button, checked) -> onSatisfactoryChanged(button, checked));
    }

    private void onSendClicked(View view) {
        if (listener != null) {
            listener.refreshAdapter();
        }
    }

    /**
     * Only IME_ACTION_DONE and IME_ACTION_GO are handled. Returning true marks the action
     * consumed, while false lets the text field apply its default behaviour. With a null listener
     * the keyboard is still hidden and the action is still consumed.
     */
    private boolean onEditorAction(Context context, TextView view, int actionId, KeyEvent event) {
        boolean isActionCandidate = actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO;
        if (isActionCandidate) {
            if (context instanceof BaseNavigationActivity) {
                BaseNavigationActivity activity = (BaseNavigationActivity) context;
                activity.hideKeyboard();
            }
            if (listener != null) {
                listener.refreshAdapter();
            }
            return true;
        }
        return false;
    }

    private void onSatisfactoryChanged(CompoundButton button, boolean checked) {
        if (listener != null && listenerEnabled) {
            listener.onSatisfactoryChanged(checked);
        }
    }

    /**
     * The flag is restored only on normal completion, so an exception from a listener read leaves
     * change forwarding switched off.
     */
    public void populate() {
        listenerEnabled = false;

        // The value is read twice, once for the null test and once for the text. A null keeps
        // whatever text the field already holds.
        if (listener.setupPullToRefresh() != null) {
            commentInput.setText(listener.setupPullToRefresh());
        }
        // The boxed Boolean lets null mean no stored state, in which case the toggle keeps its
        // current check. A non-null value is unboxed into setChecked.
        if (listener.getSatisfactory() != null) {
            vehicleSatisfactoryToggle.setChecked(listener.getSatisfactory());
        }
        listenerEnabled = true;
    }

    public FooterListener getDvirFooterListener() {
        return listener;
    }

    /**
     * The new listener takes effect at the next callback. Passing null silences all forwarding.
     */
    public void setDvirFooterListener(FooterListener listener) {
        this.listener = listener;
    }
}
