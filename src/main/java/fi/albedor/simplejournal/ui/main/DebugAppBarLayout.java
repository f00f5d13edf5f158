/*
 * AppBarLayout subclass adding nothing; its one constructor passes context and attributes to the
 * parent.
 */
package fi.albedor.simplejournal.ui.main;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class DebugAppBarLayout extends AppBarLayout {
    public DebugAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
