package com.valnovo.mobileclient.fragment;

import com.valnovo.mobileclient.view.StandardAbstract;
import com.valnovo.mobileclient.view.StandardInputText;

/**
 * Holds the setting rows shared by settings screens; subclasses assign them once their views
 * exist.
 */
public class SettingsBaseFragment extends BaseFragment {
    protected StandardAbstract sessionIdField;
    protected StandardAbstract driverIdField;
    protected StandardAbstract carIdView;
    protected StandardInputText currentPortField;
    protected StandardAbstract vinView;
    protected StandardAbstract currentLocationView;
    protected StandardAbstract ftsLinkStateView;
    protected StandardAbstract trailerIdField;
    protected StandardAbstract dnmInfoDebugView;
    protected StandardAbstract dumpHosDataView;

    void initViews() {
    }
}
