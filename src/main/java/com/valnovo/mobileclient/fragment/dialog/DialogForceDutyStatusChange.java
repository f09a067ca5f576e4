/*
 * Non-cancelable dialog that makes the driver pick a duty status, plus optional customer and ELD
 * subtypes, and then starts a manual ChangeDutyStatusTask carrying a rule set id. readArguments
 * fills forceSource, driver, ruleSetId and any preselected status; bindViews and setupContent
 * build the radio groups; selection callbacks keep selectedStatus, dutyType, customerSubStatusId
 * and hosId in step; buildResult or getCancelResult then act on them. Depending on forceSource,
 * the OK path may also store and send a rule set change and open the HOS screen.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.brisazo.hosengine.HosLogEngine;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.domain.HosSubtype;
import com.valnovo.mobileclient.domain.RuleSet;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.model.form.Option;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.task.ChangeDutyStatusTask;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.StandardRadioButtons;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class DialogForceDutyStatusChange extends BaseDialog
{
	private static final String TAG = DialogForceDutyStatusChange.class.getCanonicalName();
	/**
	 * Each source carries three string resource ids: the toast shown on cancel, the explanation
	 * text, and the label of a leading keep-current-status option; 0 means there is no such
	 * resource, and setupContent adds the option only when its id is above 0.
	 */
	public enum ForceSource {
		EXEMPT_CHANGE(0, R.string.exempt_change_explanation, R.string.stay_in_current_status),
		RULESET_CHANGE(R.string.ruleset_not_changed, R.string.ruleset_change_explanation, R.string.stay_in_current_status),
		LOGIN_WITH_CMV(R.string.status_not_changed, R.string.login_cmv_explanation, R.string.dialog_fragment_on_set_duty_status_manually_negative_button),
		FORCE_CLEAN_YARD_MOVES(0, R.string.force_clean_yard_moves_explanation, 0);
		public int getDontChangeOptionDescription()
		{
			return dontChangeOptionDescription;
		}
		public int getExplanationStringRes()
		{
			return explanationStringRes;
		}
		public int getStringRes()
		{
			return stringRes;
		}

		ForceSource(int stringRes, int explanationStringRes, int dontChangeOptionDescription)
		{
			this.stringRes = stringRes;
			this.explanationStringRes = explanationStringRes;
			this.dontChangeOptionDescription = dontChangeOptionDescription;
		}

		private int stringRes;
		private int explanationStringRes;
		private int dontChangeOptionDescription;
	}

	/**
	 * Empty means no new status was picked, or the keep-current option was; it can also arrive
	 * from arguments.
	 */
	public String selectedStatus = "";
	/**
	 * Stays null while no status is chosen, which makes smoothScrollToOffset replay the last
	 * logged event instead.
	 */
	public DutyType dutyType = null;
	public int ruleSetId = -1;
	public Driver driver;
	public ForceSource forceSource;
	public StandardRadioButtons dutyStatusButtons;
	public View eldSeparator;
	public View customerSeparator;
	public StandardRadioButtons eldSubStatusButtons;
	public StandardRadioButtons customerSubStatusButtons;
	public TextView explanationText;
	/**
	 * Subtype ids chosen in the customer and ELD groups; 0 stands for the default entry at index
	 * 0.
	 */
	public int customerSubStatusId;
	public int hosId;
	/**
	 * True when index 0 of dutyStatusButtons is the keep-current option, which changes how
	 * onDutyStatusSelected reads the checked index.
	 */
	public boolean hasNoChangeOption = false;
	List<HosSubtype> eldSubtypes;
	List<HosSubtype> clientSubtypes;

	public DialogForceDutyStatusChange()
	{
		super();
		contentLayoutId = R.layout.dialog_fragment_force_duty_status_change;
		titleResId = R.string.change_duty_status;
		cancelable = false;
	}

	@Override
	public DialogType getDialogType()
	{
		return DialogType.DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT;
	}

	@Override
	protected Bundle buildResult()
	{
		// LOGIN_WITH_CMV acts only when a status was picked, while FORCE_CLEAN_YARD_MOVES always
		// starts the task, falling back to the last event or OFF_DUTY when dutyType is null.
		if(forceSource == ForceSource.RULESET_CHANGE || forceSource == ForceSource.EXEMPT_CHANGE)
			buildDialog(getContext());

		if(forceSource == ForceSource.LOGIN_WITH_CMV && dutyType != null)
		{
			smoothScrollToOffset(ruleSetId);
			FragmentHostActivity.showFragment(FragmentHostActivity.findActivity(getContext()), FragmentType.HOS);
		}

		if(forceSource == ForceSource.FORCE_CLEAN_YARD_MOVES)
		{
			smoothScrollToOffset(ruleSetId);
		}

		// Runs for every source after the status work, so the login flow moves past its rule set
		// check once the dialog is confirmed; cancelling does the same in getCancelResult.
		LoginController loginController = DriverSession2.getLoginController(driver);
		if((loginController != null) && loginController.isCurrentStage(LoginController.Stage.CHECK_RULESET))
			loginController.markStageCompletedInContext(getActivity(),LoginController.Stage.CHECK_RULESET);
		return null;
	}

	@Override
	protected Bundle getCancelResult() {
		ToastHelper.showToastForContextRes(getContext(), forceSource.getStringRes());
		LoginController loginController = DriverSession2.getLoginController(driver);
		if((loginController != null) && loginController.isCurrentStage(LoginController.Stage.CHECK_RULESET))
			loginController.markStageCompletedInContext(getActivity(),LoginController.Stage.CHECK_RULESET);
		return super.getCancelResult();
	}
	public void buildDialog(Context context) {
		// An unknown id only logs. An exempt rule set opens the exempt-reason prompt and applies
		// the change only when the driver allows manual exemption; any other rule set is applied
		// directly.
		RuleSet ruleSet = RuleSet.getRuleSetFromDatabaseById(ruleSetId);
		if (ruleSet == null) {
			Log.e(TAG, "changeRuleSetActions: ruleset not found for id=" + ruleSetId);
			return;
		}
		if (ruleSet.isExempt()) {
			DialogManager.showDialog(context, DialogType.DIALOG_EXEMPT_RULESET_PROMPT,
					"REASON", this.driver.getExemptReason(), "NOT_CANCELABLE", true
			);
			if (driver != null && driver.isAllowManualExempt()) {
				postScrollToOffset(ruleSetId);
			}
		} else {
			postScrollToOffset(ruleSetId);
		}
	}
	/**
	 * Records the id on the driver and its local profile, starts the status task, sends the change
	 * to the server, then shows the HOS screen; with no driver it only logs.
	 */
	private void postScrollToOffset(int ruleSetId){
		if (driver != null) {
			driver.setAobrdrulesetId(ruleSetId);
			driver.updateLocalProfileRuleset();
			smoothScrollToOffset(ruleSetId);
			FleetServerRequests.changeRuleset(driver, ruleSetId);
			FragmentHostActivity.showFragment(FragmentHostActivity.findActivity(getContext()), FragmentType.HOS);
		} else {
			Log.e(TAG, "changeRuleSetActions: driver is null");
		}
	}

	@Override
	public void setupContent()
	{
		List<String> dutyTypeDescriptions = new LinkedList<>();

		// The keep-current option, when present, goes in first so it sits at index 0.
		if(forceSource.getDontChangeOptionDescription() > 0)
		{
			dutyTypeDescriptions.add(getString(forceSource.getDontChangeOptionDescription()));
			hasNoChangeOption = true;
		}

		for (DutyType dutyType : DutyType.values())
		{
			// DRIVING is left out while a driver switch is pending, and only types whose isPresent
			// is true are offered.
			if(dutyType == DutyType.DRIVING && DriverSession2.isDriverSwitchPending())
				continue;
			if(dutyType.isPresent())
				dutyTypeDescriptions.add(dutyType.getHumanName());
		}
		dutyStatusButtons.buildGroupFromList(dutyTypeDescriptions);
		dutyStatusButtons.setOnCheckedChangeListener((index, option) -> onDutyStatusSelected(index, option));

		// A status carried in from arguments is checked again in the rebuilt group.
		if(ClientUtils.isNotBlank(selectedStatus))
		{
			dutyStatusButtons.setDescriptionOnUiThread(selectedStatus);
			dutyStatusButtons.validate();
		} else
		{
			dutyStatusButtons.validate();
		}
		explanationText.setText(forceSource.getExplanationStringRes());
	}

	private void onDutyStatusSelected(int checkedId, Option buttonView)
	{
		Log.i(TAG, "onClick: " + checkedId);


		// With the keep-current option shown, index 0 clears the selection and index 1 is the
		// first offered duty type; without it, index 0 already maps to a real status description.
		if(checkedId <= 0 && hasNoChangeOption )
		{
			selectedStatus = "";
		}
		else
			selectedStatus = buttonView.getDescription();

		isInputValid();
		updateSubStatuses(dutyStatusButtons.getContext());
	}

	@Override
	protected boolean isInputValid()
	{
		// Reports invalid until OK has been requested, then defers to the duty status group's own
		// check.
		if(!okRequested)
			return false;
		return dutyStatusButtons.validate();
	}

	@Override
	public void readArguments(Bundle arguments)
	{
		super.readArguments(arguments);
		if(arguments == null)
			return;

		if(arguments.containsKey("FORCE_SOURCE_ARG"))
			forceSource = (ForceSource) arguments.getSerializable("FORCE_SOURCE_ARG");
		if(arguments.containsKey("DRIVER_ARG"))
			driver = (Driver) arguments.getSerializable("DRIVER_ARG");
		if(arguments.containsKey("RULE_SET_ID_ARG"))
			ruleSetId = arguments.getInt("RULE_SET_ID_ARG");
		if(arguments.containsKey("SELECTED_NEW_STATUS_ARG"))
			selectedStatus = arguments.getString("SELECTED_NEW_STATUS_ARG");

		if(forceSource == ForceSource.EXEMPT_CHANGE || forceSource == ForceSource.FORCE_CLEAN_YARD_MOVES)
		{
			negativeButtonResId = 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes under the same keys readArguments reads.
		if(forceSource != null)
			outState.putSerializable("FORCE_SOURCE_ARG", forceSource);
		if(driver != null)
			outState.putSerializable("DRIVER_ARG", driver);
		outState.putInt("RULE_SET_ID_ARG", ruleSetId);
		if(selectedStatus != null)
			outState.putString("SELECTED_NEW_STATUS_ARG", selectedStatus);

		super.onSaveInstanceState(outState);
	}

	private void updateSubStatuses(Context context)
	{
		// A blank status hides both subtype groups and clears dutyType, so the OK path uses no new
		// duty type.
		if(ClientUtils.isBlank(selectedStatus))
		{
			dutyType = null;
			eldSeparator.setVisibility(View.GONE);
			customerSeparator.setVisibility(View.GONE);
			eldSubStatusButtons.setVisibility(View.GONE);
			customerSubStatusButtons.setVisibility(View.GONE);
		}
		else
		{
			dutyType = DutyType.fromHumanName(selectedStatus);
			// Both subtype ids are reset before the groups are rebuilt, so a subtype from a
			// previous status is never carried over.
			customerSubStatusId = 0;
			hosId = 0;

			String defaultText = context.getString(R.string.default_text);
			clientSubtypes = driver.getHosSubTypesClient(dutyType);
			eldSubtypes = driver.getHosSubTypesELD(dutyType);

			// Each group lists the default text at index 0 followed by the subtypes, so list index
			// i is subtype i-1. Example: subtypes with ids 5 and 7 and a default subtype id of 7
			// give [default, 5, 7], defaultItemIndex 2 and customerSubStatusId 7.
			if(ClientUtils.isNotEmpty(clientSubtypes)) {
				customerSeparator.setVisibility(View.VISIBLE);
				customerSubStatusButtons.setVisibility(View.VISIBLE);

				List<String> stringList = new ArrayList<>();
				stringList.add(defaultText);
				int defaultItemIndex = 0;
				for(HosSubtype item : clientSubtypes) {
					stringList.add(item.getDescription());
					// The entry whose id matches the duty type's default subtype is marked and
					// preselected as the value; with no match the index stays 0 and the id is 0.
					if(item.getHosId() == dutyType.getDefaultSubtypeId()) {
						defaultItemIndex = stringList.size() - 1;
						customerSubStatusId = item.getHosId();
					}
				}

				customerSubStatusButtons.buildGroupFromList(stringList);
				customerSubStatusButtons.setBackgroundErrorOnUiThread(defaultItemIndex);
				customerSubStatusButtons.setOnCheckedChangeListener((index, option) -> {
					onCustomerSubStatusSelected(index, option);
				});
			} else {
				customerSeparator.setVisibility(View.GONE);
				customerSubStatusButtons.setVisibility(View.GONE);
			}

			if(ClientUtils.isNotEmpty(eldSubtypes))
			{
				eldSeparator.setVisibility(View.VISIBLE);
				eldSubStatusButtons.setVisibility(View.VISIBLE);
				List<String> stringList = new ArrayList<>();
				stringList.add(defaultText);
				int defaultItemIndex = 0;
				// Same layout and default matching as the customer group, writing into hosId.
				for(HosSubtype item : eldSubtypes) {
					stringList.add(item.getDescription());
					if(item.getHosId() == dutyType.getDefaultSubtypeId()) {
						defaultItemIndex = stringList.size() - 1;
						hosId = item.getHosId();
					}
				}

				eldSubStatusButtons.buildGroupFromList(stringList);
				eldSubStatusButtons.setBackgroundErrorOnUiThread(defaultItemIndex);
				eldSubStatusButtons.setOnCheckedChangeListener((index, option) -> {
					onEldSubStatusSelected(index, option);
				});
			} else
			{
				eldSeparator.setVisibility(View.GONE);
				eldSubStatusButtons.setVisibility(View.GONE);
			}
		}
	}

	private void onCustomerSubStatusSelected(int checkedId, Option option)
	{
		// Index 0 is the default text; any other index n maps to the subtype at n-1, so index 2
		// picks clientSubtypes.get(1).
		if(checkedId == 0) {
			customerSubStatusId = 0;
		} else {
			customerSubStatusId = clientSubtypes.get(checkedId - 1).getHosId();
		}
	}

	private void onEldSubStatusSelected(int checkedId, Option option)
	{
		if(checkedId == 0) {
			hosId = 0;
		} else {
			hosId = eldSubtypes.get(checkedId - 1).getHosId();
		}
	}

	@Override
	public void bindViews(View rootView)
	{
		super.bindViews(rootView);

		dutyStatusButtons = (StandardRadioButtons) rootView.findViewById(R.id.duty_status_radio_buttons);
		eldSeparator = rootView.findViewById(R.id.separator_eld);
		customerSeparator = rootView.findViewById(R.id.separator_customer);
		eldSubStatusButtons = (StandardRadioButtons) rootView.findViewById(R.id.select_eld_sub_status_view);
		customerSubStatusButtons = (StandardRadioButtons) rootView.findViewById(R.id.select_customer_sub_status_view);
		explanationText = (TextView) rootView.findViewById(R.id.explanation_string);
	}
	private void smoothScrollToOffset(int ruleSetId){
		if (dutyType != null) {
			// A chosen status is sent with both subtype ids and the rule set id.
			new ChangeDutyStatusTask().setManualChange(true)
					.setDriver(driver)
					.setDutyType(dutyType)
					.setSubtypeId(customerSubStatusId)
					.setSubtypeIdEld(hosId)
					.setRuleSetId(ruleSetId).start();
		}else {
			// With no status chosen, the last logged event is replayed with the new rule set; if
			// there is no engine or no event, OFF_DUTY is used.
			HosLogEngine<ELEventFinal, Driver> events = DriverSession2.getEngineEvents(driver);
			if (events != null) {
				ELEventFinal event = events.getLastLog();
				if (event != null) {
					new ChangeDutyStatusTask().setManualChange(true).fromEvent(event).setRuleSetId(ruleSetId).start();
					return;
				}
			}
			new ChangeDutyStatusTask().setManualChange(true).setDriver(driver).setDutyType(DutyType.OFF_DUTY).setRuleSetId(ruleSetId).start();
		}
	}
}
