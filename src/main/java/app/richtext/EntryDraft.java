/*
 * Carries an editor document between components: plain text with a start and end position, plus
 * lists of style spans and image attachments set through setters. It travels either as a
 * Parcelable or as a Gson-built JSON string.
 */
package app.richtext;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds a document's text, start and end positions, styling spans and images.
 * Only the text and the positions are written to a parcel.
 */
public class EntryDraft implements Parcelable {

    private String text;
    /**
     * Both positions stay at -1 until a setter or a parcel supplies a value.
     */
    private int startPos = -1, endPos = -1;

    private ArrayList<StyledSpan> spans;
    private ArrayList<ImageAttachment> images;

    public EntryDraft() {


    }

    /**
     * Reads the string, then start, then end, in the same order writeToParcel writes them;
     * changing one order without the other shifts values into the wrong fields.
     */
    protected EntryDraft(Parcel in) {
        text = in.readString();
        startPos = in.readInt();
        endPos = in.readInt();
    }

    public ArrayList<ImageAttachment> getImages() {
        return images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<StyledSpan> getSpans() {
        return spans;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getStartPos() {
        return startPos;
    }

    public String getText() {
        return text;
    }

    public void setImages(ArrayList<ImageAttachment> images) {
        this.images = images;
    }

    public void setSpans(ArrayList<StyledSpan> spans) {
        this.spans = spans;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(startPos);
        dest.writeInt(endPos);
    }

    public static final Creator<EntryDraft> CREATOR = new Creator<EntryDraft>() {

        @Override
        public EntryDraft createFromParcel(Parcel in) {
            return new EntryDraft(in);
        }

        @Override
        public EntryDraft[] newArray(int size) {
            return new EntryDraft[size];
        }
    };

    /**
     * A default Gson instance serializes every non-transient field, so unlike the parcel this JSON
     * includes the spans and images, while each StyledSpan's transient FormattingSpan link is left
     * out.
     */
    public String toJson() {
        String json = new com.google.gson.Gson().toJson(this);
        return json;
    }
}
