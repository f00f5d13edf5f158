/*
 * Wraps a palette read from JSON as a ColorScheme. When the JSON is null or cannot be parsed, it
 * falls back to a fresh palette from another scheme.
 */
package app.theme3;

import app.theme2.ThemeColorPalette;

public class StoredColorScheme extends ColorScheme {

    public static StoredColorScheme parse(String json, ColorScheme fallbackScheme) {
        ThemeColorPalette palette2 = null;
        if (null != json) {
            try {
                palette2 = ThemeColorPalette.fromJson(json);
            } catch (Exception e) {
                // do nothing
            }
        }
        // Covers a null json, a thrown parse error and a null result from fromJson alike; the
        // fallback scheme is only touched in these cases.
        if (null == palette2) {
            palette2 = fallbackScheme.createPalette();
        }
        StoredColorScheme storedColorScheme = new StoredColorScheme();
        storedColorScheme.setPalette(palette2);
        return storedColorScheme;
    }

    private ThemeColorPalette palette2;

    @Override
    public ThemeColorPalette createPalette() {
        // Returns the stored palette instead of building one; because ColorScheme caches colors on
        // the first getColor, a later setPalette leaves colors already read unchanged.
        return palette2;
    }

    public void setPalette(ThemeColorPalette palette2) {
        this.palette2 = palette2;
    }
}
