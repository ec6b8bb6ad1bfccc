package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A log to show: the history of a target, of one file when a path is given.
 */
public record LogRequest(@Nullable RepoPath path, @NotNull LogTarget target) {
}
