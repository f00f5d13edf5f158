/*
 * Guards local sync with one process-wide ReentrantLock: acquire() fails at once instead of
 * waiting, and release() unlocks only from the holding thread. The lock is static, so every
 * instance shares it.
 */
package welvevan;

import fi.albedor.simplejournal.online.drive.worker.DriveSyncWorker;

import java.util.concurrent.locks.ReentrantLock;

import app.drive.SyncLogger;
import logging.AppLogger;

public class LocalLockManager {

    private static ReentrantLock lock = new ReentrantLock();

    private AppLogger tagLogger = new AppLogger("LocalSyncLock");

    private SyncLogger logger;

    public LocalLockManager(SyncLogger logger) {
        this.logger = logger;
    }

    public void acquire() throws Exception {
        // tryLock() never blocks; it succeeds again for the thread already holding the lock,
        // adding one to the hold count, so each acquire() needs its own release().
        if (!lock.tryLock()) {
            tagLogger.log("concurrentCount " + DriveSyncWorker.activeCount, true);
            throw new Exception("Could not acquire local lock. Please try again in a few minutes.");
        }
        logger.debug("Local lock acquired");
    }

    public void release() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            logger.debug("Local lock released");
        } else {
            logger.debug("Cannot release local lock. Not held by us.");
        }
    }

}
