/*
 * Maps a journal entry to the "entry" table through ORMLite and provides static query helpers
 * along with instance save and soft-delete. On its first save an entry gets a random uuid, which
 * is checked against the table. Saving can also stamp the created and modified dates and check
 * that the referenced journal exists. Deleting clears the content and sets deleted to 1, and
 * several queries keep only rows where deleted IS NULL. Creation time is stored as milliseconds
 * plus a timezone id, from which getCreated_at rebuilds a Calendar in that zone. Spans and images
 * are Java-serialized lists, each held in a single column.
 */
package fi.albedor.simplejournal.db.model;

import android.location.Location;

import app.db.JournalDbHelper;
import app.journal.JournalItem;
import app.log.FirebaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.google.gson.annotations.Expose;

import lombok.SneakyThrows;

/**
 * An entry in the journal.
 *
 * The entries are timezone aware: the timezone id is stored in the database together
 * with the creation time.
 */
@DatabaseTable(tableName = "entry")
public class Entry {

	/**
	 * Declared with id = true, not generatedId, so after an insert with a null id, save() fills
	 * this field by re-reading the row by uuid.
	 */
	@DatabaseField(id = true)
    @Expose
	private Integer _id;

    @DatabaseField(uniqueIndex = true)
    @Expose
    private String uuid;

    /**
     * Kept in step with journal by setJournal. It is the column used by the uuid-based journal
     * filters and by ensureJournalExists.
     */
    @DatabaseField(columnName = "journal_uuid", index = true)
    @Expose
    private String journal_uuid;

    @DatabaseField
    @Expose
    private String text;

    /**
     * DATE_LONG stores the instant as epoch milliseconds; the zone it was taken in lives in
     * created_at_timezone.
     */
    @DatabaseField(columnDefinition = "DATE", dataType = DataType.DATE_LONG, index=true)
    @Expose
    private Date created_at;

    @DatabaseField
    @Expose
    private String created_at_timezone;

    /**
     * getModified_at falls back to created_at when this is null, but the query in
     * getChangedCountSince compares only this column.
     */
    @DatabaseField(columnDefinition = "DATE", dataType = DataType.DATE_LONG, index=true)
    @Expose
    private Date modified_at;

    @DatabaseField(columnDefinition = "DATE", dataType = DataType.DATE_LONG, index=true)
    @Expose
    private Date custom_at;

    @DatabaseField
    @Expose
    private String custom_at_timezone;

    /**
     * setDeleted writes only 1 or null, and the queries test IS NULL, so a live row has null here.
     */
    @DatabaseField(index=true)
    @Expose
    private Integer deleted;

    /**
     * A foreign field stores only the journal's id, in the column queried as "journal_id". A
     * loaded entry's Journal object carries just that id, which is why migrateJournalRefsToUuids
     * looks the journal up again.
     */
    @DatabaseField(foreign = true)
    @Expose
    private Journal journal;

    /**
     * useGetSet makes ORMLite go through the getter and setter, so the one-decimal rounding in
     * setLocation_accuracy also applies to values read from the database.
     */
    @DatabaseField(columnDefinition = "DECIMAL(6,2)", useGetSet = true)
    @Expose
    private Double location_accuracy;

    @DatabaseField(columnDefinition = "DECIMAL(6,2)")
    @Expose
    private Double location_altitude;

    @DatabaseField(columnDefinition = "DECIMAL(9,6)")
    @Expose
    private Double location_latitude;

    @DatabaseField(columnDefinition = "DECIMAL(9,6)")
    @Expose
    private Double location_longitude;

    @DatabaseField
    @Expose
    private String location_provider;

    @DatabaseField
    @Expose
    private Long location_time;

    /**
     * Serialized as a whole list into one column; changing the element class's serialized form
     * affects reading stored rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    private ArrayList<EntrySpan> spans;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Expose
    private ArrayList<EntryImage> images;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public Entry() {
    }

    /**
     * Assigns a random version-4 UUID string only when none is set; an existing uuid is never
     * replaced.
     */
    private void ensureHasUUID() {
        if (uuid == null) {
            String UUID = java.util.UUID.randomUUID().toString();
            if (UUID == null) {
                throw new AssertionError("uuid can't be null");
            } else if ("".equals(UUID)) {
                throw new AssertionError("uuid can't be empty");
            } else {
                setUuid(UUID);
            }
        }
    }

