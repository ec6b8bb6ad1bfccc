package norterex;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the log of a file from a commit: one line per commit that touched it, newest first.
 */
public class FileLogLauncher {
  /**
   * A null file logs every commit.
   */
  public void launch(@NotNull RepositoryCommit commit, @Nullable RepoPath file, @NotNull LaunchOptions options, @NotNull ResultSink sink) {
    sink.report("Log", () -> log(commit.root(), commit.commit().name(), file));
  }

  static String log(RepoRoot root, String revision, @Nullable RepoPath file) throws IOException, GitAPIException {
    Git git = root.git();
    LogCommand log = git.log().add(Checks.notNull(git.getRepository().resolve(revision + "^{commit}")));
    if (file != null) {
      log.addPath(file.path());
    }
    StringBuilder text = new StringBuilder();
    for (RevCommit commit : log.call()) {
      text.append(commit.abbreviate(7).name()).append(' ').append(commit.getShortMessage()).append('\n');
    }
    return text.toString();
  }
}
