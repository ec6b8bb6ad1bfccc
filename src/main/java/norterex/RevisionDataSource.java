/*
 * Supplies diff data for one revision entry: commit details, paired change sets, file data for
 * both sides, and written output for the left and right sides. Each loader branches on the
 * revision's ref and source type. LOCAL refs split into working-tree and index cases, while path
 * refs load the file at a path and commit. When RevisionEntry.findNewerChanges returns a later
 * commit and ref, they supply the newer side. LoadException is rethrown as IOException, and
 * combinations the code does not handle throw UnexpectedCaseException.
 */
package norterex;

import java.io.IOException;
import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RevisionDataSource implements DiffDataSource {
  private final RevisionEntry revision;
  private final Repository repository;
  private final DateFormat dateFormat;

  public RevisionDataSource(RevisionEntry revision, Repository repository, DateFormat dateFormat) {
    this.revision = revision;
    this.repository = repository;
    this.dateFormat = dateFormat;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public CommitId getCommit() {
    return revision.getCommit();
  }

  @Override
  public Object createKey() {
    return new RevisionKey(revision.getRoot(), revision.getCommit(), revision.getFile(), revision.getRef(), revision.getDescription(), revision.getSourceType());
  }

  @Override
  @Nullable
  public CommitDetails loadCommitDetails(Session session) throws SessionException {
    CommitId commit = revision.getCommit();
    RevisionRef ref = revision.getRef();
    SourceType sourceType = revision.getSourceType();
    // Details are loaded only for a LOCAL working-tree revision that reports having them; every
    // other revision yields null.
    if (ref == RevisionRef.LOCAL && SourceType.isWorkingTree(sourceType) && revision.hasCommitDetails()) {
      return CommitDetails.load(commit, session.getClient());
    } else {
      return null;
    }
  }

  @Override
  @Nullable
  public ChangeSetPair loadChangeSets(RepoCache cache) throws IOException {
    try {
      CommitId commit = revision.getCommit();
      RevisionRef ref = revision.getRef();
      SourceType sourceType = revision.getSourceType();
      // For LOCAL refs the first element is the base. In working-tree mode it is the working-tree
      // change set, paired with a set loaded against it. Otherwise it is the index set, paired
      // with the working-tree set.
      if (ref == RevisionRef.LOCAL) {
        if (SourceType.isWorkingTree(sourceType)) {
          ChangeSet base = ChangeSet.load(commit, repository, ChangeFilter.WORKING_TREE, cache);
          return ChangeSet.pair(base, ChangeSet.loadAgainst(commit, repository, cache, base));
        } else {
          ChangeSet mine = ChangeSet.load(commit, repository, ChangeFilter.WORKING_TREE, cache);
          ChangeSet base = ChangeSet.load(commit, repository, ChangeFilter.INDEX, cache);
          return ChangeSet.pair(base, mine);
        }
      } else {
        // Any non-LOCAL ref is cast to PathRevisionRef; the returned pair puts the newer side
        // first and the revision's own commit second.
        PathRevisionRef refImpl = (PathRevisionRef) ref;
        ChangeSet commitChangeSet = ChangeSet.load(commit, repository, ChangeFilter.forPath(refImpl.getPath()), cache);
        Pair<CommitId, RevisionRef> newerChanges = RevisionEntry.findNewerChanges(revision);
        // Without newer changes the newer side is the revision's own path at its own commit.
        CommitId newerCommit = commit;
        ChangeFilter filter = ChangeFilter.forPath(refImpl.getPath());
        if (newerChanges != null) {
          newerCommit = newerChanges.first;
          PathRevisionRef newerChangesRefImpl = (PathRevisionRef) newerChanges.second;
          filter = ChangeFilter.forPath(newerChangesRefImpl.getPath());
        }

        ChangeSet newerChangeSet = ChangeSet.load(newerCommit, repository, filter, cache);
        return ChangeSet.pair(newerChangeSet, commitChangeSet);
      }
    } catch (LoadException e) {
      throw new IOException(e);
    }
  }

  @Override
  public FileDiffData loadFileData(RepoCache cache, boolean showIndexData, boolean showCommonAncestor) throws IOException {
    try {
      CommitId commit = revision.getCommit();
      RevisionRef ref = revision.getRef();
      SourceType sourceType = revision.getSourceType();

      FileData indexData;
      // hasIndexData and hasIndexDataExpected become true only in working-tree mode;
      // expectedIndexData records whether index data should exist.
      boolean hasIndexData = false;
      boolean hasIndexDataExpected = false;
      boolean expectedIndexData;
      if (SourceType.isWorkingTree(sourceType)) {
        Pair<FileData, Boolean> indexDataPair = FileDataLoader.loadCommit(RootCommit.of(cache.getContext().getRoot(), commit), cache, commit, dateFormat);
        if (indexDataPair != null) {
          indexData = indexDataPair.first;
        } else {
          indexData = null;
        }
        hasIndexData = true;
        // A null pair, or a second element that is null or false, gives false because
        // Boolean.TRUE.equals accepts null.
        expectedIndexData = indexDataPair != null && Boolean.TRUE.equals(indexDataPair.second);
        hasIndexDataExpected = true;
      } else {
        // Outside working-tree mode the older side comes from loadRevisionData, and index data is
        // expected exactly when the source type is index.
        indexData = loadRevisionData(commit, ref, sourceType, cache, dateFormat);
        expectedIndexData = sourceType == SourceType.index;
      }

      FileData newerData;
      Pair<CommitId, RevisionRef> newerChanges = RevisionEntry.findNewerChanges(revision);
      // The newer side is chosen in order: first a later change found for the revision. Else, for
      // LOCAL refs, the newer commit is used, falling back to the revision's commit; it is loaded
      // with loadForCommit in working-tree mode or with the INDEX filter in index mode. Else the
      // side is null.
      if (newerChanges != null) {
        newerData = loadRevisionData(newerChanges.first, newerChanges.second, null, cache, dateFormat);
      } else if (ref == RevisionRef.LOCAL) {
        CommitId newCommit = revision.getNewerCommit();
        if (newCommit == null) {
          newCommit = revision.getCommit();
        }
        if (SourceType.isWorkingTree(sourceType)) {
          newerData = FileDataLoader.loadForCommit(newCommit, dateFormat, cache);
        } else if (sourceType == SourceType.index) {
          newerData = FileDataLoader.load(cache, newCommit, ChangeFilter.INDEX, dateFormat);
        } else {
          throw new UnexpectedCaseException();
        }
      } else {
        newerData = null;
      }

      // Both sides must be loaded and index data not requested; for example, with showIndexData
      // true both index flags passed below become false whatever was loaded.
      boolean commonAncestor = newerData != null && indexData != null && !showIndexData;

      return new FileDiffData(
        newerData,
        indexData,
        hasIndexData && commonAncestor,
        expectedIndexData && commonAncestor,
        hasIndexDataExpected,
        showCommonAncestor,
        cache
      );
    } catch (LoadException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void writeLeft(
    @NotNull OutputReceiver receiver,
    @NotNull OutputConfig configuration,
    @NotNull OutputStreams outputStreams,
    @NotNull Session session
  ) throws IOException {
    SourceType sourceType = revision.getSourceType();
    RevisionRef ref = revision.getRef();
    // Only LOCAL working-tree revisions can write the left side, written from the revision's
    // commit together with its newer commit.
    if (ref == RevisionRef.LOCAL) {
      if (SourceType.isWorkingTree(sourceType)) {
        DiffDataSource.write(
          new RepositoryCommit(revision.getRoot(), revision.getCommit()),
          revision.getNewerCommit(),
          receiver,
          configuration,
          outputStreams,
          session
        );
      } else {
        throw new UnexpectedCaseException();
      }
    } else {
      throw new UnexpectedCaseException();
    }
  }

  @Override
  public void writeRight(
    @NotNull OutputReceiver receiver,
    @NotNull OutputConfig configuration,
    @NotNull OutputStreams outputStreams,
    @NotNull Session session
  ) throws IOException {
    SourceType sourceType = revision.getSourceType();
    RevisionRef ref = revision.getRef();
    // For LOCAL refs the right side is the working tree in working-tree mode, and otherwise the
    // commit's own output with no newer commit.
    if (ref == RevisionRef.LOCAL) {
      if (SourceType.isWorkingTree(sourceType)) {
        DiffDataSource.writeWorkingTree(
          new RepositoryCommit(revision.getRoot(), revision.getCommit()),
          receiver,
          configuration,
          outputStreams
        );
      } else {
        DiffDataSource.write(
          new RepositoryCommit(revision.getRoot(), revision.getCommit()),
          null,
          receiver,
          configuration,
          outputStreams,
          session
        );
      }
    } else {
      throw new UnexpectedCaseException();
    }
  }

  public RevisionEntry getRevision() {
    return revision;
  }

  /**
   * Loads one side's file data. A LOCAL ref is accepted only with the index source type, and a
   * path ref loads the file at that path and commit. Every other ref or source type throws
   * UnexpectedCaseException.
   */
  @Nullable
  private static FileData loadRevisionData(
    @NotNull CommitId commit,
    @NotNull RevisionRef ref,
    @Nullable SourceType sourceType,
    @NotNull RepoCache cache,
    @NotNull DateFormat dateFormat
  ) throws LoadException {
    FileData data;
    if (ref == RevisionRef.LOCAL) {
      if (SourceType.isWorkingTree(sourceType)) {
        throw new UnexpectedCaseException();
      } else if (sourceType == SourceType.index) {
        data = FileDataLoader.loadForCommit(commit, dateFormat, cache);
      } else {
        throw new UnexpectedCaseException();
      }
    } else if (ref instanceof PathRevisionRef) {
      RepoPath path = ((PathRevisionRef) ref).getPath();
      data = loadFromRef(new PathAtCommit(path, commit), cache, dateFormat);
    } else {
      throw new UnexpectedCaseException();
    }
    return data;
  }

  /**
   * Narrows the change filter to the single path so only that file's data is loaded at the given
   * commit.
   */
  @Nullable
  private static FileData loadFromRef(@NotNull PathAtCommit filter, @NotNull RepoCache cache, @NotNull DateFormat dateFormat) throws LoadException {
    return FileDataLoader.load(cache, filter.getCommit(), ChangeFilter.forPath(filter.getPath()), dateFormat);
  }

}
