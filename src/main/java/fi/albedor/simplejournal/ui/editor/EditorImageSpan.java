/*
 * Shows an entry image inside editable text. The span starts with a sized placeholder inside a
 * level-list drawable, then looks up the Image record on a background task and loads and styles a
 * bitmap. The result is added as a new level on the UI thread and reported through
 * DrawableCallback. Two static synchronized maps, shared by all spans, cache Image records by
 * entry uuid and finished drawables by a key built from size and style flags. Style setters take
 * effect when a load builds the drawable, so they should be called before loading or followed by
 * reloadImage. Clicks arrive from outside through onClick/onLongClick and reach ImageSpanListener
 * only once an Image is loaded.
 */
package fi.albedor.simplejournal.ui.editor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;

import app.crypto2.ThreadUtil;
import app.imagecache.ImageFiles;
import app.imagecache.ImageLoader;
import app.tasks.TaskScheduler;
import app.ui.BaseActivity;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Image;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * An ImageSpan that shows a placeholder, loads the entry's image in the background
 * and swaps in the loaded drawable, forwarding clicks to a listener.
 */
public class EditorImageSpan extends ImageSpan {
    /**
     * Keyed by entry uuid and shared by every span. Background tasks read and write it, hence the
     * synchronized wrapper. A forced load is the only thing that removes an entry.
     */
    private static Map<String, Image> imageCache = createImageCache();
    /**
     * Keyed by buildCacheKey(), so spans with the same uuid, size and style flags receive the same
     * Drawable instance.
     */
    private static Map<String, Drawable> drawableCache = Collections.synchronizedMap(new LinkedHashMap<String, Drawable>());

    private EntryImage entryImage;
    private Image image;
    private Bitmap bitmap;
    private boolean roundCorners = true;
    /**
     * Both click flags start false, so clicks are ignored until
     * setClickable/setLongClickable(true) is called.
     */
    private boolean longClickable;
    private boolean clickable;
    private boolean filterEnabled = true;
    /**
     * The span's own drawable. Level 1 holds the placeholder, and each loaded drawable is added at
     * the next level.
     */
    private LevelListDrawable levelDrawable;
    /**
     * Highest level used so far. It starts at 1 because the placeholder occupies level 1.
     */
    private int levelCounter = 1;
    private BaseActivity context;
    private ImageSpanListener listener;
    private DrawableCallback callback;
    private boolean scaleBitmap = false;

    /**
     * Private because ImageSpan needs a drawable in super(); create() builds the placeholder level
     * list first.
     */
    private EditorImageSpan(BaseActivity context, LevelListDrawable placeholderDrawable, EntryImage entryImage, DrawableCallback callback) {
        super(placeholderDrawable);
        this.context = context;
        this.levelDrawable = placeholderDrawable;
        this.entryImage = entryImage;
        this.callback = callback;
    }

    /**
     * Runs inside the scheduled background task, and forceLoad is handed straight to
     * ImageLoader.load. When the loader returns null, onBitmapReady returns early and the
     * placeholder stays.
     */
    private void applyImage(Image image, boolean forceLoad) {
        if (image == null) {
            return;
        }
        this.image = image;
        int finalSize = computeSize(context);

        Bitmap bmp = ImageLoader.load(context, image, finalSize, true, forceLoad);
        onBitmapReady(bmp);
    }

    /**
     * When the current cache key already has a drawable, that drawable is returned and the bitmap
     * argument is ignored. Otherwise the styled drawable is built, sized and stored.
     */
    private Drawable createDrawable(Bitmap bitmap) {
        Drawable cachedDrawable = findCachedDrawable();
        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        // The bitmap goes to ImageFiles.scramble with the scaled-down size. For example, a 240 px
        // base with grid factor 5 passes 48.
        if (scaleBitmap) {
            int baseSize = computeSize(context);
            bitmap = ImageFiles.scramble(bitmap, scaleDown(context, baseSize));
        }

        Drawable finalDrawable;
        if (roundCorners) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCornerRadius(10.0f);
            finalDrawable = drawable;
        } else {
            finalDrawable = new BitmapDrawable(context.getResources(), bitmap);
        }

        if (filterEnabled) {
            ImageFiles.desaturate(finalDrawable);
        }

