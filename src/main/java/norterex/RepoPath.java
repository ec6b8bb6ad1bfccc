package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Path of a file relative to its repository's folder.
 */
public record RepoPath(@NotNull String path) {
}
