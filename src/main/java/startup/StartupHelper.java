package startup;

import fi.albedor.simplejournal.JournalApplication;

/**
 * The first step of JournalApplication's service start-up. Nothing in the app names any work for
 * it beyond this call, so it does nothing yet.
 */
public class StartupHelper {

    public static void init(JournalApplication application) {
    }
}
