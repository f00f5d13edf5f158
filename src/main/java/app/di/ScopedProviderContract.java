/*
 * A Provider subtype that declares no members of its own.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProviderContract<T> extends Provider<T> {

}
