package oracle.pg.rdbms;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.Util;

/**
 * Edge reads over the edge table. One edge can span several rows, which is why queries use
 * DISTINCT and EID IN subqueries.
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph
    implements OraclePropertyGraphAnalytics, OracleChangeTracker, RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {


  static SimpleLog                  ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Gates the extra debug and info messages in edgesByProperty.
   */
  static boolean                    ms_bDebug;


  private Oracle                    m_oracle;

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(ResultSet [] rsArray, boolean bSkipStoreToCache, EdgeFilterCallback efc,
                            OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("edgesPartitioned: [PX] ResultSet start");
    int    idx;
    int  iArraySize = rsArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }
    // Pending updates are flushed before any result set is wrapped.
    flushUpdates();
    Iterator<OracleEdgeBase> []  iteratorArray = new Iterator[iArraySize];

    AtomicLong[] atomicLongArray =  new AtomicLong[iArraySize];
    OraclePropertyGraph[] opgs =  new OraclePropertyGraph[iArraySize];
    for(idx=0; idx<iArraySize; idx++) {
      // Every iterator gets the whole counter array plus its own index. Each counter starts at 1 +
      // iArraySize; for example, 4 result sets start each counter at 5.
      atomicLongArray[idx] = new AtomicLong(1 + iArraySize);
    }
    for (idx=0; idx<iArraySize; idx++) {
      try {
        Connection conn = rsArray[idx].getStatement().getConnection();
        // Each slot gets its own graph instance on the connection that produced that ResultSet. It
        // copies this graph's owner, name, partitioning, DOP, tablespace and options.
        opgs[idx] =
            OraclePropertyGraph.getInstance(new Oracle((OracleConnection) conn),
                getGraphOwner(), getGraphName(),
                getDefaultNumHashPtns(),
                getDDLDOP(),
                getTablespace(), getTablespaceSet(),getOptions());
        opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
        opgs[idx].setTransientPropertyGraphInstance(true);

        // With a filter callback, the inner iterator gets a null flag and the filter iterator
        // applies the flag instead.
        if(efc!=null) {
          OracleEdgeIteratorImpl iter = new OracleEdgeIteratorImpl(opgs[idx], rsArray[idx], null, getQueryFetchSize(), bSkipStoreToCache, atomicLongArray,idx);
          iteratorArray[idx] = new OracleEdgeFilterIteratorImpl(iter, efc, flag);
        } else {
          iteratorArray[idx] = new OracleEdgeIteratorImpl(opgs[idx], rsArray[idx], flag,getQueryFetchSize(), bSkipStoreToCache, atomicLongArray,idx);
        }
      } catch (SQLException e) {
        ms_log.debug("getEdges:[PX] ResultSet ", e);
        // Only the ResultSet of the failing slot is closed before the exception is rethrown
        // unchecked.
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx]);
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
    }

    return iteratorArray;
  }


  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesNonPartitioned(Connection [] connArray, boolean bOrderBySVID, Long  longEndSCN, String[] propertyNames) {

    // Same as the five-argument form with bSkipStoreToCache set to false.
    return edgesNonPartitioned( connArray,  bOrderBySVID,  longEndSCN, false, propertyNames);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesNonPartitioned(Connection [] connArray, boolean bOrderBySVID, Long  longEndSCN,
      boolean bSkipStoreToCache,String[] propertyNames) {
    ms_log.debug("edgesNonPartitioned: [PX] start");
    int    idx;
    int  iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();
    ResultSet []  rsArray = new ResultSet[iArraySize];
    PreparedStatement []  stmtArray = new PreparedStatement[iArraySize];
    OracleEdgeIteratorImpl [] iteratorArray = new OracleEdgeIteratorImpl [iArraySize];
    try {
      for (idx=0; idx<iArraySize; idx++) {
        try {
          StringBuilder sbQuery = new StringBuilder();
          boolean bUseIndexHint= true;
          if(bUseIndexHint) {
              // The outline hint pins an index on (SVID, EID) of the edge table and adds a
              // parallel clause from the session query DOP.
              sbQuery.append("select /*+       BEGIN_OUTLINE_DATA INDEX(@\"SEL$1\" \"T\"@\"SEL$1\" (\"").append(getEdgeTabName().toUpperCase()).append("\".\"SVID\" \"").append(getEdgeTabName().toUpperCase()).append("\".\"EID\")) OUTLINE_LEAF(@\"SEL$1\") ALL_ROWS DB_VERSION('12.1.0.1') OPTIMIZER_FEATURES_ENABLE('12.1.0.1') IGNORE_OPTIM_EMBEDDED_HINTS END_OUTLINE_DATA ").append(getDOPStmt(getSessionQueryDOP())).append(" */ ");
          } else {
              sbQuery.append("select /*+ SKIP_OUTLINE */");
          }

          sbQuery.append(" eid,SVID,DVID,EL,k,t,v,vn,").append(processVT("vt")).append(",vts,vte from ").append(getEdgeTabName());
          // A non-null SCN turns this into a flashback query that reads the table as of that SCN;
          // null reads current data.
          if (longEndSCN != null) {
            sbQuery.append(" as of scn ").append(longEndSCN);
          }
          sbQuery.append(" t ");
          // each connection reads its own slice of the edges
          sbQuery.append(" where mod(abs(eid),").append(iArraySize).append(" )=").append(idx);

          if(propertyNames !=null && propertyNames.length>0) {
              sbQuery.append(" and EID in (SELECT EID FROM ").append((new StringBuilder()).append(getEdgeTabName()).append(" where ( K in (").toString() );
              for(int i=0; i<propertyNames.length; i++) {
                  sbQuery.append((new StringBuilder()).append(" ? ").toString());
                  if(i<propertyNames.length-1) {
                      sbQuery.append(" , ");
                  }

              }
              sbQuery.append(" ) ) ) ");
          }

          if (bOrderBySVID) {
            if (Parameters.getInstance().orderBySDE()) {
              sbQuery.append(" order by svid, dvid, eid");
            } else {
              sbQuery.append(" order by svid, eid");
            }
          } else {
            sbQuery.append(" order by eid ");
          }

          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()){
            ms_log.info("getEdges: [PQ] query " +  idx + " = " ,  sbQuery.toString());
          }

          stmtArray[idx] =
              connArray[idx].prepareStatement(sbQuery.toString());

          // Keys are bound as NCHAR in the same order as the placeholders, at positions 1 to n.
          if(propertyNames !=null && propertyNames.length>0) {
            for(int i=0; i<propertyNames.length; i++) {
                ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(i + 1, (short) OraclePreparedStatement.FORM_NCHAR);
                stmtArray[idx].setString(i+1, propertyNames[i]);
            }

          }

          rsArray[idx] = stmtArray[idx].executeQuery();
          // Unlike edgesPartitioned, all iterators share this graph instance, while each reads
          // through its own connection.
          iteratorArray[idx] = new OracleEdgeIteratorImpl(this, rsArray[idx], getDefaultEdgeOptFlag());
          iteratorArray[idx].setSkipStoreToCache(bSkipStoreToCache);
          iteratorArray[idx].setQueryFetchSize(getQueryFetchSize());

        } catch (SQLException e) {
          ms_log.debug("getEdges:", e);
          // Closes only this slot's statement and ResultSet; iterators already built for earlier
          // slots are returned to no one.
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
          throw new oracle.pg.common.OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }

    return iteratorArray;
  }




  /**
   * Builds the parallel hint body. 0 gives "parallel" with no degree; 8 gives "parallel(8)".
   */
  String getDOPStmt(int dop)
  {
      StringBuilder sbQuery = new StringBuilder().append("parallel");

      if(dop!=0) {
          sbQuery.append("(").append(dop).append(")");
      }

      return sbQuery.toString();
  }


  @Deprecated
  public Iterator<OracleEdgeBase> edges() {
    // Ordered by source vertex, current data, no key filter.
    return sortedEdges(true);
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edgesBySCN(Long  longEndSCN) {
    return edgesBySCN(true, longEndSCN);
  }


  @Deprecated
  public Iterator<OracleEdgeBase> sortedEdges(boolean bOrderBySVID) {
    return edgesBySCN(bOrderBySVID, (Long)null);
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edgesBySCN(boolean bOrderBySVID, Long  longEndSCN) {
    // Uses the graph's own filter callback and default edge optimization flag.
    return edgesBySCN(bOrderBySVID, longEndSCN, (String [])null,  getEdgeFilterCallback(), getDefaultEdgeOptFlag());
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edgesByPropertyKey(String[] propertyNames, EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag) {
    // Key-filtered reads are always ordered by source vertex and read current data.
    return edgesBySCN(true, (Long)null, propertyNames, efc, flag);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>  edgesFromResultSet(ResultSet rs, EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("getEdges: with result set started");
    try {
      if (efc != null) {
        OracleEdgeIteratorImpl iterator = new OracleEdgeIteratorImpl(this, rs, null, getQueryFetchSize());
        return new OracleEdgeFilterIteratorImpl(iterator, efc, flag);
      }

      return new OracleEdgeIteratorImpl(this, rs, flag, getQueryFetchSize());
    } catch (SQLException e) {
      ms_log.debug("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edgesBySCN(boolean bOrderBySVID, Long  longEndSCN, String[] propertyNames, EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("edgesBySCN: start");
    flushUpdates();

    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String szProjectedVars=null;
      if (flag == null || efc != null ||
          OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) ||
          OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
        // A filter callback needs complete rows to build edges, so it always gets the full column
        // list whatever the flag says.
        if (flag == null || efc != null) {
          szProjectedVars="eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";


        } else if (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
          // Only the distinct edge id is projected, so ordering is forced to eid. Under SELECT
          // DISTINCT the database rejects ORDER BY on svid or dvid when they are not in the select
          // list.
          szProjectedVars="distinct eid";
          bOrderBySVID = false;
        }
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag)) {

        // SVID and DVID stay in the projection, so either svid-based ordering is still valid with
        // DISTINCT.
        szProjectedVars="distinct eid,SVID,DVID";
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag)) {
        // Same reason as above: svid is not projected, so only "order by eid" is valid with
        // DISTINCT.
        szProjectedVars="distinct eid,EL";
        bOrderBySVID = false;
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag)) {

        szProjectedVars="distinct eid,SVID,DVID,EL";
      } else {

        szProjectedVars="eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";


      }

      // Virtual graphs get no index hint. Tables are hinted with the SDE index, named without its
      // schema prefix and quoted for SQL.
      boolean isView = isVirtualPropertyGraph();
      StringBuilder sbQuery = new StringBuilder("select ");
      String indexName = Util.enquoteNameSQLName(getOracle().getConnection(),stripSchema(getEdgeTabIdxName("SDE")));
      if(! isView) {
          sbQuery.append(" /*+ INDEX(t ").append(indexName).append(") "  ).append(" */ ");
      }
      sbQuery.append(szProjectedVars).append(" from ").append(getEdgeTabName());


      if (longEndSCN != null) {
        sbQuery.append(" as of scn ").append(longEndSCN);
      }

      if(propertyNames !=null && propertyNames.length>0) {
          boolean bKeyContainsStar=false;
          // The key test sits in a subquery on EID, so every row of a matching edge is returned,
          // not only the rows whose key matched. The "?" count equals propertyNames.length; for
          // example, 3 keys give " ?  ,  ?  ,  ? ".
          sbQuery.append(" where EID in (SELECT EID FROM ").append((new StringBuilder()).append(getEdgeTabName()).append(" where ( K in (").toString() );
          for(int i=0; i<propertyNames.length; i++) {
              if("*".equals(propertyNames[i])) {
                  bKeyContainsStar=true;
              }
              sbQuery.append((new StringBuilder()).append(" ? ").toString());
              if(i<propertyNames.length-1) {
                  sbQuery.append(" , ");
              }

          }
          sbQuery.append(" ) " );
          // a "*" key matches every property key
          if(bKeyContainsStar) {
              sbQuery.append(" or 1=1 ");
          }
          sbQuery.append(" ) ) ");
      }

      if (bOrderBySVID) {
        if (Parameters.getInstance().orderBySDE()) {
          sbQuery.append(" order by svid, dvid, eid");
        } else {
          sbQuery.append(" order by svid, eid");
        }
      } else {
        sbQuery.append(" order by eid ");
      }

      if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()){
        ms_log.info("getEdges: query ", sbQuery.toString());
      }
      stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

      if(propertyNames !=null && propertyNames.length>0) {
        for(int i=0; i<propertyNames.length; i++) {
            ((OraclePreparedStatement) stmt).setFormOfUse(i + 1, (short) OraclePreparedStatement.FORM_NCHAR);
            stmt.setString(i+1, propertyNames[i]);
        }

      }

      rs = stmt.executeQuery();
      // On success the statement and ResultSet are not closed here; the returned iterator reads
      // from them.
      return edgesFromResultSet( rs, efc,  flag);

    } catch (SQLException e) {
      ms_log.debug("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }
  }

  /**
   * Maps the Java type of value to a comparison on V, VN or VT plus a type code in T. It must test
   * types in the same order as setStmtArgumentForGet so the placeholder and its bound value agree.
   * Only String honours acceptWildcard (LIKE). value must be non-null; callers check this.
   */
  private void appendQueryForGet(StringBuilder sbQuery, Object value, String szMarker, boolean acceptWildcard) {

    if(value instanceof String) {
      if(acceptWildcard) {
        sbQuery.append("V like ? and T=").append(1);
      } else {
          sbQuery.append("V=? and T=").append(1);
      }

    } else if(value instanceof Float) {
      sbQuery.append("VN=? and T=").append(3);
    } else if(value instanceof Integer) {
      sbQuery.append("VN=? and T=").append(2);
    }  else if(value instanceof Double) {
      sbQuery.append("VN=? and T=").append(4);
    }  else if(value instanceof Long) {
      sbQuery.append("VN=? and T=").append(7);
    }  else if(value instanceof Short) {
      sbQuery.append("VN=? and T=").append(8);
    }  else if(value instanceof Byte) {
      sbQuery.append("VN=? and T=").append(9);
    } else if(value instanceof Character) {
      sbQuery.append("V=? and T=").append(10);
    } else if(value instanceof java.util.Date) {
      sbQuery.append("VT=? and T=").append(5);
    } else if(value instanceof Boolean) {
      sbQuery.append("V=? and T=").append(6);
    } else if(value instanceof oracle.pg.common.SimpleSpatialDataWrapper) {
        sbQuery.append("V=? and T=").append(20);
    } else if(value instanceof oracle.pg.common.SimpleRdfDataWrapper) {
        sbQuery.append("V=? and T=").append(30);
    } else if(value instanceof oracle.pg.common.SimpleJsonDataWrapper) {
        sbQuery.append("V=? and T=").append(25);

    } else if( value instanceof Serializable) {
        sbQuery.append("V=? and T=").append(101);
    } else {
        throw new oracle.pg.common.OraclePropertyGraphException( szMarker+": TODO  unsupported type. " + value.getClass().getName());
    }

  }


  /**
   * Binds value at iPos. Strings and serialized wrappers go as NCHAR, Boolean as "Y"/"N",
   * Character as a one-character string, and Date as a Timestamp built from its milliseconds.
   */
  private void setStmtArgumentForGet(PreparedStatement ps, Object value, int iPos, String szMarker) throws SQLException, IOException {

    if(value instanceof String) {
      ((OraclePreparedStatement) ps).setFormOfUse(iPos, (short) OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, (String)value);
    } else if(value instanceof Float) {
      ps.setFloat(iPos, (Float)value);
    } else if(value instanceof Integer) {
      ps.setInt(iPos, (Integer)value);
    }  else if(value instanceof Double) {
      ps.setDouble(iPos, (Double)value);
    }  else if(value instanceof Long) {
      ps.setLong(iPos, (Long)value);
    }  else if(value instanceof Short) {
      ps.setShort(iPos, (Short)value);
    }  else if(value instanceof Byte) {
      ps.setByte(iPos, (Byte)value);
    } else if(value instanceof Character) {
      ps.setString(iPos,String.valueOf( ((Character)value).charValue()));
    } else if(value instanceof java.util.Date) {
      ps.setTimestamp(iPos, new Timestamp(((java.util.Date)value).getTime()));
    } else if(value instanceof Boolean) {
      ps.setString(iPos, ((Boolean)value).booleanValue()?"Y":"N");
    } else if(value instanceof oracle.pg.common.SimpleSpatialDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, (short) OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleSpatialDataWrapper)value).serialize());
    } else if(value instanceof oracle.pg.common.SimpleJsonDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, (short) OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleJsonDataWrapper)value).serialize());
    } else if(value instanceof oracle.pg.common.SimpleRdfDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, (short) OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleRdfDataWrapper)value).serialize());
    } else if(value instanceof Serializable) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, (short) OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, serializableToStr((Serializable)value));
    } else {
        throw new oracle.pg.common.OraclePropertyGraphException(szMarker+": TODO  unsupported type. " + value.getClass().getName());
    }

  }


  @Deprecated
  public Iterator<OracleEdgeBase> edgesByProperty(String key, Object value, Class dtClass,
      boolean acceptWildcard, boolean useLuceneSyntax) {

    if (key == null ) {
      throw new oracle.pg.common.OraclePropertyGraphException("Key cannot be set to null");
    }
    flushUpdates();

    // Wildcard lookups refresh the indices cache when refreshes are otherwise skipped.
    if( acceptWildcard && isSkipRefreshIndicesEnabled()) {
      ms_log.debug("edgesByProperty: using wildcards, refresh indices if not done before");
      getOracleIndexManager().refreshIndicesCache();
    }
    // For an auto-indexed key, Lucene syntax is answered from the edge auto indexer. Oracle syntax
    // falls through to the SQL query.
    if (isEdgeAutoIndexEnabled(key)) {
      if(ms_bDebug) {
        ms_log.info("edgesByProperty: get edges from edge auto index");
      }

      if (useLuceneSyntax) {
        if(ms_bDebug) {
          ms_log.debug("edgesByProperty: get edges from edge auto index");
        }
        //Property name is automatically indexed
        getOracleIndexManager().getEdgeAutoIndexer().commit();
        return getOracleIndexManager().getEdgeAutoIndexer().get(key,value,dtClass,acceptWildcard);
      } else {
        if(ms_bDebug) {
          ms_log.debug("edgesByProperty: value in Oracle syntax, use Oracle Database");
        }
      }

    }
    // Lucene syntax can only be served by an auto index, so it is rejected for the SQL path.
    if (useLuceneSyntax) {
      if(ms_bDebug) {
        ms_log.debug("edgesByProperty: query in Lucene syntax without automatic index enabled");
      }
      throw new oracle.pg.common.OraclePropertyGraphException("Cannot execute getEdges operation over database with value using Lucene syntax, indices not enabled");
    }

    ResultSet rs = null;
    PreparedStatement ps = null;
    if(ms_bDebug) {
      ms_log.debug("edgesByProperty: get edges from database");
    }


    OracleEdgeIteratorImpl iterator = null;

    StringBuilder sbQuery = new StringBuilder().append("select eid,SVID,DVID,EL,k,t,v,vn,").append(processVT("vt")).append(",vts,vte from ").append(getEdgeTabName());
    // As in edgesBySCN, the subquery selects edge ids, so every row of each matching edge is
    // returned. The key is always bound at position 1 and the value, if any, at position 2.
    sbQuery.append(" where EID in (SELECT EID FROM ").append(getEdgeTabName());

    sbQuery.append(" where k = ? " );
    // A null value matches the key with any value.
    if( value!=null) {
      if(ms_bDebug) {
        ms_log.debug("edgesByProperty: value is not null, add to query restrictions");
      }
        sbQuery.append(" and ");
        appendQueryForGet(sbQuery,value, "edgesByProperty",acceptWildcard);
    }
    sbQuery.append(" ) ");

    sbQuery.append(" order by eid ");
    try {

      ps =m_oracle.getConnection().prepareStatement(sbQuery.toString());
      ((OraclePreparedStatement) ps).setFormOfUse(1, (short) OraclePreparedStatement.FORM_NCHAR);
      ps.setString(1,key);
      if( value!=null) {
        if(ms_bDebug) {
          ms_log.debug("edgesByProperty: value is not null, add values to match");
        }
        setStmtArgumentForGet(ps, value,2,"getEdges");
      }

      rs = ps.executeQuery();
      iterator = new OracleEdgeIteratorImpl(this, rs, getDefaultEdgeOptFlag());
      iterator.setQueryFetchSize(getQueryFetchSize());
    } catch (SQLException e) {
      ms_log.debug("edgesByProperty: ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    } catch (IOException e) {
      ms_log.error("edgesByProperty:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("edgesByProperty: done .................... ");
    }

    return iterator;

  }
}
