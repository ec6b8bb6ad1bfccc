package norterex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives the program as a user does: Git repositories made with JGit, the window opened by the
 * start, rows selected and the context menu used.
 */
final class Gui {
  static final Display DISPLAY = Display.getDefault();
  private static long time = 1_700_000_000_000L;

  private Gui() {
  }

  static Git init(Path dir) throws Exception {
    return Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call();
  }

  static RevCommit commit(Git git, String message, String file, String content) throws Exception {
    if (file != null) {
      Files.writeString(git.getRepository().getWorkTree().toPath().resolve(file), content);
      git.add().addFilepattern(file).call();
    }
    PersonIdent who = new PersonIdent("Tester", "tester@example.com", new java.util.Date(time += 60_000), java.util.TimeZone.getDefault());
    return git.commit().setMessage(message).setAuthor(who).setCommitter(who).setAllowEmpty(true).call();
  }

  /**
   * Opens the program's window on the folder and waits until its log is loaded.
   */
  static LogPanelController start(File dir) {
    for (Shell shell : DISPLAY.getShells()) {
      shell.dispose();
    }
    Shell shell = new Shell(DISPLAY);
    LogPanelController panel = NorteRex.open(shell, dir);
    shell.open();
    waitFor(() -> panel.getContent() != null);
    return panel;
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      if (!DISPLAY.readAndDispatch()) {
        DISPLAY.timerExec(20, () -> { });
        DISPLAY.sleep();
      }
    }
  }

  static void pause(int millis) {
    long end = System.currentTimeMillis() + millis;
    waitFor(() -> System.currentTimeMillis() >= end);
  }

  static List<String> rows(LogPanelController panel) {
    List<String> texts = new ArrayList<>();
    for (TreeItem item : panel.tree.getItems()) {
      texts.add(item.getText());
    }
    return texts;
  }

  /**
   * Texts of the rows under the commit row: its refs, then its files once expanded.
   */
  static List<String> under(LogPanelController panel, String commit) {
    List<String> texts = new ArrayList<>();
    for (TreeItem item : find(panel.tree.getItems(), commit).getItems()) {
      texts.add(item.getText());
    }
    return texts;
  }

  private static TreeItem find(TreeItem[] items, String text) {
    for (TreeItem item : items) {
      if (item.getText().equals(text) || item.getText().endsWith(" " + text)) {
        return item;
      }
    }
    throw new AssertionError("no row " + text);
  }

  /**
   * The row at the path of row texts (a commit row by its subject); the rows on the way are expanded.
   */
  static TreeItem row(LogPanelController panel, String... path) {
    TreeItem[] items = panel.tree.getItems();
    TreeItem found = null;
    for (String text : path) {
      found = find(items, text);
      expand(found);
      items = found.getItems();
    }
    return found;
  }

  static void expand(TreeItem item) {
    if (!item.getExpanded() && item.getItemCount() > 0) {
      Event event = new Event();
      event.item = item;
      item.getParent().notifyListeners(SWT.Expand, event);
      item.setExpanded(true);
    }
  }

  /**
   * Selects the rows as clicks with Ctrl held do; the last is the row clicked last.
   */
  static void select(LogPanelController panel, TreeItem... rows) {
    panel.tree.setSelection(rows);
    Event event = new Event();
    event.item = rows[rows.length - 1];
    panel.tree.notifyListeners(SWT.Selection, event);
  }

  /**
   * Opens the context menu and tells its items, each disabled one marked so.
   */
  static List<String> menu(LogPanelController panel) {
    panel.tree.getMenu().notifyListeners(SWT.Show, new Event());
    List<String> labels = new ArrayList<>();
    for (MenuItem item : panel.tree.getMenu().getItems()) {
      labels.add(item.getText() + (item.getEnabled() ? "" : " (disabled)"));
    }
    return labels;
  }

  /**
   * Chooses the context menu's item and returns the text of the window that it opens.
   */
  static String choose(LogPanelController panel, String label) {
    assertTrue(menu(panel).contains(label), label + " not in " + menu(panel));
    List<Shell> before = List.of(DISPLAY.getShells());
    for (MenuItem item : panel.tree.getMenu().getItems()) {
      if (item.getText().equals(label)) {
        item.notifyListeners(SWT.Selection, new Event());
      }
    }
    for (Shell shell : DISPLAY.getShells()) {
      if (!before.contains(shell)) {
        return shell.getText() + "\n" + ((Text) shell.getChildren()[0]).getText();
      }
    }
    throw new AssertionError("no window opened");
  }

  /**
   * Drags the source row onto the target row (or onto nothing when null) through the tree's drag
   * source and drop target; returns whether the drop was allowed.
   */
  static boolean drag(LogPanelController panel, TreeItem source, TreeItem target) throws Exception {
    panel.tree.setSelection(source);
    Widget dragSource = (Widget) panel.tree.getData(DND.DRAG_SOURCE_KEY);
    Widget dropTarget = (Widget) panel.tree.getData(DND.DROP_TARGET_KEY);
    Event start = dragEvent(null);
    dragSource.notifyListeners(dragType("DragStart"), start);
    if (!start.doit) {
      return false;
    }
    Event over = dragEvent(target);
    dropTarget.notifyListeners(dragType("DragOver"), over);
    if (over.detail == DND.DROP_NONE) {
      return false;
    }
    dropTarget.notifyListeners(dragType("Drop"), dragEvent(target));
    return true;
  }

  private static Event dragEvent(TreeItem item) throws Exception {
    Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
    constructor.setAccessible(true);
    Event event = (Event) constructor.newInstance();
    event.doit = true;
    event.item = item;
    event.detail = DND.DROP_MOVE;
    return event;
  }

  private static int dragType(String name) throws Exception {
    Field field = DND.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(null);
  }
}
