/*
 * Classifies a full ref name by prefix: refs/heads/ is local, refs/remotes/ remote, refs/tags/
 * tag, and any other name falls to stash.
 */
package norterex;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * Kinds of refs.
 */
public enum RefKind {
  branchLocal,
  branchRemote,
  tag,
  stash;

  @NotNull
  public static RefKind of(@NotNull RefName ref) {
    if (ref.isLocalBranch()) {
      return branchLocal;
    }
    if (ref.name().startsWith(Constants.R_REMOTES)) {
      return branchRemote;
    }
    return ref.name().startsWith(Constants.R_TAGS) ? tag : stash;
  }
}
