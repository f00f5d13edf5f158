/*
 * Counts repeated fast vertical flings over a RecyclerView and reports progress to a
 * SwipeListener. Touch events pass from onTouch into a GestureDetector, whose onFling drives a
 * small state machine (idle, up or down, then confirmed) together with a swipe counter. Fast
 * flings in one direction raise the count; reaching confirmCount confirms that direction, and
 * reaching actionCount fires the action callback. A slow fling, a reversal, a single tap or the
 * list's scrolling coming to rest clears the state and the count.
 */
package app.entrylist;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

public class SwipeController implements View.OnTouchListener {

    private final Context context;

    private GestureDetector detector;
    private RecyclerView recyclerView;
    private SwipeListener listener;

    /**
     * State values passed to onStateChanged; the two confirmed states are entered once swipeCount
     * reaches confirmCount in that direction.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_DOWN = 1;
    public static int STATE_UP = 2;
    public static int STATE_DOWN_CONFIRMED = 3;
    public static int STATE_UP_CONFIRMED = 4;
    private int state = STATE_IDLE;

    private int swipeCount = 0;
    /**
     * With these defaults the third fast fling in one direction confirms it and the sixth triggers
     * the action.
     */
    private int confirmCount = 3;
    private int actionCount = 6;

    /**
     * Null until the first counted fling, so the timeout check is skipped for that fling.
     */
    private Long lastSwipeTime = null;
    private Long timeoutMillis = 500L;   // if the next swipe comes later than this, the swipe counter starts over.

    private boolean enabled = true;

    public SwipeController(Context context, RecyclerView recyclerView, SwipeListener listener) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.listener = listener;
        initDetector();

        // When the list stops scrolling, the whole sequence is cleared, so the next fling starts
        // from idle with a count of zero.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    reset();
                }
            }
        });
    }

    /**
     * The listener hears only real changes. The remaining values go negative past a threshold: a
     * count of 7 reports -4 and -1.
     */
    private void setSwipeCount(int count) {
        int prev = swipeCount;
        this.swipeCount = count;
        if (count != prev) {
            listener.onSwipeCountChanged(count,confirmCount-count,actionCount-count);
        }
    }

    private void incrementSwipeCount() {
        setSwipeCount(swipeCount+1);
    }

    private void initDetector() {
        detector = new GestureDetector(
                context,
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        reset();
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent motionEvent) {

                    }

                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                        if(!enabled) {
                            return false;
                        }
                        // A negative Y velocity means the fling moves up the screen.
                        boolean goingUp = velocityY<0;
                        // slow flings end the swipe sequence
                        if(Math.abs(velocityY)<500) {
                            reset();
                            return false;
                        }
                        // The first fling picks the direction. Later flings that keep it fall
                        // through to be counted.
                        if(state == STATE_IDLE) {
                            setState(goingUp ? STATE_UP : STATE_DOWN);
                        }else if(state == STATE_UP && !goingUp || state == STATE_DOWN && goingUp
                                || state == STATE_UP_CONFIRMED && !goingUp || state == STATE_DOWN_CONFIRMED && goingUp
                        ) {
                            // A reversal only resets. The reversing fling is not counted as the
                            // start of a new sequence.
                            reset();
                            return false;
                        }

                        // A gap longer than timeoutMillis restarts the count. A confirmed
                        // direction keeps its confirm level: in STATE_UP_CONFIRMED a late fling
                        // sets the count to 3, then it is incremented to 4.
                        if(lastSwipeTime != null && (new Date().getTime()-lastSwipeTime) > timeoutMillis){
                            if(state == STATE_DOWN_CONFIRMED || state == STATE_UP_CONFIRMED) {
                                setSwipeCount(confirmCount);
                            }else {
                                setSwipeCount(0);
                            }
                            log("too long - reset swipe counter to "+swipeCount);
                        }
                        // Stored after the gap check, so each gap is measured between consecutive
                        // counted flings.
                        lastSwipeTime = new Date().getTime();

                        incrementSwipeCount();
                        log("swipeCounter "+swipeCount);

                        if(swipeCount >= confirmCount) {
                            if(goingUp) {
                                setState(STATE_UP_CONFIRMED);
                                // Runs on every fling at or past confirmCount, while setState
                                // reports the state change only once.
                                notifyUpConfirmed();
                            }else {
                                setState(STATE_DOWN_CONFIRMED);
                                notifyDownConfirmed();
                            }
                        }
                        // Once reached, the action fires again on every further fling until
                        // something resets the count.
                        if(swipeCount >= actionCount) {
                            if(goingUp) {
                                notifyUpAction();
                            }else {
                                notifyDownAction();
                            }
                        }
                        return false;
                    }
                }
        );
    }

    private void reset() {
        // Because the state is cleared first, the listener gets onStateChanged before
        // onSwipeCountChanged.
        setState(STATE_IDLE);
        setSwipeCount(0);
    }

    private void notifyUpConfirmed() {
        listener.onUpConfirmed();
    }

    private void notifyUpAction() {
        listener.onUpAction();
    }

    private void notifyDownConfirmed() {
        listener.onDownConfirmed();
    }

    private void notifyDownAction() {
        listener.onDownAction();
    }

    /**
     * Repeated states are ignored, so onStateChanged fires only on transitions.
     */
    private void setState(int state) {
        if(state == this.state){
            return;
        }
        this.state = state;

        log("setState "+state);
        listener.onStateChanged(this.state);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns whatever the detector reports. Every callback above returns false.
        return detector.onTouchEvent(motionEvent);
    }

    public interface SwipeListener {
        void onUpConfirmed();
        void onUpAction();
        void onStateChanged(int state);
        void onDownConfirmed();
        void onDownAction();
        void onSwipeCountChanged(int count, int remainingToConfirm, int remainingToAction);
    }

    // logging is disabled
    private void log(String msg) {
    }

    /**
     * Disabling only makes onFling ignore flings. The current state and count stay until a tap or
     * the end of scrolling resets them.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
