/*
 * A task that completes exactly once: the first setter to mark it complete stores a result or an
 * exception under the lock. The listener queue is flushed after the lock is released. Listeners
 * added after completion trigger a flush at once, so registering before or after completion both
 * reach the queue. setResult and setException fail through checkState on a second completion,
 * while the try variants return false.
 */
package tasks;

import java.util.concurrent.Executor;

import common.Checks;

final class TaskImpl<ResultT> extends Task2<ResultT> {

  private final Object lock = new Object();
  private final ListenerQueue<ResultT> listeners = new ListenerQueue<>();

  // All members below are guarded by lock
  private boolean complete;
  private ResultT result;
  private Exception exception;

  private final void checkComplete() {
    Checks.checkState(complete, "Task is not yet complete");
  }

  private final void checkNotComplete() {
    Checks.checkState(!complete, "Task is already complete");
  }

  /**
   * The complete flag is read under the lock, but the flush runs after the lock is released.
   */
  private final void notifyListenersIfComplete() {
    synchronized (lock) {
      if (!complete) {
        return;
      }
    }

    listeners.flush(this);
  }

  @Override
  public final Task2<ResultT> addOnCompleteListener(
      OnCompleteListener2<ResultT> listener
  ) {
    // Completion listeners always use the main-thread executor, while success and failure
    // listeners use the executor the caller passes.
    Executor executor = Executors2.mainThread;
    listeners.add(new CompleteRegistration<>(executor, listener));
    notifyListenersIfComplete();

    return this;
  }

  @Override
  public final Task2<ResultT> addOnFailureListener(
      Executor executor,
      OnFailureListener listener
  ) {
    listeners.add(new FailureRegistration<>(executor, listener));
    notifyListenersIfComplete();

    return this;
  }

  @Override
  public final Task2<ResultT> addOnSuccessListener(
      Executor executor,
      OnSuccessListener<? super ResultT> listener
  ) {
    listeners.add(new SuccessRegistration<>(executor, listener));
    notifyListenersIfComplete();

    return this;
  }

  @Override
  public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public final ResultT getResult() {
    synchronized (lock) {
      // A pending task fails checkState, and a failed task throws TaskRuntimeException wrapping
      // the stored exception.
      checkComplete();

      if (exception != null) {
        throw new TaskRuntimeException(exception);
      }

      return result;
    }
  }

  @Override
  public final boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override
  public final boolean isSuccessful() {
    synchronized (lock) {
      // Success means complete with no exception, so setException(null) leaves a task that reports
      // success.
      return complete && exception == null;
    }
  }

  public final void setResult(ResultT result) {
    synchronized (lock) {
      checkNotComplete();

      complete = true;
      this.result = result;
    }

    // The flush runs after the lock is released, so the state is already visible to the listeners
    // it dispatches.
    listeners.flush(this);
  }

  /**
   * Unlike setResult, losing a race here returns false and skips the flush, leaving listeners to
   * the winning call.
   */
  public final boolean trySetResult(ResultT result) {
    synchronized (lock) {
      if (complete) {
        return false;
      }

      complete = true;
      this.result = result;
    }

    listeners.flush(this);

    return true;
  }

  public final void setException(Exception exception) {
    synchronized (lock) {
      checkNotComplete();

      complete = true;
      this.exception = exception;
    }

    listeners.flush(this);
  }

  public final boolean trySetException(Exception exception) {
    synchronized (lock) {
      if (complete) {
        return false;
      }

      complete = true;
      this.exception = exception;
    }

    listeners.flush(this);

    return true;
  }
}
