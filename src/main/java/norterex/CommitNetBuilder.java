/*
 * Builds and incrementally refreshes a commit graph and the per-branch data derived from it, such
 * as divergence counts, head-versus-tracked differences, flow relations and subtree membership.
 * Each update gathers the ref tips into a set of dirty nodes and loads their nodes into the net.
 * It then decides whether to drop all cached walk state, by comparing the node store key, the node
 * checksum and the identity of the roots with the previous run. Next it prepares several walk
 * objects, runs one shared walk over the dirty nodes and completes each walk before building the
 * head, flow, subtree and branch results from them. The walk objects, ref states and dirty set
 * persist between calls until resetCaches clears them, and every public instance method is
 * synchronized.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.IntProperty;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitNetBuilder {
	private static final Log commitNetLog = LogFactory.getLog("norterex.commitnet");
	private static final Log statisticsLog = LogFactory.getLog("norterex.statistics.commitnet");

	private static final BooleanProperty debugProp = new DebugFlagProp();
	public static final IntProperty subtreeDepthProp = new SubtreeDepthProp();

	@NotNull
	private final RepositoryUpdater cacheUpdater;

	/**
	 * Passed on to buildSubtreeInfo, where it gates the bounded first-parent search used when
	 * neither pair walk applies.
	 */
	private final boolean cacheEnabled;

	/**
	 * Accumulates commits that the next walk must visit: every update adds the current ref tips,
	 * and resetCaches clears the set.
	 */
	private final Set dirtyNodes;
	/**
	 * Per local branch RefState, keyed by RefName; entries persist across updates so that an
	 * unchanged state keeps its cached flow.
	 */
	final Map refStates;
	final WalkStats walkStats;

	CommitNet currentNet;
	ReachabilityWalk reachabilityWalk;
	DivergenceWalk divergenceWalk;
	PairWalk headWalk;
	PairWalk flowBranchWalk;
	PairWalk flowMainWalk;
	RefStore refStore;
	NetRoots currentRoots;

	Set extraRefs;
	SubtreeCache subtreeCache;
	Map branchInfos;

	HeadInfo headInfo;
	FlowInfo flowInfo;
	SubtreeInfo subtreeInfo;

	/**
	 * Node store key and checksum of the previous update, compared with the current ones to detect
	 * changed refs; a null checksum means no update has completed yet.
	 */
	private Object lastRefsKey;
	private BigInteger lastChecksum;
	/**
	 * Only while true can a changed key or checksum count as changed refs; nothing in this class
	 * sets it to false.
	 */
	private boolean incrementalEnabled;

	public static boolean isDebugLogging() {
		return debugProp.getValue();
	}

	/**
	 * Shows the initializing text only when the node store is still empty, i.e. on the first load
	 * of this net, then delegates the actual node update to the net.
	 */
	public static NodeUpdateResult buildNodes(
			@NotNull CommitNet net,
			@NotNull Collection commits,
			@NotNull RepositoryContext context,
			@NotNull BoolHolder checkAbort,
			@NotNull LoadOptions options,
			@NotNull ProgressMonitor progressMonitor
	) throws CommandException {
		if (net.getNodeStore().isEmpty()) {
			progressMonitor.setText(Localizer.translate("Initializing Log-Cache"));
		}

		return net.updateNodes(commits, context, checkAbort, options);
	}

	public CommitNetBuilder(@NotNull RepositoryUpdater cacheUpdater) {
		this(cacheUpdater, true);
	}

	/**
	 * Fields are set before resetCaches runs, because resetCaches resets the walk objects it is
	 * handed and also supplies the first non-null currentRoots.
	 */
	public CommitNetBuilder(@NotNull RepositoryUpdater cacheUpdater, boolean cacheEnabled) {
		this.dirtyNodes = new HashSet();
		this.refStates = new HashMap();
		this.walkStats = new WalkStats();
		this.refStore = RefStore.empty();
		this.extraRefs = Collections.emptySet();
		this.branchInfos = new HashMap();
		this.headInfo = new HeadInfo(null, null, null, null, null);
		this.flowInfo = new FlowInfo(null, null, null);
		this.subtreeInfo = SubtreeInfo.EMPTY;
		this.incrementalEnabled = true;
		this.cacheUpdater = cacheUpdater;
		this.cacheEnabled = cacheEnabled;
		this.reachabilityWalk = ReachabilityWalk.create();
		this.divergenceWalk = DivergenceWalk.create();
		this.headWalk = PairWalk.create();
		this.flowBranchWalk = PairWalk.create();
		this.flowMainWalk = PairWalk.create();
		this.subtreeCache = SubtreeCache.create();
		// Without this call currentRoots would stay null, and the equals calls in createNet and in
		// the update lambda would throw.
		this.resetCaches();
	}

	public synchronized boolean hasCurrentNet() {
		return this.currentNet != null;
	}

	/**
	 * Call only after an update has set currentNet, as it is dereferenced here without a check;
	 * the task result is carried out of the graph callback through the holder.
	 */
	public synchronized Object runInNet(@NotNull NetTask task) throws CommandException {
		ThreadChecks.checkThread();
		final ObjectHolder result = new ObjectHolder();
		this.currentNet.runWithGraph(x -> result.set(task.run(new NetRunContext(this, x, this.currentNet, this.currentRoots))));
		return result.get();
	}

	public synchronized CommitNet createNet(
			@NotNull NodeStore netKey,
			@NotNull NetRoots roots
	) {
		// Reusing the existing instance for equal roots keeps identity comparison meaningful: the
		// update treats a roots object that is not the same instance as changed roots and
		// rebuilds.
		if (this.currentRoots.equals(roots)) {
			roots = this.currentRoots;
		}

		return new CommitNet(netKey, roots);
	}

	public synchronized void updateCommitNet(
			@NotNull final RefStore refs,
			@NotNull final Set debugRefs,
			final boolean showExtraRefs,
			final @NotNull CommitNet net,
			final @NotNull RepositoryContext context,
			@NotNull SubtreeRootProvider subtreeUpdater,
			@NotNull final LoadOptions options,
			@NotNull final ProgressMonitor progressMonitor
	) throws CommandException {
		this.updateCommitNetWithStats(refs, debugRefs, showExtraRefs, net, context, subtreeUpdater, new BoolHolder(), options, progressMonitor);
	}

	public synchronized void updateCommitNetWithStats (
			@NotNull final RefStore refs,
			@NotNull final Set debugRefs,
			final boolean showExtraRefs,
			final @NotNull CommitNet net,
			final @NotNull RepositoryContext context,
			@NotNull SubtreeRootProvider subtreeUpdater,
			final BoolHolder checkAbort,
			@NotNull final LoadOptions options,
			@NotNull final ProgressMonitor progressMonitor
	) throws CommandException {
		ThreadChecks.checkThread();
		// Null debug refs would end up in the tip set and the dirty set, so they are rejected up
		// front.
		Checks.check(!debugRefs.contains(null));
		final Stopwatch stopwatch = new Stopwatch();
		final boolean debugLog = debugProp.getValue();

		this.currentNet = net;
		final RefSnapshot snapshot = refs.getSnapshot();
		final RefName headRefName = snapshot.getCurrentBranch(false);
		// Copied first because resetCaches stores the immutable empty set, on which addAll with a
		// non-empty collection would throw.
		this.extraRefs = new HashSet(this.extraRefs);
		final Repository repository = context.getRepository();
		if (headRefName != null) {
			this.extraRefs.addAll(Repository.getExtraRefs(headRefName, repository));
		}

		repository.refresh();

		// The walk tips are the snapshot tips plus the debug refs, plus the extra refs only when
		// asked to show them; the node load below always includes the extra refs.
		final Set currentRefTips = new HashSet(snapshot.getTipCommits());
		currentRefTips.addAll(debugRefs);
		if (showExtraRefs) {
			currentRefTips.addAll(this.extraRefs);
		}

		this.dirtyNodes.addAll(currentRefTips);
		// Snapshot of the counters before this update, so the timing log can report only the work
		// done by this call.
		final WalkStats prevStats = this.walkStats.copy();

		final BoolHolder shouldRebuild = new BoolHolder(false);
		final ObjectHolder headCommit = new ObjectHolder();
		final ObjectHolder nodesStamp = new ObjectHolder(0L);
		final ObjectHolder walkStamp = new ObjectHolder(0L);
		final ObjectHolder subtreeStamp = new ObjectHolder(0L);
		final ObjectHolder nodeStats = new ObjectHolder(null);
		final ObjectHolder walkResult = new ObjectHolder(null);

		try {
			net.runLocked(() -> {
				stopwatch.lap();

				final NetRoots currentRoots = net.getRoots();
				// Asserts the invariant that createNet sets up: roots equal to the cached ones
				// must also be the same instance.
				Checks.check(!this.currentRoots.equals(currentRoots) || currentRoots == this.currentRoots);

				final NodeStore netRefsKey = net.getNodeStore();
				final Set oldSubtreeRefs = subtreeUpdater.getRoots();
				// Loads nodes for the dirty tips, the extra refs and the subtree roots known
				// before this update; the returned checksum feeds the change test below.
				nodeStats.set(buildNodes(net, CollectionUtil.union(new Collection[]{this.dirtyNodes, this.extraRefs, oldSubtreeRefs}), context, checkAbort, options, progressMonitor));
				final BigInteger checksum = Checks.notNull((NodeUpdateResult)nodeStats.get()).getChecksum();
				final boolean refsChanged = this.incrementalEnabled &&
						(netRefsKey != this.lastRefsKey || !Objects.equals(checksum, this.lastChecksum));

				// A rebuild needs a previous checksum, so the very first update never rebuilds.
				// Afterwards it happens when the store key or checksum changed (with incremental
				// mode on) or the roots are a different instance.
				shouldRebuild.set(this.lastChecksum != null && (refsChanged || currentRoots != this.currentRoots));
				if (shouldRebuild.get()) {
					commitNetLog.info("Rebuilding Commit Net for " + net.getDisplayName());
					this.walkStats.rebuildCount++;
					this.resetCaches();
					// resetCaches has just cleared the dirty set, so the tips are added again to
					// make the walk start from them.
					this.dirtyNodes.addAll(currentRefTips);
				}

				nodesStamp.set(stopwatch.lap());

				if (subtreeUpdater.isInitializing()) {
					progressMonitor.setText(Localizer.translate("Initializing Subtree-Cache"));
				}

				final TreeProvider treeProvider = TreeProvider.create(this.dirtyNodes, net);
				subtreeUpdater.update(this.dirtyNodes, context, treeProvider);
				final Set newSubtreeRefs = subtreeUpdater.getRoots();
				// New subtree roots only require a second node load if at least one of them has no
				// node in the graph yet; roots that are already subsets of the old set skip the
				// check.
				if (!oldSubtreeRefs.containsAll(newSubtreeRefs)) {
					final BoolHolder newSubtreeTips = new BoolHolder(false);
					net.runWithGraph(x -> {
						for (final CommitId ref : (Set<CommitId>)newSubtreeRefs) {
							newSubtreeTips.set(newSubtreeTips.get() || x.findNode(ref) == null);
						}
					});
					if (newSubtreeTips.get()) {
						commitNetLog.info("Re-updating node cache due to new subtree roots " + net.getDisplayName());
						buildNodes(net, CollectionUtil.union(new Collection[]{this.dirtyNodes, this.extraRefs, newSubtreeRefs}), context, checkAbort, options, progressMonitor);
					}
				}

				subtreeStamp.set(stopwatch.lap());
				// Order matters here. refStore must be assigned before collectWalkRoots reads it,
				// collectWalkRoots must fill refStates before getHeadRefPair reads them, and every
				// walk must be prepared before the shared walk and completed before its results
				// are read.
				net.runWithGraph(u -> {
					this.lastRefsKey = netRefsKey;
					this.lastChecksum = checksum;
					this.refStore = refs;
					this.currentRoots = currentRoots;
					final RemoteConfigs refInfo = refs.getRemoteConfigs();
					final WalkCollector collector = net.getCollector();
					final List walkRefs = this.collectWalkRoots();
					// Reachability is seeded from the snapshot refs that are not ignored plus the
					// debug refs, with ignored ref commits passed as the skip set.
					this.reachabilityWalk.prepare(splitRefs(snapshot, refInfo, debugRefs, debugLog), u, collector);
					this.divergenceWalk.prepare(walkRefs, u, collector);
					final Pair headPair = this.getHeadRefPair();
					this.headWalk.prepare((CommitId)headPair.first, (CommitId)headPair.second, collector);
					// flowBranchWalk compares the current commit with the branch commit, and
					// flowMainWalk compares the branch commit with the main commit; buildFlowInfo
					// relies on this pairing.
					final RefFlowSet flowPair = RefFlowSet.create(headRefName, refs, repository);
					this.flowBranchWalk.prepare(flowPair.currentCommit, flowPair.branchCommit, collector);
					this.flowMainWalk.prepare(flowPair.branchCommit, flowPair.mainCommit, collector);
					this.subtreeCache.prepare(u, collector, subtreeUpdater, currentRefTips);
					// One walk over the dirty nodes serves all prepared calculations through the
					// listener, instead of a separate traversal for each.
					walkResult.set(net.walk(this.dirtyNodes, new RefCacheListener(this)));
					this.reachabilityWalk.complete(net);
					this.divergenceWalk.complete();
					this.headWalk.complete();
					this.flowBranchWalk.complete();
					this.flowMainWalk.complete();
					this.subtreeCache.complete();
					this.walkStats.reachability = this.reachabilityWalk.getProcessedCount();
					this.walkStats.divergences = this.divergenceWalk.getProcessedCount();
					this.walkStats.headWalk = this.headWalk.getProcessedCount();
					this.walkStats.flowBranchWalk = this.flowBranchWalk.getProcessedCount();
					this.walkStats.flowMainWalk = this.flowMainWalk.getProcessedCount();
					this.walkStats.subtrees = this.subtreeCache.getProcessedCount();
					final CommitId headRef = refs.getHeadCommit();
					// The head node is looked up in the graph only when the store reports a head
					// commit; a detached or unborn head gives null.
					headCommit.set(headRef != null ? u.findNode(headRef) : null);
					// Must run after divergenceWalk.complete, since it reads each comparison's
					// divergence to fill ahead and behind counts.
					this.computeRefFlows();
					this.headInfo = buildHeadInfo(headRef, headRefName, this.headWalk, collector, net);
					this.flowInfo = buildFlowInfo(flowPair, this.flowBranchWalk, this.flowMainWalk, refs);
					this.subtreeInfo = buildSubtreeInfo((CommitNode)headCommit.get(), this.headWalk, this.flowBranchWalk, this.flowMainWalk, u.getGraph(), this.reachabilityWalk, this.cacheEnabled);
					this.branchInfos = buildBranchInfos(this.subtreeCache, (CommitNode)headCommit.get());
					walkStamp.set(stopwatch.lap());
				});
			});
		} catch (final MissingCommitException ex) {
			final CommitNode missing = ex.getNode();
			throw new CommandException("Missing commit " + CommitIdFormat.format(missing.getCommitId()),
					"NorteRex has failed to look up commit " + missing.getCommitId().getHash() + " in repository:\n\n" +
					context.getRepository().getDisplayPath() +
					"\n\nThis usually indicates that your .git-admin area is slighly inconsistent and may be a result of shallowing/unshallowing your clone or problems in combination with partial clones.\n\n" +
					"The easiest way to resolve this is to create a fresh clone of your repository. If you encounter this problem frequently, please let us know at " +
					ProductInfo.getSupportContact() + ".");
		}

		try {
			this.cacheUpdater.update(this.dirtyNodes, refs.getRemoteConfigs(), context, net, this);
		} catch (final CommandException ex) {
			// On failure every cached walk state is dropped, so the next update starts from empty
			// caches instead of partly updated ones.
			this.resetCaches();
			throw ex;
		}

		// walkStatsDiff holds only this call's counts, and reflogStamp measures the cache updater
		// step that ran since the previous lap.
		final WalkStats walkStatsDiff = this.walkStats.diff(prevStats);
		final long reflogStamp = stopwatch.lap();
		final NodeUpdateResult nodeStatsValue = (NodeUpdateResult)nodeStats.getNotNull();
		final WalkResult walkStatsValue = (WalkResult)walkResult.getNotNull();
		Stopwatch.logTiming(stopwatch.elapsed(),
				"building Commit Net for " + net.getDisplayName() + ": " + snapshot.getRefNames().size() + " refs, " +
						nodesStamp.get() + "ms nodes update [" + nodeStatsValue.getLoadedCount() + " loaded, " + nodeStatsValue.getProcessedCount() + " processed, " + net.getRoots().getShallowCount() + " shallow commits], " +
						subtreeStamp.get() + "ms subtreecache update, " +
						walkStamp.get() + "ms walk of " + walkStatsDiff.walkedNodes + " nodes [" + walkStatsValue.getLoadedCount() + " loaded, " + walkStatsValue.getProcessedCount() + " processed] for calculations [" +
						walkStatsDiff.divergences + " divergences, " +
						walkStatsDiff.reachability + " reachability, " +
						walkStatsDiff.headWalk + " head walk, " +
						walkStatsDiff.flowBranchWalk + " flow branch walk, " +
						walkStatsDiff.flowMainWalk + " flow main walk, " +
						walkStatsDiff.subtrees + " subtrees" +
						(shouldRebuild.get() ? ", rebuild" : "") + "], " +
						reflogStamp + "ms reflog",
						statisticsLog);

		if (statisticsLog.isDebugEnabled()) {
			statisticsLog.debug("  Reachability    : " + this.reachabilityWalk.getAllocatedCells() + " allocated cells, " + this.reachabilityWalk.getProcessedCount() + " processed nodes overall");
			statisticsLog.debug("  Divergence      : " + this.divergenceWalk.getAllocatedCells() + " allocated cells, " + this.divergenceWalk.getProcessedCount() + " processed nodes overall");
			statisticsLog.debug("  Head walk       : " + this.headWalk.getAllocatedCells() + " allocated cells, " + this.headWalk.getProcessedCount() + " processed nodes overall");
			statisticsLog.debug("  Flow branch walk: " + this.flowBranchWalk.getAllocatedCells() + " allocated cells, " + this.flowBranchWalk.getProcessedCount() + " processed nodes overall");
			statisticsLog.debug("  Flow main walk  : " + this.flowMainWalk.getAllocatedCells() + " allocated cells, " + this.flowMainWalk.getProcessedCount() + " processed nodes overall");
			statisticsLog.debug("  Subtrees        : " + this.subtreeCache.getAllocatedCells() + " allocated cells, " + this.subtreeCache.getProcessedCount() + " processed nodes overall");
		}
	}

	public synchronized int getNodeCount() {
		return this.currentNet.getNodeStore().getNodeCount();
	}

	/**
	 * Clears every incremental state. currentRoots becomes a fresh empty roots object, so the next
	 * update's identity check sees changed roots when no rebuild happens in between.
	 */
	private void resetCaches() {
		this.dirtyNodes.clear();
		this.refStates.clear();
		this.currentRoots = NetRoots.of(Collections.emptySet());
		this.reachabilityWalk = ReachabilityWalk.reset(this.reachabilityWalk);
		this.divergenceWalk = DivergenceWalk.reset(this.divergenceWalk);
		this.headWalk = PairWalk.reset(this.headWalk);
		this.flowBranchWalk = PairWalk.reset(this.flowBranchWalk);
		this.flowMainWalk = PairWalk.reset(this.flowMainWalk);
		this.subtreeCache = SubtreeCache.reset(this.subtreeCache);
		this.refStore = RefStore.empty();
		this.extraRefs = Collections.emptySet();
	}

	@NotNull
	private List collectWalkRoots() {
		final List candidateRefs = new ArrayList();
		for (final RefName ref : (Set<RefName>)this.refStore.getRefNames()) {
			if (ref.isLocalBranch()) {
				candidateRefs.add(ref);
			}
		}

		candidateRefs.sort(RefNameComparator.INSTANCE);

		final List refs = new ArrayList();
		for (final RefName ref : (List<RefName>)candidateRefs) {
			// Both follow flags are true, so a local branch tracking another local branch resolves
			// as long as the tracked branch has a commit.
			RefState newState = resolveRefState(ref, this.refStore, true, true);
			if (newState == null) {
				this.refStates.remove(ref);
				continue;
			}

			// An equal stored state is kept in place of the new one so that its cached flow
			// survives; a changed state replaces it and has its flow cleared.
			RefState state = (RefState)this.refStates.get(ref);
			if (state != null && state.equals(newState)) {
				newState = state;
			} else {
				state = newState;
				this.refStates.put(ref, state);
				state.flow = null; // invalidate cache due to changed comparison values
			}


			// Branches without a comparison value still keep their state but add nothing to the
			// divergence walk.
			if (state.comparison != null) {
				refs.add(state.comparison);
			}
		}

		return refs;
	}

	@NotNull
	private Pair getHeadRefPair() {
		final RefState state = (RefState)this.refStates.get(this.refStore.getCurrentBranch());
		if (state == null) {
			return new Pair(null, null);
		} else {
			return new Pair(state.commit, state.trackedCommit);
		}
	}

	/**
	 * Rebuilds the flow of every stored ref state from the completed divergence walk; a state
	 * without a comparison gets zero ahead and behind.
	 */
	private void computeRefFlows() {
		for (final RefName refName : (Set<RefName>)this.refStates.keySet()) {
			final RefState refState = (RefState)this.refStates.get(refName);
			final Divergence diff = refState.comparison != null ? this.divergenceWalk.getDivergence(refState.comparison) : null;
			final RefName track = refState.trackedRef;
			final CommitId headHash = refState.referrerCommit;
			final RefName headRef = refState.referrer;

			final RefName referer;
			final RefName trackedBranch;
			// When the tracked ref is a local branch it becomes the referer and there is no
			// tracked branch. Otherwise the tracked ref is the tracked branch, and it is also the
			// referer only when tracking was configured rather than found by lookup.
			if (track != null && track.isLocalBranch()) {
				referer = track;
				trackedBranch = null;
			} else {
				referer = refState.hasTracking ? track : null;
				trackedBranch = track;
			}

			final int aheadCount = diff != null ? diff.getCount(true) : 0;
			final int behindCount = diff != null ? diff.getCount(false) : 0;
			refState.flow = new RefFlow(refName, referer, trackedBranch, aheadCount, behindCount, headRef, headHash);
		}
	}

	@NotNull
	private static HeadInfo buildHeadInfo(
			@Nullable final CommitId scrollTo,
			@Nullable final RefName headRefName,
			@NotNull PairWalk headWalk,
			@NotNull WalkCollector collector,
			@NotNull CommitGraph graph
	) throws CommandException {
		final CommitNode headNode = headWalk.getFirstNode();
		final CommitNode remoteNode = headWalk.getSecondNode();

		// Without a current branch name everything is null; with a name but a missing side, only
		// the commit to scroll to is kept.
		if (headRefName != null) {
			if (headNode != null && remoteNode != null) {
				final List headEntries = headWalk.getFirstOnly();
				final List remoteEntries = headWalk.getSecondOnly();
				final List headCacheList = headEntries.stream().map(e -> ((CommitNode)e).getCommitId()).toList();
				final List remoteCacheList = remoteEntries.stream().map(e -> ((CommitNode)e).getCommitId()).toList();
				final Set treeTipSet = new HashSet();
				// Tips are checked against the opposite side's node: head-only commits against the
				// remote node and remote-only commits against the head node, both into one result
				// set.
				collectUnreachableTips(remoteNode, headEntries, graph, collector, treeTipSet);
				collectUnreachableTips(headNode, remoteEntries, graph, collector, treeTipSet);
				return new HeadInfo(new HashSet(headCacheList), new HashSet(remoteCacheList), treeTipSet, headNode.getCommitId(), remoteNode.getCommitId());
			} else {
				return new HeadInfo(null, null, null, scrollTo, null);
			}
		}

		return new HeadInfo(null, null, null, null, null);
	}

	/**
	 * Adds to result each tip that is not linked to entryNode through marked parents. Example:
	 * with entry R marked, tips listed as [B, A], A's parent R and B's parent A, A is visited
	 * first and marked, then B is marked through A, so nothing is added.
	 */
	private static void collectUnreachableTips(
			@NotNull CommitNode entryNode,
			@NotNull List tips,
			@NotNull CommitGraph graph,
			@NotNull WalkCollector collector,
			@NotNull Set result
	) throws CommandException {
		final NodeMarker reachability = new NodeMarker(collector);
		reachability.mark(entryNode);

		// Visiting from the end means that, for lists running from descendants to ancestors, a
		// parent tip is already marked before its child is tested.
		for(int i = tips.size() - 1; i >= 0; --i) {
			final CommitNode tip = (CommitNode)tips.get(i);
			graph.forEachParent(tip, (node, depth, index) -> {
				if (reachability.isMarked(node)) {
					reachability.mark(tip);
					return false;
				} else {
					return true;
				}
			});
		}

		// Second pass so that marks set by later tips in the first loop count for every tip.
		for(int i = tips.size() - 1; i >= 0; --i) {
			final CommitNode tip = (CommitNode)tips.get(i);
			if (!reachability.isMarked(tip)) {
				result.add(tip.getCommitId());
			}
		}
	}

	/**
	 * Picks the commit list for the subtree view. It prefers the flow branch walk when its
	 * branch-only commits cover all head-only commits, then the head walk, then a bounded
	 * first-parent search from the head, and otherwise nothing.
	 */
	private static SubtreeInfo buildSubtreeInfo(
			@Nullable CommitNode scrollTo,
			@NotNull PairWalk headWalk,
			@NotNull PairWalk branchWalk,
			@NotNull PairWalk mainWalk,
			@NotNull CommitGraph graph,
			@NotNull ReachabilityWalk reachabilityWalk,
			boolean cacheEnabled
	) throws CommandException {
		final List headList = headWalk.getFirstOnly();
		final List branchList = branchWalk.getFirstOnly();
		final Set headSet = new HashSet(headList);
		final List list;
		final List old;
		final CommitId ref;
		// The containment test means the flow branch walk is used only if it shows at least
		// everything the head walk would show.
		if (branchWalk.getFirstNode() != null && branchWalk.getSecondNode() != null && branchList.size() >= 1 && new HashSet(branchList).containsAll(headSet)) {
			list = new ArrayList(branchList);
			addSubtreeTip(branchWalk, list);
			// When the branch has nothing the main line lacks, the main-only commits are also
			// shown as old, followed by the branch walk's second-only commits.
			if (mainWalk.getFirstOnly().isEmpty()) {
				old = CollectionUtil.concat(new List[]{mainWalk.getSecondOnly(), branchWalk.getSecondOnly()});
			} else {
				old = new ArrayList(branchWalk.getSecondOnly());
			}

			ref = ((CommitNode)branchList.getFirst()).getCommitId();
			final Set listSet = new HashSet(list);

			// Trailing old commits that already appear in the new list are trimmed from the end so
			// that they are not shown twice.
			while (old.size() >= 1 && listSet.contains(old.getLast())) {
				old.removeLast();
			}
		} else if (scrollTo != null && headWalk.getFirstNode() != null && headWalk.getSecondNode() != null) {
			list = new ArrayList(headList);
			addSubtreeTip(headWalk, list);
			old = headWalk.getSecondOnly();
			// The head-walk case requires that the scroll target is exactly the walk's first node.
			Checks.check(scrollTo == headWalk.getFirstNode());
			ref = scrollTo.getCommitId();
		} else if (scrollTo != null && cacheEnabled) {
			list = new ArrayList();
			ref = scrollTo.getCommitId();
			old = List.of();
			final ObjectHolder searchwalk = new ObjectHolder(scrollTo);
			final int maxDepth = subtreeDepthProp.getValue();

			// A first-parent walk from scrollTo that stops after maxDepth nodes, after the first
			// reachable node or at a root commit, whichever comes first. With depth 3 and no
			// reachable node, list holds scrollTo and its next two first-parent ancestors.
			for(int i = 0; i < maxDepth && searchwalk.get() != null; ++i) {
				final CommitNode nextnode = (CommitNode)searchwalk.getNotNull();
				list.add(nextnode);
				if (reachabilityWalk.isReachable(nextnode)) {
					break;
				}

				searchwalk.set(null);
				graph.forEachParent(nextnode, (next, depth, index) -> {
					searchwalk.set(next);
					return false;
				});
			}
		} else {
			list = List.of();
			ref = null;
			old = List.of();
		}

		// Both lists are reduced to their first-parent chains before being stored as commit ids.
		return new SubtreeInfo(ref, expandCommits(list, graph), expandCommits(old, graph));
	}

	/**
	 * Appends a commit joining the two sides of a pair walk, when one can be found. Example:
	 * first-only [C2, C1] with C1's parents containing the second node M and second-only empty
	 * appends M.
	 */
	private static void addSubtreeTip(
			@NotNull PairWalk walk,
			@NotNull List combinedList
	) {
		final List firstOnly = walk.getFirstOnly();
		final List secondOnly = walk.getSecondOnly();
		final CommitNode headNode = walk.getFirstNode();
		final CommitNode remoteNode = walk.getSecondNode();
		// With both sides empty the walk found no difference, and the caller's list must still be
		// empty too.
		if (!firstOnly.isEmpty() || !secondOnly.isEmpty()) {
			final CommitNode lastOriginalNode = firstOnly.size() > 0 ? (CommitNode)firstOnly.getLast() : null;
			final CommitNode[] parentsOfLastOriginalNode = lastOriginalNode != null ? CommitNode.getParents(lastOriginalNode) : null;
			final CommitNode lastCommonNode = secondOnly.size() > 0 ? (CommitNode)secondOnly.getLast() : null;
			final CommitNode[] parentsOfLastCommonNode = lastCommonNode != null ? CommitNode.getParents(lastCommonNode) : null;
			if (lastCommonNode == null && parentsOfLastOriginalNode != null && Arrays.asList(parentsOfLastOriginalNode).contains(remoteNode)) {
				combinedList.add(remoteNode);
			} else if (lastOriginalNode == null && parentsOfLastCommonNode != null && Arrays.asList(parentsOfLastCommonNode).contains(headNode)) {
				combinedList.add(headNode);
			} else if (parentsOfLastOriginalNode != null && parentsOfLastOriginalNode.length == 1 && parentsOfLastCommonNode != null && parentsOfLastCommonNode.length == 1 && parentsOfLastOriginalNode[0] == parentsOfLastCommonNode[0]) {
				combinedList.add(parentsOfLastOriginalNode[0]);
			}

		} else {
			Checks.check(combinedList.isEmpty());
		}
	}

	/**
	 * Keeps only nodes forming a first-parent chain from the first node. Example: [A, X, B] with
	 * A's first parent B gives [A, B], as X is not the expected next commit and is skipped.
	 */
	private static List expandCommits(
			@NotNull List nodes,
			@NotNull CommitGraph graph
	) throws CommandException {
		if (nodes.isEmpty()) {
			return List.of();
		} else {
			final List result = new ArrayList();
			final ObjectHolder searchwalk = new ObjectHolder(((CommitNode)nodes.getFirst()).getCommitId());

			for (CommitNode commitNode : (List<CommitNode>)nodes) {
				final CommitId nextHash = commitNode.getCommitId();
				// The callback returns false after the first parent, so only the first parent
				// becomes the next expected commit.
				if (nextHash == searchwalk.get()) {
					result.add(nextHash);
					graph.forEachParent(commitNode, (next, depth, index) -> {
						searchwalk.set(next.getCommitId());
						return false;
					});
				}
			}

			return result;
		}
	}

	/**
	 * The default key always maps to the empty info. Every subtree key lists its prefixes and,
	 * when there is a head node, the prefixes whose subtree contains it.
	 */
	private static Map buildBranchInfos(@NotNull SubtreeCache subtreeCache, @Nullable CommitNode headNode) {
		final Map result = new HashMap();
		result.put(SubtreeKey.DEFAULT, BranchInfo.EMPTY);
		for(SubtreeKey key : (Set<SubtreeKey>)subtreeCache.getKeys()) {
			final Set branchRefs = key.getPrefixes();
			final Set containingBranches = new HashSet();
			if (headNode != null) {
				for(PathPrefix branchName : (Set<PathPrefix>)branchRefs) {
					if (subtreeCache.contains(headNode, branchName)) {
						containingBranches.add(branchName);
					}
				}
			}

			result.put(key, new BranchInfo(branchRefs, containingBranches, headNode != null ? headNode.getCommitId() : null));
		}

		return result;
	}

	/**
	 * The debug refs always start in fromRefs. Each snapshot ref commit then goes to skipRefs if
	 * it is a remote branch or tag, and to fromRefs otherwise, so local branches are never skipped
	 * here.
	 */
	private static RefSplit splitRefs(
			@NotNull RefSnapshot snapshot,
			@NotNull RemoteConfigs refInfo,
			@NotNull Set debugRefs,
			boolean debugLog
	) {
		final Set fromRefs = new HashSet(debugRefs);
		final Set skipRefs = new HashSet();
		for (final RefName refName : (Set<RefName>)snapshot.getRefNames()) {
			if (isIgnoredRef(refName, false, true, true, refInfo, debugLog)) {
				skipRefs.add(snapshot.getCommit(refName));
			} else {
				fromRefs.add(snapshot.getCommit(refName));
			}
		}

		return new RefSplit(fromRefs, skipRefs);
	}

	/**
	 * With ignoreRemotes set, every remote branch returns true; the remote lookup only decides
	 * whether a mirror ref is also logged, which happens only when debugLog is on.
	 */
	private static boolean isIgnoredRef(
			final RefName ref,
			final boolean ignoreLocalBranches,
			final boolean ignoreRemotes,
			final boolean ignoreTags,
			@NotNull RemoteConfigs refInfo,
			boolean debugLog
	) {
		if (ignoreLocalBranches && ref.isLocalBranch()) {
			return true;
		} else if (ignoreRemotes && ref.isRemoteBranch()) {
			if (!debugLog) {
				return true;
			}

			final RemoteName remoteConfigRef = ref.getRemoteName();
			if (remoteConfigRef == null) {
				return true;
			}

			final Remote remote = refInfo.getRemote(remoteConfigRef);
			if (remote == null || !remote.isMirror()) {
				return true;
			}

			commitNetLog.debugLazy(() -> "Ignoring mirror ref " + ref);
			return true;
		}

		return ignoreTags && ref.isTag();
	}

	/**
	 * Returns null for any name that is not a local branch or has no commit.
	 */
	@Nullable
	private static RefState resolveRefState(
			@NotNull final RefName name,
			@NotNull final RefStore refStore,
			final boolean followRemoteTracking,
			final boolean followTrackedBranches
	) {
		if (!name.isLocalBranch()) {
			return null;
		} else {
			final CommitId commit = refStore.getCommit(name);
			if (commit == null) {
				return null;
			} else {
				final TrackingInfo remoteTracking = refStore.getTracking(name);
				final RefName remoteName = remoteTracking != null ? remoteTracking.getTrackedRef() : null;
				// A local branch that tracks another local branch resolves only when following is
				// enabled and the tracked branch has a commit; it carries no referrer.
				if (remoteName != null && remoteName.isLocalBranch()) {
					if (!followRemoteTracking) {
						return null;
					} else {
						final CommitId trackedHash = refStore.getCommit(remoteName);
						if (trackedHash == null) {
							return null;
						} else {
							return new RefState(name, remoteName, true, null, commit, trackedHash, null);
						}
					}
				} else {
					// Without a configured tracked ref, one is looked up. The state records
					// whether tracking was configured, and its tracked commit may be null when the
					// tracked ref has no commit.
					RefName trackedName = remoteName;
					if (remoteName == null) {
						trackedName = refStore.findTrackedRef(name, null, false);
					}

					if (trackedName == null && !followTrackedBranches) {
						return null;
					} else {
						final CommitId trackedCommit = trackedName != null ? refStore.getCommit(trackedName) : null;
						final Tuple referrers = refStore.findReferrers(name, null, false, false);
						final List referrerNames = referrers != null ? (List)referrers.first : Collections.emptyList();
						final RefName firstReferrer = referrerNames.size() > 0 ? (RefName)referrerNames.getFirst() : null;
						final CommitId firstReferrerCommit = firstReferrer != null ? refStore.getCommit(firstReferrer) : null;
						return new RefState(name, trackedName, remoteName != null, firstReferrer, commit, trackedCommit, firstReferrerCommit);
					}
				}
			}
		}
	}

	/**
	 * Returns empty flow info without a head commit. Otherwise it picks the ref to track and lists
	 * branch-only commits that neither side of the main walk contains.
	 */
	private static FlowInfo buildFlowInfo(
			@NotNull RefFlowSet refs,
			@NotNull PairWalk branchWalk,
			PairWalk mainWalk,
			@NotNull RefStore refStore
	) {
		final CommitId headHash = refStore.getHeadCommit();
		if (headHash == null) {
			return new FlowInfo(null, null, null);
		} else {
			final CommitId headRefTarget = refs.branchCommit;
			final CommitId remoteRefTarget = refs.mainCommit;
			final RefName headRef = refs.branchRef;
			final RefName remoteRef = refs.mainRef;
			final RefName currentTrackHeadRef;
			// The main ref wins when it resolves and either the branch side is incomplete or the
			// branch has nothing the main line lacks; otherwise the branch ref is used if it
			// resolves.
			if (remoteRefTarget != null && remoteRef != null && (headRef == null || headRefTarget == null || mainWalk.getFirstOnly().isEmpty())) {
				currentTrackHeadRef = refs.mainRef;
			} else if (headRefTarget != null && headRef != null) {
				currentTrackHeadRef = headRef;
			} else {
				currentTrackHeadRef = null;
			}

			final Set mainWalkRefs;
			if (currentTrackHeadRef != null) {
				final Set mainWalkCommits = CollectionUtil.union(new Collection[]{(Collection)mainWalk.getFirstOnly().stream().map((entry) -> {
					return ((CommitNode)entry).getCommitId();
				}).collect(Collectors.toSet()), (Collection)mainWalk.getSecondOnly().stream().map((entry) -> {
					return ((CommitNode)entry).getCommitId();
				}).collect(Collectors.toSet())});
				// Built only when some ref was chosen; the set is null, not empty, when no ref
				// resolves.
				mainWalkRefs = (Set)branchWalk.getFirstOnly().stream().map((entry) -> {
					return ((CommitNode)entry).getCommitId();
				}).filter((commitId) -> {
					return !mainWalkCommits.contains(commitId);
				}).collect(Collectors.toSet());
			} else {
				mainWalkRefs = null;
			}

			return new FlowInfo(headHash, mainWalkRefs, currentTrackHeadRef);
		}
	}
}
