/*
 * Exposes the folder for stored images, chosen again on every read. It is the FieldWarrior
 * directory when isGarmin() holds or there is no camera, a public DCIM/fts_img folder below
 * Android 10, and the app-specific external DCIM folder otherwise.
 */
@file:JvmName("ImageStorageKt")

package com.valnovo.mobileclient.utils

import android.os.Build
import android.os.Environment
import com.brisazo.util.FileUtils
import com.valnovo.mobileclient.FieldWarriorApplication
import java.io.File

val imageDirectory: File
    get() {
        val directory: File
        if (FieldWarriorApplication.isGarmin() || !PhotoUtils.hasCamera()) {
            directory = FileUtils.getFieldWarriorDir()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            var publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            // Step up one level when the reported path already ends in DCIM/DCIM
            if (publicDirectory.path.replace("/", "").replace("\\", "").endsWith("DCIMDCIM")) {
                // Example: "/storage/emulated/0/DCIM/DCIM" matches once its separators are
                // stripped, so "/storage/emulated/0/DCIM" becomes the base for fts_img.
                publicDirectory = publicDirectory.parentFile
            }
            directory = File(publicDirectory, "fts_img")
            FileUtils.ensureDirectory(directory)
        } else {
            directory = FieldWarriorApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DCIM)!!
            FileUtils.ensureDirectory(directory)
        }
        return directory
    }
