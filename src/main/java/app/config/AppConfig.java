/*
 * Shared app-wide switches and settings, all held in public static fields that any class can read
 * or change at runtime. Within the loader code, timingLogEnabled turns on the slow-load toast in
 * EntryListLoader and the debug sleep in LoaderUtil.
 */
package app.config;

public class AppConfig {
	public static boolean debugMode;

	// Properties of this app
	public static final String appName = "Simple Journal";
	public static final String appLabel = "Simple Journal";

	public static boolean analyticsEnabled = true;
	public static boolean crashReportingEnabled = true;
	public static boolean offlineSyncEnabled = true;
	public static boolean syncEnabled = true;
	public static String supportEmail = "hello@mail.example";
	public static String contactEmail = "hello@mail.example";

	/**
	 * This copies supportEmail's value once, when the class is initialised, so a later change to
	 * supportEmail does not carry over here.
	 */
	public static String feedbackEmail = AppConfig.supportEmail;
	public static boolean timingLogEnabled = false;

	public static String googleClientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

	public static boolean betaMode = false;
	public static boolean showHints = true;

	@Deprecated
	public static boolean legacyFlag = true;

	public static Integer defaultVersion = 1;
}
