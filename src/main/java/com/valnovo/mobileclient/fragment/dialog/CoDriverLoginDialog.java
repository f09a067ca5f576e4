/*
 * Shows a dialog with two modes chosen by the ITS_ON_LOGIN argument: signing in a new co-driver
 * with login and password, or confirming the logout of the driver given by DRIVER_ID with that
 * driver's password. readArguments sets onLogin and driverId, bindViews finds the views, and
 * setupContent wires the submit button, the keyboard Done action and the password eye toggle. The
 * overrides isInputValid and buildResult then throttle and check input for the current mode, and
 * either install a new DriverSession or return the driver id in a Bundle.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.model.Credentials;
import com.valnovo.mobileclient.service.ServerResponseHandler;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.concurrent.atomic.AtomicLong;

public final class CoDriverLoginDialog extends BaseDialog {
    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.z";
    /**
     * Time of the last attempt that got past the throttle in isInputValid; it starts at 0, so the
     * first attempt always passes.
     */
    private final AtomicLong lastAttemptTime = new AtomicLong();
    /**
     * True when the dialog signs a co-driver in; false when it confirms logging out the driver
     * with driverId.
     */
    private boolean onLogin;
    private long driverId;
    private EditText loginEditText;
    private EditText passwordEditText;
    private Button loginCoDriverButton;
    private Drawable errorIcon;
    private TextView promptTextView;
    private ImageView passwordShowButton;
    private boolean passwordVisible = false;

    /**
     * Both base button resource ids are set to 0; submission goes through loginCoDriverButton,
     * wired in setupContent.
     */
    public CoDriverLoginDialog() {
        contentLayoutId = R.layout.dialog_fragment_login_codriver;
        negativeButtonResId = 0;
        positiveButtonResId = 0;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_LOGIN_CODRIVER;
    }

    @Override
    public void bindViews(View parentView) {
        loginEditText = parentView.findViewById(R.id.login_edit_text);
        passwordEditText = parentView.findViewById(R.id.password_edit_text);
        loginCoDriverButton = parentView.findViewById(R.id.login_codriver_button);
        promptTextView = parentView.findViewById(R.id.prompt_with_username);
        passwordShowButton = parentView.findViewById(R.id.password_show_button);
        super.bindViews(parentView);
    }

    @Override
    public void setupContent() {
        // Logout mode reuses the login layout by hiding the login field and relabelling the
        // button. This reads views, so bindViews must have run, and it reads onLogin and driverId,
        // so the arguments must already be read.
        if (!onLogin) {
            handleBackgroundClick();
        }
        // The icon is kept in a field because createTitleView sets its bounds and attaches it to
        // each field error.
        this.errorIcon = getResources().getDrawable(R.drawable.ic_error_red_24dp);
        findErrorOffset();
        // A tap goes through fixScrollHeight to onPositiveClicked.
        loginCoDriverButton.setOnClickListener(v -> {
            fixScrollHeight(v);
        });
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void fixScrollHeight(final View v) {
        onPositiveClicked();
    }
    /**
     * Treats a hardware Enter key or the IME Done action as a tap on the submit button. It returns
     * true, consuming the event, only when performClick reports that a click listener ran.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE
        ) {
            if (loginCoDriverButton.performClick()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean isInputValid() {
        // okRequested is inherited; while it is false nothing is validated and no attempt time is
        // recorded.
        if (!okRequested) {
            return false;
        }

        // Rejects attempts made 2000 ms or less after the last accepted one, without moving the
        // mark. With a pass at 10000 ms, a try at 11500 is refused (1500) and one at 12001 passes
        // (2001).
        if (System.currentTimeMillis() - lastAttemptTime.get() > 2000) {
            lastAttemptTime.set(System.currentTimeMillis());
        } else {
            Log.w(logTag, "Too many immediate login attempts");
            return false;
        }

        // Login mode only checks the fields locally; the typed credentials are then handed to the
        // session built in buildResult.
        if (onLogin) {
            return createTitleView();
        } else {
            if (ClientUtils.isNotEmpty(passwordEditText)) {
                // Logout mode checks the typed password for the driver with driverId. A null or
                // false result from checkPassword, like an empty field, falls through to the
                // wrong-password toast.
                Driver driver = DriverSession2.getDriverByLegacyId(driverId);
                Boolean checkPasswordResult =
                        ServerResponseHandler.checkPassword(
                                driver,
                                passwordEditText.getText().toString()
                        );
                if (Boolean.TRUE.equals(checkPasswordResult)) return true;
            }
            ToastHelper.showToastForContextRes(getContext(), R.string.wrong_password);
        }
        return false;
    }


    @Override
    protected Bundle buildResult() {
        // In login mode the new session gets the credentials and is held as the current session;
        // the null result makes the caller start its login controller.
        if (onLogin) {
            DriverSession driverSession = new DriverSession();
            driverSession.getLoginController().setModel(
                    new Credentials(
                            loginEditText.getText().toString(),
                            passwordEditText.getText().toString()
                    )
            );
            DriverSessionHolder.setCurrentSession(driverSession);
            return null;
        }
        return ClientUtils.toBundle("DRIVER_ID", driverId);
    }


    /**
     * Leaves onLogin and driverId unchanged when arguments is null; missing keys read as false and
     * 0.
     */
    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            onLogin = arguments.getBoolean("ITS_ON_LOGIN");
            driverId = arguments.getLong("DRIVER_ID");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that readArguments reads, so a saved bundle can be read back by it.
        outState.putBoolean("ITS_ON_LOGIN", onLogin);
        outState.putLong("DRIVER_ID", driverId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks each bad field with the error icon. Returns false if the login or password is empty,
     * or if the login equals the login of the legacy driver in DriverSession2.
     */
    private boolean createTitleView() {
        // Bounds are set here because TextView.setError with a Drawable expects the icon to have
        // bounds already.
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
        boolean valid = true;

        if (ClientUtils.isEmpty(loginEditText)) {
            loginEditText.setError(getString(R.string.field_is_empty), errorIcon);
            valid = false;
        } else {
            loginEditText.setError(null, null);
        }

        Driver legacyDriver = DriverSession2.getLegacyDriver();
        if (legacyDriver != null && loginEditText.getText().toString().equals(legacyDriver.getLogin())) {
            loginEditText.setError(getString(R.string.user_is_loged_as_driver), errorIcon);
            valid = false;
        } else {
            loginEditText.setError(null, null);
        }

        if (ClientUtils.isEmpty(passwordEditText)) {
            passwordEditText.setError(getString(R.string.field_is_empty), errorIcon);
            valid = false;
        } else {
            passwordEditText.setError(null, null);
        }
        return valid;
    }

    private void handleBackgroundClick() {
        // The prompt is set only when the driver is found; otherwise the layout's own prompt text
        // stays.
        Driver driver = DriverSession2.getDriverByLegacyId(driverId);
        loginEditText.setVisibility(View.GONE);
        loginCoDriverButton.setText(getString(R.string.logout));
        if (driver != null)
            promptTextView.setText(
                    Html.fromHtml(
                            getString(R.string.logout_codriver_prompt) + driver.getLogin()
                    )
            );
    }

    private void findErrorOffset() {
        passwordShowButton.setOnClickListener(v -> {
            fixContentHeight(v);
        });
    }
    /**
     * Flips the visibility flag, then scheduleScrollToError applies it to the field and the icon.
     */
    private void fixContentHeight(View v) {
        passwordVisible = !passwordVisible;
        scheduleScrollToError();
    }
    private void scheduleScrollToError() {
        // A null transformation shows the password as plain text with the eye-off icon. A
        // PasswordTransformationMethod masks it again with the eye-on icon.
        if (passwordVisible) {
            passwordEditText.setTransformationMethod(null);
            passwordShowButton.setImageDrawable(
                    passwordShowButton.getContext()
                            .getResources()
                            .getDrawable(R.drawable.ic_eye_off_grey_24dp)
            );
        } else {
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            passwordShowButton.setImageDrawable(
                    passwordShowButton.getContext()
                            .getResources()
                            .getDrawable(R.drawable.ic_eye_on_grey_24dp)
            );
        }
    }
}
