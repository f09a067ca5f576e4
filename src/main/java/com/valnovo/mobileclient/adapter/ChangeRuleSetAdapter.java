/*
 * Lists rule sets under a change-rule-set header and shows the current driver's rule set in bold.
 * The selected server id is read once in the constructor from the driver session, so a later
 * rule-set change shows only in a newly built adapter.
 */
package com.valnovo.mobileclient.adapter;

import android.content.Context;
import android.text.Html;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.session.DriverSession2;

public class ChangeRuleSetAdapter extends DateSectionAdapter<RuleSet> {

    /**
     * -1 stands for no current driver, no rule set, or a rule set without a server id.
     */
    private int selectedRuleSetId;

    public ChangeRuleSetAdapter(Context context) {
        super(false, context.getString(R.string.change_rule_set));
        loadCurrentRuleSet();
    }

    private void loadCurrentRuleSet() {
        Driver driver = DriverSession2.getCurrentDriver();
        if (driver == null) {
            selectedRuleSetId = -1;
            return;
        }

        RuleSet ruleSet = driver.getRuleSet();
        if (ruleSet == null) {
            selectedRuleSetId = -1;
            return;
        }

        selectedRuleSetId = ruleSet.getRulesetServerId() != null ? ruleSet.getRulesetServerId() : -1;
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, RuleSet item) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Integer.equals compares with the autoboxed selected id, so an item with a null
            // server id is never bold.
            if (item.getRulesetServerId() != null && item.getRulesetServerId().equals(selectedRuleSetId)) {
                itemHolder.titleView.setText(Html.fromHtml("<b>" + item.getName() + "</b>"));
            } else {
                itemHolder.titleView.setText(item.getName());
            }
        }
    }
}
