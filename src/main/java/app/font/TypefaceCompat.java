/*
 * Builds Typeface objects from font resource entries, either by fetching from a font provider or
 * by loading file entries through an implementation picked once from the running SDK level. Each
 * non-null result from the two create-from-resource methods is stored in one shared cache under a
 * key made from resource package, id and style, and getCachedTypeface reads it back with the same
 * key. For provider entries, a system family matching the entry's authority string ends the
 * request early. Callbacks are told of success or failure on the given handler, and fetcher
 * callbacks are forwarded through FontCallbackWrapper.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import app.collection.TypefaceCache;
import app.fontprovider.FontFetcher;
import app.fontprovider.FontFetcher.FontInfo;
import app.res.FontFamilies.Entry;
import app.res.FontFamilies.FileEntry;
import app.res.FontFamilies.ProviderEntry;
import app.res.FontResources.ResultCallback;

/**
 * Helper for accessing features in android.graphics.Typeface.
 */
@SuppressLint("NewApi")
public class TypefaceCompat {
    /**
     * Shared by every caller in the process; entries are written only after a successful create
     * and keyed by createCacheId.
     */
    private static final TypefaceCache<String, Typeface> typefaceCache = new TypefaceCache<>(16);


    private static final TypefaceImpl implementation;
    static {
        // Runs once at class load and checks SDK levels from highest down, so the first match
        // wins; on 24 to 25 the API 24 path also needs isFormatSupported, otherwise the base
        // implementation is used.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            implementation = new Api29TypefaceImpl();
        } else if (android.os.Build.VERSION.SDK_INT >= 28) {
            implementation = new Api28TypefaceImpl();
        } else if (android.os.Build.VERSION.SDK_INT >= 26) {
            implementation = new Api26TypefaceImpl();
        } else if (android.os.Build.VERSION.SDK_INT >= 24
                && Api24TypefaceImpl.isFormatSupported()) {
            implementation = new Api24TypefaceImpl();
        } else {
            implementation = new BaseTypefaceImpl();
        }
    }


    /**
     * The context is only checked for null and is not otherwise used; styling is done by the
     * platform Typeface.create.
     */
    public static Typeface createStyled(Context context, Typeface base, int style) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        return Typeface.create(base, style);
    }

    /**
     * Delegates straight to the SDK-selected implementation, and the result is not cached.
     */
    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        return implementation.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    /**
     * Create a Typeface from a given FontFamily
     */

    public static Typeface createFromRequest(
            Context context,
            Entry requestEntry,
            Resources resources,
            int id,
            int style,
            ResultCallback fontCallback,
            Handler handler,
            boolean isBlockingFetch) {

        Typeface typeface;
        // Any entry that is not a ProviderEntry must be a FileEntry, or the cast in the else
        // branch throws ClassCastException.
        if (requestEntry instanceof ProviderEntry) {
            ProviderEntry providerEntry = (ProviderEntry) requestEntry;

            // First check if the font is available as a system font family.
            Typeface cached = createFromFamilyName(providerEntry.getAuthority());
            // This early return skips the cache write at the end, so a typeface found by family
            // name is never stored for later getCachedTypeface calls.
            if (cached != null) {
                if (fontCallback != null) {
                    fontCallback.notifySuccess(cached, handler);
                }
                return cached;
            }

            boolean blocking;
            // In blocking-fetch mode only a fetch strategy of 0 blocks; otherwise the fetch blocks
            // exactly when there is no callback to receive an async result, e.g. isBlockingFetch
            // false and fontCallback null gives blocking true.
            if (isBlockingFetch) {
                blocking =  providerEntry.getFetchStrategy() == 0;
            } else {
                blocking = fontCallback == null;
            }

            // -1 is passed when not in blocking-fetch mode; only that mode uses the entry's own
            // timeout.
            int timeout = -1;
            if (isBlockingFetch) {
                timeout = providerEntry.getTimeoutMs();
            }
            Handler wrappedHandler = ResultCallback.ensureHandler(handler);
            // The wrapper accepts a null callback and then drops fetcher results.
            FontCallbackWrapper fontCallbackWrapper = new FontCallbackWrapper(fontCallback);
            // Whatever fetch returns is used as the result; only a non-null typeface is cached
            // below.
            typeface = FontFetcher.fetch(
                    context,
                    providerEntry.getQuery(),
                    style,
                    blocking,
                    timeout,
                    wrappedHandler,
                    fontCallbackWrapper);
        } else {
            typeface = implementation.createFromResources(
                    context, (FileEntry) requestEntry, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.notifySuccess(typeface, handler);
                } else {
                    // A null typeface from the file entry is reported to the callback as failure
                    // code -3.
                    fontCallback.notifyFailure(-3, handler);
                }
            }
        }

        // For example package "com.x", id 2131296256 and style 1 are stored under
        // "com.x-2131296256-1".
        if (typeface != null) {
            String id2 = createCacheId(resources, id, style);
            typefaceCache.put(id2, typeface);
        }
        return typeface;
    }

    public static Typeface createFromResourcesFontFile(
            Context context,
            Resources resources,
            int id,
            String path,
            int style) {

        Typeface typeface = implementation.createFromResourcesFontFile(
                context, resources, id, path, style);
        if (typeface != null) {
            String id2 = createCacheId(resources, id, style);
            typefaceCache.put(id2, typeface);
        }
        return typeface;
    }

    private static String createCacheId(Resources resources, int id, int style) {
        // getResourcePackageName throws Resources.NotFoundException for an id that is not a valid
        // resource, so an invalid id fails here before any cache access.
        return resources.getResourcePackageName(id) + '-' + id + '-' + style;
    }

    /**
     * Only finds entries written by createFromRequest or createFromResourcesFontFile with the same
     * resources, id and style.
     */
    public static Typeface getCachedTypeface(Resources resources, int id, int style) {
        return typefaceCache.get(createCacheId(resources, id, style));
    }

    /**
     * Creates a Typeface for the given system font family name, or returns null when the
     * name is empty or resolves to the default typeface.
     */
    private static Typeface createFromFamilyName(String familyName) {
        if (familyName != null && !familyName.isEmpty()) {
            Typeface typeface = Typeface.create(familyName, Typeface.NORMAL);
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // Typeface.create returns the default typeface for a family name it does not know, so
            // equality with the default is treated as not found.
            if (typeface != null && !typeface.equals(defaultTypeface)) {
                return typeface;
            }
        }
        return null;
    }

    /**
     * Adapts FontFetcher callbacks to a ResultCallback; with a null callback both overrides do
     * nothing.
     */
    public static class FontCallbackWrapper extends FontFetcher.Callback {

        private ResultCallback callback;

        public FontCallbackWrapper(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            if (callback != null) {
                callback.onFontRetrievalFailed(reason);
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface) {
            if (callback != null) {
                callback.onFontRetrieved(typeface);
            }
        }
    }
}
