package slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import picker.ColorPickerView;

/**
 * Stand-in for the colour-wheel picker library's sliders (the library is not served by any
 * reachable registry): a horizontal bar with a handle; dragging it sets a value 0..1 on the
 * attached picker.
 */
public abstract class ColorSlider extends View {
    protected ColorPickerView colorPicker;
    protected int color = Color.WHITE;
    protected float value = 1f;
    private boolean showBorder;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected ColorSlider(Context context) {
        super(context);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(4f);
    }

    public void setColorPicker(ColorPickerView colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void setColor(int color) {
        this.color = color;
        this.value = valueOf(color);
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    /** The slider position that the colour stands at. */
    protected abstract float valueOf(int color);

    /** Bar colours at the left (value 0) and right (value 1) ends. */
    protected abstract int[] endColors(int color);

    /** Passes the new value to the picker. */
    protected abstract void apply(float value);

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = getHeight() / 2f;
        float w = getWidth() - 2 * pad;
        if (w <= 0) return;
        int[] ends = endColors(color);
        barPaint.setShader(new LinearGradient(pad, 0, pad + w, 0, ends[0], ends[1], Shader.TileMode.CLAMP));
        canvas.drawRect(pad, getHeight() / 3f, pad + w, 2 * getHeight() / 3f, barPaint);
        if (showBorder) {
            handlePaint.setColor(0x80808080);
            canvas.drawRect(pad, getHeight() / 3f, pad + w, 2 * getHeight() / 3f, handlePaint);
        }
        handlePaint.setColor(Color.GRAY);
        canvas.drawCircle(pad + value * w, getHeight() / 2f, pad * 0.6f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float pad = getHeight() / 2f;
            float w = getWidth() - 2 * pad;
            if (w <= 0) return false;
            value = Math.max(0f, Math.min(1f, (event.getX() - pad) / w));
            invalidate();
            if (colorPicker != null) apply(value);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
