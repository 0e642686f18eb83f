package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.Util;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.rdbms.pgql.QueryContext;

public class OraclePropertyGraph extends SQLAnalyticsGraph implements OraclePropertyGraphAnalytics, OracleChangeTracker
  , RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants
{

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Guards debug calls whose messages are built unconditionally.
   */
  static boolean ms_bDebug;
  private CallableStatement m_csGetInternalID;

  @Deprecated
  @Override
  public OracleVertex getVertex(Object id)
  {
    boolean bCreateIfAbsentFromCache;
    if( id == null ) {
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug("getVertex: start: Object id ", id.toString() + ", type " + id.getClass().getName());
    }
    // Buffered updates are flushed before the ID is resolved and the vertex is read.
    flushUpdates();
    Long lID;
    try {
      // Non-numeric IDs raise NumberFormatException and are resolved through the stored call. Its
      // parameter 1 is the internal label and parameter 2 is the NUMERIC ID that comes back.
      lID = getObjectIdIfLongType(id);
    }
    catch( NumberFormatException nef ) {
      try {
        String szVertexInternal = getVertexInternalLabel(id);
        m_csGetInternalID.setString(1, szVertexInternal);
        m_csGetInternalID.registerOutParameter(2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute();
        lID = m_csGetInternalID.getLong(2);
      }
      catch( SQLException sqle ) {
        ms_log.debug("getVertex: SQLException ", sqle);
        throw new oracle.pg.common.OraclePropertyGraphException(sqle);
      }
    }
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug("getVertex: ", lID);
    }
    bCreateIfAbsentFromCache = false;
    // The cache is checked without creating an entry. On a miss the vertex is read from the
    // database, and null is returned when neither has it.
    OracleVertex v = OracleVertex.getInstance(this, lID, bCreateIfAbsentFromCache);
    if( v == null ) {
      if( ms_bDebug ) { ms_log.debug("getVertex: try get vertex instance from database"); }
      try {
        v = (OracleVertex)readVertexFromDB(lID);
      }
      catch( IOException | ParseException e ) {
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
    }
    else if( ms_bDebug ) { ms_log.debug("getVertex: got instance from cache"); }
    if( v == null ) {
      if( ms_bDebug ) { ms_log.debug("getVertex: done. return null"); }
    }
    else if( ms_bDebug ) { ms_log.debug("getVertex: done. return non null"); }
    return v;
  }

  static OraclePgqlResultElement getPgqlResultElement(ResultSet rs, OraclePgqlColumnDescriptor colDesc, OraclePropertyGraph opg, QueryContext ctx) throws SQLException, IOException, oracle.pg.common.OraclePropertyGraphException
  {
    Object     o = "";
    int        valueType = -1;
    int        objIdx = -1;
    OraclePgqlResultElement op;

    switch( colDesc.getColType() ) {

      case VERTEX:
        if( ms_log.isDebugEnabled() ) ms_log.debug("Populating a VERTEX result element");
        try {
          o = rs.getObject(colDesc.getSqlOffset() + 1);
        }
        catch(Exception e) {
          if( ms_log.isDebugEnabled() ) ms_log.debug("Exception getting VERTEX: ", e);
          throw e;
        }
        break;

      case EDGE:
        if( ms_log.isDebugEnabled() ) ms_log.debug("Populating an EDGE result element");        
        try {
          o = rs.getObject(colDesc.getSqlOffset() + 1);            
        }
        catch(Exception e) {
          if( ms_log.isDebugEnabled() ) ms_log.debug("Exception getting EDGE: ", e);
          throw e;
        }
        break;

      case VALUE:
        // A VALUE column reads its type code at the SQL offset itself, while VERTEX and EDGE read
        // their object at offset + 1. readObjFromResultSet reads this type code again.
        objIdx = colDesc.getSqlOffset();
        valueType = rs.getInt(objIdx);
        if( ms_log.isDebugEnabled() ) ms_log.debug("Populating a VALUE result element: valueType=[" + valueType + "]");
        try {
          o = readObjFromResultSet(rs, objIdx, opg.getTreatTimestampTzAsStr());
        }
        catch(Exception e) {
          if( ms_log.isDebugEnabled() ) ms_log.debug("Exception getting VALUE: ", e);
          throw e;
        }
        break;

      default:
       	if( ms_log.isDebugEnabled() ) ms_log.debug("Encountered unexpected column type=[" + colDesc.getColType() + "]");
        throw new oracle.pg.common.OraclePropertyGraphException("Encountered unexpected column type when constructing PGQL result");
    }

    // valueType stays -1 for VERTEX and EDGE elements, because only the VALUE branch assigns it.
    op = (OraclePgqlResultElement)new OraclePgqlResultElementImpl(opg, ctx, colDesc.getColType(), valueType, colDesc.getColName(), o);
    return op;
  }

  /**
   * Uses the global timestamp setting from Parameters, not the one set on a graph instance.
   */
  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol) throws SQLException, IOException
  {
    return readObjFromResultSet(rs, iIdxTypeCol, Parameters.getInstance().getTreatTimestampTzAsStr());
  }

  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol, boolean bTreatTimestampTzAsStr) throws SQLException, IOException
  {
    if( ms_bDebug ) { ms_log.debug("readObjFromResultSet: started with index " + iIdxTypeCol); }
    // the type column holds a type code; string, numeric and timestamp values follow at +1, +2 and +3
    int iType = rs.getInt(iIdxTypeCol);
    Object val = null;
    // Type code 0 skips every branch and returns null. Codes that match no branch throw instead.
    if( iType != 0 ) {
      if( iType == 1 ) {
    	  val = rs.getString(iIdxTypeCol + 1);
    	  // A NULL string value of type 1 is returned as an empty string, not null.
    	  if( val == null ) {
    		  return "";
    	  }
      }
      else if (iType == 3) {
        val = Float.valueOf(rs.getFloat(iIdxTypeCol + 2));
        // JDBC getFloat returns 0 for SQL NULL, so wasNull is checked only when 0 comes back; a
        // stored NULL then yields null rather than 0. The integer, double, long, short and byte
        // branches below follow the same rule.
        if( ((Float)val).floatValue() == 0.0f && rs.wasNull() )
          val = null;
      }
      else if (iType == 2) {
        val = Integer.valueOf(rs.getInt(iIdxTypeCol + 2));
        if( ((Integer)val).intValue() == 0 && rs
                                             .wasNull() )
          val = null;
      }
      else if (iType == 4) {
        val = Double.valueOf(rs.getDouble(iIdxTypeCol + 2));
        if(((Double)val).doubleValue() == 0.0D && rs
                                                  .wasNull() )
          val = null;
      }
      else if (iType == 7) {
        val = Long.valueOf(rs.getLong(iIdxTypeCol + 2));
        if(((Long)val).longValue() == 0L && rs
                                            .wasNull() )
          val = null;
      }
      else if (iType == 8) {
        val = Short.valueOf(rs.getShort(iIdxTypeCol + 2));
        if(((Short)val).shortValue() == 0 && rs
                                            .wasNull() )
          val = null;
      }
      else if (iType == 9) {
        val = Byte.valueOf(rs.getByte(iIdxTypeCol + 2));
        if(((Byte)val).byteValue() == 0 && rs
                                            .wasNull() )
          val = null;
      }
      else if (iType == 10) {
        String s = rs.getString(iIdxTypeCol + 1);
        // Only the first character of the string column is kept.
        val = Character.valueOf(s.charAt(0));
      }
      else if (iType == 6) {
        String s = rs.getString(iIdxTypeCol + 1);
        // Type 6 is a flag held as text: "Y" gives TRUE, any other non-null text gives FALSE, and
        // NULL leaves the value null.
        if( s != null )
          if("Y".equals(s))
            val = Boolean.TRUE;
          else
            val = Boolean.FALSE;
      }
      else if (iType == 5) {
        // Type 5 reads the timestamp column at +3, either as its string form or as a Timestamp,
        // depending on the flag.
        val = 
            (bTreatTimestampTzAsStr) ? 
                rs.getString(iIdxTypeCol + 3) : 
                rs.getTimestamp(iIdxTypeCol + 3);
      }
      else if (iType == 20) {
        String s = rs.getString(iIdxTypeCol + 1);
        val = SimpleSpatialDataWrapper.getInstance(s);
      }
      else if (iType == 30) {
        String s = rs.getString(iIdxTypeCol + 1);
        val = SimpleRdfDataWrapper.getInstance(s);
      }
      else if (iType == 25) {
        String s = rs.getString(iIdxTypeCol + 1);
        val = SimpleJsonDataWrapper.getInstance(s);
      }
      else if (iType == 101) {
        String s = rs.getString(iIdxTypeCol + 1);
        val = strToSerializable(s);
      }
      else {
        throw new oracle.pg.common.OraclePropertyGraphException("readObjFromResultSet: unknown T col value: " + Integer.toString(iType));
      }
    }
    return val;
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesBySCN(Connection[] connArray)
  {
    return verticesBySCN(connArray, (Long)null);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesBySCN(Connection[] connArray, Long longEndSCN)
  {
    return verticesBySCN(connArray, longEndSCN, false, 0);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesBySCN(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, final int iStartPartitionID)
  {
    return verticesBySCN(connArray, longEndSCN, bSkipStoreToCache, iStartPartitionID, (String[])null);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesBySCN(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, final int iStartPartitionID, String key)
  {
    return verticesBySCN(connArray, longEndSCN, bSkipStoreToCache, iStartPartitionID, new String[] { key });
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesBySCN(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, final int iStartPartitionID, String[] propertyNames)
  {
    // The partitioned path is the default; only the exact value "false" of this system property
    // selects the non-partitioned one.
    if( !"false".equals(System.getProperty("oracle.pg.rdbms.usePtn")) ) {
      return verticesPartitioned(connArray, longEndSCN, bSkipStoreToCache, iStartPartitionID, propertyNames);
    }
    return verticesNonPartitioned(connArray, longEndSCN, bSkipStoreToCache, propertyNames);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, boolean skipStoreToCache, int startPartitionID)
  {
    return verticesPartitioned(connArray, null, skipStoreToCache, startPartitionID, (String[])null);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, boolean skipStoreToCache, int startPartitionID, String[] propertyNames)
  {
    return verticesPartitioned(connArray, null, skipStoreToCache, startPartitionID, propertyNames);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connections, boolean bSkipStoreToCache, int startPartitionID, VertexFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    return verticesPartitioned(connections, (Long)null, bSkipStoreToCache, startPartitionID, (String[])null, vfc, flag);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, Long longEndSCN, String[] propertyNames)
  {
    return verticesPartitioned(connArray, longEndSCN, false, 0, propertyNames);
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] propertyNames)
  {
    return verticesPartitioned(connArray, longEndSCN, bSkipStoreToCache, iStartPartitionID, propertyNames,
        getVertexFilterCallback());
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] propertyNames,
      VertexFilterCallback vfc)
  {
    return verticesPartitioned(connArray, longEndSCN, bSkipStoreToCache, iStartPartitionID, propertyNames, vfc, getDefaultVertexOptFlag());
  }

  public boolean isVirtualPropertyGraph()
  {
    try
    {
      // A partition count of zero or less marks the graph as virtual, and the partitioned scan
      // then uses the mod(VID) path.
      return getVertexPartitionsNumberInternal() <= 0;
    }
    catch (SQLException e)
    {
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Each instance starts from the Parameters default and can then be changed on its own.
   */
  private int m_iRowPrefetch = Parameters.getInstance().getRowPrefetch();

  public int getRowPrefetch()
  {
    return this.m_iRowPrefetch;
  }

  /**
   * Zero is accepted; only negative values are rejected.
   */
  public void setRowPrefetch(int i)
  {
    if (i < 0)
      throw new IllegalArgumentException("The prefetch cannot be negative");
    this.m_iRowPrefetch = i;
    ms_log.debug("setRowPrefetch: m_iRowPrefetch ", Integer.valueOf(this.m_iRowPrefetch));
  }

  private int m_iDefaultDOPPerPtn = Parameters.getInstance().getDefaultDOPPerPtn();

  public int getDefaultDOPPerPtn()
  {
    return this.m_iDefaultDOPPerPtn;
  }

  public void setDefaultDOPPerPtn(int i)
  {
    if (i < 0)
      throw new IllegalArgumentException("The DOP cannot be negative");
    this.m_iDefaultDOPPerPtn = i;
    ms_log.debug("setDefaultDOPPerPtn: m_iDefaultDOPPerPtn ", Integer.valueOf(this.m_iDefaultDOPPerPtn));
  }
  
  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(Connection[] connArray, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] propertyNames,
      VertexFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] start");
    int iArraySize = connArray.length;
    // At least one connection is needed; each slice runs on its own connection at the same index.
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();

    ResultSet[] rsArray = (ResultSet[])null;
    PreparedStatement[] stmtArray = (PreparedStatement[])null;
    Iterator<OracleVertexBase>[] iteratorArray = null;
    int dopPtn = 1;
    // The per-partition DOP is used only when it is between 1 and 255. Zero or larger values fall
    // back to a parallel hint of 1.
    if (getDefaultDOPPerPtn() > 0 && getDefaultDOPPerPtn() < 256) {
      dopPtn = getDefaultDOPPerPtn();
    }

    try
    {
      boolean isView = isVirtualPropertyGraph();
      if (!isView)
      {
        // Caps the number of slices at the partitions that remain. With 8 connections, start 2 and
        // 6 partitions, only 4 statements are built and the extra connections are not used.
        if (iArraySize + iStartPartitionID > getVertexPartitionsNumber()) {
          iArraySize = getVertexPartitionsNumber() - iStartPartitionID;
        }
      }
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];
      String szProjectedVars = null;

      if (vfc != null) {
        szProjectedVars = getVerticesProjectedVars();
      }
      else if (((flag != null) && (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag))) || (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID.equals(flag)))
      {
        szProjectedVars = "distinct vid";
      }
      else
      {
        szProjectedVars = getVerticesProjectedVars();
      }
      for (int idx = 0; idx < iArraySize; idx++) {
        try
        {
          StringBuilder sbQuery = null;
          String indexName = Util.enquoteNameSQLName(getOracle().getConnection(), stripSchema(getVertexTabIdxName("UQ")));
          // Graphs with no hash partitions, and sharded databases, have no pN partitions to
          // address. Rows are split by mod(VID, n) instead; with n = 4, slice 1 gets VIDs 1, 5, 9
          // and so on.
          if ((isView) || (isShardingDb()))
          {
            sbQuery = new StringBuilder().append("select ").append(" /*+ parallel(").append(dopPtn).append(") ").append(" */ ").append(szProjectedVars).append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName());
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" ) t ");

            if ((propertyNames != null) && (propertyNames.length > 0))
            {
              // In this path every row is kept for any vertex that has at least one of the named
              // keys.
              sbQuery.append(" where mod(VID, " + iArraySize + ")=" + idx + " AND VID in (SELECT VID FROM ").append(getVertexTabName()).append(" where ( K in (");
              for (int i = 0; i < propertyNames.length; i++)
              {
                sbQuery.append(" ? ");
                if (i < propertyNames.length - 1) {
                  sbQuery.append(" , ");
                }
              }
              sbQuery.append(" ) ) ) ");
            }
            else
            {
              sbQuery.append(" where mod(VID, " + iArraySize + ")=" + idx);
            }

          }
          else if ((propertyNames != null) && (propertyNames.length > 0))
          {
            // Partitions are named p1..pN and shifted by the start ID; with start 2, slice 0 reads
            // p3. Unlike the mod path, only rows whose K is in the list are kept.
            sbQuery = new StringBuilder().append("select /*+ INDEX(t ").append(indexName).append(") ").append(" parallel(").append(dopPtn).append(") ").append(" */ ").append(szProjectedVars).append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName()).append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ").append(" where ( K in (");

            for (int i = 0; i < propertyNames.length; i++)
            {
              sbQuery.append(" ? ");
              if (i < propertyNames.length - 1) {
                sbQuery.append(" , ");
              }
            }
            sbQuery.append(" ) ) ");
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" ) t ");
          }
          else
          {
            sbQuery = new StringBuilder().append("select /*+ INDEX(t ").append(indexName).append(") ").append(" parallel(").append(dopPtn).append(") ").append(" */ ").append(szProjectedVars).append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName()).append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ");
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" ) t ");
          }
          // Ordering by vid keeps all rows of one vertex next to each other in each slice.
          sbQuery.append(" order by vid ");
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          if ((propertyNames != null) && (propertyNames.length > 0))
            for (int i = 0; i < propertyNames.length; i++)
            {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i + 1, (short)2);
              stmtArray[idx].setString(i + 1, propertyNames[i]);
            }
        }
        catch (SQLException e)
        {
          ms_log.debug("getVertices:[PX] ", e);
          OracleElementIteratorImpl.quietlyCloseStmt(stmtArray[idx]);
          throw new oracle.pg.common.OraclePropertyGraphException(e);
        }
      }
      try
      {
        // All statements run together. On any failure, every result set and statement is closed
        // before the exception is wrapped.
        rsArray = parallelExecuteStatements(stmtArray);
      }
      catch (Exception e)
      {
        ms_log.error("getVerticesPartitioned:", e);
        for (int idx = 0; idx < iArraySize; idx++) {
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
        }
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
      iteratorArray = verticesPartitioned(rsArray, bSkipStoreToCache, vfc, flag);
    }
    catch (SQLException e)
    {
      ms_log.debug("getVertices:[PX] ", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getVertices:[PX] done .................... ");
    }
    return iteratorArray;
  }

  public String getVerticesProjectedVars() {
    String projectedVars = null;
    if (supportVertexLabels()) {
      projectedVars = "vid,vl,k,t,v,vn,";
    } else {
      projectedVars = "vid,k,t,v,vn,";
    }
    // The column order is vid, vl (only when labels are supported), k, t, v, vn, the processed vt,
    // vts and vte.
    return projectedVars + processVT("vt") + ",vts,vte ";
  }

  @Deprecated
  public Iterator<OracleVertexBase>[] verticesPartitioned(ResultSet[] rsArray, boolean bSkipStoreToCache, VertexFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] ResultSet start");
    int iArraySize = rsArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }
    flushUpdates();

    Iterator<OracleVertexBase>[] iteratorArray = null;
    OraclePropertyGraph[] opgs = (OraclePropertyGraph[])null;
    try
    {
      iteratorArray = new Iterator[iArraySize];
      opgs = new OraclePropertyGraph[iArraySize];

      for (int idx = 0; idx < iArraySize; idx++)
        try {
          Connection conn = rsArray[idx].getStatement().getConnection();
          OracleConnection oracleConnection = (OracleConnection)conn;
          // Each slice gets its own graph instance on the connection that owns its result set. It
          // copies this graph's settings and the timestamp-as-string flag and is marked transient.
          opgs[idx] = getInstance(new Oracle(oracleConnection), 
            getGraphOwner(), 
            getGraphName(), 
            getDefaultNumHashPtns(), 
            getDDLDOP(), 
            getTablespace(), 
            getTablespaceSet(), 
            getOptions());
          opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
          opgs[idx].setTransientPropertyGraphInstance(true);
          opgs[idx].setTransientPropertyGraphInstance(true);

          if (vfc != null) {
            OracleVertexIteratorImpl iter = new OracleVertexIteratorImpl(opgs[idx], rsArray[idx], null, getQueryFetchSize(), bSkipStoreToCache);
            iteratorArray[idx] = new OracleVertexFilterIteratorImpl(iter, vfc, flag);
          }
          else {
            // Without a filter, the iterator is set to skip the cache whatever bSkipStoreToCache
            // says.
            iteratorArray[idx] = new OracleVertexIteratorImpl(opgs[idx], rsArray[idx], flag, getQueryFetchSize(), bSkipStoreToCache);
            ((OracleVertexIteratorImpl)iteratorArray[idx]).setSkipStoreToCache(true);
          }
        }
        catch (SQLException e)
        {
          ms_log.debug("getVertices:[PX] ResultSet ", e);
          // Only the result set of the failing slice is closed here before the exception is
          // wrapped.
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx]);
          throw new oracle.pg.common.OraclePropertyGraphException(e);
        }
    }
    finally
    {
      ms_log.debug("getVertices:[PX] ResultSet done .................... ");
    }
    return iteratorArray;
  }

  
  @Deprecated
  public Iterator<OracleVertexBase>[] verticesNonPartitioned(Connection[] connArray, Long longEndSCN, String[] propertyNames)
  {
    return verticesNonPartitioned(connArray, longEndSCN, false, propertyNames);
  }

}
