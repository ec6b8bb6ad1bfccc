/*
 * Tests the log panel on a repository built with JGit. It checks the commit rows and the ref rows
 * under them. It checks how show() keeps the cached content until a reload finishes, and clears it
 * for a null or disabled config or a null repository. It checks that dragging a branch row onto a
 * commit moves the branch, that dropping the current branch on another merges, that a failed merge
 * is reported, and that drags giving no operation are refused.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log panel and dragging branches in it, on main (A, B, C, current), feature at B, tag v1 at A
 * and origin/main at B.
 */
class LogPanelTest {
  @TempDir
  Path dir;
  Git git;
  RevCommit b;
  RevCommit c;

  @BeforeEach
  void makeRepository() throws Exception {
    git = Gui.init(dir);
    Gui.commit(git, "A", "a.txt", "a");
    git.tag().setName("v1").call();
    b = Gui.commit(git, "B", "b.txt", "b");
    // HEAD is at B here, so feature is created at B.
    git.branchCreate().setName("feature").call();
    // origin/main is written as a plain ref update, so no remote needs configuring.
    RefUpdate remote = git.getRepository().updateRef("refs/remotes/origin/main");
    remote.setNewObjectId(b);
    remote.update();
    // C goes on main, leaving main and HEAD at C while feature and origin/main stay at B.
    c = Gui.commit(git, "C", "a.txt", "aa");
  }

  @Test
  void showsCommitsNewestFirstWithTheirRefsAndCachesThem() throws Exception {
    LogPanelController panel = Gui.start(dir.toFile());
    // Rows read as a short id then the subject, so endsWith matches the subject; with three
    // commits, index 2 is A.
    assertTrue(Gui.rows(panel).get(0).endsWith(" C") && Gui.rows(panel).get(2).endsWith(" A"), Gui.rows(panel).toString());
    // The trailing empty text is the placeholder that stands for the files until the row is
    // expanded.
    assertEquals(List.of("main", ""), Gui.under(panel, "C"));
    assertEquals(List.of("feature", "origin/main", ""), Gui.under(panel, "B"));
    assertEquals(List.of("v1", ""), Gui.under(panel, "A"));

    Repository repository = panel.getContent().getRepository();
    ViewConfig config = new ViewConfig(true, LogMode.WORKING_TREE, RevSort.COMMIT_TIME_DESC, null, false);
    PanelContent cached = panel.getContent();
    Gui.commit(git, "D", null, null);
    // Showing the same repository and config keeps the cached content and its three rows while it
    // reloads; D appears only once new content replaces it.
    panel.show(repository, config);
    assertSame(cached, panel.getContent());
    assertEquals(3, Gui.rows(panel).size());
    Gui.waitFor(() -> panel.getContent() != cached);
    assertTrue(Gui.rows(panel).get(0).endsWith(" D"));

    // A null config clears the content and the rows at once.
    panel.show(repository, null);
    assertNull(panel.getContent());
    assertEquals(List.of(), Gui.rows(panel));
    // A disabled config shows nothing, and the earlier cache is not brought back.
    panel.show(repository, new ViewConfig(false, LogMode.WORKING_TREE, RevSort.COMMIT_TIME_DESC, null, false));
    assertNull(panel.getContent(), "the cache is forgotten");

    panel.show(repository, config);
    Gui.waitFor(() -> panel.getContent() != null);
    // A null repository clears the panel too, even with a valid config.
    panel.show(null, config);
    assertNull(panel.getContent());
    assertEquals(List.of(), Gui.rows(panel));
  }

  @Test
  void draggingABranchOntoACommitMovesIt() throws Exception {
    LogPanelController panel = Gui.start(dir.toFile());
    // feature moves from B to C; HEAD, already at C through main, must not change.
    assertTrue(Gui.drag(panel, Gui.row(panel, "B", "feature"), Gui.row(panel, "C")));
    assertEquals(c, git.getRepository().resolve("feature"));
    Gui.waitFor(() -> Gui.under(panel, "C").contains("feature"));
    assertEquals(c, git.getRepository().resolve("HEAD"), "the current branch stays");
  }

  @Test
  void droppingTheCurrentBranchOnARefMergesIt() throws Exception {
    // D touches only d.txt, so merging feature into main has no conflict.
    git.checkout().setName("feature").call();
    RevCommit d = Gui.commit(git, "D", "d.txt", "d");
    git.checkout().setName("main").call();
    LogPanelController panel = Gui.start(dir.toFile());
    // Dropping the checked-out main onto feature merges feature into main, giving a commit whose
    // parents are C, then D.
    assertTrue(Gui.drag(panel, Gui.row(panel, "C", "main"), Gui.row(panel, "D", "feature")));
    RevCommit merge = git.getRepository().parseCommit(git.getRepository().resolve("main"));
    assertEquals(List.of(c, d), List.of(merge.getParents()));
    // The new row's subject is JGit's default merge message.
    Gui.waitFor(() -> Gui.rows(panel).get(0).endsWith("Merge branch 'feature' into main"));
    assertEquals(List.of("main", ""), Gui.under(panel, "Merge branch 'feature' into main"));
  }

  @Test
  void reportsAMergeThatFails() throws Exception {
    git.checkout().setName("feature").call();
    // D changes a.txt differently from C, so the merge conflicts.
    Gui.commit(git, "D", "a.txt", "conflict");
    git.checkout().setName("main").call();
    LogPanelController panel = Gui.start(dir.toFile());
    List<Shell> before = List.of(Gui.DISPLAY.getShells());
    assertTrue(Gui.drag(panel, Gui.row(panel, "C", "main"), Gui.row(panel, "D", "feature")));
    // The error window is the one shell that wasn't open before the drag.
    Shell error = Arrays.stream(Gui.DISPLAY.getShells()).filter(shell -> !before.contains(shell)).findFirst().orElseThrow();
    assertEquals("Error", error.getText());
    String text = ((Text) error.getChildren()[0]).getText();
    assertTrue(text.contains("failed: Conflicting"), text);
    // After the failed merge, main still points at C.
    assertEquals(c, git.getRepository().resolve("main"));
  }

  @Test
  void refusesDragsThatGiveNoOperation() throws Exception {
    LogPanelController panel = Gui.start(dir.toFile());
    // Each refused drag must leave feature at B, as checked after the list.
    assertFalse(Gui.drag(panel, Gui.row(panel, "B", "origin/main"), Gui.row(panel, "C")), "a remote branch");
    assertFalse(Gui.drag(panel, Gui.row(panel, "A", "v1"), Gui.row(panel, "C")), "a tag");
    assertFalse(Gui.drag(panel, Gui.row(panel, "B", "feature"), Gui.row(panel, "C", "a.txt")), "onto a file");
    assertFalse(Gui.drag(panel, Gui.row(panel, "B", "feature"), null), "onto nothing");
    assertFalse(Gui.drag(panel, Gui.row(panel, "B", "feature"), Gui.row(panel, "A", "v1")), "merge into another branch");
    assertEquals(b, git.getRepository().resolve("feature"));

    // The property lets remote branches be dragged; clearing it in finally keeps it from reaching
    // other tests.
    System.setProperty("norterex.dragAllRefs", "true");
    try {
      assertTrue(Gui.drag(panel, Gui.row(panel, "B", "origin/main"), Gui.row(panel, "C")));
    } finally {
      System.clearProperty("norterex.dragAllRefs");
    }
    // With the property set, origin/main moved from B to C.
    assertEquals(c, git.getRepository().resolve("origin/main"));
  }
}
