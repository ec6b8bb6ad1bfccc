/*
 * Reads the log panel's tree selection anew on each call, keeping only the rows that carry a ref
 * and pairing them with the repository of the panel's current content.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ref rows selected in a log panel's tree, read when asked for.
 */
public final class RefSelection {
  private final TreePanel panel;

  public RefSelection(@NotNull TreePanel panel) {
    this.panel = panel;
  }

  @NotNull
  public RefSet getRefs() {
    List<RefItem> refs = new ArrayList<>();
    for (TreeItem row : panel.getSelectedRows()) {
      // Rows whose data isn't a ref are skipped, such as the files placeholder whose data is null.
      if (row.getData() instanceof RefItem ref) {
        refs.add(ref);
      }
    }
    // With no content loaded, the set gets a null root.
    PanelContent content = panel.getContent();
    return new RefSet(content == null ? null : content.getRepository(), refs);
  }

  @NotNull
  public LogRequest createLogRequest(@Nullable RepoPath path, @NotNull LogTarget target) {
    return new LogRequest(path, target);
  }
}
