package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Files of one commit.
 */
public record FileList(@NotNull CommitId commit, @NotNull List<RepoPath> paths) {
}
