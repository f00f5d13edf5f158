package com.android.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Stand-in for the platform colour-palette picker (com.android.colorpicker, not served by any
 * reachable registry): a table of tappable colour swatches, {@code columns} to a row, the selected
 * colour marked.
 */
public class ColorPickerPalette extends TableLayout {

    private ColorPickerSwatch.OnColorSelectedListener listener;
    private int columns = 5;
    private int swatchSize;
    private int margin;

    public ColorPickerPalette(Context context) {
        this(context, null);
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param size    number of swatches the palette is made for
     * @param columns swatches per row
     */
    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = Math.max(1, columns);
        this.listener = listener;
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        this.swatchSize = Math.round(48 * dp);
        this.margin = Math.round(4 * dp);
    }

    /** Rebuilds the swatches; the one equal to selectedColor is marked. */
    public void drawPalette(int[] colors, int selectedColor) {
        removeAllViews();
        if (colors == null) {
            return;
        }
        TableRow row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            ColorPickerSwatch swatch = new ColorPickerSwatch(getContext(), colors[i], colors[i] == selectedColor, listener);
            TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
    }
}
