/*
 * FrameLayout that, before laying out its children, moves its own bottom edge to match a fixed
 * height in its layout params. Only positive heights take part, so MATCH_PARENT, WRAP_CONTENT and
 * zero leave the given bounds as they are.
 */
package fi.albedor.simplejournal.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DebugFrameLayout extends FrameLayout {

    public DebugFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Debug text, built but not logged
        new StringBuilder().append("DEBUG onLayout ").append(left).append(" ").append(top).append(" ").append(right)
                .append(" ").append(bottom).append(" changed: ").append(changed).append(" height ").append(params.height);
        // Example: top 200, bottom 1900 and a height of 1500 move bottom to 1700, and the children
        // are laid out within that.
        if (params.height > 0 && bottom != top + params.height) {
            bottom = top + params.height;
            new StringBuilder().append("DEBUG bottom mismatch, new bottom ").append(bottom);
            setBottom(bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
