/*
 * Maps an image record to the "image" table through ORMLite, keyed by uuid and a unique filename.
 * save() assigns a random uuid when missing and can stamp the created and modified dates before
 * createOrUpdate. delete() only sets the deleted flag and saves. getAll can leave out deleted rows
 * and restrict to a set of uuids, and the date getters substitute fallbacks for null values.
 */
package fi.albedor.simplejournal.db.model;

import app.db.JournalDbHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.Expose;

@DatabaseTable(tableName = "image")
public class Image {
    /**
     * Declared with id = true rather than generatedId; unlike Entry.save, save() here does not
     * read the id back after an insert.
     */
    @DatabaseField(id = true)
    @Expose
    private Integer _id;

    @DatabaseField(uniqueIndex = true)
    @Expose
    private String uuid;

    /**
     * Unique, so saving a second image with the same filename fails, and the SQLException surfaces
     * as AssertionError.
     */
    @DatabaseField(index = true, unique = true)
    @Expose
    private String filename;

    /**
     * null means live; delete() sets true, and getAll filters with IS NULL, so both false and true
     * rows are excluded from the non-deleted listing.
     */
    @DatabaseField
    @Expose
    private Boolean deleted;

    @DatabaseField(columnDefinition = "DATE", dataType = DataType.DATE_LONG, index=true)
    @Expose
    private Date created_at;

    @DatabaseField(columnDefinition = "DATE", dataType = DataType.DATE_LONG, index=true)
    @Expose
    private Date modified_at;

    /**
     * Generates a uuid without the database uniqueness lookup that Entry performs.
     */
    private void ensureHasUUID() {
        if (uuid == null) {
            String UUID = java.util.UUID.randomUUID().toString();
            setUuid(UUID);
        }
    }

    public static List<Image> getAll(JournalDbHelper helper, boolean includeDeleted) {
        return Image.getAll(helper, includeDeleted, null);
    }
    /**
     * Gets images, optionally including deleted ones and filtered by uuids if given.
     */
    public static List<Image> getAll(JournalDbHelper helper, boolean includeDeleted, Iterable<String> uuidFilter) {
        // The two optional clauses are joined with and(orderCount) only when both are present,
        // giving "deleted IS NULL AND uuid IN (...)". Here the filter matches image uuids, not
        // journal uuids. There is no ordering.
        try {
            Dao<Image, Integer> imageDao = helper.getImageDao();
            QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();
            Where<Image, Integer> w=null;
            int orderCount = 0;
            if (!includeDeleted) {
                orderCount++;
                w = qb.<Image, Integer>where();
                w.isNull("deleted");
            }
            if (uuidFilter != null) {
                orderCount++;
                if (w==null) {
                    w = qb.<Image, Integer>where();
                }
                w.in("uuid", uuidFilter);
            }
            if (orderCount>1 && w!=null) {
                w.and(orderCount);
            }
            PreparedQuery<Image> query = qb.prepare();
            return imageDao.query(query);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }

    }

    public static List<Image> getAllForSync(JournalDbHelper helper) {
        // Includes deleted images so the sync sees deletions.
        return Image.getAll(helper, true);
    }

    /**
     * null when no row matches or the query fails.
     */
    public static Image getByUuid(JournalDbHelper helper, String uuid) {
        try {
            Dao<Image, Integer> dao = helper.getImageDao();
            QueryBuilder<Image, Integer> qb = dao.queryBuilder();
            qb.where().eq("uuid", uuid);
            PreparedQuery<Image> psc = qb.prepare();
            return dao.queryForFirst(psc);
        } catch (SQLException e) {
            return null;
        }
    }

    public void delete(JournalDbHelper helper) {
        // Soft delete: the row stays, and save() moves modified_at to now.
        deleted = true;
        save(helper);
    }

    public Date getCreated_at() {
        // A missing creation date reads as the epoch rather than null.
        if (created_at == null) {
            return new Date(0);
        }
        return created_at;
    }

    public boolean getDeleted() {
        if (deleted == null) {
            return false;
        }
        return deleted.booleanValue();
    }

    public String getFilename() {
        return filename;
    }

    public Date getModified_at() {
        // Falls back through getCreated_at, so the result is never null.
        if (modified_at==null) {
            return getCreated_at();
        }
        return modified_at;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer get_id() {
        return _id;
    }

    public void save(JournalDbHelper helper) {
        save(helper, true);
    }

    /**
     * Passing false leaves both dates exactly as set, for example after updateFrom.
     */
    public void save(JournalDbHelper helper, boolean dates) {
        try {
            Dao<Image, Integer> dao = helper.getImageDao();
            ensureHasUUID();
            if (dates) {
                updateDatesBeforeSave();
            }
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private void updateDatesBeforeSave() {
        // One Date instance serves both fields, so the first save gives identical created and
        // modified times.
        Date u = new Date();
        setModified_at(u);
        if (created_at == null) {
            setCreated_at(u);
        }
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setModified_at(Date modified_at) {
        this.modified_at = modified_at;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    /**
     * Copies uuid, dates and filename but not _id or deleted. Because it goes through the getters,
     * a null created_at arrives as the epoch, and a null modified_at arrives as the created date.
     */
    public void updateFrom(Image e) {
        this.setUuid(e.getUuid());
        this.setCreated_at(e.getCreated_at());
        this.setModified_at(e.getModified_at());
        this.setFilename(e.getFilename());
    }
}
