package oracle.pg.rdbms;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pgx.config.PgRdbmsGraphConfig;

/** A thin Java wrapper for packaged stored PL/SQL APIs
*  for graph analytics.
 *
 */
public abstract class SQLAnalyticsGraph
  extends OraclePropertyGraphBase
  implements OraclePropertyGraphAnalytics
{

  /**
   * A single shared logger, also used by the static overloads.
   */
  static SimpleLog ms_log = SimpleLog.getLog(SQLAnalyticsGraph.class);

  /**
   * The sort order for getTopK. Only ASC is tested, so every other value sorts descending.
   */
  public enum Sort {
    ASC,
    DESC;
  }

  /**
   * The no-argument form leaves configuration to the base class defaults.
   */
  public SQLAnalyticsGraph() {
  }

  /**
   * The configuration is handed straight to the base class.
   */
  public SQLAnalyticsGraph(PgRdbmsGraphConfig config) {
    super(config);
  }

  /**
   *
   * Runs DBMS_STATS package to update statistics for the property graph's vertices
   * and edges tables or views. The DBMS_STATS.GATHER_TABLE_STATS
   * <i>estimate_percent</i> and <i>method_opt</i> parameters are passed in.
   *
   * Statistics should be re-analyzed periodically to reflect any updates made
   * to the database.
   *
   * @param estimatePercent the "estimate_percent" parameter to DBMS_STATS.GATHER_TABLE_STATS
   * @param methodOpt the "method_opt" parameter to the DBMS_STATS.GATHER_TABLE_STATS
   * @exception SQLException if errors occur
   *
   */
  public void analyze(float estimatePercent, String methodOpt)
    throws SQLException
  {
    // Uses the session's query DOP as the degree of parallelism.
    analyze(estimatePercent, methodOpt, getSessionQueryDOP());
  }

  /**
   *
   * Utility function to update statistics with a custom parallelism for the property graph's vertices
   * and edges tables or views.
   *
   * <br>Statistics should be re-analyzed periodically to reflect any updates made
   * to the database.
   *
   * @param dop Degree of parallelism
   * @exception SQLException if errors occur
   *
   */
  public void analyze(int dop)
    throws SQLException
  {
    OraclePreparedStatement analyzeStmt = null;

    try {
      // The graph name is bound to the first positional argument. The remaining options are passed
      // by name, so their order inside the call does not matter.
      analyzeStmt =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.analyze_pg(?,cascade=>true,no_invalidate=>false, degree=>?); end;");
      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setInt(2, dop);
      analyzeStmt.execute();
    }
    finally {
      // The statement is closed on both success and failure. The debug line below runs only after
      // a successful execute.
      if (analyzeStmt != null)
        analyzeStmt.close();
    }

    ms_log.debug("analyze: done");
  }

  /**
   *
   * Utility function to update statistics with a default parallelism
   * and adaptive sampling for the property graph's vertices
   * and edges tables or views.
   *
   * <br>Statistics should be re-analyzed periodically to reflect any updates made
   * to the database.
   * @param dop Degree of parallelism
   * @exception SQLException if errors occur
   *
   */
  public void analyzeAuto(int dop)
    throws SQLException
  {
    OraclePreparedStatement analyzeStmt = null;

    try {
      analyzeStmt =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.analyze_pg(?,cascade=>true,no_invalidate=>false, degree=>?, options=>'GATHER AUTO'); end;");
      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setInt(2, dop);
      analyzeStmt.execute();
    }
    finally {
      if (analyzeStmt != null)
        analyzeStmt.close();
    }

    ms_log.debug("analyze: done");
  }


  /** Utility function to update statistics with a custom parallelism.
   * The DBMS_STATS package is used and the DBMS_STATS.GATHER_TABLE_STATS
   * <i>estimate_percent</i> and <i>method_opt</i> parameters are passed in.
   *
   * Statistics should be re-analyzed periodically to reflect any updates made
   * to the database.
   *
   * @param estimatePercent the "estimate_percent" parameter to DBMS_STATS.GATHER_TABLE_STATS
   * @param methodOpt the "method_opt" parameter to the DBMS_STATS.GATHER_TABLE_STATS
   * @param dop Degree of parallelism
   * @exception SQLException if errors occur
   *
   */
  public void analyze(float estimatePercent, String methodOpt, int dop)
    throws SQLException
  {
    OraclePreparedStatement analyzeStmt = null;

    try {
      analyzeStmt =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.analyze_pg(?,?,?,cascade=>true,no_invalidate=>false, degree=>?); end;");
      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setFloat(2, estimatePercent);
      analyzeStmt.setString(3, methodOpt);
      analyzeStmt.setInt(4, dop);
      analyzeStmt.execute();
    }
    finally {
      if (analyzeStmt != null)
        analyzeStmt.close();
    }

    ms_log.debug("analyze: done");
  }


  /**
   * Calls the <i>create_stat_table</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Creates a table to store graph statistics.
   *
   * @param statTableName name of the table to create
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   * @see #expVertexStat(String statTableName, String statid)
   * @see #expEdgeStat(String statTableName, String statid)
   * @see #impVertexStat(String statTableName, String statid)
   * @see #impEdgeStat(String statTableName, String statid)
   */
  public void createStatTable(String statTableName)
    throws SQLException
  {
    OraclePreparedStatement ops = null;

    try {
      ops =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.create_stat_table(?); end;");
      ops.setString(1, statTableName);
      ops.execute();
    }
    finally {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("createStatTable: done");
  }

  /**
   * Calls the <i>exp_vertex_tab_stats</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Exports statistics for an existing vertices table to a statistics table.
   *
   * @param statTableName name of the table to hold statistics
   * @param statid the statistics identifier
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   * @see #createStatTable(String statTableName)
   * @see #expEdgeStat(String statTableName, String statid)
   * @see #impVertexStat(String statTableName, String statid)
   * @see #impEdgeStat(String statTableName, String statid)
   */
  public void expVertexStat(String statTableName, String statid)
    throws SQLException
  {
    OraclePreparedStatement ops = null;

    try {
      ops =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.exp_vertex_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("expVertexStat: done");
  }

  /**
   * Calls the <i>exp_edge_tab_stats</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Exports statistics for an existing edges table to a statistics table.
   *
   *
   * @param statTableName name of the table to hold statistics
   * @param statid the statistics identifier
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   * @see #createStatTable(String statTableName)
   * @see #expVertexStat(String statTableName, String statid)
   * @see #impVertexStat(String statTableName, String statid)
   * @see #impEdgeStat(String statTableName, String statid)
   */
  public void expEdgeStat(String statTableName, String statid)
    throws SQLException
  {
    OraclePreparedStatement ops = null;

    try {
      ops =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.exp_edge_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("expEdgeStat: done");
  }

  /**
   * Calls the <i>imp_vertex_tab_stats</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Imports statistics for an existing vertices table from a statistics table.
   *
   *
   * @param statTableName name of the table to hold statistics
   * @param statid the statistics identifier
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   * @see #createStatTable(String statTableName)
   * @see #expVertexStat(String statTableName, String statid)
   * @see #expEdgeStat(String statTableName, String statid)
   * @see #impEdgeStat(String statTableName, String statid)
   */
  public void impVertexStat(String statTableName, String statid)
    throws SQLException
  {
    OraclePreparedStatement ops = null;

    try {
      ops =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.imp_vertex_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("impEdgeStat: done");
  }

  /**
   * Calls the <i>imp_edge_tab_stats</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Imports statistics for an existing edges table from a statistics table.
   *
   *
   * @param statTableName name of the table to hold statistics
   * @param statid the statistics identifier
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   * @see #createStatTable(String statTableName)
   * @see #expVertexStat(String statTableName, String statid)
   * @see #expEdgeStat(String statTableName, String statid)
   * @see #impVertexStat(String statTableName, String statid)
   */
  public void impEdgeStat(String statTableName, String statid)
    throws SQLException
  {
    OraclePreparedStatement ops = null;

    try {
      ops =
        (OraclePreparedStatement)getOracle().getConnection().prepareCall("begin mdsys.opg_apis.imp_edge_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("impEdgeStat: done");
  }

  /** Calls the <i>find_sp_prep</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Preparation work for shortest path between two vertices.
   *
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public void shortestPathPrep(StringBuilder sbExpTab, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.find_sp_prep(:1, :2, :3); end;");
      cs.setString(1, this.getEdgeTabName());
      // A null builder is sent as an empty name. On return, position 2 holds the work table name
      // chosen by the package, and it replaces the builder contents. The caller passes that
      // builder to shortestPath and shortestPathCleanup.
      cs.setString(2, sbExpTab == null ? "" : sbExpTab.toString());
      cs.setString(3, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.execute();
      String szExpTab = cs.getString(2);
      ms_log.debug("shortestPathPrep: szExpTab", szExpTab);
      // The out value replaces, rather than appends to, whatever the builder held before.
      sbExpTab.setLength(0);
      sbExpTab.append(szExpTab);
    } catch (SQLException sqle) {
      ms_log.debug("shortestPathPrep: ", sqle);
      throw sqle;
    }
    finally {
      // Closes quietly, so a close failure does not hide the SQLException rethrown above.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


    /**
     * Supplies the edge table for every instance method that does not take one explicitly.
     */
    public abstract String getEdgeTabName();


    /** Calls the <i>find_sp_cleanup</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Cleanup work for shortest path between two vertices.
   * The name of these objects are held in the input StringBuilder.
   *
   * @param sbExpTab - StringBuilder holding main work table
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public void shortestPathCleanup(StringBuilder sbExpTab, String szOptions)
    throws SQLException
  {
    ms_log.debug("shortestPathCleanup: start");
    // Cleanup requires a non-blank work table name, the one filled in by shortestPathPrep. A blank
    // name raises IllegalArgumentException without touching the database.
    if (sbExpTab != null && sbExpTab.toString().trim().length() > 0) {
      CallableStatement cs = null;

      try {
        cs =
            getOracle().getConnection().prepareCall("begin opg_apis.find_sp_cleanup(:1, :2, :3); end;");
        cs.setString(1, this.getEdgeTabName());
        cs.setString(2, sbExpTab == null ? "" : sbExpTab.toString());
        cs.setString(3, szOptions);
        cs.execute();
      } catch (SQLException sqle) {
        // The exception is logged at debug level and rethrown unchanged.
        ms_log.debug("shortestPathCleanup: ", sqle);
        throw sqle;
      }
      finally {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);
      }
    } else {
      throw new IllegalArgumentException("shortestPathCleanup: sbExpTab must not be null or empty");
    }
  }


  /** Utility function to calculate the shortest path between two vertices in a graph.
   * <br>This function is a wrapper around:
   *  <br> shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab, StringBuilder sbPathWeights, String szOptions)
   *
   * @param vStart start vertex
   * @param vEnd end vertex
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @return a {@link String} string containing a ordered list of edge SVID's (edge IDs) that
   * constitute the path between the start & end vertices.
   * @exception SQLException if errors occur
   */
  public String shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab)
    throws SQLException
  {
    // Passes a fresh weights builder and null options, so the weights are discarded.
    return shortestPath(vStart, vEnd, sbExpTab, new StringBuilder(), (String)null);
  }


  /** Utility function to calculate the shortest path between two vertices in a graph.
   * <br>This function is a wrapper around:
  *  <br>  shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab, StringBuilder sbPathWeights, String szOptions)
   *
   * @param vStart start vertex
   * @param vEnd end vertex
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @param sbPathWeights - StringBuilder to hold edge weights
   * @param szOptions Options as String
   * @return a {@link String} string containing a ordered list of edge SVID's (edge IDs) that
   * constitute the path between the start & end vertices.
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public String shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab,
                             StringBuilder sbPathWeights, String szOptions)
    throws SQLException
  {
    // Both vertices must be non-null before their ids are read.
    if (vStart == null)
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL start vertex");

    if (vEnd == null)
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL end vertex");

    // Vertex ids are cast to Long, so a vertex whose id is not a Long fails here with
    // ClassCastException. Null vertices were rejected just above.
    return shortestPath((Long) vStart.id(), (Long) vEnd.id(), sbExpTab, sbPathWeights, szOptions);
  }

  /** Utility function to calculate the shortest path between two vertices in a graph.
   * <br>This function is a wrapper around:
  *  <br>  shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab, StringBuilder sbPathWeights, String szOptions)
   *
   * @param lStart start vertex
   * @param lEnd end vertex
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @return a {@link String} string containing a ordered list of edge SVID's (edge IDs) that
   * constitute the path between the start & end vertices.
   * @exception SQLException if errors occur
   */
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab)
    throws SQLException
  {
    // Passes a fresh weights builder and null options, so the weights are discarded.
    return shortestPath(lStart, lEnd, sbExpTab,
              new StringBuilder(), (String)null);
  }


  /** Utility function to calculate the shortest path between two vertices in a graph.
   * <br>This function is a wrapper around:
  *  <br>  shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab, String szEdgeTabName, StringBuilder sbPathWeights, String szOptions, Long lSCN)
   *
   * @param lStart start vertex
   * @param lEnd end vertex
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @param sbPathWeights - StringBuilder to hold edge weights
   * @param szOptions Options as String
   * @return a {@link String} string containing a ordered list of edge SVID's (edge IDs) that
   * constitute the path between the start & end vertices.
   * @exception SQLException if errors occur
   */
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab,
                             StringBuilder sbPathWeights, String szOptions)
    throws SQLException
  {
    // Uses this graph's edge table and no SCN; a null SCN is bound as SQL NULL further down.
    return shortestPath(lStart, lEnd, sbExpTab, this.getEdgeTabName(),
                        sbPathWeights, szOptions, null);
  }

  /** Utility function to calculate the shortest path between two vertices in a graph.
   *
   * @param lStart start vertex
   * @param lEnd end vertex
   * @param sbExpTab - StringBuilder to hold table name for main work table
   * @param szEdgeTabName name edge table
   * @param sbPathWeights - StringBuilder to hold edge weights
   * @param szOptions Options as String
   * @param lSCN System Change number
   * @return a {@link String} string containing a ordered list of edge SVID's (edge IDs) that
   * constitute the path between the start & end vertices.
   * @exception SQLException if errors occur
   */
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab, String szEdgeTabName,
                             StringBuilder sbPathWeights, String szOptions, Long lSCN)
    throws SQLException
  {
    // Instance overloads funnel into the static form so it can also run on any Connection and edge
    // table without a graph object.
    return shortestPath(this.getOracle().getConnection(), szEdgeTabName, lStart, lEnd, sbExpTab, sbPathWeights, szOptions, lSCN);
  }

  public static String shortestPath(Connection conn, String szEdgeTabName, Long lStart, Long lEnd, StringBuilder sbExpTab,
                             StringBuilder sbPathWeights, String szOptions, Long lSCN)
    throws SQLException
  {
    // Stays null only when the package returns no path.
    String szPath = null;

    // Null ids fail with the analytics exception before the work table name is inspected.
    if (lStart == null)
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL start vertex");

    if (lEnd == null)
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL end vertex");

    // A whitespace-only name counts as empty and is rejected with IllegalArgumentException before
    // any database call. The name normally comes back from shortestPathPrep.
    if (sbExpTab != null && sbExpTab.toString().trim().length() > 0) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("shortestPath: with lStart " + lStart + " => lEnd " + lEnd +
                     ", sbExpTab " + sbExpTab.toString() +
                     ", szEdgeTabName " + szEdgeTabName +
                     ", szOptions " + szOptions);
      }

      CallableStatement cs = null;


      try {
        cs =
            conn.prepareCall("begin opg_apis.find_sp(:1, :2, :3, :4, :5, :6, :7,:8, :9, :10); end;");
        // A running index keeps the ten positional binds in order. 1 is the edge table, 2 and 3
        // are the start and end vertex ids, 4 is the checked work table name, and 5 and 6 are
        // fixed values. 7 and 8 are out parameters. 9 is options and 10 is the SCN. Inserting a
        // bind means shifting every later position and the out parameter indexes 7 and 8 together.
        int idx = 1;
        cs.setString(idx++, szEdgeTabName);
        cs.setLong(idx++, lStart);
        cs.setLong(idx++, lEnd);
        cs.setString(idx++, Util.myCheckName(sbExpTab.toString()));
        cs.setInt(idx++, 1);
        cs.setInt(idx++, 20000);
        // positions 7 and 8 are out parameters
        idx++;
        idx++;
        cs.setString(idx++, szOptions);
        // A null SCN is still bound, as SQL NULL. All ten placeholders must carry a value or
        // registration before execute.
        if (lSCN != null) {
          cs.setLong(idx++, lSCN);
        } else {
          // The SCN is bound as Types.INTEGER when absent.
          cs.setNull(idx++, Types.INTEGER);
        }
        cs.registerOutParameter(7, Types.VARCHAR);
        cs.registerOutParameter(8, Types.VARCHAR);
        cs.execute();
        // Position 7 holds the path as a string of edge ids and position 8 the matching weights.
        // The weights replace the caller's builder contents. The path is the return value.
        szPath = cs.getString(7);

        String szWeight = cs.getString(8);
        sbPathWeights.setLength(0);
        sbPathWeights.append(szWeight);

        if (ms_log.isDebugEnabled()) {
          ms_log.debug("shortestPath: path is ", (szPath+", weights are "+szWeight));
        }
      } catch (SQLException sqle) {
        ms_log.debug("shortestPath: ", sqle);
        throw sqle;
      }
      finally {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);
      }

      return szPath;

    } else {
      throw new IllegalArgumentException("shortestPath: sbExpTab must not be null or empty");
    }
  }


  /** Calls the <i>count_triangle_prep</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Preparation work for triangle counting.
   *
   * @param sbUndirBMTab - StringBuilder to hold table name for UNDIRECTED_BITMAT table
   * @param sbMapWorkTab - StringBuilder to hold table name for Node map work table
   * @param sbUndirAMTab - StringBuilder to hold table name for UNDIRECTED_BITMAT table
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public void countTrianglePrep(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.count_triangle_prep(:1, :2, :3, :4, :5); end;");
      cs.setString(1, this.getEdgeTabName());
      // Each null builder becomes an empty name. Positions 2 to 4 are in/out, and the names the
      // package returns overwrite the three builders below.
      cs.setString(2, sbUndirBMTab == null ? "" : sbUndirBMTab.toString());
      cs.setString(3, sbMapWorkTab == null ? "" : sbMapWorkTab.toString());
      cs.setString(4, sbUndirAMTab == null ? "" : sbUndirAMTab.toString());
      cs.setString(5, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.execute();

      String szUndirBMTab = cs.getString(2);
      ms_log.debug("countTrianglePrep: szUndirBMTab ", szUndirBMTab);
      sbUndirBMTab.setLength(0);
      sbUndirBMTab.append(szUndirBMTab);

      String szMapWorkTab = cs.getString(3);
      ms_log.debug("countTrianglePrep: szMapWorkTab ", szMapWorkTab);
      sbMapWorkTab.setLength(0);
      sbMapWorkTab.append(szMapWorkTab);

      String szUndirAMTab = cs.getString(4);
      ms_log.debug("countTrianglePrep: szUndirAMTab ", szUndirAMTab);
      sbUndirAMTab.setLength(0);
      sbUndirAMTab.append(szUndirAMTab);
    } catch (SQLException sqle) {
      ms_log.debug("countTrianglePrep: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /** Calls the <i>count_triangle_cleanup</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Cleanup work for triangle counting.
   *
   * @param sbUndirBMTab - StringBuilder holding bitmap table name
   * @param sbMapWorkTab - StringBuilder to hold table name for Node map work table
   * @param sbUndirAMTab - StringBuilder to hold table name for UNDIRECTED_BITMAT table
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void countTriangleCleanup(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.count_triangle_cleanup(:1, :2, :3, :4, :5); end;");
      cs.setString(1, this.getEdgeTabName());
      // Here the names pass through myCheckName, while the prep call sends them unchecked.
      cs.setString(2, sbUndirBMTab == null ? "" : Util.myCheckName(sbUndirBMTab.toString()));
      cs.setString(3, sbMapWorkTab == null ? "" : Util.myCheckName(sbMapWorkTab.toString()));
      cs.setString(4, sbUndirAMTab == null ? "" : Util.myCheckName(sbUndirAMTab.toString()));
      cs.setString(5, szOptions);
      cs.execute();
    } catch (SQLException sqle) {
      ms_log.debug("countTriangleCleanup: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /**
   * Calls the <i>count_triangle</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Counts the number of triangles.
   *
   * @param sbUndirWorkTab StringBuilder holding name of undirected work table name
   * @return long number of triangles
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public long countTriangle(StringBuilder sbUndirWorkTab)
    throws SQLException
  {
    // Defaults are 2 sub-partitions, the session's query DOP, no tablespace, and an options string
    // that asks the package to create the undirected table.
    return countTriangle(sbUndirWorkTab, 2, getSessionQueryDOP(), null, ",CREATE_UNDIRECTED=T,");
  }

    /**
     * Supplies the default degree of parallelism for analyze, countTriangle and getTopK.
     */
    protected abstract int getSessionQueryDOP();

    /**
   * Calls the <i>count_triangle</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Counts the number of triangles.
   *
   * @param sbUndirWorkTab StringBuilder holding name of undirected work table name
   * @param iNumSubPtns
   * @param iDOP
   * @param szTBS
   * @param szOptions
   * @return long number of triangles
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public long countTriangle(StringBuilder sbUndirWorkTab, int iNumSubPtns, int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    // Binds this graph's connection and edge table, then delegates to the static form.
    return countTriangle(this.getOracle().getConnection(), this.getEdgeTabName(), sbUndirWorkTab,
                         iNumSubPtns, iDOP, szTBS, szOptions);
  }

  public static long countTriangle(Connection conn, String szEdgeTabName, StringBuilder sbUndirWorkTab,
                            int iNumSubPtns, int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    // Starts at 0 but is returned only after a successful execute.
    long lTriangles = 0;

    if (sbUndirWorkTab != null && sbUndirWorkTab.toString().trim().length() > 0) {
      CallableStatement cs = null;

      try {
        cs =
            conn.prepareCall("begin :1 := opg_apis.count_triangle(:2, :3, :4, :5, :6, :7); end;");
        // The count comes back through the function result in position 1, registered as NUMERIC
        // and read as a long.
        cs.registerOutParameter(1, Types.NUMERIC);
        cs.setString(2, szEdgeTabName);
        cs.setString(3, Util.myCheckName(sbUndirWorkTab.toString()));
        cs.setInt(4, iNumSubPtns);
        cs.setInt(5, iDOP);
        cs.setString(6, szTBS);
        cs.setString(7, szOptions);
        cs.execute();
        // A SQL NULL result reads as 0 here.
        lTriangles = cs.getLong(1);
        ms_log.debug("countTriangle: lTriangles", lTriangles);
      } catch (SQLException sqle) {
        ms_log.debug("countTriangle: ", sqle);
        throw sqle;
      }
      finally {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);
      }

      return lTriangles;

    } else {
      throw new IllegalArgumentException("countTriangle: sbUndirWorkTab must not be null or empty");
    }
  }


  /**
   * Calls the <i>estimate_triangle_renum</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Estimte the number of triangles from a loop on chunks.
   *
   * @param sbUndirBMTab
   * @param sbMapWorkTab
   * @param sbUndirAMTab
   * @param iNumSubPtns
   * @param iChunk
   * @param iDOP
   * @param szTBS
   * @param szOptions
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public long estimateTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                                    StringBuilder sbUndirAMTab,
                                    int iNumSubPtns, int iChunk, int iDOP,
                                    String szTBS, String szOptions)
    throws SQLException
  {
    // Binds this graph's connection and edge table, then delegates.
    return estimateTriangleRenum(this.getOracle().getConnection(), this.getEdgeTabName(), sbUndirBMTab,
                                 sbMapWorkTab, sbUndirAMTab, iNumSubPtns, iChunk, iDOP,
                                 szTBS, szOptions);
  }

  public static long estimateTriangleRenum(Connection conn, String szEdgeTabName, StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                                    StringBuilder sbUndirAMTab,
                                    int iNumSubPtns, int iChunk, int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    // Returned only after a successful execute.
    long lTriangles = 0;

    // All three work table names must be non-blank before a statement is prepared. The checks run
    // in the order BM, map, AM, and the first failure decides the message.
    if (sbUndirBMTab != null && sbUndirBMTab.toString().trim().length() > 0) {
      if (sbMapWorkTab != null && sbMapWorkTab.toString().trim().length() > 0) {
        if (sbUndirAMTab != null && sbUndirAMTab.toString().trim().length() > 0) {
          CallableStatement cs = null;

          try {
            cs =
                conn.prepareCall("begin :1 := opg_apis.estimate_triangle_renum(:2, :3, :4, :5, :6, :7, :8, :9, :10); end;");
            String szUndirBMTab = sbUndirBMTab.toString();
            String szMapWorkTab = sbMapWorkTab.toString();
            String szUndirAMTab = sbUndirAMTab.toString();
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.setString(2, szEdgeTabName);
            cs.setString(3, Util.myCheckName(szUndirBMTab));
            cs.setString(4, Util.myCheckName(szMapWorkTab));
            cs.setString(5, Util.myCheckName(szUndirAMTab));
            cs.setInt(6, iNumSubPtns);
            cs.setInt(7, iChunk);
            cs.setInt(8, iDOP);
            cs.setString(9, szTBS);
            // The package always receives CREATE_UNDIRECTED=T first, and the caller's options
            // follow after the comma. For example, szOptions "X=T," becomes
            // ",CREATE_UNDIRECTED=T,X=T,".
            cs.setString(10, ",CREATE_UNDIRECTED=T,"+szOptions);
            cs.execute();
            // A SQL NULL result reads as 0.
            lTriangles = cs.getLong(1);
            // The estimate for one chunk is logged as the whole-graph figure divided by
            // iNumSubPtns twice. For example, 1600 estimated triangles with 4 sub-partitions logs
            // 1600 / 4 / 4 = 100.
            ms_log.debug("countTriangleRenum: lTriangles for a chunk ", lTriangles / iNumSubPtns / iNumSubPtns);
            ms_log.debug("countTriangleRenum: estimated lTriangles for whole graph ", lTriangles);
          } catch (SQLException sqle) {
            ms_log.debug("countTriangleRenum: ", sqle);
            throw sqle;
          }
          finally {
            OracleElementIteratorImpl.quietlyCloseStmt(cs);
          }

          return lTriangles;

        } else {
          throw new IllegalArgumentException("countTriangleRenum: sbUndirAMTab must not be null or empty");
        }
      } else {
        throw new IllegalArgumentException("countTriangleRenum: sbMapWorkTab must not be null or empty");
      }
    } else {
      throw new IllegalArgumentException("countTriangleRenum: sbUndirBMTab must not be null or empty");
    }
  }


  /**
   * Calls the <i>count_triangle_renum</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Count the number of triangles.
   *
   * @param sbUndirBMTab
   * @param sbMapWorkTab
   * @param sbUndirAMTab
   * @param iNumSubPtns
   * @param iDOP
   * @param szTBS
   * @param szOptions
   * @return long number of triangles
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public long countTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                                    StringBuilder sbUndirAMTab,
                                    int iNumSubPtns, int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    // Binds this graph's connection and edge table, then delegates.
    return countTriangleRenum(this.getOracle().getConnection(), this.getEdgeTabName(), sbUndirBMTab,
                              sbMapWorkTab, sbUndirAMTab, iNumSubPtns, iDOP, szTBS, szOptions);
  }

  public static long countTriangleRenum(Connection conn, String szEdgeTabName, StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab,
                                    StringBuilder sbUndirAMTab,
                                    int iNumSubPtns, int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    // Returned only after a successful execute.
    long lTriangles = 0;

    // As in estimateTriangleRenum, all three names must be non-blank before any database work, and
    // the first failing check picks the message.
    if (sbUndirBMTab != null && sbUndirBMTab.toString().trim().length() > 0) {
      if (sbMapWorkTab != null && sbMapWorkTab.toString().trim().length() > 0) {
        if (sbUndirAMTab != null && sbUndirAMTab.toString().trim().length() > 0) {
          CallableStatement cs = null;

          try {
            cs =
                conn.prepareCall("begin :1 := opg_apis.count_triangle_renum(:2, :3, :4, :5, :6, :7, :8, :9); end;");
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.setString(2, szEdgeTabName);
            cs.setString(3, Util.myCheckName(sbUndirBMTab.toString()));
            cs.setString(4, Util.myCheckName(sbMapWorkTab.toString()));
            cs.setString(5, Util.myCheckName(sbUndirAMTab.toString()));
            cs.setInt(6, iNumSubPtns);
            cs.setInt(7, iDOP);
            cs.setString(8, szTBS);
            // CREATE_UNDIRECTED=T is forced ahead of the caller's options, the same as in
            // estimateTriangleRenum.
            cs.setString(9, ",CREATE_UNDIRECTED=T,"+szOptions);
            cs.execute();
            // A SQL NULL result reads as 0.
            lTriangles = cs.getLong(1);
            ms_log.debug("countTriangleRenum: lTriangles", lTriangles);
          } catch (SQLException sqle) {
            ms_log.debug("countTriangleRenum: ", sqle);
            throw sqle;
          }
          finally {
            OracleElementIteratorImpl.quietlyCloseStmt(cs);
          }

          return lTriangles;

        } else {
          throw new IllegalArgumentException("countTriangleRenum: sbUndirAMTab must not be null or empty");
        }
      } else {
        throw new IllegalArgumentException("countTriangleRenum: sbMapWorkTab must not be null or empty");
      }
    } else {
      throw new IllegalArgumentException("countTriangleRenum: sbUndirBMTab must not be null or empty");
    }
  }


   /** Calls the <i>pr_prep</i> API in the PL/SQL <i>OPG_APIS</i> package.
    * Preparation for Page Rank.
    *
    * @param sbNodePR - StringBuilder to hold table name for main work table
    * @param sbNodeNextPR - StringBuilder to hold table name for main work table
    * @param sbEdgeTabDeg - StringBuilder to hold table name for main work table
    * @param sbDelta - StringBuilder to hold table name for main work table
    * @param szOptions Options as String
    * @exception SQLException if errors occur
    * @see OraclePropertyGraphAnalytics
    */
   public void pageRankPrep(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                            StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                            String szOptions)
     throws SQLException
   {
     CallableStatement cs = null;

     try {
       cs =
           getOracle().getConnection().prepareCall("begin opg_apis.pr_prep(:1, :2, :3, :4, :5, :6); end;");
       cs.setString(1, this.getEdgeTabName());
       // The four builders are in/out. The names returned in positions 2 to 5 overwrite them for
       // use by pageRank and pageRankCleanup.
       cs.setString(2, sbNodePR == null ? "" : sbNodePR.toString());
       cs.setString(3, sbNodeNextPR == null ? "" : sbNodeNextPR.toString());
       cs.setString(4, sbEdgeTabDeg == null ? "" : sbEdgeTabDeg.toString());
       cs.setString(5, sbDelta == null ? "" : sbDelta.toString());
       cs.setString(6, szOptions);
       cs.registerOutParameter(2, Types.VARCHAR);
       cs.registerOutParameter(3, Types.VARCHAR);
       cs.registerOutParameter(4, Types.VARCHAR);
       cs.registerOutParameter(5, Types.VARCHAR);
       cs.execute();

       String szNodePR = cs.getString(2);
       ms_log.debug("pageRankPrep: szNodePR ", szNodePR);
       sbNodePR.setLength(0);
       sbNodePR.append(szNodePR);

       String szNodeNextPR = cs.getString(3);
       ms_log.debug("pageRankPrep: szNodeNextPR ", szNodeNextPR);
       sbNodeNextPR.setLength(0);
       sbNodeNextPR.append(szNodeNextPR);

       String szEdgeTabDeg = cs.getString(4);
       ms_log.debug("pageRankPrep: szEdgeTabDeg ", szEdgeTabDeg);
       sbEdgeTabDeg.setLength(0);
       sbEdgeTabDeg.append(szEdgeTabDeg);

       String szDelta = cs.getString(5);
       ms_log.debug("pageRankPrep: szDelta ", szDelta);
       sbDelta.setLength(0);
       sbDelta.append(szDelta);
     } catch (SQLException sqle) {
       ms_log.debug("pageRankPrep: ", sqle);
       throw sqle;
     }
     finally {
       OracleElementIteratorImpl.quietlyCloseStmt(cs);
     }
   }


   /** Calls the <i>pr_cleanup</i> API in the PL/SQL <i>OPG_APIS</i> package.
    * Cleanup for Page Rank.
    * The name of these objects are held in the input StringBuilder.
    *
    * @param sbNodePR - StringBuilder holding main work table
    * @param sbNodeNextPR - StringBuilder holding main work table
    * @param sbEdgeTabDeg - StringBuilder holding degree_prepared graph information
    * @param sbDelta - StringBuilder holding delta cache table
    * @param szOptions Options as String
    * @exception SQLException if errors occur
    * @see OraclePropertyGraphAnalytics
    */
   public void pageRankCleanup(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                               StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                               String szOptions)
     throws SQLException
   {
       CallableStatement cs = null;

       try {
         cs =
             getOracle().getConnection().prepareCall("begin opg_apis.pr_cleanup(:1, :2, :3, :4, :5, :6); end;");
         cs.setString(1, this.getEdgeTabName());
         // The work table names are checked before the cleanup call. A null builder is sent as an
         // empty name.
         cs.setString(2, sbNodePR == null ? "" : Util.myCheckName(sbNodePR.toString()));
         cs.setString(3, sbNodeNextPR == null ? "" : Util.myCheckName(sbNodeNextPR.toString()));
         cs.setString(4, sbEdgeTabDeg == null ? "" : Util.myCheckName(sbEdgeTabDeg.toString()));
         cs.setString(5, sbDelta == null ? "" : Util.myCheckName(sbDelta.toString()));
         cs.setString(6, szOptions);
         cs.execute();
       } catch (SQLException sqle) {
         ms_log.debug("pageRankCleanup: ", sqle);
         throw sqle;
       }
       finally {
         OracleElementIteratorImpl.quietlyCloseStmt(cs);
       }
   }


   /** Calls the <i>pr</i> API in the PL/SQL <i>OPG_APIS</i> package.
    * Computes Page Rank for each vertex.
    *
    * @param sbNodePR - StringBuilder to hold NODE_PR table name
    * @param sbNodeNextPR - StringBuilder to hold NODE_NEXT_PR table name
    * @param sbEdgeTabDeg - StringBuilder to hold EDGE_TAB_DEGREE table name
    * @param sbDelta - StringBuilder to hold DELTA_CACHE table name
    * @param d
    * @param iNumIterations
    * @param convergence
    * @param iDOP
    * @param szTBS
    * @param szOptions Options as String
    * @return long number of vertices
    * @exception SQLException if errors occur
    * @see OraclePropertyGraphAnalytics
    */
   public long pageRank(StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                        StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                        float d, int iNumIterations, float convergence,
                        int iDOP, String szTBS, String szOptions)
     throws SQLException
   {
     // Binds this graph's connection and edge table, then delegates.
     return pageRank(this.getOracle().getConnection(), this.getEdgeTabName(), sbNodePR, sbNodeNextPR, sbEdgeTabDeg,
                     sbDelta, d, iNumIterations, convergence, iDOP, szTBS, szOptions);
   }

   public static long pageRank(Connection conn, String szEdgeTabName, StringBuilder sbNodePR, StringBuilder sbNodeNextPR,
                        StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                        float d, int iNumIterations, float convergence,
                        int iDOP, String szTBS, String szOptions)
     throws SQLException
   {
     // Starts at 0 but is always overwritten or an exception is thrown before return.
     long lVertices = 0;

     // All four work table names from pageRankPrep must be non-blank. Otherwise
     // IllegalArgumentException is thrown before any statement is prepared.
     if (sbNodePR != null && sbNodePR.toString().trim().length() > 0) {
       if (sbNodeNextPR != null && sbNodeNextPR.toString().trim().length() > 0) {
         if (sbEdgeTabDeg != null && sbEdgeTabDeg.toString().trim().length() > 0) {
           if (sbDelta != null && sbDelta.toString().trim().length() > 0) {
             CallableStatement cs = null;

             try {
               cs =
                   conn.prepareCall("begin opg_apis.pr(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12); end;");
               // The vertex count comes back through out position 12, the last argument. The table
               // names occupy 6 to 9, after the numeric tuning values.
               cs.registerOutParameter(12, Types.NUMERIC);
               cs.setString(1, szEdgeTabName);
               // d, the iteration count and convergence are passed as given; no range is checked
               // here.
               cs.setFloat(2, d);
               cs.setInt(3, iNumIterations);
               cs.setFloat(4, convergence);
               cs.setInt(5, iDOP);
               cs.setString(6, Util.myCheckName(sbNodePR.toString()));
               cs.setString(7, Util.myCheckName(sbNodeNextPR.toString()));
               cs.setString(8, Util.myCheckName(sbEdgeTabDeg.toString()));
               cs.setString(9, Util.myCheckName(sbDelta.toString()));
               cs.setString(10, szTBS);
               // REUSE_TAB and PDML are always switched on ahead of the caller's options.
               cs.setString(11, ",REUSE_TAB=T,PDML=T,"+szOptions);
               cs.execute();
               // Read only after execute succeeds. Any SQLException is logged and rethrown
               // unchanged.
               lVertices = cs.getLong(12);
               ms_log.debug("pageRank: lVertices", lVertices);
             } catch (SQLException sqle) {
               ms_log.debug("pageRank: ", sqle);
               throw sqle;
             }
             finally {
               OracleElementIteratorImpl.quietlyCloseStmt(cs);
             }

             return lVertices;

           } else {
             throw new IllegalArgumentException("pageRank: sbDelta must not be null or empty");
           }
         } else {
           throw new IllegalArgumentException("pageRank: sbEdgeTabDeg must not be null or empty");
         }
       } else {
         throw new IllegalArgumentException("pageRank: sbNodeNextPR must not be null or empty");
       }
     } else {
       throw new IllegalArgumentException("pageRank: sbNodePR must not be null or empty");
     }
   }



  /** Utility function for getting top vertices based on a criteria.
  * The caller is required to close the ResultSet object after use.
  *
  * @param sbTabName name of table
  * @param iColIdx Column index
   * @param sort Sort order
   * @param k number of values
   * @throws SQLException
   */
  public ResultSet getTopK(StringBuilder sbTabName, int iColIdx, Sort sort, int k)
    throws SQLException
  {
    // Uses the session's query DOP.
    return getTopK(this.getOracle().getConnection(), sbTabName, iColIdx, sort, k, getSessionQueryDOP());
  }

   public ResultSet getTopK(StringBuilder sbTabName, int iColIdx, Sort sort, int k, int iDOP)
     throws SQLException
   {
     // The caller chooses the DOP; 0 leaves the degree to the database.
     return getTopK(this.getOracle().getConnection(), sbTabName, iColIdx, sort, k, iDOP);
   }

   public static ResultSet getTopK(Connection conn, StringBuilder sbTabName, int iColIdx, Sort sort, int k, int iDOP)
    throws SQLException
  {
    // Argument checks run before the connection is used. Only iDOP may be zero, and zero means an
    // unspecified degree.
    PreparedStatement ps = null;

    if (conn == null) {
      throw new IllegalArgumentException("getTopK: conn must not be null");
    }

    if (sbTabName == null) {
      throw new IllegalArgumentException("getTopK: sbTabName must not be null");
    }

    // The value is a 1-based column position in the ORDER BY, so zero or negative values are
    // rejected.
    if (iColIdx <= 0) {
      throw new IllegalArgumentException("getTopK: iColIdx must not be zero or negative");
    }

    if (k <= 0) {
      throw new IllegalArgumentException("getTopK: k must not be zero or negative");
    }

    if (iDOP < 0) {
      throw new IllegalArgumentException("getTopK: iDOP must not be negative");
    }

    // Assigned only from executeQuery below.
    ResultSet rs = null;
    ms_log.debug("getTopK: start ");

    // The hint is built separately so both sort branches share it.
    StringBuilder sbPQ = new StringBuilder();
    sbPQ.append(" /*+ parallel");
    if (iDOP != 0) {
      sbPQ.append("(").append(iDOP).append(")");
    }
    sbPQ.append(" */ ");

    // The two branches differ only in asc versus desc.
    if (sort == Sort.ASC) {
      // Any sort value other than Sort.ASC, including null, takes this descending branch. The
      // ROWNUM filter sits outside the ordered subquery, so rows are numbered after sorting. A
      // plain "where rownum <= k" at the same level as the ORDER BY would instead cut k arbitrary
      // rows before sorting them. iColIdx is a column position in the ORDER BY, not a name. The
      // extra ROW_COUNT column appears in the result set, so printResultSet prints it as well.
      ps = conn.prepareStatement("select "+sbPQ.toString()+" * from ( select t.*, rownum as row_count from (select * from "+Util.enquoteTableName(conn, sbTabName.toString())+" order by "+iColIdx+" asc) t ) where row_count <=? ");
    } else {
      ps = conn.prepareStatement("select "+sbPQ.toString()+" * from ( select t.*, rownum as row_count from (select * from "+Util.enquoteTableName(conn, sbTabName.toString())+" order by "+iColIdx+" desc) t ) where row_count <=? ");
    }
    // Only k is bound. The table name goes through enquoteTableName and iColIdx is an int, so
    // neither is a bind variable. With k = 3 the caller gets at most three rows, and fewer if the
    // table is smaller.
    ps.setInt(1, k);
    rs = ps.executeQuery();

    // The statement stays open because the caller needs it to read the rows. Closing rs, for
    // example through printResultSet, is the caller's job.
    return rs;
  }


  /** Utility function for printing a ResultSet object.
   * To be used along with getTopK()
   *
   * @param rs resultset
   * @param ps PrintStream
   */
  public static void printResultSet(ResultSet rs, PrintStream ps)
    throws SQLException
  {
    // Both arguments are checked before any metadata is read.
    if (rs == null) {
      throw new IllegalArgumentException("printResultSet: rs must not be null");
    }
    if (ps == null) {
      throw new IllegalArgumentException("printResultSet: ps must not be null");
    }

    // The column count is read once and reused for every row.
    ResultSetMetaData rsmd = rs.getMetaData();
    int iColCount = rsmd.getColumnCount();

    try {
      // Each row starts on a new line, and its columns are joined by ", " as NAME=value. For
      // example, a row prints as "VID=7, PR=0.3". A SQL NULL prints as NAME=NULL.
      while (rs.next()) {
        ps.println();
        for (int idx = 1; idx <= iColCount; idx++) {
          String szColName = rsmd.getColumnName(idx);
          // Values are fetched by column label rather than by position.
          Object obj = rs.getObject(szColName);
          if (idx > 1)
            ps.print(", ");
          if (obj == null)
            ps.print(szColName+"=NULL");
          else
            ps.print(szColName+"="+obj.toString());
        }
      }
    }
    finally {
      // The result set is released even if printing throws, so rs cannot be read again afterwards.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
    }
  }


  /** Calls the <i>sparsify_graph_prep</i> API in the PL/SQL <i>OPG_APIS</i>.
   * Preparation work for sparsification.
   *
   * @param sbOutTab - StringBuilder to hold table name for main work table
   * @param sbUndTab - StringBuilder to hold table name for main work table
   * @param sbHshTab - StringBuilder to hold table name for main work table
   * @param sbMchTab - StringBuilder to hold table name for main work table
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void sparsifyGraphPrep(StringBuilder sbOutTab, StringBuilder sbUndTab,
                                StringBuilder sbHshTab, StringBuilder sbMchTab,
                                String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.sparsify_graph_prep(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, this.getEdgeTabName());
      // Positions 2 to 5 are in/out, and the returned names replace the four builders' contents.
      cs.setString(2, sbOutTab == null ? "" : sbOutTab.toString());
      cs.setString(3, sbUndTab == null ? "" : sbUndTab.toString());
      cs.setString(4, sbHshTab == null ? "" : sbHshTab.toString());
      cs.setString(5, sbMchTab == null ? "" : sbMchTab.toString());
      cs.setString(6, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String szOutTab = cs.getString(2);
      ms_log.debug("sparsifyGraphPrep: szOutTab ", szOutTab);
      sbOutTab.setLength(0);
      sbOutTab.append(szOutTab);

      String szUndTab = cs.getString(3);
      ms_log.debug("sparsifyGraphPrep: szUndTab ", szUndTab);
      sbUndTab.setLength(0);
      sbUndTab.append(szUndTab);

      String szHshTab = cs.getString(4);
      ms_log.debug("sparsifyGraphPrep: szHshTab ", szHshTab);
      sbHshTab.setLength(0);
      sbHshTab.append(szHshTab);

      String szMchTab = cs.getString(5);
      ms_log.debug("sparsifyGraphPrep: szMchTab ", szMchTab);
      sbMchTab.setLength(0);
      sbMchTab.append(szMchTab);
    } catch (SQLException sqle) {
      ms_log.debug("sparsifyGraphPrep: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /** Calls the <i>sparsify_graph_cleanup</i> API in the PL/SQL <i>OPG_APIS</i>.
   * Cleanup work for sparsification.
   * The name of these objects are held in the input StringBuilder.
   *
   * @param sbOutTab - StringBuilder holding main work table name
   * @param sbUndTab - StringBuilder holding introduce_opposite_edges name
   * @param sbHshTab - StringBuilder holding main work table name
   * @param sbMchTab - StringBuilder holding main work table name
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void sparsifyGraphCleanup(StringBuilder sbOutTab, StringBuilder sbUndTab,
                            StringBuilder sbHshTab, StringBuilder sbMchTab,
                            String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.sparsify_graph_cleanup(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, this.getEdgeTabName());
      // These names are sent as they stand, without myCheckName, while sparsifyGraph checks them.
      cs.setString(2, sbOutTab == null ? "" : sbOutTab.toString());
      cs.setString(3, sbUndTab == null ? "" : sbUndTab.toString());
      cs.setString(4, sbHshTab == null ? "" : sbHshTab.toString());
      cs.setString(5, sbMchTab == null ? "" : sbMchTab.toString());
      cs.setString(6, szOptions);
      cs.execute();
    } catch (SQLException sqle) {
      ms_log.debug("sparsifyGraphCleanup: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /** Calls the <i>sparsify_graph</i> API of the PL/SQL <i>OPG_APIS</i> package.
   * 
   *
   * @param fThreshold
   * @param iMinKeep
   * @param iDOP
   * @param sbOutTab - StringBuilder to hold table name for main work table
   * @param sbUndTab - StringBuilder to hold table name for main work table
   * @param sbHshTab - StringBuilder to hold table name for main work table
   * @param sbMchTab - StringBuilder to hold table name for main work table
   * @param szTBS
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void sparsifyGraph(float fThreshold, int iMinKeep, int iDOP,
                            StringBuilder sbOutTab, StringBuilder sbUndTab,
                            StringBuilder sbHshTab, StringBuilder sbMchTab,
                            String szTBS, String szOptions)
    throws SQLException
  {
    // Binds this graph's connection and edge table, then delegates.
    sparsifyGraph(this.getOracle().getConnection(), this.getEdgeTabName(), fThreshold, iMinKeep, iDOP,
                  sbOutTab, sbUndTab, sbHshTab, sbMchTab, szTBS, szOptions);
  }


   public static void sparsifyGraph(Connection conn, String szEdgeTabName, 
                                    float fThreshold, int iMinKeep, int iDOP,
                                    StringBuilder sbOutTab, StringBuilder sbUndTab,
                                    StringBuilder sbHshTab, StringBuilder sbMchTab,
                                    String szTBS, String szOptions)
     throws SQLException
   {
     CallableStatement cs = null;

     try {
       cs =
           conn.prepareCall("begin opg_apis.sparsify_graph(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10); end;");
       cs.setString(1, szEdgeTabName);
       // Threshold, minimum keep count and DOP are passed without range checks.
       cs.setFloat(2, fThreshold);
       cs.setInt(3, iMinKeep);
       cs.setInt(4, iDOP);
       // Null builders are sent as empty names. Non-null ones pass through myCheckName first.
       cs.setString(5, sbOutTab == null ? "" : Util.myCheckName(sbOutTab.toString()));
       cs.setString(6, sbUndTab == null ? "" : Util.myCheckName(sbUndTab.toString()));
       cs.setString(7, sbHshTab == null ? "" : Util.myCheckName(sbHshTab.toString()));
       cs.setString(8, sbMchTab == null ? "" : Util.myCheckName(sbMchTab.toString()));
       cs.setString(9, szTBS);
       cs.setString(10, szOptions);
       cs.execute();
     } catch (SQLException sqle) {
       ms_log.debug("sparsifyGraph: ", sqle);
       throw sqle;
     }
     finally {
       OracleElementIteratorImpl.quietlyCloseStmt(cs);
     }
   }


  /**
   * Calls the <i>find_clusters_prep</i> API of the PL/SQL <i>OPG_APIS</i> package.
   *
   *
   * @param sbClusters
   * @param sbUndir
   * @param sbCluas
   * @param sbNewas
   * @param sbDelta
   * @param szOptions
   * @exception SQLException if errors occur
   * @see OraclePropertyGraphAnalytics
   */
  public void findClusterPrep(StringBuilder sbClusters, StringBuilder sbUndir,
                              StringBuilder sbCluas, StringBuilder sbNewas,
                              StringBuilder sbDelta, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.find_clusters_prep(:1, :2, :3, :4, :5, :6, :7); end;");
      cs.setString(1, this.getEdgeTabName());
      // Positions 2 to 6 are in/out. The returned names replace the five builders for findCluster
      // and findClusterCleanup.
      cs.setString(2, sbClusters == null ? "" : sbClusters.toString());
      cs.setString(3, sbUndir == null ? "" : sbUndir.toString());
      cs.setString(4, sbCluas == null ? "" : sbCluas.toString());
      cs.setString(5, sbNewas == null ? "" : sbNewas.toString());
      cs.setString(6, sbDelta == null ? "" : sbDelta.toString());
      cs.setString(7, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.execute();

      String szClusters = cs.getString(2);
      ms_log.debug("findClustersPrep: szClusters ", szClusters);
      sbClusters.setLength(0);
      sbClusters.append(szClusters);

      String szUndir = cs.getString(3);
      ms_log.debug("findClustersPrep: szUndir ", szUndir);
      sbUndir.setLength(0);
      sbUndir.append(szUndir);

      String szCluas = cs.getString(4);
      ms_log.debug("findClustersPrep: szCluas ", szCluas);
      sbCluas.setLength(0);
      sbCluas.append(szCluas);

      String szNewas = cs.getString(5);
      ms_log.debug("findClustersPrep: szNewas ", szNewas);
      sbNewas.setLength(0);
      sbNewas.append(szNewas);

      String szDelta = cs.getString(6);
      ms_log.debug("findClustersPrep: szDelta ", szDelta);
      sbDelta.setLength(0);
      sbDelta.append(szDelta);
    } catch (SQLException sqle) {
      ms_log.debug("findClustersPrep: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /** Calls the <i>find_clusters_cleanup</i> API of the PL/SQL <i>OPG_APIS</i> package.
   *
   *
   * @param sbClusters
   * @param sbUndir
   * @param sbCluas
   * @param sbNewas
   * @param sbDelta
   * @param szOptions
   * @exception SQLException if errors occur
   */
  public void findClusterCleanup(StringBuilder sbClusters, StringBuilder sbUndir,
                                 StringBuilder sbCluas, StringBuilder sbNewas,
                                 StringBuilder sbDelta, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.find_clusters_cleanup(:1, :2, :3, :4, :5, :6, :7); end;");
      cs.setString(1, this.getEdgeTabName());
      // Names are sent unchecked; findCluster applies myCheckName to the same builders.
      cs.setString(2, sbClusters == null ? "" : sbClusters.toString());
      cs.setString(3, sbUndir == null ? "" : sbUndir.toString());
      cs.setString(4, sbCluas == null ? "" : sbCluas.toString());
      cs.setString(5, sbNewas == null ? "" : sbNewas.toString());
      cs.setString(6, sbDelta == null ? "" : sbDelta.toString());
      cs.setString(7, szOptions);
      cs.execute();
    } catch (SQLException sqle) {
      ms_log.debug("findClustersCleanup: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /** Calls the <i>find_cc_mapping_based</i> API of the PL/SQL <i>OPG_APIS</i> package.
   *
   *
   * @param sbClusters
   * @param sbUndir
   * @param sbCluas
   * @param sbNewas
   * @param sbDelta
   * @param iDOP
   * @param szTBS
   * @param szOptions
   * @exception SQLException if errors occur
   */
  public void findCluster(StringBuilder sbClusters, StringBuilder sbUndir,
                          StringBuilder sbCluas, StringBuilder sbNewas,
                          StringBuilder sbDelta, int iDOP, String szTBS,
                          String szOptions)
    throws SQLException
  {
    // Binds this graph's connection and edge table, then delegates.
    findCluster(this.getOracle().getConnection(), this.getEdgeTabName(), sbClusters, sbUndir, sbCluas,
                sbNewas, sbDelta, iDOP, szTBS, szOptions);
  }

  public static void findCluster(Connection conn, String szEdgeTabName, StringBuilder sbClusters, StringBuilder sbUndir,
                          StringBuilder sbCluas, StringBuilder sbNewas,
                          StringBuilder sbDelta, int iDOP, String szTBS,
                          String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          conn.prepareCall("begin opg_apis.find_cc_mapping_based(:1, :2, :3, :4, :5, :6, :7,:8,:9,:10); end;");
      cs.setString(1, szEdgeTabName);
      // Null builders are sent as empty names, and the others are checked with myCheckName.
      cs.setString(2, sbClusters == null ? "" : Util.myCheckName(sbClusters.toString()));
      cs.setString(3, sbUndir == null ? "" : Util.myCheckName(sbUndir.toString()));
      cs.setString(4, sbCluas == null ? "" : Util.myCheckName(sbCluas.toString()));
      cs.setString(5, sbNewas == null ? "" : Util.myCheckName(sbNewas.toString()));
      cs.setString(6, sbDelta == null ? "" : Util.myCheckName(sbDelta.toString()));
      cs.setInt(7, iDOP);
      // Position 8 is always bound to 0; this wrapper exposes no argument for it.
      cs.setInt(8, 0);
      cs.setString(9, szTBS);
      // PDML=T is always prefixed to the caller's options.
      cs.setString(10, ",PDML=T,"+szOptions);
      cs.execute();
    } catch (SQLException sqle) {
      ms_log.debug("findClusters: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  
  /** Calls the <i>cf_prep</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Preparation for collaborative filtering.
   * The name of these objects are held in the input StringBuilder.
   *
   * @param szEdgeTabName Name of the edge table
   * @param sbLeft - StringBuilder to hold table name for L table
   * @param sbRight - StringBuilder to hold table name for R table
   * @param sbLeft1 - StringBuilder to hold table name for L_1 table
   * @param sbRight1 - StringBuilder to hold table name for R_1 table
   * @param sbMatrixProduct - StringBuilder to hold table name for L_R_MATRIX_PRODUCT
   * @param sbLeftDelta - StringBuilder to hold table name for L table of error in previous iteration
   * @param sbRightDelta - StringBuilder to hold table name for L table of error in previous iteration
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void collaborativeFilteringPrep(String szEdgeTabName, StringBuilder sbLeft, StringBuilder sbRight, StringBuilder sbLeft1, 
                                         StringBuilder sbRight1, StringBuilder sbMatrixProduct, StringBuilder sbLeftDelta,
                                         StringBuilder sbRightDelta, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.cf_prep(:1, :2, :3, :4, :5, :6, :7, :8, :9); end;");
      // The edge table comes from the caller here rather than from getEdgeTabName.
      cs.setString(1, szEdgeTabName);
      cs.setString(2, sbLeft == null ? "" : sbLeft.toString());
      cs.setString(3, sbRight == null ? "" : sbRight.toString());
      cs.setString(4, sbLeft1 == null ? "" : sbLeft1.toString());
      cs.setString(5, sbRight1 == null ? "" : sbRight1.toString());
      cs.setString(6, sbMatrixProduct == null ? "" : sbMatrixProduct.toString());
      cs.setString(7, sbLeftDelta == null ? "" : sbLeftDelta.toString());
      cs.setString(8, sbRightDelta == null ? "" : sbRightDelta.toString());
      cs.setString(9, szOptions);
      // Positions 2 to 8 are in/out. The seven returned names overwrite the builders and are later
      // passed to cf and cf_cleanup.
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.registerOutParameter(7, Types.VARCHAR);
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();

      String szLeft = cs.getString(2);
      ms_log.debug("collaborativeFilteringPrep: szLeft ", szLeft);
      sbLeft.setLength(0);
      sbLeft.append(szLeft);

      String szRight = cs.getString(3);
      ms_log.debug("collaborativeFilteringPrep: szRight ", szRight);
      sbRight.setLength(0);
      sbRight.append(szRight);

      String szLeft1 = cs.getString(4);
      ms_log.debug("collaborativeFilteringPrep: szLeft1 ", szLeft1);
      sbLeft1.setLength(0);
      sbLeft1.append(szLeft1);

      String szRight1 = cs.getString(5);
      ms_log.debug("collaborativeFilteringPrep: szRight1 ", szRight1);
      sbRight1.setLength(0);
      sbRight1.append(szRight1);
      
      String szMatrixProduct = cs.getString(6);
      ms_log.debug("collaborativeFilteringPrep: szMatrixProduct ", szMatrixProduct);
      sbMatrixProduct.setLength(0);
      sbMatrixProduct.append(szMatrixProduct);
      
      String szLeftDelta = cs.getString(7);
      ms_log.debug("collaborativeFilteringPrep: szLeftDelta ", szLeftDelta);
      sbLeftDelta.setLength(0);
      sbLeftDelta.append(szLeftDelta);
      
      String szRightDelta = cs.getString(8);
      ms_log.debug("collaborativeFilteringPrep: szRightDelta ", szRightDelta);
      sbRightDelta.setLength(0);
      sbRightDelta.append(szRightDelta);
    } catch (SQLException sqle) {
      ms_log.debug("collaborativeFilteringPrep: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }


  /**
   * Calls the <i>cf</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Main work for collaborative filtering
   *
   * @param szEdgeTabName Name of the edge table
   * @param szLabel
   * @param szRatingProperty
   * @param iterations
   * @param minError
   * @param features
   * @param learningRate
   * @param decreaseRate
   * @param regularizationParam
   * @param dop
   * @param sbLeft - StringBuilder to hold table name for L table
   * @param sbRight - StringBuilder to hold table name for R table
   * @param sbLeft1 - StringBuilder to hold table name for L_1 table
   * @param sbRight1 - StringBuilder to hold table name for R_1 table
   * @param sbMatrixProduct - StringBuilder to hold table name for L_R_MATRIX_PRODUCT
   * @param sbLeftDelta - StringBuilder to hold table name for L table of error in previous iteration
   * @param sbRightDelta - StringBuilder to hold table name for L table of error in previous iteration
   * @param szTBS Name of the TableSpace
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void collaborativeFiltering(String szEdgeTabName, String szLabel, String szRatingProperty, int iterations, double minError, int features,
                                     double learningRate, double decreaseRate, double regularizationParam, int dop,
                                     StringBuilder sbLeft, StringBuilder sbRight, StringBuilder sbLeft1, StringBuilder sbRight1,
                                     StringBuilder sbMatrixProduct, StringBuilder sbLeftDelta, StringBuilder sbRightDelta,
                                     String szTBS, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      ms_log.debug("collaborativeFiltering: prepare CS ", ""); 
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.cf(:1, :2, :3, :4, :5, :6, :7,:8,:9,:10, :11, :12, :13, :14, :15, :16, :17,:18,:19); end;");
      cs.setString(1,  szEdgeTabName);
      // Null label and rating property are sent as empty strings rather than SQL NULL.
      cs.setString(2,  szLabel == null ? "" : szLabel);
      cs.setString(3,  szRatingProperty == null ? "" : szRatingProperty);
      // Iteration count, error bound, feature count and the rates are passed without range checks.
      cs.setInt(4,     iterations);
      cs.setDouble(5,  minError);
      cs.setInt(6,     features);
      cs.setDouble(7,  learningRate);
      cs.setDouble(8,  decreaseRate);
      cs.setDouble(9,  regularizationParam);
      cs.setInt(10,    dop);
      // The names from collaborativeFilteringPrep are checked before use. A null builder is sent
      // as an empty name.
      cs.setString(11, sbLeft == null ? "" : Util.myCheckName(sbLeft.toString()));
      cs.setString(12, sbRight == null ? "" : Util.myCheckName(sbRight.toString()));
      cs.setString(13, sbLeft1 == null ? "" : Util.myCheckName(sbLeft1.toString()));
      cs.setString(14, sbRight1 == null ? "" : Util.myCheckName(sbRight1.toString()));
      cs.setString(15, sbMatrixProduct == null ? "" : Util.myCheckName(sbMatrixProduct.toString()));
      cs.setString(16, sbLeftDelta == null ? "" : Util.myCheckName(sbLeftDelta.toString()));
      cs.setString(17, sbRightDelta == null ? "" : Util.myCheckName(sbRightDelta.toString()));
      cs.setString(18, szTBS);
      // PDML=T is always prefixed here as well. The builders are only read in this method, and
      // their contents are not replaced after execute.
      cs.setString(19, ",PDML=T,"+szOptions);
      cs.registerOutParameter(11, Types.VARCHAR);
      cs.registerOutParameter(12, Types.VARCHAR);
      cs.registerOutParameter(13, Types.VARCHAR);
      cs.registerOutParameter(14, Types.VARCHAR);
      cs.registerOutParameter(15, Types.VARCHAR);
      cs.registerOutParameter(16, Types.VARCHAR);
      cs.registerOutParameter(17, Types.VARCHAR);
      cs.execute();
      // Logged only after a successful execute.
      ms_log.debug("collaborativeFiltering: executed CS ", cs.toString() );
   } catch (SQLException sqle) {
      ms_log.debug("collaborativeFiltering: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  
  /**
   * Checks intermediate of error for collaborative filtering computations. Should be called internal from CF module
   *
   * @param regularizationParam
   * @param dop
   * @param sbMatrixProduct - StringBuilder to hold table name for L_R_MATRIX_PRODUCT
   * @exception SQLException if errors occur
   */
  public Double collaborativeFilteringCheckIntermediateError(double regularizationParam, int dop, StringBuilder sbMatrixProduct) 
      throws SQLException
  {
    PreparedStatement ps = null;
      
    try {
      // Only the DOP, the regularization value and the table name vary between calls.
      StringBuilder query = new StringBuilder();
      query.append("SELECT  /*+ parallel(");
      query.append(dop);
      // The error is SQRT(SUM((w1-w2)^2 + regularizationParam / 2 * (err_reg_L + err_reg_R))). SQL
      // evaluates / and * left to right, so this is (regularizationParam / 2) times the sum. For
      // example, with regularizationParam 0.1, w1 - w2 = 0.5 and err_reg_L + err_reg_R = 2, one
      // row adds 0.25 + 0.05 * 2 = 0.35. The numeric values are concatenated into the text, not
      // bound.
      query.append(") */ SQRT(SUM((w1-w2)*(w1-w2) + ");
      query.append(regularizationParam);
      query.append(" / 2*(err_reg_L+err_reg_R))) as er FROM ");
      // The table name is concatenated into the SQL, so it goes through myCheckName first.
      query.append(Util.myCheckName(sbMatrixProduct.toString()));
      ms_log.debug("collaborativeFilteringCheckIntermediateError: query ", query.toString() );
      ps = this.getOracle().getConnection().prepareStatement(query.toString());
    
      ResultSet rs = ps.executeQuery();
      // SUM over an empty table yields one row with NULL, so an empty matrix product table returns
      // null rather than 0. The text "null" is treated the same way.
      if (rs.next() && rs.getString("er") != null && !rs.getString("er").equalsIgnoreCase("null")) {
        return rs.getDouble("er");
      } else {
        return null;
      }
    } catch (SQLException sqle) {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
      }
    finally {
      // The statement is closed even after an early return.
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }
  
  /**
   * get recommendation for a pair (srcVertex, dstVertex) using L and R data after matrix factorization 
   *
   * @param szEdgeTabName
   * @param dop
   * @param srcVertex
   * @param dstVertex
   * @param sbLeft - StringBuilder holding table name for L table
   * @param sbRight - StringBuilder holding table name for R table
   * @exception SQLException if errors occur
   */
  public Double collaborativeFilteringGetRecommendation(String szEdgeTabName, int dop, long srcVertex, long dstVertex, StringBuilder sbLeft, StringBuilder sbRight) 
      throws SQLException
  {
    PreparedStatement ps = null;
      
    try {
      // This query is built fresh on every call; only the DOP and the two vertex ids vary.
      StringBuilder query = new StringBuilder();
      query.append("SELECT  /*+ parallel(");
      query.append(dop);
      // The prediction is the dot product of the left and right factor vectors over the shared key
      // K. For example, with two features, L.V = (0.5, 2) and R.V = (4, 1) give 0.5*4 + 2*1 = 4.
      // Both vertex ids are fixed in the WHERE clause and grouped on, so at most one row comes
      // back.
      query.append(") */ L.C, R.P, MIN(e.VN) as real, sum(L.V * R.V) as prediction ");
      query.append(" FROM "); 
      // All three table names are concatenated into the SQL, so each goes through myCheckName.
      query.append(Util.myCheckName(szEdgeTabName));
      query.append(" E, ");
      query.append(Util.myCheckName(sbLeft.toString()));
      query.append(" L, ");
      query.append(Util.myCheckName(sbRight.toString()));
      query.append(" R ");
      // The (+) outer joins keep the (src, dst) pair even when no edge connects them. In that case
      // REAL is null and only the prediction is filled.
      query.append(" where L.K = R.K and L.C = E.svid(+) and R.P = E.dvid(+) and L.C = ");
      query.append(srcVertex);
      // The vertex ids are long values concatenated as digits.
      query.append(" and R.P = ");
      query.append(dstVertex);
      query.append(" group by L.C, R.P ");
    
      ms_log.debug("collaborativeFilteringGetRecommendation: query ", query.toString() );
      ps = this.getOracle().getConnection().prepareStatement(query.toString());
    
      ResultSet rs = ps.executeQuery();
      // Returns null when no factor rows exist for the pair, as well as when the sum is NULL.
      if (rs.next() && rs.getString("prediction") != null && !rs.getString("prediction").equalsIgnoreCase("null")) {
        return rs.getDouble("prediction");
      } else {
        return null;
      }
    } catch (SQLException sqle) {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
      }
    finally {
      // The statement is closed on both return paths and when an exception is thrown.
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }
  
  
  /**
   * Calls the <i>cf_cleanup</i> API in the PL/SQL <i>OPG_APIS</i> package.
   * Cleanup work for collaborative filtering.
   * The name of these objects are held in the input StringBuilder.
   *
   * @param szEdgeTabName Name of the edge table
   * @param sbLeft - StringBuilder holding main work table name
   * @param sbRight - StringBuilder holding main work table name
   * @param sbLeft1 - StringBuilder holding main work table name
   * @param sbRight1 - StringBuilder holding main work table name
   * @param sbMatrixProduct - StringBuilder holding L_R_MATRIX_PRODUCT
   * @param sbLeftDelta - StringBuilder holding L_ERROR table name
   * @param sbRightDelta - StringBuilder holding R_ERROR table name
   * @param szOptions Options as String
   * @exception SQLException if errors occur
   */
  public void collaborativeFilteringCleanup(String szEdgeTabName, StringBuilder sbLeft, StringBuilder sbRight, StringBuilder sbLeft1, 
                                         StringBuilder sbRight1, StringBuilder sbMatrixProduct, StringBuilder sbLeftDelta, 
                                         StringBuilder sbRightDelta, String szOptions)
    throws SQLException
  {
    CallableStatement cs = null;

    try {
      cs =
          getOracle().getConnection().prepareCall("begin opg_apis.cf_cleanup(:1, :2, :3, :4, :5, :6, :7, :8, :9); end;");
      cs.setString(1, szEdgeTabName);
      // Names are sent as they stand; an empty string stands in for a null builder.
      cs.setString(2, sbLeft == null ? "" : sbLeft.toString());
      cs.setString(3, sbRight == null ? "" : sbRight.toString());
      cs.setString(4, sbLeft1 == null ? "" : sbLeft1.toString());
      cs.setString(5, sbRight1 == null ? "" : sbRight1.toString());
      cs.setString(6, sbMatrixProduct == null ? "" : sbMatrixProduct.toString());
      cs.setString(7, sbLeftDelta == null ? "" : sbLeftDelta.toString());
      cs.setString(8, sbRightDelta == null ? "" : sbRightDelta.toString());
      cs.setString(9, szOptions);
      // These are registered as out parameters, but nothing is read back into the builders.
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.registerOutParameter(7, Types.VARCHAR);
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();
    } catch (SQLException sqle) {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Every instance method gets its Connection from here.
   */
  public abstract Oracle getOracle();
}
