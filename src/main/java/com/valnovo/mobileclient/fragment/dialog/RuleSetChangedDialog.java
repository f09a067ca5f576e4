/*
 * Shows a non-cancelable notice that a driver's rule set was changed, naming the driver, the new
 * rule set and the rule set of the driver's last log. The rule set and driver arrive as serialized
 * arguments and are saved under the same keys. The result carries the rule set's server id and the
 * driver, and a cancel result also carries the driver.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.HosLogEngine;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.session.DriverSessionHolder;
import com.valnovo.mobileclient.utils.ClientUtils;

public class RuleSetChangedDialog extends BaseDialog {

    private static final String logTag = "com.valnovo.mobileclient.fragment.dialog.ae";
    private RuleSet ruleSet;
    private Driver driver;
    private TextView contentTextView;

    public RuleSetChangedDialog() {
        contentLayoutId = R.layout.dialog_fragment_rule_set_changed_remotely;
        titleResId = R.string.dialog_rule_set_changed_title;
        cancelable = false;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_RULE_SET_CHANGED_BY_MANAGER;
    }

    @Override
    public void readArguments(Bundle arguments) {
        super.readArguments(arguments);

        if (arguments != null) {
            ruleSet = (RuleSet) arguments.getSerializable("RULE_SET_ID_ARG");
            driver = (Driver) arguments.getSerializable("DRIVER_ARG");
        }

        // setupContent needs both values to format its text, so the dialog dismisses itself when
        // either is missing.
        if (ruleSet == null || driver == null) {
            Log.e(logTag, "onReadFromInstanceState: rule set or driverId is null - dismissing dialog");
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("RULE_SET_ID_ARG", ruleSet);
        outState.putSerializable("DRIVER_ARG", driver);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected Bundle buildResult() {
        Bundle result = new Bundle();
        // The arguments hold the RuleSet object under this key, but the result holds its integer
        // server id instead.
        result.putInt("RULE_SET_ID_ARG", ruleSet.getRulesetServerId());
        result.putSerializable("DRIVER_ARG", driver);
        return result;
    }

    @Override
    protected Bundle getCancelResult() {
        Bundle result = super.getCancelResult();
        result.putSerializable("DRIVER_ARG", driver);
        return result;
    }

    @Override
    public void bindViews(View parentView) {
        super.bindViews(parentView);
        contentTextView = (TextView) parentView.findViewById(R.id.dialog_rule_set_changed_content);
    }

    @Override
    public void setupContent() {
        super.setupContent();

        // The third format argument is the rule set name from the driver's last log, or the
        // not-accessible text.
        String content = getString(R.string.dialog_rule_set_changed_content, driver.getFullName(), ruleSet.getName(), createTitleView());
        contentTextView.setText(content);
    }

    /**
     * Gets the rule set name from the last log in the driver's HOS engine. It returns the
     * not-accessible text when the engine, the log, its rule set or a non-blank name is missing.
     * Only a missing engine also dismisses the dialog.
     */
    private String createTitleView() {
        HosLogEngine<ELEventFinal, Driver> driverEngine = DriverSessionHolder.INSTANCE.getELEngine(driver.getId());
        if (driverEngine == null) {
            Log.e(logTag, "getLastLogRulesetName - there is no engine");
            dismiss();
            return getString(R.string.not_accessible);
        }
        ELEventFinal lastLog = driverEngine.getLastLog();
        if (lastLog == null) {
            Log.e(logTag, "getLastLogRulesetName - there is no last log");
            return getString(R.string.not_accessible);
        }
        RuleSet lastLogRuleSet = lastLog.getRuleset();
        if (lastLogRuleSet == null) {
            Log.e(logTag, "getLastLogRulesetName - there is no ruleset in last log");
            return getString(R.string.not_accessible);
        }
        if (ClientUtils.isBlank(lastLogRuleSet.getName())) {
            Log.e(logTag, "getLastLogRulesetName - there is no name in ruleset in last log");
            return getString(R.string.not_accessible);
        }

        return lastLogRuleSet.getName();
    }
}
