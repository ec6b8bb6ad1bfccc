package norterex;

/**
 * A committed revision, or the local changes on top of HEAD.
 */
public enum RevisionKind {
  REGULAR,
  LOCAL
}
