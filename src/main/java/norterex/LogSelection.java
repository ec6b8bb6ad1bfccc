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
    return panel.tree == null ? new TreeItem[0] : panel.tree.getSelection();
  }
}
