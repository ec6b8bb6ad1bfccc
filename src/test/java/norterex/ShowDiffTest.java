/*
 * Tests the Show Diff menu item. On file rows it diffs just those files, on a commit row the whole
 * commit, and on Local Changes the work tree against HEAD. A commit that changes no file gets no
 * menu entry. In INDEX mode, Local Changes lists the staged files and Show Diff is disabled.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevSort;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Show Diff on a repository where A adds a.txt and b.txt, B changes both, and E changes nothing.
 */
class ShowDiffTest {
  @TempDir
  Path dir;
  Git git;

  @BeforeEach
  void makeRepository() throws Exception {
    git = Gui.init(dir);
    // b.txt is staged by hand before A, since the commit helper writes only a.txt, so A adds both
    // files.
    Files.writeString(dir.resolve("b.txt"), "b1\n");
    git.add().addFilepattern("b.txt").call();
    Gui.commit(git, "A", "a.txt", "a1\n");
    Files.writeString(dir.resolve("b.txt"), "b2\n");
    git.add().addFilepattern("b.txt").call();
    Gui.commit(git, "B", "a.txt", "a2\n");
    // With no file given, E is an empty commit.
    Gui.commit(git, "E", null, null);
  }

  @Test
  void showsTheDiffOfTheSelectedFilesOrOfTheCommit() {
    LogPanelController panel = Gui.start(dir.toFile());
    Gui.select(panel, Gui.row(panel, "B", "a.txt"));
    String diff = Gui.choose(panel, "Show Diff");
    // The window title Diff comes first, then a git-style diff of a.txt alone.
    assertTrue(diff.startsWith("Diff\ndiff --git a/a.txt b/a.txt") && diff.contains("-a1\n+a2"), diff);
    assertFalse(diff.contains("b.txt"), diff);

    // Selecting two file rows of B diffs both.
    Gui.select(panel, Gui.row(panel, "B", "a.txt"), Gui.row(panel, "B", "b.txt"));
    assertTrue(Gui.choose(panel, "Show Diff").contains("+b2"));
    // A commit row with no file selected diffs every file the commit changed.
    Gui.select(panel, Gui.row(panel, "B"));
    diff = Gui.choose(panel, "Show Diff");
    assertTrue(diff.contains("+a2") && diff.contains("+b2"), diff);
    Gui.select(panel, Gui.row(panel, "A", "a.txt"));
    // A created a.txt, so its diff shows a new file mode.
    assertTrue(Gui.choose(panel, "Show Diff").contains("new file mode"));
  }

  @Test
  void showsLocalChangesAgainstHeadInWorkingTreeModeOnly() throws Exception {
    // An unstaged change to a.txt puts the Local Changes row first.
    Files.writeString(dir.resolve("a.txt"), "a3\n");
    LogPanelController panel = Gui.start(dir.toFile());
    assertEquals("Local Changes", Gui.rows(panel).get(0));
    Gui.select(panel, Gui.row(panel, "Local Changes"));
    String diff = Gui.choose(panel, "Show Diff");
    assertTrue(diff.contains("-a2\n+a3"), diff);

    // b.txt is staged while a.txt stays unstaged, so INDEX mode lists only b.txt under Local
    // Changes.
    Files.writeString(dir.resolve("b.txt"), "b3\n");
    git.add().addFilepattern("b.txt").call();
    panel.show(panel.getContent().getRepository(), new ViewConfig(true, LogMode.INDEX, RevSort.COMMIT_TIME_DESC, null, false));
    // The INDEX reload runs in the background, so the test waits until the content's mode changes.
    Gui.waitFor(() -> panel.getContent().getMode() == LogMode.INDEX);
    Gui.select(panel, Gui.row(panel, "Local Changes"));
    assertEquals(List.of("b.txt"), Gui.under(panel, "Local Changes"));
    // In INDEX mode, Show Diff is listed but disabled.
    assertEquals(List.of("Show Diff (disabled)"), Gui.menu(panel));
  }

  @Test
  void offersNoDiffWithoutFiles() {
    LogPanelController panel = Gui.start(dir.toFile());
    Gui.select(panel, Gui.row(panel, "E"));
    // E touches no file, so the menu is empty.
    assertEquals(List.of(), Gui.menu(panel));
  }
}
