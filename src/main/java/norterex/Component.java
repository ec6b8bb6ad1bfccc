package norterex;

/**
 * A part of the program's window.
 */
public interface Component {
}
