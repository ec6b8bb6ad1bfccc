package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Options of the view an action runs in, and where its results go.
 */
public final class ViewOptions implements ActionContext {
  private final LaunchOptions launchOptions;
  private final ResultSink resultSink;

  public ViewOptions(@NotNull LaunchOptions launchOptions, @NotNull ResultSink resultSink) {
    this.launchOptions = launchOptions;
    this.resultSink = resultSink;
  }

  @NotNull
  @Override
  public LaunchOptions getLaunchOptions() {
    return launchOptions;
  }

  @NotNull
  @Override
  public ResultSink getResultSink() {
    return resultSink;
  }
}