    /**
     * The uniqueness lookup runs only when a uuid is freshly generated here. getByUuid returns
     * null on an SQLException, so a failed lookup lets the new uuid through.
     */
    private void ensureHasUUIDcheckUnique(JournalDbHelper helper) {
        if (getUuid() == null) {
            ensureHasUUID();
            if (Entry.getByUuid(helper, getUuid()) != null) {
                throw new AssertionError("uuid must be unique");
            }
        }
    }

    /**
     * A null journal uuid skips the check. A uuid with no matching journal row throws
     * AssertionError, which stops save() before anything is written.
     */
    private void ensureJournalExists(JournalDbHelper helper) {
        if (getJournalUuid() != null) {
            Journal j = Journal.getByUuid(helper, getJournalUuid());
            if (j == null) {
                throw new AssertionError("Journal not found");
            }
        }
    }

    /**
     * Loads every row and issues one update for each entry that lacks a uuid. Unlike save(), it
     * does not check the new uuid against existing rows.
     */
    @SneakyThrows
    public static void generateUUIDs(Dao<Entry, Integer> dao) throws SQLException {
        List<Entry> entriesAll = dao.queryForAll();
        for (Entry e : entriesAll) {
            if (e.uuid == null) {
                e.ensureHasUUID();
                dao.update(e);
            }
        }
    }

    @SneakyThrows
    public static int generateUUIDs_if_missing(Dao<Entry, Integer> dao) throws SQLException {
        // The IS NULL condition makes the database return only rows that need a uuid. The return
        // value counts the updated rows: for example, 3 rows without a uuid give 3.
        QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
        Where<Entry, Integer> w = qb.<Entry, Integer> where();
        w.isNull("uuid");
        PreparedQuery<Entry> query = qb.prepare();
        List<Entry> entriesAll = dao.query(query);
        int num = 0;
        for (Entry e : entriesAll) {
            if (e.uuid == null) {
                e.ensureHasUUID();
                dao.update(e);
                num++;
            }
        }
        return num;
    }

    /**
     * Excludes deleted entries and applies no journal filter.
     */
    public static List<Entry> getAll(JournalDbHelper helper) {
        return getAll(helper, false);
    }


    /**
     * Gets entries, newest first, optionally including deleted ones and filtered by journal uuids if given.
     */
    public static List<Entry> getAll(JournalDbHelper helper, boolean includeDeleted, ArrayList<String> uuidFilter) {
        try {
            // Counts the clauses added to the WHERE. With both present, and(2) joins the last two
            // into "deleted IS NULL AND journal_uuid IN (...)"; a single clause needs no join.
            int orderCount = 0;
            Dao<Entry, Integer> dao = helper.getEntryDao();
            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            // Descending on created_at, so the newest entries come first.
            qb.orderBy("created_at", false);
            Where<Entry, Integer> w=null;
            if (!includeDeleted) {
                orderCount++;
                w = qb.<Entry, Integer>where();
                w.isNull("deleted");
            }
            if (uuidFilter != null) {
                orderCount++;
                if (w==null) {
                    w = qb.<Entry, Integer>where();
                }
                w.in("journal_uuid", uuidFilter);
            }
            if (orderCount>1 && w!=null) {
                w.and(orderCount);
            }
            PreparedQuery<Entry> query = qb.prepare();
            return dao.query(query);
        } catch (SQLException e) {
            // The SQLException is wrapped in an unchecked AssertionError, so callers see no
            // checked exception.
            throw new AssertionError(e);
        }

    }

    public static List<Entry> getAll(JournalDbHelper helper, boolean includeDeleted) {
        return getAll(helper, includeDeleted, null);
    }

    /**
     * Gets all entries, deleted or not for syncing purposes.
     */
    public static List<Entry> getAllForSync(JournalDbHelper helper) {
        // Including deleted rows lets the sync see entries that were cleared and marked deleted.
        return Entry.getAll(helper, true);
    }

