/*
 * Helpers that create already-completed tasks and block a thread until a task finishes. await
 * returns at once for a complete task. Otherwise it registers a BlockingWaiter as both success and
 * failure listener on the background executor, waits, and then reads the outcome. Failures come
 * back as ExecutionException.
 */
package tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import common.Checks;

public final class Tasks2 {
  public static <ResultT> Task2<ResultT> forResult(ResultT result) {
    TaskImpl<ResultT> task = new TaskImpl<>();
    // The task has no listeners yet, so this flush has nothing to deliver; later listeners are
    // flushed when they are added.
    task.setResult(result);
    return task;
  }

  public static <ResultT> Task2<ResultT> forException(Exception exception) {
    TaskImpl<ResultT> task = new TaskImpl<>();
    task.setException(exception);
    return task;
  }

  /**
   * Waits for the task to complete, and then returns the result.
   */
  public static <ResultT> ResultT await(Task2<ResultT> task) throws ExecutionException, InterruptedException {
    Checks.checkNotNull(task, "Task must not be null");

    // A complete task skips listener registration and blocking.
    if (task.isComplete()) {
      return getResult(task);
    } else {
      BlockingWaiter waiter = new BlockingWaiter();
      attachBlockingListener(task, waiter);
      waiter.await();
      return getResult(task);
    }
  }

  /**
   * A failed task's stored exception becomes the cause of an ExecutionException.
   */
  private static <ResultT> ResultT getResult(Task2<ResultT> task) throws ExecutionException {
    if (task.isSuccessful()) {
      return task.getResult();
    } else {
      throw new ExecutionException(task.getException());
    }
  }

  private static void attachBlockingListener(Task2<?> task, BlockingWaiter waiter) {
    // Both listeners use the background executor, so the waiter is signalled from that executor.
    Executor executor = Executors2.background;
    task.addOnSuccessListener(executor, waiter);
    task.addOnFailureListener(executor, waiter);
  }
}
