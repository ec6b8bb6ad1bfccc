/*
 * Holds one branch row's fixed data: repository, full ref name, short display name and target
 * commit, all set once in the constructor and returned unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Row of a local or remote-tracking branch, under the commit it points at.
 */
public final class BranchNode implements DragItem, RefItem {
  private final RepoRoot owner;
  private final RefName refName;
  private final String name;
  private final CommitId target;

  public BranchNode(@NotNull RepoRoot owner, @NotNull RefName refName, @NotNull String name, @NotNull CommitId target) {
    this.owner = owner;
    this.refName = refName;
    this.name = name;
    this.target = target;
  }

  @NotNull
  public RepoRoot getOwner() {
    return owner;
  }

  @NotNull
  @Override
  public RefName getRefName() {
    return refName;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public CommitId getTarget() {
    return target;
  }

  /**
   * The row text is the short name, so a tree label reads main rather than refs/heads/main.
   */
  @Override
  public String toString() {
    return name;
  }
}
