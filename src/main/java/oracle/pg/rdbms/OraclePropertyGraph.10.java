package oracle.pg.rdbms;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.text.OracleIndexManager;

public class OraclePropertyGraph extends SQLAnalyticsGraph implements
OraclePropertyGraphAnalytics, OracleChangeTracker,
RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = false;

  private Oracle m_oracle;

  private String m_szVertexTabName;
  private String m_szEdgeTabName;

  private String m_szIdxMetaTabName;

  private String m_szSnapshotTabName;
  private String m_szDistinctVertexTabName;
  private String m_szSkeletonTabName;

  /** CallableStatement for vertex insertions */
  private OracleCallableStatement m_csAddVertex = null;
  /** CallableStatement for edge insertions */
  private OracleCallableStatement m_csAddEdge = null;

  /** Statement for vertex deletions. */
  private PreparedStatement m_csDeleteVertex = null;
  /** Statement for edge deletions. */
  private PreparedStatement m_psDeleteEdge = null;

  /**
   * Statement to get the current System Change Number
   */
  private PreparedStatement m_psGetSCN = null;

  private PreparedStatement m_psGetPtnNum = null;

  private long m_lBatchVertexInserts = 0; // total insert statements in a batch
  private long m_lBatchEdgeInserts = 0;
  private long m_lBatchVertexDeletes = 0;
  private long m_lBatchEdgeDeletes = 0;

  static AtomicInteger ms_aiInstances = new AtomicInteger(0);

  /**
   * Returns unqualified names; the distinct vertex table is listed only when the database supports
   * that feature.
   */
  public List<String> getTableNames() {
    List<String> tables = new ArrayList<>();
    tables.add(m_szVertexTabName);
    tables.add(m_szEdgeTabName);
    tables.add(m_szSkeletonTabName);
    tables.add(m_szIdxMetaTabName);
    tables.add(m_szSnapshotTabName);

    if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
      tables.add(m_szDistinctVertexTabName);
    }
    return tables;
  }

  public String getVertexTabName() {
    try {
      // Qualifies the name with the graph owner; any SQLException is rethrown unchecked.
      return Util.qualifiedSQLName(getOracle().getConnection(), getGraphOwner() + "."+ m_szVertexTabName);
    } catch (SQLException e) {
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }

  public String getVertexTabNameNoSchema() {
    return m_szVertexTabName;
  }

  @Override
  public synchronized void flushUpdates() {
    try {
      // An empty m_vecElements makes the whole flush a no-op, including the insert and delete
      // batches.
      if (m_vecElements.size() == 0) {
        ms_log.debug("flushUpdates: no op");
        return;
      }
      // Order matters: pending elements go out through super first, then vertex and edge inserts,
      // then edge deletes before vertex deletes. Each batch counter is reset only after its own
      // batch runs.
      super.flushUpdates();
      m_csAddVertex.executeBatch();
      m_lBatchVertexInserts = 0;
      m_csAddEdge.executeBatch();
      m_lBatchEdgeInserts = 0;

      // the edge deletes are done before the vertex deletes
      ((OraclePreparedStatement) m_psDeleteEdge).executeBatch();
      m_lBatchEdgeDeletes = 0;

      ((OraclePreparedStatement) m_csDeleteVertex).executeBatch();
      m_lBatchVertexDeletes = 0;
    } catch(SQLException sqle) {
      // On a read-only database the flush failure is logged and swallowed, so the caller sees no
      // exception; the batch counters are not reset in that case.
      if(sqle.getErrorCode() == 16000) // 16000,ORA-16000: database or pluggable database open for read-only access
      {
        ms_log.debug("flushUpdates: ignore flush problem in READONLY mode");
      } else {
        ms_log.debug("flushUpdates: SQLException ", sqle);
        throw new oracle.pg.common.OraclePropertyGraphException(sqle);
      }
    }
    ms_log.debug("flushUpdates: done");
  }

  /**
   * Clear the graph data and indices.
   * The external indices are dropped and the graph tables are truncated.
   *
   * @throws SQLException
   */
  public void clearRepository() throws SQLException {
    ms_log.debug("clearRepository: start");
    try {
      // External indices are dropped before the tables are emptied. Edges are truncated before
      // vertices, and each cache is cleared right after its own table. TRUNCATE is DDL and commits
      // implicitly in Oracle, so this cannot be rolled back.
      getOracleIndexManager().dropAllIndices(); // external indices
      ms_log.debug("clearRepository: external indices removed");
      truncateTable(getEdgeTabName());
      ms_log.debug("clearRepository: edge table truncated ");
      m_edgeCache.clearCache();
      truncateTable(getVertexTabName());
      ms_log.debug("clearRepository: vertex table truncated ");
      m_vertexCache.clearCache();

      if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
        truncateTable(getDistinctVertexTabName());
        ms_log.debug("clearRepository: distinct vertex table truncated ");
      }
      truncateTable(getSkeletonTabName());
      ms_log.debug("clearRepository: graph table truncated ");
      m_vecElements.clear();
    } finally {
      ms_log.debug("clearRepository: done");
    }
  }

  private void truncateTable(String tableName) throws SQLException {
    PreparedStatement ps = null;
    try {
      // The table name is concatenated because identifiers cannot be bound; it is expected to be
      // the qualified name from the getters.
      String szStmt = "TRUNCATE TABLE " + tableName;
      ps = getOracle().getConnection().prepareStatement(szStmt);
      ps.execute();
    } finally {
      if (ps != null) {
        ps.close();
        ps = null;
      }
    }
  }

  protected int queryFetchSize = 1000;
  private OracleIndexManager m_indexManager;

  /**
   *  Sets the fetch size used for queries.
   * @param size
   */
  public void setQueryFetchSize(int size) {
    if (ms_log.isDebugEnabled()) ms_log.debug("setQueryFetchSize: to new value ", Integer.toString(size));
    this.queryFetchSize = size;
  }
  public int getQueryFetchSize() {
    return this.queryFetchSize;
  }

  /**
   * create default spatial indexes for edge table, using the default dictionary records for
   * the table, with local parallel indexes and using v2
   * @param dop - the degree of parallelism
   * @see #createDefaultSpatialIndexOnEdges(int dop, boolean bLocal, boolean bUseV2)
   */
  public void createDefaultSpatialIndexOnEdges(int dop) throws SQLException
  {
    createDefaultSpatialIndexOnEdges(dop, true, true);
  }

  /**
   * create default spatial indexes for edge table, using the default dictionary records for
   * the table
   * @param dop - the degree of parallelism
   * @param bLocal - whether or not the index should be local
   * @param bUseV2 - whether or not to use mdsys.spatial_index_v2
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnEdges(int dop, boolean bLocal, boolean bUseV2) throws SQLException
  {
    PreparedStatement ps = null;
    // Maps dop to a clause: 0 gives " parallel " so the database chooses, 4 gives " parallel 4 ",
    // and any negative value keeps the serial " parallel 1 ".
    String szDop = " parallel 1 ";

    if (dop == 0)
    {
      szDop = " parallel "; // allow DB to decide dop
    } else if (dop > 0)
    {
      szDop =" parallel " + dop + " ";  // provide the dop
    } // if dop is negative, use serial creation of index so just use "parallel 1 " as default value
    ms_log.debug("createDefaultSpatialIndexOnEdges: dop ", szDop);
    try
    {
      // If V and T are the supported DEFAULT lat/lon for vertices and edges.
      // step 1: insert a record in user_sdo_geom_metadata for such
      ms_log.debug("createDefaultSpatialIndexOnEdges: starts");
      // The spatial index reads its dimension bounds from this metadata row, so the row must exist
      // before the CREATE INDEX in step 2. The metadata view belongs to the current user, so the
      // table name is passed without a schema.
      ps = m_oracle.getConnection().prepareStatement("insert into user_sdo_geom_metadata values(" +
        "?, " +
        " 'mdsys.opg_apis.get_geometry_from_v_t_cols(v,t)', " +
        " sdo_dim_array( " +
        "   sdo_dim_element('Longitude', -180, 180, 0.005), " +
        "   sdo_dim_element('Latitude',   -90,  90, 0.005)), 8307)");
      String szTabName = getEdgeTabName();
      szTabName = stripSchema(szTabName);
      ps.setString(1, szTabName);
      try
      {
        ps.executeUpdate();
      } catch (SQLException sqle)
      {
        // A duplicate metadata row is ignored, so calling this again for the same table is not an
        // error.
        if (sqle.getErrorCode() == 13223)
        {
          // ORA-13223: duplicate entry in user_sdo_geom_metadata, the record already exists
          ms_log.debug("createDefaultSpatialIndexOnEdges: hit ORA_DUP_ENTRY, can be ignored ", sqle);
        } else
          throw sqle;
      }
      ms_log.debug("createDefaultSpatialIndexOnEdges: done adding into user_sdo_geom_metadata, szTabName ", szTabName);

      // step 2: create the SP index
      ms_log.debug("createDefaultSpatialIndexOnEdges: start building the spatial index ", getEdgeTabIdxName("SP"));
      ps = null;
      int iErrorCode = 955;
      // ORA-00955 (name already in use) is ignored below, so an existing SP index is left as it is
      // and not rebuilt with the new dop, local or v2 settings.
      String szStmt = "create index " + getEdgeTabIdxName("SP") + "  on " +
        getEdgeTabName() + " (mdsys.opg_apis.get_geometry_from_v_t_cols(v, t))" +
        "  indextype is " + (bUseV2 ? " mdsys.spatial_index_v2 " : "  mdsys.spatial_index ") +
        szDop +
        (bLocal ? " local " : " ");

      try
      {
        if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        ps = getOracle().getConnection().prepareStatement(szStmt);
        ps.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      } catch (SQLException sqle)
      {
        if (sqle.getErrorCode() == iErrorCode)
        {
          ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + szStmt + " ]");
        } else
        {
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
      } finally
      {
        if (ps != null)
        {
          ps.close();
          ps = null;
        }
      }
      ms_log.debug("createDefaultSpatialIndexOnEdges: done");
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }


  /**
   * create default spatial indexes for vertex table, using the default dictionary records for
   * the table, with local parallel indexes and using v2
   * @param dop - the degree of parallelism
   * @see #createDefaultSpatialIndexOnVertices(int dop, boolean bLocal, boolean bUseV2)
   */
  public void createDefaultSpatialIndexOnVertices(int dop) throws SQLException
  {
    createDefaultSpatialIndexOnVertices(dop, true, true);
  }


  /**
   * create default spatial indexes for vertex table, using the default dictionary records for
   * the table
   * @param dop - the degree of parallelism
   * @param bLocal - whether or not the index should be local
   * @param bUseV2 - whether or not to use mdsys.spatial_index_v2
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnVertices(int dop, boolean bLocal, boolean bUseV2) throws SQLException
  {
    PreparedStatement ps = null;
    // Maps dop to a clause: 0 gives " parallel " so the database chooses, 4 gives " parallel 4 ",
    // and any negative value keeps the serial " parallel 1 ".
    String szDop = " parallel 1 ";

    if (dop == 0)
    {
      szDop = " parallel "; // allow DB to decide dop
    } else if (dop > 0)
    {
      szDop =" parallel " + dop + " ";  // provide the dop
    } // if dop is negative, use serial creation of index so just use "parallel 1 " as default value
    ms_log.debug("createDefaultSpatialIndexOnVertices: dop ", szDop);
    try
    {
      // If V and T are the supported DEFAULT lat/lon for vertices and edges.
      // step 1: insert a record in user_sdo_geom_metadata for such
      ms_log.debug("createDefaultSpatialIndexOnVertices: starts");
      // The spatial index reads its dimension bounds from this metadata row, so the row must exist
      // before the CREATE INDEX in step 2.
      ps = m_oracle.getConnection().prepareStatement("insert into user_sdo_geom_metadata values(" +
        "?, " +
        " 'mdsys.opg_apis.get_geometry_from_v_t_cols(v,t)', " +
        " sdo_dim_array( " +
        "   sdo_dim_element('Longitude', -180, 180, 0.005), " +
        "   sdo_dim_element('Latitude',   -90,  90, 0.005)), 8307)");
      String szTabName = getVertexTabName();
      szTabName = stripSchema(szTabName);
      ps.setString(1, szTabName);
      try
      {
        ps.executeUpdate();
      } catch (SQLException sqle)
      {
        // A duplicate metadata row is ignored, so calling this again for the same table is not an
        // error.
        if (sqle.getErrorCode() == 13223)
        {
          // ORA-13223: duplicate entry in user_sdo_geom_metadata, the record already exists
          ms_log.debug("createDefaultSpatialIndexOnVertices: hit ORA_DUP_ENTRY, can be ignored ", sqle);
        } else
          throw sqle;
      }
      ms_log.debug("createDefaultSpatialIndexOnVertices: done adding into user_sdo_geom_metadata, szTabName ", szTabName);

      // step 2: create the SP index
      ms_log.debug("createDefaultSpatialIndexOnVertices: start building the spatial index ", getVertexTabIdxName("SP"));
      PreparedStatement pst = null;
      int iErrorCode = 955;
      // ORA-00955 (name already in use) is ignored below, so an existing SP index is left as it is
      // and not rebuilt with the new dop, local or v2 settings.
      String szStmt = "create index " + getVertexTabIdxName("SP") + "  on " +
        getVertexTabName() + " (mdsys.opg_apis.get_geometry_from_v_t_cols(v, t))" +
        "  indextype is " + (bUseV2 ? " mdsys.spatial_index_v2 " : "  mdsys.spatial_index ") +
        szDop +
        (bLocal ? " local " : " ");

      try
      {
        if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      } catch (SQLException sqle)
      {
        if (sqle.getErrorCode() == iErrorCode)
        {
          ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + szStmt + " ]");
        } else
        {
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
      } finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("createDefaultSpatialIndexOnVertices: done");
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }

  }


  /**
   * Removes the metadata row first, then the SP index. ORA-01418 (index does not exist) is
   * ignored, so dropping twice, or when no index was created, does not fail.
   */
  public void dropDefaultSpatialIndexOnVertices() throws SQLException {
    PreparedStatement ps = null;
    ms_log.debug("dropDefaultSpatialIndexOnVertices: starts ");
    try
    {
      PreparedStatement pst = null;
      ps = m_oracle.getConnection().prepareStatement("delete from user_sdo_geom_metadata where table_name = ?");

      String szTabName = getVertexTabName();
      szTabName = stripSchema(szTabName);
      ps.setString(1, szTabName.toUpperCase()); // table_name and table_owner correspond to user_xxx view columns and are thus uppercase
      ps.executeUpdate();
      ms_log.debug("dropDefaultSpatialIndexOnVertices: done removing user_sdo_geom_metadata, szTabName ", szTabName);
      ms_log.debug("dropDefaultSpatialIndexOnVertices: start dropping the spatial index ", getVertexTabIdxName("SP"));
      int iErrorCode = 1418;
      String szStmt = "drop index " + getVertexTabIdxName("SP");

      try {
        if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      } catch (SQLException sqle)
      {
        if (sqle.getErrorCode() == iErrorCode)
        {
          ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + szStmt + " ]");
        } else
        {
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
      } finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("dropDefaultSpatialIndexOnVertices: done");
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
   * Removes the metadata row first, then the SP index. ORA-01418 (index does not exist) is
   * ignored, so dropping twice, or when no index was created, does not fail.
   */
  public void dropDefaultSpatialIndexOnEdges() throws SQLException
  {
    PreparedStatement ps = null;


    ms_log.debug("dropDefaultSpatialIndexOnEdges: starts ");
    try
    {
      PreparedStatement pst = null;
      ps = m_oracle.getConnection().prepareStatement("delete from user_sdo_geom_metadata where table_name = ?");

      String szTabName = getEdgeTabName();
      szTabName = stripSchema(szTabName);
      ps.setString(1, szTabName.toUpperCase()); // table_name and table_owner correspond to user_xxx view columns and are thus uppercase
      ps.executeUpdate();
      ms_log.debug("dropDefaultSpatialIndexOnEdges: done removing user_sdo_geom_metadata, szTabName ", szTabName);

      // drop spatial index
      ms_log.debug("dropDefaultSpatialIndexOnEdges: start dropping the spatial index ", getEdgeTabIdxName("SP"));
      int iErrorCode = 1418;
      String szStmt = "drop index " + getEdgeTabIdxName("SP");

      try {
        if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      } catch (SQLException sqle) {
        if (sqle.getErrorCode() == iErrorCode)
        {
          ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + szStmt + " ]");
        } else
        {
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
      } finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("dropDefaultSpatialIndexOnEdges: done");
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
   * @return index manager for RDBMS property graph
   */
  @Override
  public OracleIndexManager getOracleIndexManager()
  {
    // Created on first use and reused by every later call.
    if (m_indexManager == null) {
      ms_log.debug("getOracleIndexManager: initialize Index manager");
      m_indexManager = new RDBMSIndexManager(this);
    }
    return m_indexManager;
  }

  public void refreshIndices(long lStartSCN, long lEndSCN)
  {
    ms_log.debug("refreshIndices: refresh indices cache before starting");
    // The indices cache is reloaded before the SCN range refresh. The cast holds because
    // getOracleIndexManager only ever creates an RDBMSIndexManager.
    getOracleIndexManager().refreshIndicesCache();
    ms_log.debug("refreshIndices: executed");
    ((RDBMSIndexManager) getOracleIndexManager()).refreshIndices(lStartSCN, lEndSCN);
  }

  private int m_iSessionQueryDOP = 1;

  static {
    // Read once when the class loads; later changes to the log level do not update this flag.
    ms_bDebug = ms_log.isDebugEnabled();
  }

  /**
  * Set the session DOP for query and graph analytical operations
  * @param dop the degree of parallelism. Default is 1.
  */
 public void setSessionQueryDOP(int dop) throws SQLException
 {
   if (ms_log.isDebugEnabled()) ms_log.debug("setSessionQueryDOP: dop = " + dop);
   // The field is updated only after the database call succeeds, so getSessionQueryDOP reports the
   // last DOP actually applied.
   getOracle().setSessionQueryDOP(dop);
   m_iSessionQueryDOP = dop;
 }

 /**
  * return the session DOP last set, 1 if none has been set
  */
 @Override
 public int getSessionQueryDOP ()
 {
   return m_iSessionQueryDOP;
 }


 public String getSessionID() throws SQLException {
   return m_oracle.getSessionID();
 }

  //------------------------------------------------------------------------
  // Database APIs

  public int getEdgePartitionsNumber() throws SQLException
  {
    // A count of 0 or less means the table is not partitioned, so callers always get at least 1.
    int i = getEdgePartitionsNumberInternal();
    if (i <= 0)
    {
      return 1;    // this is a non-partitioned table, assume 1
    } else
    {
      return i;
    }
  }

  private int getEdgePartitionsNumberInternal() throws SQLException
  {
    return getPartitionsNumber(getEdgeTabName().toUpperCase());
  }

  public int getVertexPartitionsNumber() throws SQLException
  {
    // A count of 0 or less means the table is not partitioned, so callers always get at least 1.
    int i = getVertexPartitionsNumberInternal();
    if (i <= 0)
    {
      return 1;    // this is a non-partitioned table, assume 1
    } else
    {
      return i;
    }
  }

  private int getVertexPartitionsNumberInternal() throws SQLException
  {
    return getPartitionsNumber(getVertexTabName().toUpperCase());
  }

  protected String stripSchema(String tabName) throws SQLException {
    return SQLUtils.stripSchema(getOracle().getConnection(), tabName);
  }

  /**
   * Synchronized because every caller shares the one lazily prepared m_psGetPtnNum. A
   * non-partitioned table has no rows in all_tab_partitions and returns 0, which the public
   * getters turn into 1.
   */
  protected synchronized int getPartitionsNumber(String szTabName) throws SQLException {
    int iPtnNum = -1;

    ms_log.debug("getPartitionsNumber: start");
    if (m_psGetPtnNum == null) {
      ms_log.debug("getPartitionsNumber: prepareStatement ");
      m_psGetPtnNum = m_oracle.getConnection().prepareStatement("select count(1) " +
          "from all_tab_partitions where table_owner=? " +
          " and table_name=?");
    }
    ResultSet rs = null;
    try
    {
      ms_log.debug("getPartitionsNumber: table_owner ", getGraphOwner());  // NOTE: this is the graph schema, not the schema at connection level
      String szOwner = getGraphOwner().toUpperCase();
      // The quotes around the graph owner are removed to match the unquoted table_owner column,
      // e.g. "\"SCOTT\"" becomes "SCOTT".
      m_psGetPtnNum.setString(1, szOwner.substring(1, szOwner.length() - 1)); //Note: graph owner returns owner between double-quotes
      m_psGetPtnNum.setString(2, stripSchema(szTabName)); // table_name corresponds to a user_xxx view column and is thus uppercase
      rs = m_psGetPtnNum.executeQuery();
      // count(1) always returns exactly one row, so the result of next() is not checked.
      rs.next();
      iPtnNum = rs.getInt(1);
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }

    return iPtnNum;
  }

  /**
   * get the current System Change Number (SCN)
   */
  public synchronized Long getCurrentSCNUnsafe() throws SQLException
  {
    Long lSCN;

    ms_log.debug("getCurrentSCN: start");
    if (m_psGetSCN == null)
    {
      // The OPG_APIS check runs only when the statement is first prepared; later calls reuse it
      // without checking again.
      if (!m_oracle.isOpgAPIsLoaded()) throw new SQLException("OPG_APIS not loaded in the database. " +
        "Please check the installation guide to load the necessary PL/SQL packages. As SYSDBA, run @catopg.sql");
      ms_log.debug("getCurrentSCN: prepareStatement for get scn through opg_apis");
      m_psGetSCN = m_oracle.getConnection().prepareStatement("select opg_apis.get_scn from dual");
    }
    ResultSet rs = null;
    try
    {
      rs = m_psGetSCN.executeQuery();
      rs.next();
      lSCN = rs.getLong(1);
    } finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }

    return lSCN;
  }

  /**
   * same as above getCurrentSCNUnsafe(), but check for flash_back support
   */
  @Override
  public synchronized Long getCurrentSCN() throws SQLException
  {
    Long lSCN = 0l;

    ms_log.debug("getCurrentSCN: start");
    if (m_psGetSCN == null)
    {
      if (!m_oracle.isOpgAPIsLoaded()) throw new SQLException("OPG_APIS not loaded in the database. " +
        "Please check the installation guide to load the necessary PL/SQL packages. As SYSDBA, run @catopg.sql");
      ms_log.debug("getCurrentSCN: prepareStatement for get scn through opg_apis");
      m_psGetSCN = m_oracle.getConnection().prepareStatement("select opg_apis.get_scn from dual");
    }
    ResultSet rs = null;

    int iRetries = 0;
    boolean bHasTabDefChangedHappened = false;
    SQLException sqleSaved = null;
    // Each pass reads a fresh SCN and then probes VT$ and GE$ AS OF that SCN; the SCN is returned
    // only if both probes succeed. A recent definition change on either table gives ORA-01466,
    // which triggers a 500 ms wait and a new attempt. With the counter checked before the
    // increment there are up to 33 attempts, about 16.5 s of waiting in total.
    while (iRetries <= 32)
    {
      iRetries++;
      try
      {
        rs = m_psGetSCN.executeQuery();
        rs.next();
        lSCN = rs.getLong(1);
        rs.close();
        rs = null;

        if (ms_log.isDebugEnabled()) ms_log.debug("getCurrentSCN: try out scn = ", lSCN);
        CallableStatement cs = null;
        try
        {
          // Table names cannot be bind variables, so the owner and graph name are checked with
          // dbms_assert before they are concatenated into the dynamic SELECTs. A null or blank
          // owner falls back to the session user. The rownum<=1 limit keeps each probe to at most
          // one row.
          cs = m_oracle.getConnection().prepareCall("declare " +
            "vcCheckedOwner varchar2(140); " +
            "vcCheckedGN varchar2(140); " +
            "scn number;" +
            "begin " +
            "  vcCheckedOwner := ?; " + // Owner Name
            "  if (vcCheckedOwner is null or trim(vcCheckedOwner) is null) then " +
            "    vcCheckedOwner := sys.dbms_assert.simple_sql_name(sys_context('userenv', 'session_user')); " +
            "  else  " +
            "    vcCheckedOwner := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(vcCheckedOwner))); " +
            "  end if; " +
            "  vcCheckedGN := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(?))); " +  // Graph Name
            "  scn := ?; " +
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'VT$ as of scn '|| scn ||' where rownum<=1'; " +
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'GE$ as of scn '|| scn ||' where rownum<=1'; " +
            "end; ");

          String szOwner = getGraphOwner().toUpperCase();
          // getGraphOwner returns the owner in double quotes, so the first and last characters are
          // cut off, e.g. "\"SCOTT\"" becomes "SCOTT".
          cs.setString(1, szOwner.substring(1, szOwner.length() - 1));  //Note: graph owner returns owner between double-quotes
          cs.setString(2, getGraphName());
          cs.setLong(3, lSCN);
          cs.execute();

          // now if we get here w/o throwing the exception
          // we pass the check, and can use the lSCN
          ms_log.debug("getCurrentSCN: flash back tested ok against VT$ and GE$");
          return lSCN;
        } catch (SQLException sqle)
        {
          ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$.");
          if (sqle.getErrorCode() == 1466) // ORA-01466: table definition has changed
          {
            if (!bHasTabDefChangedHappened)
            {
              bHasTabDefChangedHappened = true;
              sqleSaved = sqle;  // keep the first occurrence
            }
            ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$. Sleep and retry");
            try
            {
              Thread.currentThread();
              Thread.sleep(500);
              continue;
            } catch (InterruptedException ie)
            {
              ms_log.debug("getCurrentSCN: hit InterruptedException. continue");
              continue;
            }
          } else
            throw sqle;
        } finally
        {
          OracleElementIteratorImpl.quietlyCloseStmt(cs);
        }
      } finally
      {
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
      }
    }

    // retries exhausted: throw the saved exception
    if (bHasTabDefChangedHappened) throw sqleSaved;

    return lSCN;
  }

}
