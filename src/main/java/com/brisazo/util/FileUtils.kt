/*
 * Resolves and creates storage directories and keeps the logs directory in two places: a URI
 * string persisted in SharedPrefs and an in-memory field. saveLogsDir and loadSavedLogsDir touch
 * only the stored copy, while setLogsDir and getLogsDir touch only the field, so callers must keep
 * them in step. The directory getters call ensureDirectory, which logs a diagnostic instead of
 * throwing when creation fails.
 */
package com.brisazo.util

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.File

object FileUtils {
/**
 * Returns true if the directory already exists or mkdirs creates it; on failure it logs the
 * storage state and permission state.
 */
@JvmStatic fun ensureDirectory(directory: File): Boolean {
    return if (directory.exists() || directory.mkdirs()) {
        true
    } else {
        Log.e(
            "FileUtils",
            "directory can't be created: " + directory + ", SD Card available? " + if (isSdCardMounted()) "Yes" else "No, Storage permissions? " + if (hasStoragePermissions()) "Yes" else "No"
        )
        false
    }
}

/**
 * Both read and write permissions must be granted; 0 is PERMISSION_GRANTED.
 */
private fun hasStoragePermissions(): Boolean {
    return ActivityCompat.checkSelfPermission(
        AppContextProvider.getContext(),
        Manifest.permission.READ_EXTERNAL_STORAGE
    ) == 0 && ActivityCompat.checkSelfPermission(
        AppContextProvider.getContext(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == 0
}

private fun isSdCardMounted(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}

@JvmStatic fun getDownloadsFile(fileName: String): File {
    return File(getDownloadsDir(), fileName)
}

@JvmStatic fun getDownloadsDir(): File {
    val downloadsDir = AppContextProvider.getContext()
        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    // getExternalFilesDir can return null when shared storage is unavailable, and this assertion
    // then throws; the ensureDirectory result is not checked.
    ensureDirectory(downloadsDir!!)
    return downloadsDir
}

private var logsDir: Uri? = null

@JvmStatic fun saveLogsDir(uri: Uri?) {
    SharedPrefs.getPrefs().edit().putString("LOGS_DIR_SP_KEY", uri.toString()).apply()
}

@JvmStatic fun loadSavedLogsDir(): Uri? {
    val uriStr= SharedPrefs.getPrefs().getString("LOGS_DIR_SP_KEY", null)
    return if (uriStr != null) {
        Uri.parse(uriStr)
    } else {
        null
    }
}

@JvmStatic fun setLogsDir(uri: Uri?) {
    logsDir = uri
}

@JvmStatic fun getLogsDir(): Uri? {
    return logsDir
}

@JvmStatic fun getFieldWarriorDir(): File {
    val directory: File = if (Build.VERSION.SDK_INT < 29) {
        File(Environment.getExternalStorageDirectory(), "FieldWarrior")
    } else {
        File(Environment.getExternalStorageDirectory(), "FieldWarrior")
    }
    ensureDirectory(directory)
    return directory
}
}
