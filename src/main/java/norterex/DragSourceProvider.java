package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tells what a drag of a row item carries; null when the item cannot be dragged.
 */
public interface DragSourceProvider {
  @Nullable
  List getDragItems(Object item);
}
