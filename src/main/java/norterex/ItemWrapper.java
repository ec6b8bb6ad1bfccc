package norterex;

/**
 * A row item that wraps another item.
 */
public interface ItemWrapper {
  Object getItem();
}
