/*
 * Wraps a fair ReentrantLock. acquire blocks by retrying a one-second timed tryLock until it
 * succeeds and ignores interrupts. release must be called from the thread that acquired the lock.
 */
package app.loader;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FairLock {
	private ReentrantLock lock = new ReentrantLock(true);

	public void acquire() {
		boolean done = false;
		while (!done) {
			try {
				boolean result = this.lock.tryLock(1000, TimeUnit.MILLISECONDS);
				if (result) {
					done = true;
				}
			} catch (InterruptedException e) {
				// retry
			}
		}
	}

	public void release() {
		lock.unlock();
	}

	public boolean tryAcquire() {
		return this.lock.tryLock();
	}
}
