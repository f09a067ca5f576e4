package com.valnovo.mobileclient.fragment;

import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession2;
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

    /**
     * Fills the session's rows: its session id, the driver's id (his login, as the reports show it)
     * and the truck tractor id (the truck's name).
     */
    void initViews() {
        Driver driver = DriverSession2.getCurrentDriver();
        sessionIdField.setDescription(DriverSession2.getSessionId());
        driverIdField.setDescription(driver != null ? driver.getLogin() : "");
        carIdView.setDescription(driver != null && driver.haveCar() ? driver.getCarName() : "");
    }
}
