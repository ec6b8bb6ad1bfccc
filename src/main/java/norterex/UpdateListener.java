package norterex;

/**
 * Hears of a selection update.
 */
public interface UpdateListener {
  void selectionUpdated(Object selection);
}
