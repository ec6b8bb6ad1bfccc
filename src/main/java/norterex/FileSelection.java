package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A file of a revision, or none; a submodule entry is delegated to the submodule's own repository.
 */
public final class FileSelection {
  public static final FileSelection NONE = new FileSelection(null, null, false);

  @Nullable
  private final RepoRoot root;
  @Nullable
  private final RepoPath path;
  private final boolean delegated;

  public FileSelection(@Nullable RepoRoot root, @Nullable RepoPath path, boolean delegated) {
    this.root = root;
    this.path = path;
    this.delegated = delegated;
  }

  @Nullable
  public RepoRoot getRoot() {
    return root;
  }

  @Nullable
  public RepoPath getPath() {
    return path;
  }

  public boolean isDelegated() {
    return delegated;
  }

  @Override
  public String toString() {
    return path == null ? "" : path.path();
  }
}
