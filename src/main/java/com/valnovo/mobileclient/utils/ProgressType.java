/*
 * Lists the kinds of progress dialog, each with an integer code and the string resource shown as
 * its prompt. Only the prompt resource has a getter.
 */
package com.valnovo.mobileclient.utils;

import com.brisazo.fieldwarrior.R;

public enum ProgressType {

	DEFAULT(0, R.string.progessing),
	ALL(1, 0), //special case - corresponding to all dialogs type

	HOS_LOGS_VERIFICATION(2, R.string.verification),
	FORM_UPLOAD(3, R.string.form_upload_prompt),
	SESSION_LOGOUT_OFFLINE(4, R.string.logout_prompt_offline),
	RESYNC_LOGS(5, R.string.resync_logs),
	AUTHENTICATION(6, R.string.authentication),
	APK_UPGRADE(7, R.string.upgrading),

	SESSION_LOGOUT(8, R.string.logout_prompt),

	EXTRACTING_MAPS(9, R.string.extracting_maps),
	DOWNLOADING_MAPS(10, R.string.downloading_maps),
	VEHICLES(11, R.string.downloading_vehicles),
	DOWNLOADING_GEOFENCES(14, R.string.downloading_geofences),
	DOWNLOADING_PROFILE_RULES(15, R.string.downloading_profile_rules),

	DVIR_UPLOAD(16, R.string.dvir_being_submitted),

	DRIVER_INFO(17, R.string.downloading_driver_data),

	EXPORT_LOGS_WS(18, R.string.export_logs_ws_loader_info),
	EXPORT_LOGS_EMAIL(19, R.string.export_logs_email_loader_info),
	/**
	 * Has the same code, 19, as EXPORT_LOGS_EMAIL, so the code alone cannot tell these two apart.
	 */
	EXPORT_LOGS_ALL_METHODS(19, R.string.export_logs_all_methods_loader_info),

	CHECKING_VIN(23, R.string.checking_vin),

	UPGRADING_FTSLINK(24, R.string.upgrading_ftslink),
	RECALCULATING(25, R.string.calculating),
	WAITING_FOR_ENGINE_DATA(26, R.string.waiting_for_engine_data),
	DISPATCH_ASSIGNING(27, R.string.assigning),

	CLEARING_APP_DATA(28, R.string.clearing_app_data),
	DOWNLOADING_DVIR(29, R.string.downloading_dvir),
	DOWNLOADING_FORMS(30, R.string.downloading_forms),
	SELECT_VEHICLE(31, R.string.vehicle_selection),
	UPDATE_DVIR(32, R.string.update_DVIR);

	/**
	 * The codes are not contiguous, with 12, 13, 20, 21 and 22 unused, so an ordinal cannot stand
	 * in for a code.
	 */
	private int code;
	private int promptResource;

	private ProgressType(int code, int promptResource) {
		this.code = code;
		this.promptResource = promptResource;
	}

	/**
	 * For ALL this returns 0, which Android treats as no resource, so callers must not resolve it
	 * as text.
	 */
	public int getPromptResource() {
		return promptResource;
	}

}
