/*
 * Holds one drawer row: its title, a type code (all journals, create, or a journal together with
 * its Journal), a sorting position, and whether it is the active row.
 */
package journal.drawer;

import fi.albedor.simplejournal.db.model.Journal;

public class DrawerItem {

	public static int TYPE_ALL = 0;
	public static int TYPE_CREATE = 1;
	public static int TYPE_JOURNAL = 2;

	
	private int sorting;
	private Integer type;
	private String title;
	private Journal journal = null;
	private boolean active = false;

	public DrawerItem (String title, Integer type) {
		this.title = title;
		this.journal = null;
		this.type = type;
	}

	public DrawerItem (String title, Integer type, Journal journal) {
		this.title = title;
		this.journal = journal;
		this.type = type;
	}

	public Integer getType() {
		return type;
	}
	public boolean isActive() {
		return active;
	}

	public Journal getJournal () {
		return journal;
	}
	
	public int getSorting () {
		return sorting;
	}
	
	public String getTitle () {
		return this.title;
	}
	
	public void setActive(boolean b) {
		this.active = b;
	}

	/**
	 * A null value becomes 0, so a row without a stored position ties with the others at 0 and
	 * keeps its insertion order when sorted.
	 */
	public void setSorting(Integer value) {
		this.sorting = (value != null ? value : 0);
	}
	
}
