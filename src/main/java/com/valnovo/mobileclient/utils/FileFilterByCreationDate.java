/*
 * Picks files by age. Each file gets a date, the given number of days is added, and the result is
 * compared with now: STALE accepts files whose date plus days has passed, FRESH accepts those
 * where it is still ahead. When a prefix pattern is set, the date comes from the yyyy-MM-dd part
 * of a matching log name and non-matching names are rejected. For a java.io.File that is not .log
 * or .mp4 the EXIF DateTime tag is tried next, and the last-modified time is the last resort.
 * accept() serves java.io.File, and filterByCreationDate() runs the same test on DocumentFile
 * arrays without the EXIF step.
 */
package com.valnovo.mobileclient.utils;

import android.media.ExifInterface;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFilterByCreationDate implements FileFilter {

	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	
    private final int days;
    private final FileFilterMode mode;
    private final static String tag = FileFilterByCreationDate.class.getName();
    /**
     * Stays null with the one-argument constructor, so there the name check passes for every file.
     */
    protected Pattern datePattern;
    private Pattern logPattern;
    private Pattern videoPattern;

    public static enum FileFilterMode {
        STALE, FRESH;
    }

    //Accepts stale files of any name; log and video files skip the EXIF date lookup
    public FileFilterByCreationDate(int ttl) {
    	this.mode = FileFilterMode.STALE;
    	this.days = ttl;
    	this.logPattern = Pattern.compile(".*\\.log");
    	this.videoPattern = Pattern.compile(".*\\.mp4");
    }

    public FileFilterByCreationDate(FileFilterMode mode, int days, String prefix) {
        this.mode = mode;
        this.days = days;
        // The prefix is put into the regex as it stands, so any regex characters in it keep their
        // regex meaning. Group 1 captures the date in names shaped like prefix-YYYY-MM-DD.log.
        this.datePattern = Pattern.compile(prefix+"-(\\d{4}-\\d{2}-\\d{2})\\.log");

        this.logPattern = Pattern.compile(".*\\.log");
        this.videoPattern = Pattern.compile(".*\\.mp4");
    }

    @Override
    public boolean accept(File file) {
        boolean filenameMatch = true;
        if (this.datePattern != null) {
        	filenameMatch = this.datePattern.matcher(file.getName()).matches();
        }
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTime(getFileDate(file));
        // Example: with days 7, a file dated D expires at D plus 7 days. STALE accepts it once
        // that moment is before now, FRESH while it is still after now.
        expirationDate.add(Calendar.DATE, days);
        return this.mode == FileFilterMode.FRESH? filenameMatch && expirationDate.getTime().after(new Date()): filenameMatch && expirationDate.getTime().before(new Date());
    }

    private Date getFileDate(File file) {
        if (this.datePattern != null) {
            try {
                Matcher matcher = this.datePattern.matcher(file.getName());
                if (matcher.matches()) {
                    String dateInName = matcher.group(1);
                    // The name date is read as midnight in the default time zone.
                    Date date = dateFormat.parse(dateInName + " 00:00:00.000");
                    return date;
                }
            } catch (Exception ex) {
                // If parsing fails, the method goes on to the other date sources.
                Log.d(tag, "file: " + file.getPath() + " don't have date in name");
            }
        }
        boolean log = this.logPattern.matcher(file.getName()).matches();
        boolean video = this.videoPattern.matcher(file.getName()).matches();
        // .log and .mp4 files skip the EXIF lookup and use the last-modified time.
        if (!log && !video) {
            try {
                ExifInterface exif = new ExifInterface(file.getPath());
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                // A missing DateTime tag makes parse throw, and the catch below then falls back to
                // the last-modified time.
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(date);
            } catch (Exception ex) {
                Log.d(tag, "file: " + file.getName() + " don't have exif");
            }
        }
        // File.lastModified gives 0 for a missing file, so such a file gets the epoch date and
        // counts as long expired.
        return new Date(file.lastModified());
    }
    
    /**
     * Same order as getFileDate but without the EXIF step, since only a DocumentFile is at hand.
     */
    private Date getDocumentDate(DocumentFile file) {
        if (this.datePattern != null) {
            try {
                Matcher matcher = this.datePattern.matcher(file.getName());
                if (matcher.matches()) {
                    String dateInName = matcher.group(1);
                    Date date = dateFormat.parse(dateInName + " 00:00:00.000");
                    return date;
                }
            } catch (Exception ex) {
            	Log.d(tag, "file: " + file.getName() + " don't have date in name");
            }
        }
        return new Date(file.lastModified());
    }

    /**
     * Keeps the input order. Null entries and entries without a name are dropped.
     */
    public List<DocumentFile> filterByCreationDate(DocumentFile[] files) {
        List<DocumentFile> filtered = new ArrayList<DocumentFile>();

        for(DocumentFile file: files) {
            if(matchesDateWindow(file)) {
                filtered.add(file);
            }
        }

        return filtered;
    }

    private boolean matchesDateWindow(DocumentFile log) {
    	if (log == null || log.getName() == null) {
        	Log.v(tag, "Log file or it's name was null - dropping checking for expiration");
            return false;
        }
    	
		boolean isDateMatching = true;
        if (this.datePattern != null) {
        	isDateMatching = this.datePattern.matcher(log.getName()).matches();
		}
    	
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTime(getDocumentDate(log));
        expirationDate.add(Calendar.DATE, days);
        return mode == FileFilterMode.FRESH? isDateMatching && expirationDate.getTime().after(new Date()): isDateMatching && expirationDate.getTime().before(new Date());
    }
}
