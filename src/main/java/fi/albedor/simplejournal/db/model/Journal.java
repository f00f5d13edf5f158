/*
 * Maps one row of the journal table through ORMLite and keeps the static queries and instance
 * writes for it together. Reads go through getAll, which builds an optional WHERE on the deleted
 * and uuid columns. Writes go through save, which assigns a uuid if missing, stamps dates and
 * calls createOrUpdate. Deletion is soft: markAsDeleted sets a flag and blanks the name, and
 * resurrect clears the flag. Several getters normalize stored values (color 0 to null, missing
 * dates to epoch), and updateFrom copies through those getters, so the normalized values are what
 * get copied.
 */
package fi.albedor.simplejournal.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.db.JournalDbHelper;

import lombok.SneakyThrows;

import com.google.gson.annotations.Expose;

@DatabaseTable(tableName = "journal")
public class Journal {

    @DatabaseField(generatedId = true)
    @Expose
    private Integer _id;

    @DatabaseField
    @Expose
    private String name;

    @DatabaseField
    @Expose
    private Integer color;

    @DatabaseField(index=true)
    @Expose
    private Integer sorting;

    @DatabaseField(index=true)
    @Expose
    private Integer deleted;

    @DatabaseField(uniqueIndex = true)
    @Expose
    private String uuid;

    @DatabaseField(columnDefinition="DATE", dataType=DataType.DATE_LONG, index = true)
    @Expose
    private Date modified_at;

    @DatabaseField(columnDefinition="DATE", dataType=DataType.DATE_LONG, index = true)
    @Expose
    private Date created_at;


    /**
     * Assigns a random UUID only when none is set, so an existing uuid, which sits under a unique
     * index, never changes on later saves.
     */
    private void ensureHasUUID() {
        if (uuid == null)
            setUuid(UUID.randomUUID().toString());
    }

    /**
     * Loads every row into memory and updates, one at a time, only the rows whose uuid is null. It
     * returns how many rows were changed, e.g. three rows with one missing a uuid gives 1.
     */
    @SneakyThrows
    public static int generateUUIDs(Dao<Journal, Integer> dao) throws SQLException {
        int generatedCount = 0;
        Iterator<Journal> iterator = dao.queryForAll().iterator();
        while (iterator.hasNext()) {
            Journal journal = iterator.next();
            if (journal.uuid == null) {
                journal.ensureHasUUID();
                dao.update(journal);
                new StringBuilder().append("Journal ").append(journal.get_id()).append(" updated, uuid set to ")
                        .append(journal.getUuid());
                generatedCount++;
            } else {
                new StringBuilder().append("Journal ").append(journal.get_id()).append(" already has uuid ")
                        .append(journal.getUuid());
            }
        }
        return  generatedCount;
    }

    /**
     * Passes a null uuid list, so only the deleted filter can apply.
     */
    public static List<Journal> getAll(JournalDbHelper dbHelper, boolean includeDeleted) {
        return getAll(dbHelper, includeDeleted, null);
    }

