/*
 * Keeps the app's settings and small pieces of state in one SharedPreferences file, reached
 * through a lazily created singleton that holds no data of its own. Each getter reads its key with
 * a fixed default, so an unset key behaves like that default. Each setter writes through an Editor
 * with apply(). Many setters first compare with the current value and skip the write when nothing
 * changes. The drivers list is spread over a size key plus one indexed key per entry, and
 * clearDriversList, saveDriversList and getDriversList must agree on that layout.
 */
package com.valnovo.mobileclient.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.domain.Driver;
import com.valnovo.mobileclient.session.DriverSession;
import com.valnovo.mobileclient.session.DriverSession2;

import java.util.ArrayList;

public class AppPreferences {

	/**
	 * Name of the single preferences file that every key below lives in; clearAllPreferences
	 * empties this whole file, not single keys.
	 */
	public static final String PREFERENCES_FILE_NAME = "com.valnovo.mobileclient.prefferences";

	/*
	preference keys
	 */
	public static final String COMPANY_KEY = "companyKey";
	public static final String DEVICE_ID = "deviceId";
	public static final String TIME_FORMAT_HOS_IN_DAYS = "TIME_FORMAT_HOS_IN_DAYS";
	public static final String SETTINGS_NIGHT_MODE_PREF = "SETTINGS_NIGHT_MODE_PREF";
	public static final String SETTINGS_FONT_SIZE_PREF = "SETTINGS_FONT_SIZE_PREF";
	public static final String SETTINGS_MESSENGER_FONT_TUTORIAL_SHOWN_PREF = "SETTINGS_MESSENGER_FONT_TUTORIAL_SHOWN_PREF";
	public static final String SETTINGS_MESSENGER_FONT_SIZE_PREF = "SETTINGS_MESSENGER_FONT_SIZE_PREF";
	public static final String SETTINGS_ASC_SOUND_PREF = "SETTINGS_ASC_SOUND_PREF";
	public static final String USE_VOICE_OVER_ON_VIOLATIONS_PREF = "USE_VOICE_OVER_ON_VIOLATIONS_PREF";
	public static final String SETTINGS_BETA_VERSION_LINK_PREF = "SETTINGS_BETA_VERSION_LINK_PREF";

	public static final String NAVIGATION_BUTTON_VISIBLE = "NAVIGATION_BUTTON_VISIBLE";
	public static final String NAVIGATION_FRAGMENT_TO_OPEN = "NAVIGATION_FRAGMENT_TO_OPEN";
	public static final String SETTINGS_FRESH_LOGIN = "SETTINGS_FRESH_LOGIN";
	public static final String CRADLEPOINT_PASS = "CRADLEPOINT_PASS";
	public static final String CRADLEPOINT_SHOWING_AP = "CRADLEPOINT_SHOWING_AP";
	public static final String CRADLEPOINT_OUTPUT_PORT = "CRADLEPOINT_OUTPUT_PORT";
	public static final String CRADLEPOINT_OUTPUT_IP = "CRADLEPOINT_OUTPUT_IP";
	public static final String CRADLEPOINT_INPUT_PORT = "CRADLEPOINT_INPUT_PORT";
	public static final String CRADLEPOINT_INPUT_IP = "CRADLEPOINT_INPUT_IP";
	/**
	 * host:port of the fleet server to use instead of the built-in addresses, e.g. 127.0.0.1:22380.
	 */
	public static final String FLEET_SERVER_HOST = "FLEET_SERVER_HOST";

	public static final String FILLING_SHIPMENTS_STARTED = "FILLING_SHIPMENTS_STARTED";

	protected static final String USING_INCABIN_ALERTS_TTS = "USING_INCABIN_ALERTS_TTS";

	public static final String DISABLING_USAGE_OF_WEB_BROWSER_PREFF = "DISABLING_USAGE_OF_WEB_BROWSER_PREFF";

	/**
	 * Flag informs if driver wants to use sleeper split feature inside planning mode.
	 */
	public static final String PLANNING_SPLIT_SLEEPER_FUNCTIONALITY_ENABLED = "PLANNING_SPLIT_SLEEPER_FUNCTIONALITY_ENABLED";

