package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the files of revisions.
 */
public final class RevisionFiles {
  private RevisionFiles() {
  }

  /**
   * The revision's commit and its file, which is null when no file is selected.
   */
  @NotNull
  public static ImmutablePair<CommitId, RepoPath> getCommitAndPath(@NotNull RevisionEntry revision) {
    return new ImmutablePair<>(revision.commit(), revision.file());
  }
}
