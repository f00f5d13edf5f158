/*
 * Plain holder for one image in a document: label, uri string, sort order and the EntryImage and
 * Image records behind it. Every field stays null, or 0 for the sort order, until its setter runs.
 */
package app.richtext;

import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Image;

/**
 * Image with label, uri and sort order in the document.
 */
public class ImageAttachment {

    private String label;
    private String uri;
    private int sortOrder;
    private EntryImage entryImage;
    private Image image;


    public EntryImage getEntryImage() {
        return entryImage;
    }

    public Image getImage() {
        return image;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getUri() {
        return uri;
    }

    public void setEntryImage(EntryImage entryImage) {
        this.entryImage = entryImage;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
