/*
 * Shows the current driver's form history in a RecyclerView list loaded through AsyncListFragment,
 * and opens the tapped entry: drafts go back to the form editor, finished forms to a read-only
 * history view. setupPullToRefresh needs recyclerView and emptyView already set, and it attaches
 * an adapter that reports taps back to onItemClick.
 */
package com.valnovo.mobileclient.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.DateSectionAdapter;
import com.valnovo.mobileclient.adapter.FormHistoryAdapter2;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.view.EmptyView;

import java.util.List;

public class FormHistoryFragment extends AsyncListFragment<FormReportFilled> implements DateSectionAdapter.ClickListener<FormReportFilled> {

	protected RecyclerView recyclerView;
	protected EmptyView emptyView;

	/**
	 * setRetainInstance keeps the returned instance, with its fields, across activity recreation.
	 */
	public static Fragment newInstance() {
		Fragment fragment = new ReceiverListFragment();
		fragment.setRetainInstance(true);
		return fragment;
	}

	/**
	 * Returns without touching the views when detached, because the adapter and layout manager
	 * need the activity as context. Items already held from an earlier load trigger a pull refresh
	 * instead of a fresh load.
	 */
	protected void setupPullToRefresh() {
		if (getActivity() == null) {
			return;
		}
		final FormHistoryAdapter2 adapter = new FormHistoryAdapter2(getActivity());
		adapter.setItemClickListener(this);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		emptyView.setIcon(R.drawable.emptyview_forms_history);

		if (ClientUtils.isEmpty(items)) {
			startLoad();
		} else {
			onPullRefresh();
		}
	}

	public void refresh() {
		startLoad();
	}

	/**
	 * Loads the historic forms for the driver id currently held by DriverSession2.
	 */
	@Override
	protected List<FormReportFilled> getEmptyView() {
		return FormReportFilled.getHistoricForms(DriverSession2.getCurrentDriverId());
	}

	@Override
	public void onItemClick(View view, FormReportFilled item) {
		// Drafts reopen in the form editor with their stop, draft id and requested form type;
		// every other entry opens by id in the history view.
		if (item.isDraft()) {
			Bundle arguments = new Bundle();
			arguments.putInt("STOP_ID", item.getStopId());
			arguments.putSerializable("FORM_DRAFT_ID", item.getId());
			arguments.putSerializable("REQUEST_FORM_TYPE_POSITION", FormType.fromPosition(item.getRequestedType()));
			FragmentHostActivity.showFragment(getActivity(), FragmentType.FORM_VIEW, arguments);
		} else {
			Bundle arguments = new Bundle();
			arguments.putLong("FORM_HISTORY_ID", item.getId());
			FragmentHostActivity.showFragment(getActivity(), FragmentType.FORM_HISTORY_VIEW, arguments);
		}
	}
}
