/*
 * Converts spans between the database EntrySpan model, copies and JSON, and answers range
 * questions for comparing spans. getTypeName maps stored types onto the names FormattingSpan
 * switches on, and a start of -1 marks an unpositioned span that every range test reports as
 * neither overlapping nor contained.
 */
package app.richtext;

import fi.albedor.simplejournal.db.model.EntrySpan;

import app.crypto2.GsonFactory2;

/**
 * Captures a styling span within the document. Includes type, position relative to the plaintext, and
 * user data for the span type (e.g. text color).
 */
public class StyledSpan {

    /**
     * Transient, so Gson leaves the rendering object out of the JSON.
     */
    private transient FormattingSpan span;

    @com.google.gson.annotations.Expose
    private String data;
    @com.google.gson.annotations.Expose
    private int end;
    @com.google.gson.annotations.Expose
    private int start;
    @com.google.gson.annotations.Expose
    private String type;

    /**
     * Copies the mapped type name, not the raw type, so a "highlight" source becomes "hl_bg"; the
     * FormattingSpan link is not copied.
     */
    public StyledSpan(StyledSpan span) {
        setType(span.getTypeName());
        setData(span.getData());
        setStart(span.getStart());
        setEnd(span.getEnd());
    }

    public StyledSpan(EntrySpan span) {
        setType(span.getType());
        setStart(span.getStart());
        setEnd(span.getEnd());
        setData(span.getData());
    }

    public StyledSpan() {

    }

    public String getData() {

        return data;
    }

    public int getEnd() {
        return end;
    }

    public FormattingSpan getSpan() {
        return span;
    }

    public String describe() {
        return toJson();
    }

    public int getStart() {
        return start;
    }

    /**
     * "color" with null or empty data becomes "hl_fg" and "highlight" always becomes "hl_bg"; any
     * other value, including "color" with data, is returned unchanged.
     */
    public String getTypeName() {
        if ("color".equals(type)) {
            if (null == data || "".equals(data)) {
                return "hl_fg";
            }
        }

        if ("highlight".equals(type)) {
            return "hl_bg"; // highlight bg
        }


        return type;
    }

    public String getRawType() {
        return type;
    }

    public boolean overlapsStartOf(StyledSpan span) {
        if (this.getStart() == -1) return false;
        // True when this span starts strictly before the other's start and reaches it: [2,5]
        // against [4,9] gives 2 < 4 and 5 >= 4.
        return this.start < span.getStart() && this.end >= span.getStart();
    }

    public boolean overlapsEndOf(StyledSpan span) {
        if (this.getStart() == -1) return false;
        // Mirror of the start test: [6,12] against [4,9] gives 12 > 9 and 6 <= 9.
        return this.end > span.getEnd() && this.start <= span.getEnd();
    }

    public boolean isWithin(StyledSpan span) {
        if (this.getStart() == -1) return false;
        return this.start >= span.getStart()
                && this.end <= span.getEnd();
    }

    public boolean hasSameTypeAs(StyledSpan span) {
        return span.getTypeName().equals(this.getTypeName());
    }

    public boolean overlaps(StyledSpan span) {
        if (this.getStart() == -1) return false;

        boolean overlapsStart = overlapsStartOf(span);
        boolean overlapsEnd = overlapsEndOf(span);

        // A span enclosing the other passes both tests, but one lying inside it does not: [5,6]
        // against [4,9] is false, which isWithin covers instead.
        return overlapsStart || overlapsEnd;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setSpan(FormattingSpan span) {
        this.span = span;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Stores the mapped name, so a raw "highlight" is saved as "hl_bg".
     */
    public EntrySpan toEntrySpan() {
        EntrySpan entrySpan = new EntrySpan();
        entrySpan.setType(getTypeName());
        entrySpan.setStart(getStart());
        entrySpan.setEnd(getEnd());
        entrySpan.setData(getData());
        return entrySpan;
    }

    public String toJson() {
        return GsonFactory2.createGson().toJson(this);
    }

    @Override
    public String toString() {
        return super.toString()
                + " " + describe();
    }
}
