package norterex;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The repository a panel shows.
 */
public final class Repository extends RepoRoot {
  public Repository(@NotNull File dir) {
    super(dir);
  }
}
