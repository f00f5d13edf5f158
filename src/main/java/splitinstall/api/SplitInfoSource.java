package splitinstall.api;

import com.google.android.gms.tasks.Task;

import splitmodel.SplitInfo;
import splitmodel.SplitState;

/**
 * Abstraction over where split info comes from.
 */
public interface SplitInfoSource {

  /**
   * The info arrives asynchronously through the returned Task.
   */
  Task<SplitInfo> fetchInfo();

  SplitState getState();

}
