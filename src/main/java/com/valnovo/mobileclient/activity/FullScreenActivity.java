/*
 * Session activity shown full screen without a title bar. Of the fragment types it is asked for,
 * it hosts only the form and DVIR screens. createFragment makes the decision: it returns a new
 * fragment for DVIR_FORM, FORM_VIEW, DVIR_LAST and FORM_HISTORY_VIEW. For the redirect types it
 * opens MenuActivity_, AppBarActivity_ or a dialog and returns null. Any other type is left to
 * SessionActivity. showDefaultScreen asks for the DEFAULT type, which createFragment redirects to
 * MenuActivity_.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.FormArgsFragment;
import com.valnovo.mobileclient.fragment.DvirLastReportFragment;
import com.valnovo.mobileclient.fragment.DvirRecyclerFragment;
import com.valnovo.mobileclient.fragment.FormHistoryBaseFragment;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;

/**
 * Suppresses the lint warning for an activity class that is not registered in the manifest.
 */
@SuppressLint("Registered")
public class FullScreenActivity
    extends SessionActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested after super.onCreate but before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both arguments are the FLAG_FULLSCREEN mask, so only that flag is set and the other
        // window flags are kept.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_input);
    }

    /**
     * Most menu-type screens redirect to another activity and return null so nothing is pushed
     * here; only form and DVIR screens get fragments.
     */
    @Override
    protected Fragment createFragment(FragmentStackItem stackItem) {
        FragmentType fragment = stackItem.getFragmentType();
        Fragment result;
        switch (fragment) {
            case DVIR_MODE_SELECT:
                jumpToActivity(stackItem, MenuActivity_.class);
                return null;
            case DVIR_FORM:
                result = new DvirRecyclerFragment();
                break;
            case FORM_LIST:
                jumpToActivity(stackItem, MenuActivity_.class);
                return null;
            case FORM_VIEW:
                result = new FormArgsFragment();
                break;
            case DVIR_LAST:
                result = new DvirLastReportFragment();
                break;
            case FORM_HISTORY_VIEW:
                // Unlike the other cases, this fragment comes from a static
                // FormHistoryBaseFragment method rather than a constructor.
                result = FormHistoryBaseFragment.refreshAdapter();
                break;
            case VEHICLE_LIST:
                // The resource boolean can differ between resource configurations, so the same
                // stack item can open a dialog on one device and AppBarActivity_ on another.
                if (getResources().getBoolean(R.bool.fragment_vehicle_list_is_dialog)) {
                    // The dialog receives the stack item's bundle, and the current activity stays
                    // in place.
                    DialogManager.showDialog(this, DialogType.DIALOG_VEHICLE_SCREEN, stackItem.bundle);
                } else {
                    // Without the dialog flag the vehicle list is shown by AppBarActivity_, not in
                    // this activity.
                    jumpToActivity(stackItem, AppBarActivity_.class);
                }

                // Both branches return null here, whether a dialog or another activity shows the
                // list.
                return null;
            case SHIPMENT:
                jumpToActivity(stackItem, MenuActivity_.class);
                return null;
            case INSPECTION_MODE_MORE_LOGS:
                jumpToActivity(stackItem, AppBarActivity_.class);
                return null;
            case EMPTY:
                jumpToActivity(stackItem, MenuActivity_.class);
                return null;
            case DEFAULT:
                jumpToActivity(stackItem, MenuActivity_.class);
                return null;
            default:
                // Types not listed above are resolved by SessionActivity.createFragment.
                result = super.createFragment(stackItem);
        }
        return result;
    }

    @Override
    protected void showDefaultScreen() {
        // Does not call super, so the parent's default screen is replaced by a request for the
        // DEFAULT type.
        changeFragment(FragmentType.DEFAULT);
    }

}
