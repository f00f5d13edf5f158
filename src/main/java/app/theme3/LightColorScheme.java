/*
 * Supplies the light theme palette: white backgrounds and black text under the nine keys
 * ColorScheme reads.
 */
package app.theme3;

import android.graphics.Color;
import app.theme2.ThemeColorPalette;
import app.theme2.ThemeColors;

public class LightColorScheme extends ColorScheme {

    @Override
    public ThemeColorPalette createPalette() {
        ThemeColorPalette palette = new ThemeColorPalette();
        palette.putColor("primary_color", Color.WHITE);
        palette.putColor("secondary_color", Color.WHITE);
        palette.putColor("primary_text_color", Color.BLACK);
        palette.putColor("secondary_text_color", Color.BLACK);
        // The accent keys differ here: accent_color is a parsed hex value while
        // secondary_accent_color uses ThemeColors.RED_COLOR, so roles 5 and 7 can differ from role
        // 6.
        palette.putColor("accent_color", Color.parseColor("#ff0028"));
        palette.putColor("secondary_accent_color", ThemeColors.RED_COLOR);
        palette.putColor("divider_color", Color.parseColor("#eeeeee"));
        palette.putColor("tertiary_text_color", Color.parseColor("#666666"));
        palette.putColor("accent_text_color", Color.parseColor("#ffffff"));
        return palette;
    }

}
