package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Listener that ignores content and drops registered update listeners.
 */
public class NoOpContentListener extends NodeHandlerAdapter implements ContentListener {
  @Override
  public void addUpdateListener(@NotNull UpdateListener listener) {
  }

  @Override
  public void showContent(@NotNull PanelContent newContent) {
  }

}
