/*
 * Tests the log panel's "Show in Log" actions against a small repository rebuilt for each test.
 * Each test starts the GUI on the temporary folder, selects commit rows by subject and ref label,
 * then checks either the log text produced or the context menu entries offered.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Show Content in Log, on main (A, B, C), feature at B with one more commit D, tag v1 at A and
 * origin/main at B.
 */
class ShowInLogTest {
  @TempDir
  Path dir;

  @BeforeEach
  void makeRepository() throws Exception {
    Git git = Gui.init(dir);
    Gui.commit(git, "A", "a.txt", "a");
    // v1 is tagged before B exists, so it points at A.
    git.tag().setName("v1").call();
    RevCommit b = Gui.commit(git, "B", "b.txt", "b");
    // origin/main is written straight into the ref store at B.
    RefUpdate remote = git.getRepository().updateRef("refs/remotes/origin/main");
    remote.setNewObjectId(b);
    remote.update();
    // feature starts at B, so C, committed later on main, stays outside its history.
    git.checkout().setCreateBranch(true).setName("feature").call();
    Gui.commit(git, "D", "d.txt", "d");
    git.checkout().setName("main").call();
    Gui.commit(git, "C", "c.txt", "c");
  }

  @Test
  void logsTheSelectedBranchOrTag() {
    LogPanelController panel = Gui.start(dir.toFile());
    Gui.select(panel, Gui.row(panel, "D", "feature"));
    String log = Gui.choose(panel, "Show in Log");
    // Each line is a seven-character abbreviated id and the subject, newest first.
    assertTrue(log.matches("Log\n\\w{7} D\n\\w{7} B\n\\w{7} A\n"), log);
    Gui.select(panel, Gui.row(panel, "A", "v1"));
    log = Gui.choose(panel, "Show Content in Log");
    assertTrue(log.matches("Log\n\\w{7} A\n"), log);
    Gui.select(panel, Gui.row(panel, "B", "origin/main"));
    assertTrue(Gui.choose(panel, "Show in Log").matches("Log\n\\w{7} B\n\\w{7} A\n"));
  }

  @Test
  void offersTheActionForOneRefOnly() {
    LogPanelController panel = Gui.start(dir.toFile());
    Gui.select(panel, Gui.row(panel, "D", "feature"), Gui.row(panel, "A", "v1"));
    // With two ref rows selected, no actions are offered.
    assertEquals(List.of(), Gui.menu(panel));
    Gui.select(panel, Gui.row(panel, "D", "feature"), Gui.row(panel, "C", "main"));
    assertEquals(List.of(), Gui.menu(panel));
    Gui.select(panel, Gui.row(panel, "C"));
    // Selecting one row by subject alone offers only Show Diff.
    assertEquals(List.of("Show Diff"), Gui.menu(panel));
  }
}
