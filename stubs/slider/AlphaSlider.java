package slider;

import android.content.Context;
import android.graphics.Color;

/**
 * Stand-in for the colour-wheel picker library's alpha slider (the library is not served by any
 * reachable registry): transparent at the left, opaque at the right.
 */
public class AlphaSlider extends ColorSlider {

    public AlphaSlider(Context context) {
        super(context);
    }

    @Override
    protected float valueOf(int color) {
        return Color.alpha(color) / 255f;
    }

    @Override
    protected int[] endColors(int color) {
        return new int[]{color & 0x00FFFFFF, color | 0xFF000000};
    }

    @Override
    protected void apply(float value) {
        colorPicker.setAlphaValue(value);
    }
}
