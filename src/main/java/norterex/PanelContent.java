package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a log panel shows: the rows of one repository's log, in log order.
 */
public final class PanelContent {
  private final Repository repository;
  private final LogMode mode;
  private final List<CommitItem> rows;

  public PanelContent(@NotNull Repository repository, @NotNull LogMode mode, @NotNull List<CommitItem> rows) {
    this.repository = repository;
    this.mode = mode;
    this.rows = rows;
  }

  @NotNull
  public Repository getRepository() {
    return repository;
  }

  @NotNull
  public LogMode getMode() {
    return mode;
  }

  @NotNull
  public List<CommitItem> getRows() {
    return rows;
  }
}
