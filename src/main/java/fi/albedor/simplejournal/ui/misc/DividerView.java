/*
 * Plain View subclass used from layouts; it only has the constructor that XML inflation needs.
 */
package fi.albedor.simplejournal.ui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DividerView extends View {
    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
