/*
 * Renders one StyledSpan in an Editable: applyTo attaches this span over the StyledSpan's range,
 * and text layout then calls updateMeasureState and updateDrawState, which both adjust the paint
 * through applyStyle by mapped type name. Bold and italic change the typeface, underline and
 * strike set paint flags, and the two highlight types use a color that falls back to the theme
 * accent color when none was set.
 */
package app.richtext;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import app.theme2.CustomThemer;
import logging.AppLogger;

public class FormattingSpan extends MetricAffectingSpan {

    private StyledSpan styledSpan;
    private Integer color;
    private AppLogger log = new AppLogger(this);

    public FormattingSpan(StyledSpan styledSpan) {
        this.styledSpan = styledSpan;
    }

    /**
     * ORs the mask into the current typeface style and fakes any bit the created typeface cannot
     * supply. Example: a normal face asked for BOLD gives want 1; if the new face still reports
     * style 0, fake is 1 and fake bold is turned on; a missing italic becomes a skew of -0.25.
     */
    private static void applyStyleBits(Paint paint, int mask) {
        Typeface oldTf = paint.getTypeface();
        int old = oldTf == null ? 0 : oldTf.getStyle();

        int want = old | mask;
        Typeface tf;
        if (oldTf == null) {
            tf = Typeface.defaultFromStyle(want);
        } else {
            tf = Typeface.create(oldTf, want);
        }

        int fake = want & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    private void applyColor(TextPaint tp) {
        Integer color = getColor();
        if (color == null) return;
        tp.setColor(color);
    }

    /**
     * The background becomes the chosen color at alpha 128, about half opacity, and the text is
     * drawn near-opaque white by the final setARGB.
     */
    private void applyHighlight(TextPaint tp) {
        Integer color = getColor();
        if (color == null) return;
        tp.bgColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        tp.setARGB(230, 0, 0, 0);
        tp.setARGB(230, 255, 255, 255);
    }

    private void applyStyle(TextPaint tp) {
        Typeface tface = tp.getTypeface();

        switch (styledSpan.getTypeName()) {

            case "bold":
                applyStyleBits(tp, Typeface.BOLD);
                break;

            case "italic":
                applyStyleBits(tp, Typeface.ITALIC);
                break;

            case "underline":
                tp.setUnderlineText(true);
                break;

            case "strike":
                tp.setStrikeThruText(true);
                break;

            case "hl_fg":
                applyColor(tp);
                break;

            case "hl_bg":
                applyHighlight(tp);
                break;

        }
    }

    public void applyTo(Editable text) {
        if (styledSpan.getStart() == -1) {
            log.logError(new Exception("start -1"));
            return;
        }

        // Inclusive start, exclusive end: text typed at the span's start joins it, text typed at
        // its end does not.
        int flags = Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
        int priority = 10; // higher is top
        switch (styledSpan.getTypeName()) {
            case "hl_fg":
                priority = 20;
                break;
            case "hl_bg":
                priority = 30;
                break;
        }
        // The low byte keeps the inclusive/exclusive bits and bits 16 to 23 carry the priority;
        // for hl_bg, 30 << 16 gives 0x1E0000, combined with 0x11.
        flags = flags & 0xFF | ((priority << 16) & 0xFF0000);
        text.setSpan(this, styledSpan.getStart(), styledSpan.getEnd(), flags);
    }

    public StyledSpan getStyledSpan() {
        return styledSpan;
    }

    public Integer getColor() {
        return color == null ? CustomThemer.accentColor() : color;
    }

    public String getDescription() {
        return styledSpan.toJson();
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void apply(Editable text) {
        applyTo(text);
    }

    @Override
    public String toString() {
        return getDescription()
                + " " + super.toString();
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyStyle(tp);
    }

    /**
     * Measuring uses the same styling as drawing, so bold or italic widths match what is painted.
     */
    @Override
    public void updateMeasureState(TextPaint tp) {
        applyStyle(tp);
    }
}
