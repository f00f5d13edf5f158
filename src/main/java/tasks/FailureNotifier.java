/*
 * Runnable that passes a task's exception to a registration's failure listener. It holds the
 * registration's lock during the call and skips the call when the listener is null.
 */
package tasks;

final class FailureNotifier implements Runnable {
  final FailureRegistration registration;
  final Task2 task;

  FailureNotifier(FailureRegistration registration, Task2 task) {
    this.registration = registration;
    this.task = task;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void run() {
    synchronized (registration.lock) {
      if (registration.listener != null) {
        registration.listener.onFailure(task.getException());
      }
    }
  }
}
