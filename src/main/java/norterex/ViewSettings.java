package norterex;

/**
 * Settings of the view an action runs in.
 */
public final class ViewSettings {
}
