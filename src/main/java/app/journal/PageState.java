/*
 * Mutable holder for a page window of entries: index, offset, limit and size, plus two mode
 * constants. Size can be set but has no getter here.
 */
package app.journal;

public class PageState {
    private int index;
    private int offset;
    private int limit;
    private int size;

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getIndex() {
        return index;
    }

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;


    public void setSize(int s) {this.size = s;}
    public void setOffset(int s) {this.offset = s;}
    public void setLimit(int s) {this.limit = s;}
    public void setIndex(int i) {this.index = i;}
}
