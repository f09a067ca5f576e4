/*
 * A screen with no content that continues the logout flow. On resume, it finishes logout when the
 * active exit controller is at CHANGE_TO_EMPTY_FRAGMENT. A refresh request while a logout is
 * proceeding shows a toast.
 */
package com.valnovo.mobileclient.fragment;

import android.content.Context;
import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.controllers.ExitController;
import com.valnovo.mobileclient.session.DriverSession2;

public class EmptyTransitionFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance retention keeps this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null && exitController.isCurrentStage(ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT)) {
            // The stage is checked on every resume, so logout is started only while the controller
            // is still at that stage.
            exitController.logout((Context) getActivity(), ExitController.Stage.CHANGE_TO_EMPTY_FRAGMENT);
        }
    }

    @Override
    public boolean isRefreshEnabled() {
        ExitController exitController = DriverSession2.getActiveExitController();
        if (exitController != null && exitController.isProceeding()) {
            ToastHelper.showToastRes(getActivity(), R.string.logout_is_on_proceed);
        }
        // Returns true whether or not a logout is proceeding; the toast is the only difference
        // between the two cases.
        return true;
    }

}
