/*
 * Carries the parent composite that a panel's widgets are created in, fixed at construction.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Where a panel is placed.
 */
public final class PanelContext {
  private final Composite parent;

  public PanelContext(@NotNull Composite parent) {
    this.parent = parent;
  }

  @NotNull
  public Composite getParent() {
    return parent;
  }
}
