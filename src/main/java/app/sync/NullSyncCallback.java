/*
 * A sync callback whose start and finish hooks do nothing. The stored context goes unused.
 */
package app.sync;

import android.content.Context;

public class NullSyncCallback extends SyncCallback {
    private final Context context;

    public NullSyncCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSyncFinished() {
    }

    public void onSyncStarted() {

    }
}
