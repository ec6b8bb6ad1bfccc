package norterex;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * Full name of a ref, such as refs/heads/main.
 */
public record RefName(@NotNull String name) {
  public boolean isLocalBranch() {
    return name.startsWith(Constants.R_HEADS);
  }
}
