/*
 * Defines the set of informational dialogs the client can show, each with a fixed integer code,
 * and resolves each one's title, message, button labels, alert sound and show delay by switching
 * on the constant. Callers pass a Context, plus a Bundle of extras for the message, and get back
 * resolved strings or resource ids. Several answers are computed at call time from shared session
 * state (DriverSession2), the driver-limit tracker (DriverLimitsWatcher), the compliance event
 * helper (AbstractEventDM) and user preferences. The same constant can therefore yield different
 * text or buttons from one call to the next. findByCode turns a stored integer back into a
 * constant.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.logs.AbstractEventDM;
import com.valnovo.mobileclient.singletons.DriverLimitsWatcher;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.AppPreferences;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
 * The integer codes are not contiguous: 2, 11, 12, 18, 19, 34, 60 and 66–68, among others, are
 * unused. Every code declared here is distinct, which findByCode relies on because it returns the
 * first match in declaration order. The compliance group (111–116), the driver-limit group
 * (200–203) and the alert group (300–303) are treated as blocks by the methods below.
 */
public  enum DialogInfoType{
        REQUEST_ELD_TRANSMISSION_OFFLINE(1),
        DRIVING_WITHOUT_USER_LOGGED_IN(3),
        VEHICLE_SELECTED_BY_VIN(4),
        RECERTIFICATION_NEEDED(5),
        LOCAL_VEHICLE_CANNOT_CREATE_FUELLOG(6),
        WRONG_ACCOUNT_TYPE(7),
        VEHICLE_WITH_ISSUES_SELECTED(8),
        LOGOUT_OPTION_AFTER_POST_TRIP(9),
        WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER(10),
        ROUTE_WITH_UNCOMPLETED_STOPS(13),
        DVIR_CONFIRMATION(14),
        REFRESH_DRIVER_DATA(15),
        REFRESH_FORMS_AND_DVIR_DATA(16),
        LOCAL_SESSION_WARN(17),
        DRIVER_LOGOUT_CONFIRMATION(20),
        NO_SPECIAL_SUBTYPES_PROMPT(21),
        DVIR_ISSUE_IN_CAR_WARNING(22),
        DETECTED_WIRELESS_NETWORKS(23),
        REMIND_ABOUT_SHIPMENT_DIAlOG(24),
        STOP_NAVIGATION_CONFIRMATION(25),
        DVIR_SWITCH_TO_ONDUTY(26),
        DVIR_TWO_PRE_TRIP_IN_ROW(27),
        DVIR_TWO_POST_TRIP_IN_ROW(28),
        CLEAR_APP_DATA(29),
        FUEL_SWITCH_TO_ONDUTY(30),
        UPDATE_APP_AVAILABLE(31),
        NO_UPDATE_APP_AVAILABLE(32),
        DOWNLOAD_SYGIC_NAV(33),
        VEHICLE_IN_USE(35),
        LOGGING_OUT_OF_ANOTHER_DEVICE(36),
        ASK_FOR_PERMISSIONS(37),
        DEVICE_COMPATIBILITY_GARMIN(38),
        DEVICE_COMPATIBILITY_NON_GARMIN(39),
        PROCEED_WITHOUT_TRAILER(40),
        MAP_UPDATE_AVAILABLE(41),
        UNHITCH_TRAILER_AFTER_POST_TRIP(42),
        MANDATORY_HITCHING_TRAILER_ON_LOGIN(43),
        DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE(44),
        TRAILER_HAS_BEEN_UNHITCHED(45),
        POST_TRIP_OF_TRAILER_BEFORE_TRACKTOR_REQUIRED_WARNING(46),
        ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS(47),
        FTS_LINK_FIRMWARE_UPGRADE_REQUEST(48),
        DIALOG_CHECK_NOT_CERTIFIED_DAYS(49),
        FORCE_VEHICLE_PRE_TRIP_DVIR(50),
        FORCE_VEHICLE_POST_TRIP_DVIR(51),
        FORCE_TRAILER_PRE_TRIP_DVIR(52),
        FORCE_TRAILER_POST_TRIP_DVIR(53),
        AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR(54),
        AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR(55),
        VEHICLE_IN_USE_WITH_ONE_VEHICLE(56),
        FTS_LINK_FIRMWARE_UPGRADE_COMPLETE(57),
        INCONSISTENCY_IN_EL_ENGINE(58),
        COULDNT_ACCEPT_LOG_WITHOUT_VEHICLE(59),
        INCORRECT_FUEL_LOG(61),
        INSTALL_UPDATE_OTA(62),
        DOWNLOAD_UPDATE_WEB(63),
        PROBLEM_DURING_LOGOUT(64),
        PROBLEM_LOGIN_CORRUPTED(65),
        BACKGROUND_LOCATION_ACCESS_INFO(69),
        AUTO_DRIVING_SHORTENING_FORBIDDEN(70),
        CHOOSE_LOGS_DIR(71),
        CONFIRM_LOGS_DIR(72),
        /**
         * For the compliance block, getTitle, getMessage and getCodeSymbol subtract 100 from the
         * code before asking AbstractEventDM. For example, POWER_COMPLIANCE (111) passes 11 and
         * TIMING_COMPLIANCE (113) passes 13. Renumbering any of these six constants changes which
         * AbstractEventDM entry is looked up.
         */
        POWER_COMPLIANCE(111),
        ENGINE_SYNC_COMPLIANCE(112),
        TIMING_COMPLIANCE(113),
        POSITION_COMPLIANCE(114),
        DATA_RECORDING_COMPLIANCE(115),
        DATA_TRANSFER_COMPLIANCE(116),
        /**
         * These four driver-limit constants are the only ones for which shouldPlaySound can return
         * true and isLimitExceeded or isWithinLimit consult DriverLimitsWatcher. Their title,
         * message and sound id all come from DriverLimitsWatcher, keyed by the constant itself.
         */
        DRIVER_LIMIT_DAILY_DRIVING(200),
        DRIVER_LIMIT_DAILY_ON_DUTY(201),
        DRIVER_LIMIT_SHORT_BREAK(202),
        DRIVER_LIMIT_WEEKLY_DRIVING(203),
        /**
         * The alert constants share the DriverLimitsWatcher title and message lookup with the
         * driver-limit block. Unlike that block, they get a negative button, return 0 from
         * getSoundResId, and are never reported by shouldPlaySound.
         */
        ALERT_ABOUT_NO_DRIVING_TIME(300),
        ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME(301),
        ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME(302),
        ALERT_ABOUT_REST_BREAK_TO_SHORT(303);

