/*
 * Unwraps a nullable value, turning a null into an IllegalStateException so callers always get a
 * non-null result.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Argument checks.
 */
public final class Checks {
  private Checks() {
  }

  @NotNull
  public static <T> T notNull(@Nullable T value) {
    if (value == null) {
      throw new IllegalStateException("Value is null");
    }
    return value;
  }
}