    public static List<Entry> getByFilterParams(JournalDbHelper helper, JournalItem journalItem) {
        String filter = journalItem.getName();
        Journal journalFilter = journalItem.getJournal();
        Date dateFilter = journalItem.getDate();
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            qb.orderBy("created_at", false);
            // Every filter is chained with and() onto the deleted IS NULL clause, so deleted
            // entries are always left out here.
            Where<Entry, Integer> w = qb.<Entry, Integer> where();
            w.isNull("deleted");
            if (dateFilter != null) {
                // Strictly later than dateFilter, so an entry created exactly at that instant is
                // excluded.
                w.and().gt("created_at", dateFilter);
            }
            if (journalFilter != null) {
                // Filters by the numeric foreign key, not by journal_uuid as getAll does.
                w.and().eq("journal_id", journalFilter.get_id());
            }
            if (filter != null && !"".equals(filter)) {
                SelectArg filterLike;
                // The pattern is bound as a parameter rather than pasted into the SQL. Any % or _
                // typed in the filter still acts as a LIKE wildcard.
                filterLike = new SelectArg("%" + filter + "%");
                w.and().like("text", filterLike);
            }

            // limit takes getEndId() as a row count, not an end position: a start of 20 and an end
            // of 10 return the 21st to 30th newest matches.
            qb.offset(journalItem.getStartId());
            qb.limit(journalItem.getEndId());

            PreparedQuery<Entry> query = qb.prepare();
            return dao.query(query);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null both when no row has the id and when the query fails.
     */
    public static Entry getById(JournalDbHelper helper, Integer id) {
        try {
            return helper.getEntryDao().queryForId(id);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * uuid has a unique index, so the first match is the only one; the result is null when nothing
     * matches or on SQLException.
     */
    public static Entry getByUuid(JournalDbHelper helper, String uuid) {
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            qb.where().eq("uuid", uuid);
            PreparedQuery<Entry> psc = qb.prepare();
            return dao.queryForFirst(psc);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Counts the non-deleted entries of one journal; and(2) joins the equality and IS NULL
     * clauses. Any exception, not only SQLException, is rethrown as AssertionError.
     */
    public static long getCountWithJournalUuid(JournalDbHelper helper, String uuid) {
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            qb.setCountOf(true);

            Where<Entry, Integer> w = qb.<Entry, Integer>where();
            w.eq("journal_uuid", uuid);
            w.isNull("deleted");
            w.and(2);

            return dao.countOf(qb.prepare());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts every row, deleted entries included.
     */
    public static long getCount(JournalDbHelper helper) {
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            return dao.countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static long getChangedCountSince(JournalDbHelper helper, Date sinceDate) {
        long count;
        // A null date or the epoch (0 ms) means nothing to compare against, and returns 0 without
        // querying.
        if (sinceDate == null || sinceDate.getTime() == 0) {
            return 0;
        }

        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();

            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            // countOf() only accepts count queries
            qb.setCountOf(true);
            Where<Entry, Integer> w = qb.<Entry, Integer>where();
            // The Date is converted to milliseconds, matching the DATE_LONG storage. Rows whose
            // modified_at is NULL never match.
            w.gt("modified_at", sinceDate);

            PreparedQuery<Entry> query = qb.prepare();

            count = dao.countOf(query);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return count;
    }

    @SneakyThrows
    public static Entry getFirst(JournalDbHelper helper, Journal journal) throws SQLException {
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            QueryBuilder<Entry, Integer> qb = dao.queryBuilder();
            Where<Entry, Integer> w = qb.<Entry, Integer> where();
            w.eq("journal_id", journal.get_id());
            w.and().isNull("deleted");
            return dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Fills journal_uuid for each entry from its foreign journal id. queryForId fetches the full
     * Journal because the loaded reference holds only its id; setJournal then copies that
     * journal's uuid. Entries without a journal, or whose journal row is gone, are left unchanged.
     */
    public static void migrateJournalRefsToUuids(Dao<Entry, Integer> entryDao, Dao<Journal, Integer> journalDao) throws SQLException {
        for (Entry e:entryDao.queryForAll()) {
            Integer journalId = e.getJournalId();
            if (journalId == null) {
                continue;
            }
            Journal journal = journalDao.queryForId(journalId);
            if (journal == null) {
                continue;
            }
            e.setJournal(journal);
            entryDao.update(e);
        }
    }

    @Deprecated
    public void delete(JournalDbHelper helper) {
        markAsDeleted(helper);
    }

    /**
     * true becomes 1, while false and null both become null, never 0, matching the IS NULL
     * filters.
     */
    private void setDeleted(Boolean flag) {
        if (flag!=null && flag) {
            this.deleted = 1;
        } else {
            this.deleted = null;
        }
    }

    /**
     * Marks this entry as "deleted" and clears its content, keeping only id, uuid and dates.
     * Deleted entries are left out of most queries.
     */
    public void markAsDeleted(JournalDbHelper helper) {
        // The blank entry carries only id, uuid and the two dates. Copying it through updateFrom
        // nulls the text, journal, journal uuid and location, and empties the spans and images
        // lists.
        Entry ent = new Entry();
        ent.set_id(get_id());
        ent.setUuid(getUuid());
        ent.setModified_at(getModified_at());
        ent.setCreated_at(getCreated_at());
        updateFrom(ent);
        // Must follow updateFrom, which copies the blank entry's not-deleted state.
        setDeleted(true);
        // Journal checking is off because the journal was just cleared. The date update sets
        // modified_at to now, so getChangedCountSince counts the deletion.
        save(helper, false, true);
    }

    /**
     * Rebuilds the instant in its stored zone, or in the device default zone when no zone id is
     * stored. For example, a zone id of "Europe/Helsinki" yields a Calendar whose fields read in
     * Helsinki local time. An id unknown to TimeZone.getTimeZone falls back to GMT.
     */
    public Calendar getCreated_at() {
        Calendar cal = Calendar.getInstance();
        if (created_at_timezone != null) {
            cal.setTimeZone(TimeZone.getTimeZone(created_at_timezone));
        }
        if (created_at == null) {
            return null;
        }
        cal.setTimeInMillis(created_at.getTime());
        return cal;
    }

    public String getCreated_at_timezone() {
        return created_at_timezone;
    }

    public Boolean getDeleted() {
        if (deleted==null || deleted == 0) {
            return false;
        }
        return true;
    }

    /**
     * Creates and stores the list on first access, so items a caller adds to it are saved with the
     * entry.
     */
    public ArrayList<EntryImage> getImages() {
        if (images==null) {
            images = new ArrayList<EntryImage>();
        }
        return images;
    }

    public Journal getJournal() {return journal; }

    public Integer getJournalId() {
        if (journal==null) {return null;}
        return journal.get_id();
    }

    public String getJournalUuid() {
        if(journal_uuid==null) {
            return null;
        }
        return journal_uuid;
    }

    /**
     * Latitude, longitude and accuracy must all be set. All three being zero is treated as no
     * location. The "stored location" provider name is replaced by the saved provider when one
     * exists.
     */
    public Location getLocation() {
        if (getLocation_latitude() == null || getLocation_longitude() == null || getLocation_accuracy() == null) {
            return null;
        }
        if (getLocation_latitude() == 0 && getLocation_longitude() == 0 && getLocation_accuracy() == 0d) {
            return null;
        }
        Location l = new Location("stored location");
        l.setAccuracy(getLocation_accuracy().floatValue());
        l.setLatitude(getLocation_latitude());
        l.setLongitude(getLocation_longitude());
        if (getLocation_altitude() != null) {
            l.setAltitude(getLocation_altitude());
        }
        if (getLocation_provider() != null) {
            l.setProvider(getLocation_provider());
        }
        if (getLocation_time() != null) {
            l.setTime(getLocation_time());
        }
        return l;
    }

    public Double getLocation_accuracy() {
        return location_accuracy;
    }

    public Double getLocation_altitude() {
        return location_altitude;
    }

    public Double getLocation_latitude() {
        return location_latitude;
    }

    public Double getLocation_longitude() {
        return location_longitude;
    }

    public String getLocation_provider() {
        return location_provider;
    }

    public Long getLocation_time() {
        return location_time;
    }

    public Date getModified_at() {
        if (modified_at==null) {
            return created_at;
        }
        return modified_at;
    }

    public ArrayList<EntrySpan> getSpans() {
        if (spans==null) {
            spans = new ArrayList<EntrySpan>();
        }
        return spans;
    }

    public String getText() {
        return text;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer get_id() {
        return _id;
    }

    public boolean isDeleted() {
        return (deleted != null && deleted!=0);
    }

    public void save(JournalDbHelper helper) {
        save(helper, true, true);
    }

    /**
     * Steps run in order: ensure a uuid, optionally verify the journal, optionally stamp the
     * dates, log, then write. The uuid must exist before createOrUpdate because the id is read
     * back by it.
     */
    public void save(JournalDbHelper helper, boolean checkJournalUUID, boolean double_mod_date) {
        try {
            Dao<Entry, Integer> dao = helper.getEntryDao();
            ensureHasUUIDcheckUnique(helper);
            if (checkJournalUUID) {
                ensureJournalExists(helper);
            }
            if (double_mod_date) {
                updateDatesBeforeSave();
            }
            // The message calls getText().length(), which throws when text is null, as it is after
            // markAsDeleted. Any Throwable from logging is swallowed.
            try {
                FirebaseHelper.logMessage("save entry "+checkJournalUUID+" "+double_mod_date+" id " + get_id() + " uuid " + getUuid() + " entry len " + getText().length());
            } catch (Throwable e) {
                // logging must not prevent saving
            }
            // Inserts when the id is null or not found in the table; otherwise it updates that
            // row.
            dao.createOrUpdate(this);
            // The database assigns the key, but it is not written back into this object, so the
            // row is re-read by the uuid set above.
            if (get_id()==null) {
                Entry e = Entry.getByUuid(helper, getUuid());
                set_id(e.get_id());
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * created_at is set only once, in the default timezone. modified_at takes the same Calendar's
     * instant on every call, so a new entry gets identical created and modified times.
     */
    private void updateDatesBeforeSave() {
        Calendar cal = Calendar.getInstance();
        if (created_at == null) {
            setCreated_at(cal);
        }
        setModified_at(cal.getTime());
    }

    /**
     * Stores the zone id together with the instant so that getCreated_at can restore local time. A
     * null clears both.
     */
    public void setCreated_at(Calendar date) {
        if (date == null) {
            created_at = null;
            created_at_timezone = null;
        } else {
            this.created_at_timezone = date.getTimeZone().getID();
            this.created_at = date.getTime();
        }
    }

    public void setCreated_at_timezone(String created_at_timezone) {
        this.created_at_timezone = created_at_timezone;
    }

    public void setImages(ArrayList<EntryImage> images) {
        this.images = images;
    }

    /**
     * A null journal clears both the reference and journal_uuid.
     */
    public void setJournal(Journal journal) {
        this.journal = journal;
        this.journal_uuid = journal==null ? null : journal.getUuid();
    }

    /**
     * A null location is ignored and keeps the previous values. Android's getters return
     * primitives, so a fix without altitude stores 0.0 rather than null.
     */
    public void setLocation(Location l) {
        if (l == null) {
            return;
        }
        setLocation_latitude(l.getLatitude());
        setLocation_longitude(l.getLongitude());
        setLocation_accuracy((double)l.getAccuracy());
        setLocation_altitude(l.getAltitude());
        setLocation_provider(l.getProvider());
        setLocation_time(l.getTime());
    }

    public void setLocation_accuracy(Double location_accuracy) {
        if (location_accuracy != null) {
            // Rounds to one decimal: 12.345 becomes 123.45 after scaling, rounds to 123, and is
            // stored as 12.3.
            this.location_accuracy = Math.round(location_accuracy*10)/10.0;
        } else {
            this.location_accuracy = location_accuracy;
        }
    }

    public void setLocation_altitude(Double location_altitude) {
        this.location_altitude = location_altitude;
    }

    public void setLocation_latitude(Double location_latitude) {
        this.location_latitude = location_latitude;
    }

    public void setLocation_longitude(Double location_longitude) {
        this.location_longitude = location_longitude;
    }

    public void setLocation_provider(String location_provider) {
        this.location_provider = location_provider;
    }

    public void setLocation_time(Long location_time) {
        this.location_time = location_time;
    }

    public void setModified_at(Date modified_at) {
        this.modified_at = modified_at;
    }

    public void setSpans(ArrayList<EntrySpan> spans) {
        this.spans = spans;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    /**
     * Copies each listed field from e but not _id. The collections are assigned by reference, so
     * both entries then share the same lists.
     */
    public void updateFrom(Entry e) {
        // TODO Ei ole kaikki!
        setUuid(e.getUuid());
        setCreated_at(e.getCreated_at());
        setModified_at(e.getModified_at());
        // Runs after setCreated_at, which stores the default zone id when e has none. This line
        // then puts back e's null zone id.
        setCreated_at_timezone(e.getCreated_at_timezone());
        // Goes through getDeleted, so a stored 0 is normalised to null.
        setDeleted(e.getDeleted());
        setJournal(e.getJournal());
        setImages(e.getImages());
        setLocation_accuracy(e.getLocation_accuracy());
        setLocation_altitude(e.getLocation_altitude());
        setLocation_latitude(e.getLocation_latitude());
        setLocation_longitude(e.getLocation_longitude());
        setLocation_provider(e.getLocation_provider());
        setLocation_time(e.getLocation_time());
        setSpans(e.getSpans());
        setText(e.getText());
    }
}
