package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import picker.ColorPickerView;
import renderer.ColorRenderer;

/**
 * Stand-in for the colour-wheel picker library's renderer builder (the library is not served by
 * any reachable registry). FLOWER draws dots that grow towards the rim, CIRCLE dots of one size.
 */
public class RendererFactory {

    public static ColorRenderer create(ColorPickerView.Renderer type) {
        return new DotRenderer(type == ColorPickerView.Renderer.FLOWER);
    }

    private static class DotRenderer implements ColorRenderer {
        private final boolean flower;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DotRenderer(boolean flower) {
            this.flower = flower;
        }

        @Override
        public float dotRadius(float radius, int density, int ring) {
            float step = radius / Math.max(1, density - 1);
            float base = step / 2f;
            if (!flower || density < 2) {
                return base;
            }
            return base * (0.6f + 0.6f * ring / (float) (density - 1));
        }

        @Override
        public void draw(Canvas canvas, float cx, float cy, float radius, int density, float lightness, int alpha) {
            float[] hsv = new float[3];
            for (int ring = 0; ring < density; ring++) {
                float dist = density < 2 ? 0 : radius * ring / (density - 1);
                float dot = dotRadius(radius, density, ring);
                int count = ring == 0 ? 1 : Math.max(6, (int) (2 * Math.PI * dist / (dot * 2.2f)));
                for (int k = 0; k < count; k++) {
                    double angle = 2 * Math.PI * k / count;
                    hsv[0] = (float) Math.toDegrees(angle);
                    hsv[1] = density < 2 ? 0 : ring / (float) (density - 1);
                    hsv[2] = lightness;
                    paint.setColor(Color.HSVToColor(alpha, hsv));
                    canvas.drawCircle(cx + (float) (dist * Math.cos(angle)),
                            cy + (float) (dist * Math.sin(angle)), dot, paint);
                }
            }
        }
    }
}
