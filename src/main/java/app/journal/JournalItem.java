/*
 * Holds one journal list row: the journal, a display name, an optional Date, and a start and end
 * id.
 */
package app.journal;

import fi.albedor.simplejournal.db.model.Journal;

import java.util.Date;

public class JournalItem {
    private Journal journal;
    private String name;
    private Date date;
    private Long startId;
    private Long endId;

    /**
     * The date string becomes the name. The Date field stays null until setDate is called.
     */
    public JournalItem(Journal j, String date, Long startId, Long endId) {
        this.name = date;
        this.journal = j;
        this.startId = startId;
        this.endId = endId;
    }


    public String getName() {
        return name;
    }

    public Journal getJournal() {
        return journal;
    }

    public Date getDate() { return date;}

    public Long getEndId() {return endId;}
    public Long getStartId() {return startId;}

    public void setDate(Date d) {this.date = d;}
}
