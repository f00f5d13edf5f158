/*
 * Finds journal images that are no longer needed and, after the user confirms, deletes them.
 * collectImageStates gives each image UUID a state from the entries and images tables. planPrune
 * keeps the states 2, 3 and 4 in a PruneSummary, which loads each Image row and adds up its file
 * size, and then adds the bitmap disk cache size. confirmPrune shows a dialog with that plan. Its
 * Erase action runs executePrune, clears the bitmap cache and shows the total freed. PruneSummary
 * is an inner class and uses the outer context and dbHelper.
 */
package images.prune;

import android.content.Context;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.JournalDbHelper;
import app.imagecache.BitmapCache;
import app.imagecache.ImageFiles;
import app.crypto2.ByteFormat;
import app.crypto2.CustomNoteDialog;
import app.log.EventLogger;
import app.settings.AppSettings;

public class ImagePruner {

    private final int STAGE_IDLE = 0;
    private final int STAGE_PULL = 0x01;
    private final int STAGE_PUSH = 0x02;
    private final int STAGE_CLEANUP = 0x03;
    private final int STAGE_DONE = 0x04;
    private final int STAGE_FAILED = 0x05;

    private final Context context;
    private final AppSettings settings;
    private final JournalDbHelper dbHelper;
    /**
     * This is the application-wide BitmapCache: its disk size is counted in the plan and it is
     * cleared after a prune.
     */
    private final BitmapCache imageStore;

    public ImagePruner(Context context) {
        this.context = context;
        this.settings = new AppSettings(context);
        this.dbHelper = OpenHelperManager.getHelper(context, JournalDbHelper.class);
        this.imageStore = ((JournalApplication)context.getApplicationContext()).getBitmapCache();
    }

    public PruneSummary planPrune() {
        PruneSummary summ = new PruneSummary();

        Map<String, Integer> res = collectImageStates();
        for (Map.Entry<String, Integer> entry : res.entrySet()) {
            String uuid = entry.getKey();
            Integer state = entry.getValue();

            // Only state 1, an image used by a live entry with a start position, is kept.
            if (state == 3 || state == 2 || state == 4) {
                summ.addImage(uuid, state);
            }

        }

        // Add disk cache size
        summ.totalBytes += imageStore.getDiskCacheSize();

        return summ;
    }

