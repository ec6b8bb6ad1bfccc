/*
 * A selection action that opens a diff for a log selection's files. It applies only when files are
 * selected. It is enabled for local selections only in working-tree mode, and always for other
 * selections.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DiffFileHandler extends SelectionAction<LogSelection> {
  private final ViewSettings settings;
  private final ViewOptions options;

  public DiffFileHandler(@NotNull LogSelection selection, @NotNull ViewSettings settings, @NotNull ViewOptions options) {
    super(selection);
    this.settings = settings;
    this.options = options;
    update();
  }

  @Override
  protected boolean isApplicable(@NotNull LogSelection selection) {
    // Files must be selected, and outside working-tree mode getFiles(false) must also be non-null.
    if (!selection.hasFiles(false)) {
      return false;
    }
    if (selection.getMode().isWorkingTree()) {
      return true;
    }
    return selection.getFiles(false) != null;
  }

  @Override
  protected boolean isEnabled(@NotNull LogSelection selection) {
    if (selection.isLocalSelection()) {
      return selection.getMode().isWorkingTree();
    } else {
      return true;
    }
  }

  @Override
  protected void performAction(@NotNull LogSelection selection) {
    RepoRoot root = selection.getRoot(false);

    FileList rightFiles;
    // Local selections pass no right-hand file list; otherwise getFiles(false) is checked non-null
    // before getFiles(true) supplies the right side.
    if (selection.isLocalSelection()) {
      rightFiles = null;
    } else {
      Checks.notNull(selection.getFiles(false));
      rightFiles = selection.getFiles(true);
    }
    DiffLauncher.showDiff(root, rightFiles, settings, options);
  }

}
