package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows selected in a log panel's tree, read when asked for.
 */
public final class LogSelection {
  private final TreePanel panel;

  public LogSelection(@NotNull TreePanel panel) {
    this.panel = panel;
  }

  /**
   * The repository of the panel's content, or null when it shows none.
   */
  @Nullable
  public RepoRoot findRoot(boolean forFiles) {
    PanelContent content = panel.getContent();
    return content == null ? null : content.getRepository();
  }

  @NotNull
  public RepoRoot getRoot(boolean forFiles) {
    return Checks.notNull(findRoot(forFiles));
  }

  @NotNull
  public LogMode getMode() {
    return Checks.notNull(panel.getContent()).getMode();
  }

  /**
   * True when the selection is the "Local Changes" row or stands under it.
   */
  public boolean isLocalSelection() {
    CommitItem commit = getCommit();
    return commit != null && commit.getKind() == RevisionKind.LOCAL;
  }

  public boolean hasFiles(boolean selectedOnly) {
    FileList files = getFiles(selectedOnly);
    return files != null && !files.paths().isEmpty();
  }

  /**
   * The files of the selected revision: with selectedOnly the selected file rows, or all of the
   * revision's files when no file row is selected; null unless the rows belong to one revision.
   */
  @Nullable
  public FileList getFiles(boolean selectedOnly) {
    CommitItem commit = getCommit();
    if (commit == null) {
      return null;
    }
    List<FileSelection> selected = getSelectedFiles();
    List<RepoPath> paths = new ArrayList<>();
    for (FileSelection file : selectedOnly && !selected.isEmpty() ? selected : commit.getFiles()) {
      paths.add(file.getPath());
    }
    return new FileList(commit.getId(), paths);
  }

  /**
   * The selected revision, with the selected file; null unless the rows belong to one revision.
   */
  @Nullable
  public RevisionEntry getRevision() {
    CommitItem commit = getCommit();
    return commit == null ? null : new RevisionEntry(commit.getId(), getSelectedFile().getPath(), commit.getKind());
  }

  /**
   * The one selected file row, or none.
   */
  @NotNull
  public FileSelection getSelectedFile() {
    List<FileSelection> files = getSelectedFiles();
    return files.size() == 1 ? files.getFirst() : FileSelection.NONE;
  }

  /**
   * The file of the row clicked last while that row stays selected, else the selected file.
   */
  @NotNull
  public FileSelection getFocusedFile() {
    TreeItem focused = panel.focused;
    if (focused != null && !focused.isDisposed() && Arrays.asList(getRows()).contains(focused)) {
      return focused.getData() instanceof FileSelection file ? file : FileSelection.NONE;
    }
    return getSelectedFile();
  }

  private List<FileSelection> getSelectedFiles() {
    List<FileSelection> files = new ArrayList<>();
    for (TreeItem row : getRows()) {
      if (row.getData() instanceof FileSelection file) {
        files.add(file);
      }
    }
    return files;
  }

  /**
   * The commit row that every selected row is or stands under, or null for none or several.
   */
  @Nullable
  private CommitItem getCommit() {
    CommitItem commit = null;
    for (TreeItem row : getRows()) {
      while (row.getParentItem() != null) {
        row = row.getParentItem();
      }
      if (!(row.getData() instanceof CommitItem item) || (commit != null && commit != item)) {
        return null;
      }
      commit = item;
    }
    return commit;
  }

  private TreeItem[] getRows() {
    return panel.getSelectedRows();
  }
}
