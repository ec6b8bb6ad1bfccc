package norterex;

import java.io.File;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * Actions on a delegated file, a submodule, that run in the submodule's own repository.
 */
public final class DelegatedFileActions {
  private DelegatedFileActions() {
  }

  public static boolean canRun(@NotNull FileSelection file) {
    return folder(file).isDirectory();
  }

  /**
   * True when the submodule is checked out.
   */
  public static boolean isEnabled(@NotNull FileSelection file) {
    return new File(folder(file), Constants.DOT_GIT).exists();
  }

  /**
   * Logs every commit from the submodule's HEAD.
   */
  public static void run(@NotNull FileSelection file, @NotNull FileLogLauncher launcher, @NotNull ActionContext context) {
    RepositoryCommit head = new RepositoryCommit(new RepoRoot(folder(file)), CommitId.CURRENT);
    launcher.launch(head, null, context.getLaunchOptions(), context.getResultSink());
  }

  private static File folder(FileSelection file) {
    return new File(Checks.notNull(file.getRoot()).getDir(), Checks.notNull(file.getPath()).path());
  }
}
