package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.Direction;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.text.Parameter;

/**
 * This is a graph stored in per-graph tables named from the validated graph name plus a suffix.
 * Updates are queued in memory and written by flushUpdates, which the read methods call before
 * querying.
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph
       implements OraclePropertyGraphAnalytics, OracleChangeTracker,
                  RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {

    static SimpleLog ms_log                                 = SimpleLog.getLog(OraclePropertyGraph.class);

    /* property global constant */
    protected static final boolean ms_bShowProgress         = Parameters.getInstance().showProgress();
    /* property global data structure. */
    boolean m_bIsFromGraphConfig                            = false;
    
    private Oracle m_oracle;
    private String m_szEdgeTabName;
    private String m_szIdxMetaTabName;
    private String m_szSnapshotTabName;
    private String m_szDistinctVertexTabName;
    private String m_szSkeletonTabName;
   
    private String m_szXQVIndexName;
    private String m_szXQDIndexName;
    private String m_szXQEIndexName;
    private String m_szXQGIndexName;
    private String m_szXVPIndexName;
    private String m_szXDEIndexName;
    private String m_szXSEIndexName;
    private String m_szXEPIndexName;
    private String m_szXDGIndexName;
    private String m_szXSGIndexName;

    /**
     * Retrieves all the vertices in the graph, split over the given
     * connections by vertex id.
     * 
     * @deprecated
     * 
     * @return Array of partitioned vertex iterators.
     */
    @Deprecated
    public Iterator<OracleVertexBase>[] verticesNonPartitioned(Connection[] connArray,
                                 Long longEndSCN, boolean bSkipStoreToCache,
                                 String[] propertyNames) {
        ms_log.debug("getVerticesNonPartitioned: [PX] start");
        int iArraySize = connArray.length;
        
        // At least one connection is required. Each connection runs the partition matching its
        // array index.
        if (iArraySize < 1) {
            throw new IllegalArgumentException("The connection array size is less than 1");
        }
        
        // Pending in-memory changes are flushed first so the queries see them.
        flushUpdates();
        
        ResultSet[] rsArray = new ResultSet[iArraySize];
        PreparedStatement[] stmtArray = new PreparedStatement[iArraySize];
        OracleVertexIteratorImpl[] iteratorArray = new OracleVertexIteratorImpl[iArraySize];
        
        try {
            for ( int idx=0; idx<iArraySize; ++idx) {
                try {
                    StringBuilder sbQuery = new StringBuilder()
                                                .append("select ") 
                                                .append(getVerticesProjectedVars())
                                                .append(" from ")
                                                .append(getVertexTabName());
                    
                    // The flashback clause must follow the table name directly, before the where
                    // clause. With a null SCN the current data is read.
                    if (longEndSCN != null)
                        sbQuery.append(" as of scn ").append(longEndSCN);
                    
                    // Partition clause: each vid matches exactly one connection index, so every
                    // vertex appears in exactly one iterator. abs is needed because Oracle MOD
                    // keeps the sign of the dividend, and a negative vid would otherwise match no
                    // idx. For example, with 3 connections, vid -7 gives mod(7,3)=1 and goes to
                    // connection 1.
                    sbQuery.append(" where mod(abs(vid),")
                           .append(iArraySize)
                           .append(" )=").append(idx);

                    if (propertyNames != null && propertyNames.length > 0) {
                        sbQuery.append(" and VID in (SELECT VID FROM ")
                               .append(getVertexTabName())
                               .append(" where ( K in (");
                        // This emits one placeholder per property name, separated by commas. For
                        // example, 3 names give " ?  ,  ?  ,  ? ". The bind loop below must use
                        // the same count and order.
                        for (int i=0; i<propertyNames.length; ++i) {
                            sbQuery.append(" ? ");
                            if (i < propertyNames.length - 1)
                                sbQuery.append(" , ");
                        }
                        sbQuery.append(" ) ) ) ");
                    }
                    
                    sbQuery.append(" order by vid ");
                    
                    if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
                        ms_log.info("getVertices: [PQ] query " + idx + " = ", sbQuery.toString());
                    
                    // Partition idx runs on its own connection. From here its statement and result
                    // set are held by the iterator created below.
                    stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());

                    if (propertyNames != null && propertyNames.length > 0) {
                        for (int i=0; i<propertyNames.length; ++i) {
                            ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse( i+1, OraclePreparedStatement.FORM_NCHAR );
                            stmtArray[idx].setString(i+1, propertyNames[i]);
                        }
                    }
                    
                    rsArray[idx] = stmtArray[idx].executeQuery();
                    
                    iteratorArray[idx] = new OracleVertexIteratorImpl(this, rsArray[idx], getDefaultVertexOptFlag());
                    iteratorArray[idx].setSkipStoreToCache(bSkipStoreToCache);

                    iteratorArray[idx].setQueryFetchSize(getQueryFetchSize());
                    
                } catch (SQLException e) {
                    ms_log.debug("getVertices:[PX] ", e);
                    // Only this partition's result set and statement are closed before the wrapped
                    // exception is thrown.
                    OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
                    throw new OraclePropertyGraphException(e);
                }
            }  // for
        } finally {
            ms_log.debug("getVertices:[PX] done .................... ");
        }
        
        return iteratorArray;
    }
                                                                        
    /**
     * This is placed inside the optimizer hint comment and is empty when SQL monitoring is off.
     */
    private String getMonitorHint() {
        if (Parameters.getInstance().isSqlMonitor()) {
            return(" monitor ");
        }
        return("");
    }   
    
    /**
     * @deprecated
     */
    @Deprecated
    public Iterator<OracleVertexBase> vertices() {
        // No SCN and no property filter, so all current vertices are returned using the graph's
        // default filter callback and flag.
        return verticesBySCN((Long)null, (String[])null, getVertexFilterCallback(), getDefaultVertexOptFlag());
    }

    /**
     * @deprecated
     */
    @Deprecated    
    public Iterator<OracleVertexBase> verticesByPropertyKey(String[] propertyNames, VertexFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag flag) {
        return verticesBySCN((Long)null, propertyNames, vfc, flag);
    }
    
    /**
     * @deprecated
     * 
     * verticesFromResultSet method takes an active result set pointer
     * and returns a vertex iterator.
     * 
     * @param rs                    - Active result set
     * @param vfc                   - Vertex Filter Callback
     * @param flag                  - Optimization flag 
     *  
     * @return                      - Iterator<Vertex>
     */
    @Deprecated
    public Iterator<OracleVertexBase> verticesFromResultSet(
                                     ResultSet rs, 
                                     VertexFilterCallback vfc, 
                                     OraclePropertyGraphBase.OptimizationFlag flag) {
        
        ms_log.debug("verticesFromResultSet: with result set start");
        // A null result set yields null, not an empty iterator, so callers must check for it.
        if (null == rs) {
            ms_log.debug("verticesFromResultSet: result set null");
            return null;
        }
        
        try {
            if (vfc != null) {
                // With a filter, the base iterator gets a null flag, and the optimization flag is
                // applied by the filter wrapper instead.
                OracleVertexIteratorImpl iter = new OracleVertexIteratorImpl(this, rs, null, getQueryFetchSize());
                return new OracleVertexFilterIteratorImpl(iter, vfc, flag);
            } else {
                return new OracleVertexIteratorImpl(this, rs, flag, getQueryFetchSize());
            }
        } catch (SQLException e) {
            ms_log.debug("verticesFromResultSet:", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
            throw new OraclePropertyGraphException(e);
        } finally {
            ms_log.debug("verticesFromResultSet: done .................... ");
        }
    }    
    
    /**
     * @deprecated
     * 
     * verticesBySCN method takes optional endSCN value and
     * returns an iterator object which knows how to fetch vertices (respecting vfc) return
     * 
     * @param longEndSCN  - End SCN
     * @param propertyNames - String array for property names
     * @param vfc         - Vertex Filter Callback
     * @param flag        - Optimization flag
     * @return            - Iterator<Vertex>
     */
    @Deprecated
    public Iterator<OracleVertexBase> verticesBySCN(
                                     Long longEndSCN, 
                                     String[] propertyNames,
                                     VertexFilterCallback vfc,
                                     OraclePropertyGraphBase.OptimizationFlag flag)
    {
        ms_log.debug("verticesBySCN: start");
        flushUpdates();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Iterator<OracleVertexBase> iterator = null;
        
        try {
            String szProjectedVars = null;
            
            // A filter callback always gets the full projection. Without one, DO_NOT_CREATE_OBJECT
            // or JUST_VERTEX_ID reduces the query to distinct vids. Because && binds tighter than
            // ||, the JUST_VERTEX_ID test runs even when flag is null, and equals then returns
            // false.
            if (vfc != null) {
                szProjectedVars = getVerticesProjectedVars();
            } else if (flag != null && OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) 
                       || OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID.equals(flag)) {
                //
                // when either of the above flags is set only distinct vids are returned.
                //
                szProjectedVars = "distinct vid";
            } else {
                szProjectedVars = getVerticesProjectedVars();
            }

            StringBuilder sb = new StringBuilder("select /*+ ")
                   .append(getMonitorHint());           

            final boolean isView = isVirtualPropertyGraph();
            String indexName = Util.enquoteNameSQLName(getOracle().getConnection(), stripSchema(getVertexTabIdxName("UQ")));
            // The index hint is added only for non-virtual graphs. The index name has its schema
            // stripped and is enquoted for the connection.
            if (!isView) {
                sb.append(" INDEX(t ").append(indexName).append(") ");
            }
            sb.append(" */ ").append(szProjectedVars)
            .append(" from ").append(getVertexTabName());
            
            if (longEndSCN != null)
                sb.append(" as of scn ").append(longEndSCN);

            // This subquery keeps vertices that have at least one of the given keys. All rows of a
            // matching vertex are returned, not just the rows for those keys. The n property names
            // produce n placeholders, bound at indexes 1..n in array order.
            if (propertyNames != null && propertyNames.length > 0) {
                sb.append(" WHERE VID in (SELECT VID FROM ")
                   .append(getVertexTabName())
                   .append(" where ( K in (");
                for (int i=0; i<propertyNames.length; ++i) {
                    sb.append(" ? ");
                    if (i < propertyNames.length - 1)
                        sb.append(" , ");
                }
                sb.append(" ) ) ) ");
            }
            
            // Ordering by vid keeps all rows of one vertex next to each other in the result set.
            sb.append(" order by vid ");
            
            if (ms_log.isDebugEnabled())
                ms_log.info("verticesBySCN: query ", sb.toString());
            stmt = m_oracle.getConnection().prepareStatement(sb.toString());

            if (propertyNames != null && propertyNames.length > 0) {
                for (int i=0; i<propertyNames.length; ++i) {
                    ((OraclePreparedStatement)stmt).setFormOfUse( i+1, OraclePreparedStatement.FORM_NCHAR );
                    stmt.setString(i+1, propertyNames[i]);
                }
            }
                                    
            rs = stmt.executeQuery();
            iterator = verticesFromResultSet(rs, vfc, flag);
    
        } catch (SQLException e) {
            ms_log.debug("verticesBySCN:", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
            throw new OraclePropertyGraphException(e);
        } finally {
            ms_log.debug("getVertices: done .................... ");
        }

        return iterator;
    }

    /**
     * @deprecated
     *
     * verticesByProperty(key, value, dtClass, acceptWildcard, useLuceneSyntax) method does the following:
     *
     * <ol>
     * <li>If key is in the vertex auto index and useLuceneSyntax is set, then we query
     * that index directly.</li>
     * <li>OTHERWISE, we query the database.</li>
     * </ol>
     *
     * A value in Lucene syntax can only be evaluated by the auto index. If the value
     * is null, then the value is NOT added to the database query. The key is always evaluated.
     *
     * @param key - Search key.
     * @param value - Search key value.
     * @param dtClass - Data type of the value for an auto index key.
     * @param acceptWildcard - Flag to indicate the search is wildcard based.
     * @param useLuceneSyntax - Flag to indicate the value is in Lucene syntax and the
     *                          search should be directed to the auto index.
     *
     * @return An iterator object.
     */
    @Deprecated
    public Iterator<OracleVertexBase> verticesByProperty(String key,
                                                     Object value,
                                                     Class dtClass,
                                                     boolean acceptWildcard,
                                                     boolean useLuceneSyntax) {

        // The key is mandatory. A null value is allowed and means any value for the key.
        if (key == null) {
            throw new OraclePropertyGraphException("Key cannot be set to null");
        }

        /**
         * Any changes to the graph made since the creation of this graph object will
         * first need to be flushed out to the database.
         */
        flushUpdates();

        /**
         * Check if the indices have to be refreshed
         * Useful only when wildcard is set
         */
        if (acceptWildcard && isSkipRefreshIndicesEnabled()) {
            ms_log.debug("verticesByProperty: using wildcards, refresh indices if not done before");
            getOracleIndexManager().refreshIndicesCache();
        }

        // The auto index is used only when the value is in Lucene syntax. A key that is
        // auto-indexed but has a plain value falls through to the database query.
        if ( isVertexAutoIndexEnabled(key) ) {
            ms_log.info("verticesByProperty: get vertices from vertex auto index");
            if (useLuceneSyntax) {
                ms_log.debug("verticesByProperty: get vertices from vertex auto index");
                return getOracleIndexManager()
                           .getVertexAutoIndexer(new Parameter[0])
                           .get(key, value, dtClass, acceptWildcard);
            } else {
                ms_log.info("verticesByProperty: value in Oracle syntax, use Oracle Database");
            }
        }

        //
        // The database cannot evaluate a value in Lucene syntax.
        //
        if (useLuceneSyntax) {
            ms_log.debug("verticesByProperty: query in Lucene syntax without automatic index enabled");
            throw new OraclePropertyGraphException("Cannot execute getVertices operation over database " +
                                                   "with value using Lucene syntax, indices not enabled");
        }

        ms_log.debug("verticesByProperty: get vertices from database");
        ResultSet rs = null;
        PreparedStatement ps = null;
        OracleVertexIteratorImpl iterator = null;
        try {
            StringBuilder sbQuery = new StringBuilder()
                    .append("select ")
                    .append(getVerticesProjectedVars())
                    .append(" from ")
                    .append(getVertexTabName());
            
            sbQuery.append(" where VID in (SELECT VID FROM ")
                   .append(getVertexTabName());
            
            // The subquery picks the vids that have the key, and optionally the value. The outer
            // query then returns every row of those vertices.
            sbQuery.append(" where k = ? ");

            if (value != null) {
                ms_log.debug("verticesByProperty: value is not null, add to query restrictions");
                sbQuery.append(" and ");
                // appendQueryForGet adds the value condition, and setStmtArgumentForGet binds its
                // arguments starting at index 2. Index 1 is always the key, so the two calls must
                // stay in step.
                appendQueryForGet(sbQuery, value, "getVertices", acceptWildcard);    
            }
            
            sbQuery.append(" ) ");
            sbQuery.append(" order by vid ");
            if (ms_log.isDebugEnabled())
                ms_log.debug("verticesByProperty: query ", sbQuery.toString());

            ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());

            ((OraclePreparedStatement)ps).setFormOfUse( 1, OraclePreparedStatement.FORM_NCHAR );
            ps.setString(1, key);
            if (value != null) {
                ms_log.debug("verticesByProperty: value is not null, set value to match");
                setStmtArgumentForGet(ps, value, 2, "getVertices");    
            }
            
            rs = ps.executeQuery();
            iterator = new OracleVertexIteratorImpl(this, rs, getDefaultVertexOptFlag() );
            iterator.setQueryFetchSize(getQueryFetchSize());

        } catch (SQLException e) {
            ms_log.debug("verticesByProperty:", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
            throw new OraclePropertyGraphException(e);
        } catch (IOException e) {
            ms_log.error("verticesByProperty:", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
            throw new OraclePropertyGraphException(e);
        } finally {
            ms_log.debug("verticesByProperty: done .................... ");
        }
        return iterator;
    }
                                         

    /**
     * @deprecated
     */
    @Deprecated
    public void removeEdge(OracleEdgeBase edge) {
        // A null edge is a no-op, a transient graph rejects updates, and an element of another
        // type is logged and ignored.
        if (null == edge) {
            ms_log.debug("removeEdge: edge is null. Do nothing.");
            return;
        }
        
        if (isTransientPropertyGraphInstance()) {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        
        if (!(edge instanceof OracleEdge)) {
            ms_log.error("removeEdge: vertex is not of type OracleEdge");
            return;
        }
        
        if ( ms_log.isDebugEnabled() )
            ms_log.debug("removeEdge: start with edge ", (Object) edge.id());
        
        // The removal is queued for the next flush, and the edge is evicted from the cache.
        maintainQueue( (OracleEdge)edge, OraclePropertyGraphConstants.QueueAction.REMOVE );
        
        // remove edge from cache
        m_edgeCache.remove( (OracleEdge)edge );
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public void removeVertex(OracleVertexBase vertex) {
        // A null vertex is a no-op, a transient graph rejects updates, and an element of another
        // type is logged and ignored.
        if (null == vertex) { 
            ms_log.debug("removeVertex: vertex is null. Do nothing.");
            return;
        }
        
        if (isTransientPropertyGraphInstance()) {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        
        if (!(vertex instanceof OracleVertex)) {
            ms_log.error("removeVertex: vertex is not of type OracleVertex");
            return;
        }
        
        if ( ms_log.isDebugEnabled() )
            ms_log.debug("removeVertex: start with vertex ", (Object) vertex.id());
        
        maintainQueue( (OracleVertex)vertex, OraclePropertyGraphConstants.QueueAction.REMOVE );
        
        // remove vertex from cache
        m_vertexCache.remove( (OracleVertex)vertex );
        
        // Adjacent edges in both directions are only evicted from the edge cache here. They are
        // not queued for removal by this method.
        Iterator<OracleEdgeBase> iter = ((OracleVertex)vertex).edgesNoFlush( Direction.BOTH, null, (String[]) null );
        
        // remove invalid oracle edges from cache
        if (null == iter) {
            ms_log.debug("removeVertex: no adjacent edges found");
            return;
        }
        
        ms_log.debug("removeVertex: remove adjacent edges from cache");
        while( iter.hasNext() ) {
            m_edgeCache.remove( (OracleEdge)iter.next() );
        }
    }

    /* global data structure */
    private boolean m_bShutdownCalled     = false;
    
    /**
     * Commits pending changes, closes the indices and disposes the property graph.
     */
    public void close() {
        ms_log.debug("close: start");
        
        // close is idempotent, and it is also a no-op after dispose, because commit would throw
        // once the graph is disposed.
        if (m_bShutdownCalled) {
            ms_log.debug("close: called before. no op");
            return;
        }
        
        if (m_bDisposed) {
            ms_log.debug("close: dispose called before. no op");
            return;
        }
        
        ms_log.debug("close: start");
        
        // Commit must run before the indices are closed and the graph is disposed, since commit
        // refuses to run on a closed or disposed graph.
        commit();
        
        ms_log.debug("close: close indices");
        getOracleIndexManager().close();
        
        clearCache();
        dispose();
        
        // Set only after every step succeeds. If commit or index closing throws, a later close
        // runs again from the start.
        m_bShutdownCalled = true;
        ms_log.debug("close: done");
    }

    protected boolean m_bDisposed          = false;
    /**
     * Disposes off a property graph instance. This method
     * closes the statements, clears the update queue and the caches,
     * and disposes the Oracle instance if the graph was created from a config.
     * 
     */
    public void dispose() {
        ms_log.debug("dispose: start");
        
        // dispose is idempotent. It is called from close and may also be called directly without
        // committing.
        if (m_bDisposed) {
            ms_log.debug("dispose: called before. no op");
            return;
        }

        ms_log.debug("dispose: close statements");
        closeStatements();
        
        ms_log.debug("dispose: clear queue");
        if (m_vecElements != null)
            m_vecElements.clear();  // this should be empty if close operation
        
        getVertexCache().clearCache();
        getEdgeCache().clearCache();

        // The Oracle instance is disposed only when this graph created it from a config. Otherwise
        // the caller keeps ownership of the connection.
        if (m_bIsFromGraphConfig) {
            ms_log.debug("dispose: closing Oracle from graph config");
            try {
                getOracle().dispose();
            } catch (SQLException ex) {
                throw new OraclePropertyGraphException(ex);
            }
        } else {
            ms_log.debug("dispose: graph not created from config, do not close connection");
        }
        
        // If disposing the Oracle instance throws, this flag stays false, and a later dispose
        // repeats every step.
        m_bDisposed = true;
        ms_log.debug("dispose: done");
    }

    public void rollback() {
        try {
            ms_log.debug("rollback: start ");
            // Only the database connection is rolled back here. The update queue and caches are
            // not cleared by this method.
            m_oracle.getConnection().rollback();
        } catch (SQLException sqle) {
            ms_log.debug("rollback: SQLException ", sqle);
            throw new OraclePropertyGraphException(sqle);
        }    
    }

    @Override
    public void commit() {
        commit(true);
    }

    public void commit(boolean bCommitIndices) {
        // A commit after close or dispose always throws.
        if (m_bDisposed || m_bShutdownCalled) {
            throw new OraclePropertyGraphException("Property Graph is already close");
        }

        try {
            ms_log.debug("commit: start ");
            long lStartTime = 0;
            long duration   = 0;
            
            if (ms_bShowProgress) {
                lStartTime = System.currentTimeMillis();
            }

            /**
             * Refresh the local in memory value map copy with that in db
             */
            ms_log.debug("commit: refresh indices caches");
            // The index value cache is refreshed before the flush. Call count and time are
            // recorded only when progress display is on.
            getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress) {
                duration = System.currentTimeMillis() - lStartTime;
                m_lCountRefreshIndicesCall += 1;
                m_lTimeSpentInRefreshIndices += duration;
            }

            // Queued changes must be flushed before the connection commit, or they would not be
            // part of it.
            flushUpdates();

            m_oracle.getConnection().commit();
            
            // Indices are committed only after the database commit succeeds, and only when
            // requested.
            if (bCommitIndices)
                commitIndices();
        
        } catch (SQLException sqle) {
            // swallow SQLException Case: ORA-16000: database open for read-only access
            if (sqle.getErrorCode() != 16000) {
                ms_log.debug("commit: SQLException ", sqle);
                throw new OraclePropertyGraphException(sqle); 
            } else {
                // An ORA-16000 (database open for read-only access) is logged and swallowed. The
                // remaining steps of the try block, including the connection commit and
                // commitIndices, are then skipped without error.
                ms_log.debug("commit: ignore commit problem in READONLY mode");
            }
            
        }
    }

    public String getDistinctVertexTabName() {
        // The owner and table name are joined with a dot, unquoted. getEdgeTabName instead passes
        // the joined name through Util.qualifiedSQLName.
        return getGraphOwner()+"."+m_szDistinctVertexTabName;
    }

    /**
     * A SQLException from validation is rethrown unchecked despite the throws clause. If
     * validation returns G, the result is G followed by VD$.
     */
    static String getDistinctVertexTabName(Oracle oracleObj, String szGraphName) throws SQLException {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return(szGraphName+"VD$");
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }
    public String getDistinctVertexTabNameNoSchema() {
        return m_szDistinctVertexTabName;
    }

    public String getSkeletonTabName() {
        return getGraphOwner()+"."+m_szSkeletonTabName;
    }

    public String getSkeletonTabNameNoSchema() {
        return m_szSkeletonTabName;
    }

    static String getSkeletonTabName(Oracle oracleObj, String szGraphName) throws SQLException {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return(szGraphName+"GT$");
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }

    /** Utility method to retrieve edge tab for a graph name in oracle
     *  which can be used in where ever graphName is not available but
     *  edge tab name is available.
     */  
    static String getEdgeTabName(Oracle oracleObj, String szGraphName) throws SQLException {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return(szGraphName+"GE$");
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }

    @Override
    public String getEdgeTabName() {
        
        try {
            return Util.qualifiedSQLName( getOracle().getConnection(), getGraphOwner()+"."+m_szEdgeTabName );
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }
    
    public String getEdgeTabNameNoSchema() {
        return m_szEdgeTabName;
    }

    public String getSkeletonTabIdxName( String szCode ) {
        // Codes are matched case-insensitively. Any code other than those listed throws
        // IllegalArgumentException.
        if ( "SDE".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXSGIndexName;
        } else if ( "DSE".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXDGIndexName;
        } else if ( "UQ".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXQGIndexName;
        } else {
            throw new IllegalArgumentException( "getEdgeTabIdxName: code not in (SDE,DSE,UQ)" );
        }
    }

    public String getEdgeTabIdxName( String szCode ) {
        if ( "SDE".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXSEIndexName;
        } else if ( "DSE".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXDEIndexName;
        } else if ( "UQ".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXQEIndexName;
        } else if ( "SP".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXEPIndexName;
        } else {
            throw new IllegalArgumentException( "getEdgeTabIdxName: code not in (SDE,DSE,UQ)" );
        }
    }

    public String getVertexTabIdxName( String szCode ) {
        if ( "UQ".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXQVIndexName;
        } else if ( "SP".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXVPIndexName;
        } else {
            throw new IllegalArgumentException( "getVertexTabIdxName: code not in (UQ)" );
        }
    }

    public String getDistinctVertexTabIdxName(String szCode) {
        if ( "UQ".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXQDIndexName;
        } else {
            throw new IllegalArgumentException( "getVertexTabIdxName: code not in (UQ)" );
        }
    }

    static String getTextIndexTabName( Oracle oracleObj, String szGraphName ) {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return szGraphName+"IT$";
        } catch( SQLException ex ) {
            throw new OraclePropertyGraphException( ex );
        }
    }
    public String getTextIndexTabName() {
        return getGraphOwner()+"."+m_szIdxMetaTabName;
    }

    /** Utility method to retrieve snapshot tab name for a graph name in oracle
     *
     */
    static String getSnapshotTabName(Oracle oracleObj, String szGraphName) throws SQLException {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return(szGraphName+"SS$");
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }

    public String getSnapshotTabName() {
        return getGraphOwner()+"."+m_szSnapshotTabName;
    }

    /** Utility method to retrieve vertex tab for a graph name in oracle
     *  which can be used in where ever graphName is not available but
     *  vertex tab name is available.
     */  
    static String getVertexTabName(Oracle oracleObj, String szGraphName) throws SQLException {
        try {
            szGraphName = Util.getValidatedGraphName(oracleObj.getConnection(), szGraphName);
            return(szGraphName+"VT$");
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Utility method to retrieve the distinct vertex tab name for a graph name
     * using a plain connection.
     */
    static String getVertexDistinctTabName( Connection connection, String szGraphName ) throws SQLException {
        // This is the same naming rule as the Oracle-based overload, but it takes a plain
        // connection.
        try {
            szGraphName = Util.getValidatedGraphName(connection, szGraphName);
            return szGraphName+"VD$";
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }
}
