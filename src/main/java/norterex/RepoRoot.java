package norterex;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One Git work tree, opened with JGit when first read.
 */
public class RepoRoot {
  private final File dir;
  @Nullable
  private org.eclipse.jgit.lib.Repository repository;

  public RepoRoot(@NotNull File dir) {
    this.dir = dir;
  }

  @NotNull
  public File getDir() {
    return dir;
  }

  /**
   * The repository stays open as long as this root; the returned Git needs no closing.
   */
  @NotNull
  public synchronized Git git() throws IOException {
    if (repository == null) {
      repository = new FileRepositoryBuilder().setWorkTree(dir).setMustExist(true).build();
    }
    return Git.wrap(repository);
  }

  /**
   * The checked-out branch, or null when HEAD is detached.
   */
  @Nullable
  public RefName getCurrentRef() {
    try {
      String head = git().getRepository().getFullBranch();
      return head != null && head.startsWith(Constants.R_HEADS) ? new RefName(head) : null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
