/*
 * Shows a repository's log in a panel in two steps: cached content goes to the refresh callback at
 * once, then, when enabled, a daemon thread loads fresh content with JGit and passes it back
 * through the UI queue. A newer view marks the older one superseded, so a slower earlier load
 * cannot replace newer rows.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One showing of a repository's log in a panel: shows the cached content at once and loads fresh
 * content with JGit off the UI thread.
 */
final class LogTreeView {
  /**
   * Set once a newer view replaces this one; its loaded content is then dropped.
   */
  private volatile boolean superseded;

  private LogTreeView() {
  }

  static LogTreeView create(
    @NotNull Repository repository,
    @NotNull TreePanel panel,
    @NotNull ContentListener contentListener,
    @NotNull Composite parent,
    @NotNull ListenerList listeners,
    @Nullable LogTreeView previous,
    @Nullable PanelContent content,
    @NotNull Consumer<PanelContent> refreshCallback,
    @NotNull LogMode mode,
    @NotNull RevSort sorting,
    @Nullable LogTarget filter,
    boolean grouping,
    boolean enabled
  ) {
    panel.createTree(parent);
    if (previous != null) {
      // Set before this view starts loading, so the earlier view's load, if still running, is
      // dropped when it arrives.
      previous.superseded = true;
    }
    LogTreeView view = new LogTreeView();
    if (content != null) {
      refreshCallback.accept(content);
    }
    if (enabled) {
      Thread loader = new Thread(() -> {
        try {
          PanelContent fresh = load(repository, mode, sorting, filter, grouping);
          UiQueue.invokeLater(() -> {
            // Checked on the UI thread, so a view that has been replaced never shows its rows.
            if (!view.superseded) {
              refreshCallback.accept(fresh);
            }
          }, panel);
        } catch (IOException | GitAPIException | RuntimeException e) {
          // Errors only print a stack trace; the callback is not called and the content already
          // shown stays.
          e.printStackTrace();
        }
      }, "log-loader");
      loader.setDaemon(true);
      loader.start();
    }
    return view;
  }

  private static PanelContent load(
    Repository repository,
    LogMode mode,
    RevSort sorting,
    @Nullable LogTarget filter,
    boolean grouping
  ) throws IOException, GitAPIException {
    Git git = repository.git();
    org.eclipse.jgit.lib.Repository repo = git.getRepository();
    try (RevWalk walk = new RevWalk(repo)) {
      // Topological order comes first and the chosen sort is added to it, so children come before
      // their parents while the chosen sort orders the rest.
      walk.sort(RevSort.TOPO);
      walk.sort(sorting, true);
      // With grouping, only first parents are followed, so commits from merged side branches are
      // skipped.
      walk.setFirstParent(grouping);
      Map<ObjectId, List<RefItem>> refsAt = new HashMap<>();
      for (Ref ref : repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS)) {
        // Peeling takes annotated tags to the object they name; refs that end at anything but a
        // commit are skipped.
        RevObject target = walk.peel(walk.parseAny(ref.getObjectId()));
        if (!(target instanceof RevCommit commit)) {
          continue;
        }
        RefName name = new RefName(ref.getName());
        refsAt.computeIfAbsent(commit, id -> new ArrayList<>()).add(ref.getName().startsWith(Constants.R_TAGS)
          ? new TagNode(name)
          : new BranchNode(repository, name, org.eclipse.jgit.lib.Repository.shortenRefName(ref.getName()), new CommitId(commit.name())));
        // Without a filter, every ref tip starts the walk, not only HEAD.
        if (filter == null) {
          walk.markStart(commit);
        }
      }
      // Null before the first commit; then the walk gets no HEAD start and no local-changes row is
      // added.
      ObjectId head = repo.resolve(Constants.HEAD);
      if (filter != null) {
        walk.markStart(walk.parseCommit(repo.resolve(filter.refName().name())));
      } else if (head != null) {
        walk.markStart(walk.parseCommit(head));
      }

      List<CommitItem> rows = new ArrayList<>();
      Status status = git.status().call();
      // Working-tree mode counts every uncommitted change; index mode counts only staged
      // additions, changes and removals. The TreeSet sorts the paths and drops duplicates.
      Set<String> changed = new TreeSet<>(mode.isWorkingTree() ? status.getUncommittedChanges() : status.getAdded());
      if (!mode.isWorkingTree()) {
        changed.addAll(status.getChanged());
        changed.addAll(status.getRemoved());
      }
      if (head != null && !changed.isEmpty()) {
        List<FileSelection> files = new ArrayList<>();
        for (String path : changed) {
          files.add(new FileSelection(repository, new RepoPath(path), false));
        }
        // Added first and given its files, so it tops the list and CommitItem never diffs it.
        rows.add(new CommitItem(repository, new CommitId(head.name()), "Local Changes", RevisionKind.LOCAL, List.of(), files));
      }
      for (RevCommit commit : walk) {
        String label = commit.abbreviate(7).name() + " " + commit.getShortMessage();
        rows.add(new CommitItem(repository, new CommitId(commit.name()), label, RevisionKind.REGULAR,
          refsAt.getOrDefault(commit, List.of()), null));
      }
      return new PanelContent(repository, mode, rows);
    }
  }
}
