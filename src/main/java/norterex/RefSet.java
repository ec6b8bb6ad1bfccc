/*
 * Holds the ref rows of a selection with their repository, and answers which single local branch,
 * remote branch or tag it holds and whether every ref is of given kinds.
 */
package norterex;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ref rows of a selection.
 */
public final class RefSet {
  @Nullable
  private final RepoRoot root;
  private final List<RefItem> refs;

  public RefSet(@Nullable RepoRoot root, @NotNull List<RefItem> refs) {
    this.root = root;
    this.refs = refs;
  }

  /**
   * The only local branch of the set, or null when it holds none or several.
   */
  @Nullable
  public BranchNode getLocalBranch() {
    return (BranchNode) getOnly(RefKind.branchLocal);
  }

  @Nullable
  public BranchNode getRemoteBranch() {
    return (BranchNode) getOnly(RefKind.branchRemote);
  }

  @Nullable
  public TagNode getTag() {
    return (TagNode) getOnly(RefKind.tag);
  }

  /**
   * True on an empty set; each ref's kind comes from its name, so a local branch with a tag passes
   * hasOnly(branchLocal, tag) but fails hasOnly(branchLocal).
   */
  public boolean hasOnly(@NotNull RefKind... kinds) {
    for (RefItem ref : refs) {
      if (!Arrays.asList(kinds).contains(RefKind.of(ref.getRefName()))) {
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty() {
    return refs.isEmpty();
  }

  @NotNull
  public RepoRoot getRoot() {
    return Checks.notNull(root);
  }

  /**
   * Returns null at the second match, so two local branches give null just as none do.
   */
  @Nullable
  private RefItem getOnly(RefKind kind) {
    RefItem only = null;
    for (RefItem ref : refs) {
      if (RefKind.of(ref.getRefName()) == kind) {
        if (only != null) {
          return null;
        }
        only = ref;
      }
    }
    return only;
  }
}
