package app.debug;

/**
 * Loader settings taken over from the developer preferences while the timing log is on
 * (JournalFragment.applyDebugSettings).
 */
public class DebugConfig {
    public static Integer loaderDelay;
    public static Integer loaderWatchdogOverride;
    public static boolean loaderBlockRestart;
}
