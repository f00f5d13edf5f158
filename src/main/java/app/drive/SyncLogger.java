/*
 * Records a sync run as timestamped lines in a cache file named after its start time, and also
 * keeps every line in memory. The constructor opens the file and stores its name in AppSettings as
 * the newest sync log; each log call then appends one line and flushes it. info and infoToUser
 * also publish the text as a DatedMessage to the application's GenericStateReceiver, tagged with
 * the current log type and a user flag. Static helpers list log files from the external SyncLogs
 * directory and the cache, and delete those older than a given age.
 */
package app.drive;

import android.content.Context;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.util.GenericStateReceiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.crypto2.DatedMessage;
import app.crypto2.DateFormatter;
import app.crypto2.FileCache;
import app.crypto2.StackTraces;
import app.settings.AppSettings;

public class SyncLogger {
    /**
     * Sent as the code of each published DatedMessage; set it with setLogType before the info
     * calls it should tag.
     */
    private int logType = 0;
    private BufferedWriter logWriter;
    private File logFile;
    /**
     * Every formatted line is kept here, even when the log file could not be opened.
     */
    private ArrayList<String> pendingLines = new ArrayList<>();
    /**
     * These counters change only through their setters; the log methods do not increment them.
     */
    private int infoCount = 0;
    private int debugCount;
    private int errorCount;
    private Context context;
    private static String LOG_DIR = "SyncLogs";
    private static String LOG_FILE_PREFIX = "synclog_";
    private String logFileName;

    public SyncLogger(Context context) {
        this.context = context;
        openLogFile();
    }

    private void writeLine(String line) {
        // Each line is flushed at once so the file stays complete up to the last call;
        // IOExceptions are dropped and do not reach the caller.
        if (logFile == null) return;
        if (logWriter == null) return;
        try {
            logWriter.write(line + "\n");
            logWriter.flush();
        } catch (IOException e) {
        }
    }

    private void publishEvent(String text, boolean flag) {
        // The application context must be a JournalApplication; the flag is true only for
        // infoToUser.
        GenericStateReceiver receiver = ((JournalApplication)context.getApplicationContext()).getGenericStateReceiver();
        DatedMessage statusMessage = new DatedMessage();
        statusMessage.setCode(logType);
        statusMessage.setText(text);
        statusMessage.setFlagged(flag);
        statusMessage.setDate(new Date());
        receiver.setState(statusMessage);
    }

    public static File cacheFile(Context context, String fileName) {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir,fileName);
    }

    public static ArrayList<File> listLogFiles(Context context) {
        // Lists files on external storage first
        File externalDir = context.getExternalFilesDir(LOG_DIR);
        // getExternalFilesDir returns null when shared storage is unavailable, and in that case
        // only the FileCache entries are returned.
        File[] external = externalDir != null ? externalDir.listFiles() : null;
        // Lists cache files second
        ArrayList<File> lst = new FileCache(context, LOG_FILE_PREFIX).getCachedFiles();
        ArrayList<File> files = new ArrayList<File>();
        if (external != null) files.addAll(Arrays.asList(external));
        files.addAll(lst);
        return files;
    }

    private void openLogFile() {
        // The name is synclog_ plus the start time as yyyyMMdd_HHmmss plus .txt. It is recorded in
        // AppSettings before the file is opened, so the setting names this file even if opening
        // fails.
        logFileName = LOG_FILE_PREFIX +new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".txt";
        // Set as last state log file
        new AppSettings(context).setStateDriveSyncLogfileNewest(logFileName);
        try {
            logFile = cacheFile(context, logFileName);
            logWriter = new BufferedWriter(new FileWriter(logFile));
            new StringBuilder().append("Writing log to ").append(logFile.getAbsolutePath());
        } catch (IOException e) {
            // If opening fails, logWriter stays null, so this exception lands only in
            // pendingLines.
            logException(e);
        }
    }

    public static void deleteOldLogs(Context context, long olderThanMs) {
        ArrayList<File> files = listLogFiles(context);
        int keepCount = 0;
        for (File file : files) {
            // Age is now minus lastModified, and only files strictly older than olderThanMs are
            // deleted; with 86400000, for example, a file modified 25 hours ago is removed and one
            // from 23 hours ago is kept.
            long age = file.lastModified();
            long compareDate = new Date().getTime();
            long ageMs = compareDate - age;
            if (ageMs > olderThanMs) {
                new StringBuilder().append("Delete sync log file ").append(file.getName())
                        .append(", age ").append(ageMs);
                file.delete();
            } else keepCount++;
        }
        new StringBuilder().append("Kept ").append(keepCount).append(" sync log files");
    }

    /**
     * Synchronized so lines from several threads appear in the same order in the list and in the
     * file; each line is the ISO time, the one-letter type and the text, separated by spaces.
     */
    public synchronized void log(String type, String line) {
        String text = String.format("%s %s %s", DateFormatter.formatIsoTime(),type,line);
        pendingLines.add(text);
        writeLine(text);
    }

    public void info(String text) {
        log("I",text);
        publishEvent(text,false);
    }

    /**
     * Same as info, but flags the published message as meant for the user.
     */
    public void infoToUser(String text) {
        log("I",text);
        publishEvent(text, true);
    }

    /**
     * Does nothing if the writer could not be opened.
     */
    public void close() {
        if (logWriter == null) return;
        // logWriter is not cleared after closing, so later log calls reach a closed writer, and
        // writeLine ignores the resulting IOException.
        try {
            logWriter.flush();
            logWriter.close();
            new StringBuilder().append("Wrote ").append(logFile.getAbsolutePath())
                    .append(" with ").append(logFile.length()).append(" bytes");
            new StringBuilder().append("Newest log in state: ")
                    .append(new AppSettings(context).getStateDriveSyncLogfileNewest());
        } catch (IOException e) {
        }
    }

    public int getDebugCount() {
        return debugCount;
    }

    public int getInfoCount() {
        return infoCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void debug(String msg) {
        log("D", msg);
    }

    public void error(String msg) {
        log("E", msg);
    }

    public void logException(Throwable e) {
        // Falls back to a fixed message if building the stack trace string throws.
        try {
            error(StackTraces.getStackTraceString(e));
        } catch (Exception e2) {
            error("Could not log error");
        }
    }

    public void setDebugCount(int debugCount) {
        this.debugCount = debugCount;
    }

    public void setInfoCount(int infoCount) {
        this.infoCount = infoCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }
}
