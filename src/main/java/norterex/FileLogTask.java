package norterex;

import java.nio.file.Path;

/**
 * File log task whose owner argument is not passed to the base task.
 */
class FileLogTask extends AbstractFileLogTask {
  FileLogTask(
    FileLogOwner entry,
    CommitId commit,
    String branch,
    boolean autocomplete,
    int deep,
    LogSettings instructor,
    LogOutput log,
    Path file,
    ProgressMonitor monitor) {
    super(commit, branch, autocomplete, deep, instructor, log, file, monitor);
  }
}
