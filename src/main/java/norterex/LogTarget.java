package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The ref whose history a log shows.
 */
public record LogTarget(@NotNull RefName refName) {
}
