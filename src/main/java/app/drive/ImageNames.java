/*
 * Derives an image's storage key: "image_" followed by its uuid.
 */
package app.drive;

import fi.albedor.simplejournal.db.model.Image;

public class ImageNames {
    public static String imageKey(Image image) {
        return "image_"+image.getUuid();
    };
}
