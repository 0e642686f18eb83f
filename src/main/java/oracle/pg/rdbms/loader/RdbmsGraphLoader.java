/*
 * Loads property-graph vertices or edges from input streams into an Oracle database through a
 * staging ("work") table on a private cloned JDBC connection. call() runs the stages in a fixed
 * order: the subclass prepares the work table, the subclass fills it from the streams, then shared
 * code copies it into the graph's vertex or edge table and finally refreshes any enabled auto text
 * index. The copy step can disable indexes and constraints, decode escaped values, remove
 * duplicates and merge per-key counts into a distinct table. Most stages first check
 * isTaskFailed() and stop with a RuntimeException. closeResources() then drops work tables,
 * deletes temp files and commits or rolls back the connection.
 */
package oracle.pg.rdbms.loader;

import java.io.File;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleTypes;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.OracleDataLoader;
import oracle.pg.common.loader.PropertyGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.Parameter;

import org.apache.commons.io.FilenameUtils;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Subclasses supply the work-table stages and the name markers; T decides the path, since
 * loadFromWorkingTableIntoPGTables and updateExistingTextIndex take the vertex branch only when T
 * is assignable to OracleVertexBase and the edge branch otherwise.
 */
public abstract class RdbmsGraphLoader<T extends OracleElementBase> extends OracleDataLoader<T> 
              implements RdbmsDataLoaderConstants
{

  static SimpleLog ms_log = SimpleLog.getLog(RdbmsGraphLoader.class);

  /**
   * These flags are read once, when the class loads, so a later change to the log level or to
   * Parameters does not change which debug, error or progress messages are written.
   */
  static boolean ms_bDebug     = ms_log.isDebugEnabled();
  static boolean ms_bError     = ms_log.isErrorEnabled();
  static boolean ms_bShowProgress     = Parameters.getInstance().showProgress();

  /**
   * The plain tablespace and the tablespace set; createTmpGraphTable binds the set when the graph
   * is sharded and the plain one otherwise.
   */
  protected String              m_szTbs      = null;
  protected String              m_szTbsSet   = null;
  /**
   * The statement currently executing and its SQL text, kept through setActiveStatement and
   * resetActiveStatement around each database call.
   */
  protected Statement           m_currentStmt = null;
  protected String              m_szCurrentStmt = null;

  /**
   * Degree of parallelism from the config, used in the SQL hints and as the number of temp files
   * removed by closeResources, so fileNames must hold at least dop entries.
   */
  protected int                 dop = 1;
  protected String              options;
  protected boolean             bRebuildIndex;
  protected String[]            fileNames;
  private String szWorkDir;

  /**
   * Both are resolved lazily from the database on first use and then cached for the rest of the
   * load.
   */
  private String workTabName;
  private String unescapedWorkTabName;
  /**
   * A clone of the graph's connection, owned by this loader and closed in closeResources; all
   * work-table SQL runs on this session.
   */
  protected Connection connection = null;
  /**
   * The database feature probes are stored as 0/1 ints because they are bound straight into PL/SQL
   * NUMBER variables such as populate_vl.
   */
  protected int populateVL;
  protected boolean distTabsSupported;
  protected int maxStrSize32k;
  protected int isEE;

  /**
   * Copies settings from the config and the graph, clones the connection, then probes the database
   * for the features that later SQL depends on. If any of this SQL fails, the clone is closed
   * before the error is rethrown, so no session is left open; a failure while closing is attached
   * to the original error as suppressed.
   */
  public RdbmsGraphLoader(String[] fileNames, InputStream[] isa,
                          Class<T> elementType,
                          OraclePropertyGraph opg,
                          RdbmsDataLoaderConfig config)
                          throws Exception
  {
    super(isa, elementType, opg, config);
    this.fileNames = fileNames;
    dop = config.getDOP();
    options = config.getOptions();
    bRebuildIndex = config.rebuildIndex();
    m_szTbs    = opg.getTablespace();
    m_szTbsSet = opg.getTablespaceSet();
    szWorkDir = Parameters.getInstance().getTmpWorkDir();
    connection = opg.getOracle().cloneConnection();
    try {
    // Issues an alter-session event statement through execute immediate on the cloned session
    // before any load SQL runs, so it covers every later statement on that session.
    try (PreparedStatement stmt = connection.prepareStatement("begin  execute immediate 'alter session set events ''10046 trace name context forever, level 12'''; end; ")) {
      stmt.executeUpdate();
    }
    int dbMajorVersion = SQLUtils.getDatabaseMajorVersion(connection);
    String opgVersion = SQLUtils.getOpgVersion(connection);
    // Vertex-label support and distinct-table support both depend on the database major version
    // and on the installed graph-package version; the results decide whether VL columns appear in
    // the generated SQL and whether distinct tables are maintained.
    populateVL = SQLUtils.DbFeature.VERTEX_LABELS.isSupported(dbMajorVersion, opgVersion) ? 1:0;
    distTabsSupported = SQLUtils.DbFeature.DISTINCT_PG_TABLES.isSupported(dbMajorVersion, opgVersion);
    maxStrSize32k = SQLUtils.isMaxStringSizeExtended(connection) ? 1:0;
    isEE = SQLUtils.isEnterpriseEditionDB(connection) ? 1:0;
    } catch (SQLException e) {
      try {
        connection.close();
      } catch (SQLException closeEx) {
        e.addSuppressed(closeEx);
      }
      // The original SQLException is rethrown after cleanup, so the caller sees the failure that
      // occurred and not the close error.
      throw e;
    }
  }

  @Override
  public Long call() throws Exception {
    try {
      // One PropertyGraphLoader is built per input stream, with its index, before any table work
      // starts.
      loaders = new PropertyGraphLoader[m_isa.length];
      for (int i = 0; i < m_isa.length; i++)
      {
        loaders[i] = getPropertyGraphLoader(m_isa[i], i);
      }
  
      long lStartTime = System.currentTimeMillis();
      long lCreateTabStartTime = System.currentTimeMillis();
      ms_log.debug("call: prepare working table");
      if(isTaskFailed()){
        throw new RuntimeException();
      }
      // The work-table preparation is committed or rolled back through the graph's own Oracle
      // connection, not through this loader's cloned connection.
      prepareWorkingTable();
      if(isTaskFailed()){
        ((OraclePropertyGraph)opg).getOracle().rollbackTransaction();
        throw new RuntimeException();
      }
      ((OraclePropertyGraph)opg).getOracle().commitTransaction();
      ms_log.debug("call: load data into working table");
      if(isTaskFailed()){
        throw new RuntimeException();
      }
      // The item count returned here is the method's result; later stages do not change it.
      long processedItems = loadIntoWorkingTable();
      ms_log.debug("call: done loading data into working table");
      long lCreateTabEndTime = System.currentTimeMillis();
      if(isTaskFailed()){
        throw new RuntimeException();
      }

      long lLoadTabStartTime = System.currentTimeMillis();
      ms_log.debug("call: load data from working table into PG Tables");
      loadFromWorkingTableIntoPGTables();
      ms_log.debug("call: done data from working table into PG Tables");
      long lLoadTabEndTime = System.currentTimeMillis();
      if(isTaskFailed()){
        throw new RuntimeException();
      }

      long lUpdateIndexStartTime = System.currentTimeMillis();
      ms_log.debug("call: update text indexes");
      // Runs only after the graph tables are filled, so the index covers the rows just loaded.
      updateExistingTextIndex();
      ms_log.debug("call: done updating text indexes");
      long lUpdateIndexEndTime = System.currentTimeMillis();
      long lEndTime = System.currentTimeMillis();
      ms_log.info("call: loadVertex duration: total " + ((lEndTime - lStartTime) / 1000) + ", load vertex work table " +
        ((lCreateTabEndTime - lCreateTabStartTime) / 1000) + ", load graph vertex table " +
        ((lLoadTabEndTime - lLoadTabStartTime) / 1000) + ", update index " + 
        ((lUpdateIndexEndTime - lUpdateIndexStartTime) / 1000) +
        " seconds");

      return processedItems;
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally {
      closeResources();
    }
  }
 
  /**
   * Cleans up only while the cloned connection is open. Work tables are dropped unless options
   * contain KEEP_WORK_TABS=T, and the dop temp files in the work directory are deleted unless
   * KEEP_TMP_FILES=T. The matching is a case-insensitive substring search, so null options
   * (",null") keep nothing. The finally block commits, or rolls back if the task failed, and then
   * closes the connection, even when a drop or delete throws.
   */
  protected void closeResources() throws SQLException {
    try {
      if (connection != null && !connection.isClosed()) {
        // dropTable ignores a null name and a missing table, so this is harmless when a work table
        // was never created.
        if (("," + options).toUpperCase().indexOf("KEEP_WORK_TABS=T") < 0) {
          dropTable(getWorkTabName());
          dropTable(getWorkUnescapedTabName());
        }
        if (("," + options).toUpperCase().indexOf("KEEP_TMP_FILES=T") < 0) {
          // Files are named szWorkDir/fileNames[i] for i from 0 to dop-1; with dop 4 exactly the
          // first four names are deleted.
          for( int i=0; i<dop; i++) {
            RdbmsGraphLoader.deleteFile(szWorkDir + "/" + this.fileNames[i]);
          }
        }
      }
    } finally {
      if (connection != null && !connection.isClosed()) {
        if(isTaskFailed()){
          connection.rollback();
        }else{
          connection.commit();
        }
        connection.close();
      }
    }
  }
  
  protected abstract void prepareWorkingTable() throws Exception;

  protected abstract Long loadIntoWorkingTable() throws Exception;

  protected void loadFromWorkingTableIntoPGTables()
    throws SQLException
  {
    // The default path reads the escaped work table and converts typed values to text (bPopulateV
    // true).
    loadFromWorkingTableIntoPGTables(this.getWorkTabName(), true, true);
  }

  protected void loadFromWorkingTableIntoPGTables(String tableName, boolean bEscaped, boolean bPopulateV)
    throws SQLException
  {
    // Vertices and edges take separate paths because their target tables, distinct tables and
    // check steps differ.
    if (OracleVertexBase.class.isAssignableFrom(this.elementType)) {
      loadFromExistingVertexWorkTab(tableName, bEscaped, bPopulateV);
    } else {
      loadFromExistingEdgeWorkTab(tableName, bEscaped, bPopulateV);
    }
  }

  /**
   * Re-indexes only when the auto indexer for the loaded element kind is enabled in the graph's
   * index manager; otherwise nothing is done.
   */
  protected void updateExistingTextIndex() {
    if (OracleVertexBase.class.isAssignableFrom(elementType)) {
      if (((OraclePropertyGraph)opg).getOracleIndexManager().isVertexAutoIndexerEnabled()) {
        if (ms_bDebug) {
          ms_log.debug("loadVertex: VERTEX AUTO INDEX enabled, update index");
        }
        updateAutoIndex(((OraclePropertyGraph)opg).getOracleIndexManager().getVertexAutoIndexer(new Parameter[0]));
      }
    } else {
      if(((OraclePropertyGraph)opg).getOracleIndexManager().isEdgeAutoIndexerEnabled()){
        if (ms_bDebug) {
          ms_log.debug("loadVertex: EDGE AUTO INDEX enabled, update index");
        }
        updateAutoIndex(((OraclePropertyGraph)opg).getOracleIndexManager().getEdgeAutoIndexer(new Parameter[0]));
      }
    }
  }

  /**
   * indexElements runs synchronously; the log records its duration in milliseconds.
   */
  private <T extends Element> void updateAutoIndex(OracleAutoIndex<T> autoIndex) {
    // update auto index
    long lStartTime = System.currentTimeMillis();
    autoIndex.indexElements();
    if(ms_log.isInfoEnabled()) {
      ms_log.info("auto index " + autoIndex.getIndexName() + " updated after load in "
          + (System.currentTimeMillis() - lStartTime) + " ms.");
    }
  }  

  protected abstract String getTableMarker();
  protected abstract String getUnescapedTableMarker();

  /**
   * The first call asks the database for a name and caches it; later calls return the cached value
   * even if the marker would now give another name.
   */
  protected String getWorkTabName()  throws SQLException {
    if (this.workTabName == null) {
      this.workTabName = getWorkTabName(getTableMarker());
    }

    return this.workTabName;
  }

  protected String getWorkUnescapedTabName()  throws SQLException {
    if (this.unescapedWorkTabName == null) {      
      this.unescapedWorkTabName = getWorkTabName(getUnescapedTableMarker());
    }

    return this.unescapedWorkTabName;
  }

  /**
   * Asks opg_apis.GENERATE_GRAPH_TMP_WORK_TAB for a work-table name built from the graph name and
   * a marker. The call runs on the graph's connection, not the cloned one. The marker is cut to
   * its first 10 characters, so "$TWDLTVI" (8) passes unchanged and a 12-character marker loses
   * its last two. SQL errors are logged and rethrown.
   */
  protected String getWorkTabName(String szMarker) throws SQLException 
  {
    String szGraphName = ((OraclePropertyGraph)opg).getGraphName();
    String szTabName = null;
    try {
      try(CallableStatement stmt = ((OraclePropertyGraph)opg).getOracle().getConnection().prepareCall(
        "\n {? = call opg_apis.GENERATE_GRAPH_TMP_WORK_TAB(?, ?)}"
        ))
      {
        if (szMarker.length() > 10)
        {
          szMarker = szMarker.substring(0, 10);
        }
        if (ms_bDebug)
        {
          ms_log.debug("getTmpWorkTabName: stmt ", "\n {? = call opg_apis.GENERATE_GRAPH_TMP_WORK_TAB(?, ?)}");
          ms_log.debug("getTmpWorkTabName:  graph name ", szGraphName);
          ms_log.debug("getTmpWorkTabName:  marker ", szMarker);
        }
        // The generated name comes back in out parameter 1 as NVARCHAR and is read after
        // execution.
        stmt.registerOutParameter(1, Types.NVARCHAR);
        stmt.setString(2, szGraphName);
        stmt.setString(3, szMarker);
        stmt.executeUpdate();
        szTabName = stmt.getString(1);
        if (ms_bDebug)
        {
          ms_log.debug("getTmpWorkTabName: produced work tab name ", szTabName);
        }
      }
    } catch (SQLException ex) {
      if (ms_bError)
      {
        ms_log.error("getTmpWorkTabName: hit SQLException ", ex);
      }
      throw ex;
    }
    return szTabName;
  }

  /**
   * Records which statement is running; each caller pairs it with resetActiveStatement in a
   * finally block.
   */
  public void setActiveStatement(Statement stmt, String stmtStr) {
    m_currentStmt = stmt;
    m_szCurrentStmt = stmtStr;
  }

  /**
   * Clears only the statement reference; m_szCurrentStmt keeps the last SQL text.
   */
  public void resetActiveStatement() {
    m_currentStmt = null;
    ms_log.debug("resetActiveStatement: active statement resetted");
  }

  /**
   * Drops a table by name; a null name returns at once. In PL/SQL the name is first checked as a
   * qualified SQL name, trimmed and enquoted before it is concatenated into the DROP, so the bound
   * text cannot add SQL. A missing table (error 942) is treated as already dropped.
   */
  protected void dropTable(String szTabName) throws SQLException
  {
    if (szTabName == null)
      return;

    try
    {
      try(CallableStatement stmt = connection.prepareCall(
          "\n declare tablename varchar2(128); vtable varchar2(128);\n" +
          "begin \n tablename :=?; \n" +
          " vtable := sys.dbms_assert.enquote_name(trim(sys.dbms_assert.qualified_sql_name(tablename))); \n" +
          " execute immediate 'drop table ' || vtable; \n" +
          "end;"))
      {
        if (ms_bDebug) {
          ms_log.debug("dropTable: drop table stmt: ", "\n declare tablename varchar2(128); vtable varchar2(128);\n" +
                       "begin \n tablename :=?; \n" +
                       " vtable := sys.dbms_assert.enquote_name(trim(sys.dbms_assert.qualified_sql_name(tablename))); \n" +
                       " execute immediate 'drop table ' || vtable; \n" +
                       "end;");
          ms_log.debug("dropTable: table name: ", szTabName);
        }     
        stmt.setString( 1, szTabName );      

        setActiveStatement(stmt, 
            "\n declare tablename varchar2(128); vtable varchar2(128);\n" +
            "begin \n tablename :=?; \n" +
            " vtable := sys.dbms_assert.enquote_name(trim(sys.dbms_assert.qualified_sql_name(tablename))); \n" +
            " execute immediate 'drop table ' || vtable; \n" +
            "end;");
        stmt.execute();
      }
    }
    catch (SQLException ex)
    {
      // Error 942 is the table-not-found error named in the log message; returning here lets
      // cleanup run again safely.
      if (ex.getErrorCode() == 942)
      {
        if (ms_bDebug)
        {
          ms_log.debug("dropTable: hit ORA_TABLE_NOT_EXISTS exception. Continue");
        }
        return;
      } else if(ex.getErrorCode() == 17002 && ex.getMessage().toLowerCase().contains("operation interrupted")) {
        if (ms_bDebug)
        {
          ms_log.debug("dropTable: hit ORA_TABLE_NOT_EXISTS exception. Continue");
        }
        return;
      }
      ms_log.error("dropTable: hit SQLException. Error code is " + ex.getErrorCode(), ex);
      throw ex;
    } finally {
      resetActiveStatement();
    }
  }

  /**
   * Enables parallel DML only when options contain PDML=T (case-insensitive substring match), then
   * forces the given degree. Without the flag the session settings stay as they are.
   */
  protected void handlePDML(int dop, String options) throws SQLException {
    if (("," + options).toUpperCase().indexOf("PDML=T") >= 0) {
      ms_log.debug("handlePDML: enable PDML");
      if (ms_bShowProgress) {
        ms_log.debug("handlePDML: alter session enable parallel dml");
        ms_log.debug("handlePDML: alter session force parallel dml parallel " + dop);
      }
      try {
        try (CallableStatement stmt = connection.prepareCall(
            "alter session enable parallel dml"
        )) {
          setActiveStatement(stmt, "alter session enable parallel dml");
          stmt.executeUpdate();
        }
      } finally {
        resetActiveStatement();
      }
      // Forcing the degree runs only after parallel DML has been enabled on the session.
      handlePDMLDOP(dop);
    }
  }

  /**
   * Forces parallel DML at the given degree with no option check; the load paths call it with 1 in
   * their finally blocks to put the session back to serial DML.
   */
  protected void handlePDMLDOP(int dop) throws SQLException {
    if (ms_bShowProgress) {
      ms_log.debug("handlePDDL: started with dop ", dop);
    }
    ms_log.debug("handlePDDL: enable PDML");
    String strStmt =  "alter session force parallel dml parallel " + dop;
    ms_log.debug("handlePDML: stmt = ", strStmt);
    try {
      try (CallableStatement stmt = connection.prepareCall(
          strStmt
      )) {
        setActiveStatement(stmt,  strStmt);
        stmt.executeUpdate();
      }
    } finally {
      resetActiveStatement();
    }
  }

  /**
   * Forces parallel DDL at dop only when options contain PDDL=T; nothing resets it afterwards
   * within this class.
   */
  protected void handlePDDL(int dop, String options) throws SQLException {
    if (("," + options).toUpperCase().indexOf("PDDL=T") >= 0) {
      if (ms_bShowProgress) {
        ms_log.debug("handlePDDL: started with dop ", dop);
      }
      ms_log.debug("handlePDDL: enable PDDL");
      String strStmt =  "alter session force parallel ddl parallel " + dop;
      ms_log.debug("handlePDDL: stmt = ", strStmt);
      try {
        try (CallableStatement stmt = connection.prepareCall(
            strStmt
        )) {
          setActiveStatement(stmt,  strStmt);
          stmt.executeUpdate();
        }
      } finally {
        resetActiveStatement();
      }
    }
  }

  /**
   * Copies an edge work table into the graph edge table. With CHECK_EDGES=T it first rejects data
   * where one edge ID has different endpoints. With rebuildIndex it disables the distinct edge
   * table, indexes and constraints and drops an Oracle Text auto index before inserting, then
   * restores them in the same order. Any exception rolls back the graph, and the finally block
   * always resets parallel DML to 1.
   */
  protected void loadFromExistingEdgeWorkTab(String szEdgeWorkTabName, boolean bEscaped,
                                           boolean bPopulateV)
    throws SQLException
  {
    long lStartTime = System.currentTimeMillis();
    if (ms_bDebug)
    {
      ms_log.debug("loadFromExistingEdgeWorkTab: loading starts");
    }
    if(isTaskFailed()){
      throw new RuntimeException();
    }
    boolean bClean = true;
    OraclePropertyGraph graph = (OraclePropertyGraph) opg;
    // check if the working table is clean first
    if ((options != null) && (options.toUpperCase().contains("CHECK_EDGES=T")))
    {
      if (ms_bShowProgress && ms_log.isInfoEnabled()) {
        ms_log.debug("loadFromExistingEdgeWorkTab: start checking if edges are clean");
      }
      // Only this check uses the substring test without the comma prefix; it runs only when
      // options is non-null.
      bClean = isEdgeDataClean(szEdgeWorkTabName, dop);
      if (ms_bShowProgress && ms_log.isInfoEnabled()) {
        ms_log.debug("loadFromExistingEdgeWorkTab: done checking edges ");
      }
    }

    // Unclean data stops the load before any index or table is touched.
    if (!bClean) {
      String msg = "loadFromExistingEdgeWorkTab: data in edge work table is not clean;  for instance, an edge ID maps to different (SVID, DVID).";
      throw new OraclePropertyGraphException(msg);
    }

    long lDisableIdxStartTime = System.currentTimeMillis();  
    List<String> gtIndices = new LinkedList<String>();
    List<String> slIdxes = new LinkedList<String>();
    List<String> slConstraints = new LinkedList<String>();
    // remember oracle text indices
    OracleTextAutoIndex<?> edgeAutoIndex = null;
    OracleTextIndexParameters otip = null;
    boolean bExistsEdgeAutoIndex = false;
    // The lists returned by the disable calls are kept so that the rebuild calls recreate exactly
    // what was removed.
    if (bRebuildIndex)
    {
      // disable distinct table
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingEdgeWorkTab: disable distinct edge table");
      }
      gtIndices = graph.disableDistinctEdgeTable();
      // disable indices
      if (ms_bDebug)
      {  
        ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table indices");
      }
      slIdxes = graph.disableEdgeTableIndices(true);
      // remove constraints
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table constraints");
      }
      slConstraints = graph.disableEdgeTableConstraints();

      // disable oracle text indices
      if ((graph.getAutoIndex(Edge.class) != null)
              && (graph.getAutoIndex(Edge.class) instanceof OracleTextAutoIndex))
      {
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table oracle text indices");
        }
        edgeAutoIndex = (OracleTextAutoIndex<?>)graph.getAutoIndex(Edge.class);
        bExistsEdgeAutoIndex = true;
        otip = (OracleTextIndexParameters)edgeAutoIndex.getOracleIndexParameters();
        // The text index parameters are saved before the drop so that the index can be recreated
        // with the same settings after the insert.
        graph.dropKeyIndex("*", Edge.class);
      } else if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: no  oracle text indices on edges, do nothing");
      }
    }
    long lDisableIdxEndTime = System.currentTimeMillis();

    // Parallel DML and DDL are set after indexes are disabled and before the bulk insert they
    // apply to.
    handlePDML(dop, options);
    handlePDDL(dop, options);
    try {
      String szEdgeTabName = this.stripSchema(graph.getEdgeTabName());
      String szDistinctEdgeTabName = this.stripSchema(graph.getSkeletonTabName());
      if(isTaskFailed()){
        throw new RuntimeException();
      }
      long lInsertTabStartTime = System.currentTimeMillis();
      // Schema prefixes were stripped from the table names above; the insert step also merges
      // counts into the distinct table when one is supported.
      insertEdgeTab(szEdgeTabName, szEdgeWorkTabName, szDistinctEdgeTabName, bEscaped, bPopulateV, dop, options);
      long lInsertTabEndTime = System.currentTimeMillis();

      long lRebuildIdxStartTime = System.currentTimeMillis();
      if (bRebuildIndex)
      {
        // build table
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingEdgeWorkTab: enable distinct edge table");
        }
        // Rebuilds run with the same dop as the load.
        graph.rebuildDistinctEdgeTable(gtIndices, dop, null);
        // build indices
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table indices");
        }
        graph.rebuildEdgeTableIndices(slIdxes, dop, true, null);
        // build constraints
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table constraints");
        }
        graph.rebuildEdgeTableConstraints(slConstraints, dop, null);
        // build oracle text indices
        if (bExistsEdgeAutoIndex)
        {
           if (ms_bDebug)
           {
              ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table oracle text indices");
           }
           // The saved parameters become the graph defaults so that createKeyIndex("*") rebuilds
           // the text index with its earlier configuration.
           graph.setDefaultIndexParameters(otip);
           graph.createKeyIndex("*", Edge.class, new Parameter[0]);
        }
      }
      long lRebuildIdxEndTime = System.currentTimeMillis();
      // A failure flagged while rebuilding rolls back the graph transaction instead of committing.
      if(isTaskFailed()){
        graph.rollback();
        throw new RuntimeException();
      }
      graph.commit();
      long lEndTime = System.currentTimeMillis();
      ms_log.info("loadFromExistingEdgeWorkTab duration: total " + ((lEndTime - lStartTime) / 1000) +
              ", disable index " + ((lDisableIdxEndTime - lDisableIdxStartTime) / 1000) +
              ", insert table " + ((lInsertTabEndTime - lInsertTabStartTime) / 1000) +
              ", rebuild index " + ((lRebuildIdxEndTime - lRebuildIdxStartTime) / 1000) +
              " seconds");
    } catch ( Exception e ) {
      graph.rollback();
      throw e;
    } finally {
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingEdgeWorkTab: to avoid ORA-12801, set parallel dml parallel 1 ");
      }
      // Per the log message, this reset to serial DML avoids ORA-12801 on later statements in the
      // same session.
      handlePDMLDOP(1);
    }
  }

  /**
   * Delegates to SQLUtils on this loader's connection; the graph table names are passed through it
   * before use in SQL.
   */
  protected String stripSchema(String tabName) throws SQLException {
     return SQLUtils.stripSchema(connection, tabName);
  }

  /**
   * Copies a vertex work table into the graph vertex table. It follows the edge path but has no
   * cleanliness check, and it disables and rebuilds the distinct vertex table only when distinct
   * tables are supported. No catch wraps the insert or rebuild here; the surrounding try covers
   * only the commit and resets parallel DML to 1 afterwards.
   */
  protected void loadFromExistingVertexWorkTab(String szVertexWorkTabName, boolean bEscaped,
                                               boolean bPopulateV)
    throws SQLException
  {
    long lStartTime = System.currentTimeMillis();
    if (ms_bDebug)
    {
      ms_log.debug("loadFromExistingVertexWorkTab: loading starts");
    }
    if (isTaskFailed()) {
      ms_log.debug("loadFromExistingVertexWorkTab: db task already failed, do nothing");
      throw new RuntimeException();
    }

    OraclePropertyGraph graph = (OraclePropertyGraph) opg;
    String szVertexTabName = this.stripSchema(graph.getVertexTabName());
    String szDistinctVertexTabName = this.stripSchema(graph.getDistinctVertexTabName());

    long lDisableIdxStartTime = System.currentTimeMillis();
    List<String> vdIndices = new LinkedList<String>();
    List<String> slIdxes = new LinkedList<String>();
    List<String> slConstraints = new LinkedList<String>();
    // remember oracle text indices
    OracleTextAutoIndex<?> vertexAutoIndex = null;
    OracleTextIndexParameters otip = null;
    boolean bExistsVertexAutoIndex = false;

    if (bRebuildIndex)
    {
      // disable distinct table
      if (distTabsSupported) {
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingVertexWorkTab: disable distinct vertex table");
        }
        // Only when distinct tables are supported; otherwise vdIndices stays an empty list, and
        // the rebuild below is skipped under the same test.
        vdIndices = graph.disableDistinctVertexTable();
      }
      // disable indices
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table indices");
      }
      slIdxes = graph.disableVertexTableIndices(true);
      // remove constraints
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table constraints");
      }
      slConstraints = graph.disableVertexTableConstraints();

      // disable oracle text indices
      if ((graph.getAutoIndex(Vertex.class) != null)
        && (graph.getAutoIndex(Vertex.class) instanceof OracleTextAutoIndex))
      {
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table oracle text indices");
        }
        bExistsVertexAutoIndex = true;
        vertexAutoIndex = (OracleTextAutoIndex<?>)graph.getAutoIndex(Vertex.class);
        otip = (OracleTextIndexParameters)vertexAutoIndex.getOracleIndexParameters();
        graph.dropKeyIndex("*", Vertex.class);
      } else if (ms_bDebug) {
        ms_log.debug("loadFromExistingVertexWorkTab: no oracle text indices on vertices, do nothing");
      }
    }
    long lDisableIdxEndTime = System.currentTimeMillis();
    // Parallel settings take effect for the insert that follows.
    handlePDML(dop, options);
    handlePDDL(dop, options);
    if (isTaskFailed()) {
        throw new RuntimeException();
    }
    long lInsertTabStartTime = System.currentTimeMillis();
    insertVertexTab(szVertexTabName, szVertexWorkTabName, szDistinctVertexTabName, bEscaped, bPopulateV, dop, options);
    long lInsertTabEndTime = System.currentTimeMillis();

    long lRebuildIdxStartTime = System.currentTimeMillis();
    if (bRebuildIndex)
    {
      // build table
      if (distTabsSupported) {
        if (ms_bDebug) {
          ms_log.debug("loadFromExistingVertexWorkTab: enable distinct vertex table");
        }
        graph.rebuildDistinctVertexTable(vdIndices, dop, null);
      }

      // build indices
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table indices");
      }
      graph.rebuildVertexTableIndices(slIdxes, dop, true, null);
      // build constraints
      if (ms_bDebug)
      {
        ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table constraints");
      }
      graph.rebuildVertexTableConstraints(slConstraints, dop, null);
      // build oracle text indices
      if (bExistsVertexAutoIndex)
      {
        if (ms_bDebug)
        {
          ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table oracle text indices");
        }
        graph.setDefaultIndexParameters(otip);
        graph.createKeyIndex("*", Vertex.class, new Parameter[0]);
      }
    }
    long lRebuildIdxEndTime = System.currentTimeMillis();
    // The commit or rollback goes through the graph object, while the insert itself committed on
    // this loader's connection.
    try {
      if (isTaskFailed()) {
        graph.rollback();
        throw new RuntimeException();
      }
      graph.commit();
    } finally {
      if (ms_bDebug) {
        ms_log.debug("loadFromExistingVertexWorkTab: to avoid ORA-12801, set parallel dml parallel 1 ");
      }
      handlePDMLDOP(1);
    }
    long lEndTime = System.currentTimeMillis();
    ms_log.info("loadFromExistingVertexWorkTab duration: total " + ((lEndTime - lStartTime) / 1000) +
      ", disable index " + ((lDisableIdxEndTime - lDisableIdxStartTime) / 1000) +
      ", insert table " + ((lInsertTabEndTime - lInsertTabStartTime) / 1000) +
      ", rebuild index " + ((lRebuildIdxEndTime - lRebuildIdxStartTime) / 1000) +
      " seconds");
  }

  /**
   * Vertex and edge inserts share insertIntoGraphTab; the last argument picks the SQL template.
   */
  protected void insertVertexTab(String szVertexTabName, String szSourceTabName, String szDistinctVertexTabName,
                                 boolean bEscaped, boolean bPopulateV, int dop, String options) throws SQLException {
    insertIntoGraphTab(szVertexTabName, szSourceTabName, szDistinctVertexTabName, bEscaped, bPopulateV, dop, options, true);
  }

  /**
   * bEscaped is accepted but not passed on; the merge reads an already decoded intermediate table.
   */
  protected void insertDistinctVertexTab(String szSourceTabName, String szDistinctVertexTabName, boolean bEscaped, int dop) throws SQLException {
    insertDistinctTab(szSourceTabName, szDistinctVertexTabName, dop, true);
  }

  protected void insertEdgeTab(String szEdgeTabName, String szSourceTabName, String szDistinctEdgeTabName,
                               boolean bEscaped, boolean bPopulateV, int dop, String options)
                               throws SQLException {
    insertIntoGraphTab(szEdgeTabName, szSourceTabName, szDistinctEdgeTabName, bEscaped, bPopulateV, dop, options, false);
  }

  /**
   * Inserts work-table rows into a graph table. When a distinct table name is given and distinct
   * tables are supported, it first builds a deduplicated intermediate table, inserts from it and
   * merges counts from it into the distinct table. The intermediate table is dropped in the
   * finally block, even on failure. Without a distinct table it inserts straight from the source
   * with inline deduplication.
   */
  protected void insertIntoGraphTab(String szGraphTabName, String szSourceTabName, String szDistinctTabName,
                                    boolean bEscaped, boolean bPopulateV, int dop, String options,
                                    boolean isVertexTable) throws SQLException {
    if (ms_bDebug)
    {
      ms_log.debug("insertIntoGraphTab: started for ", (isVertexTable ? "vertices" : "edges"));
    }
    // True means the options declare the data free of duplicates (NO_DUP=T), so the deduplication
    // query is skipped.
    boolean nodup = hasDataDuplicates(options);
    boolean insertIntoDistinctTab = (szDistinctTabName != null) && distTabsSupported;
    String szIntermediateTab = null;
    // The intermediate table's name comes from the database using a vertex or edge marker, so
    // vertex and edge loads of one graph use different names.
    if (insertIntoDistinctTab) {
      // create a table with only distinct keys
      szIntermediateTab = getWorkTabName(isVertexTable ? "$TWDLTVI" : "$TWDLTEI");
    }

    try {
      if (insertIntoDistinctTab) {
        // The intermediate table holds the deduplicated rows still in escaped form;
        // insertDataIntoGraphTab decodes them while inserting.
        createIntermediateTable(szSourceTabName, szIntermediateTab, bEscaped, nodup, isVertexTable);
      }
      // Disable gather stats 
      if (Parameters.getInstance().isOptimizerGatherStasOff()) {
        ms_log.debug("insertIntoGraphTab: turn off _optimizer_gather_stats_on_load");
        // Statistics gathering is turned off on the session before the bulk insert, and only when
        // Parameters requests it.
        disableGatherStats(this.connection);
      }      
      // The number and time format strings come from the graph so that typed values are turned
      // into text the same way across loads.
      insertDataIntoGraphTab(szGraphTabName, szSourceTabName, szIntermediateTab, bPopulateV, bEscaped, nodup,
                             ((OraclePropertyGraph)opg).getNumberToCharSqlFormatString(), 
                             ((OraclePropertyGraph)opg).getTimeToCharSqlFormatString(), 
                             insertIntoDistinctTab, isVertexTable);
      // The counts are merged after the data insert because both read the same intermediate table,
      // and insertDistinctTab commits the whole step.
      if (insertIntoDistinctTab) {
        // done with actual data. insert distinct keys and their counts into distinct key table
        if (isVertexTable) {
          insertDistinctVertexTab(szIntermediateTab, szDistinctTabName, bEscaped, dop);
        } else {
          insertDistinctEdgeTab(szIntermediateTab, szDistinctTabName, bEscaped, dop);
        }
      }
    } finally {
      // The intermediate table is always dropped, even when an insert or merge throws.
      if (insertIntoDistinctTab) {
        dropTable(szIntermediateTab);
      }
    }
  }

  /**
   * Detects NO_DUP=T case-insensitively; null options give ",null" and therefore false, so
   * deduplication runs.
   */
  private boolean hasDataDuplicates(String options) {
    boolean nodup = false;
    if (("," + options).toUpperCase().indexOf("NO_DUP=T") >= 0) {
      if (ms_bDebug) {
        ms_log.debug("insertIntoGraphTab: there are no duplicates");
      }
      nodup = true;
    } else {
      if (ms_bDebug) {
        ms_log.debug("insertIntoGraphTab: there are duplicates");
      }
      nodup = false;
    }
    return nodup;
  }

  /**
   * Builds and runs one PL/SQL block that assembles a dynamic INSERT into the graph table. When
   * insertIntoDistinctTab is false it commits here; otherwise insertDistinctTab commits later. On
   * a SQLException it rolls back this connection and rethrows.
   */
  private void insertDataIntoGraphTab(String szGraphTabName, String szSourceTabName,
      String szIntermediateTab, boolean bPopulateV, boolean bEscaped, boolean nodup, 
      String numberToCharSqlFormatString, String timeToCharSqlFormatString,
      boolean insertIntoDistinctTab, // if false this is single step insert into graph tab
      boolean isVertexTable)
      throws SQLException {
    String insertStmt;

    if(isVertexTable) {
      // Vertex template with 10 binds. The INSERT uses append and parallel hints. When escaped, K
      // and V are percent-decoded: %2C becomes a comma, %0D and %0A become CR and LF, %20 a space
      // and %09 a tab, and %25 becomes % last, so "%252C" ends as "%2C" rather than ",". A NULL K
      // becomes a single space. With populatev, VN is turned to text with the number format for T
      // in 2, 3, 4, 7, 8 and 9, and VT with the time format for T 5. Without NO_DUP one row is
      // kept per (vid, k), and a blank-key row is removed when its vertex has other rows: rows ('
      // ', name, name) give just (name). Oracle treats a NULL in || as empty, so with populate_vl
      // 0 the unset vl_str omits VL. When an intermediate table is given, it is the FROM source
      // and inner_str is not used.
      insertStmt =
        "  declare \n" +
        " sourcetab varchar2(128); vertextab varchar2(128); dop number; vsourcetable varchar2(128); vintermediatetab varchar(129);\n" +
        " vvertextable varchar2(128); query_str varchar2(32000); inner_str varchar2(10000);\n" +
        " intermediatetab varchar2(128); v_as_nformat varchar2(100); v_as_tformat varchar2(100); owner varchar2(128); \n" +
        " populatev number; escaped number;  nodup number; nformat varchar2(128); tformat varchar2(128); \n" +
        " populate_vl number; vl_str varchar2(128); vl_v_str varchar2(128); \n" +
        " begin \n" +
        "   vertextab := ?; \n" +
        "   sourcetab := ?; \n" +
        "   intermediatetab := ?; \n" +
        "   dop := ?; \n" +
        "   populatev := ?; \n" +
        "   escaped := ?; \n" +
        "   nodup := ?;\n" +
        "   nformat := ?; \n" +
        "   tformat := ?; \n" +
        "   populate_vl := ?; \n" +
        "   if (populate_vl = 1) then \n" +
        "     vl_str := 'vl, '; \n" +
        "     vl_v_str := 'v.vl, '; \n" +
        "   end if; \n" +
        "   query_str := ''; \n" +
        "   inner_str := ''; \n" +
        "   vvertextable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   query_str := ' INSERT /*+ append parallel(' || dop || ') */ INTO ' || vvertextable || \n" +
        "                ' (VID, ' || vl_str || 'K, T, V, VN, VT) \n" +
        "                  (SELECT /*+ parallel(' || dop || ') */ VID, ' || vl_str;\n" +
        "   if (escaped = 1) then \n" +
        "     query_str := query_str || ' decode(K, NULL, '' '', replace( replace( replace( replace( replace( \n" +
        "           replace(K, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'')) K, T, '; \n" +
        "   else \n" +
        "     query_str := query_str || ' decode(K, NULL, '' '', K) K, T, '; \n" +
        "   end if; \n" +
        "   if (populatev = 1) then \n" +
        "     v_as_nformat := 'to_nchar(VN, ' || sys.dbms_assert.enquote_literal(nformat) || ') '; \n" +
        "     v_as_tformat := 'to_nchar(VT, ' || sys.dbms_assert.enquote_literal(tformat) || ') '; \n" +
        "     query_str := query_str  || ' ( CASE T WHEN 2 THEN ' || v_as_nformat  || ' \n" +
        "                             WHEN 3 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 4 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 7 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 8 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 9 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 5 THEN ' || v_as_tformat; \n" +
        "     if (escaped = 1) then \n" +
        "       query_str := query_str || ' ELSE replace( replace( replace( replace(\n" +
        "                    replace( replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', \n" +
        "                             CHR(9)), ''%25'', ''%'') '; \n" +
        "     else \n" +
        "       query_str := query_str || ' ELSE V '; \n" +
        "     end if; \n" +
        "     query_str := query_str || ' END ) V, '; \n" +
        "   else\n" +
        "     if (escaped = 1) then \n" +
        "       query_str := query_str || ' replace( replace( replace( replace( replace(\n" +
        "                    replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), \n" +
        "                            ''%09'', CHR(9)), ''%25'', ''%'') V, '; \n" +
        "     else \n" +
        "       query_str := query_str || ' V, '; \n" +
        "     end if; \n" +
        "  end if; \n" +
        "  query_str := query_str || ' VN, VT FROM '; \n" +
        "  if (nodup = 1) then \n" +
        "    inner_str := vsourcetable; \n" +
        "  else \n" +
        "    inner_str := ' (select vid, ' || vl_str || ' k, t, v, vn, vt from \n" +
        "                      ( select vid, ' || vl_str || ' k, t, v, vn, vt, count(*) over (partition by vid) as cn from \n" +
        "                         ( select VID, ' || vl_str || ' K, T, V, VN, VT from \n" +
        "                           ( select V.VID, ' || vl_v_str || ' V.K, V.T, V.V, V.VN, V.VT, row_number() over \n" +
        "                             ( partition by v.vid, v.k order by v.vid ) as rn from ' || \n" +
        "                             vsourcetable || ' v  \n" +
        "                           ) \n" +
        "                           where rn = 1 \n" +
        "                         ) \n" +
        "                       )'; \n" +
        "    if (escaped = 1) then \n" +
        "      inner_str := inner_str || \n" +
        "                    '  where not (k=''%20'' and cn>1)\n" +
        "                   )'; \n" +
        "    else \n" +
        "      inner_str := inner_str ||\n" +
        "                  '    where not (k='' '' and cn>1)\n" +
        "                   )'; \n" +
        "    end if; \n" +
        "  end if; \n" +
        "  if (intermediatetab is NOT NULL) then \n" +
        "    vintermediatetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(intermediatetab));\n" +
        "    query_str := query_str || vintermediatetab; \n" +
        "  else \n" +
        "    query_str := query_str || inner_str; \n" +
        "  end if; \n" +
        "  query_str := query_str || ' ) ';\n" +
        "  execute immediate query_str; \n" +
        " end; ";
    } else {
      // Edge template with 9 binds. It has the same shape as the vertex one, but it selects EID,
      // SVID and DVID, also percent-decodes the label EL when escaped, deduplicates by (eid, k)
      // and counts rows per eid. It has no VL column, so no populate_vl bind.
      insertStmt = 
        "  declare \n" +
        " sourcetab varchar2(128); edgetab varchar2(128); dop number; vsourcetable varchar2(128); vintermediatetab varchar(129);\n" +
        " vedgetable varchar2(128); query_str varchar2(32000); inner_str varchar2(10000); \n" +
        " intermediatetab varchar2(128); v_as_nformat varchar2(100); v_as_tformat varchar2(100); \n" +
        " populatev number; escaped number;  nodup number; nformat varchar2(128); tformat varchar2(128); \n" +
        " begin \n" +
        "   edgetab := ?;\n" +
        "   sourcetab := ?; \n" +
        "   intermediatetab := ?; \n" +
        "   dop := ?; \n" +
        "   populatev := ?; \n" +
        "   escaped := ?; \n" +
        "   nodup := ?;\n" +
        "   nformat := ?;\n" +
        "   tformat := ?;\n" +
        "   query_str := '';\n" +
        "   vedgetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   query_str := ' INSERT /*+ append parallel(' || dop || ') */ INTO ' || vedgetable || \n" +
        "                ' (EID, SVID, DVID, EL, K, T, V, VN, VT)\n" +
        "                  (SELECT /*+ parallel(' || dop || ') */ EID, SVID, DVID, ';\n" +
        "   if (escaped = 1) then\n" +
        "     query_str := query_str || ' replace( replace( replace( replace( replace( \n" +
        "           replace(EL, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'') EL, \n" +
        "           decode(K, NULL, '' '', replace( replace( replace( replace( replace( \n" +
        "           replace(K, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', CHR(9)), ''%25'', ''%'')) K, T, '; \n" +
        "   else \n" +
        "    query_str := query_str || ' EL, decode(K, NULL, '' '', K) K, T, '; \n" +
        "   end if; \n" +
        "   if (populatev = 1) then \n" +
        "     v_as_nformat := 'to_nchar(VN, ' || sys.dbms_assert.enquote_literal(nformat) || ') '; \n" +
        "     v_as_tformat := 'to_nchar(VT, ' || sys.dbms_assert.enquote_literal(tformat) || ') '; \n" +
        "     query_str := query_str  || ' ( CASE T WHEN 2 THEN ' || v_as_nformat || ' \n" +
        "                             WHEN 3 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 4 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 7 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 8 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 9 THEN ' || v_as_nformat  || '\n" +
        "                             WHEN 5 THEN ' || v_as_tformat ; \n" +
        "     if (escaped = 1) then \n" +
        "       query_str := query_str || ' ELSE replace( replace( replace( replace(\n" +
        "                    replace( replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), ''%09'', \n" +
        "                             CHR(9)), ''%25'', ''%'') '; \n" +
        "     else \n" +
        "       query_str := query_str || ' ELSE V '; \n" +
        "     end if; \n" +
        "     query_str := query_str || ' END ) V,'; \n" +
        "   else\n" +
        "     if (escaped = 1) then \n" +
        "       query_str := query_str || ' replace( replace( replace( replace( replace(\n" +
        "                    replace(V, ''%2C'', '',''), ''%0D'', CHR(13)), ''%0A'', CHR(10)), ''%20'', '' ''), \n" +
        "                            ''%09'', CHR(9)), ''%25'', ''%'') V, '; \n" +
        "     else \n" +
        "       query_str := query_str || ' V, '; \n" +
        "     end if; \n" +
        "  end if; \n" +
        "  query_str := query_str || ' VN, VT FROM '; \n" +
        "  if (nodup = 1) then \n" +
        "    inner_str := vsourcetable; \n" +
        "  else \n" +
        "    inner_str := ' (select eid, svid, dvid, el, k, t, v, vn, vt from \n" +
        "                      ( select eid, svid, dvid, el, k, t, v, vn, vt, count(*) over (partition by eid) as cn from \n" +
        "                         ( select EID, SVID, DVID, EL, K, T, V, VN, VT from \n" +
        "                           ( select E.EID, E.SVID, E.DVID, E.EL, E.K, E.T, E.V, E.VN, E.VT, row_number() over \n" +
        "                             ( partition by e.eid, e.k order by e.eid ) as rn from ' || \n" +
        "                             vsourcetable || ' e   \n" +
        "                           ) \n" +
        "                           where rn = 1 \n" +
        "                         ) \n" +
        "                       )'; \n" +
        "    if (escaped = 1) then \n" +
        "      inner_str := inner_str || \n" +
        "                    '  where not (k=''%20'' and cn>1)\n" +
        "                   )'; \n" +
        "    else \n" +
        "      inner_str := inner_str ||\n" +
        "                  '    where not (k='' '' and cn>1)\n" +
        "                   )'; \n" +
        "    end if; \n" +
        "  end if; \n" +
        "  if (intermediatetab is NOT NULL) then \n" +
        "    vintermediatetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(intermediatetab));\n" +
        "    query_str := query_str || vintermediatetab; \n" +
        "  else \n" +
        "    query_str := query_str || inner_str; \n" +
        "  end if; \n" +
        "  query_str := query_str || ' ) ';\n" +
        "  execute immediate query_str; \n" +
        " end; ";
    }
          
    try {
      try(CallableStatement stmt = connection.prepareCall(
        insertStmt)) {
        if (ms_bDebug || ms_bShowProgress) {
          ms_log.debug("insertIntoGraphTab: insert table stmt:", insertStmt);
          ms_log.debug("insertIntoGraphTab: tab: ", szGraphTabName);
          ms_log.debug("insertIntoGraphTab: source tab: ", szSourceTabName);
          ms_log.debug("insertIntoGraphTab: intermediate tab: ", szIntermediateTab);
          ms_log.debug("insertIntoGraphTab: populate: ", bPopulateV);
          ms_log.debug("insertIntoGraphTab: escaped: ", bEscaped);
          ms_log.debug("insertIntoGraphTab: nodup: ", nodup);
          ms_log.debug("insertIntoGraphTab: number format: ", numberToCharSqlFormatString);
          ms_log.debug("insertIntoGraphTab: time format: ", timeToCharSqlFormatString);
          ms_log.debug("insertIntoGraphTab: populateVL:", populateVL);
        }
        // Binds follow the block's assignment order: graph table, source, intermediate (SQL NULL
        // when absent, which makes the block read the source), dop, then the 0/1 flags and the two
        // formats.
        long iRows = -1;
        stmt.setString(1, szGraphTabName);
        stmt.setString(2, szSourceTabName);
        if(szIntermediateTab != null) {
          stmt.setString(3, szIntermediateTab);
        } else {
          stmt.setNull(3, Types.VARCHAR);
        }
        stmt.setInt(4, dop);
        stmt.setInt(5, bPopulateV ? 1 : 0);
        stmt.setInt(6, bEscaped ? 1 : 0);
        stmt.setInt(7, nodup ? 1 : 0);
        stmt.setString(8, numberToCharSqlFormatString);
        stmt.setString(9, timeToCharSqlFormatString);
        if (isVertexTable) {
            // Only the vertex block declares a tenth bind.
            stmt.setInt(10, populateVL);
        }
        setActiveStatement(stmt, insertStmt);
        // Both executeUpdate's result and getUpdateCount are logged; for an anonymous block either
        // may differ from the number of rows the dynamic INSERT wrote.
        iRows = stmt.executeUpdate();
        if (ms_bDebug || ms_bShowProgress) {
          ms_log.debug("insertIntoGraphTab: inserts " + iRows + " rows");
        }
        iRows = stmt.getUpdateCount();
        if (ms_bDebug || ms_bShowProgress) {
          ms_log.debug("insertIntoGraphTab: inserts " + iRows + " rows");
        }
        // commit when done with the actual data here; else commit in distinct table insert
        if(!insertIntoDistinctTab) {
          // This commit happens only on the single-step path; a flagged failure rolls back
          // instead, so partial data is not kept.
          long lCommitStartTime = System.currentTimeMillis();
          ms_log.debug("insertIntoGraphTab: thread is " + Thread.currentThread().getClass().getName());
          if(isTaskFailed()) {
            connection.rollback();
            throw new RuntimeException();
          }
          connection.commit();
          long lCommitEndTime = System.currentTimeMillis();
          ms_log.info("insertIntoGraphTab: commit done in (ms) " + (lCommitEndTime - lCommitStartTime));
        }
      }
    } catch (SQLException ex) {
      if (ms_bError)
      {
        ms_log.error("insertIntoGraphTab: hit SQLException", ex);
      }
      // rollback on error
      connection.rollback();
      // The rollback on this connection happens before the rethrow, so a failed insert leaves none
      // of its rows behind.
      throw ex;
    } finally {
      resetActiveStatement();
    }
  }
  
  /**
   * Creates the intermediate table with CREATE TABLE AS SELECT from the source, deduplicated by
   * the same query the single-step insert uses unless nodup. The names are checked and enquoted in
   * PL/SQL. If the name is already in use (955, as the log says), the method returns quietly and
   * the existing table is used as it stands. A partitioning event is set to 1 around the create
   * and back to 0 in the finally block.
   */
  private void createIntermediateTable(String szSourceTabName, String szIntermediateTab, boolean bEscaped, boolean nodup, boolean isVertexTable) 
          throws SQLException {
    String createStmt;
    if(isVertexTable) {
      createStmt =
        "  declare \n" +
        " sourcetab varchar2(128); dop number; vsourcetable varchar2(128); vdistincttab varchar(129);\n" +
        " inner_str varchar2(10000); distincttab varchar2(128); escaped number; nodup number; \n" +
        " populate_vl number; vl_str varchar2(128); vl_v_str varchar2(128); \n" +   
        " begin \n" +
        "   sourcetab := ?; \n" +
        "   distincttab := ?; \n" +
        "   dop := ?; \n" +
        "   escaped := ?; \n" +
        "   nodup := ?;\n" +
        "   populate_vl := ?; \n" +
        "   inner_str := ''; \n" +
        "   vl_str := ''; \n" +
        "   if (populate_vl = 1) then \n" +
        "     vl_str := 'vl, '; \n" +
        "     vl_v_str := 'v.vl, '; \n" +
        "   end if; \n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   if (nodup = 1) then \n" +
        "     inner_str := vsourcetable; \n" +
        "   else \n" +
        "     inner_str := ' (select vid, ' || vl_str || ' k, t, v, vn, vt from \n" +
        "                      ( select vid, ' || vl_str || ' k, t, v, vn, vt, count(*) over (partition by vid) as cn from \n" +
        "                         ( select VID,  ' || vl_str || ' K, T, V, VN, VT from \n" +
        "                           ( select V.VID,  ' || vl_v_str || ' V.K, V.T, V.V, V.VN, V.VT, row_number() over \n" +
        "                             ( partition by v.vid, v.k order by v.vid ) as rn from ' || \n" +
        "                             vsourcetable || ' v  \n" +
        "                           ) \n" +
        "                           where rn = 1 \n" +
        "                         ) \n" +
        "                       )'; \n" +
        "     if (escaped = 1) then \n" +
        "       inner_str := inner_str || \n" +
        "                    '  where not (k=''%20'' and cn>1)\n" +
        "                   )'; \n" +
        "     else \n" +
        "       inner_str := inner_str ||\n" +
        "                  '    where not (k='' '' and cn>1)\n" +
        "                   )'; \n" +
        "     end if; \n" +
        "   end if; \n" +
        "   vdistincttab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(distincttab));\n" +
        "   execute immediate 'CREATE TABLE ' || vdistincttab || ' AS SELECT * FROM ' || inner_str; \n" +
        " end; ";
    } else {
      createStmt =
        "  declare \n" +
        " sourcetab varchar2(128); dop number; vsourcetable varchar2(128); vdistincttab varchar(129);\n" +
        " inner_str varchar2(10000); distincttab varchar2(128); escaped number;  nodup number; \n" +
        " begin \n" +
        "   sourcetab := ?;\n" +
        "   distincttab := ?; \n" +
        "   dop := ?; \n" +
        "   escaped := ?; \n" +
        "   nodup := ?;\n" +
        "   inner_str := '';\n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   if (nodup = 1) then \n" +
        "     inner_str := vsourcetable; \n" +
        "   else \n" +
        "     inner_str := ' (select eid, svid, dvid, el, k, t, v, vn, vt from \n" +
        "                      ( select eid, svid, dvid, el, k, t, v, vn, vt, count(*) over (partition by eid) as cn from \n" +
        "                         ( select EID, SVID, DVID, EL, K, T, V, VN, VT from \n" +
        "                           ( select E.EID, E.SVID, E.DVID, E.EL, E.K, E.T, E.V, E.VN, E.VT, row_number() over \n" +
        "                             ( partition by e.eid, e.k order by e.eid ) as rn from ' || \n" +
        "                             vsourcetable || ' e   \n" +
        "                           ) \n" +
        "                           where rn = 1 \n" +
        "                         ) \n" +
        "                       )'; \n" +
        "     if (escaped = 1) then \n" +
        "       inner_str := inner_str || \n" +
        "                    '  where not (k=''%20'' and cn>1)\n" +
        "                   )'; \n" +
        "     else \n" +
        "       inner_str := inner_str ||\n" +
        "                  '    where not (k='' '' and cn>1)\n" +
        "                   )'; \n" +
        "     end if; \n" +
        "   end if; \n" +
        "   vdistincttab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(distincttab));\n" +
        "   execute immediate 'CREATE TABLE ' || vdistincttab || ' AS SELECT * FROM ' || inner_str; \n" +
        " end; ";
    }

    // Set before the try so that the finally block always pairs it with the reset to 0.
    SQLUtils.setEventForPartitioning(connection, 1);
    try {
      try(CallableStatement stmt = connection.prepareCall(createStmt)) {
        if (ms_bDebug || ms_bShowProgress) {
          ms_log.debug("createIntermediateTable: create intermediate edge table stmt:", createStmt);
          ms_log.debug("createIntermediateTable: source tab: ", szSourceTabName);
          ms_log.debug("createIntermediateTable: intermediate tab: ", szIntermediateTab);
          ms_log.debug("createIntermediateTable: escaped: ", bEscaped);
          ms_log.debug("createIntermediateTable: nodup: ", nodup);
          ms_log.debug("createIntermediateTable: populateVL: ", populateVL);
        }
        stmt.setString(1, szSourceTabName);
        stmt.setString(2, szIntermediateTab);
        stmt.setInt(3, dop);
        stmt.setInt(4, bEscaped ? 1 : 0);
        stmt.setInt(5, nodup ? 1 : 0);
        if (isVertexTable) {
            stmt.setInt(6, populateVL);
        }
        setActiveStatement(stmt, createStmt);
        stmt.execute();
      }
    } catch (SQLException ex) {
      // Returning here means the following insert and merge read whatever rows the existing table
      // already holds.
      if (ex.getErrorCode() == 955) {
        if (ms_bDebug)
        {
          ms_log.debug("createIntermediateTable: hit ORA_NAME_IN_USE_BY_EXISTING_OBJECT exception. Continue");
        }
        return;
      }
      ms_log.error("createIntermediateTable: hit exception", ex);
      throw ex;
    } finally {
      resetActiveStatement();
      SQLUtils.setEventForPartitioning(connection, 0);
    }
  }

  // count the edges in (intermediate) $E and store it back into $SE
  protected void insertDistinctEdgeTab(String szSourceTabName, String szDistinctEdgeTabName,
          boolean bEscaped, int dop) throws SQLException {
    // bEscaped is not forwarded; the same insertDistinctTab runs with the edge template.
    insertDistinctTab(szSourceTabName, szDistinctEdgeTabName, dop, false);
  }

  /**
   * Merges per-key row counts from the source into the distinct table and then commits this
   * connection, or rolls back when the task has failed. It commits the graph-table insert of the
   * same step as well. A SQLException rolls back and is rethrown.
   */
  protected void insertDistinctTab(String szSourceTabName, String szDistinctTabName,
          int dop, boolean isVertexTable) throws SQLException {
    String szStmt = null; 
    if(isVertexTable) {
      // Vertex MERGE: it groups the source by (VID, VL) and counts rows. decode treats two NULL
      // labels as equal, so unlabeled rows still match. Example: the work data has 3 rows for
      // vertex 7 and the distinct table holds (7, VL, 2), so CNT becomes 5; an unseen (VID, VL) is
      // inserted with its count.
      szStmt =
        "  declare \n" +
        " sourcetab varchar2(128); desttab varchar2(128); dop number; vsourcetable varchar2(128); \n" +
        " vdesttable varchar2(128); query_str varchar2(32000);\n" +
        " begin \n" +
        "   sourcetab := ?;\n" +
        "   desttab := ?;\n" +
        "   dop := ?; \n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
        "   query_str := ' MERGE /*+ append parallel('  || dop || ') */ INTO ' || vdesttable || \n" +
        "                ' USING (SELECT /*+ parallel(' || dop || ') */ VID, VL, COUNT(*) AS CNT \n" +
        "                  FROM ' || vsourcetable || ' GROUP BY VID, VL)q \n" +
        "                  ON (' || vdesttable|| '.VID = q.VID AND decode (' || vdesttable || '.VL, q.VL, 1, 0) = 1) \n" +
        "                  WHEN MATCHED THEN UPDATE \n" +
        "                     SET CNT = CNT + q.CNT \n" +
        "                  WHEN NOT MATCHED THEN INSERT (VID, VL, CNT) VALUES (q.VID, q.VL, q.CNT)' ; \n" +
        "  execute immediate query_str; \n" +
        " end; ";
    } else {
      // Edge MERGE: it groups by (EID, SVID, DVID, EL) and matches on all four, with decode for
      // the NULL-equal label test, adding counts to matched rows and inserting new ones.
      szStmt =   
        "  declare \n" +
        " sourcetab varchar2(128); desttab varchar2(128); dop number; vsourcetable varchar2(128); \n" +
        " vdesttable varchar2(128); query_str varchar2(3000); from_str varchar2(1000); \n" +
        " update_str varchar2(1000);\n" +
        " begin \n" +
        "   sourcetab := ?;\n" +
        "   desttab := ?;\n" +
        "   dop := ?; \n" +
        "   vsourcetable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(sourcetab));\n" +
        "   vdesttable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(desttab));\n" +
        "   query_str := ' MERGE /*+ append parallel('  || dop || ') */ INTO ' || vdesttable || \n" +
        "                ' USING (SELECT /*+ parallel(' || dop || ') */ EID, SVID, DVID, EL, COUNT(*) AS CNT \n" +
        "                  FROM ' || vsourcetable || ' GROUP BY EID, SVID, DVID, EL) q \n" +
        "                  ON (' || vdesttable || '.EID = q.EID AND ' || vdesttable || '.SVID = q.SVID AND ' ||\n" +
        "                      vdesttable || '.DVID = q.DVID AND decode (' || vdesttable || '.EL, q.EL, 1, 0) = 1) \n" +
        "                  WHEN MATCHED THEN UPDATE \n" +
        "                     SET CNT = CNT + q.CNT \n" +
        "                     WHEN NOT MATCHED THEN INSERT (EID, SVID, DVID, EL, CNT) \n" +
        "                     VALUES (q.EID, q.SVID, q.DVID, q.EL, q.CNT) '; \n" +
        "  execute immediate query_str; \n" +
        " end; ";
    }
    ms_log.debug("insertDistinctTab: started for ", isVertexTable ? "vertices" : "edges");
    try {
      try(CallableStatement stmt = connection.prepareCall(
        szStmt
        )) {
        if (ms_bShowProgress || ms_bDebug) {
          ms_log.debug("insertDistinctTab: insert table stmt:", szStmt);
          ms_log.debug("insertDistinctTab: source table :", szSourceTabName);
          ms_log.debug("insertDistinctTab: destination table:", szDistinctTabName);
        }
        stmt.setString(1, szSourceTabName);
        stmt.setString(2, szDistinctTabName);
        stmt.setInt(3, dop);
        setActiveStatement(stmt, szStmt);
        stmt.execute();
        long iRows = stmt.getUpdateCount();
        if (ms_bDebug || ms_bShowProgress)
        {
          ms_log.debug("insertDistinctTab: inserts " + iRows  + " rows");
        }
  
        long lCommitStartTime = System.currentTimeMillis();
        ms_log.debug("insertDistinctTab: thread is " + Thread.currentThread().getClass().getName());
        // A failure flag set while the merge ran discards both the merge and the earlier
        // uncommitted graph insert.
        if(isTaskFailed()){
          connection.rollback();
          throw new RuntimeException();
        }
        connection.commit();
        long lCommitEndTime = System.currentTimeMillis();
        ms_log.debug("insertDistinctTab: commit done in (ms) " + (lCommitEndTime - lCommitStartTime));
      }
    } catch (SQLException ex) {
      if (ms_bError)
      {
        ms_log.error("insertDistinctTab: hit SQLException", ex);
      }
      // rollback on error
      connection.rollback();
      throw ex;
    } finally {
      resetActiveStatement();
    }
  }

  /**
   * The conn argument is not used; the statement runs on this loader's connection, and the setting
   * lasts for the rest of the session.
   */
  protected void disableGatherStats(Connection conn) throws SQLException {
    try {
      try(CallableStatement stmt = connection.prepareCall(
          "alter session set \"_optimizer_gather_stats_on_load\"=false")) {
        if (ms_bDebug)
        {
          ms_log.debug("disableGatherStats: stmt = ", "alter session set \"_optimizer_gather_stats_on_load\"=false");
        }

        setActiveStatement(stmt,  "alter session set \"_optimizer_gather_stats_on_load\"=false");
        stmt.executeUpdate();   
        ms_log.debug("disableGatherStats: turn off _optimizer_gather_stats_on_load done");
      }
    } finally {
      resetActiveStatement();
    }
  }

  // return true if no edge ID in the given table maps to different (SVID, DVID)
  protected boolean isEdgeDataClean(String szTabName, int dop) throws SQLException
  {
    // Returns true only when the query finds no edge ID whose SVID or DVID varies, using min/max
    // per EID. Example: EID 5 with rows (1, 2) and (1, 3) has min DVID 2 and max 3, so it is
    // returned and the data is not clean. The result comes back as a ref cursor in out parameter
    // 3.
    boolean bClean = false;
    try
    {
      try(CallableStatement stmt = connection.prepareCall(
        "  declare \n" +
        "  tablename varchar2(128); dop number; o_cursor sys_refcursor; vtable varchar2(128); query_str varchar2(32000); \n" +
        " begin \n" +
        "   tablename := ?;\n" +
        "   dop := ?; \n" +
        "   vtable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
        "   query_str := ' select /*+ parallel(' || dop || ') */ EID \n" +
        "                 from (select EID, Min(SVID) mins, Max(SVID) maxs, Min(DVID) mind, Max(DVID) maxd \n" +
        "                       from ' || vtable || ' group By EID )\n" +
        "                 where mins <> maxs or mind <> maxd'; \n" +
        "   open o_cursor for query_str; \n" +
        "   ? := o_cursor; \n" +
        " end; "))
      {
        if (ms_bDebug)
        {
          ms_log.debug("isEdgeDataClean: query stmt ", "  declare \n" +
          "  tablename varchar2(128); dop number; o_cursor sys_refcursor; vtable varchar2(128); query_str varchar2(32000); \n" +
          " begin \n" +
          "   tablename := ?;\n" +
          "   dop := ?; \n" +
          "   vtable := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" +
          "   query_str := ' select /*+ parallel(' || dop || ') */ EID \n" +
          "                 from (select EID, Min(SVID) mins, Max(SVID) maxs, Min(DVID) mind, Max(DVID) maxd \n" +
          "                       from ' || vtable || ' group By EID )\n" +
          "                 where mins <> maxs or mind <> maxd'; \n" +
          "   open o_cursor for query_str; \n" +
          "   ? := o_cursor; \n" +
          " end; ");
          ms_log.debug("isEdgeDataClean: table name ", szTabName);
        }
        stmt.setString(1, szTabName);
        stmt.setInt(2, dop);
        stmt.registerOutParameter(3, OracleTypes.CURSOR);
        stmt.execute();
        // One fetched row is enough to decide; an empty cursor means clean, and the rest is not
        // read.
        try (ResultSet rs = (ResultSet) stmt.getObject(3))
        {
          // just get the first row
          if (!rs.next())
          {
            bClean = true;
          }
          if (ms_bDebug)
          {
            ms_log.debug("isEdgeDataClean: is edge data clean? " + bClean);
          }
      
        }
      }
    }
    catch (SQLException ex)
    {
      if (ms_log.isErrorEnabled())
      {
        ms_log.error("isEdgeDataClean: hit SQLException", ex);
      }
      throw ex;
    }
    return bClean;
  }

  /**
   * Removes a temp file if it exists; a null name or a missing file does nothing. A false return
   * from delete is only logged, while an exception is logged and rethrown.
   */
  public static void deleteFile(String szFileName)
  {
    if (szFileName == null)
    {
      return;
    }
    try
    {
     // The path is normalized with commons-io before the File is built.
     File file = new File(FilenameUtils.normalize(szFileName));
     if (file.exists())
      {
        if (file.delete())
        {
          if (ms_bDebug)
          {
            ms_log.debug("deleteFile: deleted file " + szFileName);
          }
        }
        else if (ms_bDebug)
        {
          ms_log.debug("delete File: delete operation failed");
        }
      }
    }
    catch (Exception ex)
    {
      if (ms_bError)
      {
        ms_log.error("deleteFile: hit Exception");
      }
      throw ex;
    }
  }  

  /**
   * Thin wrapper selecting the vertex template and bind set.
   */
  protected void createTmpVertexTable(String szTmpVertexTabName) throws SQLException
  {
    this.createTmpGraphTable(szTmpVertexTabName, true);
  }

  /**
   * Runs a create-temporary-table statement taken from RdbmsDataLoaderConstants, with its parent
   * being the graph's vertex or edge table (schema stripped). Binds are name, sharding flag,
   * parent, tablespace, extended-string flag and edition flag, plus populateVL for vertices only.
   * Errors are logged and rethrown.
   */
  protected void createTmpGraphTable(String szTmpGraphTabName, boolean isVertexTable) throws SQLException 
  {
    boolean bSharding = ((OraclePropertyGraph)opg).isShardingDb();
    String strStmt;
    String parentTab;
    if (isVertexTable) {
        strStmt = CREATE_TMP_VERTEX_TABLE_STMT_STR;
        parentTab = this.stripSchema(((OraclePropertyGraph)opg).getVertexTabName());
    } else {
        strStmt = CREATE_TMP_EDGE_TABLE_STMT_STR;
        parentTab = this.stripSchema(((OraclePropertyGraph)opg).getEdgeTabName());
    }
    ms_log.debug("createTmpGraphTable: started for ", isVertexTable ? "vertices" : "edges");

    try
    {
      try(CallableStatement stmt = connection.prepareCall(strStmt))
      {
        if (ms_bDebug)
        {
          ms_log.debug("createTmpGraphTable: temporary table stmt is ", stmt);
          ms_log.debug("createTmpGraphTable: table name ", szTmpGraphTabName);
          ms_log.debug("createTmpGraphTable: parent table ", parentTab);
          ms_log.debug("createTmpGraphTable: is sharding? ", bSharding);
          ms_log.debug("createTmpGraphTable: tablespace ", bSharding ? m_szTbsSet : m_szTbs);
          ms_log.debug("createTmpGraphTable: maxStrSize32k ", maxStrSize32k);
          ms_log.debug("createTmpGraphTable: populateVL ", populateVL);
          ms_log.debug("createTmpGraphTable: isEE? ", isEE);
        }
        // A null or all-blank tablespace is bound as SQL NULL; for example "  " becomes null.
        String tbs = bSharding ? m_szTbsSet : m_szTbs;
        if (tbs == null || tbs.trim().length() <= 0) {
          tbs = null;
        }
        stmt.setString(1, szTmpGraphTabName);
        stmt.setInt(2, bSharding ? 1 : 0);
        stmt.setString(3, parentTab);
        stmt.setString(4, tbs);
        stmt.setInt(5, maxStrSize32k);
        stmt.setInt(6, isEE);
        if (isVertexTable) {
            stmt.setInt(7, populateVL);
        }
        stmt.execute();
      }
    }
    catch (SQLException ex)
    {
      if (ms_bError)
      {
        ms_log.error("createTmpGraphTable: hit SQLException ", ex);
      }
      throw ex;
    }
  }

  /**
   * Same as the vertex wrapper, with the edge template and six binds.
   */
  protected void createTmpEdgeTable(String szTmpEdgeTabName) throws SQLException {
    this.createTmpGraphTable(szTmpEdgeTabName, false);
  }  

  /**
   * Replaces each $, single quote and double quote with an underscore, so "$TWDLTVI" becomes
   * "_TWDLTVI". Null input throws IllegalArgumentException; other characters are left unchanged.
   */
  public static String getOSFriendlyName(String s)
     {
          if (s == null)
            {
                 throw new IllegalArgumentException("getOSFriendlyName: s MUST not be null");
             }
           s = s.replace("$", "_");
           s = s.replace("'", "_");
           s = s.replace("\"", "_");
           return s;
     }
}
