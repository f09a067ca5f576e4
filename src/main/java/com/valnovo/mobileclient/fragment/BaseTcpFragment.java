/*
 * Holds the shared state and actions behind a TCP test screen, whose views a subclass binds before
 * calling setupListeners. Button actions become EventBroadcaster.sendWirelessOperation calls, each
 * with an integer code and an optional text payload. Edits in the port and address fields are
 * written straight into AppPreferences. A static listening flag, kept in step by updateListening,
 * decides which group of buttons is visible. The frame info chosen in the frame dialog is read by
 * the event methods and by run, which a single-thread executor calls every five seconds between
 * onResume and onPause.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogSendTcpFrame;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.service.CradlepointService;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("SetTextI18n")
public class BaseTcpFragment extends Fragment implements Runnable {

    /**
     * Static, so every instance shares it and it outlives a destroyed view; setupListeners replays
     * it through updateListening to restore the button layout of a new view.
     */
    public static boolean listening;

    /**
     * Set only by a positive frame-dialog result and cleared when listening mode is switched off;
     * while it is null, run and the moving, not-moving and engine-off actions skip it.
     */
    private DialogSendTcpFrame.InfoForFrame frameInfo;
    /**
     * Non-null only between onResume and onPause; each resume builds a fresh executor because one
     * that has been shut down rejects new tasks.
     */
    private ScheduledExecutorService executor;
    /**
     * Starts true and is cleared by the first edit of any of the three text fields; nothing here
     * sets it back, so after that edit code 14 broadcasts no longer overwrite the fields for this
     * instance.
     */
    private boolean autoRefresh = true;

    TextView yourIpText, outputView;
    StandardInputText portInputField, portOutputField, messageInput,
            destinationIpInput;
    Button listenEcuButton, cradlepointButton, sendButton,
            receiveButton, notMovingButton, movingButton, engineOnButton,
            engineOffButton, sendFrameButton;
    /**
     * Mirrors the text appendOutput has written to outputView and decides whether the next message
     * replaces that text or is appended to it.
     */
    private String lastOutput;

    /**
     * Sends code 12 with no payload every time an instance is constructed, which includes the
     * system recreating the fragment.
     */
    public BaseTcpFragment() {
        EventBroadcaster.sendWirelessOperation(12, null);
    }

    /**
     * Fills the fields from preferences before the watchers are attached, so the initial fill
     * cannot clear autoRefresh; every view field must already be bound, since nothing here checks
     * for null.
     */
    protected void setupListeners() {
        refreshFields();

        portInputField.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String value) {
                // Cleared before parsing, so even an edit that fails to parse stops automatic
                // refresh.
                autoRefresh = false;
                try {
                    AppPreferences.getInstance().setCradlepointInputPort(
                            Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // Keep the stored port until the text is a number again.
                }
            }
        });

        portOutputField.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String value) {
                autoRefresh = false;
                try {
                    AppPreferences.getInstance().setCradlepointOutputPort(
                            Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // Keep the stored port until the text is a number again.
                }
            }
        });

        destinationIpInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String value) {
                autoRefresh = false;
                // Each comma is turned into a period before the address is stored, so text typed
                // with commas is saved in dotted form.
                AppPreferences.getInstance().setCradlepointOutputIp(
                        value.replace(",", "."));
            }
        });

        // Re-applies the shared static flag: a view created while listening shows the listening
        // buttons again, and the ports are forced and code 2 is sent once more.
        updateListening(listening);

        outputView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * The receive button label follows the service's own listening state rather than the static
     * flag; the stored ints are then turned into text by concatenation, so port 10001 shows as
     * "10001".
     */
    private void refreshFields() {
        if (CradlepointService.isListening()) {
            receiveButton.setText("STOP LISTENING");
        } else {
            receiveButton.setText("RECEIVE");
        }
        yourIpText.setText(AppPreferences.getInstance().getCradlepointInputIp());
        destinationIpInput.setText(AppPreferences.getInstance().getCradlepointOutputIp());
        // Prefills the message with a fixed prefix followed by this device's stored input address.
        messageInput.setText("FieldWarriorIP:"
                + AppPreferences.getInstance().getCradlepointInputIp());

        portInputField.setText(AppPreferences.getInstance().getCradlepointInputPort()
                + "");
        portOutputField.setText(AppPreferences.getInstance().getCradlepointOutputPort()
                + "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Initial delay 0 and period 5, so run executes at once on resume and then every five
        // seconds on the executor's thread, not the main thread.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (executor != null) {
            // shutdownNow interrupts a run in progress and drops the pending ones, so no frame
            // update happens while the fragment is paused.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The frame info is adjusted before the broadcast goes out, so the next run already sees the
     * change; code 1 carries a text payload here and in the send methods below.
     */
    protected void sendMovingEvent() {
        if (frameInfo != null)
            frameInfo.ensureMinSpeed();
        EventBroadcaster
                .sendWirelessOperation(1, "LMU:MOVING");
    }

    protected void sendNotMovingEvent() {
        if (frameInfo != null)
            frameInfo.resetSpeed();
        EventBroadcaster.sendWirelessOperation(1,
                "LMU:NOTMOVING");
    }

    protected void sendEngineOnEvent() {
        EventBroadcaster.sendWirelessOperation(1,
                "LMU:ENGINEON");
    }

    protected void sendEngineOffEvent() {
        if (frameInfo != null)
            frameInfo.resetSpeed();
        EventBroadcaster.sendWirelessOperation(1,
                "LMU:ENGINEOFF");
    }

    protected void sendSerialErrorEvent() {
        EventBroadcaster.sendWirelessOperation(1,
                "MSG:ERROR--Serial-Stream2-SendFailed");
    }

    protected void sendGpsPosition() {
        EventBroadcaster.sendWirelessOperation(1,
                "GPS:0,0,H:0,S:0,T:0");
    }

    protected void showEcuFrameDialog() {
        DialogManager.showDialog(this.getActivity(), DialogType.DIALOG_TCP_FRAME,
                "ECU_FRAME", frameInfo);
    }

    /**
     * Sends whatever the message field holds at click time.
     */
    protected void sendMessage() {
        EventBroadcaster.sendWirelessOperation(1,
                messageInput.getText());
    }

    protected void sendLmuReset() {
        EventBroadcaster.sendWirelessOperation(11, null);
    }

    /**
     * If the service reports it is listening, the layout switches back and code 3 is sent.
     * Otherwise only code 2 is sent, and the layout is left as it is.
     */
    protected void toggleReceive() {
        if (CradlepointService.isListening()) {
            updateListening(false);
            EventBroadcaster.sendWirelessOperation(3,
                    null);
        } else {
            EventBroadcaster.sendWirelessOperation(2, null);
        }
    }

    protected void startListening() {
        updateListening(true);
    }

    /**
     * The parameter shadows the static field, which is written last, after the views are updated.
     * True forces input port 10001 and output port 10000, swaps the send controls for the event
     * buttons and sends code 2. False drops the frame info and swaps the controls back.
     */
    private void updateListening(boolean listening) {
        if (listening) {
            AppPreferences.getInstance().setCradlepointInputPort(10001);
            AppPreferences.getInstance().setCradlepointOutputPort(10000);

            portInputField.setText(AppPreferences.getInstance().getCradlepointInputPort()
                    + "");
            portOutputField.setText(
                    AppPreferences.getInstance().getCradlepointOutputPort()
                            + "");

            messageInput.setVisibility(View.GONE);
            listenEcuButton.setVisibility(View.GONE);
            cradlepointButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            notMovingButton.setVisibility(View.VISIBLE);
            movingButton.setVisibility(View.VISIBLE);
            engineOnButton.setVisibility(View.VISIBLE);
            engineOffButton.setVisibility(View.VISIBLE);
            sendFrameButton.setVisibility(View.VISIBLE);
            EventBroadcaster.sendWirelessOperation(2,
                    null);
        } else {
            // Without the frame info, run and the event methods stop touching the previous frame.
            frameInfo = null;

            messageInput.setVisibility(View.VISIBLE);
            listenEcuButton.setVisibility(View.VISIBLE);
            cradlepointButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            notMovingButton.setVisibility(View.GONE);
            sendFrameButton.setVisibility(View.GONE);
            movingButton.setVisibility(View.GONE);
            engineOffButton.setVisibility(View.GONE);
            engineOnButton.setVisibility(View.GONE);
        }
        BaseTcpFragment.listening = listening;
    }

    protected void handleDialogResult(DialogType customType, Bundle data,
                                    boolean result) {
        // A switch on a null enum throws, so results that carry no type are ignored here.
        if (customType != null) {
            switch (customType) {
                case DIALOG_TCP_FRAME:
                    if (result) {
                        // Reads the same "ECU_FRAME" key that showEcuFrameDialog passes in; a
                        // cancelled dialog leaves the previous frame info in place.
                        frameInfo = (DialogSendTcpFrame.InfoForFrame) data
                                .getSerializable("ECU_FRAME");
                    }
                    break;
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    protected void onWirelessOperation(int operationType) {
        // Only code 14 is handled; it refreshes the fields unless a user edit has cleared
        // autoRefresh.
        switch (operationType) {
            case 14:
                if (autoRefresh)
                    refreshFields();
                break;
        }
    }

    protected void appendOutput(boolean isParsed, String message) {
        // Parsed messages replace the receive button label instead of going to the log.
        if (isParsed) {
            receiveButton.setText(message);
        } else {
            // Receiving "A" and then "B" leaves both the view and lastOutput as "A\nB"; a message
            // that arrives while there is no view is dropped and not remembered.
            if (outputView != null) {
                if (ClientUtils.isNotBlank(lastOutput)) {
                    lastOutput += "\n" + message;
                    outputView.append("\n" + message);
                } else {
                    lastOutput = message;
                    outputView.setText(message);
                }
            }
        }
    }

    @Override
    public void run() {
        if (frameInfo != null)
            frameInfo.updateFrame();
    }
}
