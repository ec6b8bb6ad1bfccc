package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit, by its id or a revision such as HEAD.
 */
public record CommitId(@NotNull String name) {
  public static final CommitId CURRENT = new CommitId("HEAD");
}
