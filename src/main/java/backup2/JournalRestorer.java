/*
 * Restores journals, entries and images from a serialized backup into the local database, merging
 * records by uuid rather than clearing what is already there. restoreBackup fixes the order:
 * journals are saved first so entries can link to local journals, then entries, then images, and
 * last, journals deleted in the backup are marked deleted again. The journal, entry and image
 * steps append summaries or failure text to the caller's messages list and rethrow SQL errors.
 * Without overwrite, a local record is always kept; with it, a backup record replaces a local one
 * only when its modified_at is later.
 */
package backup2;

import android.content.Context;

import backup3.Backup;
import backup3.BackupData;

import app.crypto2.StreamUtil;
import app.db.JournalDbHelper;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

public class JournalRestorer {
    private final JournalDbHelper database;
    private final Context context;

    public JournalRestorer(Context context, JournalDbHelper database) {
        this.context = context;
        this.database = database;
    }

    /**
     * Maps each backup journal's backup id to the journal object itself, so entries that name
     * their journal only by id can find it. A null list gives an empty map. A journal with a null
     * id aborts the restore. With duplicate ids the later journal wins.
     */
    private HashMap<Integer, Journal> mapJournalsById(List<Journal> journalData) throws Exception {
        HashMap<Integer, Journal> restoredJournalIdMap = new HashMap<>();
        if (journalData != null) {
            for (Journal journal : journalData) {
                if (journal.get_id() == null) {
                    throw new Exception("Journal id is null");
                }
                restoredJournalIdMap.put(journal.get_id(), journal);
            }
        }
        return restoredJournalIdMap;
    }

    /**
     * Runs only when overwriting and acts only on backup journals flagged deleted. The local
     * journal with the same uuid is marked deleted only if it is not deleted yet and has no
     * non-deleted entries. Entries kept locally or restored earlier therefore keep their journal
     * alive. It runs after restoreEntries so the entry count includes restored entries.
     */
    private void deleteOrphanedJournals(List<Journal> deletedJournals, List<String> messages, boolean overwriteExisting) throws Exception {
        if (deletedJournals == null) {
            return;
        }

        if (!overwriteExisting) {
            return;
        }

        for (Journal deletedJournal : deletedJournals) {
            // Journals without a uuid cannot be looked up locally and are passed over, but an
            // empty uuid aborts the whole restore with an exception.
            if (deletedJournal.getUuid() == null) {
                continue;
            }

            if (deletedJournal.getUuid().equals("")) {
                throw new Exception("empty uuid");
            }

            var journal = Journal.getByUuid(database, deletedJournal.getUuid());
            if (!journal.isDeleted() && journal.getNonDeletedEntryCount(database) == 0) {
                journal.markAsDeleted(database);
            }
        }
    }

    /**
     * An entry with a journal id but no journal uuid is first given the backup journal with that
     * id, if one exists. Then, if the entry has a journal uuid, the local journal with that uuid
     * from localJournalUuidMap becomes its journal. No local match is an AssertionError.
     */
    private void linkEntryToJournal(Entry entry, HashMap<Integer, Journal> restoredJournalIdMap, HashMap<String, Journal> localJournalUuidMap) {
        if (entry.getJournalUuid() == null && entry.getJournalId() != null) {
            Journal journal = restoredJournalIdMap.get(entry.getJournalId());
            if (journal != null) {
                entry.setJournal(journal);
            }
        }

        if (entry.getJournalUuid() != null) {
            Journal journal = localJournalUuidMap.get(entry.getJournalUuid());
            if (journal == null) {
                throw new AssertionError("Target journal not found");
            }
            // A non-deleted entry landing in a locally deleted journal undeletes that journal, as
            // restoreJournals does. It takes the name of the backup journal with the same uuid,
            // found by a linear scan. If no backup journal matches, the restore fails.
            if (journal.isDeleted() && !entry.getDeleted()) {
                Journal r = null;
                for (Journal rj : restoredJournalIdMap.values()) {
                    // Backup journals with a null or empty uuid can never match and are skipped in
                    // the scan.
                    if (rj.getUuid() == null || rj.getUuid().equals("")) {
                        continue;
                    }
                    if (rj.getUuid().equals(entry.getJournalUuid())) {
                        r = rj;
                        break;
                    }
                }

                if (r == null) {
                    throw new AssertionError("should resurrect journal, not found");
                }
                journal.setName(r.getName());
                journal.resurrect(database);
            }

            entry.setJournal(journal);

        }
    }

    /**
     * Collects backup journals that carry the deleted flag, for deleteOrphanedJournals to revisit
     * at the end. A null list gives an empty list.
     */
    private List<Journal> filterDeletedJournals(List<Journal> journalData) {
        var deletedJournals = new ArrayList<Journal>();
        if (journalData != null) {
            for (Journal journal : journalData) {
                if (journal.isDeleted()) {
                    deletedJournals.add(journal);
                }
            }
        }
        return deletedJournals;
    }

