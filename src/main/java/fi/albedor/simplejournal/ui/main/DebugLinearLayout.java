/*
 * LinearLayout that forces its bottom edge to top plus the fixed height in its layout params
 * before the usual layout pass. The negative MATCH_PARENT and WRAP_CONTENT values, and zero, skip
 * the adjustment.
 */
package fi.albedor.simplejournal.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DebugLinearLayout extends LinearLayout {

    public DebugLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Debug text, built but not logged
        new StringBuilder().append("DEBUG onLayout ").append(left).append(" ").append(top).append(" ").append(right)
                .append(" ").append(bottom).append(" changed: ").append(changed).append(" height ").append(params.height);
        // Example: top 0, bottom 800 and a height of 600 give a bottom of 600, which setBottom
        // applies and the super call then uses.
        if (params.height > 0 && bottom != top + params.height) {
            bottom = top + params.height;
            new StringBuilder().append("DEBUG bottom mismatch, new bottom ").append(bottom);
            setBottom(bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
