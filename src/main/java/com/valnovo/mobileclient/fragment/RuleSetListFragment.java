/*
 * Lists the rule sets the current driver can switch to; clicking one opens the forced duty status
 * change dialog for that rule set. getEmptyView loads every stored RuleSet and keeps those that
 * pass the exemption and validity checks. setupPullToRefresh, called by the subclass once the view
 * is bound, installs the adapter and either starts a load or rebinds the held items.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnovo.mobileclient.adapter.ChangeRuleSetAdapter;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.fragment.dialog.DialogForceDutyStatusChange;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.logs.CanadianEventFinder;
import com.valnovo.mobileclient.collections.ItemFilter;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.session.DriverSession2;
import com.orm.query.Select;

import java.util.List;

public class RuleSetListFragment extends BaseListFragment<RuleSet> implements DateSectionAdapter.ClickListener<RuleSet> {

	RecyclerView recyclerView;

	/**
	 * Factory that returns the view-binding RuleSetRecyclerFragment subclass, retained across
	 * configuration changes.
	 */
	public static Fragment refreshAdapter() {
		RuleSetRecyclerFragment fragm = new RuleSetRecyclerFragment();

		fragm.setRetainInstance(true);
		return fragm;
	}


	void setupPullToRefresh() {
		// Nothing is built while the fragment is detached.
		if (getActivity() == null) return;

		ChangeRuleSetAdapter adapter = new ChangeRuleSetAdapter(getActivity());
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);

		adapter.setItemClickListener(this);
		// Loads when nothing is held yet; otherwise rebinds the retained items to the new adapter.
		if (ClientUtils.isEmpty(items)) {
			startLoad();
		} else {
			onPullRefresh();
		}

	}



	@Override
	protected List<RuleSet> getEmptyView() {
		List<RuleSet> allRulesets = Select.from(RuleSet.class).list();
		CanadianEventFinder canadianEventFinder = new CanadianEventFinder(allRulesets);

		// The time is taken once, so every rule set is judged against the same instant.
		long currentTime = System.currentTimeMillis();
		final Driver currentDriver = DriverSession2.getCurrentDriver();
		ItemFilter<RuleSet> filter = new ItemFilter<RuleSet>() {
			@Override
			public boolean shouldRetain(RuleSet ruleset) {
				return isVisible(ruleset);
			}

			private boolean isVisible(RuleSet ruleset) {
				// Exempt rule sets are hidden unless a driver is present and is allowed manual
				// exempt.
				if (ruleset.isExempt() && (currentDriver == null || !currentDriver.isAllowManualExempt())) {
					return false;
				}
				return isApplicableRuleSet(canadianEventFinder, ruleset, currentTime);
			}
		};
		return filter.getFiltered(allRulesets);
	}

	private static boolean isApplicableRuleSet(CanadianEventFinder canadianEventFinder, RuleSet ruleSet, long currentTime) {
		// Visible when the finder accepts it and now is after the previous version change and not
		// past the next one, where 0 means no end. For example, from = 100 and to = 0 with now =
		// 200 is shown, while to = 150 is hidden.
		return canadianEventFinder.isApplicableRuleSet(ruleSet) &&
				(ruleSet.timeOfChangeFromPreviousVersion < currentTime) &&
				(ruleSet.timeOfChangeToNextVersion >= currentTime || ruleSet.timeOfChangeToNextVersion == 0);
	}

	@Override
	public void onItemClick(View view, RuleSet ruleSet) {
		// The dialog receives the force source, the current driver and the chosen rule set's
		// server id.
		Bundle args = new Bundle();
		args.putSerializable("FORCE_SOURCE_ARG", DialogForceDutyStatusChange.ForceSource.RULESET_CHANGE);
		args.putSerializable("DRIVER_ARG", DriverSession2.getCurrentDriver());
		args.putInt("RULE_SET_ID_ARG", ruleSet.getRulesetServerId());
		DialogManager.showDialog(view.getContext(), DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT, args);
	}
}
