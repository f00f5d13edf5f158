package fi.albedor.simplejournal.ui.editnote.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Scrolling-view behaviour whose overrides all delegate to the superclass with the same arguments.
 * It adds no state of its own.
 */
public class SuperWeirdBehavior extends AppBarLayout.ScrollingViewBehavior
{
    public SuperWeirdBehavior() {
        super();
        init();
    }

    /**
     * The (Context, AttributeSet) constructor is the one CoordinatorLayout uses when the behaviour
     * is named in layout XML.
     */
    public SuperWeirdBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Empty. Both constructors call it.
     */
    private void init()
    {

    }

    @Override
    public boolean A(CoordinatorLayout parent, View child, View directTargetChild,
        View target, int axes, int type)
    {
        return super.A(parent, child, directTargetChild, target, axes, type);
    }

    @Override
    public void C(CoordinatorLayout parent, View child, View target, int type)
    {
        super.C(parent, child, target, type);
    }

    @Override
    public boolean D(CoordinatorLayout parent, View child, MotionEvent ev)
    {
        return super.D(parent, child, ev);
    }

    @Override
    public boolean k(CoordinatorLayout parent, View child, MotionEvent ev) {
        return super.k(parent, child, ev);
    }

    @Override
    public boolean l(CoordinatorLayout parent, View child, int layoutDirection)
    {

            new StringBuilder()
                .append("onLayoutChild ")
                .append(parent.getClass().getSimpleName())
                .append(" child ")
                .append(child.getClass().getSimpleName())
                .append(" dir ")
                .append(layoutDirection)
            ;


        // Returns the superclass result unchanged.
        return super.l(parent, child, layoutDirection);
    }

    @Override
    public boolean n(CoordinatorLayout coordinatorLayout, View child,
        View target, float velocityX, float velocityY, boolean consumed)
    {
        return super
            .n(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void q(CoordinatorLayout coordinatorLayout, View child,
        View target, int dxConsumed, int dyConsumed, int[] consumed, int type)
    {
        super
            .q(coordinatorLayout, child, target, dxConsumed, dyConsumed, consumed, type);
    }

    @Override
    public boolean w(CoordinatorLayout parent, View dependency, Rect positionRect, boolean transform) {
        return super.w(parent, dependency, positionRect, transform);
    }


}