        /**
         * Enum constants are single JVM-wide instances, so a value stored in this field is shared
         * by every caller that uses the same constant.
         */
        Dialog dialog;
        /**
         * Set once by the constructor. This is the value findByCode matches and the base the
         * compliance offset is taken from.
         */
        private int code;

        private DialogInfoType(int enumCode) {
                code = enumCode;
        }

        /**
         * Scans values() linearly and returns null when no constant carries the code, as for 2 or
         * 60, so callers must handle a null result. For example, findByCode(113) returns
         * TIMING_COMPLIANCE, and findByCode(0) returns null.
         */
        public static DialogInfoType findByCode(int code){
                for(DialogInfoType diType:DialogInfoType.values()) {
                        if (diType.getCode() == code) {
                                return diType;
                        }
                }
                return null;
        }

        public int getCode() {
                return code;
        }

        /**
         * Resolves the title string resource for this constant, using the given Context for
         * lookup. Constants without a case here get an empty title. These include VEHICLE_IN_USE,
         * LOGGING_OUT_OF_ANOTHER_DEVICE, TRAILER_HAS_BEEN_UNHITCHED,
         * DIALOG_CHECK_NOT_CERTIFIED_DAYS, both AFTER_*_DVIR prompts and
         * BACKGROUND_LOCATION_ACCESS_INFO.
         */
        public String getTitle(Context context){
                switch (this){
                        case REQUEST_ELD_TRANSMISSION_OFFLINE: return context.getString(R.string.no_internet_connection);
                        case DRIVING_WITHOUT_USER_LOGGED_IN: return context.getString(R.string.driving_without_user_logged_in_title);
                        case VEHICLE_SELECTED_BY_VIN: return context.getString(R.string.vehicle_selected_by_vin_title);
                        // All six of these dialogs share one generic warning title, and their
                        // distinguishing text comes from getMessage.
                        case RECERTIFICATION_NEEDED://FALL-THROUGH
                        case VEHICLE_WITH_ISSUES_SELECTED://FALL-THROUGH
                        case WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER://FALL-THROUGH
                        case DVIR_ISSUE_IN_CAR_WARNING://FALL-THROUGH
                        case ROUTE_WITH_UNCOMPLETED_STOPS:///////////////FALL-THROUGH
                        case PROCEED_WITHOUT_TRAILER: return context.getString(R.string.warning);
                        case POST_TRIP_OF_TRAILER_BEFORE_TRACKTOR_REQUIRED_WARNING: return context.getString(R.string.trailer_post_trip_required_title);
                        case MANDATORY_HITCHING_TRAILER_ON_LOGIN:
                                // The title is chosen from the session's presented trailer at the
                                // moment of the call. getMessage and hasNegativeButton test the
                                // same condition, so the three agree only if the trailer does not
                                // change between the calls that build the dialog.
                                if(DriverSession2.getPresentedTrailer() != null){
                                        return context.getString(R.string.trailer_confirmation);
                                }
                                return context.getString(R.string.trailer_required);
                        case LOCAL_VEHICLE_CANNOT_CREATE_FUELLOG: return context.getString(R.string.local_vehicle_cannot_create_fuellog_title);
                        case WRONG_ACCOUNT_TYPE: return context.getString(R.string.wrong_account_type_title);
                        case LOGOUT_OPTION_AFTER_POST_TRIP: return context.getString(R.string.logout_after_posttrip_title);
                        case DETECTED_WIRELESS_NETWORKS: return context.getString(R.string.detected_wireless_network_title);
                        case DVIR_CONFIRMATION: return context.getString(R.string.confirm_corrected_dvir_title);
                        case REFRESH_DRIVER_DATA: return context.getString(R.string.dialog_fragment_refresh_driver_data_label);
                        case REFRESH_FORMS_AND_DVIR_DATA: return context.getString(R.string.dialog_fragment_refresh_forms_and_dvirs_label);
                        case LOCAL_SESSION_WARN: return context.getString(R.string.local_session_prompt_title);
                        case FORCE_VEHICLE_PRE_TRIP_DVIR://FALL-THROUGH
                        case FORCE_TRAILER_PRE_TRIP_DVIR: return context.getString(R.string.force_dvir_pre);
                        case FORCE_VEHICLE_POST_TRIP_DVIR://FALL-THROUGH
                        case FORCE_TRAILER_POST_TRIP_DVIR: return context.getString(R.string.force_dvir_post);
                        case DRIVER_LOGOUT_CONFIRMATION: return context.getString(R.string.logout);
                        case NO_SPECIAL_SUBTYPES_PROMPT: return context.getString(R.string.subtypes_changed);
                        case REMIND_ABOUT_SHIPMENT_DIAlOG: return context.getString(R.string.remind_shipment_dialog_title);
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING://FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME://FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME:
                        case ALERT_ABOUT_NO_DRIVING_TIME:
                        case ALERT_ABOUT_REST_BREAK_TO_SHORT:
                                // Passes this constant so DriverLimitsWatcher can pick the title
                                // for the specific limit or alert.
                                return DriverLimitsWatcher.getStatusTitle(context, this);
                        case STOP_NAVIGATION_CONFIRMATION: return context.getString(R.string.button_enroute);
                        case DVIR_SWITCH_TO_ONDUTY://FALL-THROUGH
                        case FUEL_SWITCH_TO_ONDUTY: return context.getString(R.string.switch_to_onduty_title);
                        case UNHITCH_TRAILER_AFTER_POST_TRIP: return context.getString(R.string.unhitch_trailer_preference);
                        case DVIR_TWO_PRE_TRIP_IN_ROW: return context.getString(R.string.dvir_two_pre_trip_in_row_title);
                        case DVIR_TWO_POST_TRIP_IN_ROW: return context.getString(R.string.dvir_two_post_trip_in_row_title);
                        case CLEAR_APP_DATA:return context.getString(R.string.clear_app_data);
                        case UPDATE_APP_AVAILABLE://FALL THROUGH
                        case DOWNLOAD_SYGIC_NAV:return context.getString(R.string.updates_available);
                        case NO_UPDATE_APP_AVAILABLE: return context.getString(R.string.updates);
                        case DATA_RECORDING_COMPLIANCE://FALL-THROUGH
                        case DATA_TRANSFER_COMPLIANCE://FALL-THROUGH
                        case ENGINE_SYNC_COMPLIANCE://FALL-THROUGH
                        case POSITION_COMPLIANCE://FALL-THROUGH
                        case POWER_COMPLIANCE://FALL-THROUGH
                        // Compliance titles come from AbstractEventDM using code minus 100. For
                        // example, DATA_TRANSFER_COMPLIANCE (116) asks for entry 16.
                        case TIMING_COMPLIANCE: return AbstractEventDM.getDMName(context, this.code - 100);
                        case ASK_FOR_PERMISSIONS: return context.getString(R.string.permission_not_granted_title);
                        case DEVICE_COMPATIBILITY_GARMIN://FALL-THROUGH
                        case DEVICE_COMPATIBILITY_NON_GARMIN: return context.getString(R.string.device_compatibility_warning_title);
                        case MAP_UPDATE_AVAILABLE:return context.getString(R.string.dialog_map_upgrade_title);
                        case DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE: return context.getString(R.string.another_device_logged_in_title);
                        case ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS: return context.getString(R.string.dialog_create_shipment_on_start_route_title);
                        case FTS_LINK_FIRMWARE_UPGRADE_REQUEST://FALL-THROUGH
                        case FTS_LINK_FIRMWARE_UPGRADE_COMPLETE: return context.getString(R.string.fts_upgrade);
                        case INCONSISTENCY_IN_EL_ENGINE: return context.getString(R.string.inconsistency_in_el_engine_title);
                        case COULDNT_ACCEPT_LOG_WITHOUT_VEHICLE: return context.getString(R.string.could_not_mark_log_as_accepted_title);
                        case INCORRECT_FUEL_LOG: return context.getString(R.string.dialog_incorrect_fuel_log_title);
                        case AUTO_DRIVING_SHORTENING_FORBIDDEN: return context.getString(R.string.driving_shortening_dialog_title);
                        // These two update dialogs reuse the same title resource as
                        // UPDATE_APP_AVAILABLE and DOWNLOAD_SYGIC_NAV.
                        case INSTALL_UPDATE_OTA: case DOWNLOAD_UPDATE_WEB: return context.getString(R.string.updates_available);
                        case PROBLEM_DURING_LOGOUT: return context.getString(R.string.problem_during_logout_title);
                        case PROBLEM_LOGIN_CORRUPTED: return context.getString(R.string.problem_during_login_title);
                        case CHOOSE_LOGS_DIR: return context.getString(R.string.choose_logs_folder_header);
                        case CONFIRM_LOGS_DIR: return context.getString(R.string.confirm_selection_header);
                        // An empty string rather than null is returned, so callers can use the
                        // result without a null check.
                        default: return "";
                }
        }

