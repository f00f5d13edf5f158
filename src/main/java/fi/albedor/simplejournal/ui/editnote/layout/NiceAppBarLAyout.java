/*
 * An AppBarLayout that logs its layout bounds and each layout request at verbose level before
 * delegating, leaving its behavior otherwise unchanged.
 */
package fi.albedor.simplejournal.ui.editnote.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

import logging.AppLogger;

public class NiceAppBarLAyout extends AppBarLayout {

    /**
     * Static, so all instances share one logger under a fixed tag.
     */
    private static AppLogger logger = new AppLogger("NiceAppBarLayout");

    public NiceAppBarLAyout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Logged before super, so the bounds shown are those the bar is about to lay its children
        // out in.
        logger.logVerbose("onLayout changed:" + changed
            + " left:" + l
            + " top:" + t
            + " right:" + r
            + " bottom:" + b);

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }
    @Override
    public void requestLayout()
    {
        logger.logVerbose("requestLayout");
        super.requestLayout();
    }
}
