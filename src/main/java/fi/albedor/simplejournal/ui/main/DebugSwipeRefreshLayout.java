/*
 * SwipeRefreshLayout that clips or extends its bottom edge to top plus a positive height from its
 * layout params before laying out its content. Heights that are not positive, such as MATCH_PARENT
 * or WRAP_CONTENT, leave the bounds untouched.
 */
package fi.albedor.simplejournal.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DebugSwipeRefreshLayout extends SwipeRefreshLayout {

    public DebugSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Debug text, built but not logged
        new StringBuilder().append("DEBUG onLayout ").append(left).append(" ").append(top).append(" ").append(right)
                .append(" ").append(bottom).append(" changed: ").append(changed).append(" height ").append(params.height);
        // Example: top 100, bottom 500 and a height of 300 make the bottom 400 before the super
        // call.
        if (params.height > 0 && bottom != top + params.height) {
            bottom = top + params.height;
            new StringBuilder().append("DEBUG bottom mismatch, new bottom ").append(bottom);
            setBottom(bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
