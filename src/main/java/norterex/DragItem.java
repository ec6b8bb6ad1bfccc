package norterex;

/**
 * A row item that can be dragged.
 */
public interface DragItem {
}
