/*
 * A NestedScrollView that logs nested-scroll starts and stops and size changes, and after each
 * size change posts a fresh layout request whenever the editor view with id entryText is inside
 * it. Other overrides pass straight to the superclass. The posted request means a size change,
 * such as the keyboard opening, is followed by another layout pass once the current one has
 * returned.
 */
package fi.albedor.simplejournal.ui.editnote.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.editor.EditorEditText;

import logging.AppLogger;

public class HorrificNestedScroll extends NestedScrollView {

    private AppLogger logger = new AppLogger(this);

    public HorrificNestedScroll(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
    }

    @Override
    public boolean startNestedScroll(int axes, int type)
    {
        logger.logVerbose("startNestedScroll " + axes + " type " + type);
        return super.startNestedScroll(axes, type);
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        super.onStopNestedScroll(target, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }



    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        logger.logVerbose("onSizeChanged " + oldw + "x" + oldh + " -> " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);

        // Searched in this view's subtree; the cast expects that id to be an EditorEditText.
        final EditorEditText editor = (EditorEditText) findViewById(R.id.entryText);

        if (editor != null) {
            logger.logVerbose("editor found, post runnable");
            // Posting instead of calling requestLayout directly defers it until the current layout
            // pass has finished, so the request is not made while sizes are still being assigned.
            post(new Runnable() {
                @Override
                public void run() {
                    logger.logVerbose("runnable, requestLayout");
                    requestLayout();
                }
            });
        }
        else {
            logger.logVerbose("editor is null, do not request (re?)layout (yet?)");
        }
    }
    @Override
    public void onStopNestedScroll(View target) {
        logger.logVerbose("onStopNestedScroll " + target);
        super.onStopNestedScroll(target);
    }

    /**
     * Both overloads are logged: the one with a type argument carries the touch or non-touch
     * scroll type, this one the single-argument form.
     */
    @Override
    public boolean startNestedScroll(int axes)
    {
        logger.logVerbose("startNestedScroll " + axes);
        return super.startNestedScroll(axes);
    }



}
