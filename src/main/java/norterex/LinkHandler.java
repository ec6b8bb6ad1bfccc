package norterex;

/**
 * Follows links shown in a panel.
 */
public interface LinkHandler {
}
