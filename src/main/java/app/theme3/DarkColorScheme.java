/*
 * Supplies the dark theme palette under the nine keys ColorScheme reads: dark backgrounds, gray
 * text and a single accent shared by both accent keys. Black and Sepia schemes extend this class
 * but override this method without calling it.
 */
package app.theme3;

import android.graphics.Color;
import app.theme2.ThemeColorPalette;

public class DarkColorScheme extends app.theme3.ColorScheme {
    @Override
    public ThemeColorPalette createPalette() {
        ThemeColorPalette palette = new ThemeColorPalette();
        palette.putColor("primary_color", Color.parseColor("#0c0c0c"));
        palette.putColor("secondary_color", Color.parseColor("#0e0e0e"));
        palette.putColor("primary_text_color", Color.parseColor("#7f7f7f"));
        palette.putColor("secondary_text_color", Color.parseColor("#a0a0a0"));
        palette.putColor("accent_color", Color.parseColor("#aeff5d"));
        palette.putColor("secondary_accent_color", Color.parseColor("#aeff5d"));
        palette.putColor("divider_color", Color.parseColor("#111111"));
        palette.putColor("tertiary_text_color", Color.parseColor("#666666"));
        // Accent text reuses the primary background value, so text on an accent fill shows in the
        // background shade.
        palette.putColor("accent_text_color", Color.parseColor("#0c0c0c"));
        return palette;
    }

}
