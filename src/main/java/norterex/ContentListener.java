/*
 * Receives panel content to show and update listeners; NO_OP is a shared do-nothing instance.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ContentListener extends NodeHandler {
  ContentListener NO_OP = new NoOpContentListener();

  void showContent(@NotNull PanelContent newContent);

  void addUpdateListener(@NotNull UpdateListener listener);

}
