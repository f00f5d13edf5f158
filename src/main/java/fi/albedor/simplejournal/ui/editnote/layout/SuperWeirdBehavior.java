/*
 * A scrolling-view behavior for a view placed under an AppBarLayout in a CoordinatorLayout. Every
 * override passes its arguments to AppBarLayout.ScrollingViewBehavior and returns its result, so
 * positioning below the app bar and nested scroll, fling and touch handling work as in the
 * superclass.
 */
package fi.albedor.simplejournal.ui.editnote.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class SuperWeirdBehavior extends AppBarLayout.ScrollingViewBehavior
{
    /**
     * No-argument form for attaching the behavior in code, for example through CoordinatorLayout
     * layout params.
     */
    public SuperWeirdBehavior() {
        super();
        init();
    }

    /**
     * CoordinatorLayout builds a behavior named in a layout_behavior attribute through this
     * two-argument constructor, so it must stay public with this signature.
     */
    public SuperWeirdBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {

    }

    /**
     * The superclass decides whether this behavior joins the nested scroll; if it returns false,
     * the later nested callbacks for that scroll are not sent to this behavior.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, View child, View directTargetChild,
        View target, int axes, int type)
    {
        return super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout parent, View child, View target, int type)
    {
        super.onStopNestedScroll(parent, child, target, type);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev)
    {
        return super.onTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    /**
     * The returned value tells CoordinatorLayout whether the child was laid out here or should get
     * its default layout.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection)
    {

            new StringBuilder()
                .append("onLayoutChild ")
                .append(parent.getClass().getSimpleName())
                .append(" child ")
                .append(child.getClass().getSimpleName())
                .append(" dir ")
                .append(layoutDirection)
            ;


        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child,
        View target, float velocityX, float velocityY, boolean consumed)
    {
        return super
            .onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child,
        View target, int dxConsumed, int dyConsumed, int[] consumed, int type)
    {
        super
            .onNestedPreScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, consumed, type);
    }

    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout parent, View dependency, Rect positionRect, boolean transform) {
        return super.onRequestChildRectangleOnScreen(parent, dependency, positionRect, transform);
    }


}
