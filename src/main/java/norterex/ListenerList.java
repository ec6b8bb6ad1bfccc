package norterex;

/**
 * Listeners of a panel.
 */
public final class ListenerList {
}