	/**
	 * If enabled (or not set at all) there will be 5 minutes buffer for ASC going from YM to ON,D.
	 */
	public static final String FIVE_MIN_ASC_TO_DRIVING_BUFFER_ENABLED = "FIVE_MIN_ASC_TO_DRIVING_BUFFER_ENABLED";

	/**
	 * Prefix only: the delivery id is appended to form the real key, so id 42 gives
	 * LAST_DOWNLOAD_OF_AUTO_DATA42 and a null id gives LAST_DOWNLOAD_OF_AUTO_DATAnull.
	 */
	public static final String LAST_DOWNLOAD_OF_AUTO_DATA = "LAST_DOWNLOAD_OF_AUTO_DATA";


	/**
	 * List of drivers ids that are using the same driver at the moment.
	 */
	private static final String SHARED_PREF_DRIVERS_LIST_ITEM_NO= "SHARED_PREF_DRIVERS_LIST_ITEM_NO";

	/**
	 * Holds the entry count for the drivers list; the entries themselves sit under
	 * SHARED_PREF_DRIVERS_LIST_ITEM_NO plus the index, so two drivers use ITEM_NO0 and ITEM_NO1.
	 */
	private static final String SHARED_PREF_DRIVERS_LIST_SIZE= "SHARED_PREF_DRIVERS_LIST_SIZE";

	/**
	 * Created on the first getInstance call; it carries no fields, so every caller reads the same
	 * file.
	 */
	private static AppPreferences instance;

	private AppPreferences() {
	}

	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	/**
	 * Looked up from the application context on every call rather than cached; mode 0 is
	 * MODE_PRIVATE, so the file is private to the app.
	 */
	private static SharedPreferences getPreferences() {
		return FieldWarriorApplication.getAppContext().getSharedPreferences(PREFERENCES_FILE_NAME, 0);
	}

    public String getCompanyKey() {
		return getPreferences().getString(COMPANY_KEY, null);
    }

    public void setCompanyKey(String newCompanyKey) {
		// Skips the write when the stored key already matches, so repeated sets with the same
		// value cause no disk activity.
		if (ClientUtils.isEqualSafe(getCompanyKey(), newCompanyKey)) {
			return;
		}
        Editor editor = getPreferences().edit();
        editor.putString(COMPANY_KEY, newCompanyKey);
        // apply() updates the in-memory copy at once, so a following getCompanyKey sees the new
        // value, while the disk write happens in the background.
        editor.apply();
    }

	public String getDeviceId() {
		return getPreferences().getString(DEVICE_ID, null);
	}

	public void setDeviceId(String newDeviceId) {
		Editor editor = getPreferences().edit();
		editor.putString(DEVICE_ID, newDeviceId);
		editor.apply();
	}

	public void setTimeFormatHosInDays(boolean newValue) {
		if (isTimeFormatHosInDays() == newValue) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putBoolean(TIME_FORMAT_HOS_IN_DAYS, newValue);
		editor.apply();
	}

	public boolean isNightMode() {
		return getPreferences().getBoolean(SETTINGS_NIGHT_MODE_PREF, false);
	}

	public void setNightMode(boolean newIsNightMode) {
		if (isNightMode() == newIsNightMode) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putBoolean(SETTINGS_NIGHT_MODE_PREF, newIsNightMode);
		editor.apply();
	}

	public boolean isTimeFormatHosInDays() {
		return getPreferences().getBoolean(TIME_FORMAT_HOS_IN_DAYS, false);
	}

	public int getFontSize() {
		// Default 2 applies until a size is saved; setFontSize compares against this, so saving 2
		// on a fresh install writes nothing.
		return getPreferences().getInt(SETTINGS_FONT_SIZE_PREF, 2);
	}

	public void setFontSize(int newFontSize) {
		if (getFontSize() == newFontSize) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putInt(SETTINGS_FONT_SIZE_PREF, newFontSize);
		editor.apply();
	}

