/*
 * Keeps this RelativeLayout as tall as the window's visible display frame, so its content fits
 * above the soft keyboard. A global-layout listener compares the visible frame height with the
 * current height and requests a layout when they differ. onLayout then forces its own bounds and
 * layout-params height to that frame, lays the children out against the frame's bottom, and posts
 * a follow-up that re-lays out the first child and, when the area shrank, the entry editor. Child,
 * params and editor are looked up on the first layout and kept. The other overrides only log and
 * delegate.
 */
package fi.albedor.simplejournal.ui.editnote.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.editor.EditorEditText;

import logging.AppLogger;

public class HorribleLayout extends RelativeLayout {

    private static AppLogger logger = new AppLogger("HorribleLayout");

    Activity activity;
    /**
     * Cached on the first onLayout; its height is overwritten with the visible frame height
     * whenever the two differ.
     */
    private ViewGroup.LayoutParams ownLayoutParams;


    private ViewGroup.LayoutParams childLayoutParams;
    /**
     * First child, cached on the first onLayout; a layout with no child would throw there.
     */
    private View child;
    private EditorEditText editText;

    public HorribleLayout(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);

        attachActivity(ctx);
    }

    private void attachActivity(Context ctx)
    {
        // The context must be an Activity, because it is cast here and later used to find the
        // window's content view.
        activity = (Activity) ctx;

        ViewTreeObserver.OnGlobalLayoutListener listener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        logger.logVerbose("onGlobalLayout()");
                        checkWindowHeight();
                    }
                };

        // Registered once per instance; it fires after every layout pass in the tree, including
        // those caused by the keyboard.
        getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void checkWindowHeight()
    {
        // Uses the first child of the activity's content frame, so the check reflects the whole
        // window rather than this view.
        View parent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        Rect windowRect = new Rect();
        parent.getWindowVisibleDisplayFrame(windowRect);

        logger.logVerbose("window visible display frame bottom " + windowRect.bottom + " top " + windowRect.top);

        // Height of the visible area, e.g. bottom 1000 minus top 80 gives 920 while the keyboard
        // covers the rest.
        int windowHeight = windowRect.bottom - windowRect.top;
        int ownHeight = getHeight();

        logger.logVerbose("windowHeight " + windowHeight + " ownHeight " + ownHeight);

        // Once onLayout has made the height match, later callbacks find no difference and request
        // nothing, so a stable window causes no repeated layouts.
        if (windowHeight != ownHeight) {
            logger.logVerbose("heights no longer match, re-layout self");
            requestLayout();
        }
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
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        logger.logVerbose("onLayout " + changed + ", " + l + ", " + t + ", " + r + ", " + b);

        Rect windowRect = new Rect();
        getWindowVisibleDisplayFrame(windowRect);

        logger.logVerbose("window visible display frame " + windowRect);

        int height = getHeight();
        int windowHeight = windowRect.bottom - windowRect.top;

        logger.logVerbose("current layout height " + height + ", window height " + windowHeight);

        // These lookups run only on the first layout; later passes reuse the cached references.
        if (ownLayoutParams == null)
            ownLayoutParams = getLayoutParams();

        if (child == null)
            child = getChildAt(0);

        if ( childLayoutParams == null )
            childLayoutParams = getChildAt(0).getLayoutParams();

        // Searched in this layout's subtree; the cast expects the view with id entryText to be an
        // EditorEditText.
        if ( editText == null )
            editText = (EditorEditText) findViewById(R.id.entryText);

        // Positive when the visible area shrank below the current height, negative when it grew;
        // e.g. height 1800 and window 1000 give 800.
        final int diffy = height - windowHeight;

        // Resize self to the visible window area (e.g. when the soft keyboard opens or closes)
        if ( height != windowHeight ) {

            logger.logVerbose("=> set top: " + 0 + " bottom: " + windowHeight);
            logger.logVerbose("setTop");
            // Bounds are set directly so this pass already uses the new height, while the params
            // change below makes later measures keep it.
            setTop(0);
            logger.logVerbose("setBottom");
            setBottom(windowHeight);

            logger.logVerbose("set lp.height to " + windowHeight);

            ownLayoutParams.height = windowHeight;

            logger.logVerbose("call requestLayout");
            requestLayout();

            logger.logVerbose("postDelayed");

            final int layoutHeight = height;

            // A delay of 0 queues the runnable after the current layout pass, so the child
            // requests start a fresh pass instead of landing inside this one.
            postDelayed(new Runnable(){

                @Override
                public void run() {

                    logger.logVerbose("runnable, current height: " + layoutHeight +
                            " window height: " + windowHeight +
                            " diffy: " + diffy +
                            " => usable area " + (diffy > 0 ? "shrank" : "grew"));

                    // Only a shrink re-lays out the editor, e.g. diffy 800 when the keyboard
                    // opens; with -800 on closing only the child is redone.
                    if (diffy > 0) {
                        logger.logVerbose("b/c usable area is now smaller, re-layout editor");
                        editText.requestLayout();

                    }

                    logger.logVerbose("re-layout child (" + child.getClass().getSimpleName() + ")");
                    child.requestLayout();

                    logger.logVerbose("child " + child.getLayoutParams());
                    logger.logVerbose("child height " + child.getHeight());
                }
            }, 0);

        }

        logger.logVerbose("call super.onLayout top:" + t + " bottom:" + windowRect.bottom);

        // Children are laid out against the visible window bottom instead of b
        super.onLayout(changed, l, t, r, windowRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        logger.logVerbose("onMeasure " + widthMeasureSpec + " x " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        logger.logVerbose("onSizeChanged " + oldw + "x" + oldh + " -> " + w + "x" + h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void requestLayout()
    {
        logger.logVerbose("requestLayout");
        super.requestLayout();
    }
}
