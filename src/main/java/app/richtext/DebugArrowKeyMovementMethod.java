/*
 * Extends the platform arrow-key movement method, passing movement keys, generic motion and focus
 * changes unchanged to the superclass. Only touch handling differs: an exception thrown by the
 * superclass is logged and the touch is reported as unhandled instead of propagating.
 */
package app.richtext;

import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import logging.AppLogger;

public class DebugArrowKeyMovementMethod extends ArrowKeyMovementMethod {

    private AppLogger log = new AppLogger("DebugMovementMethod");

    @Override
    protected boolean handleMovementKey(TextView widget, Spannable buffer, int keyCode, int movementMetaState, KeyEvent event) {

        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    @Override
    public boolean onGenericMotionEvent(TextView widget, Spannable buffer, MotionEvent event) {

        return super.onGenericMotionEvent(widget, buffer, event);
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int dir) {
        super.onTakeFocus(widget, text, dir);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        new StringBuilder().append("onTouchEvent ").append(widget);
        // Any exception from the platform touch handling is caught, so the method falls through to
        // return false and the event counts as not consumed.
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            log.logError(e);
        }
        return false;
    }
}
