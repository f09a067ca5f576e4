/*
 * Per-category file logger: getLogger hands out one LogSupport per Instance, and each logger
 * writes its messages to Android logcat at once. Unless suppressWritingToCard is set, each message
 * is also queued, and a single-thread scheduler appends the queued entries to a dated file every
 * 500 ms. createLogTarget picks the directory: a saved tree URI if there is one, otherwise the
 * app's own storage. Static helpers start their own threads. One moves dated log files into the
 * saved logs directory and pauses flushing meanwhile through the migrating flag. The other deletes
 * files older than each instance's daysToExpire.
 */
package com.valnovo.mobileclient.debugtools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.brisazo.util.AppContextProvider;
import com.brisazo.util.DateUtils;
import com.brisazo.util.FileUtils;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.collections.CollectionMapper;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.FileFilterByCreationDate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LogSupport implements Runnable {
    /**
     * Registry of the single logger per Instance; it is read and filled only inside the
     * synchronized getLogger.
     */
    private static final Map<Instance, LogSupport> loggers = new LinkedHashMap<>();
    private final String tag;
    private final Instance instance;
    private final String fileSuffixPattern = "-{0,date,yyyy-MM-dd}.log";
    /**
     * Prefix, dash, date and ".log", so GPS logs go to files named like "gps-yyyy-MM-dd.log".
     */
    private final String fileNamePattern;
    /**
     * Unbounded queue: log() is the producer and run() the consumer, so put only waits if the
     * thread is interrupted, never for capacity.
     */
    private final BlockingQueue<LogEntry> pendingEntries = new LinkedBlockingQueue<>();
    /**
     * One thread means the run() ticks of a logger never overlap, so two flushes never append to
     * the same file concurrently.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // While set, queued entries are not flushed because log files are being migrated
    private static boolean migrating;

    private LogSupport(final Instance instance) {
        this.fileNamePattern = instance.pathPrefix + "-{0,date,yyyy-MM-dd}.log";
        this.instance = instance;
        this.tag = instance.name();
        if (!instance.suppressWritingToCard) {
            // The first flush runs 500 ms after creation and then every 500 ms; suppressed
            // instances never get a flush task, so nothing is queued for them either.
            scheduler.scheduleAtFixedRate(this, 500, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Synchronized so that two threads asking for the same instance at once still share one logger
     * and one scheduler.
     */
    public static synchronized LogSupport getLogger(final Instance instance) {
        if (instance == null) throw new IllegalArgumentException("Instance cannot be null");
        if (loggers.containsKey(instance)) {
            return loggers.get(instance);
        }
        else {
            final LogSupport myClass = new LogSupport(instance);
            loggers.put(instance, myClass);
            return myClass;
        }
    }

    /**
     * Stops the flush task at once; entries still queued, or logged afterwards, are not written to
     * the file.
     */
    public void shutdown() {
        scheduler.shutdownNow();
    }

    /**
     * Every message reaches logcat, at verbose level or at error level with the exception; the
     * file entry is stamped with the time of this call, not the time of the flush.
     */
    public synchronized void log(final String message, final Throwable exception) {
        if (exception == null) {
            Log.v(tag, message);
        }
        else {
            Log.e(tag, message, exception);
        }

        if (!instance.suppressWritingToCard) {
            try {
                pendingEntries.put(new LogEntry(message, exception, new Date()));
            }
            catch (final InterruptedException e) {
                // The entry is dropped for the file but was already sent to logcat above.
                Log.w(tag, "Cannot write an event to the LogWriter queue");
            }
        }
    }

    public void log(final String message) {
        log(message, null);
    }

    @Override
    public void run() {
        // Entries stay in the queue during migration and are written by the first tick after
        // migrating is cleared.
        if(migrating) {
            return;
        }
        final List<LogEntry> drain = new ArrayList<>();
        // drainTo takes everything queued so far in one batch; entries added after this wait for
        // the next tick.
        pendingEntries.drainTo(drain);

        if (ClientUtils.isEmpty(drain)) return;

        try {
            LogTarget logTarget = createLogTarget();
            // The file name comes from the time of the flush, so an entry queued just before
            // midnight can land in the next day's file.
            DocumentFile logFile = findLogFile(logTarget.document, currentFileName());
            final boolean fileAlreadyExists = logFile != null;

            if(logFile == null) {
                // An empty MIME type is passed, and the display name already carries the ".log"
                // ending.
                logFile = logTarget.document.createFile("", currentFileName());
                if(logFile == null) {
                    Log.e(tag, "Writing logs to file failed - problem with creating file");
                    return;
                }
            }

            // Mode "wa" opens for writing in append mode, so earlier entries of the same day are
            // kept.
            final ParcelFileDescriptor pfd = AppContextProvider.INSTANCE.getContext().getContentResolver().openFileDescriptor(logFile.getUri(), "wa");
            final FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

            for (LogEntry it : drain) {
                fos.write((DateUtils.formatDateTime(it.timestamp.getTime()) + ": " + it.message + "\n").getBytes());
                if (it.throwable != null) {
                    StackTraceElement[] stes = it.throwable.getStackTrace();
                    for (StackTraceElement ste : stes) {
                        fos.write(ste.toString().getBytes());
                    }
                }
            }
            fos.close();
            pfd.close();

            // Only a newly created file triggers the media scan; the broadcast carries the
            // directory URI, not the file URI.
            if (!fileAlreadyExists) {
                final Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanFileIntent.setData(logTarget.uri);
                FieldWarriorApplication.getAppContext().sendBroadcast(scanFileIntent);
            }
        }
        catch (final IOException | RuntimeException e) {
            // The drained entries were already removed from the queue, so a failed write loses
            // that batch from the file.
            Log.e(tag, "Error writing to the log file", e);
        }
    }

    /**
     * Three cases: the saved tree URI if present; otherwise the app storage directory below API
     * 30, or the app data directory from API 30 on.
     */
    private static LogTarget createLogTarget() {
        Context context = AppContextProvider.INSTANCE.getContext();
        LogTarget target = new LogTarget();
        target.uri = FileUtils.loadSavedLogsDir();
        if (target.uri == null && Build.VERSION.SDK_INT < 30) {
            target.uri = Uri.fromFile(FileUtils.getFieldWarriorDir());
            target.document = DocumentFile.fromFile(FileUtils.getFieldWarriorDir());
        }
        else if(target.uri == null) {
            final String dataDir = context.getApplicationInfo().dataDir;
            target.uri = Uri.parse(dataDir);
            target.document = DocumentFile.fromFile(new File(dataDir));
        }
        else {
            target.document = DocumentFile.fromTreeUri(context, target.uri);
        }
        return target;
    }

    public static void migrateLogsInBackground() {
        new Thread(()-> migrateLogs()).start();
    }

    /**
     * Copies dated log files from the logs directory, or the app data directory when there is
     * none, into the saved logs directory and deletes each source after its copy.
     */
    private static void migrateLogs() {
        migrating = true;
        try {
        Context context = AppContextProvider.INSTANCE.getContext();
        DocumentFile directory;

        if(FileUtils.getLogsDir() != null) {
            directory = DocumentFile.fromTreeUri(context, FileUtils.getLogsDir());
        }
        else {
            directory = DocumentFile.fromFile(context.getApplicationContext().getDataDir());
        }

        if (directory != null) {
            // Only names accepted by isLogFileName are moved, so unrelated files in the data
            // directory stay put.
            for (DocumentFile logFile : directory.listFiles()) {
                if(isLogFileName(logFile.getName())) {
                    try {
                        copyFile(logFile);
                    }
                    catch (final RuntimeException e) {
                        Log.e("MIGRATION", "Copying a log file failed", e);
                        continue;
                    }
                    // The source is deleted only when copyFile finished without an error.
                    logFile.delete();
                }
            }
        }
        }
        finally {
            // Cleared in finally, so a failure during migration cannot leave flushing paused for
            // good.
            migrating = false;
        }
    }

    public static void purgeStaleLogsInBackground() {
        new Thread(()-> {
            purgeStaleLogs();
        }).start();
    }

    /**
     * For each instance, FileFilterByCreationDate in STALE mode picks files with that instance's
     * prefix older than its daysToExpire.
     */
    private static void purgeStaleLogs() {
        Thread.currentThread().setName("PurgingStaleLogFiles");
        LogTarget logTarget = createLogTarget();

        for(Instance instance : Instance.values()) {
            // The listing is taken again on each pass, so files deleted for an earlier instance
            // are not offered again.
            DocumentFile[] files = logTarget.document.listFiles();
            List<DocumentFile> filesToDelete = new FileFilterByCreationDate(
                    FileFilterByCreationDate.FileFilterMode.STALE, instance.daysToExpire, instance.pathPrefix
            ).filterByCreationDate(files);

            if(filesToDelete != null) {
                deleteFiles(filesToDelete);
            }
        }
    }

    /**
     * A failed delete is only logged, and the loop goes on with the remaining files.
     */
    private static void deleteFiles(List<DocumentFile> toDelete) {
        for(DocumentFile docFile : toDelete) {
            boolean successful = docFile.delete();
            if(successful) {
                Log.i(LogSupport.class.getSimpleName(), "Deleted stale log file: " + docFile);
            }
            else {
                Log.w(LogSupport.class.getSimpleName(), "Unable to delete a stale log file: " + docFile);
            }
        }
    }

    /**
     * Accepts names made of an instance prefix, a separator, a strict yyyy-MM-dd date and ".log";
     * when several prefixes match, the last one in enum order sets the cut point.
     */
    private static boolean isLogFileName(String name) {
        int point = -1;
        for(Instance instance : Instance.values()) {
            if(name.startsWith(instance.pathPrefix)) {
                point = instance.pathPrefix.length();
            }
        }
        // A name with a recognised prefix must have at least five more characters: the separator
        // plus the four-character ending.
        if(point == -1 || name.length() < point + 5) {
            return false;
        }

        // Cuts off the prefix, the '-' separator and a 4-character ending. For
        // "gps-2024-01-05.log", point is 3, so this yields "2024-01-05". Names shorter than
        // point + 5 characters were rejected above.
        String dateString = name.substring(point + 1, name.length() - 4);
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            String dateFormated = new SimpleDateFormat("yyyy-MM-dd").format(date);
            // Formatting the parsed date and comparing it rejects text that the lenient parser
            // rolls over, such as a month of 13.
            if(!dateString.equals(dateFormated)) {
                date = null;
            }
        }
        catch (ParseException e) {
            // On a parse failure, date stays null and the name is rejected below.
            e.printStackTrace();
        }

        // The ".log" ending is checked only here; the substring above merely cut off the last four
        // characters.
        if(date != null && name.endsWith(".log")) {
            return true;
        }
        return false;
    }

    /**
     * Appends the source's bytes to a file of the same name in the saved logs directory, creating
     * it if absent, and copies one byte at a time through buffered streams.
     */
    private static void copyFile(DocumentFile fileToCopy) {
        Log.d("MIGRATION", "copyFile: " + fileToCopy.getName());
        long start = System.currentTimeMillis();
        Context context = AppContextProvider.INSTANCE.getContext();
        try {
            InputStream is = context.getContentResolver().openInputStream(fileToCopy.getUri());

            DocumentFile logsDirectory = DocumentFile.fromTreeUri(context, FileUtils.loadSavedLogsDir());

            DocumentFile copyFile = null;
            for(DocumentFile logFile : logsDirectory.listFiles()) {
                if(logFile.getName().equals(fileToCopy.getName())) {
                    copyFile = logFile;
                    break;
                }
            }

            if(copyFile == null) {
                copyFile = logsDirectory.createFile("", fileToCopy.getName());
            }

            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(copyFile.getUri(), "wa");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());

            BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos);

            int ch = 0;
            while ((ch = bufferedInputStream.read()) != -1) {
                bufferedOutputStream.write(ch);
            }

            bufferedInputStream.close();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            pfd.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            // Checked I/O errors are rethrown unchecked, so migrateLogs catches them and keeps the
            // source file.
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        Log.d("MIGRATION", "done in " + (System.currentTimeMillis() - start));
    }

    /** Today's file of this log, where the log is written, or null while there is none. */
    public DocumentFile findCurrentLogFile() {
        return findLogFile(createLogTarget().document, currentFileName());
    }

    /**
     * Returns the first file, in listing order, whose name contains id, and null when none does.
     */
    private DocumentFile findLogFile(DocumentFile dir, String id) {
        for(DocumentFile file : dir.listFiles()) {
            if(file.getName().contains(id)) {
                return file;
            }
        }
        return null;
    }

    private String currentFileName() {
        return MessageFormat.format(fileNamePattern, new Date());
    }

    /**
     * Snapshot of one log call, kept until the next flush writes it.
     */
    private static final class LogEntry {
        private final String message;
        private final Throwable throwable;
        private final Date timestamp;

        LogEntry(String message, Throwable throwable, Date timestamp) {
            this.message = message;
            this.throwable = throwable;
            this.timestamp = timestamp;
        }
    }

    /**
     * Constructor order is path prefix, context code, days to expire and the suppress flag; none
     * of the listed constants suppresses file writing.
     */
    public enum Instance {
        ASC("auto-duty-status-change", 2, 5, false),
        CONNECTIVITY("connectivity", 13, 5, false),
        SPECIAL("special", 0, 5, false),
        ECU_FEED("ecu-feed", 17, 5, false),
        MILES("miles", 0, 5, false),
        VEHICLES("vehicles", 21, 5, false),
        BLUETOOTH("bluetooth", 23, 5, false),
        DMEVENTS("diagnostics-malfunctions", 24, 5, false),
        RECORDED_LOGCAT("recorded_logcat", 25, 2, false),
        DISPATCH("dispatch", 30, 3, false),
        GPS("gps", 31, 3, false),
        NAV_PROVIDER("nav_provider", 32, 5, false),
        LOGIN("login", 33, 5, false),
        CRADLEPOINT("cradlepoint", 34, 3, false),
        FTS_LINK("ftslink", 35, 3, false),
        HOS_LOGS("hoslogs", 36, 3, false),
        RAW_COMMUNICATION("raw_communication", 1001, 3, false),
        DASHCAM("dashcam", 100, 3, false);

        /**
         * Read-only collection of the constant names, built once when the enum is loaded.
         */
        public static final Collection<String> names = Collections.unmodifiableCollection(new CollectionMapper<Instance, String>() {
            @Override
            public String map(final Instance subject) {
                return subject.name();
            }
        }.mapAll(Arrays.asList(values())));
        private final String pathPrefix;
        private final int contextCode;
        private final int daysToExpire;
        private final boolean suppressWritingToCard;

        Instance(final String pathPrefix, final int contextCode,final int daysToExpire, final boolean suppressWritingToCard) {
            this.pathPrefix = pathPrefix;
            this.contextCode = contextCode;
            this.daysToExpire = daysToExpire;
            this.suppressWritingToCard = suppressWritingToCard;
        }

        /**
         * Returns the code as a decimal string, for example "1001" for RAW_COMMUNICATION.
         */
        public String getContextCode() {
            return "" + contextCode;
        }

        public String getPathPrefix() {
            return pathPrefix;
        }
    }

    /**
     * The uri is sent in the media-scan broadcast; the document is used to list and create files.
     */
    private static class LogTarget {
        private Uri uri;
        private DocumentFile document;
    }
}
