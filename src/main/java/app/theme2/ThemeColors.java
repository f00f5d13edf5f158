/*
 * Fixed color ints parsed once from hex strings when the class loads, for use as constants.
 */
package app.theme2;

import android.graphics.Color;

public class ThemeColors {
	public static final int RED_COLOR = Color.parseColor("#D4145a");
	public static final int GREEN_COLOR = Color.parseColor("#FF46AF4A");
	public static final int BLACK_TEXT_COLOR = Color.parseColor("#111111");
	public static final int GRAY_COLOR = Color.parseColor("#666666");
}