    /**
     * Each backup image is matched against the first local image with the same uuid. No match
     * means the image is saved as new. A match with an older modified_at is saved under the local
     * id when overwriting. Any other match is left alone. Only a failing query or save adds a
     * message here.
     */
    private void restoreImages(List<Image> imageData, List<String> messages, boolean overwriteExisting) throws SQLException {
        if (imageData == null) {
            return;
        }
        var dao = database.getImageDao();
        Integer skippedCount = 0;
        try {
            for (var newImage : imageData) {
                // Clearing the backup id means the only id this record can carry when saved is a
                // matched local one.
                newImage.set_id(null);
                var originalImageSameUUID = dao.queryForFirst(
                        dao.queryBuilder().where().eq("uuid", newImage.getUuid()).prepare()
                );

                // Example: local modified_at 10:00 and backup 11:00 gives true. Equal times, or a
                // null timestamp on either side, gives false, so undated records are never
                // overwritten.
                boolean newerVersionAvailable = originalImageSameUUID != null
                        && originalImageSameUUID.getModified_at() != null
                        && newImage.getModified_at() != null && newImage.getModified_at().after(originalImageSameUUID.getModified_at());

                if (overwriteExisting && newerVersionAvailable && originalImageSameUUID != null) {
                    // Copying the local id onto the backup record points the save at the existing
                    // local row.
                    newImage.set_id(originalImageSameUUID.get_id());
                    newImage.save(database, false);
                } else if (originalImageSameUUID == null) {
                    newImage.save(database, false);
                } else if (originalImageSameUUID != null) {
                    skippedCount++;
                }
            }
        } catch (SQLException e) {
            messages.add("Import image entries failed");
            throw e;
        }
    }

    /**
     * Journals with a uuid follow the same newer-wins rule as images. Journals without one are
     * matched by name. A name match is not saved: it takes over the local id and uuid and counts
     * as skipped. A null list only adds a note. One summary message covers all journals when any
     * were handled.
     */
    private void restoreJournals(List<Journal> backupJournals, List<String> messages, boolean overwrite) throws SQLException {
        if (backupJournals == null) {
            messages.add("Backup contained no journals");
            return;
        }
        var dao = database.getJournalDao();
        Integer skippedCount = 0;
        Integer restoredCount = 0;
        try {
            for (var newBackupJournal : backupJournals) {
                newBackupJournal.set_id(null);
                if (newBackupJournal.getUuid() != null) {
                    // match uuid
                    var originalJournalSameUUID = dao.queryForFirst(
                            dao.queryBuilder().where().eq("uuid", newBackupJournal.getUuid()).prepare()
                    );

                    boolean newerVersionAvailable = originalJournalSameUUID != null
                            && originalJournalSameUUID.getModified_at() != null
                            && newBackupJournal.getModified_at() != null && newBackupJournal.getModified_at().after(originalJournalSameUUID.getModified_at());

                    if (overwrite && newerVersionAvailable && originalJournalSameUUID != null) {
                        newBackupJournal.set_id(originalJournalSameUUID.get_id());
                        // a journal marked deleted that still has non-deleted entries is undeleted so that the entries stay visible
                        if (newBackupJournal.isDeleted() && newBackupJournal.getNonDeletedEntryCount(database) > 0) {
                            newBackupJournal.setName(originalJournalSameUUID.getName());
                            newBackupJournal.resurrect(database);
                        }
                        newBackupJournal.save(database, false);
                        restoredCount++;
                    } else if (originalJournalSameUUID == null) {
                        newBackupJournal.save(database, false);
                        restoredCount++;
                    } else if (originalJournalSameUUID != null) {
                        skippedCount++;
                    }
                } else {
                    // no uuid, which means old journal - just match by title
                    var originalJournalWithSameTitle = newBackupJournal.getName() == null ? null : dao.queryForFirst(
                            dao.queryBuilder().where().eq("name", newBackupJournal.getName()).prepare()
                    );
                    if (originalJournalWithSameTitle == null) {
                        // save as new journal
                        newBackupJournal.save(database, false);
                        restoredCount++;
                    } else {
                        // These objects are the values in restoreBackup's id map. Writing the
                        // local id and uuid into them lets entries that refer to this journal by
                        // backup id link to the existing local journal.
                        newBackupJournal.set_id(originalJournalWithSameTitle.get_id());
                        newBackupJournal.setUuid(originalJournalWithSameTitle.getUuid());
                        skippedCount++;
                    }
                }
            }
            if (skippedCount > 0 || restoredCount > 0) {
                messages.add(restoredCount + " journals restored, " + skippedCount + " skipped due to existing journals");
            }
        } catch (SQLException e) {
            messages.add("Import journals failed");
            throw e;
        }
    }