        /**
         * Supplies an empty Bundle, so every extras-driven case falls back to its default. For
         * example, MAP_UPDATE_AVAILABLE yields an empty message, CONFIRM_LOGS_DIR formats with an
         * empty folder name, and FTS_LINK_FIRMWARE_UPGRADE_COMPLETE yields the incomplete text
         * because getBoolean returns false.
         */
        public String getDefaultMessage(Context context){
                return getMessage(context, new Bundle());
        }

        /**
         * Builds the message body, reading extras from the bundle for the cases that need them.
         * Those cases call bundle.getString directly, so a null bundle would throw a
         * NullPointerException there. Only FTS_LINK_FIRMWARE_UPGRADE_COMPLETE tests for null, and
         * cases that ignore the bundle accept null.
         */
        public String getMessage(Context context, Bundle bundle){
                switch (this){
                        case REQUEST_ELD_TRANSMISSION_OFFLINE: return context.getString(R.string.request_eld_transmission_offline_message);
                        case DRIVING_WITHOUT_USER_LOGGED_IN: return context.getString(R.string.driving_without_user_logged_in_message);
                        case VEHICLE_SELECTED_BY_VIN: return context.getString(R.string.vehicle_selected_by_vin_title_message);
                        case RECERTIFICATION_NEEDED: return context.getString(R.string.re_certification_prompt);
                        case VEHICLE_WITH_ISSUES_SELECTED: return context.getString(R.string.assigned_vehicle_with_dvir_issue_warning_description);
                        case WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER: return context.getString(R.string.warn_about_sleeper_after_seat_passenger_content);
                        case DVIR_ISSUE_IN_CAR_WARNING: return context.getString(R.string.vehicle_with_dvir_issue_warning_description);
                        case ROUTE_WITH_UNCOMPLETED_STOPS: return context.getString(R.string.uncompleted_stops_in_route_warning);
                        case PROCEED_WITHOUT_TRAILER: return context.getString(R.string.without_trailer_warning);
                        case POST_TRIP_OF_TRAILER_BEFORE_TRACKTOR_REQUIRED_WARNING: return context.getString(R.string.trailer_post_trip_required_message);
                        case MANDATORY_HITCHING_TRAILER_ON_LOGIN:
                                if(DriverSession2.getPresentedTrailer() != null) {
                                        // The trailer name is substituted into the confirmation
                                        // text. This mirrors the title and button choice made from
                                        // the same session check.
                                        return context.getString(R.string.trailer_confirmation_message, DriverSession2.getPresentedTrailer().getName());
                                }
                                return context.getString(R.string.trailer_required_message);
                        case LOCAL_VEHICLE_CANNOT_CREATE_FUELLOG: return context.getString(R.string.local_vehicle_cannot_create_fuellog_content);
                        case WRONG_ACCOUNT_TYPE: return context.getString(R.string.wrong_account_type_description);
                        case LOGOUT_OPTION_AFTER_POST_TRIP:  return context.getString(R.string.logout_after_posttrip_content);
                        case DETECTED_WIRELESS_NETWORKS:  return context.getString(R.string.detected_wireless_network_content);
                        case DVIR_CONFIRMATION: return context.getString(R.string.confirm_corrected_dvir_description);
                        // The specific explanation and the shared refresh explanation are joined
                        // with a blank line between them. REFRESH_FORMS_AND_DVIR_DATA below
                        // follows the same layout.
                        case REFRESH_DRIVER_DATA: return context.getString(R.string.dialog_fragment_refresh_driver_data_explanation) + "\n\n"
                                + context.getString(R.string.dialog_fragment_refresh_explanation);
                        case REFRESH_FORMS_AND_DVIR_DATA:
                                return context.getString(R.string.dialog_fragment_refresh_forms_and_dvirs_explanation) + "\n\n"
                                + context.getString(R.string.dialog_fragment_refresh_explanation);
                        case LOCAL_SESSION_WARN: return context.getString(R.string.local_session_prompt_content);
                        case FORCE_VEHICLE_PRE_TRIP_DVIR: return context.getString(R.string.force_vehicle_pre_dvir_description);
                        case FORCE_TRAILER_PRE_TRIP_DVIR: return context.getString(R.string.force_trailer_pre_dvir_description);
                        case FORCE_VEHICLE_POST_TRIP_DVIR: return context.getString(R.string.force_vehicle_post_dvir_description);
                        case FORCE_TRAILER_POST_TRIP_DVIR: return context.getString(R.string.force_trailer_post_dvir_description);
                        case DRIVER_LOGOUT_CONFIRMATION: return context.getString(R.string.logout_confirmation_description);
                        case NO_SPECIAL_SUBTYPES_PROMPT:
                                // Each list arrives as a preformatted string under its own key,
                                // and an absent key becomes an empty string.
                                String disabled = bundle.getString("DISABLED_SUB_STATUSES", "");
                                String enabled = bundle.getString("ENABLED_SUB_STATUSES", "");
                                // Each non-blank list is wrapped in its own sentence resource. For
                                // example, with disabled "A" and enabled "B", the result is the
                                // disabled sentence for A, a newline, then the enabled sentence
                                // for B.
                                if(ClientUtils.isNotBlank(disabled)){
                                        disabled = context.getString(R.string.special_subtypes_has_been_disabled, disabled);
                                }
                                if(ClientUtils.isNotBlank(enabled)){
                                        // The newline is appended only when both parts are
                                        // present, so a single part never carries a stray line
                                        // break.
                                        if(ClientUtils.isNotBlank(disabled)){
                                                disabled += "\n";
                                        }
                                        enabled = context.getString(R.string.special_subtypes_has_been_enabled, enabled);
                                }
                                return disabled + enabled;
                        case REMIND_ABOUT_SHIPMENT_DIAlOG:return context.getString(R.string.remind_shipment_dialog_message);
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING://FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME://FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME://FALL-THROUGH
                        case ALERT_ABOUT_NO_DRIVING_TIME://FALL-THROUGH
                        // Like getTitle, these cases delegate to DriverLimitsWatcher with this
                        // constant so the text matches the specific limit.
                        case ALERT_ABOUT_REST_BREAK_TO_SHORT: return DriverLimitsWatcher.getStatusMessage(context, this);

                        // Resolved through the application context rather than the Context
                        // argument, so this one message does not depend on the caller's Context.
                        case STOP_NAVIGATION_CONFIRMATION: return FieldWarriorApplication.getAppContext().getString(R.string.stop_navigation_confirmation);
                        case DVIR_SWITCH_TO_ONDUTY: return context.getString(R.string.switch_to_onduty_dvir_description);
                        case FUEL_SWITCH_TO_ONDUTY: return context.getString(R.string.switch_to_onduty_fuel_description);
                        case UNHITCH_TRAILER_AFTER_POST_TRIP:
                                // The chain is checked link by link before the trailer name is
                                // read. A missing driver, car or hitched trailer formats the
                                // message with an empty name instead of failing.
                                Driver driver = DriverSession2.getCurrentDriver();
                                return context.getString(R.string.unhitch_trailer_post_trip_trailers,
                                        driver == null || driver.getCar() == null || driver.getCar().getHitchedTrailer() == null ? ""
                                                : DriverSession2.getCurrentDriver().getCar().getHitchedTrailer().getName());
                        case DVIR_TWO_PRE_TRIP_IN_ROW: return context.getString(R.string.dvir_two_pre_trip_in_row_content);
                        case DVIR_TWO_POST_TRIP_IN_ROW: return context.getString(R.string.dvir_two_post_trip_in_row_content);
                        case CLEAR_APP_DATA: return context.getString(R.string.clear_app_data_description);
                        case UPDATE_APP_AVAILABLE: return context.getString(R.string.new_version);
                        case NO_UPDATE_APP_AVAILABLE: return context.getString(R.string.no_update_available);
                        case DOWNLOAD_SYGIC_NAV: return context.getString(R.string.dow_sygic_nav);
                        case DATA_RECORDING_COMPLIANCE://FALL-THROUGH
                        case DATA_TRANSFER_COMPLIANCE://FALL-THROUGH
                        case ENGINE_SYNC_COMPLIANCE://FALL-THROUGH
                        case POSITION_COMPLIANCE://FALL-THROUGH
                        case POWER_COMPLIANCE://FALL-THROUGH
                        // The advice text for compliance dialogs uses the same code-minus-100
                        // lookup as the title. For example, ENGINE_SYNC_COMPLIANCE (112) asks for
                        // entry 12.
                        case TIMING_COMPLIANCE: return AbstractEventDM.getDMAdvice(context, this.code - 100);
                        case ASK_FOR_PERMISSIONS: return context.getString(R.string.permission_not_granted_description);
                        case DEVICE_COMPATIBILITY_GARMIN: return context.getString(R.string.device_compatibility_warning_garmin_content);
                        case DEVICE_COMPATIBILITY_NON_GARMIN: return context.getString(R.string.device_compatibility_warning_non_garmin_content);
                        // The whole message is supplied by the caller under this key, and there is
                        // no resource fallback beyond an empty string.
                        case MAP_UPDATE_AVAILABLE: return bundle.getString("INFO_GROUP_DIALOG_PROMPT", "");
                        case DRIVER_LOGGED_IN_ON_ANOTHER_DEVICE:
                                // The logged-in driver's name comes from the bundle and becomes an
                                // empty string when absent.
                                return context.getString(R.string.another_device_loged_in_description, bundle.getString("NAME_OF_LOGGED_DRIVER", ""));
                        case ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS: return context.getString(R.string.dialog_create_shipment_on_start_route_content);
                        case FTS_LINK_FIRMWARE_UPGRADE_REQUEST:return context.getString(R.string.fts_upgrade_confirmation);
                        case FTS_LINK_FIRMWARE_UPGRADE_COMPLETE:
                                // This is the only case that tolerates a null bundle. Success text
                                // is chosen only when the flag is present and true, and anything
                                // else, including a missing key, gives the incomplete text.
                                return bundle != null && bundle.getBoolean("FTS_LINK_FIRMWARE_UPGRADE_COMPLETE_EXTRA") ?
                                        context.getResources().getString(R.string.fts_upgrade_successful) :
                                        context.getResources().getString(R.string.fts_upgrade_incomplete);
                        case INCONSISTENCY_IN_EL_ENGINE: return context.getString(R.string.inconsistency_in_el_engine_description);
                        case COULDNT_ACCEPT_LOG_WITHOUT_VEHICLE: return context.getString(R.string.could_not_mark_log_as_accepted_content);
                        case INCORRECT_FUEL_LOG: return context.getString(R.string.dialog_incorrect_fuel_log_message);
                        case AUTO_DRIVING_SHORTENING_FORBIDDEN: return context.getString(R.string.driving_shortening_dialog_message);
                        case INSTALL_UPDATE_OTA: return context.getString(R.string.updates_available_ota_content);
                        case DOWNLOAD_UPDATE_WEB: return context.getString(R.string.ask_for_upgrade_prompt);
                        case PROBLEM_DURING_LOGOUT: return context.getString(R.string.problem_during_logout_description);
                        case PROBLEM_LOGIN_CORRUPTED: return context.getString(R.string.problem_during_login_description);
                        case CHOOSE_LOGS_DIR: return context.getString(R.string.choose_logs_folder_body);
                        // The selected folder name is formatted into the confirmation text, or an
                        // empty name is used when the key is absent.
                        case CONFIRM_LOGS_DIR: return context.getString(R.string.confirm_selection_body, bundle.getString("LOGS_FOLDER_NAME", ""));
                        case VEHICLE_IN_USE://FALL-THROUGH
                        case VEHICLE_IN_USE_WITH_ONE_VEHICLE:
                                // Both names are read with empty defaults and wrapped in
                                // parentheses only when non-blank. For example, "Truck 7" becomes
                                // "(Truck 7)", while a blank value passes through unchanged and
                                // leaves no empty brackets in the formatted text.
                                String nameFromResponse = bundle.getString("NAME_FROM_RESPONSE", "");
                                String vehicleFromRequest = bundle.getString("VEHICLE_NAME_FROM_REQUEST", "");
                                nameFromResponse = ClientUtils.isNotBlank(nameFromResponse) ? "(" + nameFromResponse + ")": nameFromResponse;
                                vehicleFromRequest = ClientUtils.isNotBlank(vehicleFromRequest) ? "(" + vehicleFromRequest + ")"
                                        : vehicleFromRequest;
                                // Like STOP_NAVIGATION_CONFIRMATION, this message is resolved
                                // through the application context rather than the argument.
                                return FieldWarriorApplication.getAppContext().getString(R.string.vehicle_in_use_by_another_driver, nameFromResponse, vehicleFromRequest);
                        case LOGGING_OUT_OF_ANOTHER_DEVICE:
                                // Reassigns the variable declared in the VEHICLE_IN_USE case,
                                // since every case shares the single scope of the switch block.
                                // Here the name is used without parentheses.
                                nameFromResponse = bundle.getString("NAME_FROM_RESPONSE", "");
                                return FieldWarriorApplication.getAppContext().getString(R.string.logging_out_of_another_device_message, nameFromResponse);
                        case TRAILER_HAS_BEEN_UNHITCHED:
                                String trailerName = bundle.getString("TRAILER_NAME", "");
                                // The trailer name is read from the bundle with an empty default
                                // and formatted into the unhitched notice.
                                return context.getString(R.string.trailer_unchithed, trailerName);
                        case DIALOG_CHECK_NOT_CERTIFIED_DAYS: return context.getString(R.string.dialog_check_not_certified_days_description);
                        case AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR: return context.getString(R.string.after_unhitch_ask_for_post_trip_dvir_description);
                        case AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR: return context.getString(R.string.after_hitch_ask_for_pre_trip_dvir_description);
                        case BACKGROUND_LOCATION_ACCESS_INFO: return context.getString(R.string.background_location_dialog_message);
                        // Every constant declared above has a case in this switch, so only a
                        // constant added later and left out here would produce an empty message.
                        default:
                                return "";
                }
        }

