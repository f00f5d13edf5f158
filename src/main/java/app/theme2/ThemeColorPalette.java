/*
 * Holds theme colors as name-to-int entries, read from JSON and written back to it through the
 * shared Gson factory. When an entry is missing, getColorOrDefault falls back to a fixed color for
 * each known name, so a partial palette still yields a color for every name.
 */
package app.theme2;

import android.graphics.Color;

import java.util.HashMap;

import app.crypto2.GsonFactory2;
import com.google.gson.reflect.TypeToken;

public class ThemeColorPalette {
	private HashMap<String, Integer> colors;

	public ThemeColorPalette() {
		colors = new HashMap<String, Integer>();
	}

	/**
	 * Uses the given map directly, so later putColor calls change the caller's map too.
	 */
	public ThemeColorPalette(HashMap<String, Integer> colors) {
		this.colors = colors;
	}

	/**
	 * TypeToken keeps the generic type, so values are read as Integer.
	 */
	public static ThemeColorPalette fromJson(String json) {
		new StringBuilder().append("fromJson ").append(json);
		java.lang.reflect.Type type = new TypeToken<HashMap<String, Integer>>() {}.getType();
		ThemeColorPalette palette = new ThemeColorPalette((HashMap) GsonFactory2.createGson().fromJson(json, type));
		new StringBuilder().append("toJson ").append(palette.toJson());
		return palette;
	}

	public Integer getColorValue(String key) {
		return colors.get(key);
	}

	/**
	 * For example, a palette without accent_text_color yields white, while a missing accent_color
	 * or any unknown name yields magenta.
	 */
	public int getColorOrDefault(String key) {
		Integer value = getColorValue(key);
		if (value == null) {
			new StringBuilder().append("value for ").append(key).append(" is null");
			new StringBuilder().append("Values ").append(colors);

			switch (key) {
				case "primary_color":
				case "secondary_color":
					return Color.LTGRAY;
				case "primary_text_color":
				case "secondary_text_color":
					return Color.BLACK;
				case "tertiary_text_color":
				case "divider_color":
					return Color.LTGRAY;
				case "accent_text_color":
					return Color.WHITE;
				case "accent_color":
				case "secondary_accent_color":
				default:
					return Color.MAGENTA;
			}
		}

		return value;
	}

	/**
	 * A null color is stored as given, and getColorOrDefault then treats it like a missing entry.
	 */
	public void putColor(String name, Integer color) {
		colors.put(name, color);
	}

	public String toJson() {
		return GsonFactory2.createGson().toJson(colors);
	}
}
