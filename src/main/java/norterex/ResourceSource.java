package norterex;

/**
 * Source of a panel's resources.
 */
public interface ResourceSource {
}
