/*
 * Singleton ComponentFactory that builds a ThrottleImpl from the container's Context; the private
 * constructor keeps INSTANCE the only instance.
 */
package app.throttle;

import android.content.Context;

import components.ComponentContainer;
import components.ComponentFactory;

final class ThrottleFactory implements ComponentFactory {
  private static final ThrottleFactory INSTANCE = new ThrottleFactory();

  private ThrottleFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new ThrottleImpl(container.get(Context.class));
  }
}
