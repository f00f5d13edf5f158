/*
 * Instantiates a provider class through its public no-argument constructor after checking that it
 * is a subtype of the requested type.
 */
package util;

import java.util.ServiceConfigurationError;

public final class ProviderFactory {

    public static <T> T newProviderInstance(Class<?> providerClass, Class<T> providerClassT) {
        try {
            return providerClass
                    .asSubclass(providerClassT)
                    .getConstructor()
                    .newInstance();
        } catch (Exception e) {
            // Any failure, including a class that is not a subtype or has no public no-argument
            // constructor, is rethrown as ServiceConfigurationError with the cause kept.
            throw new ServiceConfigurationError("Provider " + providerClass.getName() + " could not be instantiated.", e);
        }
    }

}
