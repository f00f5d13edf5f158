/*
 * Applies text styles and click handlers to ranges of a SpannableString, and builds bullet lists
 * from arrays of strings. Ranges come from findRange, which locates the first occurrence of a
 * substring, or from callers such as BulletList that compute offsets themselves. applyStyleToRange
 * maps each bit of a style mask to one or more spans. Accent and link colors are read from
 * CustomThemer on every call.
 */
package app.crypto2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import app.theme2.CustomThemer;

public class SpanUtil
{
    /**
     * Half-open character range, start inclusive and end exclusive, as setSpan expects.
     */
    public static class SpanRange
    {
        public int start;
        public int end;

        public SpanRange(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }


    /**
     * Apply a style on the first occurrence of a substring
     * @param style a bitmask: 0x1 bold, 0x2 bullet, 0x8 underline, 0x10 indented row, 0x20 and 0x80 bold accent,
     *              0x40 accent color, 0x100 dark gray text, 0x200 small text size
     */
    public static void applyStyle(SpannableString sequence, String substring, int style)
    {
        SpanRange range = findRange(sequence, substring);
        applyStyleToRange(sequence, range, style);
    }


    /**
     * @param style a bitmask: 0x1 bold, 0x2 bullet, 0x8 underline, 0x10 indented row, 0x20 and 0x80 bold accent,
     *              0x40 accent color, 0x100 dark gray text, 0x200 small text size
     */
    public static void applyStyleToRange(SpannableString sequence, SpanRange range, int style)
    {
        // A null range, which findRange returns for a missing substring, leaves the text unstyled.
        if (range == null)
            return;


        int start = range.start;
        int end = range.end;

        int color = CustomThemer.accentColor();

        // 0x20 and 0x80 both expand to 0x41, accent color plus bold; e.g. 0x22 becomes 0x63,
        // giving accent color, bold and a bullet.
        if ((style & 0x20) == 0x20)
            style |= 0x41;

        if ((style & 0x80) == 0x80)
            style |= 0x41;

        if ((style & 0x40) == 0x40)
            sequence.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Typeface.BOLD is 0x1, so this tests the lowest bit.
        if ((style & Typeface.BOLD) == Typeface.BOLD)
            sequence.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if ((style & 0x8) == 0x8)
            sequence.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if ((style & 0x2) == 0x2)
        {
            // Bullet lines get a 5 pixel margin and an accent-colored bullet with a 30 pixel gap.
            sequence.setSpan(new LeadingMarginSpan.Standard(5, 5), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sequence.setSpan(new BulletSpan(30,color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if ((style & 0x10) == 0x10)
            sequence.setSpan(new LeadingMarginSpan.Standard(45, 45), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if ((style & 0x100) == 0x100)
            sequence.setSpan(new ForegroundColorSpan(Color.DKGRAY), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // With dip set to true, 12 means 12 density-independent pixels.
        if ((style & 0x200) == 0x200)
            sequence.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }


    public static SpannableString bulletList(String[] entries, String separator)
    {
        int color = CustomThemer.accentColor();

        StringBuilder str = new StringBuilder();
        int offset = 0;
        int[] starts = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            String item = entries[i];

            // Tests the built text rather than the index, so no separator is added until some
            // non-empty entry has been appended.
            if(str.length() > 0)
            {
                str.append(separator);
                offset += separator.length();
            }

            starts[i] = offset;

            str.append(item);
            offset += item.length();
        }

        SpannableString res = new SpannableString(str.toString());
        for (int i = 0; i < starts.length; i++)
        {
            int start = starts[i];
            // Each bullet covers only the first character of its entry.
            res.setSpan(new BulletSpan(30,color), start, start + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return res;
    }



    /**
     * Make this substring clickable ('underline' html link)
     */
    public static void setClickable(SpannableString sequence, String substring, final Runnable action)
    {
        setClickableSpan(sequence, substring, action, null);
    }


    /**
     * Make this substring clickable ('underline' html link)
     * @param colorOverride link color to use instead of the theme's, or null
     */
    public static void setClickableSpan(SpannableString sequence, String substring, final Runnable action, Integer colorOverride)
    {
        int linkColor = CustomThemer.linkColor();
        if (colorOverride != null)
            linkColor = colorOverride;

        // Only the first occurrence becomes clickable; when the substring is missing, the method
        // returns without adding spans.
        int start = sequence.toString().indexOf(substring);
        int end = start + substring.length();

        if (start == -1)
        {
            String message = "Substring " + substring + " not found in " + sequence;
            return;
        }

        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View v)
            {
                action.run();
            }
        };

        sequence.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // A ForegroundColorSpan carries the chosen color over the clickable range.
        sequence.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }


    public static SpanRange findRange(SpannableString sequence, String substring)
    {
        // An empty substring matches at 0 and gives the empty range 0 to 0.
        int start = sequence.toString().indexOf(substring);
        int end = start + substring.length();

        if (start == -1)
            return null;

        return new SpanRange(start, end);
    }
}
