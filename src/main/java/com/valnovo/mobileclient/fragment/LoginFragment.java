/*
 * Drives the driver login screen. Setup shows the app version, decides whether the company key
 * field is hidden (a stored key is used instead) and wires keyboard actions to submit. submitLogin
 * validates the fields, drops repeats within one second, then resets driver preferences and
 * installs a new DriverSession carrying the credentials before posting a login event. Results come
 * back through onResultCode, which can clear the form, re-enable it or retry. fieldsEnabled gates
 * submission: refreshEnabledState may lock the inputs, and only enableControls unlocks them.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.brisazo.util.EventBus;
import com.brisazo.util.ToastHelper;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.debugtools.LogSupport;
import com.valnovo.mobileclient.model.Credentials;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.task.DeleteSfRequestsTask;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

import java.util.concurrent.atomic.AtomicLong;

public class LoginFragment extends Fragment {

    /**
     * Used as the log tag and as the prefix of the saved-state keys.
     */
    private static final String TAG = "com.valnovo.mobileclient.fragment.as";

    private static final String KEY_USERNAME = TAG + " USERNAME";
    private static final String KEY_PASSWORD = TAG + " PASSWORD";
    private static final String KEY_COMPANY_KEY = TAG + " COMPANY_KEY";

    private String companyKey;


    protected View panel;
    protected TextView hintText;
    protected ImageView passwordToggle;
    protected EditText usernameField;
    protected EditText passwordField;
    protected EditText companyKeyField;
    protected Button loginButton;
    protected TextView versionText;
    protected Button extraButton;
    /**
     * While false, submitLogin returns at once. It is cleared by refreshEnabledState when the
     * retry flag is off and set again by enableControls.
     */
    private boolean fieldsEnabled = true;
    protected Drawable errorIcon;
    private boolean showPassword = false;
    /**
     * Never reset in this class. Only the 3rd and 10th taps act; later taps do nothing.
     */
    private int tapCount = 0;
    /**
     * Time of the last submit that passed validation. It starts at 0, so the first submit is never
     * throttled.
     */
    private final AtomicLong lastSubmitTime = new AtomicLong(0);


    public static Fragment createInstance() {
        // Callers receive the LoginFragment2 subclass, typed as a plain Fragment.
        LoginFragment f = new LoginFragment2();
        return f;
    }

    @SuppressLint("SetTextI18n")
    protected void setupViews() {
        float dens = getResources().getDisplayMetrics().density;
        int altdens = getResources().getDisplayMetrics().densityDpi;
        int hignw = getResources().getDisplayMetrics().heightPixels;
        int widw = getResources().getDisplayMetrics().widthPixels;
        int fromres = getResources().getInteger(R.integer.dimens_check);
        // Screen metrics are logged at verbose level only; nothing else reads them.
        String ext = "D:" + dens + " Ddpi:" + (altdens) + "\nxml:" + fromres + " H:" + hignw + " W:" + widw;
        Log.v(TAG, "Screen size for QA:" + ext);
        showVersion();
        loadCompanyKey();

        final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitLogin();
                return true;
            }
            return false;
        };

        // With the browser disabled, the panel is hidden and the return also skips wiring the
        // editor listeners and the password toggle state.
        if (AppPreferences.getInstance().isDisablingWebBrowser()) {
            panel.setVisibility(View.GONE);
            return;
        }

        // A TextView holds one editor-action listener, so the listeners set in onResume replace
        // these whenever onResume runs later.
        passwordField.setOnEditorActionListener(onEditorActionListener);
        companyKeyField.setOnEditorActionListener(onEditorActionListener);

        updatePasswordVisibility();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores only the toggle state; the field texts saved in onSaveInstanceState are not
            // read back here.
            showPassword = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOW_PASSWORD, false);
            updatePasswordVisibility();
        }
    }

    protected void onSubmitClicked() {
        submitLogin();
    }

    protected void togglePasswordVisibility() {
        showPassword = !showPassword;
        updatePasswordVisibility();
    }

    protected void onHeaderTapped() {
        countTap();
    }

    private void updatePasswordVisibility() {
        if (showPassword) {
            // A null transformation shows the password as plain text. The icon then offers to hide
            // it again.
            passwordField.setTransformationMethod(null);
            passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye_off_grey_24dp));
        } else {
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
            passwordToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye_on_grey_24dp));
        }
    }

    protected void openWebsite() {
        if(getActivity() == null) {
            return;
        }
        if (AppPreferences.getInstance().isDisablingWebBrowser()) {
            ToastHelper.showToastStub((Context) getActivity(), "Disabled by company setting");
            return;
        }
        try {
            // When there is no network nothing happens, and any failure to launch the browser is
            // swallowed.
            if (ClientUtils.isNetworkConnected(getActivity().getApplicationContext())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.company.example"));
                ActivityCompat.startActivity(getActivity(), i, null);
            }
        } catch (Exception e) {
        }
    }

    private void showVersion() {
        try {
            String version = "v"
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionText.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCompanyKey() {
        companyKey = AppPreferences.getInstance().getCompanyKey();
        // A stored key hides the field but still copies the key into it, so field and preference
        // agree.
        if (ClientUtils.isNotBlank(companyKey)) {
            companyKeyField.setVisibility(View.GONE);
            companyKeyField.setText(companyKey);
        } else {
            companyKeyField.setVisibility(View.VISIBLE);
            companyKeyField.setFocusable(true);
            // The keyboard's action on the password field moves to the visible company key field
            // instead of finishing.
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    private void countTap() {
        tapCount++;
        if (tapCount == 3) {
            // The third header tap reveals a hidden company key field, filled from preferences and
            // animated from height 0 up to the password field's measured height.
            if (companyKeyField.getVisibility() == View.GONE) {
                companyKey = AppPreferences.getInstance().getCompanyKey();
                companyKeyField.setText(companyKey);
                companyKeyField.setVisibility(View.VISIBLE);
                companyKeyField.setFocusable(true);
                passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                ViewAnimationHelper.animateHeight(companyKeyField, 0, passwordField.getMeasuredHeight(), false);
            }
        } else if (tapCount == 10) {
            EventBus.send("SHOW_LOG_RECORDER", "SHOW_LOG_RECORDER_ACTION", 4);
        }
    }

    private void submitLogin() {
        if (!fieldsEnabled) {
            Log.d(TAG, "submitLogin: submit requested, but there are disabled controls");
            return;
        }
        // When the retry flag is off, this locks the inputs until onResultCode or a validation
        // failure calls enableControls.
        refreshEnabledState();
        FragmentHostActivity.hideKeyboard(getActivity());
        if (!validateFields()) {
            Log.d(TAG, "submitLogin: submit requested, but the fields were invalid");
            enableControls();
            return;
        }

        // For example, if the last submit was at 10,000 ms and now is 10,600, then 10,000 > 9,600
        // and this submit is dropped. The stored time still becomes 10,600, so the one-second
        // window restarts.
        long now = System.currentTimeMillis();
        long last = lastSubmitTime.getAndSet(now);

        if (last > now - 1000) {
            Log.w(getClass().getName(), "Workaround the Garmin password double submit problem");
            return;
        }

        Log.d(TAG, "checking driver in remote database");

        String companyKeyStr = companyKeyField.getText().toString();
        String driverName = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // When the field is hidden, the stored preference is used rather than the field text.
        if (companyKeyField.getVisibility() == View.GONE) {
            companyKeyStr = AppPreferences.getInstance().getCompanyKey();
        }

        new DeleteSfRequestsTask().startDelete("androidlogin");

        startSession(driverName, password, companyKeyStr);
    }

    private void startSession(String driverName, String password, String companyKeyStr) {
        // Clears the driver list and both stored driver ids before the new session exists.
        DriverSession2.resetDriverCallbacks();
        AppPreferences.getInstance().clearDriversList();
        AppPreferences.getInstance().setLongPref("SHARED_PREF_DRIVING_DRIVER_ID", null);
        AppPreferences.getInstance().setLongPref("SHARED_PREF_PRESENTED_DRIVER_ID", null);
        DriverSession session = new DriverSession();
        LoginController loginController = session.getLoginController();
        if (loginController != null) {
            loginController.setModel(new Credentials(driverName, password, companyKeyStr));
        }
        // The session is made current before SETUP_LOGIN is sent, so handlers of that event see
        // it.
        DriverSessionHolder.setCurrentSession(session);

        EventBus.send("SETUP_LOGIN");
    }

    @Override
    public void onResume() {
        super.onResume();

        passwordField.setOnEditorActionListener(this::onPasswordDone);

        companyKeyField.setOnEditorActionListener(this::onUsernameDone);
    }

    private boolean onPasswordDone(TextView v, int actionId, KeyEvent key) {
        // Either an Enter key event or the Done IME action triggers a click on the login button,
        // which goes through its own click handling.
        if (((key != null) && (key.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            return loginButton.performClick();
        }
        return false;
    }

    private boolean onUsernameDone(TextView v, int actionId, KeyEvent key) {
        if (((key != null) && (key.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            return loginButton.performClick();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The password is written into the saved-state bundle as plain text.
        outState.putString(KEY_USERNAME, usernameField.getText().toString());
        outState.putString(KEY_PASSWORD, passwordField.getText().toString());
        outState.putString(KEY_COMPANY_KEY, companyKeyField.getText().toString());
        outState.putBoolean(SAVED_INSTANCE_SHOW_PASSWORD, showPassword);
    }

    private boolean validateFields() {
        // setError with an icon needs the drawable's bounds set, so they are set to its intrinsic
        // size here.
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
        boolean isValid = true;

        // All three checks run, even after one fails, so every empty field shows its error at
        // once.
        if (ClientUtils.isEmpty(usernameField)) {
            usernameField.setError(getString(R.string.field_is_empty), errorIcon);
            isValid = false;
        } else {
            usernameField.setError(null, null);
        }

        if (ClientUtils.isEmpty(passwordField)) {
            passwordField.setError(getString(R.string.field_is_empty), errorIcon);
            isValid = false;
        } else {
            passwordField.setError(null, null);
        }

        // The company key is required only while its field is visible; a hidden field always has
        // its error cleared.
        if (ClientUtils.isEmpty(companyKeyField) && companyKeyField.getVisibility() == View.VISIBLE) {
            companyKeyField.setError(getString(R.string.field_is_empty), errorIcon);
            isValid = false;
        } else {
            companyKeyField.setError(null, null);
        }

        return isValid;
    }

    public static final String SAVED_INSTANCE_SHOW_PASSWORD = "SAVED_INSTANCE_SHOW_PASSWORD";

    /**
     * Code 0 clears the form and codes 1 and 2 change nothing. Code 3 unlocks the inputs and
     * resubmits when login retry is enabled. Other codes are ignored.
     */
    protected void onResultCode(int resultCode) {
        LogSupport.getLogger(LogSupport.Instance.LOGIN).log("Fragment got " + resultCode);
        switch (resultCode) {
            case 0:
                clearFields();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                enableControls();
                if (FeatureFlags.isLoginRetryEnabled()) {
                    submitLogin();
                }
                break;
        }
    }

    private void enableControls() {
        fieldsEnabled = true;
        applyEnabledState();
    }

    private void refreshEnabledState() {
        fieldsEnabled = FeatureFlags.isLoginRetryEnabled();
        applyEnabledState();
    }

    /**
     * Only the button and the username and password fields are toggled; the company key field is
     * left as it is.
     */
    private void applyEnabledState() {
        if (loginButton != null) {
            loginButton.setEnabled(fieldsEnabled);
        }
        if (usernameField != null) {
            usernameField.setEnabled(fieldsEnabled);
        }
        if (passwordField != null) {
            passwordField.setEnabled(fieldsEnabled);
        }
    }

    public void clearFields() {
        // Reloads the company key, which may hide the field again, then unlocks and empties the
        // username and password fields.
        loadCompanyKey();
        enableControls();

        if (usernameField != null) {
            usernameField.setEnabled(true);
            usernameField.setText("");
        }

        if (passwordField != null) {
            passwordField.setEnabled(true);
            passwordField.setText("");
        }
    }
}
