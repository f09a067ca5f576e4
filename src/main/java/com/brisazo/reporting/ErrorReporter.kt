/*
 * Writes app errors and events to the Android log under one tag. Each entry ends with the user
 * info string set most recently. Until setUserInfo has run, that bracketed part is empty, because
 * userInfo starts as an empty string.
 */
package com.brisazo.reporting

import android.content.Context
import android.util.Log

/**
 * Reports errors and notable events of the app to the device log, tagged with the user the app
 * runs for (set by setUserInfo).
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    /**
     * Shared by all later reports; each setUserInfo call replaces it whole, and nothing clears it.
     */
    private var userInfo: String = ""

    @JvmStatic
    fun init(context: Context) {
        // Only logs the package name; the context is not kept.
        Log.i(TAG, "Reporting errors of ${context.packageName}")
    }

    @JvmStatic
    fun setUserInfo(name: String?, userId: String?, companyId: String?, isErrorMessage: Boolean) {
        // Null parts print as the text "null", e.g. "user: null, id: 7, company: null".
        userInfo = "user: $name, id: $userId, company: $companyId"
        if (isErrorMessage) {
            Log.e(TAG, "User info: $userInfo")
        } else {
            Log.i(TAG, "User info: $userInfo")
        }
    }

    @JvmStatic
    fun report(message: String?) {
        Log.e(TAG, "$message [$userInfo]")
    }

    @JvmStatic
    fun report(message: String?, key: String?, value: Any?) {
        // The key and value go in parentheses before the user part, e.g. "sync failed (code: 500)
        // [user: ...]".
        report("$message ($key: $value)")
    }

    @JvmStatic
    fun report(exception: Throwable?) {
        // The throwable is passed to Log.e, which prints its stack trace. The message text itself
        // contains nothing from the exception.
        Log.e(TAG, "Exception [$userInfo]", exception)
    }

    /**
     * Gives the same output as report(Throwable).
     */
    @JvmStatic
    fun reportException(exception: Throwable?) = report(exception)

    @JvmStatic
    fun reportEvent(message: String?, key: String?, value: Any?) {
        // Logged at info level, unlike the error-level report methods.
        Log.i(TAG, "$message ($key: $value) [$userInfo]")
    }
}
