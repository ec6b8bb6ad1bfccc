/*
 * Wraps a branch's full ref name in the LogTarget whose history a log shows.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Log targets of branches.
 */
public final class BranchLogTargets {
  private BranchLogTargets() {
  }

  @NotNull
  public static LogTarget forBranch(@NotNull RefName branch) {
    return new LogTarget(branch);
  }
}
