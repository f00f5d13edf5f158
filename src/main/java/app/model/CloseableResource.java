package app.model;

import java.io.Closeable;

/**
 * interface for object that need closing when finished
 */
public interface CloseableResource extends Closeable {
    /**
     * Redeclared without a throws clause, so callers can close without catching IOException.
     */
    @Override
    public abstract void close();
}
