package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;

public class OraclePropertyGraph extends SQLAnalyticsGraph implements OraclePropertyGraphAnalytics, 
      OracleChangeTracker, RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  private Oracle      m_oracle;
  
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
          boolean bFilterOutRemovedInserts, String[] propertyNames) throws SQLException {
    // Stays null if an SQL error other than codes 30052 or 8181 is caught, because such errors are
    // only logged and not rethrown. Callers must handle a null iterator.
    Iterator<EdgeChange> itChanges = null;
    // Zero is accepted here. Only a negative degree of parallelism is rejected.
    if (iQueryDOP < 0) {
      throw new IllegalArgumentException(
              "getEdgeChanges: iQueryDOP must not be negative");
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgeChanges: start: longStartSCN " + longStartSCN
              + ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    PreparedStatement psGetEdgeChanges = null;
    ResultSet rs = null;
    try {
      StringBuilder sbQuery = new StringBuilder();
      sbQuery.append("select /*+ ").append(getDOPStmt(iQueryDOP));
      // The SCN bounds decide the placeholder layout. With both bounds set, the SCNs take indices
      // 1 and 2 and property names start at 3. With one bound they start at 2, and with none at 1.
      if (longStartSCN != null && longEndSCN != null) {
        sbQuery
                .append(" */").append(" eid, k, t, v, vn, "
                        + processVT("vt")
                        + ", versions_operation vo, ")
                .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID")
                .append(" from ").append(getEdgeTabName()).append(" versions between scn ? and ? ")
                .append(" where versions_operation is not null").append((bFilterOutRemovedInserts) ?
                         " and (not (versions_operation in('I','U') and versions_endscn is not null))" : "");
        // Keeps only edges that currently have at least one of the named keys. The subquery reads
        // the table without a versions clause. For three names the list is " ?  ,  ?  ,  ? ".
        if (propertyNames != null && propertyNames.length > 0) {
          sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
          for (int i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1) {
              sbQuery.append(" , ");
            }
          }
          sbQuery.append(" ) ) ) ");
        }
        // Sorting by eid keeps each edge's versions together, and rows without a start SCN come
        // first.
        sbQuery.append(" order by eid, versions_startscn nulls first ");
        ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());
        psGetEdgeChanges = 
                m_oracle.getConnection().prepareStatement(sbQuery.toString());
        // The SCN indices must match the order of the two "?" in the versions clause, lower bound
        // first.
        psGetEdgeChanges.setLong(1, longStartSCN);
        psGetEdgeChanges.setLong(2, longEndSCN);
        
        if (propertyNames != null && propertyNames.length > 0) {
          for (int i = 0; i < propertyNames.length; i++) {
            // Property names follow the two SCN placeholders, so the first name is index 3.
            psGetEdgeChanges.setString(i + 3, propertyNames[i]);
          }
        }
        
      } else if (longStartSCN != null) {
        // Only the lower bound is given, so the upper bound is maxvalue.
        sbQuery
                .append(" */").append(" eid, k, t, v, vn, "
                        + processVT("vt")
                        + ", versions_operation vo, ")
                .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID")
                .append(" from ").append(getEdgeTabName()).append(" versions between scn ? and maxvalue ")
                .append(" where versions_operation is not null").append((bFilterOutRemovedInserts) ?
                         " and (not (versions_operation in('I','U') and versions_endscn is not null))" : "");
        if (propertyNames != null && propertyNames.length > 0) {
          sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
          for (int i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1) {
              sbQuery.append(" , ");
            }
          }
          sbQuery.append(" ) ) ) ");
        }        
        sbQuery.append(" order by eid, versions_startscn nulls first, versions_operation ");
        ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());
        psGetEdgeChanges = 
                m_oracle.getConnection().prepareStatement(sbQuery.toString());
        psGetEdgeChanges.setLong(1, longStartSCN);
        
        if (propertyNames != null && propertyNames.length > 0) {
          for (int i = 0; i < propertyNames.length; i++) {
            // Only one SCN placeholder precedes the names, so they start at index 2.
            psGetEdgeChanges.setString(i + 2, propertyNames[i]);
          }
        }
        
      } else if (longEndSCN != null) {
        // Only the upper bound is given, so the lower bound is minvalue.
        sbQuery
                .append(" */").append(" eid, k, t, v, vn, "
                        + processVT("vt")
                        + ", versions_operation vo, ")
                .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID")
                .append(" from ").append(getEdgeTabName()).append(" versions between scn minvalue and ? ")
                .append(" where versions_operation is not null").append((bFilterOutRemovedInserts) ?
                         " and (not (versions_operation in('I','U') and versions_endscn is not null))" : "");
        if (propertyNames != null && propertyNames.length > 0) {
          sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
          for (int i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1) {
              sbQuery.append(" , ");
            }
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by eid, versions_startscn nulls first, versions_operation ");
        ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());
        psGetEdgeChanges = 
                m_oracle.getConnection().prepareStatement(sbQuery.toString());
        psGetEdgeChanges.setLong(1, longEndSCN);
        
        if (propertyNames != null && propertyNames.length > 0) {
          for (int i = 0; i < propertyNames.length; i++) {
            psGetEdgeChanges.setString(i + 2, propertyNames[i]);
          }
        }
        
      } else {
        // no range
        sbQuery
        .append(" */").append(" eid, k, t, v, vn, "
                + processVT("vt")
                + ", versions_operation vo, ")
        .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID")
        .append(" from ").append(getEdgeTabName()).append(" versions between scn minvalue and maxvalue ")
         .append(" where versions_operation is not null").append((bFilterOutRemovedInserts) ?
         " and (not (versions_operation in('I','U') and versions_endscn is not null))" : "");
        
        if (propertyNames != null && propertyNames.length > 0) {
          sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
          for (int i = 0; i < propertyNames.length; i++) {
            sbQuery.append(" ? ");
            if (i < propertyNames.length - 1) {
              sbQuery.append(" , ");
            }
          }
          sbQuery.append(" ) ) ) ");
        }
        
        sbQuery.append( " order by eid, versions_startscn nulls first , versions_operation");
        ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());
        psGetEdgeChanges = 
                m_oracle.getConnection().prepareStatement(sbQuery.toString());
        
        if (propertyNames != null && propertyNames.length > 0) {
          for (int i = 0; i < propertyNames.length; i++) {
            // No SCN placeholders exist in this branch, so names start at index 1.
            psGetEdgeChanges.setString(i + 1, propertyNames[i]);
          }
        }
            
      }
      
      rs = psGetEdgeChanges.executeQuery();
      // The fetch size is set on the result set after execution and governs later row fetches by
      // the iterator.
      rs.setFetchSize(getQueryFetchSize());
      itChanges =  
              new EdgeChangeIteratorImpl(rs, getTreatTimestampTzAsStr());
    } catch (SQLException ex) {
      // Invalid lower snapshot and invalid SCN errors are logged and rethrown, so the caller sees
      // them.
      if (ex.getErrorCode() == 30052) {
        ms_log.error("getEdgeChanges: invalid lower limit snapshot");
        throw ex;
      } else if (ex.getErrorCode() == 8181) {
        ms_log.error("getEdgeChanges: specified number is not a valid SCN ");
        throw ex;
      } else {
        ms_log.error ("getEdgeChanges: SQL threw error code " + ex.getErrorCode() + 
                " full stack trace: " + ex);
      }
    }
    return itChanges;
  }
  
  /**
   * Uses the session's query DOP when none is given.
   */
  @Override
  public boolean doesVertexExistAt(String szVertexID, Long longEndSCN) throws SQLException {
    return this.doesVertexExistAt(szVertexID, longEndSCN, this.getSessionQueryDOP());
  }
  
  @Override
  public boolean doesVertexExistAt(String szVertexID, Long longEndSCN, int iQueryDOP) throws SQLException {
    return this.doesElementExistAt(szVertexID, longEndSCN, iQueryDOP, true);
  }
  
  @Override
  public boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN) throws SQLException {
    return this.doesEdgeExistAt(szEdgeID, longEndSCN, this.getSessionQueryDOP());
  }
  
  @Override
  public boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN, int iQueryDOP) throws SQLException {
    return this.doesElementExistAt(szEdgeID, longEndSCN, iQueryDOP, false);
  }
  
  /**
   * Checks whether a vertex or edge ID exists, either now or as of longEndSCN when that is
   * non-null.
   */
  private boolean doesElementExistAt(String szElementID, Long longEndSCN, int iQueryDOP, boolean isVertex)
          throws SQLException {
    
    if (iQueryDOP < 0) {
      throw new IllegalArgumentException(
              "doesElementExistAt: iQueryDOP must not be negative");
    }
    
    // A null ID is rejected before any query is built.
    if ( szElementID == null ) {
      throw new IllegalArgumentException("ID must not be null");
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("doesElementExistAt: start: szElementID " + szElementID + 
              " , longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    
    StringBuilder sbQuery = new StringBuilder("select /*+ ")
      .append(this.getDOPStmt(iQueryDOP))
      .append("*/ ")
      .append(" 1 from (")
      .append("select 1 from ")
      .append(isVertex ? this.getVertexTabName() : this.getEdgeTabName());
    
    // Without an end SCN the query reads the current table state.
    if (longEndSCN != null) {
      sbQuery.append(" as of scn ? ");
    }
    
    // The inner query stops at the first matching row, so the cost does not depend on how many
    // property rows the element has.
    sbQuery.append(" where ")
      .append(isVertex ? "vid" : "eid")
      .append("=? ")
      .append(") where rownum <= 1");
    
    ms_log.debug("doesElementExistAt: query stmt ", sbQuery.toString());
    
    try (PreparedStatement stmt = this.m_oracle.getConnection().prepareStatement(sbQuery.toString())) {
      // The ID placeholder is index 2 when the SCN placeholder is present, otherwise index 1.
      int idx = 1;
      
      if (longEndSCN != null) {
        stmt.setLong(idx++, longEndSCN);
      }
      
      stmt.setString(idx, szElementID);
      
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          return true;
        } else {
          return false;
        }
      }
    } catch (SQLException ex) {
      if (ex.getErrorCode() == 30052) {
        ms_log.debug("doesElementExistAt: invalid lower limit snapshot");
        throw ex;
      } else if (ex.getErrorCode() == 8181) {
        ms_log.debug("doesElementExistAt: specified number is not a valid SCN ");
        throw ex;
      } else {
        throw ex;
      }
    }
  }
  
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
  
  public OracleEdgeBase getEdgeInstance( Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
  
  @Deprecated
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, Long eid,
          boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
  
  public void revokeAccess(String user, String privilege) throws SQLException {
    // Fails before any call when the connected database lacks the revoke feature.
    if(!SQLUtils.DbFeature.REVOKE_ACCESS.isSupported(m_oracle.getConnection())) {
      throw new oracle.pg.common.OraclePropertyGraphException("Revoke access is not supported for this DB version");
    }
    
    try (CallableStatement cs = 
            m_oracle.getConnection().prepareCall("begin   mdsys.opg_apis.revoke_access(?,?,?,?); end; ")) {
      // The upper-cased owner loses its first and last character, so "\"ABC\"" becomes ABC. An
      // owner shorter than two characters makes substring throw StringIndexOutOfBoundsException.
      String szOwner = getGraphOwner().toUpperCase();
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1));  
      cs.setString(2, getGraphName());
      cs.setString(3, user);
      cs.setString(4, privilege);
      cs.execute();
      ms_log.debug("revokeAccess: done");
    }
  }
  
  public void grantAccess(String user, String privilege) throws SQLException {
    try (CallableStatement cs = 
            m_oracle.getConnection().prepareCall("begin   mdsys.opg_apis.grant_access(?,?,?,?); end; ")) {
      // Same owner trimming as in revokeAccess: first and last character dropped after
      // upper-casing.
      String szOwner = getGraphOwner().toUpperCase();
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1));  
      cs.setString(2, getGraphName());
      cs.setString(3, user);
      cs.setString(4, privilege);  
      cs.execute();
      ms_log.debug("grantAccess: done");
    }
  }

  public void setLabel(String policy, String label) throws SQLException {
    getOracle().setLabel(policy, label);
  }
  
  public void setRowLabel(String policy, String label) throws SQLException  {
    getOracle().setRowLabel(policy, label);
  }

  
  public long countEdges(int dop, ProgressListener pll) {
    return countElements(dop, pll, false);   
  }
  
  public long countVertices(int dop, ProgressListener pll) {
    return countElements(dop, pll, true);  
  }
  
  /**
   * Counts distinct IDs, because the tables hold several rows per element, one per property key.
   */
  private long countElements(int dop, ProgressListener pll, boolean isVertex) {
    
    ms_log.debug("countElements: started");  
    // Flushes first so that updates made through this graph are included in the count.
    flushUpdates();
     
    StringBuilder sbQuery = new StringBuilder();
    
    sbQuery.append("select /*+ ").append(getDOPStmt(dop)).append("*/ ").append(
        " count(*) from (select distinct ").append(
            isVertex ? "VID" : "EID").append(" from ").append(isVertex ? getVertexTabName() : getEdgeTabName())
        .append(" )");   
            
    ms_log.debug("countElements: query stmt ", sbQuery.toString());  
      
    try (PreparedStatement ps 
        = getOracle().getConnection().prepareStatement(sbQuery.toString())) {
      
      try (ResultSet rs = ps.executeQuery()) {

        if (rs != null && rs.next()) {
            return rs.getLong(1);
        } else {
            ms_log.debug("countElements: no elements found, return 0");
            return 0L;
        }
      }
     
    } catch (SQLException e) {
      ms_log.debug("countElements:", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    
  }
  
  @Deprecated
  public long getMinVertexID(int dop, ProgressListener pl)  {    
    return getElementID(dop, pl, OracleVertexBase.class, OraclePropertyGraphBase.ConstraintType.MIN);
  }
  
  @Deprecated
  public long getMinEdgeID(int dop, ProgressListener pl)  {    
    return getElementID(dop, pl, OracleEdgeBase.class, OraclePropertyGraphBase.ConstraintType.MIN);
  }
  
  @Deprecated
  public long getMaxVertexID(int dop, ProgressListener pl)  {    
    return getElementID(dop, pl, OracleVertexBase.class, OraclePropertyGraphBase.ConstraintType.MAX);
  }
  
  @Deprecated
  public long getMaxEdgeID(int dop, ProgressListener pl)  {    
    return getElementID(dop, pl, OracleEdgeBase.class, OraclePropertyGraphBase.ConstraintType.MAX);
  }

}