	public int getMessengerFontTutorialShown() {
		return getPreferences().getInt(SETTINGS_MESSENGER_FONT_TUTORIAL_SHOWN_PREF, 0);
	}

	public void setMessengerFontTutorialShown(int showed) {
		Editor editor = getPreferences().edit();
		editor.putInt(SETTINGS_MESSENGER_FONT_TUTORIAL_SHOWN_PREF, showed);
		editor.apply();
	}

	public float getMessengerFontSize() {
		// Unset means 1.0f; setMessengerFontSize compares floats exactly, so only an identical
		// value skips the write.
		return getPreferences().getFloat(SETTINGS_MESSENGER_FONT_SIZE_PREF, 1.0f);
	}

	public void setMessengerFontSize(float fontSize) {
		if (getMessengerFontSize() == fontSize) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putFloat(SETTINGS_MESSENGER_FONT_SIZE_PREF, fontSize);
		editor.apply();
	}

	public boolean isAscSoundEnabled() {
		return getPreferences().getBoolean(SETTINGS_ASC_SOUND_PREF, false);
	}

	public void setAscSoundEnabled(boolean ascSoundEnabled) {
		if (isAscSoundEnabled() == ascSoundEnabled) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putBoolean(SETTINGS_ASC_SOUND_PREF, ascSoundEnabled);
		editor.apply();
	}

	public boolean isVoiceOverOnViolations() {
		return getPreferences().getBoolean(USE_VOICE_OVER_ON_VIOLATIONS_PREF, false);
	}

	public void setVoiceOverOnViolations(boolean betaVersionLink) {
		if (isVoiceOverOnViolations() == betaVersionLink) {
			return;
		}
		Editor editor = getPreferences().edit();
		editor.putBoolean(USE_VOICE_OVER_ON_VIOLATIONS_PREF, betaVersionLink);
		editor.apply();
	}

	public String getBetaVersionLink() {
		return getPreferences().getString(SETTINGS_BETA_VERSION_LINK_PREF, "");
	}

	public void setBetaVersionLink(String betaVersionLink) {
		Editor editor = getPreferences().edit();
		editor.putString(SETTINGS_BETA_VERSION_LINK_PREF, betaVersionLink);
		editor.apply();
	}

	/**
	 * Both values go into one Editor and one apply(), so readers never see a new visible flag
	 * paired with the previous fragment name.
	 */
	public void saveNavigationTarget(boolean visible, String fragmentToOpen) {
		Editor editor = getPreferences().edit();
		editor.putBoolean(NAVIGATION_BUTTON_VISIBLE, visible);
		editor.putString(NAVIGATION_FRAGMENT_TO_OPEN, fragmentToOpen);
		editor.apply();

	}

	public boolean isNavigationButtonVisible() {
		return getPreferences().getBoolean(NAVIGATION_BUTTON_VISIBLE, false);
	}

	public String getNavigationFragmentToOpen() {
		return getPreferences().getString(NAVIGATION_FRAGMENT_TO_OPEN, "");
	}

	public void clearFreshLogin(){
		Editor editor = getPreferences().edit();
		editor.putInt(SETTINGS_FRESH_LOGIN,0);
		// Stores 0 so getFreshLogin stops reporting its default of 1; only clearAllPreferences, by
		// removing the key, brings the default back.
		editor.apply();
	}

	/**
	 * Value 1 (default) means a fresh login; clearFreshLogin sets it to 0.
	 */
	public Integer getFreshLogin(){
		return getPreferences().getInt(SETTINGS_FRESH_LOGIN,1);

	}

	public String getCradlepointPass() {
		return getPreferences().getString(CRADLEPOINT_PASS, "<cradlepoint-password>");
	}

	public void setCradlepointPass(String pass) {
		Editor editor = getPreferences().edit();
		editor.putString(CRADLEPOINT_PASS,pass);
		editor.apply();
	}

	public boolean isCradlepointShowingAp() {
		return getPreferences().getBoolean(CRADLEPOINT_SHOWING_AP,false);
	}

	public void setCradlepointShowingAp(boolean show) {
		Editor editor = getPreferences().edit();
		editor.putBoolean(CRADLEPOINT_SHOWING_AP,show);
		editor.apply();
	}

