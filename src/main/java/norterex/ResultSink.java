package norterex;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Shows results, such as a diff, a log or an error, each in a window with a read-only text.
 */
public final class ResultSink {
  private final Shell parent;

  public ResultSink(@NotNull Shell parent) {
    this.parent = parent;
  }

  public void show(@NotNull String title, @NotNull String text) {
    Shell window = new Shell(parent.getDisplay());
    window.setText(title);
    window.setLayout(new FillLayout());
    Text content = new Text(window, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    content.setText(text);
    window.setSize(700, 450);
    window.open();
  }

  /**
   * Shows the text that the work makes, or the error that it fails with.
   */
  public void report(@NotNull String title, @NotNull Callable<String> work) {
    String text;
    try {
      text = work.call();
    } catch (Exception e) {
      title = "Error";
      text = String.valueOf(e);
    }
    show(title, text);
  }
}
