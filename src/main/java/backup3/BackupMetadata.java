package backup3;

import java.util.Date;

import com.google.gson.annotations.Expose;

public class BackupMetadata {

    @Expose
    private int version;
    // legacy
    @Expose(deserialize = true, serialize = false)
    private int legacyVersion;
    @Expose
    private Date createdAt;
    @Expose(deserialize = true, serialize = false)
    private Date legacyCreatedAt;

    public BackupMetadata() {
        // New metadata is version 5, the highest version deserialize accepts.
        version = 5;
        createdAt = new Date();
    }

    public int getVersion() {
        return version;
    }

    public void migrate() {
        // Legacy values replace the constructor defaults. Legacy fields are never serialized, so
        // only legacy files carry them.
        if (legacyVersion != 0) {
            version = legacyVersion;
        }
        if (legacyCreatedAt != null) {
            createdAt = legacyCreatedAt;
        }
    }
}
