/*
 * Tree row data for a tag: one ref name serves as both the tag and its ref, and the row shows it
 * shortened.
 */
package norterex;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;

/**
 * Row of a tag, under the commit it points at.
 */
public final class TagNode implements RefItem {
  private final RefName tagName;

  public TagNode(@NotNull RefName tagName) {
    this.tagName = tagName;
  }

  @NotNull
  public RefName getTagName() {
    return tagName;
  }

  @NotNull
  @Override
  public RefName getRefName() {
    return tagName;
  }

  @Override
  public String toString() {
    // Repository here is JGit's class, which shadows norterex.Repository; shortenRefName drops
    // refs/tags/, so the row reads v1.
    return Repository.shortenRefName(tagName.name());
  }
}
