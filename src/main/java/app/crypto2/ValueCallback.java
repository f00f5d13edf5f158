/*
 * Callback that receives a single result value of type V through onResult.
 */
package app.crypto2;

public abstract class ValueCallback<V> {
    public abstract void onResult(V value);
}