    /**
     * @return UUID -> state: 1 referenced, 2 referenced without start position,
     * 3 in a deleted entry or not referenced, 4 not referenced, deleted and file still present
     */
    public Map<String, Integer> collectImageStates() {
        Map<String, Integer> imageStates = new HashMap<>();

        List<Image> dbImages = Image.getAll(dbHelper, true);
        List<Entry> dbEntries = Entry.getAll(dbHelper, true);

        // With no entries at all the map stays empty, so nothing is pruned, not even images that
        // no entry references.
        if (dbEntries == null || dbEntries.size() == 0) {
            return imageStates;
        }

        // Mark as referenced, may be deleted
        for (Entry e : dbEntries) {
            for (EntryImage dbIm : e.getImages()) {
                String imageUUID = dbIm.getUuid();

                // A UUID that appears twice across entries raises AssertionError and aborts the
                // whole scan.
                if (imageStates.get(imageUUID) != null) {
                    throw new AssertionError("Image already in map?");
                }

                // A start of -1 wins over the deleted flag. A start of -1 inside a deleted entry
                // gives 2, a deleted entry otherwise gives 3, and a live entry gives 1.
                int st = (dbIm.getStart() == -1 ? 2 : (e.getDeleted() ? 3 : 1));
                imageStates.put(imageUUID, st);
            }
        }

        // Now list images not referenced by any entry
        for (Image dbImage : dbImages) {
            String imageUUID = dbImage.getUuid();

            Integer value = imageStates.get(imageUUID);

            if (value != null) {
                // Found in Entries
            } else {
                // Not found in Entries
                imageStates.put(imageUUID, 3);

                // Unreferenced images start at 3. They become 4 only when the row is marked
                // deleted and its file exists. If the file lookup throws, the state stays 3.
                if (dbImage.getDeleted()) {
                    try {
                        if (ImageFiles.getImageFileFor(context, dbImage).exists()) {
                            imageStates.put(imageUUID, 4);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return imageStates;
    }

    public void confirmPrune() {
        final PruneSummary summary = planPrune();

        String result = "Result: " + summary.getImageCount() + " images to delete, " + summary.getTotalBytes() + " bytes in total";

        String info = ByteFormat.formatSize(summary.getTotalBytes());

        CustomNoteDialog customNoteDialog = new CustomNoteDialog(context);
        customNoteDialog.setTitle("Prune images");
        customNoteDialog.setNoteText("This will permanently erase all leftover images from deleted entries, " +
                "and remove all still restorable images which have been added but then removed from text. " +
                "Thumbnail cache will be cleared. " +
                "This cannot be undone. Please backup first.\n\n" + info + " will be freed.");
        customNoteDialog.setNegativeLabel("Cancel");
        customNoteDialog.setPositiveLabel("Erase");
        customNoteDialog.setRequiredText("ERASE");
        customNoteDialog.setPositiveAction(new Runnable() {
            @Override
            public void run() {
                // The summary was computed before the dialog opened, so images that change while
                // it is shown are not re-checked.
                PruneSummary.DeleteResult r = summary.executePrune();
                String deleteResult = "Delete result: " + r;

                // The freed total adds whatever clearCache returns to the bytes from deleted
                // files.
                r.bytesFreed += imageStore.clearCache();

                String cleared = ByteFormat.formatSize(r.bytesFreed);

                Toast.makeText(context, "Freed " + cleared + " bytes", Toast.LENGTH_LONG).show();

                EventLogger.logEvent(context, "prune_images_done");
            }
        });
        customNoteDialog.show();

    }

    public class PruneSummary {
        /**
         * Only images whose file lookup succeeded are counted here, but imagesToPrune also holds
         * the ones whose lookup failed.
         */
        private Integer imageCount = 0;
        private Long totalBytes = 0L;

        private ArrayList<Image> imagesToPrune = new ArrayList<>();

        public class DeleteResult {
            public int deletedCount = 0;
            public int failedCount = 0;
            public long bytesFreed = 0;
        }

        PruneSummary() {
        }

        /**
         * The size is read before deleting, because File.length returns 0 once the file is gone. A
         * missing file gives length 0 and delete returns false, so it counts as failed and frees
         * nothing.
         */
        private void deleteImageFile(Image image, DeleteResult delres) {
            try {
                File file = ImageFiles.getImageFileFor(context, image);
                long fileSize = file.length();
                if (file.delete()) {
                    delres.deletedCount++;
                    delres.bytesFreed += fileSize;
                } else {
                    delres.failedCount++;
                }
            } catch (Exception success) {
                delres.failedCount++;
            }
        }

        /**
         * Deletes the collected images from the database when needed, and their files
         */
        public DeleteResult executePrune() {
            DeleteResult res = new DeleteResult();

            // Rows not yet flagged deleted are removed from the database and then lose their file.
            // Rows already flagged deleted only lose their file.
            for (Image image : imagesToPrune) {

                if (image.getDeleted()) {
                    deleteImageFile(image, res);
                } else {
                    image.delete(dbHelper);
                    deleteImageFile(image, res);
                }

            }

            return res;
        }

        public void addImage(String uuid, Integer state) {

            // The same state filter as planPrune is repeated here, so a direct call with state 1
            // adds nothing.
            if (state == 2 || state == 3 || state == 4) {

                Image dbImage = Image.getByUuid(dbHelper, uuid);

                imagesToPrune.add(dbImage);

                String pruneInfo = "Image to prune: " + dbImage.getFilename();

                try {
                    File file = ImageFiles.getImageFileFor(context, dbImage);
                    String fileInfo = "File to prune: " + file;
                    long fsize = file.length();
                    // File.length gives 0 for a missing file, so such an image raises imageCount
                    // but not totalBytes.
                    totalBytes += fsize;
                    imageCount += 1;
                } catch (Exception ex) {
                    // File not available, not counted
                }
            }
        }

        public Long getTotalBytes() {
            return totalBytes;
        }

        public Integer getImageCount() {
            return imageCount;
        }
    }
}
