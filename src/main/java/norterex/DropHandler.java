package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.Nullable;

/**
 * Drop listener that turns a dragged branch onto commits or refs into operations for
 * DropOperations.
 */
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
    // Without a repository root for the selection no drop is allowed or performed.
    RepoRoot selectionItem = selection.findRoot(false);
    if (selectionItem == null) {
      return false;
    }
    List items = collectDropItems(sourceItem, targetItem, selectionItem);
    // A drop is possible only if at least one operation would result.
    return items.size() > 0;
  }

  @Override
  public void drop(DragItem sourceItem, Object targetItem, Point point, boolean after, DropTargetEvent event) {
    RepoRoot selectionItem = selection.findRoot(false);
    if (selectionItem == null) {
      return;
    }
    List items = collectDropItems(sourceItem, targetItem, selectionItem);
    // Items are recomputed rather than reused from canDrop, so they reflect the current state at
    // drop time.
    targetHandler.execute(items);
  }

  /**
   * Only BranchNode sources produce items; any other source gives an empty list.
   */
  private List collectDropItems(DragItem sourceItem, Object targetItem, RepoRoot defaultTarget) {
    if (sourceItem instanceof BranchNode) {
      BranchNode src = (BranchNode) sourceItem;
      DropSource source = new DropSource(src.getOwner(), src.getRefName(), src.getName(), src.getTarget());
      RefName sourceRepository = src.getRefName();

      // Commit operations need exactly one commit among the targets.
      CommitItem item = extractSingleSource(targetItem);
      List targetItems = collectRefs(targetItem);
      List result = new ArrayList();
      if (item != null) {
        List items = Collections.singletonList(item);
        result.addAll(targetHandler.forCommits(items, source, defaultTarget, context));
      }
      // Ref operations apply only when the dragged branch is the root's current ref.
      if (targetItems.size() > 0 && sourceRepository.equals(defaultTarget.getCurrentRef())) {
        result.addAll(targetHandler.forRefs(targetItems, source, defaultTarget, context));
      }
      return result;
    } else {
      return Collections.emptyList();
    }
  }

  private List collectRefs(Object targetItem) {
    // Assumes the drop target is a List; anything else throws ClassCastException here.
    List targetItems = (List) targetItem;
    List items = new ArrayList();
    for (Object item : targetItems) {
      if (item instanceof ItemWrapper) {
        // Wrapped items are unwrapped before the type check.
        item = ((ItemWrapper) item).getItem();
      }
      if (item instanceof RefItem) {
        RefItem info = (RefItem) item;
        items.add(info);
      }
    }
    return items;
  }

  @Nullable private static CommitItem extractSingleSource(Object targetItem) {
    CommitItem targetItemSrc;
    if (targetItem instanceof List) {
      List targetItemSrcs = new ArrayList();
      List items = (List) targetItem;
      for (Object item : items) {
        if (item instanceof CommitItem) {
          targetItemSrcs.add((CommitItem) item);
        }
      }
      // Zero or several commits in the target yield null, so no commit operation is offered.
      if (targetItemSrcs.size() != 1) {
        return null;
      }
      targetItemSrc = (CommitItem) targetItemSrcs.getFirst();
    } else {
      return null;
    }
    return targetItemSrc;
  }

}
