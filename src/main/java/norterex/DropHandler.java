/*
 * Turns a dragged branch node dropped onto log items into operations supplied by DropOperations.
 * canDrop and drop both look up the repository root and then build the item list from scratch, so
 * drop does not reuse what canDrop computed. Only BranchNode sources produce items. A single
 * commit in the target yields commit operations, and ref targets yield ref operations only when
 * the dragged ref equals the root's current ref.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.Nullable;

final class DropHandler implements DropListener {
  private final DropOperations targetHandler;
  private final LogSelection selection;
  private final ActionContext context;

  public DropHandler(DropOperations targetHandler, LogSelection selection, ActionContext context) {
    this.targetHandler = targetHandler;
    this.selection = selection;
    this.context = context;
  }

  @Override
  public boolean canDrop(DragItem sourceItem, Object targetItem, boolean after, DropTargetEvent event) {
    RepoRoot root = selection.findRoot(false);
    if (root == null) {
      return false;
    }
    // A drop is possible only when at least one operation was produced.
    List items = collectDropItems(sourceItem, targetItem, root);
    return items.size() > 0;
  }

  @Override
  public void drop(DragItem sourceItem, Object targetItem, Point point, boolean after, DropTargetEvent event) {
    RepoRoot root = selection.findRoot(false);
    if (root == null) {
      return;
    }
    List items = collectDropItems(sourceItem, targetItem, root);
    targetHandler.execute(items);
  }

  /**
   * Commit operations are added before ref operations, so execute receives them in that order.
   */
  private List collectDropItems(DragItem sourceItem, Object targetItem, RepoRoot root) {
    if (sourceItem instanceof BranchNode) {
      BranchNode src = (BranchNode) sourceItem;
      DropSource source = new DropSource(src.getOwner(), src.getRefName(), src.getName(), src.getTarget());

      CommitItem commit = extractSingleCommit(targetItem);
      List refs = collectRefs(targetItem);
      List result = new ArrayList();
      if (commit != null) {
        result.addAll(targetHandler.forCommits(Collections.singletonList(commit), source, root, context));
      }
      // Ref operations require the dragged branch's ref name to equal root.getCurrentRef().
      if (refs.size() > 0 && src.getRefName().equals(root.getCurrentRef())) {
        result.addAll(targetHandler.forRefs(refs, source, root, context));
      }
      return result;
    } else {
      return Collections.emptyList();
    }
  }

  private List collectRefs(Object targetItem) {
    List refs = new ArrayList();
    for (Object item : (List) targetItem) {
      // Wrapped items are unwrapped before the RefItem test, so wrapped and bare refs are both
      // collected.
      if (item instanceof ItemWrapper) {
        item = ((ItemWrapper) item).getItem();
      }
      if (item instanceof RefItem) {
        refs.add(item);
      }
    }
    return refs;
  }

  @Nullable private static CommitItem extractSingleCommit(Object targetItem) {
    if (targetItem instanceof List) {
      List commits = new ArrayList();
      for (Object item : (List) targetItem) {
        if (item instanceof CommitItem) {
          commits.add(item);
        }
      }
      // Zero or several commits give null; for example, a target list holding two CommitItems
      // produces no commit operation.
      if (commits.size() != 1) {
        return null;
      }
      return (CommitItem) commits.getFirst();
    } else {
      return null;
    }
  }

}
