/*
 * A selection action that launches a file log for the selected revision's file, or hands delegated
 * file selections to DelegatedFileActions. Applicability and the action use the selected file,
 * while the enabled check uses the focused file. A non-delegated focused file falls back to the
 * superclass check.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SelectionActionRunner extends SelectionAction<LogSelection> {
  private final FileLogLauncher runner;
  private final ActionContext context;
  private final LaunchOptions options;
  private final ResultSink sink;

  public SelectionActionRunner(
    @NotNull LogSelection selection,
    @NotNull FileLogLauncher runner,
    @NotNull ActionContext context,
    @NotNull LaunchOptions options,
    @NotNull ResultSink sink
  ) {
    super(selection);
    this.runner = runner;
    this.context = context;
    this.options = options;
    this.sink = sink;
    update();
  }

  @Override
  protected boolean isApplicable(@NotNull LogSelection selection) {
    RevisionEntry revision = selection.getRevision();
    if (revision == null) {
      return false;
    }
    FileSelection fileId = selection.getSelectedFile();
    if (fileId.isDelegated()) {
      return DelegatedFileActions.canRun(fileId);
    } else {
      // A non-delegated file needs a non-null path from RevisionFiles and a REGULAR revision kind.
      return RevisionFiles.getCommitAndPath(revision).second != null && revision.getKind() == RevisionKind.REGULAR;
    }
  }

  @Override
  protected boolean isEnabled(@NotNull LogSelection selection) {
    FileSelection fileId = selection.getFocusedFile();
    if (fileId.isDelegated()) {
      return DelegatedFileActions.isEnabled(fileId);
    }
    return super.isEnabled(selection);
  }

  @Override
  protected void performAction(@NotNull LogSelection selection) {
    FileSelection fileId = selection.getSelectedFile();
    if (fileId.isDelegated()) {
      DelegatedFileActions.run(fileId, runner, this.context);
      return;
    }

    RevisionEntry revision = selection.getRevision();
    // A null revision launches nothing.
    if (revision == null) {
      return;
    }
    ImmutablePair<CommitId, RepoPath> commitAndPath = RevisionFiles.getCommitAndPath(revision);

    // The commit and path come from RevisionFiles for this revision, while the root comes from the
    // selection.
    runner.launch(new RepositoryCommit(selection.getRoot(false), commitAndPath.first), commitAndPath.second, options, sink);
  }

}
