/*
 * Turns raw touch events on a TextView into clicks on link and image spans. Each DOWN, UP or
 * CANCEL is mapped to a text offset, and the span under the finger is found. A DOWN on a span
 * selects its text and remembers it, and the UP must land on that same span to count as a click.
 * For image spans a DOWN also arms a delayed runnable, which fires onLongClick after the system
 * long-press timeout unless an UP, CANCEL or a touch off any span removes it first.
 */
package fi.albedor.simplejournal.ui.editor;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

/**
 * Touch handler that requires a touch to start on a span and
 * forwards events to spans, invoking their onClick and onLongClick handlers.
 */
public class SpanTouchHandler {
    /**
     * Set when the long-press action fires and cleared on each DOWN on a span.
     */
    private boolean longPressed = false;
    private TextView textView;
    private Date lastTouchTime;
    /**
     * Span hit by the last DOWN. The UP compares against it by identity.
     */
    private CharacterStyle pressedSpan;
    /**
     * True between a DOWN on a span and the UP, CANCEL, miss or long press that ends the gesture.
     */
    private boolean touchActive = false;
    private Handler handler;
    private Runnable longPressRunnable;
    /**
     * Long-click action for the current press. longPressRunnable acts only while this is non-null,
     * and the action clears it.
     */
    private Runnable pendingLongPress;

    public SpanTouchHandler(final TextView textView) {
        this.textView = textView;
        // new Handler() binds to the looper of the thread that constructs it, so the constructor
        // must run on a looper thread such as the UI thread. The long-press timer fires on that
        // thread.
        this.handler = new Handler();

        // This runs AFTER the long press threshold has passed and no release (ACTION_UP) has been received.
        // So, we run OUR long press logic here.
        this.longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // If we are still pressing on the span when the timer fires:
                if (pendingLongPress != null) {
                    // Trigger haptic feedback manually
                    textView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    pendingLongPress.run();
                    pendingLongPress = null;
                }
            }
        };
    }

    /**
     * An EditText gives its live Editable, so setSelection shows in the field. A plain TextView
     * gives a SpannableString copy, so the selection is set only on that copy. The else branch is
     * reached only when textView is null.
     */
    private Spannable getEditableSpannable() {
        Spannable buffer;
        if (textView instanceof EditText) {
            EditText editText = (EditText)textView;
            buffer = editText.getEditableText();
        } else if (textView instanceof TextView) {
            buffer = new SpannableString(textView.getText());
        } else {
            throw new AssertionError("unsupported widget");
        }
        return buffer;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Other actions, such as ACTION_MOVE, skip everything, return false and leave the press
        // state unchanged.
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_CANCEL) {
            Spannable buffer = getEditableSpannable();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. Example: touch x 120 with left padding 16 and scrollX 0 gives 104.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            // getSpans(off, off) with an empty range also matches spans that start or end exactly
            // at off.
            int off = layout.getOffsetForHorizontal(line, x);

            CustomTextView.InteractiveUrlSpan[] urlSpans = buffer.getSpans(off, off, CustomTextView.InteractiveUrlSpan.class);
            EditorImageSpan[] imageSpans = buffer.getSpans(off, off, EditorImageSpan.class);

            CharacterStyle pressedSpan = null;
            // The touch counts for a link when it is at or left of the offset's horizontal
            // position, or right of it on a character inside the link. A later match overrides
            // an earlier one.
            if (urlSpans.length > 0) {
                for (CharacterStyle urlSpan : urlSpans) {
                    int linkStart = buffer.getSpanStart(urlSpan);
                    int linkEnd = buffer.getSpanEnd(urlSpan);
                    float x1 = textView.getLayout().getPrimaryHorizontal(off);
                    float x2 = textView.getLayout().getSecondaryHorizontal(off);
                    if (off >= linkStart && off <= linkEnd && (x <= x1 || off < linkEnd)) {
                        pressedSpan = urlSpan;
                    }
                }
            }
            // Images are tested after links, so an image hit overrides a link, and the first
            // matching image wins. The hit range runs from the image's start x across its current
            // drawable width. Example: start 40 and width 240 accept x from 40 to 280.
            if (imageSpans.length > 0) {
                for (CharacterStyle imageSpan : imageSpans) {
                    int spanStart = buffer.getSpanStart(imageSpan);
                    float imageStartX = textView.getLayout().getPrimaryHorizontal(spanStart);
                    Drawable imageDrawable = ((EditorImageSpan) imageSpan).getDrawable();
                    if (imageDrawable != null) {
                        int imageWidth = imageDrawable.getIntrinsicWidth();
                        if (x >= imageStartX && x <= imageStartX + imageWidth) {
                            pressedSpan = imageSpan;
                            break;
                        }
                    }
                }
            }
            // Any handled action that lands on no span while a press is active ends the press and
            // cancels the long-press timer.
            if (touchActive && pressedSpan == null) {
                // Case: Move-outside & invalid up.
                handler.removeCallbacks(longPressRunnable);
                touchActive = false;
                return false;
            }
            if (pressedSpan != null) {
                if (touchActive && action == MotionEvent.ACTION_UP) {
                    handler.removeCallbacks(longPressRunnable);
                    touchActive = false;
                    // An UP over a different span than the DOWN's is not a click.
                    if (pressedSpan != this.pressedSpan) {
                        return false;
                    }
                    // Exact class comparison, so subclasses of either span type fall through to
                    // return false.
                    if (pressedSpan.getClass() == CustomTextView.InteractiveUrlSpan.class) {
                        CustomTextView.InteractiveUrlSpan span = (CustomTextView.InteractiveUrlSpan) pressedSpan;
                        span.onClick(textView);
                        return true;
                    }
                    else if (pressedSpan.getClass() == EditorImageSpan.class) {
                        if (longPressed) {
                            return true;
                        }
                        EditorImageSpan span = (EditorImageSpan)pressedSpan;
                        return span.onClick(pressedSpan);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                    touchActive = true;
                    this.pressedSpan = pressedSpan;
                    lastTouchTime = new Date();
                    // Selects the full span range in the buffer returned by getEditableSpannable.
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));

                    if (pressedSpan.getClass() == EditorImageSpan.class) {
                        final CharacterStyle finalSpan = pressedSpan;
                        // Instead of waiting for the system, we use a delayed Runnable
                        pendingLongPress = new Runnable() {
                            public void run() {
                                longPressed = true;
                                pendingLongPress = null;
                                touchActive = false;
                                EditorImageSpan image = (EditorImageSpan) finalSpan;
                                image.onLongClick(finalSpan);
                            }
                        };

                        int timeout = ViewConfiguration.getLongPressTimeout();
                        // Only image spans get the timer, so links have no long press.
                        // removeCallbacks removes every pending post of longPressRunnable.
                        handler.postDelayed(longPressRunnable, timeout);
                    }
                    // A DOWN on any span is reported as handled.
                    return true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // CANCEL resets the press and falls through to return false.
                    touchActive = false;
                    handler.removeCallbacks(longPressRunnable);
                }
            }
        }
        return false;
    }
}
