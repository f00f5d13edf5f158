package picker;

import android.graphics.Color;

/**
 * Stand-in for the colour-wheel picker library (not served by any reachable registry): colour text
 * helpers.
 */
public class ColorUtils {

    /** "#AARRGGBB" with alpha, "#RRGGBB" without. */
    public static String toHexString(int color, boolean showAlpha) {
        if (showAlpha) {
            return String.format("#%08X", color);
        }
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** Parses "#RRGGBB" or "#AARRGGBB"; null when the text is not a colour. */
    public static Integer parse(String text) {
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
