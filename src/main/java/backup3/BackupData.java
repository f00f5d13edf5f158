/*
 * Holds the three entity lists of a backup and converts older files whose lists arrived in the
 * legacy fields. @Expose marks the legacy fields as read but not written, so the current fields
 * are what gets written back. migrate must run after parsing: if all three legacy lists are
 * present they are moved into the current fields, if none are present nothing changes, and a mix
 * is an error.
 */
package backup3;

import android.util.Log;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;

public class BackupData {
    // legacy
    @Expose(deserialize = true, serialize = false)
    public List<Entry> legacyEntries;
    @Expose(deserialize = true, serialize = false)
    public List<Journal> legacyJournals;
    @Expose(deserialize = true, serialize = false)
    public List<Image> legacyImages;

    @Expose
    private List<Entry> entries = new ArrayList<>();
    @Expose
    private List<Journal> journals = new ArrayList<>();
    @Expose
    private List<Image> images = new ArrayList<>();


    /**
     * Returns early when no legacy list is set. When only some are set, the size calls would throw
     * NullPointerException, so it is meant to run only once all three are present.
     */
    private void validateCounts() throws Exception {
        if (legacyEntries == null && legacyJournals == null && legacyImages == null) {
            return;
        }

        if (legacyEntries.size() != entries.size()) {
            throw new Exception("entry count mismatch");
        }
        if (legacyJournals.size() != journals.size()) {
            throw new Exception("journal count mismatch");
        }
        if (legacyImages.size() != images.size()) {
            throw new Exception("image count mismatch");
        }
    }

    /**
     * A legacy file must not also carry current lists. A null list or an empty list both pass;
     * only a non-empty list fails.
     */
    private void verifyFieldsEmpty() throws Exception {
        // check that fields are empty
        if (entries != null && entries.size() > 0) {
            throw new Exception("migration error, entries size is not 0");
        }
        if (journals != null && journals.size() > 0) {
            throw new Exception("migration error, journals size is not 0");
        }
        if (images != null && images.size() > 0) {
            throw new Exception("migration error, images size is not 0");
        }
    }

    /**
     * Throws NullPointerException if any list has been set to null.
     */
    public String describeCounts() {
        return journals.size() + " journals, " + entries.size() + " entries, and " + images.size() + " images";
    }

    /**
     * Any failure, such as a null legacy list, is reported as "---" instead of being thrown.
     */
    public String describeLegacyCounts() {
        try {
            return legacyJournals.size() + " journals, " + legacyEntries.size() + " entries, and " + legacyImages.size() + " images";
        } catch (Exception e) {
            return "---";
        }
    }

    public List<Entry> getEntries() {
        return this.entries;
    }

    public List<Image> getImages() {
        return this.images;
    }

    public List<Journal> getJournals() {
        return this.journals;
    }

    public void migrate() throws Exception {
        // The order matters: first check the targets are empty, then move the lists, then log and
        // validate.
        if (legacyEntries != null && legacyJournals != null && legacyImages != null) {
            Log.e("import", "migrate format");
            verifyFieldsEmpty();

            // move fields
            entries = legacyEntries;
            journals = legacyJournals;
            images = legacyImages;



            Log.e("import", describeLegacyCounts() + " => " + describeCounts());
            validateCounts();
        } else if (legacyEntries == null && legacyJournals == null && legacyImages == null) {
            return;
        } else {
            // Partial legacy data, for example entries without images, is refused rather than
            // half-migrated.
            throw new Exception("migration error, some fields are null");
        }
    }

    /**
     * The setters keep the caller's list objects, so later changes to those lists show up in the
     * backup.
     */
    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setJournals(List<Journal> journals) {
        this.journals = journals;
    }
}
