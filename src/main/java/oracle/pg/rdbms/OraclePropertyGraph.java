package oracle.pg.rdbms;

import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.Util;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.OracleIndexUtils;

public class OraclePropertyGraph extends SQLAnalyticsGraph 
             implements OraclePropertyGraphAnalytics, OracleChangeTracker, 
                        RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {
  
  private String m_szGraphOwner = null;

  /** Custom logger */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
    
  /**
   * True to show progress status.
   */
  protected static final boolean ms_bShowProgress = 
    Parameters.getInstance().showProgress();

  /**
   * True if the graph is from GraphConfig
   */
  boolean m_bIsFromGraphConfig = false;
  
  /** True to print debug information. */
  static boolean ms_bDebug;
  
  /** Oracle database instance */
  private Oracle m_oracle;
  
  // Table names
  private String m_szVertexTabName;
  private String m_szEdgeTabName;
  private String m_szIdxMetaTabName;
  private String m_szSnapshotTabName;  
  private String m_szDistinctVertexTabName;

  private String m_szSkeletonTabName;

  // Index names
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

  // Stored procedures
  private CallableStatement m_csGetInternalID = null; 
  private OracleCallableStatement m_csAddVertex   = null;
  private OracleCallableStatement m_csAddEdge     = null;

  private PreparedStatement m_csDeleteVertex = null;
  private PreparedStatement m_psDeleteEdge   = null; 
    
  // Get SCN
  private PreparedStatement m_psGetSCN       = null;
  private PreparedStatement m_psGetPtnNum    = null;       

  // Counters
  private long m_lBatchVertexInserts = 0;
  private long m_lBatchEdgeInserts   = 0;
  private long m_lBatchVertexDeletes = 0;
  private long m_lBatchEdgeDeletes   = 0;
  
  // Maximum allowed lengths
  private long maxPropertyNameLengthAllowed   = 15000L;
  private long maxValueLengthAllowed          = 15000L;
  private long maxLabelLengthAllowed          = 15000L;

  /** Database Major Version * */
  private int dbMajorVersion = -1;

  /** OPG Version * */
  private String opgVersion = null;

  @Override
  public OracleIndexParameters getDefaultIndexParameters() {
    // Created on first call and cached, so later changes to the returned object are seen by every
    // caller.
    if (m_indexParams == null) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getDefaultIndexParameters: initialize index parameters");
      }
      
      m_indexParams = new OracleTextIndexParameters();
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getDefaultIndexParameters: set default parameters to ", m_indexParams);
      }
    }
        
    return m_indexParams;
  }

  /**
   * If this property is true, when Vertex and Edge treat TIMESTAMP WITH TIME ZONE datatype as string.
   */
  private boolean m_bTreatTimestampTzAsStr = Parameters.getInstance().getTreatTimestampTzAsStr();
  
  /**
   * Sets whether TIMESTAMP WITH TIME ZONE values are treated as strings.
   * @param b true to treat them as strings
   */
  public void treatTimestampTzAsStr(boolean b) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("treatTimestampTzAsStr: ", Boolean.toString(b)); 
    }
    this.m_bTreatTimestampTzAsStr = b;
  }

  /**
   * Getter method to get the property treatTimestampAsStr.
   * @return treatTimestampAsStr property
   */
  public boolean getTreatTimestampTzAsStr() {
    return this.m_bTreatTimestampTzAsStr;
  }

  /**
   * Helper method to generate vt select projection string. 
   * If correspnding setting is enabled, the generated projection string will follow the form:
   * TO_CHAR(V$vt_col_name, 'YYYY-MM-DD"T"HH24:MI:SS.FFTZH:TZM') AS V$vt_col_name
   * @param szVtColName
   * @return
   */
  String processVT(String szVtColName)
  {
    String result = "";
    if (this.getTreatTimestampTzAsStr())
    {
      // The alias keeps the original column name, so callers reading the column by name work in
      // both modes. For example, V$x becomes TO_CHAR(V$x,'YYYY-MM-DD"T"HH24:MI:SS.FFTZH:TZM') AS
      // V$x.
      result = "TO_CHAR(" + szVtColName + "," + "'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') AS " + szVtColName + "  ";
    }
    else
    {
      result = szVtColName;
    }

    return result;
  }
  
  /**
   * SkipFormNCharSetting value for text queries; when null, the
   * value from Parameters is used.
   */
  String m_sFormNCharSetting = null;
  
  /**
   * Setter method to set the SkipFormNCharSetting property.
   * A value starting with "F" turns the setting off.
   * @param s setting value
   */
  public void setSkipFormNCharSettingForTextQuery(String s) {
    
    this.m_sFormNCharSetting = s;
    
  }
  
  /**
   * Getter method to get the property skipFormNCharSetting.
   * @return skipFormNCharSetting property
   */
  public boolean getSkipFormNCharSettingForTextQuery() {
    
    // A per-instance value overrides Parameters even when Parameters holds a different setting.
    String s = m_sFormNCharSetting; 
    if (this.m_sFormNCharSetting == null) {
      s = Parameters.getInstance().getSkipFormNCharSetting();
    }
    
    // The default is true. Only a value whose upper-cased form starts with "F" turns it off, so
    // "f", "false" and "FOO" all do, and null from both sources keeps it true.
    boolean skipForm = true;
    if (s != null && s.toUpperCase().startsWith("F")) {
      skipForm = false;
    }
    
    if (ms_bDebug) {
      ms_log.debug("getSkipFormNCharSettingForTextQuery: value is ",
          (Object) skipForm);
    }
    return skipForm;
    
  }

  /**
   * Get the directory name prefix for text indexes.
   * 
   * @return directory prefix
   */
  public String getTextIndexDirectoryPrefix() {
    return "ORA_PG_";
  }

  /**
   * Gets the datatype class of a value, supporting OracleTextQueryObject.
   * @param value
   * @return
   */
  public Class getDatatypeClassFromValueObjForTextIndex(Object value) {    
    // Text query objects report their own datatype class. Other values, including null, go to the
    // shared utility.
    if (value != null && value instanceof OracleTextQueryObject)
      return ((OracleTextQueryObject)value).getDatatypeClass();
    else
      return OracleIndexUtils.getDatatypeClass(value);
  }
  
  /**
   * This method will be used to convert property value to string format
   * for the text index.
   * 
   * @param value 
   * @return parsed value
   */
  public String parseValueToCharSQLFormatString(Object value) {
    
    CallableStatement cs = null; 
    ResultSet rs = null; 
    String szQuery = "";
    int tp = 0;
    
    if (value == null) {
      return null;
    }
    
    try {
      szQuery = "" + 
          "\n declare " +
          "vn number; " +
          "df varchar2(3100); " +
          "nf varchar2(3100); " +
          "           t number; " +
          "vt timestamp(6) with time zone;" + 
          "           v nvarchar2(31000); " + 
          "begin " + 
          " t:=?; " + 
          " vn:=?; " + 
          " vt:=?; " + 
          " nf:=?; " + 
          "df:=?; " + 
          " " + 
          "case when t in (2,3,4,7,8,9) then v:= to_char(vn, nf); " + 
          "                              else v:= to_char(vt, df); end case; " + 
          " " + 
          "?:= v;" +
          "end;";
      
      // The call is prepared before the type dispatch, so the early returns for String, Character,
      // Boolean and wrapper values still pay for a prepareCall. The finally block closes it on
      // every path.
      cs = (OracleCallableStatement) m_oracle.getConnection().prepareCall(szQuery);
      
      // For STRING type, just return the original value in braces.
      if (value instanceof String) {
        return "{" + (String)value + "}";
      } else if (value instanceof Float) {
        tp = 3;
        cs.setInt(1, tp);

        cs.setFloat(2, (Float)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Integer) {
        tp = 2;
        cs.setInt(1, tp);

        cs.setInt(2, (Integer)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Double) {
        tp = 4;
        cs.setInt(1, tp);

        cs.setDouble(2, (Double)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Long) {
        tp = 7;
        cs.setInt(1, tp);

        cs.setLong(2, (Long)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Short) {
        tp = 8;
        cs.setInt(1, tp);

        cs.setShort(2, (Short)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Byte) {
        tp = 9;
        cs.setInt(1, tp);
        cs.setByte(2, (Byte)value);
        cs.setTimestamp(3, null);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.NVARCHAR);
      } else if (value instanceof Character) {
         // Character values are returned bare, without the surrounding braces other scalars get.
         return String.valueOf((Character)value);
      } else if (value instanceof java.util.Date) {
        tp = 5;
        cs.setInt(1, tp);
        java.util.Date date = (java.util.Date)value;
        // Dates are bound through a Timestamp built from epoch milliseconds, and the numeric slot
        // is sent as NULL.
        Timestamp dateV = new Timestamp(date.getTime());
        cs.setNull(2, OracleTypes.INTEGER);
        cs.setObject(3, dateV);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.VARCHAR);
      } else if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue() ? "Y" : "N";
      } else if (value instanceof SimpleSpatialDataWrapper) {
        String str = ((SimpleSpatialDataWrapper)value).serialize();        
        // Serializations longer than 255 characters are cut to their first 255 and get a trailing
        // "%" with no braces. For example, 300 characters give 256. Shorter ones are wrapped in
        // braces.
        if (str.length() > 255) {
          return str.substring(0, 255) + "%";
        } else {
          return "{" + str + "}";
        }
      } else if (value instanceof SimpleRdfDataWrapper) {
        // RDF values are never wrapped in braces, whether truncated or not.
        String str = ((SimpleRdfDataWrapper)value).serialize();        
        if (str.length() > 255) {
          str = str.substring(0, 255) + "%";
          return str;
        } else {
          return str;
        }
      } else if (value instanceof SimpleJsonDataWrapper) {
        String str = ((SimpleJsonDataWrapper)value).serialize();
        if (str.length() > 255) {
          return str.substring(0, 255) + "%";
        } else {
          // Every brace is removed before wrapping, so nested objects flatten. For example,
          // {"a":{"b":1}} becomes {"a":"b":1}.
          str = str.replace("{", "");
          str = str.replace("}", "");
          return "{" + str + "}";
        }
      } else if (value instanceof Serializable) {
        String str = this.serializableToStr((Serializable)value);        
        if (str.length() > 255) {
          return str.substring(0, 255) + "%";
        } else {
          return "{" + str + "}";
        }
      } else {
        // The type code picks the PL/SQL branch. Codes 2, 3, 4, 7, 8 and 9 format vn with the
        // number format, and any other code (only 5, for dates) formats vt with the time format.
        // Unsupported value types get no statement execution and fail with an unchecked exception.
        throw new oracle.pg.common.OraclePropertyGraphException(
          "parseValueToCharSQLFormatString: TODO " + " unsupported type. " +
          value.getClass().getName());
      }
      
      cs.execute();
      
      // The formatted database result is wrapped in braces like the String case.
      return "{" + cs.getString(6) + "}";
      
    } catch (SQLException | IOException e) {
      
      throw new oracle.pg.common.OraclePropertyGraphException(e);
      
    } finally {
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
 
  /**
   * Gets the Oracle component.
   * 
   * @return the Oracle component
   */
  @Override
  public Oracle getOracle() {
    return m_oracle;
  }

  /**
   * At startup, forcing 11g compatibility
   */
  protected boolean m_bDB11g = Parameters.getInstance().force11g();

  public boolean isDB11g() {
    return m_bDB11g;
  }

  /**
   * At startup, hash partition or range
   */
  protected boolean m_bHashPtn = true;

  protected boolean useHashPtn() {
    return m_bHashPtn;
  }

  /**
   * At startup, granularity of parallel
   */
  int getDDLDOP() {
    return m_iDOP;
  }

  protected int m_iDOP = 4;

  protected int m_iDefaultNumHashPtns = 8;

  protected String m_szOptions = "";

  protected String m_szTBS = "";

  protected String m_szTBSSet = "";
  
  protected int getDefaultNumHashPtns() {
    return m_iDefaultNumHashPtns;
  }

  // Purpose of the flag is create PG views on top of Oracle RDF data.
  private boolean m_bPGViewOnRDFFlag = false;

  /**
   * Get m_bPGViewOnRDFFlag field.
   * 
   * @return m_bPGViewOnRDFFlag field.
   */
  public boolean getPGViewOnRDFFlag() {
    return m_bPGViewOnRDFFlag;
  }

  /**
   * Set m_bPGViewOnRDFFlag field.
   * 
   * @param flag Boolean value indicating if views should created on Oracle RDF data.
   */
  public void setPGViewOnRDFFlag(boolean flag) {
    this.m_bPGViewOnRDFFlag = flag;
  }

  /**
   * This returns an empty string when hash partitioning is off. Otherwise it names partitions p1
   * through pN. For example, with 3 partitions on vid: "partition by hash(vid) (partition
   * p1,partition p2,partition p3)".
   */
  String getPtnClause(String col) {
    if (!useHashPtn()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append("partition by hash(");
    sb.append(col);
    sb.append(") (");
    for (int idx = 1; idx <= getDefaultNumHashPtns(); idx++) {
      if (idx > 1) {
        sb.append(",");
      }
      sb.append("partition p");
      sb.append(idx);
    }
    sb.append(")");
    return sb.toString();
  }

  String getVertexPtnClause() {
    return getPtnClause("vid");
  }

  String getEdgePtnClause() {
    return getPtnClause("eid");
  }

  /**
   * Indexes are made local only when the tables are hash partitioned.
   */
  String getIndexPtnClause() {
    if (useHashPtn()) {
      return " local ";
    }
    return "";
  }

  String getOptions() {
    return m_szOptions;
  }

  /**
   * Get name of the tablespace into which graph tables are loaded.
   * 
   * @return The name of the graph tablespace.
   */
  public String getTablespace() {
    return m_szTBS;
  }
  
  /**
   * Get name of the tablespace set into which graph tables are loaded.
   * 
   * @return The name of the graph tablespace set.
   */
  public String getTablespaceSet() {
    return m_szTBSSet;
  }

  /**
   * Creates predefined tables for storing text indexing parameters.
   * 
   * @param nologging true to use NOLOGGING clause; false otherwise.
   * @exception SQLException
   */
  protected synchronized void createIndexTable(boolean nologging) throws SQLException {
    CallableStatement cs = null;

    try {
      cs = m_oracle.getConnection().prepareCall
        ("begin opg_apis.create_pg_textidx_tab(:1, :2, :3, :4, :5); end;");
      String szOwner = getGraphOwner().toUpperCase();
      // The owner must be at least two characters long, or substring throws. The first and last
      // characters are always dropped, so a value of "\"PG\"" binds as PG.
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1)); // strip enclosing quotes
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);
      
      cs.setString(4, m_szTBS);
      String szOptions = m_szOptions;
      boolean bShardingDb = isShardingDb();
      if (nologging) {
        // Options are appended as comma-delimited tokens. For example, empty options with both
        // flags give ",NOLOGGING=F,,SHARDING=T,".
        szOptions = szOptions + ",NOLOGGING=F,";
      }
      
      if (bShardingDb) {
        szOptions = szOptions + ",SHARDING=T,";
      }
      cs.setString(5, szOptions);
      
      cs.execute();
    } catch (SQLException sqle) {
      // Codes 910 and 1031 end the method without an exception, and 910 is still logged as an
      // error. Code 54 is logged at debug level and, like every other code, rethrown unchecked.
      if (sqle.getErrorCode() == 910) {
        ms_log.error("createIndexTable: Please enable 32K maximum length support to avoid the following error. ",
          sqle);
        return;
      } else if (sqle.getErrorCode() == 1031) {
        ms_log.debug("createIndexTable: ", sqle);
        return;
      } else if (sqle.getErrorCode() == 54) {
        ms_log.debug("createIndexTable: ", sqle);
      } else {
        ms_log.error("createIndexTable: ", sqle);
      }

      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  /**
   * Creates snapshot tables for a graph.
   * 
   * @param nologging true to use NOLOGGING clause; false otherwise.
   * @exception SQLException
   */
  protected synchronized void createSnapshotTable(boolean nologging) throws SQLException {
    CallableStatement cs = null;

    try {
      cs = m_oracle.getConnection().prepareCall
        ("begin opg_apis.create_pg_snapshot_tab(:1, :2, :3, :4, :5); end;");
      String szOwner = getGraphOwner().toUpperCase();
      // The owner must be at least two characters long. Its first and last characters are removed.
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1)); // strip enclosing quotes
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);            
      cs.setString(4, m_szTBS);
      boolean bShardingDb = this.getOracle().isShardingDb();
      String szOptions = m_szOptions;
      if (bShardingDb) {
        szOptions = szOptions + ",SHARDING=T,";
      }
      if (nologging) {
        cs.setString(5, m_szOptions);
      } else {
        cs.setString(5, ",NOLOGGING=F," + szOptions);
      }
      cs.execute();
    } catch (SQLException sqle) {
      if (sqle.getErrorCode() == 910) {
        ms_log.error("createSnapshotTable: Please enable 32K maximum length support to avoid the following error. ",
          sqle);
      } else if (sqle.getErrorCode() == 1031) {
        ms_log.debug("createSnapshotTable: ", sqle);
      } else if (sqle.getErrorCode() == 54) {
        ms_log.debug("createSnapshotTable: ", sqle);
      } else {
        ms_log.error("createSnapshotTable: ", sqle);
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Is the database a sharded database
   */
  public boolean isShardingDb() {
    return this.getOracle().isShardingDb();
  }

  /**
   * Sets the table names for this graph.
   */
  private void initTableNames() {
    try {
      Connection conn = getOracle().getConnection();
      // Each table name is the graph name plus a fixed suffix, so a graph named G uses GVT$ and
      // GGE$. The name check's SQLException is rethrown unchecked.
      m_szVertexTabName            = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "VT$");
      m_szEdgeTabName              = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "GE$");
      m_szIdxMetaTabName           = Util.simpleSqlNameCheck(conn, getGraphName() + 
      "IT$");      
      m_szSnapshotTabName          = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "SS$");            
      m_szDistinctVertexTabName    = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "VD$");
      m_szSkeletonTabName          = Util.simpleSqlNameCheck(conn, getGraphName() + 
          "GT$");
    } catch (SQLException ex) {
      throw new oracle.pg.common.OraclePropertyGraphException(ex);
    }
  }

  /**
   * Sets the index names for this graph.
   */
  private void initIndexNames() {
    try {
      Connection conn = getOracle().getConnection();
      // Index names follow the same rule, the graph name plus a fixed suffix, and failures are
      // rethrown unchecked.
      m_szXQVIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XQV$");
      m_szXQDIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XQD$");
      m_szXQEIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XQE$");
      m_szXQGIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XQG$");
      m_szXVPIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XVP$");
      m_szXDEIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XDE$");
      m_szXSEIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XSE$");
      m_szXEPIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XEP$");
      m_szXDGIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XDG$");
      m_szXSGIndexName             = Util.simpleSqlNameCheck(conn, getGraphName() + 
        "XSG$");
    } catch (SQLException ex) {
      throw new oracle.pg.common.OraclePropertyGraphException(ex);
    }
  }

  /**
   * Creates tables for a graph.
   * 
   * @param nologging true to use NOLOGGING clause; false otherwise.
   * @exception SQLException
   */
  private synchronized void createGraphTables(boolean nologging, boolean bShardingDb) 
    throws SQLException
  {
    int dbVersion = this.getDatabaseMajorVersion();
    String opgVersion = this.getOpgVersion();
    boolean createPgWithTbsSet = 
        SQLUtils.DbFeature.CREATE_PG_WITH_TBS_SET.isSupported(dbVersion, opgVersion);
    // The sharding check runs before any SQL is issued, so an unsupported version fails without
    // touching the database.
    if (bShardingDb) {
      boolean shardingFeatureSupported = 
          SQLUtils.DbFeature.SHARDING.isSupported(dbVersion, opgVersion);
      if (!shardingFeatureSupported) {
        throw new oracle.pg.common.OraclePropertyGraphException("Sharding is not supported in 12c database version");
      }
    }

    // -------------------------------------
    // Create graph tables.
    // -------------------------------------
   
    String stmtStr;
    
    // The tbs_set argument exists only when the feature is supported. The bind order below must
    // follow the placeholders, with tbs_set sitting between tbs and options.
    if (createPgWithTbsSet) {
      stmtStr = "begin opg_apis.create_pg(graph_owner => ?, graph_name => ?, dop => ?, num_hash_ptns => ?," +
                " tbs => ?, tbs_set => ?, options => ?); end;";
    } else {
      stmtStr = "begin opg_apis.create_pg(graph_owner => ?, graph_name => ?, dop => ?, num_hash_ptns => ?," +
                " tbs => ?, options => ?); end;";
    }
    
    try {
      try (CallableStatement cs2 = m_oracle.getConnection().prepareCall(stmtStr)) {
        int idx = 1;
        // Set the required parameteres
        cs2.setString(idx++, m_szGraphOwner);
        cs2.setString(idx++, getGraphName());
        cs2.setInt(idx++, m_iDOP);
        cs2.setInt(idx++, m_iDefaultNumHashPtns);
        cs2.setString(idx++, m_szTBS);
        
        // Start constructing the option string
        String szOptions = preprocessStatementOptions(m_szOptions, nologging, bShardingDb);
        // This is bound after tbs and before options to match the placeholder order chosen above.
        if (createPgWithTbsSet) {
          cs2.setString(idx++, m_szTBSSet);
        }
        cs2.setString(idx++, szOptions);

        cs2.execute();
      }
    } catch (SQLException sqle) {
      // Codes 910 and 1031 are swallowed there, so creation can return normally without the
      // tables.
      this.handleSQLExceptionOnCreateTable(sqle);
    }
  }
  
  /**
   * Each flag appends a comma-delimited token. For example, empty options with both flags set give
   * ",NOLOGGING=F,,SHARDING=T,".
   */
  private String preprocessStatementOptions(String options, boolean nologging, boolean bShardingDb) {
    if (nologging) {
      options = options + ",NOLOGGING=F,";
    }
    if (bShardingDb) {
      options = options + ",SHARDING=T,";
    }
    return options;
  }
  
  /**
   * Codes 910 and 1031 return normally, and 910 is logged as an error. Code 54 and all other codes
   * are rethrown as an unchecked exception.
   */
  private void handleSQLExceptionOnCreateTable(SQLException sqle) {
    if (sqle.getErrorCode() == 910) {
      ms_log.error("handleSQLExceptionOnCreateTable: Please enable 32K maximum length support to avoid the following error. ",
        sqle);
      return;
    } else if (sqle.getErrorCode() == 1031) {
      ms_log.debug("handleSQLExceptionOnCreateTable: ", sqle);
      return;
    } else if (sqle.getErrorCode() == 54) {
      ms_log.debug("handleSQLExceptionOnCreateTable: ", sqle);
    } else {
      ms_log.error("handleSQLExceptionOnCreateTable: error code " + sqle.getErrorCode(), sqle);
    }

    throw new oracle.pg.common.OraclePropertyGraphException(sqle);
  }

  /**
   * Get the names of all indexes for specified table.
   * 
   * @param szTabName Name of table
   * @return List of index names
   * @throws SQLException
   */
  public LinkedList<String> getIndexNames(String szTabName) throws SQLException
  {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getIndexNames: start");
    }

    LinkedList<String> slIdxes = new LinkedList<>();
    String szIdxName;
    ResultSet rsIdx = null;
    OraclePreparedStatement ps = null;
    
    try {
      // Owner and USER are both bound to the connected user, so only indexes owned by that user
      // are listed.
      String query = "Select INDEX_NAME from ALL_INDEXES where OWNER = ? and TABLE_NAME = ? and USER = ?";
      String userName = this.getOracle().getUsername().toUpperCase();
      // Any schema prefix is stripped and the name upper-cased. A mixed-case quoted table name
      // therefore finds no indexes.
      String tableName = this.stripSchema(szTabName).toUpperCase();
      
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getIndexNames: query = " + query + ", userName = " + userName + ", tableName = " + tableName);
      }
      ps = (OraclePreparedStatement) this.getOracle().getConnection().prepareStatement(query);
      ps.setString(1, userName);
      ps.setString(2, tableName);
      ps.setString(3, userName);

      rsIdx = ps.executeQuery();
      // If no rows match, an empty list is returned rather than null.
      while (rsIdx.next()) {
        szIdxName = rsIdx.getString(1);
        slIdxes.add(szIdxName);
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("getIndexNames: get index " + szIdxName);
        }
      }        
    }
    catch (SQLException ex) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getIndexNames: hit SQLException", ex);
      }
      // The exception is rethrown unchanged after debug logging, and the finally block still
      // closes the cursor and statement.
      throw ex;
    }
    finally {            
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsIdx, ps);      
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getIndexNames: end");
    }
    
    return slIdxes;
  }    

}
