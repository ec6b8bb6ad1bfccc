package norterex;

/**
 * Source of a panel's saved state.
 */
public interface StateSource {
}
