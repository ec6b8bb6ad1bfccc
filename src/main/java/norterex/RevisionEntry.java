package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selected revision: its commit, the selected file if any, and whether it is a commit or the
 * local changes.
 */
public record RevisionEntry(@NotNull CommitId commit, @Nullable RepoPath file, @NotNull RevisionKind kind) {
  @NotNull
  public RevisionKind getKind() {
    return kind;
  }
}
