package renderer;

import android.graphics.Canvas;

/**
 * Stand-in for the colour-wheel picker library (not served by any reachable registry): draws the
 * wheel's colour dots. A dot sits at each of {@code density} rings; ring i (0 = centre) holds
 * colours of saturation i/(density-1) around the hue circle.
 */
public interface ColorRenderer {
    /**
     * @param lightness HSV value 0..1 applied to every dot
     * @param alpha     0..255
     */
    void draw(Canvas canvas, float cx, float cy, float radius, int density, float lightness, int alpha);

    /** Radius of one dot on ring {@code ring}. */
    float dotRadius(float radius, int density, int ring);
}
