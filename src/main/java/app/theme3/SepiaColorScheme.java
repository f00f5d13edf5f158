/*
 * Supplies the sepia palette under the nine keys ColorScheme reads. It extends DarkColorScheme but
 * replaces its palette entirely, keeping only the tertiary text value the same.
 */
package app.theme3;

import android.graphics.Color;
import app.theme2.ThemeColorPalette;

public class SepiaColorScheme extends DarkColorScheme {
    @Override
    public ThemeColorPalette createPalette() {
        ThemeColorPalette palette = new ThemeColorPalette();
        palette.putColor("primary_color", Color.parseColor("#1f1c18"));
        palette.putColor("secondary_color", Color.parseColor("#1d1b16"));
        // Both text keys share one value, so roles 2, 3 and 9 all return the same color.
        palette.putColor("primary_text_color", Color.parseColor("#97886f"));
        palette.putColor("secondary_text_color", Color.parseColor("#97886f"));
        palette.putColor("accent_color", Color.parseColor("#aeff5d"));
        palette.putColor("secondary_accent_color", Color.parseColor("#aeff5d"));
        palette.putColor("divider_color", Color.parseColor("#222216"));
        palette.putColor("tertiary_text_color", Color.parseColor("#666666"));
        palette.putColor("accent_text_color", Color.parseColor("#1f1c18"));

        return palette;
    }

}