    /**
     * Filters are combined with AND. Non-deleted means deleted IS NULL, which holds because
     * setDeleted stores 0 as null. A null journalUuids list skips the uuid filter. Results are
     * ordered by sorting, ascending. A SQLException is rethrown unchecked as AssertionError.
     */
    public static List<Journal> getAll(JournalDbHelper dbHelper, boolean includeDeleted, List<String> journalUuids) {
        try {
            Dao<Journal, Integer> dao = dbHelper.getJournalDao();
            QueryBuilder<Journal, Integer> qb = dao.queryBuilder();
            // Counts the clauses pushed onto the Where so that and(n) can join the last n of them;
            // with a single clause no and() call is needed. For example, includeDeleted false plus
            // a uuid list gives two clauses and and(2), producing deleted IS NULL AND uuid IN
            // (...).
            int clauseCount = 0;
            Where<Journal, Integer> where = null;
            if (!includeDeleted) {
                where = qb.where().isNull("deleted");
                clauseCount++;
            }
            if (journalUuids != null) {
                if (where == null)
                    where = qb.where();
                new StringBuilder().append("Applying uuid filter: ").append(journalUuids);
                where.in("uuid", journalUuids);
                clauseCount++;
            }
            if (clauseCount > 1 && where != null)
                where.and(clauseCount);

            qb.orderBy("sorting", true);
            List<Journal> journals = dao.query(qb.prepare());
            new StringBuilder().append("Journals, ").append(journals);
            return journals;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Includes soft-deleted rows and applies no uuid filter.
     */
    public static List<Journal> getAllForSync(JournalDbHelper dbHelper) {
        return getAll(dbHelper, true, null);
    }

    /**
     * queryForId gives null when no row has that id; a SQLException also gives null here, unlike
     * getAll, which throws.
     */
    @Deprecated
    public static Journal getById(JournalDbHelper dbHelper, Integer journalId) {
        try {
            Dao<Journal, Integer> dao = dbHelper.getJournalDao();
            return dao.queryForId(journalId);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The unique index on uuid means at most one row can match. Returns null when none matches or
     * on SQLException.
     */
    public static Journal getByUuid(JournalDbHelper dbHelper, String journalUuid) {
        try {
            Dao<Journal, Integer> dao = dbHelper.getJournalDao();
            QueryBuilder<Journal, Integer> qb = dao.queryBuilder();
            qb.where().eq("uuid", journalUuid);
            return dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Keys are uuids; if two rows share a key, the later one in sorting order replaces the
     * earlier, and the map keeps no order.
     */
    public static HashMap<String, Journal> getJournalUuidMap(JournalDbHelper dbHelper, boolean includeDeleted) {
        List<Journal> journals = getAll(dbHelper, includeDeleted);
        HashMap<String, Journal> journalUuidMap = new HashMap<String, Journal>();
        for (Journal journal : journals)
            journalUuidMap.put(journal.getUuid(), journal);

        return journalUuidMap;
    }

    /**
     * Treats the journal as empty exactly when Entry.getFirst finds nothing for it; a SQLException
     * becomes an AssertionError.
     */
    public static Boolean isEmpty(JournalDbHelper dbHelper, Journal journal) {
        try {
            Entry first = Entry.getFirst(dbHelper, journal);
            if (first == null)
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }


    /**
     * modified_at is reset on every call, but created_at is set only once, so re-saving keeps the
     * original creation time.
     */
    private void updateDatesBeforeSave() {
        Date now = new Date();
        setModified_at(now);
        if (this.created_at == null)
            setCreated_at(now);
    }


    /**
     * A stored 0 reads the same as no color.
     */
    public Integer getColor() {
        return (color==null||color == 0) ? null : color;
    }

    public Date getCreated_at()
    {
        // A missing creation date reads as the epoch, new Date(0), never null.
        return created_at == null ? new Date(0) : created_at;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Date getModified_at()
    {
        // Falls back through getCreated_at, so a row with neither date reports the epoch.
        return modified_at == null ? getCreated_at() : modified_at;
    }

    public String getName() {
        return name;
    }

    public long getNonDeletedEntryCount(JournalDbHelper dbHelper) {
        // Looks entries up by this journal's uuid, which stays null until save or generateUUIDs
        // assigns one.
        return Entry.getCountWithJournalUuid(dbHelper, uuid);
    }

    public Integer getSorting() {
        return sorting;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer get_id() {
        return _id;
    }

    /**
     * Any non-null, non-zero value counts as deleted.
     */
    public boolean isDeleted() {
        return (deleted == null || deleted == 0) ? false : true;
    }

    /**
     * The row stays in the table with deleted set to 1 and an empty name; save also refreshes
     * modified_at.
     */
    public void markAsDeleted(JournalDbHelper dbHelper) {
        this.deleted = 1;
        this.name = "";
        save(dbHelper);
    }

    /**
     * An empty or missing name, as left by markAsDeleted, is replaced with a placeholder before
     * saving.
     */
    public void resurrect(JournalDbHelper dbHelper) {
        this.deleted = null;
        if (getName() == null || getName().equals(""))
            setName("restored journal");
        save(dbHelper, true);
    }

    public void save(JournalDbHelper dbHelper) {
        save(dbHelper, true);
    }

    /**
     * The uuid is assigned before createOrUpdate, so a new row is inserted with its uuid already
     * set. Passing false stores created_at and modified_at exactly as they were set.
     */
    public void save(JournalDbHelper dbHelper, boolean updateDatesBeforeSave) {
        try {
            Dao<Journal, Integer> dao = dbHelper.getJournalDao();
            ensureHasUUID();
            if (updateDatesBeforeSave)
                updateDatesBeforeSave();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = (deleted == null || deleted == 0) ? null : deleted;
    }

    public void setModified_at(Date modified_at) {
        this.modified_at = modified_at;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSorting(Integer sorting) {
        this.sorting = sorting;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    @Override
    public String toString() {
        // super.toString supplies the class name and hash code in front of the bracketed fields.
        String s = (get_id() == null ? "<null>" : get_id()) + ", " + (getName() == null ? "<null>" : getName());
        s += ", deleted:"+ deleted;
        s += ", uuid:"+uuid;
        return super.toString() + "[" + s + "]";
    }


    /**
     * Copies every field except _id, so the target keeps its own row identity. Values pass through
     * the getters: a source with no dates gives the target Date(0) for both, and color 0 becomes
     * null.
     */
    public void updateFrom(Journal journal) {
        setUuid(journal.getUuid());
        setCreated_at(journal.getCreated_at());
        setModified_at(journal.getModified_at());
        setColor(journal.getColor());
        setDeleted(journal.getDeleted());
        setName(journal.getName());
        setSorting(journal.getSorting());
    }
}
