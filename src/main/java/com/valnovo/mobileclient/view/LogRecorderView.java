/*
 * Bottom bar that starts, stops and sends a logcat recording, sharing LogcatRecorder's session
 * stamp as its state: a stamp above zero means a recording is running. Start sets the stamp, stop
 * clears it and send hides the bar; each posts a SHOW_LOG_RECORDER event with action 1, 2 or 3.
 * Whenever the bar becomes visible it rebuilds its display from the stamp. While shown it raises
 * the activity's fragment container by a 36 dp bottom margin, and it sets the margin back to zero
 * when gone.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.service.LogcatRecorder;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.ThemeResources;

public class LogRecorderView extends LinearLayout {

    protected ImageView redDot;
    protected TextView statusText;
    protected TextView startButton;
    protected TextView sendButton;
    protected TextView stopButton;
    protected TextView cancelButton;
    protected Chronometer timer;

    public LogRecorderView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Inflates the bar into this view; each button then forwards to an overridable protected
     * method.
     */
    protected void initViews(Context context) {
        inflate(context, R.layout.log_recorder_view, this);

        redDot = findViewById(R.id.log_recorder_red_dot);
        statusText = findViewById(R.id.log_recorder_text);
        startButton = findViewById(R.id.log_recorder_start);
        sendButton = findViewById(R.id.log_recorder_send);
        stopButton = findViewById(R.id.log_recorder_stop);
        cancelButton = findViewById(R.id.log_recorder_cancel);
        timer = findViewById(R.id.log_recorder_timer);

        setOrientation(HORIZONTAL);
        setBackgroundColor(ThemeResources.getThemeColor(getContext(), R.attr.background_color));
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) getResources().getDimension(R.dimen.card_horizontal_padding);
        setPadding(padding, 0, padding, 0);
        statusText.setText(R.string.log_recorder);

        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        startButton.setOnClickListener(view -> onStartClicked(view));
        stopButton.setOnClickListener(view -> onStopClicked(view));
        sendButton.setOnClickListener(view -> onSendClicked(view));
    }

    private void onCancelClicked(View view) {
        hide();
    }

    private void onStartClicked(View view) {
        startRecording();
    }

    private void onStopClicked(View view) {
        stopRecording();
    }

    private void onSendClicked(View view) {
        sendRecording();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // statusText is null before initViews has run, so an earlier call only changes
            // visibility.
            if (statusText != null) {
                // A recording started earlier, for example before this view was created, shows
                // again as running with its timer.
                if (LogcatRecorder.getSessionStamp() > 0) {
                    showRecording();
                } else {
                    statusText.setText(R.string.log_recorder);
                    startButton.setVisibility(VISIBLE);
                    cancelButton.setVisibility(VISIBLE);
                    sendButton.setVisibility(GONE);
                    redDot.setVisibility(GONE);
                    timer.setVisibility(GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setElevation(getContext().getResources().getDimension(R.dimen.shadow_front));
                }
            }
            // Only VISIBLE and GONE touch the margin; INVISIBLE leaves the container where it is.
            setBottomFragmentMargin(ClientUtils.dpToPx(36));
        } else if (visibility == View.GONE) {
            setBottomFragmentMargin(0);
        }
    }

    /**
     * Sets the bottom margin of the activity's fragment container
     * @param dp, the margin in pixels
     */
    private void setBottomFragmentMargin(int dp) {
        ViewGroup activityFragmentContainer = (ViewGroup) FragmentHostActivity.findActivity(getContext())
                .findViewById(R.id.activityFragmentContainer);
        if (activityFragmentContainer != null) {
            ViewGroup.LayoutParams params = activityFragmentContainer.getLayoutParams();
            // Only these three parent types get the margin; for any other type the unchanged
            // params are set back.
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams)params).bottomMargin = dp;
            } else if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams)params).bottomMargin = dp;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams)params).bottomMargin = dp;
            }
            activityFragmentContainer.setLayoutParams(params);
        }
    }

    protected void hide() {
        setVisibility(GONE);
    }

    protected void startRecording() {
        // elapsedRealtime is the clock Chronometer counts from, so the stamp serves directly as
        // the timer base.
        LogcatRecorder.setSessionStamp(SystemClock.elapsedRealtime());

        showRecording();

        EventBus.post("SHOW_LOG_RECORDER", "SHOW_LOG_RECORDER_ACTION", 1);
    }

    private void showRecording() {
        redDot.setVisibility(VISIBLE);
        timer.setVisibility(VISIBLE);
        startButton.setVisibility(GONE);
        cancelButton.setVisibility(GONE);
        stopButton.setVisibility(VISIBLE);
        statusText.setText(R.string.pending_recording);
        // Basing the timer on the stored stamp makes it show time since the recording began, not
        // since this view appeared.
        timer.setBase(LogcatRecorder.getSessionStamp());
        timer.start();
    }

    protected void stopRecording() {
        timer.stop();
        statusText.setText(R.string.just_recorded);
        stopButton.setVisibility(GONE);
        sendButton.setVisibility(VISIBLE);

        EventBus.post("SHOW_LOG_RECORDER", "SHOW_LOG_RECORDER_ACTION", 2);
        // Cleared after posting, so the next time the bar is shown it offers a new recording
        // rather than the running state.
        LogcatRecorder.setSessionStamp(0);
    }

    protected void sendRecording() {
        // Hiding goes through the overridden setVisibility, which also drops the fragment
        // container margin to zero.
        setVisibility(GONE);

        EventBus.post("SHOW_LOG_RECORDER", "SHOW_LOG_RECORDER_ACTION", 3);
    }

}
