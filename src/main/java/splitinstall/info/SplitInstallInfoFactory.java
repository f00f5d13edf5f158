/*
 * Provider that builds a new SplitInstallInfo on each get() from the Context supplied by the
 * wrapped Provider, so no instance is cached or shared.
 */
package splitinstall.info;

import android.content.Context;

import splitcore.Provider;

public final class SplitInstallInfoFactory implements Provider {

  private final Provider<Context> provider;

  public SplitInstallInfoFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  public static SplitInstallInfoFactory create(Provider<Context> provider) {
    return new SplitInstallInfoFactory(provider);
  }

  @Override
  public final Object get() {
    final Context context = provider.get();
    final SplitInstallInfo instance = new SplitInstallInfo(context);
    return instance;
  }
}
