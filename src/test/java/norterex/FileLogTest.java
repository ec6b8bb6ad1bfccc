/*
 * Tests the Log menu item through Gui. A file row logs, newest first, only the commits that
 * touched that path. A submodule row logs the submodule's own history, and that Log is disabled
 * when the submodule folder is empty. A commit row, or a file under Local Changes, offers no Log.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log of the selected file, on a repository where a.txt changes in A and C, b.txt in B, and S adds
 * the submodule lib with two commits of its own (L1, L2).
 */
class FileLogTest {
  @TempDir
  Path dir;
  Git git;

  @BeforeEach
  void makeRepository() throws Exception {
    // The submodule source is built first, so its URI exists when the main repository adds it.
    Git lib = Gui.init(dir.resolve("libsource"));
    Gui.commit(lib, "L1", "l.txt", "1");
    Gui.commit(lib, "L2", "l.txt", "2");
    git = Gui.init(dir.resolve("main"));
    Gui.commit(git, "A", "a.txt", "a1");
    Gui.commit(git, "B", "b.txt", "b1");
    Gui.commit(git, "C", "a.txt", "a2");
    // submoduleAdd clones libsource into main/lib and stages the submodule; the repository it
    // returns is closed at once.
    git.submoduleAdd().setPath("lib").setURI(dir.resolve("libsource").toUri().toString()).call().close();
    // With a null file the helper writes nothing, so S commits only the staged submodule.
    Gui.commit(git, "S", null, null);
  }

  @Test
  void logsTheCommitsThatTouchedTheSelectedFile() {
    LogPanelController panel = Gui.start(dir.resolve("main").toFile());
    Gui.select(panel, Gui.row(panel, "C", "a.txt"));
    String log = Gui.choose(panel, "Log");
    // \w{7} matches the short id before each subject; B is absent because it touched only b.txt.
    assertTrue(log.matches("Log\n\\w{7} C\n\\w{7} A\n"), log);
    // From A only A is logged, so the log starts at the selected commit.
    Gui.select(panel, Gui.row(panel, "A", "a.txt"));
    assertTrue(Gui.choose(panel, "Log").matches("Log\n\\w{7} A\n"));
  }

  @Test
  void logsASubmoduleRowInTheSubmodule() throws Exception {
    LogPanelController panel = Gui.start(dir.resolve("main").toFile());
    Gui.select(panel, Gui.row(panel, "S", "lib"));
    String log = Gui.choose(panel, "Log");
    assertTrue(log.matches("Log\n\\w{7} L2\n\\w{7} L1\n"), log);

    // Emptying main/lib keeps the submodule entry in S but leaves no repository to read, so Log is
    // shown disabled.
    FileUtils.delete(dir.resolve("main/lib").toFile(), FileUtils.RECURSIVE);
    Files.createDirectory(dir.resolve("main/lib"));
    panel = Gui.start(dir.resolve("main").toFile());
    Gui.select(panel, Gui.row(panel, "S", "lib"));
    assertTrue(Gui.menu(panel).contains("Log (disabled)"));
  }

  @Test
  void offersNoLogWithoutAFileOfACommit() throws Exception {
    // Changing a.txt makes a Local Changes row appear, with a.txt under it.
    Files.writeString(dir.resolve("main/a.txt"), "a3");
    LogPanelController panel = Gui.start(dir.resolve("main").toFile());
    Gui.select(panel, Gui.row(panel, "C"));
    // A commit row with no file selected offers only Show Diff.
    assertEquals(List.of("Show Diff"), Gui.menu(panel));
    Gui.select(panel, Gui.row(panel, "Local Changes", "a.txt"));
    assertFalse(Gui.menu(panel).contains("Log"));
  }
}
