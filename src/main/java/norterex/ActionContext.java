package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What an action hands its results to.
 */
public interface ActionContext {
  @NotNull
  LaunchOptions getLaunchOptions();

  @NotNull
  ResultSink getResultSink();
}
