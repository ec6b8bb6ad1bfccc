package norterex;

/**
 * Options for launching a log.
 */
public final class LaunchOptions {
}
