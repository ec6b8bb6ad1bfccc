package norterex;

import org.eclipse.jgit.revwalk.RevSort;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a log panel loads its content.
 */
public final class ViewConfig {
  private final boolean enabled;
  private final LogMode mode;
  private final RevSort sorting;
  @Nullable
  private final LogTarget filter;
  private final boolean grouping;

  /**
   * @param filter   the only ref whose history is shown, or null for all branches, tags and HEAD
   * @param grouping true follows first parents only
   */
  public ViewConfig(boolean enabled, @NotNull LogMode mode, @NotNull RevSort sorting, @Nullable LogTarget filter, boolean grouping) {
    this.enabled = enabled;
    this.mode = mode;
    this.sorting = sorting;
    this.filter = filter;
    this.grouping = grouping;
  }

  public boolean isEnabled() {
    return enabled;
  }

  @NotNull
  public LogMode getMode() {
    return mode;
  }

  @NotNull
  public RevSort getSorting() {
    return sorting;
  }

  @Nullable
  public LogTarget getFilter() {
    return filter;
  }

  public boolean getGrouping() {
    return grouping;
  }
}
