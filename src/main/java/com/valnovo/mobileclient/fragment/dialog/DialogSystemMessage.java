/*
 * Builds one message text from the parcelled SystemMessage list in its arguments. When the result
 * is built, it reports each message to the server and completes the login stage if that stage is
 * still current.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;

import com.brisazo.data.message.SystemMessage;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;

/**
 * Shows the system messages the server sent at login, each as its header over its text. Ok marks
 * them received on the server and lets the login go on past CHECK_SYSTEM_MESSAGES.
 */
public final class DialogSystemMessage extends BaseDialog {

    private ArrayList<SystemMessage> messages = new ArrayList<>();

    public DialogSystemMessage() {
        positiveButtonResId = android.R.string.ok;
        negativeButtonResId = 0;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_SYSTEM_MESSAGE;
    }

    @Override
    public void readArguments(Bundle args) {
        // Without the list in the arguments, messages stays empty and messageText is left as it
        // was.
        if (args == null || args.getParcelableArrayList("INPUTTED_MESSAGE_LIST") == null) {
            return;
        }
        messages = args.getParcelableArrayList("INPUTTED_MESSAGE_LIST");
        StringBuilder text = new StringBuilder();
        for (SystemMessage message : messages) {
            // Example: header "A" with text "x", then no header with text "y", gives "A\nx\n\ny",
            // with blank lines only between messages.
            if (text.length() > 0) {
                text.append("\n\n");
            }
            if (ClientUtils.isNotBlank(message.getHeader())) {
                text.append(message.getHeader()).append('\n');
            }
            // A null message text adds nothing, leaving a header alone on its line.
            text.append(message.getMessage() != null ? message.getMessage() : "");
        }
        messageText = text.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that readArguments reads.
        outState.putParcelableArrayList("INPUTTED_MESSAGE_LIST", messages);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Bundle buildResult() {
        Driver driver = DriverSession2.getCurrentDriver();
        for (SystemMessage message : messages) {
            // Messages without a server id are shown but never reported as received.
            if (message.getServerSideId() != null) {
                FleetServerRequests.markSystemMessageReceived(driver, message.getServerSideId());
            }
        }
        LoginController loginController = DriverSession2.getLoginController(driver);
        // The stage is completed only when it is the current one, so an Ok arriving after the
        // login has moved on completes nothing.
        if (loginController != null && loginController.isCurrentStage(LoginController.Stage.CHECK_SYSTEM_MESSAGES)) {
            loginController.markStageCompletedInContext(getActivity(), LoginController.Stage.CHECK_SYSTEM_MESSAGES);
        }
        return null;
    }
}
