/*
 * Drives a fading text label in the activity layout through a small state machine. show fades the
 * text in, holds it, then fades it out, and each animation's end callback starts the next step.
 * The state field records the current phase, so repeated show, cancel and fadeIn calls do not
 * restart a phase that is already running. A blocked flag lets one message keep the label until
 * its own fade-out begins. Every step runs on the text view's ViewPropertyAnimator and cancels the
 * running animation before starting its own.
 */
package app.crypto2;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.albedor.simplejournal.R;

import logging.AppLogger;

public class FadeToast {
    private Activity activity;
    public enum FadeState {
        STATE_FADE_IN,
        STATE_VISIBLE,
        STATE_SHOWING,
        STATE_FADE_OUT,
        STATE_INVISIBLE
    };
    private int modeZero = 0,
            modeOne = 1,
            modeTwo = 2,
            modeThree = 3,
            modeFour = 4;

    /**
     * Current phase. Each phase method sets it when it starts, and the animation callbacks advance
     * it.
     */
    private FadeState state;
    private int fadeInDelay, fadeDuration, showDelay, fadeOutDuration;
    private RelativeLayout scrollDateLayout;
    private TextView scrollDateText;

    /**
     * Set by showBlocked and cleared only at the start of fadeOut, so it lasts for one full show
     * cycle.
     */
    private boolean blocked = false;
    /**
     * One-off hold time for the next showAndFadeOut. It is cleared in fadeOut, so later shows fall
     * back to showDelay.
     */
    private Integer delayOverride = null;
    /**
     * Opacity the text fades in to and holds at.
     */
    private float fadeAlpha = 0.9f;

    private AppLogger log = new AppLogger("Boast", false);

    public static FadeToast create(Activity activity) {
        // Defaults: 100 ms before fading in, a 500 ms fade-in, no hold, and a 400 ms fade-out.
        return new FadeToast(activity, 100, 500, 0, 400);
    }

    public void fadeOut() {
        log.logVerbose("fadeout()");
        // Clearing these first means a blocked message is released and any override expires, even
        // when the method returns early below.
        blocked = false;
        delayOverride = null;
        if (this.state == FadeState.STATE_FADE_OUT || this.state == FadeState.STATE_INVISIBLE) {
            log.logVerbose("already fading out or invisible");
            return;
        }
        this.state = FadeState.STATE_FADE_OUT;
        scrollDateText.animate().cancel();
        scrollDateText.animate()
                .setStartDelay(0)
                .setDuration(fadeOutDuration)
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Both views are hidden once fully transparent, and only then does the
                        // state become STATE_INVISIBLE. A fadeIn that arrives during the fade-out
                        // therefore takes the quicker path.
                        scrollDateLayout.setVisibility(View.GONE);
                        scrollDateText.setVisibility(View.GONE);
                        state = FadeState.STATE_INVISIBLE;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    public void showAndFadeOut() {
        log.logVerbose("showAndFadeout()");
        // A value from setDelay takes precedence over the hold time given at construction.
        int delay = delayOverride != null? delayOverride : showDelay;
        this.state = FadeState.STATE_SHOWING;
        scrollDateText.animate().cancel();
        // Animates to the alpha that fadeIn has already reached, so this step mostly waits out the
        // delay before its end callback calls fadeOut; no duration is set here.
        scrollDateText.animate().setStartDelay(delay)
                .alpha(fadeAlpha)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeOut();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
    }

    public void fadeIn() {
        log.logVerbose("fadein()");
        int delay = fadeInDelay;
        int duration = fadeDuration;
        // A phase that is already fading in or fully shown is left alone, so repeated calls do not
        // restart it.
        if (this.state == FadeState.STATE_FADE_IN || this.state == FadeState.STATE_VISIBLE) {
            log.logVerbose("already fading in or visible");
            return;
        }
        else if (this.state == FadeState.STATE_FADE_OUT) {
            // Interrupting a fade-out makes the text come back at once, over at most 100 ms from
            // its current alpha; with create's 500 ms fade duration, that is 100 ms.
            delay = 0;
            duration = Math.min(100, fadeDuration);
            log.logVerbose("already fading out, resurrect");
        }
        this.state = FadeState.STATE_FADE_IN;
        scrollDateText.animate().cancel();
        scrollDateText.animate().setStartDelay(delay)
                .setDuration(duration)
                .alpha(fadeAlpha)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The views become visible and the state becomes VISIBLE when the
                        // animation starts, not when it ends. Calls to show during the fade-in are
                        // therefore ignored.
                        scrollDateLayout.setVisibility(View.VISIBLE);
                        scrollDateText.setVisibility(View.VISIBLE);
                        state = FadeState.STATE_VISIBLE;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Chains into the hold phase, which ends by fading out.
                        showAndFadeOut();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
    }

    public FadeState getState() {
        return this.state;
    }

    /**
     * True in every state except STATE_INVISIBLE, including the phases still fading in or out.
     */
    public boolean isShown() {
        if (getState() != FadeState.STATE_INVISIBLE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * While blocked, cancel and setText do nothing until fadeOut runs. The show cycle calls
     * fadeOut itself when it ends.
     */
    public void showBlocked() {
        blocked = true;
        show();
    }

    /**
     * Chainable. The override applies to the next hold and is cleared when fading out begins.
     */
    public FadeToast setDelay(int delayMs) {
        this.delayOverride = delayMs;
        return this;
    }

    public FadeToast cancel() {
        log.logVerbose("cancel()");
        if (blocked) {
            log.logVerbose("cancel blocked");
            return this;
        }
        // There is nothing to do when the label is already hidden or on its way out.
        if (this.state == FadeState.STATE_INVISIBLE || this.state == FadeState.STATE_FADE_OUT) {
            return this;
        }
        fadeOut();
        return this;
    }

    public FadeToast show() {
        log.logVerbose("show()");
        // During STATE_SHOWING or STATE_FADE_OUT, this restarts the fade-in, which extends how
        // long the text stays up.
        if (this.state == FadeState.STATE_VISIBLE || this.state == FadeState.STATE_FADE_IN) {
            return this;
        }
        fadeIn();
        return this;
    }

    public FadeToast setText(String text) {
        log.logVerbose("setText() " + text);
        if (blocked) {
            log.logVerbose("setText blocked " + text);
            return this;
        }
        // The text can change while it is shown, without restarting the animation.
        scrollDateText.setText(text);
        return this;
    }

    public FadeToast(Activity activity, int fadeInDelay, int fadeDuration, int showDelay, int fadeOutDuration) {
        this.activity = activity;
        this.fadeInDelay = fadeInDelay;
        this.fadeDuration = fadeDuration;
        this.showDelay = showDelay;
        this.fadeOutDuration = fadeOutDuration;
        // Both views must exist in the activity's current layout under these ids; they are looked
        // up only once, here.
        scrollDateLayout = (RelativeLayout)activity.findViewById(R.id.scroll_date_display);
        scrollDateText = (TextView)activity.findViewById(R.id.scroll_date_display_text);
    }
}
