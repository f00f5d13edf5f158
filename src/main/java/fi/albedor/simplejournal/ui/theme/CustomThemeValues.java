/*
 * Stores a theme's colors as a map from color-key strings to integers and converts it to and from
 * JSON with a Gson instance from GsonFactory2. getColorOrDefault reads the map and falls back to a
 * fixed color for each key that has no value.
 */
package fi.albedor.simplejournal.ui.theme;

import android.graphics.Color;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import app.crypto2.GsonFactory2;

public class CustomThemeValues {
    /**
     * Raw map: getValue casts each entry to Integer, so it must hold only Integer values or null.
     */
    private HashMap values;

    public CustomThemeValues() {
        values = new HashMap();
    }

    public CustomThemeValues(HashMap values) {
        this.values = values;
    }

    public Integer getValue(String key) {
        return (Integer) values.get(key);
    }

    public int getColorOrDefault(String key) {
        Integer value = getValue(key);

        // A stored value, including zero, is returned as is; for example, a missing
        // "accent_text_color" gives Color.WHITE.
        if (value == null) {
            new StringBuilder().append("value for ").append(key).append(" is null");
            new StringBuilder().append("Values ").append(values);
            switch (key) {
                case "primary_color":
                case "secondary_color":
                    value = Color.LTGRAY;
                    break;
                case "primary_text_color":
                case "secondary_text_color":
                    value = Color.BLACK;
                    break;
                case "accent_text_color":
                    value = Color.WHITE;
                    break;
                case "tertiary_text_color":
                case "divider_color":
                    value = Color.LTGRAY;
                    break;
                case "accent_color":
                case "secondary_accent_color":
                // The accent keys and any unlisted key all fall back to magenta.
                default:
                    value = Color.MAGENTA;
            }
        }
        return value;
    }

    public void setValue(String key, Integer value) {
        values.put(key, value);
    }

    public String toJson() {
        return GsonFactory2.createGson().toJson(values);
    }

    public static CustomThemeValues fromJson(String json) {
        new StringBuilder().append("fromJson ").append(json);
        // The TypeToken makes Gson build Integer values rather than its default numeric type,
        // which matches the cast in getValue.
        Type type = new TypeToken<HashMap<String, Integer>>() { }.getType();
        CustomThemeValues result = new CustomThemeValues(GsonFactory2.createGson().fromJson(json, type));
        new StringBuilder().append("toJson ").append(result.toJson());

        return result;
    }
}
