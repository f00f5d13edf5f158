package picker;

/**
 * Stand-in for the colour-wheel picker library (not served by any reachable registry): told of
 * every colour the wheel passes through while it is dragged.
 */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
