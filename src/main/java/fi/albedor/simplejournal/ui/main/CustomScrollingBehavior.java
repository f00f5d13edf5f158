/*
 * CoordinatorLayout behavior for a scrolling view placed under an AppBarLayout. Changes in the app
 * bar are passed straight to the standard scrolling behavior. Layout depends on the defaultLayout
 * flag: while it is set, the child gets a MATCH_PARENT height and the standard behavior lays it
 * out; when it is cleared, the child is sized and placed by hand to fill the parent below the app
 * bar, and three row views inside it are stretched to that same height.
 */
package fi.albedor.simplejournal.ui.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.albedor.simplejournal.R;

public class CustomScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Selects the layout path in onLayoutChild; it starts true.
     */
    private boolean defaultLayout = true;

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Debug text, built but not logged
        new StringBuilder().append("onDependentViewChanged ").append(parent).append(" child ").append(child)
                .append(" dependency ").append(dependency);
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        new StringBuilder().append("DEBUG onLayoutChild ").append(parent.getClass().getSimpleName()).append(" child ")
                .append(child.getClass().getSimpleName()).append(" dir ").append(layoutDirection);

        ViewGroup.LayoutParams childParams = child.getLayoutParams();

        if (!defaultLayout) {

            int parentHeight = parent.getHeight();
            int childHeight = child.getHeight();

            // Assumes the parent's first child is the AppBarLayout; any other view in that slot
            // makes this cast throw ClassCastException.
            AppBarLayout appBarLayout = (AppBarLayout)parent.getChildAt(0);
            int appBarHeight = appBarLayout.getHeight();

            new StringBuilder().append("DEBUG parentHeight ").append(parentHeight).append(" childHeight ").append(childHeight)
                    .append(" appBarHeight ").append(appBarHeight);

            // Example: a 1920-pixel parent with a 168-pixel app bar gives 1752, so the child's top
            // is set to 168 and its bottom to 1920.
            int resizedHeight = parentHeight - appBarHeight;
            childParams.height = resizedHeight;
            new StringBuilder().append("DEBUG pre top ").append(child.getTop()).append(" bottom ")
                    .append(child.getBottom());
            child.setTop(appBarHeight);
            child.setBottom(appBarHeight + resizedHeight);
            new StringBuilder().append("DEBUG post top ").append(child.getTop()).append(" bottom ")
                    .append(child.getBottom());
            new StringBuilder().append("DEBUG set height to ").append(resizedHeight);

            child.setLayoutParams(childParams);

            int childL = parent.getLeft();
            int childT = parent.getTop() + appBarHeight;
            int childR = parent.getRight();
            int childB = parent.getBottom();

            // All three views must exist inside the child, because their layout params are read
            // without a null check.
            View cardIcon = child.findViewById(R.id.entryListRowIcon);
            View entryIcon = child.findViewById(R.id.entryListRowEntryIcon);
            View title = child.findViewById(R.id.entryListRowTitle);

            ViewGroup.LayoutParams cardIconParams = cardIcon.getLayoutParams();
            cardIconParams.height = resizedHeight;
            cardIcon.setTop(0);
            cardIcon.setBottom(resizedHeight);

            ViewGroup.LayoutParams entryIconParams = entryIcon.getLayoutParams();
            entryIconParams.height = resizedHeight;
            entryIcon.setTop(0);
            entryIcon.setBottom(resizedHeight);

            ViewGroup.LayoutParams titleParams = title.getLayoutParams();
            titleParams.height = resizedHeight;
            title.setTop(0);
            title.setBottom(resizedHeight);

            // Returning true tells CoordinatorLayout that this behavior has placed the child, so
            // the default placement is skipped.
            child.layout(childL, childT, childR, childB);

            return true;
        }

        // Resetting to MATCH_PARENT removes any fixed height set by the other path before the
        // standard layout runs.
        childParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
