package fi.albedor.simplejournal.db.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;

/**
 * A styled range of an entry's text (type, start, end, type data such as a colour). Stored inside
 * Entry.spans as Java-serialized data. Keep serialVersionUID fixed, or stored entries fail to
 * deserialize.
 */
public class EntrySpan implements Serializable {

    private static final long serialVersionUID = 4821372816552187301L;
    @Expose
    private String type;
    @Expose
    private int start;
    @Expose
    private int end;
    @Expose
    private String data;

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public int getStart() { return start; }

    public void setStart(int start) { this.start = start; }

    public int getEnd() { return end; }

    public void setEnd(int end) { this.end = end; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}
