/*
 * Keeps the latest panel content for each repository in a plain HashMap, so lookups rely on
 * Repository's equals and hashCode.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel content cached per repository.
 */
public final class ContentRegistry {
  private final Map<Repository, PanelContent> contents = new HashMap<>();

  @Nullable
  public PanelContent get(@NotNull Repository repository) {
    return contents.get(repository);
  }

  /**
   * Null content forgets the repository's content.
   */
  public void put(@NotNull Repository repository, @Nullable PanelContent content) {
    // Removing instead of storing null keeps a null from get meaning no cached content.
    if (content == null) {
      contents.remove(repository);
    } else {
      contents.put(repository, content);
    }
  }
}
