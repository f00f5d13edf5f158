/*
 * Callback with a single method taking no arguments and returning nothing.
 */
package billing;

public interface TaskCallback {
    void execute();
}
