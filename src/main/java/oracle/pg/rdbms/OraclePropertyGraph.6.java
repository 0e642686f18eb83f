package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

public class OraclePropertyGraph extends SQLAnalyticsGraph implements 
  OraclePropertyGraphAnalytics, OracleChangeTracker,
  RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * This is read once, when the class loads, whereas some checks below query Parameters again on
   * each call.
   */
  protected final static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  
  /**
   * This defaults to false and gates only the label debug message in readVertexFromDB.
   */
  static boolean ms_bDebug;

  private CallableStatement m_csGetInternalID = null;

  /**
   * Reads a vertex with the specified key identifier from the Oracle database,
   * and updates the specified OracleVertex instance, excluding updating Lucene.
   * @param lVID The vertex key identifier.
   * @param vertexToBeUpdated The vertex to update with the database attribute values.
   * @param skipLucene The flag to exclude indexing in Lucene.
   * @return The specified OracleVertex instance, updated with the database attribute values.
   * @throws IOException if an error occurs accessing the underlying Oracle database.
   */
  protected OracleVertexBase readVertexFromDB(Long lVID, OracleVertexBase vertexToBeUpdated,
                                              boolean skipLucene) 
    throws IOException
  {
    if (lVID == null)
      return null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("readVertexFromDB: for vid ", lVID);
    
    OracleVertex ov = null;
    boolean bTmpPartial = false;
    // skipQueue is always true here, and it is passed as such to every setLabel and property call
    // below.
    boolean skipQueue = true;
    
    if (vertexToBeUpdated != null)
      bTmpPartial = vertexToBeUpdated.isPartial();
    
    StringBuilder sbQuery = new StringBuilder();
    sbQuery.append("select ")
      .append(getVerticesProjectedVars())
      .append(" from ")
      .append(getVertexTabName())
      .append(" where VID = ? ");

    try (CallableStatement stmt = getOracle().getConnection().prepareCall(sbQuery.toString()))
    {
      stmt.setLong(1, lVID);
            
      try(ResultSet rs = stmt.executeQuery())
      {
        int iCount = 0;
        while (rs.next())
        {
          iCount++;
               
          // The query returns one row per property, so the vertex is bound once, on the first row,
          // and later rows only add properties.
          if (ov == null)
          {
            if (vertexToBeUpdated == null)
              ov = OracleVertex.getInstance(this, lVID);
            else
              ov = (OracleVertex) vertexToBeUpdated;
            
            // The partial flag is cleared as soon as the first row arrives. The catch block
            // restores the saved value so that a failed read does not leave the vertex marked
            // complete.
            ov.setPartial(false);
          }

          // read label
          int idx = 2;
          if (supportVertexLabels())
          {
            String szLabel = rs.getString(idx++);
            if (szLabel != null)
            {
              if (ms_bDebug)
                ms_log.debug("readVertexFromDB: read label from db, use now ", szLabel);
              ov.setLabel(szLabel, skipQueue, skipLucene);
            }
          }

          // populate props for the vertex
          String szKey = rs.getString(idx++);
          Object val = readObjFromResultSet(rs, idx, getTreatTimestampTzAsStr());
          // A property whose value reads back as null is skipped rather than set.
          if (val != null)
            ov.property(szKey, val, skipQueue, skipLucene);  
        }
        // When no row matches, null is returned even if vertexToBeUpdated was given, and that
        // instance is left untouched.
        if (iCount == 0)
          ms_log.debug("readVertexFromDB: such an vertex ID does not exist");  
      }  
    }
    catch (SQLException | IOException e)
    {
      ms_log.debug("readVertexFromDB:", e); 
      
      if (vertexToBeUpdated != null)
        vertexToBeUpdated.setPartial(bTmpPartial);
        
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }

    return ov;
  } 

  /**
   * Reads an edge with the specified key identifier from the Oracle database,
   * and updates the specified OracleEdge instance, excluding updating Lucene.
   * @param lEID The edge key identifier.
   * @param edgeToBeUpdated The edge to update with the database attribute values.
   * @param skipLucene The flag to exclude indexing in Lucene.
   * @return The specified OracleEdge instance, updated with the database attribute values.
   * @throws OraclePropertyGraphException if an error occurs accessing the underlying Oracle database.
   */
  protected OracleEdgeBase readEdgeFromDB(Long lEID, OracleEdgeBase edgeToBeUpdated,
                                          boolean skipLucene)
    throws IOException
  {
    if (lEID == null)
      return null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("readEdgeFromDB: for eid ", lEID);

    ResultSet rs = null;
    CallableStatement stmt = null;
    
    OracleEdge e = null;
    boolean bTmpPartial = false;

    if (edgeToBeUpdated != null)
      bTmpPartial = edgeToBeUpdated.isPartial();
        
    try
    {
      String szQuery = "select SVID,DVID,el,k,t,v,vn," + this.processVT("vt") + ",vts,vte from " + getEdgeTabName() + " where EID = ?";
      
      // Note: PreparedStatement closed in finally call, via quietlyCloseResultSetAndStmt
      stmt = getOracle().getConnection().prepareCall(szQuery);
      stmt.setLong(1, lEID);
              
      rs = stmt.executeQuery();
      int iCount = 0;
      while (rs.next())
      {
        iCount++;
        
        // getLong returns 0 for an SQL NULL, so a missing vertex ID becomes 0 rather than null.
        Long lIID = rs.getLong(1); // source vertex ID
        Long lOID = rs.getLong(2); // destination vertex ID
        String szEdgeLabel = rs.getString(3); // edge label
            
        // The stored placeholder label is turned back into the empty string.
        if ( (szEdgeLabel != null) && (szEdgeLabel.equals(OracleEdge.EMPTY_LBL)) )
          szEdgeLabel = "";
        
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("readEdgeFromDB: read row from DB eid = ", 
            lEID+ " , IID " + lIID + ", lOID " + lOID + ", EL -------");
        }
        
        OracleVertex outVertex = null;
        OracleVertex inVertex = null;
        
        // The destination vertex (DVID) becomes the in-vertex and the source vertex (SVID) becomes
        // the out-vertex.
        inVertex = OracleVertex.getInstance(this, lOID);
        outVertex = OracleVertex.getInstance(this, lIID);
              
        // populate edge
        if (e == null)
        {
          ms_log.debug("readEdgeFromDB: create edge instance");
          
          if (edgeToBeUpdated == null)
            e = OracleEdge.getInstance(this, outVertex, inVertex, szEdgeLabel, lEID);
          else
          {
            e = (OracleEdge) edgeToBeUpdated;
            e.setLabel(szEdgeLabel, true);
            e.setInVertex(inVertex);
            e.setOutVertex(outVertex);
          }
          
          // The flag is cleared before the properties are read. Both catch blocks restore the
          // saved value.
          e.setPartial(false);
        }

        // populate props for the edge
        String szKey = rs.getString(4); // key
        Object val = readObjFromResultSet(rs, 5, this.getTreatTimestampTzAsStr());
        if (val != null)
          e.property(szKey, val, true, skipLucene);
      }
      // When no row matches, null is returned and edgeToBeUpdated is left untouched.
      if (iCount == 0)
        ms_log.debug("readEdgeFromDB: such an edge ID does not exist");
    }
    catch (SQLException sqle)
    {
      ms_log.debug("readEdgeFromDB:", sqle);
      
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);
      
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    }
    catch (IOException ioe)
    {
      ms_log.error("readEdgeFromDB:", ioe);
      
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);
      
      throw new oracle.pg.common.OraclePropertyGraphException(ioe);  
    }
    finally
    {
      ms_log.debug("readEdgeFromDB: done ");
      // The statement and result set are closed here on every path, including the early throws
      // from the catch blocks.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return e;
  }

  
  /**
   * Returns the Edge instance with the given identity.
   *
   * @param id Identity object of an edge
   * @return Edge instance with the given identity
   */
  @Override
  public OracleEdge getEdge(Object id)
  {
    if (null == id)
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

    if (ms_log.isDebugEnabled())
      ms_log.debug("getEdge: start: Object id ", id.toString());
  
    Long lID = null;

    // Buffered updates are flushed before the lookup so the database read sees them.
    flushUpdates();

    try
    {
      // An ID that does not parse as a long is resolved through the internal-label call.
      lID = getObjectIdIfLongType(id);
    }
    catch (NumberFormatException nef)
    {   
      // id is not a long number, try get internal ID
      try
      {
        String szEdgeInternal = getEdgeInternalLabel(id);
        
        m_csGetInternalID.setString(1, szEdgeInternal);
        m_csGetInternalID.registerOutParameter(2, Types.NUMERIC);
        m_csGetInternalID.execute();
        // The ID comes from the NUMERIC out parameter at position 2. getLong returns 0 if that
        // parameter is SQL NULL.
        lID = m_csGetInternalID.getLong(2); // 1-based
      }
      catch (SQLException sqle)
      {
        ms_log.debug("getEdge: SQLException ", sqle);
        throw new oracle.pg.common.OraclePropertyGraphException(sqle);
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("getEdge: ", lID);
    
    OracleEdge e;
  
    // With create-if-absent off, a null here means the edge is not cached, which triggers the
    // database read below.
    boolean bCreateIfAbsentFromCache = false;
    e = OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);
  
    if (e == null)
    {
      ms_log.debug("getEdge: read edge from database");
  
      try
      {
        e = (OracleEdge) readEdgeFromDB(lID);
      }
      catch (Exception exception)
      {
        throw new oracle.pg.common.OraclePropertyGraphException(exception);
      }
    }

    if (e == null)
      ms_log.debug("getEdge: done. return null");
    else
      ms_log.debug("getEdge: done. return non null");
    
    return e;
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray)
  {
    return edgesBySCN(conArray, true, (Long)null);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray,
                                                       boolean bOrderBySVID)
  {
    return edgesBySCN(conArray, bOrderBySVID, (Long)null);
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray,
                                                       boolean bOrderBySVID,
                                                       Long longEndSCN)
  {
    return (Iterator<OracleEdgeBase>[])edgesBySCN(conArray, bOrderBySVID, longEndSCN, false, 0);
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray,
                                                           boolean bOrderBySVID,
                                                           Long longEndSCN,
                                                           boolean bSkipStoreToCache,
                                                           int iStartPartitionID)
  {
    return (Iterator<OracleEdgeBase>[])edgesBySCN(conArray, bOrderBySVID, longEndSCN, bSkipStoreToCache,
                                                  iStartPartitionID, (String[])null);  
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray,
                                                       boolean bOrderBySVID,
                                                       Long longEndSCN,
                                                       boolean bSkipStoreToCache,
                                                       int iStartPartitionID,
                                                       String key)
  {
    return (Iterator<OracleEdgeBase>[])edgesBySCN(conArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID, new String[]{key});
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesBySCN(Connection[] conArray,
                                                       boolean bOrderBySVID,
                                                       Long longEndSCN,
                                                       boolean bSkipStoreToCache,
                                                       int iStartPartitionID,
                                                       String[] propertyNames)
  {
    // Any value of the property other than exactly "false", including an unset property, selects
    // the partitioned path.
    if (!"false".equals(System.getProperty("oracle.pg.rdbms.usePtn")))    
      return edgesPartitioned(conArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID, propertyNames);
    else
      return edgesNonPartitioned(conArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, propertyNames);
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bSkipStoreToCache,
                                                             int iStartPartitionID)

  {
    return edgesPartitioned(conArray, true, (Long)null, bSkipStoreToCache, iStartPartitionID, (String[])null);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bSkipStoreToCache,
                                                             int iStartPartitionID,
                                                             EdgeFilterCallback efc,
                                                             OraclePropertyGraphBase.OptimizationFlag flag)
  {
    return edgesPartitioned(conArray, true, (Long)null, bSkipStoreToCache, iStartPartitionID, (String[])null,
                            efc, flag);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bSkipStoreToCache,
                                                             int iStartPartitionID,
                                                             String[] propertyNames)

  {
    return edgesPartitioned(conArray, true, (Long)null, bSkipStoreToCache, iStartPartitionID, propertyNames);
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bOrderBySVID,
                                                             Long longEndSCN,
                                                             String[] propertyNames)

  {
    return edgesPartitioned(conArray, bOrderBySVID, longEndSCN, false, 0, propertyNames);
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bOrderBySVID,
                                                             Long longEndSCN,
                                                             boolean bSkipStoreToCache,
                                                             int iStartPartitionID,
                                                             String[] propertyNames)
  {
    return edgesPartitioned(conArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID, propertyNames,
                            this.getEdgeFilterCallback(), this.getDefaultEdgeOptFlag());
  }
  
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(Connection[] conArray,
                                                             boolean bOrderBySVID,
                                                             Long longEndSCN,
                                                             boolean bSkipStoreToCache,
                                                             int iStartPartitionID,
                                                             String[] propertyNames,
                                                             EdgeFilterCallback efc,
                                                             OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("edgesPartitioned: [PX] start");
    
    int iArraySize = conArray.length;
    // At least one connection is required, because each query runs on conArray[idx].
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    
    // Pending vertex and edge writes are flushed first so the partition queries can see them.
    flushUpdates();  // flush pending writes in the vertex/edge buffers, so the queries below see them

    if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
      ms_log.info("edgesPartitioned: [PX] bSkipStoreToCache " + ((bSkipStoreToCache) ? "true" : "false"));
        
    ResultSet[] rsArray = new ResultSet[iArraySize];
    PreparedStatement[] stmtArray = new PreparedStatement[iArraySize];
    Iterator[] iteratorArray = new Iterator[iArraySize];
    
    int dopPtn = 1; 
    
    // The degree of parallelism per partition is taken from the setting only when it is between 1
    // and 255. Any other value leaves it at 1.
    if (this.getDefaultDOPPerPtn() > 0 && this.getDefaultDOPPerPtn() < 256)
    {
      dopPtn *= this.getDefaultDOPPerPtn();
    }
    
    try
    {      
      boolean isView = isVirtualPropertyGraph();
      
      // edge ptn only applies in non-view case.
      if (!isView) 
      {
        // Only the table path maps one query to one physical partition, so the query count is cut
        // to the partitions left after iStartPartitionID. For example, with 8 partitions, a start
        // of 6 and 4 connections, 2 queries run, on p7 and p8, and the extra connections go
        // unused.
        if ( (iArraySize + iStartPartitionID) > getEdgePartitionsNumber())
          iArraySize = getEdgePartitionsNumber() - iStartPartitionID; /// need to shrink the array
      }

      // The arrays are rebuilt because iArraySize may have shrunk, so the returned iterator array
      // can be shorter than conArray.
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];

      String szProjectedVars = null;
      
      // A filter callback gets the full row projection whatever the flag is, since only that
      // projection carries every column of the edge.
      if (flag == null || efc != null)
      {
        // either optimization flag is null or efc is not null
        szProjectedVars = "eid,SVID,DVID,EL,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)
               || OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag))
      {
        szProjectedVars = "distinct eid";
        // With DISTINCT, Oracle rejects an ORDER BY on a column missing from the select list, so
        // ordering by SVID is turned off for the projections that leave out SVID and falls back to
        // ordering by eid.
        bOrderBySVID = false;
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag))
      {
        szProjectedVars = "distinct eid,SVID,DVID";
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag))
      {
        szProjectedVars = "distinct eid,EL";
        bOrderBySVID = false;
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag))
      {
        szProjectedVars = "distinct eid,SVID,DVID,EL";
      }
      
      else // default
      {
        szProjectedVars = "eid,SVID,DVID,EL,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }
      
      for (int idx = 0; idx < iArraySize; idx++)
      {
        StringBuilder sbQuery = null;

        try
        {
          // Partition names start at p1. With iStartPartitionID 0, query 0 reads p1.
          int currentPartition = idx+1+iStartPartitionID;
          // This round-trips the int through its decimal string, so partitionId equals
          // currentPartition.
          int partitionId = Integer.decode(String.valueOf(currentPartition));

          if ( !isView && !isShardingDb() )
          {
            // partition name should be in low case, i.e. PARTITION (p2)
            String indexName = 
              Util.enquoteNameSQLName(getOracle().getConnection(), 
              stripSchema(getEdgeTabIdxName("UQ")));
            
            if (propertyNames != null && propertyNames.length > 0)
            {
              sbQuery = new StringBuilder()
                .append("select /*+ INDEX(t ").append(indexName).append(") ")
                .append(" parallel(").append(dopPtn).append(") ")
                .append(" */ ").append(szProjectedVars)
                .append(" from ")
                .append(" ( select * from ").append(getEdgeTabName())
                .append(" partition (p").append(partitionId).append(") ")
                .append(" where user = ? and ( K in (");

              for (int i = 0; i < propertyNames.length; i++) 
              {
                sbQuery.append(" ? ");
                if(i < propertyNames.length-1)
                  sbQuery.append(" , ");
              }
              sbQuery.append(" ) )  ");

              // if user wants scn based query, add "as of scn" clause.
              if (longEndSCN != null)
                sbQuery.append(" as of scn ").append(longEndSCN);

              sbQuery.append(" ) t ");
            }
            else
            {
              // use SDE index instead
              indexName = 
                Util.enquoteNameSQLName(getOracle().getConnection(), 
                stripSchema(getEdgeTabIdxName("SDE")));
              
              sbQuery = new StringBuilder()
                .append("select /*+ INDEX(t ").append(indexName).append(") ")
                .append(" parallel(").append(dopPtn).append(") ")
                .append(" */ ").append(szProjectedVars)
                .append(" from ")
                .append(" ( select * from ").append(getEdgeTabName())
                .append(" partition (p").append(partitionId).append(") ");

              // if user wants scn based query, add "as of scn" clause.
              if (longEndSCN != null)
                sbQuery.append(" as of scn ").append(longEndSCN);

              sbQuery.append(" ) t ");
            }

            if (bOrderBySVID)
            {
              // orderBySDE adds dvid between svid and eid in the sort order.
              if (Parameters.getInstance().orderBySDE())
                sbQuery.append(" order by svid, dvid, eid");
              else
                sbQuery.append(" order by svid, eid");
            }
            else
            {
              sbQuery.append(" order by eid ");
            }
          }
          else
          {
            // both the view and the sharding case use the same path
            sbQuery = new StringBuilder()
              .append("select ")
              .append(" /*+ parallel(").append(dopPtn).append(") ")
              .append(" */ ").append(szProjectedVars)
              .append(" from ")
              .append(" ( select * from ").append(getEdgeTabName());

            // if user wants scn based query, add "as of scn" clause.
            if (longEndSCN != null)
              sbQuery.append(" as of scn ").append(longEndSCN);

            sbQuery.append(" ) t ");

            if (propertyNames != null && propertyNames.length > 0)
            {
              // In the view and sharding path, rows are split by EID modulo the connection count,
              // so each edge goes to exactly one query. For example, with 3 connections, EID 10
              // lands in query 1 and EID 12 in query 0. iStartPartitionID plays no part here.
              sbQuery.append("where  mod(EID, ").append(iArraySize).append(")=").append(idx)
              .append(" AND EID in (SELECT EID FROM ").append(getEdgeTabName())
              .append(" where user = ? AND ( K in (");

              for (int i = 0; i < propertyNames.length; i++) 
              {
                sbQuery.append(" ? ");
                if(i < propertyNames.length-1)
                  sbQuery.append(" , ");
              }
              sbQuery.append(" ) ) ) ");
            }
            else
            {
              sbQuery.append(" where mod(EID, ").append(iArraySize).append(")=").append(idx);
            }

            if (bOrderBySVID)
            {
              if (Parameters.getInstance().orderBySDE())
                sbQuery.append(" order by svid, dvid, eid");
              else
                sbQuery.append(" order by svid, eid");
            }
            else
            {
              sbQuery.append(" order by eid ");
            }
          }

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
            ms_log.info("getEdgesPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());

          stmtArray[idx] = conArray[idx].prepareStatement(sbQuery.toString());
          OraclePreparedStatement opstmt = (OraclePreparedStatement)stmtArray[idx];
          opstmt.setRowPrefetch(getRowPrefetch());

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
            ms_log.info("getEdgesPartitioned: [PX] setRowPrefetch " + getRowPrefetch());

          // Bind positions must match the placeholders built above: position 1 is the upper-cased
          // user name, and positions 2 through n+1 are the property names in array order.
          if (propertyNames != null && propertyNames.length > 0)
          {
            // setString 1 for user
            stmtArray[idx].setString(1, getOracle().getUsername().toUpperCase());

            // setString 2..*
            for (int i = 0; i < propertyNames.length; i++) 
            {
              // Form of use 2 binds the value as a national character string.
              opstmt.setFormOfUse(i + 2, (short)2); // bind property names as NCHAR
              stmtArray[idx].setString(i + 2, propertyNames[i]);
            }
          }
        }
        catch (SQLException e)
        {
          ms_log.debug("getEdgesPartitioned:", e);
          
          // the prepared stmt fails, close it
          OracleElementIteratorImpl.quietlyCloseStmt(stmtArray[idx]);
          
          throw new oracle.pg.common.OraclePropertyGraphException(e);      
        }
      }
     
      try
      {
        rsArray = parallelExecuteStatements(stmtArray);
      }
      catch (Exception e)
      {
        ms_log.error("getEdgesPartitioned:", e);
        // px exec fail, close all
        int i = 0;
        // If execution fails, every slot is closed. A slot may hold a null result set when its
        // query never produced one.
        for (; i < iArraySize; i++)
        {
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[i], stmtArray[i]);
        }
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
      
      // px exec succeed, get iterators
      // do not close them here, since they may be used later after this method ends.
      iteratorArray = edgesPartitioned(rsArray, bSkipStoreToCache, efc, flag);
    } 
    catch (SQLException e) 
    {
      ms_log.debug("getEdgesPartitioned:[PX] ", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);      
    }
    finally
    {
      ms_log.debug("getEdgesPartitioned:[PX]  done .................... ");
    }

    return iteratorArray;
  }

  // Executes each statement in its own thread and collects the result sets in order.
  public ResultSet[] parallelExecuteStatements(PreparedStatement[] stmtArray)
  {
    // One thread is started per statement, so the thread count equals the array length.
    int dop = stmtArray.length;
    
    ResultSet[] rsArray = new ResultSet[dop];

    //create worker to execute query and start threads
    QueryWorker[] workers = new QueryWorker[dop];
    Thread[] threads = new Thread[dop];

    long lStartTime = 0l;
    if (ms_bShowProgress)
      lStartTime = System.currentTimeMillis();
    
    try
    {
      for (int i=0; i < dop; i++)
      {
        workers[i] = new QueryWorker(stmtArray[i]);
        threads[i] = new Thread(workers[i]);
        threads[i].start();
      }

      //wait for all the threads to finish and collect result set
      for (int i=0; i < dop; i++)
      {
        // join makes the worker's write to rs visible to this thread, and results stay in the same
        // order as stmtArray.
        threads[i].join();
        rsArray[i] =  workers[i].getResultSet();
      }

      if (ms_bShowProgress)
        ms_log.info("parallelExecuteStatements: executed operation in (ms) " + (System.currentTimeMillis()-lStartTime));
      
      return rsArray;
    } 
    catch (Exception e)
    {
      ms_log.error("parallelExecuteStatements: operation not completed, exception is ", e);
      
      // if there is an error, there is no point to return anything.
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }

  /**
   * This is an inner class, so each worker holds a reference to the enclosing graph. It runs a
   * single query and keeps its result set for the caller.
   */
  class QueryWorker implements Runnable
  {
    private PreparedStatement ps = null;
    private ResultSet rs = null;

    public QueryWorker(PreparedStatement ps) 
    { 
      this.ps = ps; 
    }

    @Override
    public void run() 
    {
      try
      {
        // An exception thrown here ends only this worker thread. join does not rethrow it, and
        // getResultSet then returns null for this slot.
        rs = ps.executeQuery();
      } 
      catch (SQLException e) 
      {
        ms_log.debug("QueryWorker run: hit SQLException ", e);
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }    
    }

    public ResultSet getResultSet()
    {
      return this.rs;
    }
  }
}
