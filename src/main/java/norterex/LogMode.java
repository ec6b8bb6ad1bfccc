package norterex;

/**
 * What the "Local Changes" row of a log compares HEAD with.
 */
public enum LogMode {
  WORKING_TREE,
  INDEX;

  public boolean isWorkingTree() {
    return this == WORKING_TREE;
  }
}
