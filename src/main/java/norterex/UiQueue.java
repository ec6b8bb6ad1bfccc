package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Runs work on the SWT UI thread.
 */
public final class UiQueue {
  private UiQueue() {
  }

  /**
   * Runs the work later on the UI thread; it is dropped when the owner's tree is gone by then.
   */
  public static void invokeLater(@NotNull Runnable work, @NotNull TreePanel owner) {
    Display.getDefault().asyncExec(() -> {
      if (owner.tree == null || !owner.tree.isDisposed()) {
        work.run();
      }
    });
  }
}
