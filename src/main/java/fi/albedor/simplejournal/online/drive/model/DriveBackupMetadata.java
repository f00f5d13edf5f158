/*
 * Describes one drive backup: format version, creation time, device description, journal, entry
 * and image counts, GUID and filename. toJson and fromJson convert it through the Gson built by
 * GsonFactory2. fromJson falls back to a default Gson when that parse throws, then rejects data
 * whose version is below SUPPORTED_VERSION.
 */
package fi.albedor.simplejournal.online.drive.model;

import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.Date;

import app.crypto2.GsonFactory2;

@Keep
@SuppressWarnings("WeakerAccess")
public class DriveBackupMetadata {

    /**
     * Both are static, and Gson leaves static fields out of JSON, so only the instance version
     * field is written.
     */
    private static transient int CURRENT_VERSION = 3;
    private static transient int SUPPORTED_VERSION = 2;

    public DriveBackupMetadata() {
    }

    @Expose
    private int version = CURRENT_VERSION;

    /**
     * Defaults to the construction time; a parsed object takes the JSON value instead when one is
     * present.
     */
    @Expose
    private Date createdAt = new Date();

    @Expose
    private String deviceDescription;

    @Expose
    private int journalCount;

    @Expose
    private int entryCount;

    @Expose
    private int imageCount;

    @Expose
    private String guid;

    @Expose
    private String filename;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public String getGuid() {
        return guid;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getJournalCount() {
        return journalCount;
    }

    public int getVersion() {
        return version;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setJournalCount(int journalCount) {
        this.journalCount = journalCount;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String toJson() {
        return GsonFactory2.createGson().toJson(this);
    }

    public static DriveBackupMetadata fromJson(String json) throws Exception {

        Log.d("MAETAG", "Json " + json);

        DriveBackupMetadata obj;
        try {

            // If this parse throws, the same string is parsed again with a default Gson, and any
            // exception from that second parse leaves the method.
            obj = GsonFactory2.createGson().fromJson(json, DriveBackupMetadata.class);
        } catch (Exception e) {
            // Backward compat
            Gson serializer = new Gson();
            obj = serializer.fromJson(json, DriveBackupMetadata.class);
        }
        // Worked: a stored version of 2 or 3 passes and 1 throws; JSON without a version field
        // keeps the constructor default of 3.
        if (obj.getVersion() < SUPPORTED_VERSION) {
            throw new Exception("Unsupported metadata version");
        }

        obj.getVersion();

        return obj;


    }
}
