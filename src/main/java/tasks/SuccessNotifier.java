/*
 * Runnable that passes a task's result to a registration's success listener, reading
 * task.getResult() inside run. It holds the registration's lock and skips the call when the
 * listener is null.
 */
package tasks;

final class SuccessNotifier implements Runnable {
  final SuccessRegistration registration;
  final Task2 task;

  SuccessNotifier(SuccessRegistration registration, Task2 task) {
    this.registration = registration;
    this.task = task;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void run() {
    synchronized (registration.lock) {
      if (registration.listener != null) {
        registration.listener.onSuccess(task.getResult());
      }
    }
  }
}
