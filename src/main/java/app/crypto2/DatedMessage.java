/*
 * Holds a message with an optional date, a flag and an integer code. It converts to and from JSON
 * with a plain Gson that maps each of these fields by name.
 */
package app.crypto2;

import android.content.Context;

import java.util.Date;

public class DatedMessage {
    private Date date;
    private String text;
    private boolean flagged;
    private int code;

    /**
     * Uses a plain Gson rather than one from GsonFactory2, so the date formats there do not
     * apply.
     */
    public static DatedMessage fromJson(String json) {
        return new com.google.gson.Gson().fromJson(json, DatedMessage.class);
    }

    public String getText() {
        return this.text;
    }

    /**
     * Builds "<formatted date> - <text>" when a date is set, or just the text when it is null;
     * DateFormatter decides how the date looks.
     */
    public String getLabel(Context context) {
        String label = "";
        if (date != null) {
            DateFormatter df = new DateFormatter(context);
            label += df.formatDate(date);
        }
        if (label.length() > 0) label += " - ";
        label += getText();
        return label;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getCode() {
        return this.code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Serializes all four fields with Gson defaults, the counterpart of fromJson.
     */
    public String toJson() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.toJson(this);
    }
}
