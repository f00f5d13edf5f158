/*
 * Converts dp values to pixels and lists every descendant of a view group, depth first, without
 * the group itself.
 */
package app.crypto2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewUtil
{

    /**
     * Converts dp to actual pixels (for drawables etc).
     */
    public static int dpToPx(Activity context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round; e.g. 10 dp at density 2.625 gives 26.75, so 26
        // pixels.
        int  pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }


    /**
     * Recursively gather a {@link ViewGroup}'s children
     */
    public static ArrayList<View> getAllChildViews(ViewGroup parent)
    {
        return collectChildViews(parent, null);
    }


    private static ArrayList<View> collectChildViews(ViewGroup parent, ArrayList<View> views)
    {
        if (views == null)
            views = new ArrayList<View>();

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View v = parent.getChildAt(i);

            views.add(v);

            // Each child is added before its own children, so the list is in pre-order.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)
                collectChildViews((ViewGroup) v, views);
        }

        return views;
    }
}