        /**
         * Returns a raw resource id, with 0 meaning no sound. The driver-limit block delegates to
         * DriverLimitsWatcher, and all six compliance constants share one malfunction sound. The
         * alert block and all other dialogs return 0.
         */
        public int getSoundResId(){
                switch (this){
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING:
                                return DriverLimitsWatcher.getAlertSoundRes(this);
                        case POWER_COMPLIANCE://FALL-THROUGH
                        case ENGINE_SYNC_COMPLIANCE://FALL-THROUGH
                        case TIMING_COMPLIANCE://FALL-THROUGH
                        case POSITION_COMPLIANCE://FALL-THROUGH
                        case DATA_RECORDING_COMPLIANCE://FALL-THROUGH
                        case DATA_TRANSFER_COMPLIANCE:
                                return R.raw.malfunction_occured;
                }
                return 0;
        }

        /**
         * The checks run in order: a null driver is rejected before isViolationSoundAllowed is
         * called on it, then the driver setting and the app preference must both allow sound. Only
         * the four driver-limit constants then return true. The compliance constants have a sound
         * id but are not reported here.
         */
        public boolean shouldPlaySound(){
                if(DriverSession2.getCurrentDriver() == null
                        || !DriverSession2.getCurrentDriver().isViolationSoundAllowed()
                        || !AppPreferences.getInstance().isVoiceOverOnViolations()){
                        return false;
                }
                switch (this){
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING:
                                return true;
                }
                return false;
        }

