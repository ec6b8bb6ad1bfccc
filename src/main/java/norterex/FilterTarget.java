package norterex;

/**
 * A view whose rows can be filtered.
 */
public interface FilterTarget {
}
