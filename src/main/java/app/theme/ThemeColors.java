/*
 * Resolves colors from themes and views and mixes them by alpha compositing. Blending lowers the
 * alpha of the top color and then composites it over the base.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.font.ColorMath;
import app.resources.ResourceResolver;

public class ThemeColors {

    public static int resolveThemeColor(Context ctx, int resId, int defaultColor) {
        TypedValue v = ResourceResolver.resolve(ctx, resId);
        // A null from the resolver means the attribute is missing, so the caller's default is
        // used.
        return v != null ? v.data : defaultColor;
    }

    public static int resolveNamedColor(Context ctx, int namedColorsId, String name) {
        return ResourceResolver.resolveOrThrow(ctx, namedColorsId, name);
    }

    /** Resolve a theme color id relative to a view's context. */
    public static int resolveViewColor(View base, int resId) {
        return ResourceResolver.resolveOrThrow(base, resId);
    }

    public static int resolveViewColorOr(View base, int resId, int defaultColor) {
        return resolveThemeColor(base.getContext(), resId, defaultColor);
    }

    /** Composites overlay on top of base. */
    public static int compositeColor(int base, int overlay) {
        // ColorMath.composite takes the overlay first, so the order is swapped here.
        return ColorMath.composite(overlay, base);
    }

    /**
     * Layers blend over base, with blend's alpha scaled by the given factor (0f..1f).
     */
    public static int blendColor(int base, int blend, float alpha) {
        int a = Color.alpha(blend);
        // Example: blend alpha 200 with factor 0.5 gives 100. A factor of 0 makes the overlay
        // fully transparent, which leaves the base color.
        int aScaled = Math.round(a * alpha);
        return compositeColor(base, ColorMath.withAlpha(blend, aScaled));
    }

    public static int blendViewColors(View base, int baseResId, int blendResId, float alpha) {
        int base_color = resolveViewColor(base, baseResId);
        int blend_color = resolveViewColor(base, blendResId);
        return blendColor(base_color, blend_color, alpha);
    }
}
