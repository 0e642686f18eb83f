package oracle.pg.common;

/**
 * Decides which edges an edge iteration returns.
 */
public interface EdgeFilterCallback {

  /**
   * @return true to return the edge, false to skip it
   */
  boolean keepEdge(OracleEdgeBase edge);
}
