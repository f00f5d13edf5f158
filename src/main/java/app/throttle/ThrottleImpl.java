/*
 * Decides throttling from windows kept in ThrottleStorage, and describes itself as a component
 * that needs a Context and is made by ThrottleFactory.
 */
package app.throttle;

import android.content.Context;

import components.ComponentBuilder;
import components.Dependency;

public class ThrottleImpl implements Throttle {
    private ThrottleStorage dataStore;

    ThrottleImpl(Context context) {
        dataStore = ThrottleStorage.getInstance(context);
    }

    public static ComponentBuilder<Throttle> createComponent() {
        return ComponentBuilder.builder(Throttle.class)
                .add(Dependency.of(Context.class))
                .setFactory(ThrottleFactory.getInstance())
                .build();
    }


    @Override
    public ThrottleStatus getStatus(String tag) {
        // One timestamp feeds both checks. Both true gives COMBINED, the global check alone wins
        // over the SDK check, and otherwise the result is NONE.
        long now = System.currentTimeMillis();
        boolean inSdkWindow = dataStore.checkSdk(tag, now);
        boolean inGlobalWindow = dataStore.checkGlobal(now);

        if (inSdkWindow && inGlobalWindow) return ThrottleStatus.COMBINED;
        if (inGlobalWindow) return ThrottleStatus.GLOBAL;
        if (inSdkWindow) return ThrottleStatus.SDK;
        return ThrottleStatus.NONE;
    }
}
