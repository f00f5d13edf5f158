/*
 * Serializable item kept in an entry's images list: it holds a uuid and an int start position, and
 * setFrom copies both fields from another instance. serialVersionUID ties it to stored data.
 */
package fi.albedor.simplejournal.db.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;

public class EntryImage implements Serializable {

    private static final long serialVersionUID = -1110755148443810349L;
    @Expose
	private int start;
    @Expose
    private String uuid;

	public int getStart() {
		return start;
	}

	public String getUuid() { return uuid; }

	public void setFrom(EntryImage ei) {
        uuid = ei.getUuid();
		start = ei.getStart();
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setUuid(String uuid) { this.uuid = uuid; }

}
