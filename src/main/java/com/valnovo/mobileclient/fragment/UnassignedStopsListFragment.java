/*
 * Makes the shared stop list show unassigned stops by returning false.
 */
package com.valnovo.mobileclient.fragment;

public class UnassignedStopsListFragment extends StopsListFragment {

    @Override
    protected boolean isAssignedList() {
        return false;
    }
}
