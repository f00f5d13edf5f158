/*
 * Packs journals, entries and images into a backup made of a metadata object and a data object,
 * written as two JSON documents joined by a single newline. fromDatabase takes every row, and
 * fromJournals takes the chosen journals, their entries and only the images those entries
 * reference. Both build the backup through create, which pairs the lists with fresh metadata.
 * deserialize reverses serialize: it splits at the first newline, then parses and migrates the
 * metadata, checks the version, and only then parses and migrates the data. findChanges compares
 * modified_at timestamps by uuid against an earlier backup.
 */
package backup3;

import app.db.JournalDbHelper;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.importexport.ImportExportHelper;
import app.crypto2.GsonFactory2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

public class Backup {
    private BackupData data;
    private BackupMetadata metadata;

    // Get everything
    public static Backup fromDatabase(JournalDbHelper db, boolean includeDeleted) {

        // The same includeDeleted flag applies to all three tables, so deleted rows are either
        // included everywhere or nowhere.
        List<Entry> entries = Entry.getAll(db, includeDeleted);
        List<Journal> journals = Journal.getAll(db, includeDeleted);
        List<Image> images = Image.getAll(db, includeDeleted);

        return create(entries, journals, images, false);

    }

    /**
     * The lists are stored by reference through the BackupData setters, and the new BackupMetadata
     * gets version 5 and the current time from its constructor.
     */
    private static Backup create(List<Entry> entries, List<Journal> journals, List<Image> images, boolean partial) {
        BackupData backupData = new BackupData();
        backupData.setEntries(entries);
        backupData.setJournals(journals);
        backupData.setImages(images);
        String counts = "backupData counts: " + backupData.describeCounts();
        BackupMetadata metadata = new BackupMetadata();

        Backup backup = new Backup();
        backup.setMetadata(metadata);
        backup.setData(backupData);

        return backup;
    }

    public static Backup deserialize(String json) throws Exception {
        Backup backup = new Backup();

        String metadataRaw = null;
        String dataRaw = null;
        try {
            // The limit of 2 splits only at the first newline, so any later newlines stay in the
            // data part. Input with no newline yields one part, and parts[1] then throws; a null
            // json throws too. Both cases are reported as "Cannot get metadata".
            String[] parts = json.split("\n", 2);
            metadataRaw = parts[0];
            dataRaw = parts[1];
        } catch (Exception e) {
            throw new Exception("Cannot get metadata");
        }

        BackupMetadata metadata;
        try {
            // migrate runs before getVersion so that a legacy version value replaces the
            // constructor default of 5 first.
            metadata = getSerializer().fromJson(metadataRaw, BackupMetadata.class);
            metadata.migrate();
        } catch (Exception e) {
            throw new Exception("Unable to deserialize backup metadata: " + e.getMessage());
        }

        int backupVersion = metadata.getVersion();
        // Versions above 5 and version 0 are rejected before the larger data part is parsed.
        if (backupVersion > 5) {
            throw new Exception("Backup version newer than supported. Update app first.");
        }
        if (backupVersion == 0) {
            throw new Exception("Backup format version 0 not supported.");
        }

        BackupData data;
        try {
            // Any parse or migration failure, including BackupData's count or null-field checks,
            // is rethrown as a plain Exception that keeps only the message.
            data = getSerializer().fromJson(dataRaw, BackupData.class);
            data.migrate();
        } catch (Exception e) {
            throw new Exception("Unable to deserialize backup data: " + e.getMessage());
        }

        backup.setMetadata(metadata);
        backup.setData(data);

        return backup;
    }

    public static Backup fromJournals(JournalDbHelper db, ImportExportHelper.ExportParams params) throws Exception {
        ArrayList<String> journalIds = params.getJournalUuids();

        // A null list is rejected, but an empty list passes and gives a backup with no journals.
        if (journalIds == null) {
            throw new Exception("journalUUids can't be null in partial mode");
        }


        List<Image> images = new ArrayList<>();
        List<Entry> allEntries = new ArrayList<>();
        List<Journal> allJournals = new ArrayList<>();

        // Deleted rows are always excluded here (false), unlike fromDatabase, where the caller
        // decides.
        List<Journal> journals = Journal.getAll(db, false, journalIds);
        List<Entry> entries = Entry.getAll(db, false, journalIds);
        List<String> imagesToFetch = new ArrayList<>();

        // build set of images to be fetched

        Set<String> processedImageUUids = new HashSet<>();
        // Collects the uuids of images that entries reference, keeping first-seen order. For
        // example, two entries that both reference image "a" add "a" once, and the second sighting
        // hits the skip branch.
        for (Entry entry : entries) {
            for (EntryImage entryImage : entry.getImages()) {
                String imageId = entryImage.getUuid();
                // References whose start is -1 are left out of the fetch list.
                if (entryImage.getStart() == -1) {
                    continue;
                }

                if (processedImageUUids.contains(imageId)) {
                    String message = "Skip image " + imageId + ", already in set";
                    continue;
                }

                processedImageUUids.add(imageId);
                imagesToFetch.add(imageId);
            }
        }


        // This replaces the empty list created above, so the result holds only images that some
        // fetched entry references.
        images = Image.getAll(db, false, imagesToFetch);

        return create(entries, journals, images, true);

    }

