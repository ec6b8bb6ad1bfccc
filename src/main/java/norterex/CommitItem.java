/*
 * Holds one log row, a commit or the local-changes row, with its label, kind and the refs pointing
 * at it, and works out the changed files lazily. With null files, the first getFiles call diffs
 * the commit's tree against its first parent's tree with JGit and caches the list. Because the
 * method is synchronized, concurrent first calls compute the list only once.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row of one commit, or of the local changes at HEAD, with the refs that point at it and its
 * changed files, read when first asked for.
 */
public final class CommitItem {
  private final RepoRoot root;
  private final CommitId id;
  private final String label;
  private final RevisionKind kind;
  private final List<RefItem> refs;
  /**
   * Null until getFiles fills it; a row built with a file list, such as the local-changes row,
   * never runs the diff.
   */
  @Nullable
  private List<FileSelection> files;

  public CommitItem(
    @NotNull RepoRoot root,
    @NotNull CommitId id,
    @NotNull String label,
    @NotNull RevisionKind kind,
    @NotNull List<RefItem> refs,
    @Nullable List<FileSelection> files
  ) {
    this.root = root;
    this.id = id;
    this.label = label;
    this.kind = kind;
    this.refs = refs;
    this.files = files;
  }

  @NotNull
  public CommitId getId() {
    return id;
  }

  @NotNull
  public RevisionKind getKind() {
    return kind;
  }

  @NotNull
  public List<RefItem> getRefs() {
    return refs;
  }

  /**
   * The files that differ from the first parent; a submodule entry is delegated.
   */
  @NotNull
  public synchronized List<FileSelection> getFiles() {
    if (files == null) {
      try (RevWalk walk = new RevWalk(root.git().getRepository());
           DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
        org.eclipse.jgit.lib.Repository repository = root.git().getRepository();
        formatter.setRepository(repository);
        RevCommit commit = walk.parseCommit(repository.resolve(id.name()));
        // A root commit has no parent; null makes the scan compare against an empty tree, so every
        // file shows as added.
        RevCommit parent = commit.getParentCount() > 0 ? walk.parseCommit(commit.getParent(0)) : null;
        List<FileSelection> list = new ArrayList<>();
        for (DiffEntry entry : formatter.scan(parent == null ? null : parent.getTree(), commit.getTree())) {
          boolean deleted = entry.getChangeType() == DiffEntry.ChangeType.DELETE;
          // A deleted entry has only an old side (its new path is /dev/null), so the old path and
          // mode name the file.
          String path = deleted ? entry.getOldPath() : entry.getNewPath();
          FileMode mode = deleted ? entry.getOldMode() : entry.getNewMode();
          // FileMode.GITLINK marks a submodule entry, which becomes a delegated selection.
          list.add(new FileSelection(root, new RepoPath(path), mode == FileMode.GITLINK));
        }
        files = list;
      } catch (IOException e) {
        // Wrapped so callers need no checked exception; files stays null, so the next call tries
        // again.
        throw new UncheckedIOException(e);
      }
    }
    return files;
  }

  @Override
  public String toString() {
    return label;
  }
}
