/*
 * Records per-item sync progress in the sync_state table through ORMLite, one row per item
 * identified by a type and a uuid. buildKey and getKey produce the "type:uuid" strings that
 * getSyncStateMap uses as keys, so callers look rows up with the same pair. The pushed_at and
 * pulled_at columns are read and written under longer accessor names, and getNewestPulledAt scans
 * pulled_at for the latest value. Bulk reads, deleteAll and save turn a SQLException into an
 * AssertionError, while the single-row lookups return null instead.
 */
package fi.albedor.simplejournal.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.JournalDbHelper;

import com.google.gson.Gson;

import com.google.gson.annotations.Expose;

@DatabaseTable(tableName = "sync_state")
public class SyncState {

    @DatabaseField(generatedId = true)
    @Expose
    private Integer _id;

    @DatabaseField(index=true)
    @Expose
    private String type;

    /**
     * The unique index is on uuid alone, not on type plus uuid, so two rows of different types
     * cannot share a uuid.
     */
    @DatabaseField(uniqueIndex=true)
    @Expose
    private String uuid;

    @DatabaseField(columnDefinition="DATE", dataType=DataType.DATE_LONG, index = true)
    @Expose
    private Date pushed_at;


    @DatabaseField(columnDefinition="DATE", dataType=DataType.DATE_LONG, index = true)
    @Expose
    private Date pulled_at;

    @DatabaseField(index=true)
    @Expose
    private String status;


    /**
     * ORMLite builds rows through this no-argument constructor when it reads query results.
     */
    public SyncState() {
        super();
    }

    /**
     * Leaves _id null, so the first save inserts a new row; dates and status stay null until set.
     */
    public SyncState(String type, String uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    /**
     * Plain concatenation, so ("x", "42") gives "x:42" and a null part appears as the text "null".
     */
    public static String buildKey(String type, String uuid) {
        return type+":"+uuid;
    }


    public static void deleteAll(JournalDbHelper dbHelper) {
        try {
            Dao<SyncState, Integer> dao = dbHelper.getSyncStateDao();
            // The delete builder has no WHERE clause, so every row in the table is removed.
            DeleteBuilder<SyncState, Integer> db = dao.deleteBuilder();
            int deletedCount = dao.delete(db.prepare());
            new StringBuilder().append("SyncState deleted ").append(deletedCount).append(" rows");
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }


    /**
     * Returns all rows in no stated order.
     */
    public static List<SyncState> getAll(JournalDbHelper dbHelper) {
        try {
            Dao<SyncState, Integer> dao = dbHelper.getSyncStateDao();
            QueryBuilder<SyncState, Integer> qb = dao.queryBuilder();
            List<SyncState> syncStates = dao.query(qb.prepare());
            new StringBuilder().append("SyncStates, ").append(syncStates);
            return syncStates;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }


    /**
     * Takes the row with the latest pulled_at and returns it as epoch milliseconds. Returns null
     * when no row has pulled_at set or on SQLException.
     */
    public static Long getNewestPulledAt(JournalDbHelper dbHelper) {
        try {
            Dao<SyncState, Integer> dao = dbHelper.getSyncStateDao();
            QueryBuilder<SyncState, Integer> qb = dao.queryBuilder();
            qb.where().isNotNull("pulled_at");
            qb.orderBy("pulled_at", false);
            SyncState syncState = dao.queryForFirst(qb.prepare());
            new StringBuilder().append("First syncState: ").append(new Gson().toJson(syncState));
            if (syncState == null)
                return null;
            else
                return syncState.getPulled_serverModifiedAt().getTime();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Both type and uuid must match. Returns null when nothing matches or on SQLException.
     */
    public static SyncState getOne(JournalDbHelper dbHelper, String type, String uuid) {
        try {
            Dao<SyncState, Integer> dao = dbHelper.getSyncStateDao();
            QueryBuilder<SyncState, Integer> qb = dao.queryBuilder();
            qb.where().eq("type", type).and().eq("uuid", uuid);
            return dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Built from getAll and keyed by getKey, so an entry is found with buildKey on the same type
     * and uuid; a row with a repeated key replaces the earlier one.
     */
    public static Map<String, SyncState> getSyncStateMap(JournalDbHelper dbHelper) {
        Map<String, SyncState> map = new HashMap<String, SyncState>();
        for (SyncState syncState : getAll(dbHelper)) {
            map.put(syncState.getKey(), syncState);
        }
        return map;
    }


    public String getKey() {
        return buildKey(type, uuid);
    }

    /**
     * Reads the pulled_at column.
     */
    public Date getPulled_serverModifiedAt() {
        return pulled_at;
    }

    /**
     * Reads the pushed_at column.
     */
    public Date getPushed_itemModifiedAt() {
        return pushed_at;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer get_id() {
        return _id;
    }

    /**
     * createOrUpdate inserts when _id is null or no row with that id is found, and otherwise
     * updates that row.
     */
    public void save(JournalDbHelper dbHelper) {
        try {
            Dao<SyncState, Integer> dao = dbHelper.getSyncStateDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    public void setPulled_serverModifiedAt(Date pulled_at) {
        this.pulled_at = pulled_at;
    }

    public void setPushed_itemModifiedAt(Date pushed_at) {
        this.pushed_at = pushed_at;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }
}
