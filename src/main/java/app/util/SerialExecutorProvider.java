/*
 * Each get returns a new single-thread executor whose threads come from SerialThreadFactory, so
 * tasks given to one executor run one at a time in submission order.
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.Checks;
import support.Provider;

public final class SerialExecutorProvider implements Provider {
	@Override
	public final Object get() {
		return createExecutor();
	}

	public static Executor createExecutor() {
		ExecutorService service = Executors.newSingleThreadExecutor(SerialThreadFactory.INSTANCE);
		Checks.checkNotNull(service);
		return service;
	}
}
