/*
 * Constructs an AbstractFileLogTask from a commit, branch name, depth, settings, log output, file
 * path and progress monitor.
 */
package norterex;

import java.nio.file.Path;

class FileLogTask extends AbstractFileLogTask {
  FileLogTask(
    FileLogOwner owner,
    CommitId commit,
    String branch,
    boolean autocomplete,
    int depth,
    LogSettings settings,
    LogOutput log,
    Path file,
    ProgressMonitor monitor) {
    super(commit, branch, autocomplete, depth, settings, log, file, monitor);
  }
}