        // Bounds are a square of computeSize pixels, whatever the bitmap's aspect ratio.
        int finalSize = computeSize(context);
        finalDrawable.setBounds(0, 0, finalSize, finalSize);
        cacheDrawable(finalDrawable);
        return finalDrawable;
    }

    public static EditorImageSpan create(BaseActivity context, EntryImage entryImage, DrawableCallback callback) {
        LevelListDrawable placeholderDrawable = createPlaceholderLevelList(context);
        EditorImageSpan span = new EditorImageSpan(context, placeholderDrawable, entryImage, callback);
        return span;
    }

    private static Map<String, Image> createImageCache() {
        return Collections.synchronizedMap(new LinkedHashMap<String, Image>());
    }

    /**
     * Example: thumbnail size 2 at density 2.0 gives (int)(2 * 61.0 * 2.0) = 244. With factor 5,
     * 244 % 5 = 4, so the result is 240. That is an exact multiple of the factor, so scaleDown
     * divides it without remainder.
     */
    private static int computeSize(BaseActivity context) {
        float scale = context.getResources().getDisplayMetrics().density;
        int size1 = (int)(context.getSettings().getThumbnailSize() * 61.0 * scale);
        int factor = getScaleFactor(context);
        int size2 = size1 - (size1 % factor);
        return size2;
    }

    /**
     * Fields are scale flag, size, scaled size (only when scaling), corner flag, filter flag and
     * uuid. Examples: "s:240:48:r:g:" + uuid, or "-:240:r:-:" + uuid without scaling or filter. A
     * change in the thumbnail setting changes the key, so a new drawable is built instead of
     * reusing the old size.
     */
    private String buildCacheKey() {
        StringBuilder key = new StringBuilder();
        key.append(scaleBitmap ? "s" : "-");
        int size = computeSize(context);
        key.append(":");
        key.append(size);

        if (scaleBitmap) {
            int scaled = scaleDown(context, size);
            key.append(":");
            key.append(scaled);
        }

        key.append(":");
        key.append(roundCorners ? "r" : "-");

        key.append(":");
        key.append(filterEnabled ? "g" : "-");

        key.append(":");
        key.append(entryImage.getUuid());

        String result = key.toString();
        return result;
    }

    /**
     * Level 1 holds the placeholder and is selected at once, so the span has a visible square
     * before any load finishes.
     */
    private static LevelListDrawable createPlaceholderLevelList(BaseActivity context) {
        LevelListWrapper wrapper = new LevelListWrapper();
        int size = computeSize(context);
        wrapper.setBounds(0, 0, size, size);
        wrapper.addLevel(1, 1, getPlaceholderDrawable(context));
        wrapper.setLevel(1);
        return wrapper;
    }

    private Drawable findCachedDrawable() {
        String cacheKey = buildCacheKey();
        Drawable drawable = drawableCache.get(cacheKey);
        return drawable;
    }

    /**
     * Clamps the grid-size setting to 1..20, so 0 becomes 1 and 35 becomes 20. The lower bound
     * keeps the modulo in computeSize and the division in scaleDown from using zero.
     */
    private static int getScaleFactor(BaseActivity context) {
        int factor = context.getSettings().getScrambleImageGridSize().intValue();
        int safeFactor = Math.min(20, factor);
        int result = Math.max(1, safeFactor);
        return result;
    }

    private static Drawable getPlaceholderDrawable(BaseActivity context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.image_placeholder_drawable);
        int size = computeSize(context);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    private int scaleDown(BaseActivity context, int size) {
        int factor = getScaleFactor(context);
        int scaled = size / factor;
        return scaled;
    }

    private void reload() {
        loadImage(false);
    }

    /**
     * With forceLoad the cached Image is dropped first, so the record is read again from the
     * database. The lookup runs as a TaskScheduler priority task with argument 1.
     */
    private void loadImage(final boolean forceLoad) {
        final String cacheKey = entryImage.getUuid();
        if (forceLoad) {
            imageCache.remove(cacheKey);
        }

        TaskScheduler.getInstance().schedulePriority(new TaskScheduler.Task2() {
            @Override
            public void run() {
                Image loaded = imageCache.get(cacheKey);
                boolean loadFlag = forceLoad;
                // A cached Image turns forceLoad off for the bitmap load. Only a fresh database
                // read passes forceLoad through.
                if (loaded != null) {
                    loadFlag = false;
                } else {
                    String uuid = entryImage.getUuid();
                    loaded = Image.getByUuid(context.getDatabaseHelper(), uuid);
                    // With no record for the uuid, nothing changes and the placeholder stays.
                    if (loaded == null) {
                        return;
                    }
                    imageCache.put(cacheKey, loaded);
                }
                applyImage(loaded, loadFlag);
            }
        }, 1);
    }

    private void cacheDrawable(Drawable drawable) {
        String cacheKey = buildCacheKey();
        drawableCache.put(cacheKey, drawable);
    }

    private void onBitmapReady(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        Drawable drawable = createDrawable(bitmap);
        postDrawable(drawable);
    }

    /**
     * addLevel changes the span's drawable and calls the callback, so it must run on the main
     * thread. It is posted there from a background thread and run inline when already on main.
     */
    private void postDrawable(final Drawable drawable) {
        Runnable drawableTask = new Runnable() {
            @Override
            public void run() {
                addLevel(drawable);
            }
        };

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            ThreadUtil.runOnUiThread(drawableTask);
        } else {
            drawableTask.run();
        }
    }

    /**
     * Levels are never removed, so each reload adds one more drawable to the list. The callback
     * always receives the same levelDrawable, not the new child.
     */
    private void addLevel(Drawable drawable) {
        levelCounter = levelCounter + 1;
        levelDrawable.addLevel(levelCounter, levelCounter, drawable);
        levelDrawable.setLevel(levelCounter);
        callback.onDrawableReady(levelDrawable);
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    public void setListener(ImageSpanListener listener) {
        this.listener = listener;
    }

    public void setScaleBitmap(boolean scaleBitmap) {
        this.scaleBitmap = scaleBitmap;
    }

    /**
     * Does not force, so a cached Image and a cached drawable may be reused.
     */
    public void reloadImage() {
        reload();
    }

    /**
     * Returns false until an Image has been applied, even if clickable is set.
     */
    public boolean onClick(CharacterStyle span) {
        if (!clickable || image == null || listener == null) {
            return false;
        }
        return listener.onImageClick(image);
    }

    public boolean onLongClick(CharacterStyle span) {
        if (!longClickable || image == null || listener == null) {
            return false;
        }
        return listener.onImageLongClick(image);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    public interface DrawableCallback {
        void onDrawableReady(Drawable drawable);
    }

    public interface ImageSpanListener {
        boolean onImageClick(Image image);
        boolean onImageLongClick(Image image);
    }

    private static class LevelListWrapper extends LevelListDrawable {
        @Override
        protected boolean onLevelChange(int level) {
            return super.onLevelChange(level);
        }
    }
}