        /**
         * Returns the AbstractEventDM code symbol for compliance dialogs, again using code minus
         * 100, and null for every other constant.
         */
        public String getCodeSymbol(){
                switch (this){
                        case DATA_RECORDING_COMPLIANCE://FALL-THROUGH
                        case DATA_TRANSFER_COMPLIANCE://FALL-THROUGH
                        case ENGINE_SYNC_COMPLIANCE://FALL-THROUGH
                        case POSITION_COMPLIANCE://FALL-THROUGH
                        case POWER_COMPLIANCE://FALL-THROUGH
                        case TIMING_COMPLIANCE: return AbstractEventDM.getDMCodeSymbol(this.code - 100);
                }
                return null;
        }

        /**
         * Returns true only for a driver-limit constant whose remaining time from
         * DriverLimitsWatcher is greater than 0. For example, a remaining time of 5 gives true and
         * 0 gives false. Every other constant gives false.
         */
        public boolean isLimitExceeded(){
                switch (this){
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING:
                                return DriverLimitsWatcher.getRemainingTime(this) > 0;
                }
                return false;
        }

        /**
         * This is the exact complement of isLimitExceeded for the four driver-limit constants: a
         * remaining time of 0 or less gives true. Both methods return false for every other
         * constant.
         */
        public boolean isWithinLimit(){
                switch (this){
                        case DRIVER_LIMIT_DAILY_DRIVING://FALL-THROUGH
                        case DRIVER_LIMIT_DAILY_ON_DUTY://FALL-THROUGH
                        case DRIVER_LIMIT_SHORT_BREAK://FALL-THROUGH
                        case DRIVER_LIMIT_WEEKLY_DRIVING:
                                return DriverLimitsWatcher.getRemainingTime(this) <= 0;
                }
                return false;
        }

