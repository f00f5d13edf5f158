package app.sync;

/**
 * A sync precondition that failed (not enabled, no Wi-Fi, ...). Shown to the user, not recorded
 * as an error.
 */
public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }
}
