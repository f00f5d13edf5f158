/*
 * Handles taps on images in the editor text view. While an entry is selected the taps are left
 * unhandled; otherwise opening is deferred through the auth manager until it reports the app
 * unlocked. A plain click opens with mode 0 and a long click with mode 1, each logged as an event
 * first.
 */
package fi.albedor.simplejournal.ui.main.managers;

import app.log.EventLogger;
import app.imagecache.ImageFiles;

import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.ui.editor.CustomTextView;
import fi.albedor.simplejournal.ui.editor.EditorImageSpan;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class CustomTextViewInteractionHandler extends MainActivityAppendix implements EditorImageSpan.ImageSpanListener, CustomTextView.ClickInterceptor {

    private boolean canOpenImages = true;

    public CustomTextViewInteractionHandler(MainActivity activity) {
        super(activity);
    }

    /**
     * True while any entry is selected; both image handlers then return false so the click is not
     * handled here.
     */
    @Override
    public boolean consumeClick() {
        return getAppState().getSelectedEntry().getValue() != null;
    }

    @Override
    public boolean onImageClick(final Image image) {
        if (consumeClick()) {
            return false;
        }

        // The auth state is read at click time, not when the unlock completes. It is unboxed, so
        // it must be non-null.
        final boolean b = getAppState().getAuthState().getValue();
        // The deferred runnable opens the image only if auth was true at click time or
        // canOpenImages is false; the handler reports the click as handled either way.
        getManagers().getAuthManager().runWhenUnlocked(new Runnable() {
            @Override
            public void run() {
                if (b || !canOpenImages) {
                    EventLogger.logEvent(activity, "view_image");
                    openImage(image, 0);
                }
            }
        });

        return true;
    }

    @Override
    public boolean onImageLongClick(final Image image) {
        if (consumeClick()) {
            return false;
        }

        final boolean b = getAppState().getAuthState().getValue();
        getManagers().getAuthManager().runWhenUnlocked(new Runnable() {
            @Override
            public void run() {
                if (b || !canOpenImages) {
                    EventLogger.logEvent(activity, "view_image_long");
                    openImage(image, 1);
                }
            }
        });
        return true;
    }

    /**
     * Mode 0 comes from plain clicks and 1 from long clicks; the image is located by its stored
     * filename.
     */
    public void openImage(Image image, int mode) {
        ImageFiles.viewPicture(activity, 3, image.getFilename(), mode);
    }
}
