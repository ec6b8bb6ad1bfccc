package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;

/**
 * Makes and runs the operations of a branch drop: moving the branch to a commit, or merging refs
 * into the current branch; reloads the panel afterwards.
 */
public final class DropOperations {
  public static final Settings SETTINGS = new Settings();

  private final Runnable reload;

  public DropOperations(@NotNull Runnable reload) {
    this.reload = reload;
  }

  /**
   * One operation per commit: set the dragged branch to it, leaving work tree and index as they are.
   */
  @NotNull
  public List<Operation> forCommits(List commits, DropSource source, RepoRoot root, ActionContext context) {
    List<Operation> operations = new ArrayList<>();
    for (Object commit : commits) {
      CommitId target = ((CommitItem) commit).getId();
      operations.add(new Operation(context, () -> {
        Repository repository = root.git().getRepository();
        RefUpdate update = repository.updateRef(source.refName().name());
        update.setNewObjectId(repository.resolve(target.name()));
        update.setForceUpdate(true);
        RefUpdate.Result result = update.update();
        if (result != RefUpdate.Result.FORCED && result != RefUpdate.Result.FAST_FORWARD
          && result != RefUpdate.Result.NO_CHANGE && result != RefUpdate.Result.NEW) {
          throw new IOException("Cannot move " + source.refName().name() + ": " + result);
        }
        return result;
      }));
    }
    return operations;
  }

  /**
   * One operation per ref: merge it into the current branch.
   */
  @NotNull
  public List<Operation> forRefs(List refs, DropSource source, RepoRoot root, ActionContext context) {
    List<Operation> operations = new ArrayList<>();
    for (Object ref : refs) {
      RefName name = ((RefItem) ref).getRefName();
      operations.add(new Operation(context, () -> {
        MergeResult result = root.git().merge().include(root.git().getRepository().exactRef(name.name())).call();
        if (!result.getMergeStatus().isSuccessful()) {
          throw new IOException("Merge of " + name.name() + " failed: " + result.getMergeStatus());
        }
        return result;
      }));
    }
    return operations;
  }

  /**
   * Runs the operations, stopping at the first that fails and reporting it, then reloads the panel.
   */
  public void execute(List operations) {
    if (operations.isEmpty()) {
      return;
    }
    for (Object item : operations) {
      Operation operation = (Operation) item;
      try {
        operation.command().call();
      } catch (Exception e) {
        operation.context().getResultSink().show("Error", String.valueOf(e));
        break;
      }
    }
    reload.run();
  }

  /**
   * A Git command of a drop, and the context that hears of its failure.
   */
  public record Operation(ActionContext context, Callable<?> command) {
  }

  /**
   * Drag settings, read from system properties.
   */
  public static final class Settings {
    /**
     * True when norterex.dragAllRefs is set: then remote branches can be dragged too.
     */
    public boolean allowsAllRefs() {
      return Boolean.getBoolean("norterex.dragAllRefs");
    }
  }
}
