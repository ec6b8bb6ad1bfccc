package norterex;

import java.nio.file.Path;

/**
 * Comparison file log task; the owner argument is not passed on, and all others go to the base
 * unchanged.
 */
class FileLogCompareTask extends AbstractFileLogTask {
  FileLogCompareTask(
    FileLogOwner comparator,
    CommitId base,
    String target,
    boolean streaming,
    int depth,
    LogSettings instruction,
    LogOutput transcript,
    Path path,
    ProgressMonitor job
  ) {
    super(base, target, streaming, depth, instruction, transcript, path, job);
  }
}
