/*
 * Gives each line that begins with one or more spaces followed by other text a hanging indent:
 * wrapped rows of that line start at the measured width of its leading spaces, lining up under the
 * text, while the first row keeps offset 0 since the spaces are already there. The text is scanned
 * once, resetting the per-line state at each newline.
 */
package app.richtext;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;

import logging.AppLogger;

public class WrappedIndentUtil {

    private static AppLogger log = new AppLogger("WrappedLineIndentSpanUtil");
    public static void applyWrappedIndents(Spannable spannable, TextPaint paint) {

        int i = 0;

        String text = spannable.toString();

        boolean autoLineIndentCandidate = true;
        int len = text.length();
        boolean autoLineIndentAdded = false;
        int autoLineIndentAt = 0;
        int autoLineIndentSpaceCount = 0;
        // constructed auto indent (wrapped line) string
        String autoLineIndent = "";

        while (i < len) {
            char ch = text.charAt(i);
            if (ch == '\n' || i == len -1) {
                // A last character that is text still marks its line for indenting.
                if (ch != '\n' && ch != ' ' && autoLineIndentCandidate && autoLineIndentSpaceCount > 0) {
                    autoLineIndentAdded = true;
                }
                if (autoLineIndentAdded) {
                    // apply wrapped indent
                    float indentSize = paint.measureText(autoLineIndent);

                    // Example: "  hello\nworld" collects two spaces, "h" marks the line, and at
                    // the newline index 7 a span over [0,7) gets a rest indent of two space
                    // widths.
                    HangingIndentSpan span = new HangingIndentSpan(0, (int)indentSize);
                    spannable.setSpan(span, autoLineIndentAt, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    log.logVerbose("add autoidentspan at " + autoLineIndentAt + " -> " + i);
                }

                autoLineIndentAt = i + 1;
                autoLineIndent = "";
                autoLineIndentCandidate = true;
                autoLineIndentAdded = false;
                autoLineIndentSpaceCount = 0;
            } else {
                if (ch == ' ') {
                    if (autoLineIndentCandidate) {
                        autoLineIndentSpaceCount++;
                        autoLineIndent = autoLineIndent + ch;
                    }
                } else {
                    // Tabs count as text here, so a line starting with a tab gets no hanging
                    // indent.
                    if (autoLineIndentCandidate && autoLineIndentSpaceCount > 0) {
                        autoLineIndentAdded = true;
                    }
                    autoLineIndentCandidate = false;
                }

            }

            i += 1;
        }
    }
}
