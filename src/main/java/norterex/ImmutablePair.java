/*
 * Holds two values in public final fields, set once by the constructor.
 */
package norterex;

/**
 * Two values.
 */
public final class ImmutablePair<A, B> {
  public final A first;
  public final B second;

  public ImmutablePair(A first, B second) {
    this.first = first;
    this.second = second;
  }
}
