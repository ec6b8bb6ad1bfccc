package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Action on the selected refs.
 */
public abstract class RefAction<T extends RefSelection> extends SelectionAction<T> {
  protected final ViewOptions environment;

  protected RefAction(@NotNull T selection, @NotNull ViewSettings settings, @NotNull ViewOptions options) {
    super(selection);
    this.environment = options;
  }

  /**
   * Updates the action for the current selection; the menu calls it when it opens.
   */
  public void contextChanged() {
    update();
  }

  public boolean hasContext() {
    return !getContext().getRefs().isEmpty();
  }

  @NotNull
  public T getContext() {
    return selection;
  }
}
