/*
 * Each get returns a fresh single-thread executor whose threads come from SerialThreadFactoryAlt,
 * so its tasks run one at a time in submission order.
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.Checks;
import support.Provider;

public final class SerialExecutorProviderAlt implements Provider {
	@Override
	public final Object get() {
		return createExecutor();
	}
	public static Executor createExecutor() {
		ExecutorService service = Executors.newSingleThreadExecutor(SerialThreadFactoryAlt.INSTANCE);
		Checks.checkNotNull(service);
		return service;
	}
}