        /**
         * Decides whether the dialog offers a second button, whose label comes from
         * getNegativeButtonText. The result also drives getDelay, so adding or removing a constant
         * here changes whether that dialog is delayed while driving.
         */
        public boolean hasNegativeButton(){
                switch (this){
                        case WARN_ABOUT_SLEEPER_AFTER_SEAT_PASSENGER://FALL-THROUGH
                        case DVIR_ISSUE_IN_CAR_WARNING: //FALL-THROUGH
                        case ROUTE_WITH_UNCOMPLETED_STOPS: //FALL-THROUGH
                        case PROCEED_WITHOUT_TRAILER://FALL-THROUGH
                        case LOGOUT_OPTION_AFTER_POST_TRIP:////////FALL-THROUGH
                        case DETECTED_WIRELESS_NETWORKS:///////////FALL-THROUGH
                        case DVIR_CONFIRMATION:////////////////////FALL-THROUGH
                        case REFRESH_DRIVER_DATA://////////////////FALL-THROUGH
                        case REFRESH_FORMS_AND_DVIR_DATA://///////FALL-THROUGH
                        case FORCE_VEHICLE_PRE_TRIP_DVIR://////////FALL-THROUGH
                        case FORCE_TRAILER_PRE_TRIP_DVIR://////////FALL-THROUGH
                        case FORCE_VEHICLE_POST_TRIP_DVIR://///////FALL-THROUGH
                        case FORCE_TRAILER_POST_TRIP_DVIR://///////FALL-THROUGH
                        case DRIVER_LOGOUT_CONFIRMATION:///////////FALL-THROUGH
                        case REMIND_ABOUT_SHIPMENT_DIAlOG://///////FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_DAILY_TIME://FALL-THROUGH
                        case ALERT_ABOUT_NO_ON_DUTY_WEEKLY_TIME:
                        case ALERT_ABOUT_NO_DRIVING_TIME:
                        case ALERT_ABOUT_REST_BREAK_TO_SHORT: //FALL-THROUGH
                        case STOP_NAVIGATION_CONFIRMATION://///FALL-THROUGH
                        case DVIR_SWITCH_TO_ONDUTY:////////////////FALL-THROUGH
                        case FUEL_SWITCH_TO_ONDUTY:////////////////FALL-THROUGH
                        case UNHITCH_TRAILER_AFTER_POST_TRIP://////FALL-THROUGH
                        case DVIR_TWO_PRE_TRIP_IN_ROW://///////////FALL-THROUGH
                        case DVIR_TWO_POST_TRIP_IN_ROW:////////////FALL-THROUGH
                        case CLEAR_APP_DATA:///////////////////////FALL-THROUGH
                        case DOWNLOAD_SYGIC_NAV:///////////////////FALL-THROUGH
                        case ASK_FOR_PERMISSIONS: //FALL-THROUGH
                        case MAP_UPDATE_AVAILABLE: //FALL-THROUGH
                        case ATTACH_ROUTE_MANIFEST_TO_SHIPMENTS:///FALL-THROUGH
                        case FTS_LINK_FIRMWARE_UPGRADE_REQUEST:////FALL-THROUGH
                        case INCONSISTENCY_IN_EL_ENGINE:///////////FALL-THROUGH
                        case INSTALL_UPDATE_OTA: //////////////////FALL-THROUGH
                        case DOWNLOAD_UPDATE_WEB://////////////////FALL-THROUGH
                        case CHOOSE_LOGS_DIR://////////////////////FALL-THROUGH
                        case CONFIRM_LOGS_DIR://///////////////////FALL-THROUGH
                        case VEHICLE_IN_USE:///////////////////////FALL-THROUGH
                        case VEHICLE_IN_USE_WITH_ONE_VEHICLE://///FALL-THROUGH
                        case DIALOG_CHECK_NOT_CERTIFIED_DAYS:////FALL-THROUGH
                        case AFTER_UNHITCH_ASK_FOR_POST_TRIP_DVIR:///FALL-THROUGH
                        case AFTER_HITCH_ASK_FOR_PRE_TRIP_DVIR:
                                return true;
                        // Mirrors the trailer test in getTitle and getMessage, so the
                        // confirm-trailer variant shows a single button and the trailer-required
                        // variant shows two.
                        case MANDATORY_HITCHING_TRAILER_ON_LOGIN:
                                // only offered while no trailer is known for the session
                                return DriverSession2.getPresentedTrailer() == null;
                        // This boolean resource also chooses the positive label in
                        // getPositiveButtonText. Changing it switches both the button set and the
                        // label together.
                        case UPDATE_APP_AVAILABLE:
                                return FieldWarriorApplication.getAppContext().getResources()
                                        .getBoolean(R.bool.update_app_available_dialog_is_negative_button);
                }
                return false;
        }

