/*
 * Plain View subclass with just the XML inflation constructor, so layouts can declare it by class
 * name.
 */
package fi.albedor.simplejournal.ui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class EntryListItemLeftbarView extends View {
    public EntryListItemLeftbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
