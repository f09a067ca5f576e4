/*
 * Makes the shared stop list show assigned stops by returning true.
 */
package com.valnovo.mobileclient.fragment;

public class AssignedStopsListFragment extends StopsListFragment {

    @Override
    protected boolean isAssignedList() {
        return true;
    }
}
