/*
 * Holds an Android Context and the package name read from it once at construction.
 */
package splitinstall.info;

import android.content.Context;

import splitcore.Environment2;

public final class SplitInstallInfo {

  private static final Environment2 LOGGER = new Environment2("SplitInstallInfoProvider");

  private final Context context;
  private final String packageName;

  public SplitInstallInfo(Context context) {
    this.context = context;
    packageName = context.getPackageName();
  }

}
