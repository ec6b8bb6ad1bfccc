package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A row item that stands for a ref.
 */
public interface RefItem {
  @NotNull
  RefName getRefName();
}
