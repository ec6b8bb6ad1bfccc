package norterex;

/**
 * Handles the nodes of a panel.
 */
public interface NodeHandler {
}
