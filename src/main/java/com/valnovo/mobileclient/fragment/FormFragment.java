/*
 * Shows a form's items in a RecyclerView, loads them in the background, saves a draft when the
 * screen pauses unsubmitted, and submits after validation. refreshAdapter installs a fresh
 * FormAdapter and either starts LoadFormItemsTask or goes straight to refreshList. onItemsLoaded
 * stores the items and calls refreshList, which adds the header and footer, links conditional
 * items and hands the list to the adapter. A footer click validates and starts SubmitFormTask,
 * whose result is sent to the server, marks the form submitted, navigates back and advances any
 * pending login or exit stage. loadTask and submitTask double as busy flags, and submitted and
 * exitConfirmed decide draft saving and the leave-confirmation snackbar.
 */
package com.valnovo.mobileclient.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.FragmentHostActivity;
import com.valnovo.mobileclient.adapter.FormAdapter;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.controllers.LoginController;
import com.valnovo.mobileclient.domain.dispatch.Route;
import com.valnovo.mobileclient.domain.dispatch.StopEvent;
import com.valnovo.mobileclient.domain.form.FormItemFilled;
import com.valnovo.mobileclient.domain.form.FormReportFilled;
import com.valnovo.mobileclient.domain.form.FormTemplate;
import com.valnovo.mobileclient.fragment.dialog.DialogInfoType;
import com.valnovo.mobileclient.model.form.FormType;
import com.valnovo.mobileclient.service.FleetServerRequests;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.PhotoUtils;
import com.valnovo.mobileclient.view.DvirFormHeader;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class FormFragment extends BaseFragment {
    private static final String LOG_TAG = "com.valnovo.mobileclient.fragment.af";
    protected View progressView;
    RecyclerView recyclerView;
    ViewGroup container;
    FormTemplate form;
    private LoadFormItemsTask loadTask;
    private List<FormItemFilled> items;
    /**
     * A zero draftId, stopId or routeId means the value is absent; the subclass fills these fields
     * from the launch arguments.
     */
    long draftId;
    int stopId;
    int routeId;
    boolean oneOnList;
    FormType formType;
    private DvirFormHeader headerView;
    /**
     * Set only after a successful submit; it stops onPause from saving a draft and stops
     * isRefreshEnabled from asking for confirmation.
     */
    private boolean submitted = false;
    private boolean exitConfirmed = false;
    /**
     * Passed as the last argument to saveFilledForm when saving drafts: 2 by default, 1 after the
     * user confirms leaving; submits pass 0.
     */
    private int submitMode = 2;
    private SubmitFormTask submitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps items and running tasks across configuration changes; the
        // views are rebound through the subclass.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        // Cancelling and clearing loadTask lets the next refreshAdapter start a fresh load; items
        // stays null, so no draft is saved for a form that never loaded.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (!submitted && items != null) {
            saveDraft();
        }
        super.onPause();
    }

    void refreshAdapter() {
        // A new adapter is installed on every call and recyclerView must already be bound. Loaded
        // items are rebound at once; otherwise a load starts.
        FormAdapter adp = new FormAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adp);
        recyclerView.setItemViewCacheSize(5);

        if (items == null) {
            // A non-null loadTask means a load is already running; its onItemsLoaded will call
            // refreshList, so this call only logs.
            if (loadTask == null) {
                Thread thread = Thread.currentThread();
                Log.i(LOG_TAG, "Async requested [" + thread.getName() + "] (refresh)");
                loadTask = new LoadFormItemsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.i(LOG_TAG, "Async ignored [" + Thread.currentThread().getName() + "] (refresh)");
            }
        } else {
            refreshList();
        }
    }

    private void bindHeaderView(FormAdapter adp) {
        headerView = new DvirFormHeader(getActivity());

        // On Garmin devices the header goes in as the adapter's footer view; elsewhere it is
        // attached above the list inside the container.
        if (FieldWarriorApplication.isGarmin()) {
            adp.setFooterView(headerView);
        } else {
            adp.attachHeader(container, headerView, recyclerView);
        }

        // The type string holds positions separated by '#', e.g. "3#5" splits to "3" and "5", each
        // mapped through FormType.fromPosition to its description and joined as "A, B"; a
        // non-numeric piece makes Integer.parseInt throw NumberFormatException.
        String[] split = form.getType().split("#");
        String type = "";

        for (String item : split) {
            if (ClientUtils.isNotBlank(item) && !"#".equals(item)) {
                int position = Integer.parseInt(item);
                if (ClientUtils.isNotBlank(type)) {
                    type += ", ";
                }
                type += getString(FormType.fromPosition(position).getDescriptionResourceId());
            }
        }

        headerView.setTitleName(form.getName());
    }

    private void addFooter(FormAdapter adp) {
        // The footer is pinned to the bottom of the container and given to the adapter as its
        // anchor; clicking it runs validation and submit.
        View footerView = inflateView(R.layout.fragment_form_form_footer);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        footerParams.gravity = Gravity.BOTTOM;
        footerView.setLayoutParams(footerParams);
        container.addView(footerView);
        adp.setAnchorView(footerView);
        footerView.setOnClickListener(v -> onFooterClick(v));
    }

    private void onFooterClick(View view) {
        getEmptyView();
    }

    private void refreshList() {
        // onItemsLoaded can finish after the view was destroyed; recyclerView is null then, so
        // binding is skipped, and the kept items are bound by the next refreshAdapter.
        if (recyclerView != null && recyclerView.getAdapter() instanceof FormAdapter) {
            FormAdapter adp = (FormAdapter) recyclerView.getAdapter();
            bindHeaderView(adp);
            addFooter(adp);
            linkConditionalItems();
            adp.setItems(items);
        } else {
            Log.e(LOG_TAG, "bindList: screen isn't visible now");
        }
    }

    private void linkConditionalItems() {
        // For each item with a conditional field id above zero, it is added to the conditionals
        // list of every item whose fieldId matches. For example, item B with conditional id 7 is
        // added to item A with fieldId 7.
        for (FormItemFilled item : items) {
            if (item.getConditionalFieldId() > 0) {
                for (FormItemFilled temp : items) {
                    if (temp.getFieldId() == item.getConditionalFieldId()) {
                        temp.getConditionalsForItem().add(item);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        headerView = null;
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private void getEmptyView() {
        if (recyclerView.getAdapter() instanceof FormAdapter) {
            // The background step only names the thread; the real work runs in onPostExecute on
            // the main thread, where the adapter validates and a valid form is submitted.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... contentResolvers) {
                    Thread.currentThread().setName("SaveOpenedSignatures");
                    return null;
                }

                @Override
                protected void onPostExecute(Void r) {
                    onSignaturesSaved(r);
                }

                protected void onSignaturesSaved(Void res) {
                    // The view may be gone by the time the result is posted, so nothing is
                    // validated then.
                    if (FormFragment.this.recyclerView == null) {
                        return;
                    }

                    boolean finished = ((FormAdapter) FormFragment.this.recyclerView.getAdapter()).validate();

                    if (finished) {
                        FormFragment.this.onPullRefresh();
                    }
                    super.onPostExecute(res);
                }
            }.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void onPullRefresh() {
        // While submitTask is set, further clicks only show a "sending in progress" toast instead
        // of saving twice; onSubmitted clears it.
        if (submitTask == null) {
            Log.i(LOG_TAG, "Async requested [" + Thread.currentThread().getName() + "]");
            submitTask = new SubmitFormTask();
            submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recyclerView);
        } else {
            Log.i(LOG_TAG, "Async ignored [" + Thread.currentThread().getName() + "]");
            ToastHelper.showToastRes(getActivity(), R.string.sending_in_progress);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SubmitFormTask extends AsyncTask<RecyclerView, Integer, FormTemplate> {
        @Override
        protected FormTemplate doInBackground(RecyclerView... halls) {
            return saveForm(halls);
        }

        @Override
        protected void onPostExecute(FormTemplate res) {
            onSubmitted(res);
        }

        protected FormTemplate saveForm(RecyclerView... halls) {
            Log.i(LOG_TAG, "Async background");
            Thread.currentThread().setName(getClass().getSimpleName());

            long formTime = System.currentTimeMillis();
            // Stamps the report with the current time, the form type's position and the stop and
            // route ids, and uses save mode 0; formType must be non-null here.
            return FormReportFilled.saveFilledForm(FormFragment.this.form, FormFragment.this.items, formTime, formType.getPosition(), stopId, routeId, DriverSession2.getSessionIdByDriverId(getSessionId()), 0);
        }

        protected void onSubmitted(FormTemplate form) {
            // Cleared first so another submit can be started even when this save returned null.
            submitTask = null;

            if (form != null) {
                FormFragment.this.form = form;
                FleetServerRequests.insertForm((FormReportFilled) FormFragment.this.form);
                submitted = true;
                navigateBack();
                // In the exit flow a LOGOUT submit raises completedSteps and a CLOCK_OUT submit
                // raises failureCount before processStages reads them. For example, completedSteps
                // going from 0 to 1 means processStages skips SHOW_LOGOUT_FORMS_SEND.
                if (isExitFormPending()) {
                    if (formType == FormType.LOGOUT) {
                        ExitController ctrl = DriverSession2.getExitController(getSessionId());
                        if (ctrl != null) {
                            ctrl.completedSteps++;
                        }
                    }
                    if (formType == FormType.CLOCK_OUT) {
                        ExitController ctrl = DriverSession2.getExitController(getSessionId());
                        if (ctrl != null) {
                            ctrl.failureCount++;
                        }
                    }
                    processStages();
                } else if (isLoginFormPending()) {
                    processStages();
                }

                // After an en-route stop form, a navigation-confirmation dialog is broadcast
                // carrying the stop id.
                if (formType == FormType.STOP_ENROUTE) {
                    Bundle args = new Bundle();
                    args.putInt("STOP_ID", stopId);
                    EventBroadcaster.showInfoDialogInContextWithBundle(getContext(), DialogInfoType.STOP_NAVIGATION_CONFIRMATION, args);
                }

            } else {
                Log.w(LOG_TAG, "submitForm: opened signatures didn't saved correctly");
            }

            Log.i(LOG_TAG, "Async finished");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void saveDraft() {
        Thread thread = Thread.currentThread();
        Log.i(LOG_TAG, "Async requested [" + thread.getName() + "] (saveDraft)");

        // The saved form's id becomes draftId and is stored on a FragmentHostActivity under
        // FORM_DRAFT_ID, the same key readArguments reads into draftId.
        new AsyncTask<RecyclerView, Integer, FormTemplate>() {
            @Override
            protected FormTemplate doInBackground(RecyclerView... halls) {
                return saveDraftInBackground(halls);
            }

            @Override
            protected void onPostExecute(FormTemplate form) {
                onDraftSaved(form);
            }

            protected FormTemplate saveDraftInBackground(RecyclerView... views) {
                Log.i(LOG_TAG, "Async background (saveDraft)");
                Thread.currentThread().setName("SavingFormsDraft");
                long formTime = System.currentTimeMillis();
                // Drafts use the presented session key and submitMode rather than the driver's
                // session and mode 0 used by submit.
                return FormReportFilled.saveFilledForm(FormFragment.this.form, FormFragment.this.items, formTime, formType.getPosition(), stopId, routeId, DriverSession2.getPresentedSessionKey(), submitMode);
            }

            protected void onDraftSaved(FormTemplate form) {
                if (form != null) {
                    FormFragment.this.form = form;
                    // With draftId set, a later load in this retained instance takes the draft
                    // branch of loadForm.
                    draftId = FormFragment.this.form.getId();
                    if (getActivity() instanceof FragmentHostActivity) {
                        ((FragmentHostActivity) getActivity()).setCurrentFragmentParameter("FORM_DRAFT_ID", FormFragment.this.form.getId());
                    }
                } else {
                    Log.w(LOG_TAG, "saveDraft: opened signatures didn't saved correctly");
                }
                Log.i(LOG_TAG, "Async finished (saveDraft)");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recyclerView);
    }

    @Override
    public boolean isRefreshEnabled() {
        // Until the user confirms leaving or the form is submitted, this posts the confirmation
        // snackbar and returns true; afterwards it returns false.
        if (!exitConfirmed && !submitted) {
            //popup confirmation
            postConfirmation();
            return true;
        } else {
            return false;
        }
    }

    private void postConfirmation() {
        // Posting to the main looper puts the snackbar on the main thread whatever thread called
        // this.
        new Handler(Looper.getMainLooper()).post(() -> showExitSnackbar());
    }

    private void showExitSnackbar() {
        if (getView() != null) {
            // In a login or exit flow the action reads "proceed anyway" and advances the stage;
            // otherwise it reads "go back anyway".
            boolean commuting = isExitFormPending() || isLoginFormPending();

            Snackbar snackbar = Snackbar.make(getView(), R.string.this_form_must_be_completed, Snackbar.LENGTH_LONG);
            snackbar.setAction(commuting ? R.string.proceed_anyway : R.string.go_back_anyway, v -> {
                onConfirmAction(commuting, v);
            }).setActionTextColor(getResources().getColor(R.color.fw_orange));
            snackbar.show();
        }
    }

    private void onConfirmAction(boolean commuting, View v) {
        // exitConfirmed makes isRefreshEnabled return false from now on, and submitMode 1 applies
        // to the draft saved when the screen pauses on the way back.
        exitConfirmed = true;
        submitMode = 1;

        if (commuting) {
            processStages();
        }

        navigateBack();
    }

    private boolean isLoginFormPending() {
        LoginController controller = DriverSession2.getLoginController(getSessionId());
        return controller != null && controller.isCurrentStage(LoginController.Stage.FORM_SHOW);
    }

    private boolean isExitFormPending() {
        ExitController controller = DriverSession2.getExitController(getSessionId());
        return controller != null && controller.isCurrentStage(ExitController.Stage.SHOW_LOGOUT_FORMS, ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
    }

    private void processStages() {
        // Stages are advanced only when this form is flagged oneOnList; otherwise the controllers
        // are left untouched.
        if (!oneOnList) return;

        if (isExitFormPending()) {
            if (formType == FormType.CLOCK_OUT) {
                ExitController ctrl = DriverSession2.getExitController(getSessionId());

                // If a submitted clock-out raised failureCount from 0 to 1, only
                // SHOW_CLOCK_OUT_FORMS is forwarded; if the user skipped via the snackbar,
                // failureCount stays 0 and SHOW_CLOCK_OUT_FORMS_SEND is forwarded first.
                if (ctrl != null && ctrl.failureCount == 0) {
                    forwardExitStage(ExitController.Stage.SHOW_CLOCK_OUT_FORMS_SEND);
                }


                forwardExitStage(ExitController.Stage.SHOW_CLOCK_OUT_FORMS);
            } else if (formType == FormType.LOGOUT) {
                ExitController ctrl = DriverSession2.getExitController(getSessionId());

                // Same pattern for logout: SHOW_LOGOUT_FORMS_SEND is forwarded only while
                // completedSteps is 0, then SHOW_LOGOUT_FORMS always is.
                if (ctrl != null && ctrl.completedSteps == 0) {
                    forwardExitStage(ExitController.Stage.SHOW_LOGOUT_FORMS_SEND);
                }

                forwardExitStage(ExitController.Stage.SHOW_LOGOUT_FORMS);
            }
        } else if (isLoginFormPending()) {
            if (formType == FormType.LOGIN) {
                forwardLoginStage(LoginController.Stage.FORM_SHOW);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFormItemsTask extends AsyncTask<Void, Void, List<FormItemFilled>> {
        @Override
        protected List<FormItemFilled> doInBackground(Void... halls) {
            return loadForm(halls);
        }

        @Override
        protected void onPostExecute(List<FormItemFilled> res) {
            onItemsLoaded(res);
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        protected List<FormItemFilled> loadForm(Void... halls) {
            Thread.currentThread().setName("RefreshTask (forms)");
            Log.i(LOG_TAG, "Async background (refresh)");

            // A draft id takes priority, then stop, then route, else the template's defaults; e.g.
            // draftId 0 and stopId 12 loads items for stop 12. A missing draft yields an empty
            // list, and a found draft replaces form.
            if (draftId > 0) {
                waitForSignatures();
                form = FormReportFilled.getHistoricForm(draftId);
                if (form == null) {
                    return new ArrayList<>();
                } else {
                    return ((FormReportFilled) form).getItemList();
                }
            } else if (stopId > 0) {
                StopEvent stop = StopEvent.getStop(getSessionId(), stopId);
                return form.getItems(stop, null);
            } else if (routeId > 0) {
                Route route = Route.getRouteById(getSessionId(), routeId);
                return form.getItems(null, route);
            } else {
                return form.getItems(null, null);
            }
        }

        private void waitForSignatures() {
            try {
                // Polls every 100 ms until PhotoUtils has no photo listener; an interrupt ends the
                // wait early and the load continues.
                while (PhotoUtils.getPhotoListener() != null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        protected void onItemsLoaded(List<FormItemFilled> fuelCollection) {
            // Cleared first so a later refreshAdapter can start a new load.
            loadTask = null;

            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

            // Items are kept even when the view is gone; refreshList then only logs, and the next
            // refreshAdapter binds them.
            items = fuelCollection;

            refreshList();

            Log.i(LOG_TAG, "Async finished (refresh)");
        }
    }
}
