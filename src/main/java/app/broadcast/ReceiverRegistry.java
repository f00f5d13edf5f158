/*
 * Keeps one broadcast receiver registered on the application context only while the registry is
 * enabled or has at least one listener, and passes state values to each listener. setEnabled sets
 * the flag and then reconciles registration under the object lock. notifyListeners hands one state
 * to a snapshot of the listeners. Subclasses implement onReceive.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import app.core.Environment2;
import app.util.ContextHelper;

public abstract class ReceiverRegistry<StateT> {
    protected final Environment2 delegate;
    protected final Set<StateListener<StateT>> listeners;

    private final Context context;
    private final IntentFilter intentFilter;
    private volatile boolean enabled = false;
    private StateReceiver receiver = null;

    protected ReceiverRegistry(Environment2 delegate, IntentFilter intentFilter, Context context) {
        this.delegate = delegate;
        this.listeners = new HashSet<>();
        this.intentFilter = intentFilter;
        this.context = ContextHelper.getApplicationContext(context);
    }

    /**
     * Callers must hold the object lock, as setEnabled does. The null checks make repeated calls
     * no-ops, so the receiver is never registered twice and is never unregistered when absent.
     */
    private final void updateReceiver() {
        if (enabled || !listeners.isEmpty()) {
            if (receiver == null) {
                receiver = new StateReceiver(this);
                context.registerReceiver(receiver, intentFilter);
            }
        }

        if (!enabled && listeners.isEmpty()) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateReceiver();
    }

    protected abstract void onReceive(Context context, Intent intent);

    public final synchronized void notifyListeners(StateT state) {
        // Iterating over a copy lets a listener change the listener set during its callback
        // without a ConcurrentModificationException.
        for (StateListener<StateT> listener : new HashSet<>(listeners)) {
            listener.onStateChanged(state);
        }
    }

    public final synchronized boolean isReceiverRegistered() {
        return receiver != null;
    }
}
