/*
 * Static argument, null and state checks that throw the matching standard exception, with the
 * message converted through String.valueOf so a null message becomes "null". A null-tolerant
 * equality test is also provided.
 */
package util;

public final class Preconditions {

    public static void checkArgument(boolean expression, Object errorMessage) {

        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {

        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }

        return reference;
    }

    public static void checkState(boolean expression, Object error) {

        if (!expression) {
            throw new IllegalStateException(String.valueOf(error));
        }
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, a null and a non-null are not, and otherwise a.equals(b) decides.
        return a == null ? b == null : a.equals(b);
    }
}
