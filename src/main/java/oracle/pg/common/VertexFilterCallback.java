package oracle.pg.common;

/**
 * Decides which vertices a vertex iteration returns.
 */
public interface VertexFilterCallback {

  /**
   * @return true to return the vertex, false to skip it
   */
  boolean keepVertex(OracleVertexBase vertex);
}
