package oracle.pg.common;

/**
 * An operation that a bulk update applies to every vertex, or every edge, of
 * a graph.
 *
 * @param <T> the element type: OracleVertexBase or OracleEdgeBase
 */
public interface OpCallback<T extends OracleElementBase> {

  /**
   * What the bulk update does with an element for which doOp returns true.
   */
  enum UpdateType {
    /** The element, as changed by doOp, is written back to the graph */
    UPDATE,
    /** The element is removed from the graph */
    REMOVE
  }

  /**
   * @return the element type the operation applies to:
   *         OracleVertexBase.class for vertices, OracleEdgeBase.class for
   *         edges
   */
  Class<? extends OracleElementBase> getEntityType();

  /**
   * Applies the operation to one element.
   *
   * @return true if the element is to be written back (UpdateType.UPDATE) or
   *         removed (UpdateType.REMOVE); false to leave it as it is in the
   *         graph
   */
  boolean doOp(T element);
}