    /**
     * If uuids repeat, the last entity with a given uuid wins the map slot.
     */
    private HashMap<String, Entry> getEntriesByUuid() {
        HashMap<String, Entry> byUuidMap = new HashMap<String, Entry>();
        for (Entry entry : getData().getEntries()) {
            byUuidMap.put(entry.getUuid(), entry);
        }
        return byUuidMap;
    }

    /**
     * A new Gson from GsonFactory2 is built on every call, so serialize and deserialize use the
     * same configuration.
     */
    private static Gson getSerializer() {
        return GsonFactory2.createGson();
    }

    private Map<String, Image> getImagesByUuid() {
        HashMap<String, Image> map = new HashMap<String, Image>();
        for (Image entity : getData().getImages()) {
            map.put(entity.getUuid(), entity);
        }
        return map;
    }

    private Map<String, Journal> getJournalsByUuid() {
        HashMap<String, Journal> map = new HashMap<String, Journal>();
        for (Journal entity : getData().getJournals()) {
            map.put(entity.getUuid(), entity);
        }
        return map;
    }

    // Finds new or changed entities compared to the cached backup
    public Set<Object> findChanges(Backup cachedBackup) {
        // With no cached backup the result is null, not an empty set, so callers must tell "no
        // baseline" apart from "no changes".
        if (cachedBackup == null) {
            return null;
        }
        Map<String, Entry> cachedEntriesByUuid = cachedBackup.getEntriesByUuid();
        Map<String, Journal> cachedJournalsByUuid = cachedBackup.getJournalsByUuid();
        Map<String, Image> cachedImagesByUuid = cachedBackup.getImagesByUuid();
        Set<Object> changes = new HashSet<Object>();

        // An entity counts as changed when its uuid is missing from the cache or its modified_at
        // differs, e.g. cached 10:00 against current 10:05. Entities found only in the cached
        // backup are not reported.
        for (Entry entity : getData().getEntries()) {
            String uuid = entity.getUuid();
            Entry old = cachedEntriesByUuid.get(uuid);
            // A null modified_at on either side throws AssertionError, which is an Error and not
            // an Exception.
            if (entity.getModified_at() == null) {
                throw new AssertionError("entry " + entity.getUuid() + " modified_at is null");
            }
            if (old != null && old.getModified_at() == null) {
                throw new AssertionError("cachedEntry " + old.getUuid() + " modified_at is null");
            }
            if (old == null || !entity.getModified_at().equals(old.getModified_at())) {
                changes.add(entity);
                String message = "Entry " + entity.getUuid() + " is new or has changed locally";
            }
        }

        // Same rule as for entries, applied to journals. The error message also includes the
        // journal name.
        for (Journal entity : getData().getJournals()) {
            String uuid = entity.getUuid();
            Journal old = cachedJournalsByUuid.get(uuid);
            if (entity.getModified_at() == null) {
                throw new AssertionError("journal " + entity.getUuid() + " / " + entity.getName() + " modified_at is null");
            }
            if (old != null && old.getModified_at() == null) {
                throw new AssertionError("cachedJournal " + old.getUuid() + " modified_at is null");
            }
            if (old == null || !entity.getModified_at().equals(old.getModified_at())) {
                changes.add(entity);
                String message = "Journal " + entity.getUuid() + " is new or has changed locally";
            }
        }

        // Same rule again for images, and all three kinds go into one untyped set.
        for (Image entity : getData().getImages()) {
            String uuid = entity.getUuid();
            Image old = cachedImagesByUuid.get(uuid);
            if (entity.getModified_at() == null) {
                throw new AssertionError("image " + entity.getUuid() + " modified_at is null");
            }
            if (old != null && old.getModified_at() == null) {
                throw new AssertionError("cachedImage " + old.getUuid() + " modified_at is null");
            }
            if (old == null || !entity.getModified_at().equals(old.getModified_at())) {
                changes.add(entity);
                String message = "Image " + entity.getUuid() + " is new or has changed locally";
            }
        }
        return changes;
    }

    public BackupData getData() {
        return data;
    }

    public BackupMetadata getMetadata() {
        return metadata;
    }

    public void setData(BackupData data) {
        this.data = data;
    }

    public void setMetadata(BackupMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Produces the layout that deserialize expects: metadata JSON, one newline, data JSON. This
     * relies on the metadata JSON containing no newline, since deserialize splits at the first
     * one.
     */
    public String serialize() {
        BackupMetadata metadata = this.getMetadata();
        BackupData backupData = this.getData();
        Gson serializer = getSerializer();
        String json = serializer.toJson(metadata) + "\n" + serializer.toJson(backupData);
        return json;
    }

    /**
     * Writes only the data part, without metadata or the separator, so deserialize cannot read
     * this output.
     */
    public String serializeData() {
        BackupData backupData = getData();
        return getSerializer().toJson(backupData);
    }

    public String serializeMetadata() {
        BackupMetadata metadata = getMetadata();
        return getSerializer().toJson(metadata);
    }
}
