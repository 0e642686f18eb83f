package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.VertexCache;
import oracle.pgx.config.PgRdbmsGraphConfig;

/**
 * <p>
 * The OraclePropertyGraph class uses the database to persist graph data.
 * It creates database tables to store the vertices and edges of the
 * property graph.
 * </p>
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph
                                 implements OraclePropertyGraphAnalytics,
                                            OracleChangeTracker,
                                            RdbmsPropertyGraphConstants,
                                            OraclePropertyGraphConfigurationConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Set to true only by the constructor that takes a PgRdbmsGraphConfig.
   */
  boolean m_bIsFromGraphConfig = false;

  private Oracle                 m_oracle;

  /**
   * Prepared once per instance on the connection held by m_oracle, and reused for every call.
   */
  private CallableStatement         m_csGetInternalID                  = null;
  private OracleCallableStatement   m_csAddVertex                      = null;
  private OracleCallableStatement   m_csAddEdge                        = null;
  private PreparedStatement         m_csDeleteVertex                   = null;
  private PreparedStatement         m_psDeleteEdge                     = null;

  protected int                  m_iDOP                          = 4;
  protected int                  m_iDefaultNumHashPtns           = 8;
  protected String               m_szOptions                     = "";
  protected String               m_szTBS                         = "";
  protected String               m_szTBSSet                      = "";
  static AtomicInteger           ms_aiInstances;

  private long                   m_lCntAddEdge               = 0;

  
  private void initStatements() throws SQLException
  {
    ms_log.debug("initStatements: start");

    // Derives a numeric internal ID from a hash of a string label. The same string always maps to
    // the same number, but two different strings may collide.
    m_csGetInternalID = m_oracle.getConnection().prepareCall
    (
        "\n" +
        " declare r number; \n" +
        " begin \n" +
        "   select sys_op_combined_hash(:1)/4 into r from dual ; \n" +
        "   :2 := r; \n" +
        " end;");

    // Runs as one anonymous block, binds 1 to 13. Any existing rows for the vertex ID are deleted
    // first, so a repeated ID replaces the stored vertex rather than adding to it. Then one row is
    // written per property, all sharing the same vid, vl, vts and vte. Owner and table names pass
    // through dbms_assert before they are concatenated into the dynamic SQL.
    m_csAddVertex = (OracleCallableStatement)m_oracle.getConnection().prepareCall
    ("\n" +
        " declare towner varchar2(128); vowner varchar2(128); vertextab varchar2(128); vvertextab varchar2(128);\n" +
        "         s number; vl nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); vs nvarchar2(15000);\n" +
        "         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n" +
        "         pvn_array p_numvalues_array; vl_str nvarchar2(200); vl_val_str nvarchar2(200); \n" +
        "         vt timestamp(6) with time zone; populate_vl number; t number; vn number;  k nvarchar2(3100);\n" +
        "         sql_stmt varchar2(32000); \n" +
        " begin \n" +
        "   towner   := :1; \n" +
        "   vertextab := :2; \n" +
        "   populate_vl := :3; \n" +
        "   s   := :4; \n" +
        "   vl  := :5; \n" +
        "   nf  := :6; \n" +
        "   df  := :7; \n" +
        "   vts := :8; \n" +
        "   vte := :9; \n" +
        "   pn_array := :10; \n" +
        "   pt_array := :11; \n" +
        "   pv_array := :12; \n" +
        "   pvn_array := :13; \n" +
        "   vl_str := ''; \n" +
        "   vl_val_str := ''; \n" +
        "   if (populate_vl = 1) then \n" +
        "     vl_str := 'vl,'; \n" +
        "     vl_val_str := ':vl,'; \n" +
        "   end if; \n" +
        "   vvertextab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n" +
        "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n" +
        "   sql_stmt := 'delete from ' || vowner || '.' || vvertextab || ' where vid = :s '; \n" +
        "   execute immediate sql_stmt using s; \n" +
        "     begin \n" +
        "       if pn_array is NULL or pn_array is empty then \n" +
        "         sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n" +
        "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n" +
        "                           values(:s, ' || vl_val_str || ''' '', null, null, null, null, :vts, :vte)';\n" +
        "         if (populate_vl = 1) then \n" +
        "           execute immediate sql_stmt using s, vl, vts, vte; \n" +
        "         else \n" +
        "           execute immediate sql_stmt using s, vts, vte; \n" +
        "         end if;\n" +
        "       else \n" +
        "         for i in pn_array.FIRST .. pn_array.LAST\n" +
        "           loop \n" +
        "             t := pt_array(i);\n" +
        "             if (t = 5) then \n" +
        "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n" +
        "             else \n" +
        "               vt := null; \n" +
        "             end if; \n" +
        "             vn := pvn_array(i); \n" +
        "             k  := pn_array(i); \n" +
        "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
        "               when t in (5) then \n" +
        "                 vs:= to_char(vt, df); \n" +
        "               else vs:= pv_array(i);\n" +
        "             end case; \n" +
        "             if (t >= 1) then \n" +
        "               sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n" +
        "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n" +
        "                           values(:s, ' || vl_val_str || ' nvl(:k, '' ''), :t, :vs, :vn, \n" +
        "                                  :vt, :vts, :vte)';\n" +
        "               if (populate_vl = 1) then \n" +
        "                 execute immediate sql_stmt using s, vl, k, t, vs, vn, vt, vts, vte; \n" +
        "               else \n" +
        "                 execute immediate sql_stmt using s, k, t, vs, vn, vt, vts, vte; \n" +
        "               end if;\n" +
        "             end if;\n" +
        "           end loop;\n" +
        "       end if; \n" +
        "     exception \n" +
        "       when others then -- need to detect unique key violation \n" +
        "         raise; \n" +
        "     end;\n" +
        " end;");

     // Parameter 5 carries the vertex label, which is bound to an nvarchar2 variable, so it is
     // sent as national character data.
     m_csAddVertex.setFormOfUse(5, OracleCallableStatement.FORM_NCHAR);

    // Same delete-then-insert pattern as the vertex block, keyed on eid. Every property row
    // repeats svid, dvid and el. Unlike the vertex block, the label column is always written.
    m_csAddEdge = (OracleCallableStatement)m_oracle.getConnection().prepareCall
    ( "\n" +
      " declare towner varchar2(128); vowner varchar2(128); edgetab varchar2(128); vedgetab varchar2(128);\n" +
      "         s number; svid number; dvid number; el nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); \n" +
      "         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n" +
      "         pvn_array p_numvalues_array; vt timestamp(6) with time zone; t number; \n" +
      "         vn number; k nvarchar2(3100); sql_stmt varchar2(32000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   towner   := :1; \n" +
      "   edgetab := :2; \n" +
      "   s   := :4; \n" +
      "   svid := :5; \n" +
      "   dvid := :6; \n" +
      "   el  := :7; \n" +
      "   nf  := :8; \n" +
      "   df  := :9; \n" +
      "   vts := :10; \n" +
      "   vte := :11; \n" +
      "   pn_array := :12; \n" +
      "   pt_array := :13; \n" +
      "   pv_array := :14; \n" +
      "   pvn_array := :16; \n" +
      "   vedgetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n" +
      "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n" +
      "   sql_stmt := 'delete from ' || vowner || '.' || vedgetab || ' where eid = :s '; \n" +
      "   execute immediate sql_stmt using s; \n" +
      "     begin \n" +
      "       if pn_array is NULL or pn_array is empty then \n" +
      "         sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n" +
      "                          ' (eid, SVID, DVID, EL, k, vts, vte)  \n" +
      "                           values(:s, :svid, :dvid, :el, '' '', :vts, :vte)';\n" +
      "         execute immediate sql_stmt using s, svid, dvid, el, vts, vte; \n" +
      "       else \n" +
      "         for i in pn_array.FIRST .. pn_array.LAST\n" +
      "           loop \n" +
      "             t := pt_array(i);\n" +
      "             if (t = 5) then \n" +
      "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n" +
      "             else \n" +
      "               vt := null; \n" +
      "             end if; \n" +
      "             vn := pvn_array(i); \n" +
      "             k  := pn_array(i); \n" +
      "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "               when t in (5) then \n" +
      "                 vs:= to_char(vt, df); \n" +
      "               else vs:= pv_array(i);\n" +
      "             end case; \n" +
      "             if (t >= 1) then \n" +
      "               sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n" +
      "                          ' (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte)  \n" +
      "                           values(:s, :svid, :dvid, :el, nvl(:k, '' ''), :t, :vs, :vn, \n" +
      "                                  :vt, :vts, :vte)';\n" +
      "               execute immediate sql_stmt using s, svid, dvid, el, k, t, vs, vn, vt, vts, vte; \n" +
      "             end if;\n" +
      "           end loop;\n" +
      "       end if; \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      " end;");

    // Parameter 7 carries the edge label, which is bound to an nvarchar2 variable, so it is sent
    // as national character data.
    m_csAddEdge.setFormOfUse(7, OracleCallableStatement.FORM_NCHAR);

    // Deleting a vertex also removes every edge that has it as source or destination. Both deletes
    // run in one call, within the caller's transaction.
    m_csDeleteVertex = m_oracle.getConnection().prepareCall
    (
        "declare n number; " +
        "begin " +
        "n := :1; " +
        "  delete /*+ parallel(1) */ from " + getVertexTabName() + " where VID = n; " +
        "  delete /*+ parallel(1) */ from " + getEdgeTabName() + " where SVID=n or DVID=n; " +
        "end; ");

    m_psDeleteEdge = m_oracle.getConnection().prepareStatement
      ("delete /*+ parallel(1) */ from " + getEdgeTabName() + " where eid = :1");
  }

  /**
   * The connection is switched out of auto-commit, so graph changes stay pending until committed.
   * Any failure closes the connection and is rethrown as a RuntimeException. This includes a
   * connection that is not an OracleConnection.
   */
  public static Oracle getOracle(String datasourceId) throws SQLException {
    ms_log.debug("create oracle instance from datasource {}", datasourceId);
    System.err.println("create oracle instance from datasource {}"+datasourceId);
    Connection conn = null;
    try {
      DataSource ds = OraclePropertyGraphUtils.getDataSource(datasourceId);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("datasource of type: " + ds.getClass().getName());
      }

      Oracle.setLocale();
      conn = ds.getConnection();

      // Operations via this connection should not run in auto commit mode
      conn.setAutoCommit(false);

      if (!(conn instanceof OracleConnection))
        throw new oracle.pg.common.OraclePropertyGraphException(
          "open: the connection from the datasource is not of OracleConnection type. Got "
                                            + conn.getClass().getName());
      return new Oracle((OracleConnection) conn, ds);
    } catch (Exception e) {
      if (conn != null) conn.close();
      throw new RuntimeException(e);
    }
  }
  /**
   * A data source ID takes precedence over the JDBC URL. A missing password is passed on as null
   * rather than as a string. The URL prefix is checked only when assertions are enabled.
   */
  public static Oracle getOracle(PgRdbmsGraphConfig config) throws SQLException {
    if (config.getDataSourceId() != null) {
      return getOracle(config.getDataSourceId());
    }
    ms_log.debug("create oracle instance from URI, username and password");
    String jdbcUrl = config.getJdbcUrl();
    assert jdbcUrl.toLowerCase().startsWith("jdbc:oracle:thin:@");
    Object password = config.getValues().get(PgRdbmsGraphConfig.Field.PASSWORD);
    return new Oracle(jdbcUrl, config.getUsername(), password == null ? null : String.valueOf(password));
  }

  /**
   * The owner defaults to the connection's user name. Labels are applied only when a security
   * policy is set. Options keep their empty default unless the config supplies them.
   */
  private OraclePropertyGraph(PgRdbmsGraphConfig config) throws SQLException {
    super(config);
    ms_log.debug("constructor (PgRdbmsGraphConfig): started, set flag to true");
    m_bIsFromGraphConfig=true;
    m_oracle = getOracle(config);
    Connection conn = m_oracle.getConnection();

    m_szGraphName=Util.getValidatedGraphName(conn, config.getName());
    if (config.getOwner() != null) {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, config.getOwner());
    } else {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, m_oracle.getUsername());
    }
    if (config.getSecurityPolicy() != null) {
      if (config.getLabel() != null) {
        setLabel(config.getSecurityPolicy(), config.getLabel());
      }
      if (config.getRowLabel() != null) {
        setLabel(config.getSecurityPolicy(), config.getRowLabel());
      }
    }
    if (config.getOptions() != null) {
      m_szOptions = config.getOptions();
    }

    init();
  }

  /**
   * Defaults to 8 hash partitions.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphName) throws SQLException 
  {
    this(oracle, szGraphName, 8);
  }

  /**
   * Defaults to a degree of parallelism of 4, with empty tablespace, tablespace set and options.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum) throws SQLException
  {
    this(oracle, szGraphName, iHashPartitionsNum, 4, "", "", "");
  }

  /**
   * A null owner falls back to the connection's user name.
   */
  private OraclePropertyGraph(Oracle oracle, String owner, String szGraphName) throws SQLException {
    this(oracle, owner == null ? oracle.getUsername() : owner, szGraphName, 8, 4, "", "", "");
  }
  private String m_szGraphOwner=null;
  public String getGraphOwner() {
    return m_szGraphOwner;
  }

  /**
   * Passes a null tablespace set, which is rejected on a sharding database.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphName,
      int iHashPartitionsNum, int iDOP, String szTBS, String szOptions) throws SQLException {
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName,
      int iHashPartitionsNum, int iDOP, String szTBS, String szTBSSet, String szOptions) throws SQLException {
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, szTBSSet, szOptions);
  }

  private String getCheckedGraphOwner(String szGraphOwner) {
    return szGraphOwner;
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphOwner, String szGraphName,
      int iHashPartitionsNum, int iDOP, String szTBS, String szOptions) throws SQLException {
    this(oracle, szGraphOwner, szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

  /**
   * All other constructors end here. The order matters: the owner and graph name are validated and
   * quoted, the sharding checks run, and only then does init create tables and statements that
   * depend on those names.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphOwner, String szGraphName,
      int iHashPartitionsNum, int iDOP, String szTBS, String szTBSSet, String szOptions) throws SQLException {
    m_oracle = oracle;
    m_szGraphOwner = getCheckedGraphOwner(szGraphOwner);
    Connection conn = m_oracle.getConnection();
    m_szGraphName=Util.getValidatedGraphName(conn, szGraphName);
    // The owner is quoted only when it is non-null; a null owner stays null.
    if (m_szGraphOwner != null) {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, szGraphOwner);
    }

    m_iDefaultNumHashPtns = iHashPartitionsNum;
    m_iDOP = iDOP;
    m_szTBS = szTBS;
    m_szTBSSet = szTBSSet;
    // A sharding database requires a tablespace set. The overloads that pass null for it fail here
    // on such a database.
    if (isShardingDb() && m_szTBSSet == null) {
      throw new oracle.pg.common.OraclePropertyGraphException("Tablespace set cannot be NULL when using a sharding DB");
    }
    // Shard DDL has to be enabled on the session before init calls createGraphTables. On a
    // non-sharding database this statement is never issued.
    if (isShardingDb()) {
      ms_log.debug("constructor: a sharding db, make sure to alter session enable shard ddl");
      PreparedStatement ps = null;
      try {
        ps = getOracle().getConnection().prepareStatement("alter session enable shard ddl");
        ps.execute();
      } finally {
        if (ps != null) {
          ps.close();
          ps = null;
        }
      }
    }
    // Null options become a single space, whereas the config constructor keeps an empty string.
    if (szOptions != null) {
      m_szOptions = szOptions;
    } else {
      m_szOptions = " ";
    }
    // The instance counter advances only when debug logging is enabled.
    if (ms_log.isDebugEnabled()) {
      int iCounter = ms_aiInstances.addAndGet(1);
      ms_log.debug("OraclePropertyGraph: constructor : # ["+ iCounter + "] graph name "+szGraphName+" , iHashPartitionsNum "+iHashPartitionsNum+" , iDOP "+iDOP+" , szTBS "+szTBS+" , szTBSSet "+szTBSSet+" , bShardingDb "+isShardingDb()+" , szOptions "+szOptions);
    }
    init();
  }

  /**
   * Table names must be set before the statements are prepared, because the delete statements
   * concatenate them at prepare time. The collection types must exist before the add blocks run,
   * since those blocks declare variables of those types.
   */
  private void init() throws SQLException
  {
    // init names and indices after the graph name has been set
    initTableNames();
    initIndexNames();
    createInternalStructureObjects();
    createGraphTables(false, isShardingDb());
    initStatements();
    m_vertexCache = VertexCache.getInstance(this);
    m_edgeCache = EdgeCache.getInstance(this);
    // default SQL formats for number and timestamp to-char conversion
    setNumberToCharSqlFormatString("TM9");
    setTimeToCharSqlFormatString("SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
  }

  /**
   * The element sizes match the PL/SQL locals: keys use NVARCHAR2(3100) like k, and string values
   * use NVARCHAR2(15000) like vs. CREATE OR REPLACE lets this run on every open.
   */
  private void createInternalStructureObjects() throws SQLException {
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE pnames_array AS TABLE OF NVARCHAR2(3100);");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE ptypes_array AS TABLE OF NUMBER;");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE p_strvalues_array AS TABLE OF NVARCHAR2(15000);");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE p_numvalues_array AS TABLE OF NUMBER;");
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, String szGraphName) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphName);

    return opg;
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, String owner, String szGraphName) throws SQLException 
  {
    return new OraclePropertyGraph(oracle, owner, szGraphName);
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, String szGraphName, int iHashPartitionsNum) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphName, iHashPartitionsNum);

    return opg;
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, 
    String szGraphName, int iHashPartitionsNum, int iDOP, String szTBS, String szOptions ) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);

    return opg;
  }


  public static OraclePropertyGraph getInstance(Oracle oracle, 
    String szGraphName, int iHashPartitionsNum, int iDOP, String szTBS, String szTBSSet, String szOptions ) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphName, iHashPartitionsNum, iDOP, szTBS, szTBSSet, szOptions);

    return opg;
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, 
    String szGraphOwner, String szGraphName, int iHashPartitionsNum, int iDOP, String szTBS, String szOptions ) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphOwner, szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);

    return opg;
  }

  public static OraclePropertyGraph getInstance(Oracle oracle, 
    String szGraphOwner, String szGraphName, int iHashPartitionsNum, int iDOP, String szTBS, String szTBSSet, String szOptions ) throws SQLException 
  {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = new OraclePropertyGraph(oracle, szGraphOwner, szGraphName, iHashPartitionsNum, iDOP, szTBS, szTBSSet, szOptions);

    return opg;
  }

  public static OraclePropertyGraph getInstance(PgRdbmsGraphConfig config) throws SQLException {
    return new OraclePropertyGraph(config);
  }

  /**
   * Validity dates bound as vts and vte. Null is accepted, and no order between start and end is
   * checked.
   */
  private Date m_dateVTS = null;
  private Date m_dateVTE = null;

  public void setVTS(Date dateVTS)
  {
    ms_log.debug("setVTS: start");
    m_dateVTS = dateVTS;
  }

  public void setVTE(Date dateVTE)
  {
    ms_log.debug("setVTE: start");
    m_dateVTE = dateVTE;
  }

  public Date getVTS()
  {
    return m_dateVTS;
  }

  public Date getVTE()
  {
    return m_dateVTE;
  }

  /**
   * IDs that parse as a Long are used as they are. Any other ID is hashed through
   * m_csGetInternalID, and an SQLException from that call is wrapped as
   * OraclePropertyGraphException.
   */
  @Deprecated
  public OracleEdgeBase addEdge(Object id, OracleVertexBase outVertex, OracleVertexBase inVertex, String label)
  {
    if (ms_log.isDebugEnabled())
    {
      if (id == null)
        ms_log.debug("addEdge: start with NULL object");
      else
        ms_log.debug("addEdge: start with object id ",id.toString());
    }

    // Transient graphs reject all updates before any counter or ID work is done.
    if (isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
          "Property Graph is a transient graph,"+
          " no update operations allowed");
    // Counted before the ID is assigned, so calls that later fail are counted too. The info log
    // fires once every 10000 calls, for example at 10000 and 20000.
    m_lCntAddEdge++;
    if (m_lCntAddEdge % 10000 == 0 && ms_log.isInfoEnabled())
    {
      ms_log.info("addEdge: m_lCntAddEdge ",Long.toString(m_lCntAddEdge));
    }

    OracleEdge e = null;

    // assign an ID
    //
    Long lID = null;
    try
    {
      lID = getObjectIdIfLongType(id);
    }
    catch( NumberFormatException nef )
    { // id is of non-Long type
      try
      {
        String szEdgeInternal = getEdgeInternalLabel(id);
        m_csGetInternalID.setString(1,szEdgeInternal);
        m_csGetInternalID.registerOutParameter(2,java.sql.Types.NUMERIC);
        m_csGetInternalID.execute();
        lID = m_csGetInternalID.getLong(2);
      }
      catch(java.sql.SQLException sqle)
      {
        ms_log.debug("addEdge: SQLException ",sqle);
        throw new oracle.pg.common.OraclePropertyGraphException(sqle);
      }
    }

    e = (OracleEdge)OracleEdge.getInstance(this,
                                   (OracleVertex)outVertex,
                                   (OracleVertex)inVertex,
                                   label,
                                   lID);

    addUpdatedEdgeWithIndices(e);

    return e;
  }

  /**
   * Delegates to SQLUtils; the index is the JDBC parameter position.
   */
  public static void setStmtArgumentForDml(int idx, PreparedStatement ps, String szKey, Object objValue) throws java.sql.SQLException, IOException
  {
    SQLUtils.setStmtArgumentForDml(idx,ps,szKey,objValue);
  }

}