	public int getCradlepointOutputPort() {
		return getPreferences().getInt(CRADLEPOINT_OUTPUT_PORT,10001);
	}

	public void setCradlepointOutputPort(int port) {
		Editor editor = getPreferences().edit();
		editor.putInt(CRADLEPOINT_OUTPUT_PORT,port);
		editor.apply();
	}

	public String getCradlepointOutputIp() {
		return getPreferences().getString(CRADLEPOINT_OUTPUT_IP,"192.168.0.1");
	}

	public void setCradlepointOutputIp(String ip) {

		Editor editor = getPreferences().edit();
		editor.putString(CRADLEPOINT_OUTPUT_IP,ip);
		editor.apply();
	}

	public int getCradlepointInputPort() {
		return getPreferences().getInt(CRADLEPOINT_INPUT_PORT,10000);
	}

	public void setCradlepointInputPort(int port) {

		Editor editor = getPreferences().edit();
		editor.putInt(CRADLEPOINT_INPUT_PORT,port);
		editor.apply();

	}

	public String getCradlepointInputIp() {
		return getPreferences().getString(CRADLEPOINT_INPUT_IP,null);
	}

	public void setCradlepointInputIp(String ip) {
		Editor editor = getPreferences().edit();
		editor.putString(CRADLEPOINT_INPUT_IP,ip);
		editor.apply();
	}

	/**
	 * Null when the key has never been written; the value is returned exactly as stored.
	 */
	public String getFleetServerHost() {
		return getPreferences().getString(FLEET_SERVER_HOST, null);
	}

	public boolean isFillingShipmentsStarted() {
		return getPreferences().getBoolean(FILLING_SHIPMENTS_STARTED, false);
	}

	public void setFillingShipmentsStarted(boolean started){
		Editor editor = getPreferences().edit();
		editor.putBoolean(FILLING_SHIPMENTS_STARTED,started);
		editor.apply();
	}

	public boolean isIncabinAlertsTts(){
		// Defaults to true, unlike most flags here, so an untouched install counts as using TTS.
		return getPreferences().getBoolean(USING_INCABIN_ALERTS_TTS, true);
	}

	public void setIncabinAlertsTts(boolean isTts){
		getPreferences().edit().putBoolean(USING_INCABIN_ALERTS_TTS, isTts).apply();
	}

	public boolean isIncabinAlertTtsAllowed(){
		// Either stored flag is enough; because isIncabinAlertsTts defaults to true, a fresh
		// install returns true here without looking at the driver.
		if(isIncabinAlertsTts() || isVoiceOverOnViolations()){
			return true;
		}
		Driver driver = DriverSession2.getLegacyDriver();
		// Otherwise the legacy driver decides: only usingIncabinAlertTTS equal to 2 allows it, and
		// no driver means false.
		return driver != null && driver.usingIncabinAlertTTS == 2;
	}

    public void setDisablingWebBrowser(boolean isDisabled) {
        Editor editor = getPreferences().edit();
        editor.putBoolean(DISABLING_USAGE_OF_WEB_BROWSER_PREFF, isDisabled);
        editor.apply();
    }

    public void setPlanningSplitSleeper(boolean isEnabled) {
		Editor editor = getPreferences().edit();
		editor.putBoolean(PLANNING_SPLIT_SLEEPER_FUNCTIONALITY_ENABLED, isEnabled);
		editor.apply();
	}

    public void setFiveMinAscBuffer(boolean isEnabled) {
		Editor editor = getPreferences().edit();
		editor.putBoolean(FIVE_MIN_ASC_TO_DRIVING_BUFFER_ENABLED, isEnabled);
		editor.apply();
	}

	public boolean isFiveMinAscBuffer() {
		return getPreferences().getBoolean(FIVE_MIN_ASC_TO_DRIVING_BUFFER_ENABLED, true);
	}

	public boolean isDisablingWebBrowser() {
		return getPreferences().getBoolean(DISABLING_USAGE_OF_WEB_BROWSER_PREFF, false);
	}

