package tasks;

/**
 * Producer-side handle: complete the task through this object and hand getTask() to consumers.
 */
public final class TaskCompletionSource<ResultT> {

    private final TaskImpl<ResultT> task = new TaskImpl<>();

    public TaskCompletionSource() {

    }

    /**
     * Completes the Task with the specified result.
     *
     * @param result the result to set
     **/
    public final void setResult(ResultT result) {
        // Fails the task's state check if the task is already complete. Use trySetResult to ignore
        // a second completion.
        task.setResult(result);
    }

    /**
     * Completes the Task with the specified exception.
     *
     * @param exception the exception to set
     **/
    public final void setException(Exception exception) {
        task.setException(exception);
    }

    /**
     * Returns the underlying Task
     *
     * @return The {@link Task2} associated with this {@code TaskCompletionSource}.
     */
    public final Task2<ResultT> getTask() {
        return task;
    }

    /**
     * Completes the Task with the specified exception unless it is
     * already complete.
     *
     * @param exception the exception to set
     */

    public final void trySetException(Exception exception) {
        // The task's boolean result is dropped, so the caller cannot tell whether this call
        // completed the task.
        task.trySetException(exception);
    }

    /**
     * Completes the Task with the specified result unless it is
     * already complete.
     *
     * @param result the result to set
     **/
    public final void trySetResult(ResultT result) {
        task.trySetResult(result);
    }

}
