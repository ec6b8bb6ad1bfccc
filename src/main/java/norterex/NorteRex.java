/*
 * Starts the program: opens a window on the repository folder given as first argument, or on the
 * current folder, and runs the SWT event loop until the window closes. The log panel inside
 * reloads itself after drops. Its context menu is rebuilt from three selection actions each time
 * it opens.
 */
package norterex;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The start: a window with the log panel of the repository in the folder given as argument.
 */
public final class NorteRex {
  private NorteRex() {
  }

  public static void main(String[] args) {
    Display display = new Display();
    Shell shell = new Shell(display);
    open(shell, new File(args.length > 0 ? args[0] : "."));
    shell.open();
    // Dispatches pending events and sleeps when none are waiting, until the shell is disposed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }

  /**
   * Fills the shell with the repository's log panel, its drag and drop and its context menu.
   */
  @NotNull
  static LogPanelController open(@NotNull Shell shell, @NotNull File dir) {
    shell.setText(dir.getAbsolutePath());
    shell.setLayout(new FillLayout());
    shell.setSize(900, 600);
    LogPanelController panel = LogPanelController.create(new PanelContext(shell), new StateSource() {
    }, null, new LinkHandler() {
    }, ContentListener.NO_OP, new ResourceSource() {
    }, new ContentRegistry());
    Repository repository = new Repository(dir);
    // Shows the log in working-tree mode, with the newest commit time first.
    ViewConfig config = new ViewConfig(true, LogMode.WORKING_TREE, RevSort.COMMIT_TIME_DESC, null, false);
    panel.show(repository, config);

    LogSelection selection = new LogSelection(panel);
    ViewOptions options = new ViewOptions(new LaunchOptions(), new ResultSink(shell));
    // After a drop, the panel shows the same repository and config again, which reloads the log.
    panel.installDropTarget(new DropOperations(() -> panel.show(repository, config)), selection, options);

    DiffFileHandler diff = new DiffFileHandler(selection, new ViewSettings(), options);
    diff.setLabel("Show Diff");
    SelectionActionRunner log = new SelectionActionRunner(selection, new FileLogLauncher(), options, options.getLaunchOptions(), options.getResultSink());
    log.setLabel("Log");
    ShowContentInLogAction showInLog = new ShowContentInLogAction(new LogLauncher(), new RefSelection(panel), new ViewSettings(), options);
    showInLog.setLabel("Show in Log");
    List<SelectionAction<?>> actions = List.of(diff, log, showInLog);
    Menu menu = new Menu(panel.tree);
    // Old items are disposed and new ones built on every opening, so labels and enabled states
    // follow the current selection.
    menu.addListener(SWT.Show, event -> {
      for (MenuItem item : menu.getItems()) {
        item.dispose();
      }
      for (SelectionAction<?> action : actions) {
        // Ref actions refresh through contextChanged and the others through update, before
        // applicability is checked.
        if (action instanceof RefAction<?> refAction) {
          refAction.contextChanged();
        } else {
          action.update();
        }
        // Actions that do not apply are left out; applicable but disabled ones still appear,
        // greyed out.
        if (action.isApplicable()) {
          MenuItem item = new MenuItem(menu, SWT.PUSH);
          item.setText(action.getLabel());
          item.setEnabled(action.isEnabled());
          item.addListener(SWT.Selection, selected -> action.run());
        }
      }
    });
    panel.tree.setMenu(menu);
    return panel;
  }
}
