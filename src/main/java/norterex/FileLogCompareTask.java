/*
 * Constructs an AbstractFileLogTask from a base commit, target string, depth, settings, log
 * output, path and progress monitor.
 */
package norterex;

import java.nio.file.Path;

class FileLogCompareTask extends AbstractFileLogTask {
  FileLogCompareTask(
    FileLogOwner owner,
    CommitId base,
    String target,
    boolean streaming,
    int depth,
    LogSettings settings,
    LogOutput log,
    Path path,
    ProgressMonitor monitor
  ) {
    super(base, target, streaming, depth, settings, log, path, monitor);
  }
}
