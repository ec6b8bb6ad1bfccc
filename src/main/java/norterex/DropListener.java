package norterex;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Decides on and performs drops of dragged items onto the list of target items.
 */
public interface DropListener {
  boolean canDrop(DragItem sourceItem, Object targetItem, boolean after, DropTargetEvent event);

  void drop(DragItem sourceItem, Object targetItem, Point point, boolean after, DropTargetEvent event);
}
