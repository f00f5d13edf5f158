/*
 * Assembles an AlertDialog around a ColorPickerView, with optional lightness and alpha sliders, a
 * hex field and a swatch row. The constructor places the picker in a vertical layout. Each set*
 * method either changes flags and presetColors, which build reads, or acts at once on the picker
 * or the AlertDialog.Builder. build then adds the chosen widgets under the picker, links them to
 * it, seeds them with the initial color and creates the dialog, so all configuration must come
 * before build. The negative button reports the picker's selected color and all of its colors
 * through a ColorSelectionListener.
 */
package app.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import picker.ColorPickerView;
import picker.ColorUtils;
import picker.OnColorChangedListener;
import picker.OnColorSelectedListener;
import picker.R;
import renderer.ColorRenderer;
import slider.AlphaSlider;
import slider.LightnessSlider;

public class ColorDialogBuilder {

    private LinearLayout swatchContainer;
    private LinearLayout rootLayout;
    private ColorPickerView colorPicker;
    private EditText colorEdit;
    private LightnessSlider lightnessSlider;
    private AlphaSlider alphaSlider;
    private AlertDialog.Builder dialogBuilder;
    private boolean showLightness = true;
    private boolean showAlpha = true;
    private boolean showBorder = true;
    private boolean showHexEdit = false;
    private boolean showSwatches = false;

    /**
     * presetColors holds up to five preset colors. Slots start null, and only slot 0 is written
     * here, by setInitialColor. swatchLimit caps how many swatches build adds.
     */
    private int swatchLimit = 1;
    private int horizontalPadding = 0;
    private int verticalPadding = 0;
    private Integer[] presetColors = {null, null, null, null, null};

    private ColorDialogBuilder(Context context, int theme) {
        this.horizontalPadding = dpToPx(context, R.dimen.padding_side);
        this.verticalPadding = dpToPx(context, R.dimen.padding_top);

        dialogBuilder = new AlertDialog.Builder(context, theme);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

        // Zero height with weight 1 lets the picker take whatever vertical space is left after the
        // rows that build adds later.
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        wheelParams.weight = 1;

        colorPicker = new ColorPickerView(context);
        rootLayout.addView(colorPicker, wheelParams);
        dialogBuilder.setView(rootLayout);
    }

    /**
     * getDimension already returns pixels for the resource. Adding 0.5 before the cast rounds to
     * the nearest value, so 12.6 becomes 13.
     */
    private static int dpToPx(Context context, int dimen) {
        return (int) (context.getResources().getDimension(dimen) + 0.5f);
    }

    /**
     * Falls back to -1, which as an ARGB int is opaque white, when the chosen slot is null. When
     * only setInitialColor has been used, the index is 0 and that color is returned.
     */
    private int getInitialColor(Integer[] colors){
        Integer i = findInitialIndex(colors);
        return i == null || colors[i] == null ? -1 : colors[i];
    }

    // Half the number of leading non-null colors.
    private Integer findInitialIndex(Integer[] colors){
        // All null gives 0, one leading color gives 1/2 = 0, two give 1 and five give 2; the
        // result never exceeds length / 2.
        int i = 0;
        Integer index = 0;
        while (i < colors.length) {
            if (colors[i] == null) {
                return index;
            }
            i++;
            index = i / 2;
        }
        return index;
    }

    /**
     * Create a new ColorDialog builder.
     *
     * @param context - the alert dialog's context
     * @param themeId - a resource id of a theme to style the dialog
     */
    public static ColorDialogBuilder create(Context context, int themeId) {
        return new ColorDialogBuilder(context, themeId);
    }

    /**
     * Create the dialog. This should be the last method called when building.
     *
     */
    public AlertDialog build() {

        Context context = dialogBuilder.getContext();

        // The picker, both sliders and the hex field all start from the same index into
        // presetColors.
        colorPicker.setInitialColors(presetColors,
                findInitialIndex(presetColors));
        colorPicker.setShowBorder(showBorder);


        // Each slider is sized to the slider_height dimension. They are added below the picker,
        // lightness then alpha, and each is registered with the picker before it gets the initial
        // color.
        if (showLightness) {

            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(context, R.dimen.slider_height));

            lightnessSlider = new LightnessSlider(context);
            lightnessSlider.setLayoutParams(sliderParams);
            rootLayout.addView(lightnessSlider);
            colorPicker.setLightnessSlider(lightnessSlider);
            lightnessSlider.setColor(getInitialColor(presetColors));
            lightnessSlider.setShowBorder(showBorder);
        }
        if (showAlpha) {

            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(context, R.dimen.slider_height));

