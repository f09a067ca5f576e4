/*
 * Tracks one downloadable APK update as a set of fixed-size parts, stored as one row of the
 * UPDATES table. Each received part is written into a downloads file at its byte offset, and the
 * progress is saved so the download can resume. The caller feeds parts through savePart, which
 * returns the next index to request, and isInProgress stays true until that index reaches
 * partCount. Once every part is in, verifyChecksum compares the file's MD5 with the stored hex
 * string. Static helpers fetch the newest pending update and compare dotted version strings
 * numerically.
 */
package com.valnovo.mobileclient.domain;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.util.Log;

import com.brisazo.util.FileUtils;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Column;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * This entity represents an available update
 * and it's download progress so we can safely re-try
 * after interruptions.
 * It's actually the part list needed to prepare an .apk file.
 */
@Table(name = "UPDATES")
public class Update extends SugarRecord implements Serializable {

    /**
     * These values are stored in installed. getLastIncompleteUpdate returns only UPDATE_PENDING
     * rows, and isAborted checks for UPDATE_ABORTED.
     */
    public static final int UPDATE_PENDING = 0;
    public static final int UPDATE_FINISHED = 1;
    public static final int UPDATE_ABORTED = -1;
    /* MD5 hex string */
    @Column(name = "CHECKSUM", unique = true)
    private String checksum;
    /**
     * Byte size of every part except the last, which has lastPartSize. Offsets and the total file
     * length are derived from these values together with partCount.
     */
    @Column(name = "PART_SIZE")
    private int partSize;
    @Column(name = "LAST_PART_SIZE")
    private int lastPartSize;
    @Column(name = "PART_COUNT")
    private int partCount;
    /**
     * Index of the most recently saved part. A value of -1 means none yet, so the next required
     * index starts at 0 and progress starts at 0.
     */
    @Column(name = "LAST_DOWNLOADED_PART")
    private int lastDownloadedPart;
    @Column(name = "INSTALLED")
    private int installed;
    @Column(name = "VERSION")
    private String version;

    public Update() {
    }

    public Update(String checksum, int partSize, int lastPartSize, int partCount, String version) {
        this.checksum = checksum;
        this.partSize = partSize;
        this.lastPartSize = lastPartSize;
        this.partCount = partCount;
        this.lastDownloadedPart = -1;
        this.installed = Update.UPDATE_PENDING;
        this.version = version;
    }

    /**
     * This method will be called each time we receive
     * a new part of this apk update.
     *
     * @return The next part number that must be requested
     */
    public synchronized int savePart(int partIndex, byte[] partBytes) {
        try {
            File f = getApkFile();
            // Mode "rwd" writes file content synchronously to storage, so a written part survives
            // an interruption before the record is saved.
            RandomAccessFile fos = new RandomAccessFile(f, "rwd");
            // The file is set to its final length on every write. Example: partCount 3, partSize
            // 1000 and lastPartSize 400 give 2*1000+400 = 2400 bytes, and part 2 is written at
            // offset 2000.
            fos.setLength((partCount - 1) * partSize + lastPartSize);
            fos.seek(partSize * partIndex);
            fos.write(partBytes);
            fos.close();
            // Reached only when the write succeeded, so a failed part leaves the index unchanged
            // and the same part is requested again. The index tracks the part just saved, not the
            // highest one seen.
            lastDownloadedPart = partIndex;
        } catch (FileNotFoundException e) {
            Log.e("UPGRADE_V2", "Error saving the file part", e);
        } catch (IOException e) {
            Log.e("UPGRADE_V2", "Error saving the file part", e);
        }
        // The record is saved even after a failed write, which keeps the stored progress equal to
        // the value in memory.
        this.save();
        return getNextRequiredPartIndex();
    }

    public File getApkFile() {
        // The file name is built from the checksum, so different updates never share a file and a
        // resumed download reopens the same one.
        final String fileName = "fts-fw-" + checksum + ".apk";
        return FileUtils.getDownloadsFile(fileName);
    }

