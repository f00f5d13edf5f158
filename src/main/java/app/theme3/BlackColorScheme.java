/*
 * Supplies a near-black theme palette under the same nine keys that ColorScheme.getColor reads. It
 * extends DarkColorScheme but builds a fresh palette without calling the parent's method, so none
 * of the dark values carry over.
 */
package app.theme3;

import android.graphics.Color;
import app.theme2.ThemeColorPalette;
import app.theme2.ThemeColors;

public class BlackColorScheme extends DarkColorScheme {
    @Override
    public ThemeColorPalette createPalette() {
        ThemeColorPalette palette = new ThemeColorPalette();
        palette.putColor("primary_color", Color.parseColor("#050505"));
        palette.putColor("secondary_color", Color.parseColor("#000000"));
        palette.putColor("primary_text_color", Color.parseColor("#888888"));
        palette.putColor("secondary_text_color", Color.parseColor("#888888"));
        // Both accent keys take the shared ThemeColors red, so roles 5, 6 and 7 all resolve to
        // that one color.
        palette.putColor("accent_color", ThemeColors.RED_COLOR);
        palette.putColor("secondary_accent_color", ThemeColors.RED_COLOR);
        palette.putColor("divider_color", Color.parseColor("#111111"));
        palette.putColor("tertiary_text_color", Color.parseColor("#666666"));
        palette.putColor("accent_text_color", Color.parseColor("#ffffff"));
        return palette;
    }
}
