package oracle.pg.rdbms;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Change tracking on a property graph: the changes made to vertices and
 * edges between two System Change Numbers (SCN), the elements removed in that
 * range, and whether an element existed at a given SCN.
 */
public interface OracleChangeTracker {

  /**
   * @return the current System Change Number of the database
   */
  Long getCurrentSCN() throws SQLException;

  /**
   * Turns change tracking on, starting at the given SCN.
   */
  void enableAtSCN(Long longSCN) throws SQLException;

  /**
   * Turns change tracking off.
   */
  void disable() throws SQLException;

  Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN)
    throws SQLException;

  Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP)
    throws SQLException;

  Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
                                          boolean bFilterOutRemovedInserts)
    throws SQLException;

  Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN)
    throws SQLException;

  Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP)
    throws SQLException;

  Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
                                      boolean bFilterOutRemovedInserts)
    throws SQLException;

  Iterator<Long> getRemovedVertices(Long longStartSCN, Long longEndSCN, int iQueryDOP,
                                    String szOptions)
    throws SQLException;

  Iterator<Long> getRemovedEdges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
                                 String szOptions)
    throws SQLException;

  boolean doesVertexExistAt(String szVertexID, Long longEndSCN) throws SQLException;

  boolean doesVertexExistAt(String szVertexID, Long longEndSCN, int iQueryDOP)
    throws SQLException;

  boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN) throws SQLException;

  boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN, int iQueryDOP)
    throws SQLException;
}
