/*
 * Reads a string from the context lazily on the first call and returns the same value on later
 * calls.
 */
package app.info;

import android.content.Context;

import util.ContextUtils;

public class CachedStringProvider implements StringProvider {
    private final Context context;
    private boolean loaded = false;
    private String cachedValue;

    public CachedStringProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getValue() {
        // The loaded flag, not the value, marks that the read happened, so a null result is cached
        // too and never re-read.
        if (!loaded) {
            cachedValue = ContextUtils.readString(context);
            loaded = true;
        }
        if (cachedValue != null) {
            return cachedValue;
        }
        return null;
    }
}
