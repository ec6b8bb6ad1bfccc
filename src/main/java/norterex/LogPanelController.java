/*
 * A tree panel that shows a repository's log and keeps each repository's latest content in a
 * ContentRegistry. show either clears the panel or builds a LogTreeView. It passes the view the
 * stored content, the view options, the previous view and a refresh callback. New content from the
 * callback goes to the content listener, the panel and the registry. Update notifications re-show
 * the current content and refresh on the UI queue. installDropTarget connects branch dragging and
 * dropping to DropOperations.
 */
package norterex;

import java.util.Collections;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogPanelController extends TreePanel {
  private final PanelContext context;
  private final ListenerList listeners = new ListenerList();
  private final ContentListener contentListener;
  private final ContentRegistry registry;
  private final Consumer<PanelContent> refreshCallback;

  @Nullable
  private LogTreeView currentView;

  public static LogPanelController create(
    @NotNull PanelContext context,
    @NotNull StateSource stateSource,
    @Nullable FilterTarget filterTarget,
    @NotNull LinkHandler linkHandler,
    @NotNull ContentListener contentListener,
    @NotNull ResourceSource resourceBundleSource,
    @NotNull ContentRegistry registry
  ) {
    return new LogPanelController(
      linkHandler,
      context,
      stateSource,
      filterTarget,
      contentListener,
      resourceBundleSource,
      registry
    );
  }

  private LogPanelController(
    @NotNull LinkHandler linkHandler,
    @NotNull PanelContext context,
    @NotNull StateSource stateSource,
    @Nullable FilterTarget filterTarget,
    @NotNull ContentListener contentListener,
    @NotNull ResourceSource resourceBundleSource,
    @NotNull ContentRegistry registry
  ) {
    super(linkHandler, stateSource, filterTarget, resourceBundleSource);
    this.context = context;
    this.contentListener = contentListener;
    this.registry = registry;

    // The listener is shown the content before the panel adopts it, and the registry entry is what
    // a later show for the same repository passes to the view.
    refreshCallback = newContent -> {
      contentListener.showContent(newContent);
      setContent(newContent);
      registry.put(newContent.getRepository(), newContent);
    };

    contentListener.addUpdateListener(selection -> {
      PanelContent currentContent = getContent();
      // Updates arriving while the panel has no content are ignored; otherwise the re-show and
      // refresh are deferred to the UI queue, passing this panel.
      if (currentContent != null) {
        UiQueue.invokeLater(() -> {
          contentListener.showContent(currentContent);
          refresh();
        }, this);
      }
    });
  }

  @Override
  public boolean acceptsContent(@Nullable PanelContent newContent) {
    return true;
  }

  public void show(@Nullable Repository repository, @Nullable ViewConfig options) {
    if (repository == null) {
      setContent(null);
      currentView = null;
      return;
    }

    // Null options also store null in the registry for this repository, so a later show hands the
    // view no stored content.
    if (options == null) {
      registry.put(repository, null);
      setContent(null);
      currentView = null;
      return;
    }

    PanelContent content = registry.get(repository);
    currentView = LogTreeView.create(
      repository,
      this,
      contentListener,
      context.getParent(),
      listeners,
      currentView,
      content,
      refreshCallback,
      options.getMode(),
      options.getSorting(),
      options.getFilter(),
      options.getGrouping(),
      options.isEnabled()
    );
  }

  public void installDropTarget(DropOperations targetHandler, LogSelection selection, ActionContext context) {
    setDragSourceProvider(sourceItem -> {
      if (!(sourceItem instanceof BranchNode)) {
        return null;
      }
      BranchNode sourceRef = (BranchNode) sourceItem;
      // Unless the settings allow all refs, only local branches can be dragged; returning null
      // offers no drag items.
      if (!DropOperations.SETTINGS.allowsAllRefs() && !sourceRef.getRefName().isLocalBranch()) {
        return null;
      }

      return Collections.singletonList(sourceRef);
    });
    setDropListener(new DropHandler(targetHandler, selection, context));
  }

}
