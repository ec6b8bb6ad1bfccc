package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The branch being dragged: its repository, ref, short name and the commit it points at.
 */
public record DropSource(@NotNull RepoRoot owner, @NotNull RefName refName, @NotNull String name, @NotNull CommitId target) {
}
