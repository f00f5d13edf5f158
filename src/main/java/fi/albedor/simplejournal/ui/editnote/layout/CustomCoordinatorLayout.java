/*
 * A CoordinatorLayout that logs each window-insets pass and each size change at verbose level,
 * then hands the call to the superclass with the same arguments and returns its result. The touch,
 * scroll and nested-scroll overrides pass through without logging, so layout and scrolling behave
 * as in the plain CoordinatorLayout.
 */
package fi.albedor.simplejournal.ui.editnote.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import logging.AppLogger;

public class CustomCoordinatorLayout extends CoordinatorLayout {

    /**
     * Created from this instance rather than from a fixed tag string.
     */
    private AppLogger logger = new AppLogger(this);


    /**
     * Only this constructor exists, so the view can only be built with an AttributeSet, as layout
     * inflation supplies.
     */
    public CustomCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        logger.logVerbose("init");
    }

    @Override
    public void onStopNestedScroll(View target, int axes)
    {
        super.onStopNestedScroll(target, axes);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets)
    {
        logger.logVerbose("dispatchApplyWindowInsets " +  insets);
        return super.dispatchApplyWindowInsets(insets);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        logger.logVerbose("fitSystemWindows " + insets);
        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {

        logger.logVerbose("onApplyWindowInsets " + insets);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Logged before super runs, so the line shows old and new size, e.g. 1080x1920 ->
        // 1080x1000 when the visible height shrinks.
        logger.logVerbose("onSizeChanged " + oldw + "x" + oldh + " -> " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
}