        /**
         * Returns a string resource id for the positive button. The default is the platform's
         * generic yes for any constant not listed.
         */
        public int getPositiveButtonText(){
                switch (this){
                        case CONFIRM_LOGS_DIR: return R.string.confirm;
                        case DVIR_SWITCH_TO_ONDUTY://////////FALL-THROUGH
                        case FUEL_SWITCH_TO_ONDUTY:
                                return R.string.change_duty_status;

                        case PROCEED_WITHOUT_TRAILER://FALL-THROUGH
                        case MAP_UPDATE_AVAILABLE: /////FALL-THROUGH
                        case FORCE_VEHICLE_PRE_TRIP_DVIR://////FALL-THROUGH
                        case FORCE_VEHICLE_POST_TRIP_DVIR:////FALL-THROUGH
                        case FORCE_TRAILER_PRE_TRIP_DVIR://///FALL-THROUGH
                        case FORCE_TRAILER_POST_TRIP_DVIR:
                                return R.string.proceed;
                        case DOWNLOAD_SYGIC_NAV:
                                return R.string.download;
                        case INCONSISTENCY_IN_EL_ENGINE:
                                return R.string.refresh_calculation;
                        case DIALOG_CHECK_NOT_CERTIFIED_DAYS:
                                return R.string.review;
                        case VEHICLE_IN_USE://FALL-THROUGH
                        case VEHICLE_IN_USE_WITH_ONE_VEHICLE:
                                return R.string.yes_select_it;
                        case UPDATE_APP_AVAILABLE:
                                // When the resource flag is true, the dialog gets an update label
                                // paired with a negative button. When it is false, it falls back
                                // to yes and hasNegativeButton reports no second button.
                                return FieldWarriorApplication.getAppContext().getResources()
                                        .getBoolean(R.bool.update_app_available_dialog_is_negative_button)
                                        ? R.string.update : android.R.string.yes;
                        case DOWNLOAD_UPDATE_WEB:
                                return R.string.download_now;
                        case CHOOSE_LOGS_DIR:
                                return R.string.choose_folder;

                        default:
                                return android.R.string.yes;
                }
        }

