/*
 * Builds a repeating two-tone checkerboard Shader from a single tile bitmap. It also offers a
 * fluent builder around an anti-aliased Paint, which the tile drawing itself uses.
 */
package app.colorpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class CheckerboardShader {

    /**
     * Draws a 2×2 grid of squares into a square ARGB_8888 bitmap. (x + y) % 2 gives (0,0) and
     * (1,1) the color 0xffffffff and the other two 0xffd0d0d0. The side passed in is even, so each
     * square is exactly half of it; for example, 8 gives four 4-pixel squares.
     */
    private static Bitmap createCheckerTile(int sideLength) {

        Paint paint = newPaintBuilder().getPaint();
        Bitmap bitmap = Bitmap.createBitmap(sideLength, sideLength,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int leftLength = Math.round(sideLength / 2.0f);
        int rightLength = Math.round(sideLength / 2.0f);

        int lightGrey = 0xffffffff;
        int grey = 0xffd0d0d0;
        int p;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                p = (x + y) % 2;
                paint.setColor(p == 0 ? lightGrey : grey);
                canvas.drawRect(x * leftLength, y * rightLength, (x + 1) * leftLength, (y + 1) * rightLength, paint);

            }
        }

        return bitmap;
    }

    public static Shader createCheckerShader(int sideLength) {

        // Rounds down to an even number, then raises to at least 8, so 15 gives 14 and 5 gives 8.
        // REPEAT in both axes tiles the bitmap across any area.
        int actualSideLength = sideLength / 2 * 2;
        actualSideLength = Math.max(8, actualSideLength);
        Bitmap bitmap = createCheckerTile(actualSideLength);
        return new BitmapShader((Bitmap) bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }


    public static PaintBuilder newPaintBuilder() {
        return new PaintBuilder();
    }

    /**
     * Each setter changes the one wrapped Paint and returns the builder for chaining; getPaint
     * hands out that same instance.
     */
    public static class PaintBuilder {

        private Paint paint;

        private PaintBuilder() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public Paint getPaint() {
            return paint;
        }

        public PaintBuilder setColor(int color) {
            paint.setColor(color);
            return this;
        }

        public PaintBuilder setShader(Shader shader) {
            paint.setShader(shader);
            return this;
        }

        public PaintBuilder setStrokeWidth(float width) {
            paint.setStrokeWidth(width);
            return this;
        }

        public PaintBuilder setStyle(Paint.Style style) {
            paint.setStyle(style);
            return this;
        }

        public PaintBuilder setXfermode(PorterDuff.Mode mode) {
            PorterDuffXfermode xfermode = new PorterDuffXfermode(mode);
            paint.setXfermode(xfermode);
            return this;
        }
    }
}
