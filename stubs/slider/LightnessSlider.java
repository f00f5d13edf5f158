package slider;

import android.content.Context;
import android.graphics.Color;

/**
 * Stand-in for the colour-wheel picker library's lightness slider (the library is not served by
 * any reachable registry): black at the left, the full-lightness colour at the right.
 */
public class LightnessSlider extends ColorSlider {

    public LightnessSlider(Context context) {
        super(context);
    }

    @Override
    protected float valueOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    @Override
    protected int[] endColors(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f;
        return new int[]{Color.BLACK, Color.HSVToColor(hsv)};
    }

    @Override
    protected void apply(float value) {
        colorPicker.setLightness(value);
    }
}
