/*
 * Answers feature-flag queries for the rest of the app through static accessors, all held in one
 * companion. init must run first to open the stored preferences. Each named accessor reads its
 * value on every call, under a key spelled the same as the method, so a change to the stored value
 * shows on the next call.
 */
package com.brisazo.flags

import android.content.Context
import android.content.SharedPreferences

/**
 * Flag accessors. The lettered flags have fixed values and are off; the named flags and the label
 * are read from the settings stored on the device, and are off (the label empty) until stored.
 */
abstract class FeatureFlags {

    companion object {
        /**
         * A plain field, not volatile, so a read on another thread is not guaranteed to see the
         * handle set by init unless something else orders the two.
         */
        private var settings: SharedPreferences? = null

        /**
         * Opens the stored flag settings; until it is called every named flag is off.
         */
        @JvmStatic fun init(context: Context) {
            // Calling init again just replaces the handle; MODE_PRIVATE keeps the file readable by
            // this app only.
            settings = context.getSharedPreferences("FEATURE_FLAGS", Context.MODE_PRIVATE)
        }

        /**
         * A missing key and a missing handle both give false; a stored value of another type under
         * the name makes getBoolean throw ClassCastException.
         */
        private fun flag(name: String): Boolean = settings?.getBoolean(name, false) ?: false

        /**
         * Every lettered accessor returns a constant, so callers can never see one turn on at
         * runtime.
         */
        @JvmStatic fun isFlagA(): Boolean = false
        @JvmStatic fun isFlagB(): Boolean = false
        @JvmStatic fun isFlagC(): Boolean = false
        @JvmStatic fun isFlagD(): Boolean = false
        @JvmStatic fun isFlagE(): Boolean = false
        @JvmStatic fun isFlagF(): Boolean = false
        @JvmStatic fun isFlagG(): Boolean = false
        @JvmStatic fun isFlagH(): Boolean = false
        @JvmStatic fun isFlagI(): Boolean = false
        @JvmStatic fun isFlagJ(): Boolean = false
        @JvmStatic fun isFlagK(): Boolean = false
        @JvmStatic fun isFlagL(): Boolean = false
        @JvmStatic fun isFlagM(): Boolean = false
        @JvmStatic fun isFlagN(): Boolean = false
        @JvmStatic fun isFlagO(): Boolean = false
        @JvmStatic fun isFlagP(): Boolean = false
        @JvmStatic fun isFlagQ(): Boolean = false
        @JvmStatic fun isFlagR(): Boolean = false
        @JvmStatic fun isFlagS(): Boolean = false

        /**
         * The key string is what selects the stored entry; change it and the accessor reads false
         * until a value is stored under the new key.
         */
        @JvmStatic fun isAlertSoundDisabled(): Boolean = flag("isAlertSoundDisabled")
        @JvmStatic fun isAscSuppressed(): Boolean = flag("isAscSuppressed")
        @JvmStatic fun isAudioRecordingEnabled(): Boolean = flag("isAudioRecordingEnabled")
        @JvmStatic fun isBleSwitchHandlingDisabled(): Boolean = flag("isBleSwitchHandlingDisabled")
        @JvmStatic fun isBluetoothDisabled(): Boolean = flag("isBluetoothDisabled")
        @JvmStatic fun isCertificationCheckDisabled(): Boolean = flag("isCertificationCheckDisabled")
        @JvmStatic fun isConnectionDisabled(): Boolean = flag("isConnectionDisabled")
        @JvmStatic fun isCradlepointDisabled(): Boolean = flag("isCradlepointDisabled")
        @JvmStatic fun isCradlepointSwitchHandlingDisabled(): Boolean = flag("isCradlepointSwitchHandlingDisabled")
        @JvmStatic fun isDebugTraceEnabled(): Boolean = flag("isDebugTraceEnabled")
        @JvmStatic fun isDriverPromptsDisabled(): Boolean = flag("isDriverPromptsDisabled")
        @JvmStatic fun isDrivingCheckDisabled(): Boolean = flag("isDrivingCheckDisabled")
        @JvmStatic fun isFakeDataEnabled(): Boolean = flag("isFakeDataEnabled")
        @JvmStatic fun isGpsDisabledForDebug(): Boolean = flag("isGpsDisabledForDebug")
        @JvmStatic fun isLocalOnly(): Boolean = flag("isLocalOnly")
        @JvmStatic fun isLocationCheckDisabled(): Boolean = flag("isLocationCheckDisabled")
        @JvmStatic fun isLogcatViewerEnabled(): Boolean = flag("isLogcatViewerEnabled")
        @JvmStatic fun isLoginRetryEnabled(): Boolean = flag("isLoginRetryEnabled")
        @JvmStatic fun isMonitoringDisabled(): Boolean = flag("isMonitoringDisabled")
        @JvmStatic fun isNotificationSuppressed(): Boolean = flag("isNotificationSuppressed")
        @JvmStatic fun isNotificationsDisabled(): Boolean = flag("isNotificationsDisabled")
        @JvmStatic fun isRelaxedVinCheck(): Boolean = flag("isRelaxedVinCheck")
        @JvmStatic fun isRelaxedValidation(): Boolean = flag("isRelaxedValidation")
        @JvmStatic fun isLockoutSuspended(): Boolean = flag("isLockoutSuspended")
        @JvmStatic fun isReplugWarningDisabled(): Boolean = flag("isReplugWarningDisabled")
        @JvmStatic fun isRollingBufferEnabled(): Boolean = flag("isRollingBufferEnabled")
        @JvmStatic fun isSessionRestoreEnabled(): Boolean = flag("isSessionRestoreEnabled")
        @JvmStatic fun isShortIntermediateInterval(): Boolean = flag("isShortIntermediateInterval")
        @JvmStatic fun isTtsMuted(): Boolean = flag("isTtsMuted")
        @JvmStatic fun isUpdateCheckDisabled(): Boolean = flag("isUpdateCheckDisabled")
        @JvmStatic fun isVinValidationDisabled(): Boolean = flag("isVinValidationDisabled")
        @JvmStatic fun areWarningsSuppressed(): Boolean = flag("areWarningsSuppressed")
        @JvmStatic fun shouldIgnoreEcuLocation(): Boolean = flag("shouldIgnoreEcuLocation")
        @JvmStatic fun shouldMakeTabsClickable(): Boolean = flag("shouldMakeTabsClickable")
        @JvmStatic fun skipForegroundService(): Boolean = flag("skipForegroundService")
        @JvmStatic fun useStartServiceOnly(): Boolean = flag("useStartServiceOnly")

        /**
         * getString can return null when null was stored under label; the elvis turns that, like a
         * missing key or a missing handle, into an empty string.
         */
        @JvmStatic fun getLabel(): String = settings?.getString("label", "") ?: ""
    }
}