    /**
     * Method needed to keep track of the download progress.
     *
     * @return The next part number to request
     */
    public synchronized int getNextRequiredPartIndex() {
        return lastDownloadedPart + 1;
    }


    public boolean verifyChecksum() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new DigestInputStream(new FileInputStream(getApkFile()), digest);
            byte[] buffer = new byte[8192];
            // Reading through the DigestInputStream feeds every byte into the digest, so the loop
            // body has nothing else to do.
            while (is.read(buffer) > 0) {
            }
            is.close();
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Bytes become uppercase hex, and the comparison ignores case, so a lowercase
                // stored checksum also matches.
                builder.append(String.format("%02X", b));
            }
            return builder.toString().equalsIgnoreCase(checksum);
        } catch (Exception e) {
            Log.w("UPGRADE_V2", "Cannot verify the download checksum", e);
            return false;
        }
    }

    public static Update getLastIncompleteUpdate() {
        // Among pending updates, the one with the highest ID is returned.
        return Select.from(Update.class).where(
                Condition.prop("INSTALLED").eq(UPDATE_PENDING)
        ).orderBy("ID DESC").first();
    }

    public static Update getByLocalId(long id) {
        try {
            return Update.findById(Update.class, id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If this is true it means the download is not
     * completed yet on this update and we must continue
     * downloading part requests.
     */
    public boolean isInProgress() {
        // Example: with partCount 4 and lastDownloadedPart 2, the next index is 3, so the download
        // is still in progress. After part 3 is saved the next index is 4, and this returns false.
        return getNextRequiredPartIndex() < getPartCount();
    }

    public boolean isVersionHigher(String sVersion) {
        // True when sVersion is higher than this update's version.
        return compareVersion(version, sVersion);
    }

    /**
     * Returns true when the given version is higher than the installed versionName. Also returns
     * false when the package info cannot be read.
     */
    public static boolean isHigherVersionInstalled(String version) {
        String current;
        try {
            PackageInfo info = FieldWarriorApplication.getAppContext().getPackageManager()
                    .getPackageInfo(FieldWarriorApplication.getAppContext().getPackageName(), 0);
            current = info.versionName;
            return compareVersion(current, version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when newVersion is higher than oldVersion, comparing the dot-separated parts as
     * integers from the left. Example: "1.10" is higher than "1.9" because 10 > 9. When all shared
     * parts are equal, the string with more parts wins, so "1.2.0" counts as higher than "1.2". A
     * non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    private static boolean compareVersion(String oldVersion, String newVersion) {
        String[] vals1 = newVersion.split("\\.");
        String[] vals2 = oldVersion.split("\\.");
        int i = 0;

        int max = Math.max(vals1.length, vals2.length);
        int min = Math.min(vals1.length, vals2.length);

        while (i < max) {
            if (i >= min) {
                return (vals1.length > vals2.length);
            } else {
                if (Integer.parseInt(vals1[i]) > Integer.parseInt(vals2[i])) {
                    return true;
                } else if (Integer.parseInt(vals1[i]) < Integer.parseInt(vals2[i])) {
                    return false;
                }
            }
            i++;
        }
        return false;
    }

    public double getProgress() {
        // Fraction of parts saved, from 0 before the first part to 1 after the last. The +1 turns
        // the last saved index into a count.
        return ((double) getLastDownloadedPart() + 1) / (double) getPartCount();
    }

    public boolean isAborted() {
        return installed == UPDATE_ABORTED;
    }

    public void flushFile() {
        // Deletes only the downloaded file; the database record and its progress stay.
        this.getApkFile().delete();
    }

    public String getChecksum() {
        return checksum;
    }

    public int getPartSize() {
        return partSize;
    }

    public int getLastPartSize() {
        return lastPartSize;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getLastDownloadedPart() {
        return lastDownloadedPart;
    }

    public int getInstalled() {
        return installed;
    }

    public String getVersion() {
        return version;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    public void setLastPartSize(int lastPartSize) {
        this.lastPartSize = lastPartSize;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public void setLastDownloadedPart(int lastDownloadedPart) {
        this.lastDownloadedPart = lastDownloadedPart;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
