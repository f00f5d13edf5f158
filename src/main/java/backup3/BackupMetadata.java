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
        // Legacy values fill only fields the file left unset. A current version of 0 counts as
        // unset.
        if (version == 0 && legacyVersion != 0) {
            version = legacyVersion;
        }
        if (createdAt == null && legacyCreatedAt != null) {
            createdAt = legacyCreatedAt;
        }
    }
}
