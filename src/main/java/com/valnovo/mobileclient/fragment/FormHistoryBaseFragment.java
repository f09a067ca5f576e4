package com.valnovo.mobileclient.fragment;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.adapter.InspectionItemAdapter;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.valnovo.mobileclient.view.EmptyView;
import com.valnovo.mobileclient.view.ViewAnimationHelper;

/**
 * Fragment that shows a historic filled form report
 */

public class FormHistoryBaseFragment extends BaseFragment
{
    ViewGroup parentView;
    RecyclerView recyclerView;
    protected EmptyView emptyView;
    protected View progressView;

    /**
     * The adapter for the Inspection Items
     */
    private InspectionItemAdapter adapter;

    /**
     * Header view showing the report's name, date and form type
     */
    DvirFormHeader headerView;

    /**
     * The report that is going to be show in the header, if there is any
     */
    private FormReportFilled report;
    /**
     * The ID of the historic form
     */
    long formHistoryId;

    /**
     * Creates a retained instance of this fragment.
     *
     * @return The new fragment
     */
    public static Fragment refreshAdapter() {
        Fragment fragment = new FormHistoryListFragment();
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        headerView = null;
    }

    /**
     * Sets up the adapter and the header, then loads or binds the report
     */
    protected void setupPullToRefresh()
    {
        // Setting up adapter and layout managers.
        adapter = new InspectionItemAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyView.setIcon(R.drawable.emptyview_forms_history);

        headerView = new DvirFormHeader(getActivity());
        // The header placement depends on isGarmin: a header view in that case, otherwise a footer
        // attached to parentView.
        if (FieldWarriorApplication.isGarmin()) {
            adapter.setHeaderView(headerView);
        } else {
            adapter.setFooterView(parentView, headerView, recyclerView);
        }

        if (report == null) {
            loadReport();
        } else {
            bindReport();
        }
    }

    /**
     * Loads the report from the historic forms
     */
    private void loadReport()
    {
        // Uses formHistoryId as set from the arguments. The result may be null, and bindReport
        // then shows the empty view.
        report = FormReportFilled.getHistoricForm(this.formHistoryId);
        bindReport();
    }

    /**
     * Binds the report to the header and the list; shows the empty view when there is no report
     */
    private void bindReport()
    {
        // Either view may already be gone after onDestroyView, so each part checks its own
        // reference.
        if (report != null && headerView != null) {
            headerView.setTitleName(report.getName());
            headerView.setHeaderDate(report.getTimestamp());

            FormType formType = FormType.fromPosition(report.getRequestedType());
            headerView.setFormName(getString(formType.getDescriptionResourceId()));
        }

        // Present it on screen.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            if (report == null) {
                emptyView.show();
            } else {
                ((InspectionItemAdapter) recyclerView.getAdapter()).setItems(report.getItemList());
                emptyView.hideAnimated();
            }
        }
    }

    public void clearAndNotifyEnd(ViewAnimationHelper.EndCallback endCallback)
    {
        // With animations off, the callback fires immediately and nothing is cleared.
        if (!ViewAnimationHelper.animationsEnabled) {
            if (endCallback != null) {
                endCallback.onEnd();
            }
            return;
        }

        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.setItems(new java.util.ArrayList<>());
            Handler handler = new Handler();
            // The 700 ms delay outlasts the 300 ms header slide, so the callback follows both the
            // clearing and the animation.
            handler.postDelayed(() -> invokeEndDelayed(endCallback), 700);

            // Animate the upwards slide of the header
            ViewAnimationHelper.slideOutVertical(headerView,0, "UP", 300);
        } else {
            // With no items, the callback fires when the header slide ends.
            ViewAnimationHelper.slideOutVertical(headerView, 0, "UP", 300,
                    () -> invokeEnd(endCallback));
        }
    }

    /**
     * Invokes the end callback, if any
     * @param endCallback
     */
    private static void invokeEndDelayed(ViewAnimationHelper.EndCallback endCallback)
    {
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

    private static void invokeEnd(ViewAnimationHelper.EndCallback endCallback)
    {
        if (endCallback != null) {
            endCallback.onEnd();
        }
    }

}