	public boolean isPlanningSplitSleeper() {
		// Unset counts as enabled, so the split sleeper feature is on until
		// setPlanningSplitSleeper(false) is saved.
		return getPreferences().getBoolean(PLANNING_SPLIT_SLEEPER_FUNCTIONALITY_ENABLED, true);
	}

	public long getLastAutoDataDownload(Long deliveryId) {
		// Reads the per-delivery key built from the prefix; 0 means no download was recorded for
		// that delivery.
		return getPreferences().getLong(LAST_DOWNLOAD_OF_AUTO_DATA+deliveryId,0);
	}

	public void setLastAutoDataDownload(Long deliveryId,long lastUpated) {
		Editor editor = getPreferences().edit();
		editor.putLong(LAST_DOWNLOAD_OF_AUTO_DATA+deliveryId,lastUpated);
		editor.apply();
	}

	/**
	 * Pairs with setLongPref: a stored 0 and an absent key both come back as null.
	 */
	public Long getLongPref(String key) {
		Long val = getPreferences().getLong(key, 0);
		return val != 0 ? val: null;
	}

	public void setLongPref(String key, Long value) {
		Editor editor = getPreferences().edit();

		// Null and 0 both remove the key instead of writing it, so setLongPref(k, 0L) followed by
		// getLongPref(k) gives null.
		if (value == null || value == 0) {
			editor.remove(key);
			editor.apply();
			return;
		}

		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * Clears the list of using the same driver.
	 */
	public void clearDriversList() {
		// Uses the stored count to know which indexed keys exist; with no count saved, size is 0
		// and only the size key removal runs.
		int size = getPreferences().getInt(SHARED_PREF_DRIVERS_LIST_SIZE, 0);
		Editor editor = getPreferences().edit();
		for (int i = 0; i < size; i++) {
			editor.remove(SHARED_PREF_DRIVERS_LIST_ITEM_NO + i);
		}
		editor.remove(SHARED_PREF_DRIVERS_LIST_SIZE);
		editor.apply();
	}

	/**
	 * Saves ids of drivers that use the same one driver.
	 *
	 * @param drivers list of drivers that use the same driver
	 */
	public void saveDriversList(ArrayList<DriverSession> drivers) {
		// When isEmpty holds, the method returns before clearing, so the previously saved list
		// stays in place.
		if (ClientUtils.isEmpty(drivers)) {
			return;
		}

		// Clearing first drops indices past the new size; saving 3 drivers after 5 removes
		// ITEM_NO3 and ITEM_NO4, which would otherwise linger.
		clearDriversList();
		int size = drivers.size();

		Editor userDataEditor = getPreferences().edit();

		// Count and entries go in one apply(), so getDriversList reads a size that matches the
		// written indices.
		userDataEditor.putInt(SHARED_PREF_DRIVERS_LIST_SIZE, size);
		for (int i = 0; i < size; i++) {
			String driverIdStr = SHARED_PREF_DRIVERS_LIST_ITEM_NO + i;
			DriverSession session = drivers.get(i);
			userDataEditor.putLong(driverIdStr, session.getDriverId());
		}

		userDataEditor.apply();
	}

	/**
	 * Returns a list of driver ids that use the same one driver.
	 *
	 * @return list of drivers ids
	 */
	public ArrayList<Long> getDriversList() {
		ArrayList<Long> ids = new ArrayList<>();
		int size = getPreferences().getInt(SHARED_PREF_DRIVERS_LIST_SIZE, 0);
		// Walks indices 0 to size-1; an index with no stored entry comes back as 0.
		for (int i = 0; i < size; i++) {
			String driverKeyStr = SHARED_PREF_DRIVERS_LIST_ITEM_NO + i;
			long id = getPreferences().getLong(driverKeyStr, 0);
			ids.add(id);
		}
		return ids;
	}

	public void clearAllPreferences() {
		// Wipes every key in the file, including the company key, device id and drivers list.
		getPreferences().edit().clear().apply();
	}

	//increase if any preference has to be deleted.
	public int getStorageVersion() {
		return 4;
	}

}
