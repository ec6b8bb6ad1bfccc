package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit of one repository.
 */
public record RepositoryCommit(@NotNull RepoRoot root, @NotNull CommitId commit) {
}
