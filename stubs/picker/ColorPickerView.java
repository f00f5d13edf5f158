package picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.graphics.drawable.ColorDrawable;

import java.util.ArrayList;
import java.util.List;

import renderer.ColorRenderer;
import slider.AlphaSlider;
import slider.LightnessSlider;

/**
 * Stand-in for the colour-wheel picker library's view (the library is not served by any reachable
 * registry). It draws a wheel of colour dots (hue around the circle, saturation outwards, lightness
 * and alpha from the attached sliders); dragging on it changes the colour and lifting the finger
 * selects it.
 */
public class ColorPickerView extends View {

    public enum Renderer { FLOWER, CIRCLE }

    private final List<OnColorChangedListener> changedListeners = new ArrayList<>();
    private final List<OnColorSelectedListener> selectedListeners = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ColorRenderer renderer;
    private int density = 10;
    private boolean showBorder;
    private float hue = 0f;
    private float saturation = 0f;
    private float lightness = 1f;
    private int alpha = 0xFF;
    private Integer[] initialColors = new Integer[]{null};
    private int colorIndex = 0;
    private LightnessSlider lightnessSlider;
    private AlphaSlider alphaSlider;
    private EditText colorEdit;
    private LinearLayout swatchContainer;

    public ColorPickerView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0x80808080);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
        renderer = app.colorpicker.RendererFactory.create(Renderer.FLOWER);
    }

    public void setRenderer(ColorRenderer renderer) {
        this.renderer = renderer;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    /** Starts at colors[selectedIndex] when that colour is set. */
    public void setInitialColors(Integer[] colors, int selectedIndex) {
        this.initialColors = colors;
        this.colorIndex = selectedIndex;
        if (colors != null && selectedIndex >= 0 && selectedIndex < colors.length && colors[selectedIndex] != null) {
            setColor(colors[selectedIndex]);
        }
    }

    public void setLightnessSlider(LightnessSlider slider) {
        this.lightnessSlider = slider;
        slider.setColorPicker(this);
        slider.setColor(getSelectedColor());
    }

    public void setAlphaSlider(AlphaSlider slider) {
        this.alphaSlider = slider;
        slider.setColorPicker(this);
        slider.setColor(getSelectedColor());
    }

    public void setColorEdit(EditText colorEdit) {
        this.colorEdit = colorEdit;
        colorEdit.setText(ColorUtils.toHexString(getSelectedColor(), alphaSlider != null));
    }

    public void setSwatchContainer(LinearLayout container, int selectedIndex) {
        this.swatchContainer = container;
        this.colorIndex = selectedIndex;
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        changedListeners.add(listener);
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListeners.add(listener);
    }

    public int getSelectedColor() {
        return Color.HSVToColor(alpha, new float[]{hue, saturation, lightness});
    }

    /** The initial colours with the current pick in the selected slot. */
    public Integer[] getAllColors() {
        Integer[] all = initialColors == null ? new Integer[]{null} : initialColors.clone();
        if (colorIndex >= 0 && colorIndex < all.length) {
            all[colorIndex] = getSelectedColor();
        }
        return all;
    }

    /** Called by the lightness slider, 0..1. */
    public void setLightness(float value) {
        lightness = Math.max(0f, Math.min(1f, value));
        onColorUpdated(true);
    }

    /** Called by the alpha slider, 0..1. */
    public void setAlphaValue(float value) {
        alpha = Math.round(Math.max(0f, Math.min(1f, value)) * 255);
        onColorUpdated(true);
    }

    /**
     * Private in this stub, so a colour can be set only through setInitialColors; the library's
     * view has a public setColor(int, boolean) that can also notify the listeners.
     */
    private void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        lightness = hsv[2];
        alpha = Color.alpha(color);
        onColorUpdated(false);
    }

    private void onColorUpdated(boolean notify) {
        int color = getSelectedColor();
        if (lightnessSlider != null) lightnessSlider.setColor(color);
        if (alphaSlider != null) alphaSlider.setColor(color);
        if (colorEdit != null) colorEdit.setText(ColorUtils.toHexString(color, alphaSlider != null));
        if (swatchContainer != null && colorIndex < swatchContainer.getChildCount()) {
            View item = swatchContainer.getChildAt(colorIndex);
            if (item instanceof ImageView) ((ImageView) item).setImageDrawable(new ColorDrawable(color));
        }
        invalidate();
        if (notify) {
            for (OnColorChangedListener l : changedListeners) l.onColorChanged(color);
        }
    }

    private float wheelRadius() {
        float half = Math.min(getWidth(), getHeight()) / 2f;
        return half - renderer.dotRadius(half, density, density - 1) - 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h == 0 ? w : Math.min(w, h);
        setMeasuredDimension(w, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = wheelRadius();
        if (r <= 0) return;
        renderer.draw(canvas, cx, cy, r, density, lightness, alpha);
        if (showBorder) canvas.drawCircle(cx, cy, r + renderer.dotRadius(r, density, density - 1), borderPaint);
        double angle = Math.toRadians(hue);
        markerPaint.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) (saturation * r * Math.cos(angle)),
                cy + (float) (saturation * r * Math.sin(angle)),
                renderer.dotRadius(r, density, Math.round(saturation * (density - 1))) + 2, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = wheelRadius();
        if (r <= 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                double deg = Math.toDegrees(Math.atan2(dy, dx));
                if (deg < 0) deg += 360;
                int ring = Math.round(Math.min(1f, (float) Math.hypot(dx, dy) / r) * (density - 1));
                // Snap to the nearest drawn dot: ring first, then its hue step.
                saturation = ring / (float) (density - 1);
                // Only the ring is snapped in this stub: the hue keeps the exact touch angle, or 0
                // on the centre ring. The library's view instead picks the nearest drawn dot, so
                // its hue is one of that ring's steps.
                hue = ring == 0 ? 0f : (float) deg;
                onColorUpdated(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int color = getSelectedColor();
                    for (OnColorSelectedListener l : selectedListeners) l.onColorSelected(color);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
