/*
 * Plain data holder for a sync lock record: a GUID, a device description and a creation time, each
 * marked @Expose for Gson. @Keep stops code shrinking from renaming these fields, so their JSON
 * names stay stable.
 */
package fi.albedor.simplejournal.online.drive.lock;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;

import java.util.Date;

@Keep
public class DriveSyncLockObject {


    @Expose
    private String guid;

    @Expose
    private String deviceDescription;

    @Expose
    private Date createdAt;

    public DriveSyncLockObject() {
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public String getGuid() {
        return guid;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
