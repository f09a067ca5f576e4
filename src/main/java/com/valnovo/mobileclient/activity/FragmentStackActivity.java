/*
 * Builds the fragment for each stack entry and adds two types to those the parent host creates.
 * The vehicle list becomes either a pager fragment or a dialog, depending on a boolean resource.
 */
package com.valnovo.mobileclient.activity;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.fragment.FragmentStackItem;
import com.valnovo.mobileclient.fragment.FragmentType;
import com.valnovo.mobileclient.fragment.InspectionModeBaseFragment;
import com.valnovo.mobileclient.fragment.PagerBaseFragment;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;

@SuppressLint("Registered")
public class FragmentStackActivity
    extends FragmentHostActivity
{

    @Override
    protected Fragment createFragment(FragmentStackItem stackItem) {
        FragmentType fragment = stackItem.getFragmentType();
        Fragment result;
        switch (fragment) {
            case VEHICLE_LIST:
                // When the resource marks the vehicle list as a dialog, the entry's bundle goes to
                // the dialog and null is returned in place of a fragment.
                if (getResources().getBoolean(R.bool.fragment_vehicle_list_is_dialog)) {
                    DialogManager.showDialog(this, DialogType.DIALOG_VEHICLE_SCREEN, stackItem.bundle);
                    return null;
                }
                result = PagerBaseFragment.createInstance();
                break;
            case INSPECTION_MODE_MORE_LOGS:
                result = InspectionModeBaseFragment.newInstance();
                break;
            default:
                // Every other type falls back to the parent's mapping.
                result = super.createFragment(stackItem);
        }
        return result;
    }

}