        /**
         * Returns the negative button's string resource id, defaulting to the platform's generic
         * no. The label only matters for constants where hasNegativeButton is true; all of the
         * specific cases listed here are in that set.
         */
        public int getNegativeButtonText(){
                switch (this){
                        case FTS_LINK_FIRMWARE_UPGRADE_REQUEST:
                        case INSTALL_UPDATE_OTA:
                        case DOWNLOAD_UPDATE_WEB: return R.string.not_now;
                        case DIALOG_CHECK_NOT_CERTIFIED_DAYS:
                                return R.string.later;
                        case VEHICLE_IN_USE:
                                return R.string.change_vehicle_preference;
                        case VEHICLE_IN_USE_WITH_ONE_VEHICLE:
                                return R.string.logout;
                        case CHOOSE_LOGS_DIR:
                                return R.string.later;
                        case CONFIRM_LOGS_DIR:
                                return R.string.change_folder;
                        default:
                                return android.R.string.no;
                }
        }

        /**
         * Returns 20 only while the session's effective duty type is DRIVING and the dialog has no
         * negative button, and 0 otherwise. For example, while driving, DRIVER_LIMIT_DAILY_DRIVING
         * gives 20 but ALERT_ABOUT_NO_DRIVING_TIME gives 0. MANDATORY_HITCHING_TRAILER_ON_LOGIN
         * varies with whether a trailer is presented.
         */
        public long getDelay() {
                if (DriverSession2.getEffectiveDutyType() == DutyType.DRIVING && !hasNegativeButton()) {
                        return 20L;
                }
                return 0L;
        }
}
