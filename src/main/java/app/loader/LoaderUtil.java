package app.loader;

import app.config.AppConfig;
import logging.AppLogger;

public class LoaderUtil {
	private static AppLogger log = new AppLogger("LoaderUtil");

	public static int debugDelayMs = 0;

	/**
	 If timingLogEnabled is set and debugDelayMs is positive, sleeps the current thread for that many milliseconds.
	 */
	protected static void sleepIfDebug() {
		if (!AppConfig.timingLogEnabled) {
			return;
		}
		if (debugDelayMs <= 0) {
			return;
		}
		int ms = debugDelayMs;
		try {
			log.logVerbose("sleep for " + ms);
			Thread.sleep(ms);
			log.logVerbose("sleep done");
		} catch (InterruptedException e) {
			// The interrupt is swallowed, so the interrupted flag stays cleared and the load
			// continues straight away.
			log.logVerbose("sleep interrupted");
		}
	}

	public static int loadCount = 0;

	public static boolean slowMode = false;
}
