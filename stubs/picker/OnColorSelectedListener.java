package picker;

/**
 * Stand-in for the colour-wheel picker library (not served by any reachable registry): told of the
 * colour picked when a touch on the wheel ends.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
