/*
 * Builds a unified diff text with JGit inside a task handed to the result sink's report under the
 * title Diff. Without a file list it compares HEAD's tree with the work tree. With one, it
 * compares only the listed paths between the commit and its first parent.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows unified diffs made with JGit.
 */
public final class DiffLauncher {
  private DiffLauncher() {
  }

  /**
   * Shows the diff of the files between their commit's first parent and the commit; without files,
   * of HEAD against the work tree.
   */
  public static void showDiff(@NotNull RepoRoot root, @Nullable FileList files, @NotNull ViewSettings settings, @NotNull ViewOptions options) {
    options.getResultSink().report("Diff", () -> {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Git git = root.git();
      org.eclipse.jgit.lib.Repository repository = git.getRepository();
      if (files == null) {
        try (ObjectReader reader = repository.newObjectReader()) {
          // HEAD^{tree} resolves to HEAD's tree id; since no new tree is set, the diff command
          // compares that tree with the working tree.
          git.diff().setOldTree(new CanonicalTreeParser(null, reader, repository.resolve("HEAD^{tree}"))).setOutputStream(out).call();
        }
      } else {
        try (RevWalk walk = new RevWalk(repository); DiffFormatter formatter = new DiffFormatter(out)) {
          formatter.setRepository(repository);
          List<String> paths = new ArrayList<>();
          for (RepoPath path : files.paths()) {
            paths.add(path.path());
          }
          // Limits the formatted output to the listed paths, for example two files out of a
          // ten-file commit.
          formatter.setPathFilter(PathFilterGroup.createFromStrings(paths));
          RevCommit commit = walk.parseCommit(repository.resolve(files.commit().name()));
          // A root commit has no parent, so null compares against an empty tree and shows its
          // files as added.
          formatter.format(commit.getParentCount() > 0 ? walk.parseCommit(commit.getParent(0)).getTree() : null, commit.getTree());
        }
      }
      // The collected bytes are decoded as UTF-8, whatever encoding the files themselves use.
      return out.toString(StandardCharsets.UTF_8);
    });
  }
}
