package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.pg.common.SimpleLog;

/**
 * Property graph stored in Oracle tables. Change tracking uses flashback version queries on the
 * vertex and edge tables, bounded by SCNs.
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph
    implements OraclePropertyGraphAnalytics, OracleChangeTracker, RdbmsPropertyGraphConstants,
      OraclePropertyGraphConfigurationConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  private Oracle   m_oracle;

  // ---------------------------------------------------------------------------
  // ############## Interface OracleChangeTracker start ###################
  // ---------------------------------------------------------------------------

  @Override
  public synchronized void enableAtSCN(Long longSCN) throws SQLException
  {
    ms_log.debug("enableAtSCN: start");

    // Rejected before any database call, so a null SCN leaves the session unchanged.
    if (longSCN == null)
      throw new IllegalArgumentException("enableAtSCN: longSCN MUST not be null");

    ms_log.debug("enableAtSCN: prepareStatement for enable at scn");
		CallableStatement cs = null;
    String s =
        "begin dbms_flashback.enable_at_system_change_number(:1); end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s + "  bv1 = " + longSCN.toString());
    }

    try
    {
		  cs = getOracle().getConnection().prepareCall(s);
		  // The SCN is bound as its decimal text, e.g. 12345 becomes "12345", and the database
		  // converts it to a number.
		  cs.setString(1, longSCN.toString());
      cs.execute();
    }
    finally
    {
      // The statement is closed even when execute fails. The connection stays open because it
      // belongs to the graph.
      if(cs != null)  
        cs.close();
		}
  }

  /**
   * Returns the session on this graph's connection to current data after enableAtSCN.
   */
  @Override
  public synchronized void disable() throws SQLException
  {
    ms_log.debug("disable: start");

    ms_log.debug("disable: prepareStatement for disable");
		CallableStatement cs = null;
    String s =
        "begin dbms_flashback.disable; end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s);
    }

    try
    {
      cs = getOracle().getConnection().prepareCall(s);
      cs.execute();
    }
    finally
		{
      if(cs != null)  
        cs.close();
		}
  }

  /**
   * Uses the session query DOP, keeps superseded inserts and applies no property-name filter.
   */
  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN)
      throws SQLException {
    return getVertexChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }

  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN,
      int iQueryDOP) throws SQLException {
    return getVertexChanges(longStartSCN, longEndSCN, iQueryDOP, false);
  }

  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN,
      int iQueryDOP, boolean bFilterOutRemovedInserts) throws SQLException {
    return getVertexChanges(longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts,
        (String[]) null);
  }

  /**
   * A null SCN leaves that end of the range open: minvalue for the start, maxvalue for the end.
   * Both null scans all retained versions.
   */
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN,
      int iQueryDOP, boolean bFilterOutRemovedInserts, String[] propertyNames) throws SQLException 
  {
    Iterator<VertexChange> itChanges = null;

    // 0 is allowed and means no explicit degree in the parallel hint.
    if (iQueryDOP < 0)
      throw new IllegalArgumentException("getVertexChanges: iQueryDOP must not be negative");

    if (ms_log.isDebugEnabled())
      ms_log.debug("getVertexChanges: start: longStartSCN " + longStartSCN + ", longEndSCN "
          + longEndSCN + " , iQueryDOP " + iQueryDOP);

    PreparedStatement psGetVertexChanges = null;
    ResultSet rs = null;

    try {
      int i;
      StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");

      // The DOP is an int, so appending it into the SQL text cannot inject anything beyond a
      // number.
      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      if ((longStartSCN != null) && (longEndSCN != null)) {
        // Both SCN limits specified

        sbQuery.append(" */").append(" vid, k, t, v, vn, "+processVT("vt")+", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid");

        if (supportVertexLabels())
          sbQuery.append(", vl");

        // Bind positions depend on the branch. Here the two SCNs take 1 and 2, so property names
        // start at 3. With one SCN limit they start at 2, and with none at 1. Placeholders and
        // setString indexes must change together.
        sbQuery.append(" from ").append(getVertexTabName()).append(" versions between scn ? and ? ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts
                ? " and (not (versions_operation in('I','U') and versions_endscn is not null))"
                : "");

        // This keeps only vertices whose current rows (no versions clause) have at least one of
        // the named keys. A null or empty array applies no key filter. One "?" is added per name,
        // separated by commas.
        if ((propertyNames != null) && (propertyNames.length > 0)) {
          sbQuery.append(" and VID in (SELECT VID FROM ").append(getVertexTabName())
              .append(" where ( K in (");

          for (i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1)
              sbQuery.append(" , ");
          }

          sbQuery.append(" ) ) ) ");
        }

        // Rows of one vertex come together in start-SCN order, with null start SCNs first.
        sbQuery.append(" order by vid, versions_startscn nulls first ");

        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());

        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        psGetVertexChanges.setLong(1, longStartSCN);
        psGetVertexChanges.setLong(2, longEndSCN);

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          for (i = 0; i < propertyNames.length; i++) {
            psGetVertexChanges.setString(i + 3, propertyNames[i]);
          }
        }

      } else if (longStartSCN != null) {
        // Only start SCN limit specified

        sbQuery.append(" */").append(" vid, k, t, v, vn, "+processVT("vt")+", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid");

        if (supportVertexLabels())
          sbQuery.append(", vl ");

        sbQuery.append(" from ").append(getVertexTabName()).append(" versions between scn ? and maxvalue ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts
                ? " and (not (versions_operation in('I','U') and versions_endscn is not null))"
                : "");

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          sbQuery.append(" and VID in (SELECT VID FROM ").append(getVertexTabName())
              .append(" where ( K in (");

          for (i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1)
              sbQuery.append(" , ");
          }

          sbQuery.append(" ) ) ) ");
        }

        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");

        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());

        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        psGetVertexChanges.setLong(1, longStartSCN);
        if ((propertyNames != null) && (propertyNames.length > 0)) {
          for (i = 0; i < propertyNames.length; i++) {
            psGetVertexChanges.setString(i + 2, propertyNames[i]);
          }
        }

      } else if (longEndSCN != null) {

        // Only end SCN limit specified
        sbQuery.append(" */").append(" vid, k, t, v, vn, "+processVT("vt")+", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid");

        if (supportVertexLabels())
          sbQuery.append(", vl ");

        sbQuery.append(" from ").append(getVertexTabName())
            .append(" versions between scn minvalue and ? ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts
                ? " and (not (versions_operation in('I','U') and versions_endscn is not null))"
                : "");

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          sbQuery.append(" and VID in (SELECT VID FROM ").append(getVertexTabName())
              .append(" where ( K in (");

          for (i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1)
              sbQuery.append(" , ");
          }

          sbQuery.append(" ) ) ) ");
        }

        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");

        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());

        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        psGetVertexChanges.setLong(1, longEndSCN);

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          for (i = 0; i < propertyNames.length; i++) {
            psGetVertexChanges.setString(i + 2, propertyNames[i]);
          }
        }

      } else {
        // No SCN limits specified
        sbQuery.append(" */").append(" vid, k, t, v, vn, "+processVT("vt")+", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid");

        if (supportVertexLabels())
          sbQuery.append(", vl ");

        sbQuery.append(" from ").append(getVertexTabName())
            .append(" versions between scn minvalue and maxvalue ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts
                ? " and (not (versions_operation in('I','U') and versions_endscn is not null))"
                : "");

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          sbQuery.append(" and VID in (SELECT VID FROM ").append(getVertexTabName())
              .append(" where ( K in (");

          for (i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1)
              sbQuery.append(" , ");
          }

          sbQuery.append(" ) ) ) ");
        }

        sbQuery.append(" order by vid, versions_startscn nulls first , versions_operation");

        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());

        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        if ((propertyNames != null) && (propertyNames.length > 0)) {
          for (i = 0; i < propertyNames.length; i++) {
            psGetVertexChanges.setString(i + 1, propertyNames[i]);
          }
        }
      }

      // The fetch size is set after executeQuery, so it applies to later fetches by the iterator.
      rs = psGetVertexChanges.executeQuery();
      rs.setFetchSize(getQueryFetchSize());

      // On success the result set and its statement are not closed here. The iterator receives
      // them open.
      itChanges = new VertexChangeIteratorImpl(rs, getTreatTimestampTzAsStr(),
          supportVertexLabels());
    } catch (SQLException ex) {
      // Close the result set together with its statement
      OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs);

      // This may indicate that the caller's lower limit SCN snapshot
      // is no longer available.
      if (ex.getErrorCode() == 30052) {
        ms_log.error("getVertexChanges: invalid lower limit snapshot");
        // Re-throw the exception.
        throw ex;
      }

      // This means that a specified SCN is not valid.
      else if (ex.getErrorCode() == 8181) {
        ms_log.error("getVertexChanges: specified number is not a valid SCN ");
        throw ex;
      }

      // Only errors 30052 and 8181 reach the caller. Any other SQLException is logged and the
      // method returns null, so callers must handle a null iterator.
      ms_log.error("getVertexChanges: SQL threw error code " + ex.getErrorCode()
          + " full stack trace: " + ex);
    }

    return itChanges;
  }

  // Returns the HASH_AJ hint if the options contain HASH_AJ=T, otherwise no hint.
  private String parseHintForRemovedElementsStmt(String szOptions) {

    if (szOptions == null)
      return ("");

    // Prefix a comma so that the option also matches at the start of the string
    String ss = ((',') + szOptions.trim()).toUpperCase();
    if (ss.indexOf(",HASH_AJ=T") >= 0)
      return (" HASH_AJ ");
    else
      return ("");

  }



  @Override
  public Iterator<Long> getRemovedEdges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
      String szOptions) throws SQLException {
    Iterator<Long> itChanges = null;

    ResultSet rs = null;

    try {
      // The edge table is checked on column eid, and the vertex variant on vid.
      rs = getRemovedElements(longStartSCN, longEndSCN, iQueryDOP, szOptions, getEdgeTabName(),
          "eid");

      rs.setFetchSize(getQueryFetchSize());

      itChanges = new OrderedEdgeIdIteratorImpl(rs);
    } catch (SQLException ex) {
      // This may indicate that the caller's lower limit SCN snapshot
      // is no longer available.
      if (ex.getErrorCode() == 30052) {
        ms_log.error("getRemovedEdges: invalid lower limit snapshot");
        // Re-throw the exception.
        throw ex;
      }
      // This means that a specified SCN is not valid.
      else if (ex.getErrorCode() == 8181) {
        ms_log.error("getRemovedEdges: specified number is not a valid SCN ");
        throw ex;
      }
      ms_log.error("getRemovedEdges: SQL threw error code " + ex.getErrorCode()
          + " full stack trace: " + ex);
    }

    return itChanges;
  }

  @Override
  public Iterator<Long> getRemovedVertices(Long longStartSCN, Long longEndSCN, int iQueryDOP,
      String szOptions) throws SQLException {
    Iterator<Long> itChanges = null;

    ResultSet rs = null;

    try {
      rs = getRemovedElements(longStartSCN, longEndSCN, iQueryDOP, szOptions, getVertexTabName(),
          "vid");

      rs.setFetchSize(getQueryFetchSize());

      itChanges = new OrderedVertexIdIteratorImpl(rs);
    } catch (SQLException ex) {
      OraclePropertyGraphUtils.quietlyCloseResultSet(rs);

      // This may indicate that the caller's lower limit SCN snapshot
      // is no longer available.
      if (ex.getErrorCode() == 30052) {
        ms_log.error("getRemovedVertices: invalid lower limit snapshot");
        // Re-throw the exception.
        throw ex;
      }

      // This means that a specified SCN is not valid.
      else if (ex.getErrorCode() == 8181) {
        ms_log.error("getRemovedVertices: specified number is not a valid SCN ");
        throw ex;
      }

      ms_log.error("getRemovedVertices: SQL threw error code " + ex.getErrorCode()
          + " full stack trace: " + ex);
    }

    return itChanges;
  }

  /**
   * Returns ids with a 'D' version in the SCN range that no longer exist at the upper bound. If
   * there is no end SCN, the check is against current data. Distinct gives an id deleted several
   * times once, and results are ordered by id. The statement stays open behind the returned result
   * set.
   */
  protected ResultSet getRemovedElements(Long longStartSCN, Long longEndSCN, int iQueryDOP,
      String szOptions, String szTabName, String szCol) throws SQLException {

    if (iQueryDOP < 0)
      throw new IllegalArgumentException("getRemovedElements: iQueryDOP must not be negative");

    if (szTabName == null)
      throw new IllegalArgumentException("getRemovedElements: szTabName must not be null");

    if (ms_log.isDebugEnabled())
      ms_log.debug("getRemovedElements: start: longStartSCN " + longStartSCN + ", longEndSCN "
          + longEndSCN + " , iQueryDOP " + iQueryDOP);

    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      StringBuilder sbQuery = new StringBuilder("select /*+ parallel");

      // Same hint rules as getVertexChanges: 0 gives a bare "parallel" hint.
      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      if ((longStartSCN != null) && (longEndSCN != null)) {
        // Both SCN limits specified

        sbQuery.append(" */").append(" ").append(szCol).append(" from ( select distinct ")
            .append(szCol).append(" from ").append(szTabName)
            .append(" versions between scn ? and ? ")
            .append(" where versions_operation = 'D') diff ")
            .append(" where not exists ( ").append("   select /*+ ")
            .append(parseHintForRemovedElementsStmt(szOptions)).append(" */ 1 from ")
            .append(szTabName).append("    as of scn ? ").append("    where diff.").append(szCol)
            .append("=").append(szCol).append(" ").append(" ) ").append(" order by ").append(szCol)
            .append(" ");

        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());

        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        ps.setLong(1, longStartSCN);
        ps.setLong(2, longEndSCN);
        // The end SCN is bound twice: once as the versions upper bound and once for the "as of"
        // existence check.
        ps.setLong(3, longEndSCN);

      } else if (longStartSCN != null) {
        // Only start SCN limit specified

        sbQuery.append(" */").append(" ").append(szCol).append(" from ( select distinct ")
            .append(szCol).append(" from ").append(szTabName)
            .append(" versions between scn ? and maxvalue ")
            .append(" where versions_operation = 'D') diff ")
            .append(" where not exists ( ").append("   select /*+ ")
            .append(parseHintForRemovedElementsStmt(szOptions)).append(" */ 1 from ")
            .append(szTabName).append("    where diff.").append(szCol).append("=").append(szCol)
            .append(" ").append(" ) ").append(" order by ").append(szCol).append(" ");

        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());

        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        ps.setLong(1, longStartSCN);

      } else if (longEndSCN != null) {
        // Only end SCN limit specified
        sbQuery.append(" */").append(" ").append(szCol).append(" from ( select distinct ")
            .append(szCol).append(" from ").append(szTabName)
            .append(" versions between scn minvalue and ? ")
            .append(" where versions_operation = 'D') diff ")
            .append(" where not exists ( ").append("   select /*+ ")
            .append(parseHintForRemovedElementsStmt(szOptions)).append(" */ 1 from ")
            .append(szTabName).append("    as of scn ? ").append("    where diff.").append(szCol)
            .append("=").append(szCol).append(" ").append(" ) ").append(" order by ").append(szCol)
            .append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());

        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        // In this branch both placeholders are the end SCN: the versions upper bound and the "as
        // of" SCN.
        ps.setLong(1, longEndSCN);
        ps.setLong(2, longEndSCN);

      } else {
        // No SCN limits specified
        sbQuery.append(" */").append(" ").append(szCol).append(" from ( select distinct ")
            .append(szCol).append(" from ").append(szTabName)
            .append(" versions between scn minvalue and maxvalue ")
            .append(" where versions_operation = 'D') diff ")
            .append(" where not exists ( ").append("   select /*+ ")
            .append(parseHintForRemovedElementsStmt(szOptions)).append(" */ 1 from ")
            .append(szTabName).append("    where diff.").append(szCol).append("=").append(szCol)
            .append(" ").append(" ) ").append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());

        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
      }

      rs = ps.executeQuery();
    } catch (SQLException ex) {
      // This method only logs at debug level and always rethrows. Callers decide which codes to
      // rethrow and which to swallow.
      if (ex.getErrorCode() == 30052)
        ms_log.debug("getRemovedElements: invalid lower limit snapshot");
      if (ex.getErrorCode() == 8181)
        ms_log.debug("getRemovedElements: specified number is not a valid SCN ");
      
      throw ex;
    }

    return rs;
  }

  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN)
      throws SQLException {
    return getEdgeChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }

  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP)
      throws SQLException {
    return getEdgeChanges(longStartSCN, longEndSCN, iQueryDOP, false);
  }

  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
      boolean bFilterOutRemovedInserts) throws SQLException {
    return getEdgeChanges(longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts, null);
  }

}
