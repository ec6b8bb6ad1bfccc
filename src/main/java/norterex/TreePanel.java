package norterex;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel that shows its content as an SWT tree: a row per commit, under it the refs that point at
 * it and, once expanded, its files.
 */
public abstract class TreePanel {
  @Nullable
  Tree tree;
  /**
   * The row clicked last.
   */
  @Nullable
  TreeItem focused;
  @Nullable
  private PanelContent content;
  @Nullable
  private List dragged;

  protected TreePanel(
    @NotNull LinkHandler linkHandler,
    @NotNull StateSource stateSource,
    @Nullable FilterTarget filterTarget,
    @NotNull ResourceSource resourceSource
  ) {
  }

  public abstract boolean acceptsContent(@Nullable PanelContent newContent);

  public void setContent(@Nullable PanelContent newContent) {
    if (acceptsContent(newContent)) {
      content = newContent;
      refresh();
    }
  }

  @Nullable
  public PanelContent getContent() {
    return content;
  }

  /**
   * The rows selected in the tree; none before the tree exists.
   */
  @NotNull
  TreeItem[] getSelectedRows() {
    return tree == null ? new TreeItem[0] : tree.getSelection();
  }

  /**
   * Creates the panel's tree in the parent the first time; later calls keep that tree.
   */
  void createTree(@NotNull Composite parent) {
    if (tree == null) {
      tree = new Tree(parent, SWT.MULTI | SWT.BORDER);
      tree.addListener(SWT.Expand, event -> showFiles((TreeItem) event.item));
      tree.addListener(SWT.Selection, event -> focused = (TreeItem) event.item);
      parent.layout();
    }
  }

  /**
   * Redraws the rows of the current content.
   */
  public void refresh() {
    if (tree == null || tree.isDisposed()) {
      return;
    }
    tree.removeAll();
    if (content == null) {
      return;
    }
    for (CommitItem row : content.getRows()) {
      TreeItem item = addRow(null, row);
      for (RefItem ref : row.getRefs()) {
        addRow(item, ref);
      }
      // Stands for the files until the row is expanded.
      new TreeItem(item, SWT.NONE);
    }
  }

  private TreeItem addRow(@Nullable TreeItem parent, Object data) {
    TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
    item.setText(data.toString());
    item.setData(data);
    return item;
  }

  private void showFiles(TreeItem item) {
    TreeItem last = item.getItemCount() == 0 ? null : item.getItem(item.getItemCount() - 1);
    if (item.getData() instanceof CommitItem commit && last != null && last.getData() == null) {
      last.dispose();
      for (FileSelection file : commit.getFiles()) {
        addRow(item, file);
      }
    }
  }

  /**
   * A drag carries what the provider returns for the dragged row's item; none when it returns null.
   */
  public void setDragSourceProvider(@NotNull DragSourceProvider provider) {
    DragSource source = new DragSource(tree, DND.DROP_MOVE);
    source.setTransfer(TextTransfer.getInstance());
    source.addDragListener(new DragSourceAdapter() {
      @Override
      public void dragStart(DragSourceEvent event) {
        TreeItem[] rows = getSelectedRows();
        dragged = rows.length == 0 ? null : provider.getDragItems(rows[0].getData());
        event.doit = dragged != null;
      }

      @Override
      public void dragSetData(DragSourceEvent event) {
        event.data = String.valueOf(dragged);
      }
    });
  }

  /**
   * Drops go to the listener with the list holding the item of the row under the pointer.
   */
  public void setDropListener(@NotNull DropListener listener) {
    DropTarget target = new DropTarget(tree, DND.DROP_MOVE);
    target.setTransfer(TextTransfer.getInstance());
    target.addDropListener(new DropTargetAdapter() {
      @Override
      public void dragOver(DropTargetEvent event) {
        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
        boolean allowed = dragged != null
          && listener.canDrop((DragItem) dragged.getFirst(), targetOf(event), false, event);
        event.detail = allowed ? DND.DROP_MOVE : DND.DROP_NONE;
      }

      @Override
      public void drop(DropTargetEvent event) {
        if (dragged != null) {
          listener.drop((DragItem) dragged.getFirst(), targetOf(event), tree.toControl(event.x, event.y), false, event);
        }
      }
    });
  }

  private static List<Object> targetOf(DropTargetEvent event) {
    return event.item == null ? Collections.emptyList() : Collections.singletonList(event.item.getData());
  }
}
