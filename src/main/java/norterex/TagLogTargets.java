/*
 * Makes the log target that follows one tag, straight from its ref name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Log targets of tags.
 */
public final class TagLogTargets {
  private TagLogTargets() {
  }

  @NotNull
  public static LogTarget forTag(@NotNull RefName tag) {
    return new LogTarget(tag);
  }
}
