/*
 * Maps numeric role ids to colors for a theme, with each subclass supplying the colors through
 * createPalette. The first getColor call builds the palette and copies its nine named entries into
 * int fields. Later calls only switch on the role and return a cached field.
 */
package app.theme3;

import android.graphics.Color;
import app.theme2.ThemeColorPalette;

public abstract class ColorScheme {

    /**
     * Stays null until the first getColor call; once it is non-null, the cached color fields below
     * count as filled.
     */
    private ThemeColorPalette palette;

    private int primaryColor;
    private int secondaryColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;
    private int secondaryAccentColor;
    private int dividerColor;
    private int tertiaryTextColor;
    private int accentTextColor;

    public int getColor(int role) {
        if (null == palette) {
            // Runs once per instance, so later changes to what createPalette would return are not
            // seen here; a key missing from the palette takes whatever default getColorOrDefault
            // supplies.
            palette = createPalette();
            primaryColor = palette.getColorOrDefault("primary_color");
            secondaryColor = palette.getColorOrDefault("secondary_color");
            primaryTextColor = palette.getColorOrDefault("primary_text_color");
            secondaryTextColor = palette.getColorOrDefault("secondary_text_color");
            accentColor = palette.getColorOrDefault("accent_color");
            secondaryAccentColor = palette.getColorOrDefault("secondary_accent_color");
            dividerColor = palette.getColorOrDefault("divider_color");
            tertiaryTextColor = palette.getColorOrDefault("tertiary_text_color");
            accentTextColor = palette.getColorOrDefault("accent_text_color");
        }
        int color;
        // role ids map onto the palette colors loaded above
        switch (role) {
            case 1:
                color = primaryColor;
                break;
            // Roles 2 and 3 both give the primary text color, and roles 5 and 7 both give the
            // accent color, so secondaryTextColor is reached only through role 9.
            case 2:
                color = primaryTextColor;
                break;
            case 3:
                color = primaryTextColor;
                break;
            case 4:
                color = secondaryColor;
                break;
            case 5:
                color = accentColor;
                break;
            case 6:
                color = secondaryAccentColor;
                break;
            case 7:
                color = accentColor;
                break;
            // Role 8 ignores the palette and is light gray in every scheme.
            case 8:
                color = Color.LTGRAY;
                break;
            case 9:
                color = secondaryTextColor;
                break;
            case 10:
                color = dividerColor;
                break;
            case 11:
                color = tertiaryTextColor;
                break;
            case 12:
                color = accentTextColor;
                break;
            // Any unmapped role, such as 0, 13 or a negative id, returns magenta instead of
            // throwing.
            default:
                color = Color.MAGENTA; // illegal color
                break;
        }
        return color;
    }

    /**
     * Called only on the first getColor of an instance, whose fields are read from its result at
     * once.
     */
    public abstract ThemeColorPalette createPalette();
}
