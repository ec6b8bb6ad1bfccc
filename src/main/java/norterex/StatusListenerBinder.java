/*
 * Installs itself as a filter target's provider, forwarding every filter query and event to a
 * FilterSource, and refreshes the target whenever the source notifies its listeners.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class StatusListenerBinder implements FilterProvider {
  private final FilterSource source;

  public static void register(@NotNull FilterTarget target, @NotNull FilterSource source) {
    // The instance is reachable only through the provider and listener registrations made in its
    // constructor.
    new StatusListenerBinder(target, source);
  }

  private StatusListenerBinder(@NotNull FilterTarget target, @NotNull FilterSource source) {
    this.source = source;
    target.setFilterProvider(this);
    source.addListener(e -> target.refresh());
  }

  @Override
  public boolean accepts(@NotNull TreeNode node) {
    return source.accepts(node);
  }

  @Override
  public Boolean evaluate(@NotNull FilterKey filter) {
    return source.evaluate(filter);
  }

  @Override
  public boolean matches(@NotNull FilterKey filter) {
    return source.matches(filter);
  }

  @Override
  public void handle(@NotNull FilterEvent event) {
    source.handle(event);
  }

}
