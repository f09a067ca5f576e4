/*
 * Asks the driver to pick a Canadian rule set when crossing the border, then opens the forced duty
 * status change dialog for it. setupContent loads the eligible rule sets from the database, sorts
 * them by name and fills a radio group with the names. Checking a name stores it as the selection
 * and revalidates, and validation only requires a non-blank selection. buildResult maps the
 * selected name back to its rule set and passes that rule set's server id, the legacy driver and
 * the RULESET_CHANGE source to the next dialog.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.logs.CanadianEventFinder;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardRadioButtons;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This dialog provides the possibility to choose one of the available Canadian rule sets
 * when the driver crosses the border.
 */
public final class CrossingBorderDialog extends BaseDialog {

    /**
     * Names of ruleSets in the same sorted order; rebuilt on each loadRuleSets call.
     */
    private List<String> ruleSetNames;
    private List<RuleSet> ruleSets;

    private StandardRadioButtons ruleSetRadioButtons;
    /**
     * Chosen rule set name; null until the driver checks one.
     */
    private String selectedRuleSetName;

    /**
     * Creates new Crossing Border Dialog.
     */
    public CrossingBorderDialog() {
        titleResId = R.string.dialog_crossing_border_title;
        messageResId = R.string.dialog_crossing_border_content;
        contentLayoutId = R.layout.dialog_crossing_border;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_CROSSING_BORDER;
    }

    @Override
    protected Bundle buildResult() {
        for (RuleSet ruleSet : ruleSets) {
            // The first rule set whose name equals the selection is used, and no dialog opens when
            // nothing matches; null is returned in both cases.
            if (ruleSet.getName().equals(selectedRuleSetName)) {
                DialogManager.showDialog(getActivity(), DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT,
                        "FORCE_SOURCE_ARG", DialogForceDutyStatusChange.ForceSource.RULESET_CHANGE, "DRIVER_ARG",
                        DriverSession2.getLegacyDriver(), "RULE_SET_ID_ARG", ruleSet.getRulesetServerId());
                break;
            }
        }
        return null;
    }

    @Override
    protected boolean isInputValid() {
        if (!okRequested) {
            return false;
        }
        boolean valid = true;

        if (ClientUtils.isNotBlank(selectedRuleSetName)) {
            ruleSetRadioButtons.clearError();
        } else {
            ruleSetRadioButtons.setError(R.string.field_is_empty);
            valid = false;
        }
        return valid;
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);
        ruleSetRadioButtons = (StandardRadioButtons) view.findViewById(R.id.dialog_crossing_border_radio_buttons);
    }

    @Override
    public void setupContent() {
        loadRuleSets();
        // The radio group is shown only when at least one eligible name exists.
        if (ClientUtils.isNotEmpty(ruleSetNames)) {
            ruleSetRadioButtons.setVisibility(View.VISIBLE);
            ruleSetRadioButtons.buildGroupFromList(ruleSetNames);

            if (ClientUtils.isNotBlank(selectedRuleSetName)) {
                // An existing selection is shown as the group's description.
                ruleSetRadioButtons.setDescriptionOnUiThread(selectedRuleSetName);
            }

            ruleSetRadioButtons.setOnCheckedChangeListener((index, option) -> onRuleSetChecked(index, option));
        } else {
            ruleSetRadioButtons.setVisibility(View.GONE);
            // When the radio group is hidden, the first name, if any, becomes the selection without asking.
            selectedRuleSetName = ruleSetNames.isEmpty() ? null : ruleSetNames.get(0);
        }
    }

    private void onRuleSetChecked(int index, Option option) {
        selectedRuleSetName = option.getValue();
        isInputValid();
    }

    private void loadRuleSets() {
        List<RuleSet> allRuleSets = Select.from(RuleSet.class).list();
        final CanadianEventFinder finder = new CanadianEventFinder(allRuleSets);
        ruleSets = new ItemFilter() {
            @Override
            public boolean shouldRetain(Object object) {
                return isEligible((RuleSet) object);
            }

            public boolean isEligible(RuleSet item) {
                // A rule set is kept only if it is not exempt, is its own south rule set (compared
                // by identity), is Canadian and the finder marks it applicable.
                return !item.isExempt() && item.getSouthRuleset() == item && item.isCanadian()
                        && finder.isApplicableRuleSet(item);
            }
        }.getFiltered(allRuleSets);

        // Sorting uses String.compareTo, which is case-sensitive, so Zeta sorts before alpha.
        Collections.sort(ruleSets, (rs1, rs2) -> compareByName(rs1, rs2));

        ruleSetNames = new ArrayList<String>();
        for (RuleSet ruleSet : ruleSets) {
            ruleSetNames.add(ruleSet.getName());
        }
    }

    private static int compareByName(RuleSet rs1, RuleSet rs2) {
        return rs1.getName().compareTo(rs2.getName());
    }
}
