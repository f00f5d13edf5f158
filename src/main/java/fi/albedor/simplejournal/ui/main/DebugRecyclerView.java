/*
 * RecyclerView that keeps its bounds in step with a fixed pixel height in its layout params. When
 * that height is positive and the bounds given to onLayout differ, the bottom edge is recomputed
 * from the top before the normal layout runs. MATCH_PARENT, WRAP_CONTENT and zero bypass the
 * check.
 */
package fi.albedor.simplejournal.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class DebugRecyclerView extends RecyclerView {

    public DebugRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Debug text, built but not logged
        new StringBuilder().append("DEBUG onLayout ").append(left).append(" ").append(top).append(" ").append(right)
                .append(" ").append(bottom).append(" changed: ").append(changed).append(" height ").append(params.height);
        // Example: top 168, bottom 1920 and a height of 1752 already agree, so nothing changes; a
        // height of 1000 would move bottom to 1168.
        if (params.height > 0 && bottom != top + params.height) {
            bottom = top + params.height;
            new StringBuilder().append("DEBUG bottom mismatch, new bottom ").append(bottom);
            setBottom(bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

}
