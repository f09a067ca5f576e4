/*
 * Maps each resurrectable dialog to a string tag and its implementing class, so a dialog can be
 * found by class and rebuilt reflectively later. Each constant also carries a flag for whether it
 * may be resurrected on a different activity. That flag defaults to true, and only
 * DIALOG_SIGNATURE turns it off. findByClass resolves a class to its constant, and createInstance
 * builds a fresh dialog from that constant.
 */
package com.valnovo.mobileclient.fragment.dialog;

/** used for storing Dialog information which is needed for dialog resurrection */

public enum DialogType {

    /**
     * Each tag here repeats its constant name. The two-argument constructor leaves the
     * resurrection flag at true.
     */
    DIALOG_CROSSING_BORDER("DIALOG_CROSSING_BORDER", CrossingBorderDialog.class),
    DIALOG_ASC_COUNTDOWN("DIALOG_ASC_COUNTDOWN", AscCountdownDialog.class),
    DIALOG_ADD_ANNOTATION("DIALOG_ADD_ANNOTATION", AddAnnotationDialog.class),
    DIALOG_BACKDATING_DIALOG("DIALOG_BACKDATING_DIALOG", BackdatingDialog.class),
    DIALOG_SELECT_TRAILER_POSSIBILITY("DIALOG_SELECT_TRAILER_POSSIBILITY", TrailerPossibilityDialog.class),
    DIALOG_CHOOSE_EXPORT_METHOD("DIALOG_CHOOSE_EXPORT_METHOD", ExportMethodDialog.class),
    DIALOG_SET_CARRIER("DIALOG_SET_CARRIER", SetCarrierDialog.class),
    DIALOG_DUTY_TYPE_SELECT("DIALOG_DUTY_TYPE_SELECT", DutyTypeSelectDialog.class),
    DIALOG_CHANGE_PASSWORD("DIALOG_CHANGE_PASSWORD", ChangePasswordDialog.class),
    DIALOG_CHANGE_DEVICE_ID("DIALOG_CHANGE_DEVICE_ID", ChangeDeviceIdDialog.class),
    DIALOG_SYSTEM_MESSAGE("DIALOG_SYSTEM_MESSAGE", DialogSystemMessage.class),
    DIALOG_UPDATE_DRIVER_INFO("DIALOG_UPDATE_DRIVER_INFO", UpdateDriverInfoDialog.class),
    DIALOG_CRADLEPOINT_SETTINGS("DIALOG_CRADLEPOINT_SETTINGS", CradlepointSettingsDialog.class),
    DIALOG_HITCH_TRAILER("DIALOG_HITCH_TRAILER", HitchTrailerDialog.class),
    DIALOG_CREATE_VEHICLE("DIALOG_CREATE_VEHICLE", CreateVehicleDialog.class),
    DIALOG_ADD_LOCATION("DIALOG_ADD_LOCATION", AddLocationDialog.class),
    DIALOG_MALFUNCTION_INFO("DIALOG_MALFUNCTION_INFO", MalfunctionInfoDialog.class),
    DIALOG_DUTY_SUBTYPE_SELECT("DIALOG_DUTY_SUBTYPE_SELECT", DutySubtypeSelectDialog.class),
    DIALOG_TCP_FRAME("DIALOG_TCP_FRAME", DialogSendTcpFrame.class),
    DIALOG_ADD_SHIPMENT("DIALOG_ADD_SHIPMENT", AddShipmentDialog.class),
    DIALOG_ADD_STOP_EVENT("DIALOG_ADD_STOP_EVENT", AddStopDialog.class),
    DIALOG_EXEMPT_RULESET_PROMPT("DIALOG_EXEMPT_RULESET_PROMPT", ExemptRulesetPromptDialog.class),
    DIALOG_LOGOUT_DUTY_STATUS_CHANGE("DIALOG_LOGOUT_DUTY_STATUS_CHANGE", DutyStatusLogoutDialog.class),
    DIALOG_VIN_FROM_DRIVER("DIALOG_VIN_FROM_DRIVER", VinFromDriverDialog.class),
    DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION("DIALOG_MANAGE_LOGS_VERIFY_CONFIRMATION", LogVerifyConfirmationDialog.class),
    DIALOG_VEHICLE_SCREEN("DIALOG_VEHICLE_SCREEN", VehicleListDialog.class),
    DIALOG_RULE_SET_CHANGED_BY_MANAGER("DIALOG_RULE_SET_CHANGED_BY_MANAGER", RuleSetChangedDialog.class),
    DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT("DIALOG_FORCE_DUTY_STATUS_CHANGE_FRAGMENT", DialogForceDutyStatusChange.class),
    DIALOG_ADD_FUEL_LOG("DIALOG_ADD_FUEL_LOG", AddFuelLogDialog.class),
    DIALOG_ADD_ELD_LOG("DIALOG_ADD_ELD_LOG", AddLogDialog.class),
    DIALOG_FILL_MISSINGS_DIAGNOSTIC("DIALOG_FILL_MISSINGS_DIAGNOSTIC", FillMissingDiagnosticDialog.class),
    DIALOG_LOGIN_CODRIVER("DIALOG_LOGIN_CODRIVER", CoDriverLoginDialog.class),
    /**
     * The trailing false keeps this dialog from being resurrected on another activity.
     */
    DIALOG_SIGNATURE("DIALOG_SIGNATURE", SignatureDialog.class, false),
    ;

    /**
     * This is a field initializer, so it stays true for every constant built with the two-argument
     * constructor.
     */
    private boolean shouldBeResurrectedOnOtherActivity = true;
    private String tag;
    /**
     * Package-private so createInstance can instantiate the class reflectively.
     */
    Class<? extends DialogHandle> classType;


    public String getTag() {
        return tag;
    }


    DialogType(String tag, Class<? extends DialogHandle> classType) {
        this.tag = tag;
        this.classType = classType;
    }

    DialogType(String tag, Class<? extends DialogHandle> classType, boolean shouldBeResurrectedOnOtherActivity) {
        this.tag = tag;
        this.classType = classType;
        this.shouldBeResurrectedOnOtherActivity = shouldBeResurrectedOnOtherActivity;
    }

    /**
     * Walks the constants in declaration order and returns the first whose dialog class is cls or
     * a subclass of it. For example, passing DialogHandle.class itself matches
     * DIALOG_CROSSING_BORDER, the first constant. Returns null when nothing matches.
     */
    public static DialogType findByClass(Class<? extends DialogHandle> cls) {
        for (DialogType type : values()) {
            if (cls.isAssignableFrom(type.classType))
                return type;
        }
        return null;
    }

    /**
     * Calls the class's no-argument constructor, so every mapped dialog needs an accessible one.
     * Otherwise this throws the declared reflection exceptions.
     */
    DialogHandle createInstance() throws IllegalAccessException, InstantiationException {
        return classType.newInstance();
    }

    public boolean isResurrectedOnOtherActivity() {
        return shouldBeResurrectedOnOtherActivity;
    }
}
