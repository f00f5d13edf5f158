/*
 * Collects timestamped log lines in one process-wide list that every AppLogger instance appends
 * to. Errors and must-log messages are forwarded to FirebaseHelper. A global disabled flag and a
 * per-instance enabled flag gate ordinary messages and warnings, and in log a mustLog of true
 * bypasses all of them.
 */
package logging;

import java.util.ArrayList;

import app.config.AppConfig;
import app.crypto2.DateFormatter;
import app.crypto2.StackTraces;
import app.log.FirebaseHelper;

public class AppLogger {
	/**
	 * Shared by all instances and guarded by the class lock through the static synchronized
	 * methods. getEntries hands out a copy, so readers never iterate the live list.
	 */
	private static ArrayList<String> entries = new ArrayList<String>();
	private static boolean disabled = false;
	private String tag;
	private boolean enabled = true;
	
	public AppLogger(String tag) {
		this.tag = tag;
	}
	
	public AppLogger(String tag, boolean enabled) {
		this.tag = tag;
		this.enabled = enabled;
	}
	
	public AppLogger(Object object) {
		tag = object.getClass().getSimpleName();
	}

	public static synchronized ArrayList<String> getEntries() {
		return new ArrayList<String>(entries);
	}

	private static synchronized void addEntry(String cmptag, String msg) {
		String timestamp = DateFormatter.formatLogTime();
		entries.add(String.format("%s %s - %s", timestamp, cmptag, msg));
	}
	
	public static void setDisabled(boolean disabled) {
		addEntry("AppLogger", "setDisabled " + disabled);
		AppLogger.disabled = disabled;
	}
	
	public static synchronized void clearEntries() {
		entries.clear();
	}
	
	public void logVerbose(String msg) {
		if (AppConfig.debugMode) {
		}
	}
	
	/**
	 * A call with mustLog false returns early if timing logs are off, disabled is set, or this
	 * instance is off. For example, mustLog true with disabled true still records and reports the
	 * message.
	 */
	public synchronized void log(String msg, boolean mustLog) {
		// Log only if timing logs are enabled or this logger always logs
		if (AppConfig.timingLogEnabled == false && mustLog == false)
			return;
		// Check global enabled
		if (disabled && mustLog == false)
			return;
		// Check local enabled
		if (enabled == false && mustLog == false)
			return;

		new StringBuilder().append(tag).append(" ").append(msg);
		if (mustLog) {
			FirebaseHelper.logMessage(tag + " " + msg, mustLog);
		}
		addEntry(tag, msg);
	}
	
	public void logError(Throwable tr) {
		new StringBuilder().append("E ").append(StackTraces.getStackTrace(tr));
		FirebaseHelper.recordSoftError(tr, false);
	}
	
	public void logCrash(Throwable tr) {
		new StringBuilder().append("C ").append(StackTraces.getStackTrace(tr));
	}
	
	/**
	 * Unlike logError, warnings are dropped while either flag is off.
	 */
	public void logWarning(Throwable tr) {
		if (disabled)
			return;
		if (enabled == false)
			return;
		new StringBuilder().append("W ").append(StackTraces.getStackTrace(tr));
		FirebaseHelper.recordSoftError(tr, false);
	}
	
	
}
