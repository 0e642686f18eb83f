/*
 * Declares signatures only, and every operation reports database failures as SQLException. Calls
 * of one algorithm share state only through the StringBuilder arguments. The caller must therefore
 * hand the same builder objects to its Prep, main and Cleanup calls, in that order. The statistics
 * calls are tied together by a stat table name and a statid.
 */
package oracle.pg.rdbms;

import java.sql.SQLException;

/**
 * In-database analytics over a property graph: statistics, shortest path,
 * triangle counting, page rank and clusters. The work tables of an algorithm
 * travel in StringBuilders: a Prep call names them, the main call uses them
 * and a Cleanup call drops them.
 */
public interface OraclePropertyGraphAnalytics {

  /**
   * The table named here is the one the export and import calls below take as statTableName.
   */
  void createStatTable(String statTableName)
    throws SQLException;

  void expVertexStat(String statTableName, String statid)
    throws SQLException;

  void expEdgeStat(String statTableName, String statid)
    throws SQLException;

  void impVertexStat(String statTableName, String statid)
    throws SQLException;

  void impEdgeStat(String statTableName, String statid)
    throws SQLException;

  /**
   * sbExpTab is the builder that shortestPath and shortestPathCleanup take later, so one builder
   * object carries the work table across all three calls.
   */
  void shortestPathPrep(StringBuilder sbExpTab, String szOptions)
    throws SQLException;

  void shortestPathCleanup(StringBuilder sbExpTab, String szOptions)
    throws SQLException;

  String shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab,
                      StringBuilder sbPathWeights, String szOptions)
    throws SQLException;

  /**
   * The three builders come in the same order as in estimateTriangleRenum and countTriangleRenum,
   * which take them after this call.
   */
  void countTrianglePrep(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                         StringBuilder sbUndirAMTab, String szOptions)
    throws SQLException;

  long countTriangle(StringBuilder sbUndirWorkTab)
    throws SQLException;

  long countTriangle(StringBuilder sbUndirWorkTab, int iNumSubPtns, int iDOP, String szTBS,
                     String szOptions)
    throws SQLException;

  /**
   * Takes the same arguments as countTriangleRenum, with iChunk added after iNumSubPtns.
   */
  long estimateTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                             StringBuilder sbUndirAMTab,
                             int iNumSubPtns, int iChunk, int iDOP,
                             String szTBS, String szOptions)
    throws SQLException;

  long countTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                          StringBuilder sbUndirAMTab,
                          int iNumSubPtns, int iDOP, String szTBS, String szOptions)
    throws SQLException;

  /**
   * The four builders come in the same order in pageRankPrep, pageRank and pageRankCleanup.
   * Passing them in another order would hand a call the wrong work table.
   */
  void pageRankPrep(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                    StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                    String szOptions)
    throws SQLException;

  void pageRankCleanup(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                       StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                       String szOptions)
    throws SQLException;

  long pageRank(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                float d, int iNumIterations, float convergence,
                int iDOP, String szTBS, String szOptions)
    throws SQLException;

  /**
   * The five builders, sbClusters through sbDelta, hold the work table names of the cluster
   * search.
   */
  void findClusterPrep(StringBuilder sbClusters, StringBuilder sbUndir,
                       StringBuilder sbCluas, StringBuilder sbNewas,
                       StringBuilder sbDelta, String szOptions)
    throws SQLException;
}
