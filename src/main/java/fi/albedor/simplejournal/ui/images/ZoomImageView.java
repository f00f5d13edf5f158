/*
 * Image view the user can pan with one finger and zoom with two. onTouchEvent updates a
 * translation and a scale factor kept in fields, then calls invalidate; onDraw applies that
 * translation and scale to the canvas before the normal image drawing. The drag start fields hold
 * the offset between the finger and the image so a drag continues from the current position, and
 * pinchDistance carries the finger spread from one pinch event to the next.
 */
package fi.albedor.simplejournal.ui.images;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomImageView extends AppCompatImageView {

    /**
     * Kept between 1 and 5 by the clamp in onTouchEvent, so the image never draws smaller than its
     * normal size.
     */
    private float scale = 1f;
    private float dragStartX = 0f;
    private float dragStartY = 0f;

    private float translateX = 0f;
    private float translateY = 0f;
    private float pinchDistance = 0f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Translating before scaling means the image is scaled about the view's origin and then
        // shifted; save and restore stop the transform from affecting later drawing on the same
        // canvas.
        canvas.save();

        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);

        // Debug text, built but not logged
        new StringBuilder().append("onDraw ").append(scale).append(" ").append(translateX).append(" ").append(translateY);

        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        new StringBuilder().append("onTouchEvent ").append(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the finger position minus the current offset: with translateX 50 and a
                // touch at x 120, dragStartX is 70, and a move to 150 sets translateX to 80, so
                // the image does not jump when a drag starts.
                dragStartX = event.getX() - translateX;
                dragStartY = event.getY() - translateY;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of the first two fingers lifts, the drag start is rebased on the other
                // one, so the one-finger moves that follow keep the image where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                dragStartX = event.getX(remaining) - translateX;
                dragStartY = event.getY(remaining) - translateY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // One finger drag
                    translateX = event.getX() - dragStartX;
                    translateY = event.getY() - dragStartY;
                } else if (event.getPointerCount() == 2) {
                    // Two finger pinch
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    // Scales by the change in finger distance since the previous pinch event.
                    float newDistance = (float) Math.sqrt(dx * dx + dy * dy);
                    scale *= newDistance / pinchDistance;
                    pinchDistance = newDistance;
                    // Example: a spread growing from 200 to 300 pixels multiplies scale by 1.5; a
                    // result of 6 is cut to 5, and anything under 1 is raised to 1.
                    scale = Math.max(1f, Math.min(scale, 5f));
                }
                invalidate();
                break;

        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

}
