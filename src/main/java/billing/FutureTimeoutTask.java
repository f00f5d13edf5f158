/*
 * Gives up on a Future when run. If the future is neither done nor cancelled, it cancels it with
 * interruption, passes a message to zzb.m, and then runs the optional onTimeout callback. A
 * finished future makes a run do nothing.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.concurrent.Future;

public final class FutureTimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public FutureTimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.onTimeout = runnable;
    }

    @Override
    public final void run() {
        Future future = this.future;
        Runnable runnable = this.onTimeout;
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        future.cancel(true);
        zzb.m("BillingClient", "Async task is taking too long, cancel it!");
        if (runnable != null) {
            runnable.run();
        }
    }
}
