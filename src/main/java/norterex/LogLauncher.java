package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the log of a request's target: one line per commit, newest first.
 */
public final class LogLauncher {
  /**
   * The commit gives the repository; the log starts at the request's target.
   */
  public void launch(@NotNull RepositoryCommit commit, @NotNull LogRequest request, @NotNull LaunchOptions options, @NotNull ResultSink sink) {
    sink.report("Log", () -> FileLogLauncher.log(commit.root(), request.target().refName().name(), request.path()));
  }
}
