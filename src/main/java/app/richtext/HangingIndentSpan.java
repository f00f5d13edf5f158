package app.richtext;

import android.text.style.LeadingMarginSpan;

/**
 * Leading margin span with separate indents for the first line and the rest of the lines.
 */
public class HangingIndentSpan extends LeadingMarginSpan.Standard {

    /**
     * firstLine is the indent in pixels for a paragraph's first line, and rest is the indent for
     * each wrapped line after it.
     */
    public HangingIndentSpan(int firstLine, int rest) {
        super(firstLine, rest);
    }
}