            alphaSlider = new AlphaSlider(context);
            alphaSlider.setLayoutParams(sliderParams);
            rootLayout.addView(alphaSlider);
            colorPicker.setAlphaSlider(alphaSlider);
            alphaSlider.setColor(getInitialColor(presetColors));
            alphaSlider.setShowBorder(showBorder);
        }
        if (showHexEdit) {
            LinearLayout.LayoutParams hexParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            colorEdit = (EditText) View.inflate(context, R.layout.color_edit, null);
            colorEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
            colorEdit.setSingleLine();


            colorEdit.setVisibility(View.GONE);
            // The length cap follows showAlpha: 9 characters with alpha, 7 without, matching the
            // alpha flag passed to toHexString below.
            int max = showAlpha ? 9 : 7;
            colorEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
            rootLayout.addView(colorEdit, hexParams);

            colorEdit.setText(ColorUtils.toHexString(getInitialColor(presetColors), showAlpha));
            colorPicker.setColorEdit(colorEdit);
        }

        if (showSwatches) {
            swatchContainer = (LinearLayout) View.inflate(context, R.layout.swatch_container,
                    null);
            swatchContainer.setVisibility(View.GONE);
            rootLayout.addView(swatchContainer);

            if (presetColors.length == 0) {
                ImageView i = (ImageView) View.inflate(context, R.layout.swatch_item, null);
                i.setImageDrawable(new ColorDrawable(Color.WHITE));
            } else {
                // Adds swatches from the front of presetColors, stopping at the first null slot or
                // at swatchLimit, whichever comes first.
                for (int i = 0; i < presetColors.length && i < swatchLimit && presetColors[i] != null; i++) {
                    LinearLayout item = (LinearLayout) View.inflate(context,
                            R.layout.swatch_item, null);
                    ((ImageView) item.findViewById(R.id.swatch_image))
                            .setImageDrawable(new ColorDrawable((presetColors[i])));
                    swatchContainer.addView(item);
                }
            }
            swatchContainer.setVisibility(View.VISIBLE);

            // The picker gets the container together with the same initial index used above.
            colorPicker.setSwatchContainer(
                    swatchContainer, findInitialIndex(presetColors));
        }

        return dialogBuilder.create();
    }

    public ColorDialogBuilder setDensity(int density) {
        colorPicker.setDensity(density);
        return this;
    }


    /**
     * Only the first preset slot is written, so repeated calls overwrite it.
     */
    public ColorDialogBuilder setInitialColor(int color) {
        presetColors[0] = color;
        return this;
    }


    /**
     * Show a slider for choosing color lightness
     */
    public ColorDialogBuilder lightnessOnly() {
        // Turns alpha off as well as lightness on, which also drops the hex field cap to 7 in
        // build.
        showLightness = true;
        showAlpha = false;
        return this;
    }


    /**
     * Set a positive confirmation button Clicking this button will close the dialog.
     *
     * @param text - text for the button
     * @Param listener - listens for clicks on the button
     */
    public ColorDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The listener goes straight to AlertDialog, so unlike the negative button it receives no
        // color.
        dialogBuilder.setPositiveButton(text, listener);
        return this;
    }

    /**
     * Set a listener to be invoked when a color is selected.
     */
    public ColorDialogBuilder setColorSelectedListener(OnColorSelectedListener listener) {
        colorPicker.addOnColorSelectedListener(listener);
        return this;
    }

    /**
     * Set a listener to be invoked when a color changes.
     */
    public ColorDialogBuilder setColorChangedListener(OnColorChangedListener listener) {
        colorPicker.addOnColorChangedListener(listener);
        return this;
    }

    /**
     * Set a text and listener for the negative button.
     */
    public ColorDialogBuilder setNegativeButton(CharSequence text, final ColorSelectionListener listener) {
        // Wraps the listener so that each click reads the picker's selection at the moment of the
        // click.
        dialogBuilder.setNegativeButton(text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                invokeListener(dialog, listener);
            }
        });
        return this;
    }

    private void invokeListener(DialogInterface dialog, ColorSelectionListener listener) {
        listener.onColorSelected(dialog, colorPicker.getSelectedColor(), colorPicker.getAllColors());
    }

    /**
     * Set the title of the dialog
     *
     * @param title - the title
     */
    public ColorDialogBuilder setTitle(String title) {
        dialogBuilder.setTitle(title);
        return this;
    }

    /**
     * RendererFactory maps the enum to a ColorRenderer, which is set on the picker immediately.
     */
    public ColorDialogBuilder setRenderer(ColorPickerView.Renderer r) {
        ColorRenderer renderer = RendererFactory.create(r);
        colorPicker.setRenderer(renderer);
        return this;
    }
}