    /**
     * Entries with a uuid are matched by uuid under the newer-wins rule. Entries without one are
     * skipped when any local entry has the same created_at value in milliseconds. Every entry that
     * gets saved is first linked to a journal. The local journal uuid map is loaded once per call.
     */
    public void restoreEntries(List<Entry> entries, HashMap<Integer, Journal> journalIdMap, List<String> messages, boolean overwrite) throws SQLException {
        if (entries == null) {
            messages.add("Backup contained no entries");
            return;
        }
        var journalUUIDMap = Journal.getJournalUuidMap(this.database, true);
        var dao = database.getEntryDao();
        Integer skippedCount = 0;
        Integer restoredCount = 0;
        try {
            for (var newEntry : entries) {
                newEntry.set_id(null);

                var originalEntryWithSameCreateDate = dao.queryForFirst(
                        dao.queryBuilder().where().eq("created_at", newEntry.getCreated_at().getTime()).prepare()
                );
                var originalEntryWithSameUUID = newEntry.getUuid() == null ? null : dao.queryForFirst(
                        dao.queryBuilder().where().eq("uuid", newEntry.getUuid()).prepare()
                );
                boolean newerVersionAvailable = originalEntryWithSameUUID != null
                        && originalEntryWithSameUUID.getModified_at() != null
                        && newEntry.getModified_at() != null && newEntry.getModified_at().after(originalEntryWithSameUUID.getModified_at());

                // Example: an entry without a uuid whose created_at equals a local entry's
                // created_at is skipped even when overwrite is on.
                if (newEntry.getUuid() == null && originalEntryWithSameCreateDate != null) {
                    // avoid duplicates, backwards compat
                    skippedCount++;
                } else if (originalEntryWithSameUUID != null && overwrite && newerVersionAvailable) {
                    linkEntryToJournal(newEntry, journalIdMap, journalUUIDMap);
                    // Reusing the local id saves the backup entry over the matched local entry
                    // instead of beside it.
                    newEntry.set_id(originalEntryWithSameUUID.get_id());
                    newEntry.save(database, true, false);
                    restoredCount++;
                } else if (originalEntryWithSameUUID == null) {
                    linkEntryToJournal(newEntry, journalIdMap, journalUUIDMap);
                    newEntry.save(database, true, false);
                    restoredCount++;
                } else {
                    // otherwise leave as is
                    skippedCount++;
                }
            }
            // A summary is added only when something was skipped, so a restore where every entry
            // was restored adds no entry message.
            if (skippedCount > 0) {
                messages.add(restoredCount + " entries restored, " + skippedCount + " skipped due to existing entries");
            }
        } catch (SQLException e) {
            messages.add("Import entries failed");
            throw e;
        }
    }

    /**
     * Passes an empty id map and no overwrite. An entry that names its journal only by backup id
     * therefore gets no journal from that id.
     */
    @Deprecated
    public void restoreEntriesUnlinked(List<Entry> entryData, List<String> messages) throws SQLException {
        restoreEntries(entryData, new HashMap<>(), messages, false);
    }

    /**
     * Checked exceptions, including the one for missing backup data and SQL errors from the steps,
     * escape undeclared through SneakyThrows. The id map and the deleted list are built before
     * restoreJournals because that step clears ids and rewrites fields on these same journal
     * objects. The map keys keep the backup ids, and the values show any changes restoreJournals
     * makes.
     */
    @SneakyThrows
    public void restoreBackup(Backup backup, List<String> messages, boolean overwriteExisting) {
        BackupData backupData = backup.getData();
        if (backupData == null) {
            throw new Exception("backupData is null");
        }
        List<Journal> journalData = backupData.getJournals();
        List<Entry> entryData = backupData.getEntries();
        List<Image> imageData = backupData.getImages();

        HashMap<Integer, Journal> restoredJournalIdMap = mapJournalsById(journalData);
        List<Journal> deletedJournals = filterDeletedJournals(journalData);

        ///
        /// do db writes
        ///

        // journals; if this fails, abort
        restoreJournals(journalData, messages, overwriteExisting);

        // link entries to restored journals and save to regular db
        restoreEntries(entryData, restoredJournalIdMap, messages, overwriteExisting);
        restoreImages(imageData, messages, overwriteExisting);

        // journals deleted in the backup are marked deleted again if they have no non-deleted entries left
        deleteOrphanedJournals(deletedJournals, messages, overwriteExisting);
    }

    /**
     * Deserializes the JSON text into a Backup and restores it. Parse errors propagate unchanged
     * through SneakyThrows.
     */
    @SneakyThrows
    public void restoreFromJson(String jsonData, List<String> messages, boolean overwriteExisting) {
        Backup backup;
        try {
            backup = Backup.deserialize(jsonData);
        } catch (Exception e) {
            throw e;
        }
        restoreBackup(backup, messages, overwriteExisting);
    }

    /**
     * Reads the whole stream into a string before parsing, so the full backup is held in memory at
     * once.
     */
    public void restoreFromStream(InputStream inputStream, List<String> messages, boolean overwriteExisting) throws IOException {
        var data = StreamUtil.readAll(inputStream);
        restoreFromJson(data, messages, overwriteExisting);
    }

}
