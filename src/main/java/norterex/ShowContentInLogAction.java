/*
 * A ref action that opens the log for exactly one selected branch or tag, starting from the
 * current commit. When the context holds a tag, its label switches to a fixed text. Otherwise it
 * restores the last title given to setLabel.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ShowContentInLogAction extends RefAction<RefSelection> {
  private final LogLauncher launcher;
  private String contextTitle;

  public ShowContentInLogAction(
    @NotNull LogLauncher launcher,
    @NotNull RefSelection selection,
    @NotNull ViewSettings settings,
    @NotNull ViewOptions options
  ) {
    super(selection, settings, options);
    this.launcher = launcher;
    update();
  }

  @Override
  public void setLabel(String title) {
    // The caller's title is stored so contextChanged can restore it after a tag context replaced
    // the label.
    this.contextTitle = title;
    super.setLabel(title);
  }

  @Override
  public void contextChanged() {
    super.contextChanged();
    if (hasContext() && getContext().getRefs().getTag() != null) {
      super.setLabel("Show Content in Log");
    } else {
      super.setLabel(contextTitle);
    }
  }

  @Override
  protected boolean isApplicable(@NotNull RefSelection data) {
    RefSet refs = data.getRefs();
    int count = 0;
    if (refs.getLocalBranch() != null) count += 1;
    if (refs.getRemoteBranch() != null) count += 1;
    if (refs.getTag() != null) count += 1;
    // Exactly one of local branch, remote branch and tag must be present; for example, a local and
    // a remote branch together give count 2, so the action does not apply.
    return count == 1;
  }

  @Override
  protected boolean isEnabled(@NotNull RefSelection data) {
    // Enabled only when hasOnly accepts the refs against local and remote branches, tags and
    // stashes.
    return data.getRefs().hasOnly(RefKind.branchLocal, RefKind.branchRemote, RefKind.tag, RefKind.stash);
  }

  @Override
  protected void performAction(@NotNull RefSelection data) {
    RefSet refs = data.getRefs();
    BranchNode localBranch = refs.getLocalBranch();
    BranchNode remoteBranch = refs.getRemoteBranch();
    TagNode tag = refs.getTag();
    LogTarget ref;
    // A local branch takes precedence over a remote branch, which takes precedence over a tag.
    if (localBranch != null) {
      ref = BranchLogTargets.forBranch(localBranch.getRefName());
    } else if (remoteBranch != null) {
      ref = BranchLogTargets.forBranch(remoteBranch.getRefName());
    } else if (tag != null) {
      ref = TagLogTargets.forTag(tag.getTagName());
    } else {
      return;
    }

    LogRequest params = data.createLogRequest(null, ref);

    // environment is not declared here, so it comes from the superclass and supplies the launch
    // options and result sink.
    launcher.launch(new RepositoryCommit(refs.getRoot(), CommitId.CURRENT), params, environment.getLaunchOptions(), environment.getResultSink());
  }

}
