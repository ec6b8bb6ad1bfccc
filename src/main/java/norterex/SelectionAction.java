package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Menu action on a selection: shown when applicable, run only when enabled.
 */
public abstract class SelectionAction<T> {
  protected final T selection;
  private boolean applicable;
  private boolean enabled;
  @Nullable
  private String label;

  protected SelectionAction(@NotNull T selection) {
    this.selection = selection;
  }

  /**
   * Works out again whether the action applies to the selection and is enabled for it.
   */
  public void update() {
    applicable = isApplicable(selection);
    enabled = applicable && isEnabled(selection);
  }

  protected abstract boolean isApplicable(@NotNull T selection);

  protected boolean isEnabled(@NotNull T selection) {
    return true;
  }

  protected abstract void performAction(@NotNull T selection);

  public boolean isApplicable() {
    return applicable;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void run() {
    if (enabled) {
      performAction(selection);
    }
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
