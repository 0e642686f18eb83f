/*
 * Persists a property graph in relational tables and builds vertex and edge objects from them on
 * demand. Construction validates the names, derives every table and index name from the graph
 * name, creates the collection types and tables, and prepares the add and delete statements.
 * Writes collect in JDBC batches that flushUpdates and commit run, and most readers flush first so
 * their SQL sees pending changes. Readers query the vertex and edge tables, split across
 * connections by partition or id modulo, and wrap results in iterators. Other members rebuild
 * indexes and constraints, manage spatial indexes and track changes by SCN.
 */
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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.exceptions.FeatureNotSupportedException;
import java.util.ArrayList;
import java.sql.Date;
import javax.sql.DataSource;
import oracle.jdbc.OracleConnection;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.VertexCache;
import oracle.pgx.config.PgRdbmsGraphConfig;
import java.sql.Array;
import java.util.Iterator;
import java.util.Set;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.text.Parameter;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import java.sql.Types;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import java.util.concurrent.atomic.AtomicLong;
import java.text.ParseException;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.common.Direction;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.common.ProgressListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import oracle.pg.common.OpCallback;
import oracle.pg.common.messages.Message;

/**
 * Implementation of the property graph interface based on an Oracle RDBMS
 * backend.
 */
/**
 * <p>
 * The OraclePropertyGraph class uses the database to persist graph data.
 * It creates database tables to store the vertices and edges of the
 * property graph.
 * </p>
 */
/**
 * Property graph implementation that uses Oracle database as persistent store
 * and retrieve the graph objects from the database on demand.
 *  
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph 
             implements OraclePropertyGraphAnalytics, OracleChangeTracker, 
                        RdbmsPropertyGraphConstants, OraclePropertyGraphConfigurationConstants {
  
  /**
   * Holds the owner in enquoted form, so the string carries surrounding double quotes. Methods
   * that bind it as a dictionary value, such as createIndexTable and getPartitionsNumber,
   * upper-case it and drop the first and last character, while getConstraintNames removes every
   * quote. The table and index name getters prefix it unchanged, giving qualified names of the
   * form owner.table. The main constructor may leave it null when it is given a null owner.
   */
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
  
  /** Oracle database instance */
  private Oracle m_oracle;
  
  // Table names
  private String m_szVertexTabName;
  /**
   * Bare table names set once by initTableNames from the validated graph name plus a suffix: VT$
   * for vertices, GE$ for edges, IT$ for text index metadata, SS$ for snapshots, VD$ for distinct
   * vertices and GT$ for the skeleton table. The public getters add the owner prefix, while the
   * NoSchema getters and getTableNames return them bare.
   */
  private String m_szEdgeTabName;
  private String m_szIdxMetaTabName;
  private String m_szSnapshotTabName;  
  private String m_szDistinctVertexTabName;

  private String m_szSkeletonTabName;

  // Index names
  private String m_szXQVIndexName;

  /**
   * Index names are set by initIndexNames with the same graph-name-plus-suffix rule. The lookup
   * methods map codes onto them: UQ picks XQV$ for the vertex table, XQD$ for the distinct vertex
   * table, XQE$ for the edge table and XQG$ for the skeleton table, and SP picks XVP$ or XEP$ for
   * the spatial indexes.
   */
  private String m_szXQDIndexName;

  private String m_szXQEIndexName;

  private String m_szXQGIndexName;

  private String m_szXVPIndexName;

  /**
   * XDE$ and XSE$ back the DSE and SDE codes of getEdgeTabIdxName; rebuildEdgeTableIndices
   * recreates them as (DVID, SVID, EID, VN) and (SVID, DVID, EID, VN), and the edge readers name
   * XSE$ in their index hints.
   */
  private String m_szXDEIndexName;

  private String m_szXSEIndexName;

  private String m_szXEPIndexName;

  /**
   * XDG$ and XSG$ back the DSE and SDE codes of getSkeletonTabIdxName; on the skeleton table they
   * are recreated without the VN column.
   */
  private String m_szXDGIndexName;

  private String m_szXSGIndexName;

  // Stored procedures
  private CallableStatement m_csGetInternalID = null; 
  /**
   * Prepared once in initStatements and reused for every written vertex: setInsertVertexParameters
   * rebinds it, addVertexInternal adds it to the batch, and the batch runs when full or in
   * flushUpdates. closeStatements releases it when the graph is disposed.
   */
  private OracleCallableStatement m_csAddVertex   = null;
  /**
   * Edge counterpart of the vertex call, bound by setInsertEdgeParameters and batched by
   * addEdgeInternal; flushUpdates runs it right after the vertex insert batch.
   */
  private OracleCallableStatement m_csAddEdge     = null;

  /**
   * Deletes a vertex's rows and every edge row whose SVID or DVID is that vertex; batched by
   * removeVertexInternal and executed last in flushUpdates, after the edge deletes.
   */
  private PreparedStatement m_csDeleteVertex = null;
  /**
   * Deletes all rows of one edge id in a single execution; batched by removeEdgeInternal.
   */
  private PreparedStatement m_psDeleteEdge   = null; 
    
  // Get SCN
  private PreparedStatement m_psGetSCN       = null;
  /**
   * m_psGetSCN and m_psGetPtnNum start null and are prepared on first use by the SCN and
   * partition-count methods, then reused; the methods that use them are synchronized, so the
   * shared statements are never run by two threads of the same graph at once.
   */
  private PreparedStatement m_psGetPtnNum    = null;       

  // Counters
  private long m_lBatchVertexInserts = 0;
  /**
   * Number of statements added to each batch since it last ran. When a counter reaches a multiple
   * of getBatchSize() its batch executes and the counter returns to 0; flushUpdates resets all
   * four after running every batch.
   */
  private long m_lBatchEdgeInserts   = 0;
  private long m_lBatchVertexDeletes = 0;
  private long m_lBatchEdgeDeletes   = 0;

  /**
   * Shared by all instances and incremented only when debug logging is enabled; its value appears
   * only in the constructor's debug message, so it counts nothing when debug logging is off.
   */
  static AtomicInteger ms_aiInstances = new AtomicInteger(0);
  
  // Maximum allowed lengths
  private long maxPropertyNameLengthAllowed   = 15000L;
  /**
   * Limits reported by the getMax...AllowedInBytes methods; nothing in this class assigns them
   * after initialisation, so all three stay at 15000.
   */
  private long maxValueLengthAllowed          = 15000L;
  private long maxLabelLengthAllowed          = 15000L;

  /** Database Major Version * */
  private int dbMajorVersion = -1;

  /** OPG Version * */
  private String opgVersion = null;

  /**
   * Creates the text index parameters on the first call and returns that same object on later
   * ones; m_indexParams is inherited, so parameters stored there by other code are returned as
   * they are rather than replaced.
   */
  @Override
  public OracleIndexParameters getDefaultIndexParameters() {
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
    // Changes how later reads return TIMESTAMP WITH TIME ZONE values: processVT then wraps the vt
    // column in TO_CHAR and readObjFromResultSet returns type 5 values as String instead of
    // Timestamp. The partitioned readers copy this flag into their helper graphs at creation, so
    // it should be set before iterators are created.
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
    // With the flag on, processVT("vt") yields TO_CHAR(vt,'YYYY-MM-DD"T"HH24:MI:SS.FFTZH:TZM') AS
    // vt followed by two spaces. The alias keeps the column named vt and in the same select-list
    // position, so readers that address vt by index work either way. With the flag off the name
    // comes back unchanged.
    String result = "";
    if (this.getTreatTimestampTzAsStr())
    {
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
    
    // The instance value overrides the Parameters value only when it is non-null. Any text whose
    // upper-cased form starts with F, such as "false" or "f", yields false; null, empty or any
    // other text yields true, so skipping is the default.
    String s = m_sFormNCharSetting; 
    if (this.m_sFormNCharSetting == null) {
      s = Parameters.getInstance().getSkipFormNCharSetting();
    }
    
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
    // An OracleTextQueryObject reports its own datatype class; any other value, null included, is
    // classified by OracleIndexUtils.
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
    
    // A null value returns null before any statement is prepared.
    if (value == null) {
      return null;
    }
    
    try {
      // Anonymous block with six placeholders: type code, numeric value, timestamp, number format,
      // time format and the out value. Codes 2, 3, 4, 7, 8 and 9 format vn with the number format;
      // every other code formats vt with the time format. These are the same numeric codes that
      // readObjFromResultSet decodes and appendQueryForGet writes.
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
      
      // The call is prepared before the type is inspected, so even the branches that return early
      // without touching the database prepare it; the finally block closes it on every path,
      // including those early returns.
      cs = (OracleCallableStatement) m_oracle.getConnection().prepareCall(szQuery);
      
      // For STRING type, just return the original value in braces.
      if (value instanceof String) {
        // Strings need no round trip and are only wrapped in braces: "abc" becomes "{abc}".
        return "{" + (String)value + "}";
      } else if (value instanceof Float) {
        // Each numeric branch binds its type code and value, leaves the timestamp null and
        // registers an NVARCHAR out value; Float uses 3, Integer 2, Double 4, Long 7, Short 8 and
        // Byte 9, so the block takes its number-format branch for all of them.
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
         // A Character comes back as its one-character string without braces, unlike a String
         // value of the same text.
         return String.valueOf((Character)value);
      } else if (value instanceof java.util.Date) {
        // Dates use code 5: the numeric placeholder is set to SQL NULL, the java.util.Date is
        // converted to a Timestamp through its epoch milliseconds, and the out value is registered
        // as VARCHAR rather than NVARCHAR.
        tp = 5;
        cs.setInt(1, tp);
        java.util.Date date = (java.util.Date)value;
        Timestamp dateV = new Timestamp(date.getTime());
        cs.setNull(2, OracleTypes.INTEGER);
        cs.setObject(3, dateV);
        cs.setString(4, this.getNumberToCharSqlFormatString());
        cs.setString(5, this.getTimeToCharSqlFormatString());
        cs.registerOutParameter(6, OracleTypes.VARCHAR);
      } else if (value instanceof Boolean) {
        // Booleans map to Y or N without braces, the same letters setStmtArgumentForGet binds and
        // readObjFromResultSet decodes.
        return ((Boolean)value).booleanValue() ? "Y" : "N";
      } else if (value instanceof SimpleSpatialDataWrapper) {
        // Spatial, JSON and other serialized values longer than 255 characters are cut to their
        // first 255 followed by %, with no braces; shorter ones are braced. A 300-character
        // serialization therefore yields 256 characters ending in %.
        String str = ((SimpleSpatialDataWrapper)value).serialize();        
        if (str.length() > 255) {
          return str.substring(0, 255) + "%";
        } else {
          return "{" + str + "}";
        }
      } else if (value instanceof SimpleRdfDataWrapper) {
        // RDF values are never braced, whether cut to 255 characters plus % or returned whole.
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
          // A short JSON value loses every brace before one outer pair is added, so {"a":{"b":1}}
          // becomes {"a":"b":1}.
          str = str.replace("{", "");
          str = str.replace("}", "");
          return "{" + str + "}";
        }
      } else if (value instanceof Serializable) {
        // Any other Serializable is converted by serializableToStr and follows the same
        // 255-character rule; it is tested after the specific types because String, the number
        // wrappers and Date are Serializable too.
        String str = this.serializableToStr((Serializable)value);        
        if (str.length() > 255) {
          return str.substring(0, 255) + "%";
        } else {
          return "{" + str + "}";
        }
      } else {
        throw new oracle.pg.common.OraclePropertyGraphException(
          "parseValueToCharSQLFormatString: TODO " + " unsupported type. " +
          value.getClass().getName());
      }
      
      cs.execute();
      
      // Only numeric and date values reach execution; the text from out parameter 6 is braced, so
      // an Integer whose formatted text is 42 yields {42}.
      return "{" + cs.getString(6) + "}";
      
    } catch (SQLException | IOException e) {
      
      // SQL and serialization failures are rethrown unchecked after the finally block closes the
      // statement.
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

  /**
   * m_bHashPtn starts true and nothing in this class assigns it, so the partition clauses below
   * are produced for every graph this class creates.
   */
  protected boolean useHashPtn() {
    return m_bHashPtn;
  }

  /**
   * At startup, granularity of parallel
   */
  int getDDLDOP() {
    return m_iDOP;
  }

  /**
   * Degree of parallelism handed to the creation procedures and reported by getDDLDOP, which the
   * partitioned readers pass to their helper graphs; the shorter constructors default it to 4.
   */
  protected int m_iDOP = 4;

  /**
   * Number of hash partitions used by getPtnClause and passed to create_pg; the shorter
   * constructors default it to 8.
   */
  protected int m_iDefaultNumHashPtns = 8;

  /**
   * Option string that the table creation methods extend; the main constructor turns null into a
   * single space, so the appends never start from null.
   */
  protected String m_szOptions = "";

  protected String m_szTBS = "";

  /**
   * Tablespace set; the main constructor rejects null here when the database is sharded, and
   * createGraphTables passes it only to the create_pg form that accepts it.
   */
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
   * Builds a hash partition clause whose partition names p1..pN match the "partition (pN)" clauses
   * the partitioned readers query. With three partitions and column vid it returns partition by
   * hash(vid) (partition p1,partition p2,partition p3); with hash partitioning off it returns an
   * empty string.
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
   * Appended right after the closing parenthesis of each rebuilt index, making the index local to
   * the table partitions when hash partitioning is on; otherwise nothing is appended.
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
      // The stored owner is quoted, so after upper-casing its first and last characters are
      // dropped: "Abc" becomes ABC, the plain form the procedure receives.
      String szOwner = getGraphOwner().toUpperCase();
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1)); // strip enclosing quotes
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);
      
      cs.setString(4, m_szTBS);
      String szOptions = m_szOptions;
      boolean bShardingDb = isShardingDb();
      // NOLOGGING=F and SHARDING=T are appended with a comma on each side so they stay separate
      // from whatever options are present; with options " " and both flags set the result is "
      // ,NOLOGGING=F,,SHARDING=T,".
      if (nologging) {
        szOptions = szOptions + ",NOLOGGING=F,";
      }
      
      if (bShardingDb) {
        szOptions = szOptions + ",SHARDING=T,";
      }
      cs.setString(5, szOptions);
      
      cs.execute();
    } catch (SQLException sqle) {
      // Code 910 is logged with advice and code 1031 at debug level, and both return normally;
      // code 54 and every other code are logged and rethrown as an unchecked exception.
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
      cs.setString(1, szOwner.substring(1, szOwner.length() - 1)); // strip enclosing quotes
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);            
      cs.setString(4, m_szTBS);
      boolean bShardingDb = this.getOracle().isShardingDb();
      String szOptions = m_szOptions;
      if (bShardingDb) {
        szOptions = szOptions + ",SHARDING=T,";
      }
      // With nologging true the plain m_szOptions is passed, so the SHARDING=T suffix built above
      // is not sent; with false, NOLOGGING=F is placed in front of the sharding-extended options.
      if (nologging) {
        cs.setString(5, m_szOptions);
      } else {
        cs.setString(5, ",NOLOGGING=F," + szOptions);
      }
      cs.execute();
    } catch (SQLException sqle) {
      // Every SQLException here is only logged, whatever its code, so the method returns normally
      // even when the table was not created.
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
    // Each name is the validated graph name plus a fixed suffix, checked by
    // Util.simpleSqlNameCheck; a failed check surfaces as an unchecked
    // OraclePropertyGraphException. It needs m_szGraphName and m_oracle, which every constructor
    // sets before calling init.
    try {
      Connection conn = getOracle().getConnection();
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
    // Same rule as initTableNames for the ten index names; the results feed the index lookup
    // methods and the index hints that the readers put into their queries.
    try {
      Connection conn = getOracle().getConnection();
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
    // Both version getters cache their answers in fields, so these feature checks query the
    // database only the first time.
    int dbVersion = this.getDatabaseMajorVersion();
    String opgVersion = this.getOpgVersion();
    boolean createPgWithTbsSet = 
        SQLUtils.DbFeature.CREATE_PG_WITH_TBS_SET.isSupported(dbVersion, opgVersion);
    // On a sharded database a version without the SHARDING feature stops table creation before any
    // call is made.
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
    
    // The tablespace-set form takes seven named arguments and the other six; idx below advances in
    // argument order, so the optional tbs_set value lands between tbs and options only in the
    // first form.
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
        if (createPgWithTbsSet) {
          cs2.setString(idx++, m_szTBSSet);
        }
        cs2.setString(idx++, szOptions);

        cs2.execute();
      }
    } catch (SQLException sqle) {
      // Failures go through handleSQLExceptionOnCreateTable, which returns normally for codes 910
      // and 1031 and rethrows every other code.
      this.handleSQLExceptionOnCreateTable(sqle);
    }
  }
  
  /**
   * Appends the flags in a fixed order, nologging first: options "X" with both flags gives
   * "X,NOLOGGING=F,,SHARDING=T,"; with neither flag the options come back unchanged.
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
   * Codes 910 and 1031 are logged and swallowed; 54 is logged at debug level and any other code at
   * error level, and both of those are rethrown wrapped in OraclePropertyGraphException.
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
      // Both the OWNER value and the USER = ? test use the connected user name, not the graph
      // owner, so only indexes in the session user's schema are listed.
      String query = "Select INDEX_NAME from ALL_INDEXES where OWNER = ? and TABLE_NAME = ? and USER = ?";
      String userName = this.getOracle().getUsername().toUpperCase();
      // stripSchema removes the owner prefix and upper-casing matches the stored dictionary form,
      // so a qualified owner.gvt$ is looked up as GVT$.
      String tableName = this.stripSchema(szTabName).toUpperCase();
      
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getIndexNames: query = " + query + ", userName = " + userName + ", tableName = " + tableName);
      }
      ps = (OraclePreparedStatement) this.getOracle().getConnection().prepareStatement(query);
      ps.setString(1, userName);
      ps.setString(2, tableName);
      ps.setString(3, userName);

      rsIdx = ps.executeQuery();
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
      throw ex;
    }
    finally {            
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsIdx, ps);      
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getIndexNames: end");
    }
    
    // Returns an empty list, never null, when the table has no indexes; SQL failures are logged
    // and rethrown unchanged.
    return slIdxes;
  }    





	public LinkedList<String> getConstraintNames(String szTabName)
			throws SQLException {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getConstraintNames: start");
		}

		LinkedList<String> slConstraints = new LinkedList<String>();
		ResultSet rsConstraint = null;

		try {
			// Retrieve the list of constraints.
			String query = "Select constraint_name from ALL_CONSTRAINTS where OWNER = ? and TABLE_NAME = ?";

			String userName = getGraphOwner().replace("\"", ""); // the graph owner is kept between double quotes
			String tableName = stripSchema(szTabName).toUpperCase();

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getConstraintNames: query = " + query
						+ ", userName = " + userName + ", tableName = " + tableName);
			}

			// Binds the graph owner with every double quote removed and the upper-cased bare table
			// name; only the ResultSet is closed in the finally block below.
			rsConstraint = getOracle().executeQueryWithArg(query, userName,
					tableName);

			while (rsConstraint.next()) {
				String szConstraintName = rsConstraint.getString(1);

				slConstraints.add(szConstraintName);

				if (ms_log.isDebugEnabled()) {
					ms_log.debug("getConstraintNames: get constraint "
							+ szConstraintName);
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getConstraintNames: hit SQLException", ex);
			}

			throw ex;
		} finally {
			if (rsConstraint != null) {
				rsConstraint.close();
			}
		}

		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getConstraintNames: end");
		}

		// Returns an empty list when the table has no constraints.
		return (slConstraints);
	}

	/**
	 * Operation labels passed into FeatureNotSupportedException by the distinct table checks, so
	 * the message says which step was refused.
	 */
	final String distinctTableValidation = "Distinct table";

	final String distinctTableTriggerAndIndicesValidation = "Distinct table trigger and indices";


	/**
	 * Verify if the feature is enabled for current DB version
	 *
	 * @param operationType
	 *            Action that is specifically done for distinct table. For e.g.
	 *            rebuild or disable operations.
	 * @throws FeatureNotSupportedException
	 */
	@Deprecated
	public <T extends OracleElementBase> void validateDistinctTableForDbVersion(
			String operationType, Class<T> elementClass)
			throws FeatureNotSupportedException {
		// Throws FeatureNotSupportedException when DISTINCT_PG_TABLES is not supported by the
		// cached database and OPG versions; the exception carries the operation label, element
		// class and major version.
		if (!isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			throw new FeatureNotSupportedException(operationType, elementClass,
					getDatabaseMajorVersion());
		}
	}

	/**
	 * Disables the trigger first and then the indexes, returning the full index list that
	 * rebuildDistinctVertexTable needs to restore them. Unsupported versions fail at once, before
	 * any DDL runs.
	 */
	@Deprecated
	public List<String> disableDistinctVertexTable() throws SQLException {
		validateDistinctTableForDbVersion(distinctTableValidation,
				OracleVertexBase.class);
		alterDistinctVertexTableTriggers(false);

		return disableVertexTableIndices(false);
	}

	/**
	 * An unsupported version is not an error here: the trigger step is skipped and the skeleton
	 * table indexes are still disabled.
	 */
	public List<String> disableDistinctEdgeTable() throws SQLException {
		if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			ms_log.debug("disableDistinctEdgeTable: disable edge triggers");
			alterDistinctEdgeTableTriggers(false);
		}
		return disableEdgeTableIndices(false);
	}

	private void alterDistinctVertexTableTriggers(boolean enable)
			throws SQLException {
		validateDistinctTableForDbVersion(
				distinctTableTriggerAndIndicesValidation, OracleVertexBase.class);
		alterDistinctTableTriggers(enable, true);
	}

	private void alterDistinctEdgeTableTriggers(boolean enable)
			throws SQLException {
		validateDistinctTableForDbVersion(
				distinctTableTriggerAndIndicesValidation, OracleEdgeBase.class);
		alterDistinctTableTriggers(enable, false);
	}

	private void alterDistinctTableTriggers(boolean enable,
			boolean isVertexTable) throws SQLException {
		String szTriggerName;
		// The trigger name is the qualified VT$ or GE$ table name plus _TR_DML; true selects the
		// vertex table.
		if (isVertexTable) {
			szTriggerName = getVertexTabName() + "_TR_DML";
		} else {
			szTriggerName = getEdgeTabName() + "_TR_DML";
		}

		StringBuilder sbAlterTrigger = new StringBuilder("\nAlter Trigger ")
				.append(szTriggerName);
		if (enable) {
			sbAlterTrigger.append(" Enable");
		} else {
			sbAlterTrigger.append(" Disable");
		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("alterDistinctTableTriggers: alter trigger stmt: ",
					sbAlterTrigger.toString());
		PreparedStatement ps = null;

		// Error 4080 is logged and ignored; any other SQLException is rethrown after the statement
		// is closed.
		int iErrorCode = 4080;
		try {
			if (ms_log.isDebugEnabled())
				ms_log.debug("alterDistinctTableTriggers: szStmt ",
						sbAlterTrigger.toString());

			ps = getOracle().getConnection().prepareStatement(
					sbAlterTrigger.toString());

			ps.execute();
			ms_log.debug("alterDistinctTableTriggers: done successfully");
		} catch (SQLException sqle) {
			if (sqle.getErrorCode() == iErrorCode) {
				ms_log.debug("alterDistinctTableTriggers: ignore error per request "
						+ iErrorCode + ", [ " + sbAlterTrigger.toString()
						+ " ]");
			} else {
				ms_log.debug("alterDistinctTableTriggers: hit unexpected exception");
				throw sqle;
			}
		} finally {
			if (ps != null) {
				ps.close();
				ps = null;
			}
		}
	}

	public List<String> disableVertexTableIndices(boolean disableVTIndices)
			throws SQLException {
		LinkedList<String> llIndices = null;
		LinkedList<String> llIndicesToReturn = null;

		try {
			String szTableName;
			// true works on the VT$ table and its unique index, false on the distinct vertex table
			// VD$ and its own unique index.
			if (disableVTIndices) {
				szTableName = getVertexTabName();
			} else {
				szTableName = getDistinctVertexTabName();
			}

			// The full list is copied before the unique index is taken out below, so the caller
			// receives every index name and can hand the copy to rebuildVertexTableIndices.
			llIndices = getIndexNames(szTableName);

			// create a copy of the list and return it
			llIndicesToReturn = new LinkedList<String>(llIndices);

			String szUQName;
			if (disableVTIndices) {
				szUQName = getVertexTabIdxName("UQ");
			} else {
				szUQName = getDistinctVertexTabIdxName("UQ");
			}

			// The unique index is dropped rather than marked unusable; the rebuild later recreates
			// it with CREATE UNIQUE INDEX.
			StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ")
					.append(szUQName);

			if (ms_log
					.isDebugEnabled())
				ms_log.debug("disableVertexTableIndices: drop index stmt: ",
						sbDropIdx.toString());

			if (ms_bShowProgress) {
				ms_log
						.info("disableVertexTableIndices: drop index stmt: ",
								sbDropIdx
										.toString());
			}
			PreparedStatement ps = null;

			// Error 1418 from the drop is logged and ignored, and the same code is tolerated again
			// for each index marked unusable below.
			int iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableVertexTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableVertexTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableVertexTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableVertexTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove unique index from the list of indices to disable
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			// mark all remaining indices in the list unusable
			StringBuilder sbDisableIdx = null;
			// Each remaining index is enquoted and marked UNUSABLE in its own statement; an error
			// other than 1418 stops the loop and leaves the later indexes usable.
			for (String szIdxName : llIndices) {
				sbDisableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(),
								szIdxName)).append(" Unusable");

				if (ms_log
						.isDebugEnabled())
					ms_log
							.debug("disableVertexTableIndices: disable index stmt: ",
									sbDisableIdx
											.toString());

				if (ms_bShowProgress) {
					ms_log
							.info("disableVertexTableIndices: disable index stmt: ",
									sbDisableIdx
											.toString());
				}

				ps = null;

				iErrorCode = 1418;
				try {
					if (ms_log.isDebugEnabled())
						ms_log.debug("executeUpdateAndIgnoreError: szStmt ",
								sbDisableIdx.toString());

					ps = getOracle().getConnection().prepareStatement(
							sbDisableIdx.toString());

					ps.execute();
					ms_log
							.debug("executeUpdateAndIgnoreError: done successfully");
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == iErrorCode) {
						ms_log.debug("executeUpdateAndIgnoreError: ignore error per request "
								+ iErrorCode
								+ ", [ "
								+ sbDisableIdx.toString() + " ]");
					} else {
						ms_log
								.debug("executeUpdateAndIgnoreError: hit unexpected exception");
						throw sqle;
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableVertexTableIndices: hit SQLException", ex);
			}

			throw ex;
		}

		return (llIndicesToReturn);
	}

	public List<String> disableEdgeTableIndices(boolean disableVTIndices)
			throws SQLException {
		LinkedList<String> llIndices = null;
		LinkedList<String> llIndicesToReturn = null;

		try {
			String szTableName;
			// true works on GE$ and its indexes, false on the skeleton table GT$; in both cases
			// three indexes are dropped and the rest marked unusable.
			if (disableVTIndices) {
				szTableName = getEdgeTabName();
			} else {
				szTableName = getSkeletonTabName();
			}

			llIndices = getIndexNames(szTableName);

			// create a copy of the list and return it
			llIndicesToReturn = new LinkedList<String>(llIndices);

			// Unique index first; as in the vertex variant, error 1418 on the drop is ignored.
			String szUQName;
			if (disableVTIndices) {
				szUQName = getEdgeTabIdxName("UQ");
			} else {
				szUQName = getSkeletonTabIdxName("UQ");
			}
			StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ")
					.append(szUQName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			PreparedStatement ps = null;

			int iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove unique index from the list of indices to disable
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			// drop the SDE index
			String szSDEName;
			// The SDE index is dropped too, since rebuildEdgeTableIndices recreates it with CREATE
			// INDEX rather than rebuilding it.
			if (disableVTIndices) {
				szSDEName = getEdgeTabIdxName("SDE");
			} else {
				szSDEName = getSkeletonTabIdxName("SDE");
			}

			sbDropIdx = new StringBuilder("\nDrop Index ").append(szSDEName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			ps = null;

			iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove SDE index from the list of indices to disable
			llIndices.remove(stripSchema(szSDEName).toUpperCase());

			// drop the DSE index
			String szDSEName;
			// The DSE index is the third dropped index; only indexes other than UQ, SDE and DSE
			// are marked unusable below.
			if (disableVTIndices) {
				szDSEName = getEdgeTabIdxName("DSE");
			} else {
				szDSEName = getSkeletonTabIdxName("DSE");
			}

			sbDropIdx = new StringBuilder("\nDrop Index ").append(szDSEName);

			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}
			if (ms_bShowProgress) {
				ms_log.info("disableEdgeTableIndices: drop index stmt: ",
						sbDropIdx.toString());
			}

			ps = null;

			iErrorCode = 1418;
			try {
				if (ms_log.isDebugEnabled())
					ms_log.debug("disableEdgeTableIndices: szStmt ",
							sbDropIdx.toString());

				ps = getOracle().getConnection().prepareStatement(
						sbDropIdx.toString());

				ps.execute();
				ms_log.debug("disableEdgeTableIndices: done successfully");
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() == iErrorCode) {
					ms_log.debug("disableEdgeTableIndices: ignore error per request "
							+ iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
				} else {
					ms_log.debug("disableEdgeTableIndices: hit unexpected exception");
					throw sqle;
				}
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}

			// remove DSE index from the list of indices to disable
			llIndices.remove(stripSchema(szDSEName).toUpperCase());

			// mark all remaining indices in the list unusable
			StringBuilder sbDisableIdx = null;
			// The remaining names are marked unusable one per statement, each enquoted because
			// dictionary names are used exactly as stored.
			for (String szIdxName : llIndices) {
				sbDisableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(),
								szIdxName)).append(" Unusable");

				if (ms_log.isDebugEnabled()) {
					ms_log.debug("disableEdgeTableIndices: disable index stmt: ",
							sbDisableIdx.toString());
				}
				if (ms_bShowProgress) {
					ms_log.info("disableEdgeTableIndices: disable index stmt: ",
							sbDisableIdx.toString());
				}

				ps = null;

				iErrorCode = 1418;
				try {
					if (ms_log.isDebugEnabled())
						ms_log.debug("disableEdgeTableIndices: szStmt ",
								sbDisableIdx.toString());

					ps = getOracle().getConnection().prepareStatement(
							sbDisableIdx.toString());

					ps.execute();
					ms_log.debug("disableEdgeTableIndices: done successfully");
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == iErrorCode) {
						ms_log.debug("disableEdgeTableIndices: ignore error per request "
								+ iErrorCode
								+ ", [ "
								+ sbDisableIdx.toString() + " ]");
					} else {
						ms_log
								.debug("disableEdgeTableIndices: hit unexpected exception");
						throw sqle;
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}
				}
			}
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("disableEdgeTableIndices: hit SQLException", ex);
			}

			throw ex;
		}

		return (llIndicesToReturn);
	}

	/**
	 * Re-enables the trigger and then recreates the distinct vertex table's unique index and
	 * rebuilds the others from the list disableDistinctVertexTable returned.
	 */
	@Deprecated
	public void rebuildDistinctVertexTable(List<String> llIndices, int dop,
			String szOptions) throws SQLException {
		validateDistinctTableForDbVersion("Rebuild trigger and indices for distinct table", OracleVertexBase.class);
		alterDistinctVertexTableTriggers(true);

		rebuildVertexTableIndices(llIndices, dop, false, szOptions);
	}

	/**
	 * As with the disable step, the trigger is touched only on supported versions; the skeleton
	 * table indexes are rebuilt either way.
	 */
	public void rebuildDistinctEdgeTable(List<String> llIndices, int dop,
			String szOptions) throws SQLException {
		if (isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES)) {
			ms_log.debug("RebuildDistinctEdgeTable: rebuild trigger");
			alterDistinctEdgeTableTriggers(true);
		}
		rebuildEdgeTableIndices(llIndices, dop, false, szOptions);
	}

	public void rebuildVertexTableIndices(List<String> llIndices, int dop,
			boolean rebuildVTIndices, String szOptions)
			throws SQLException {
		try {
			String szTableName;
			String szUQName;

			// true works on VT$, whose unique index covers (VID, K); false on the distinct vertex
			// table, whose unique index covers VID alone.
			if (rebuildVTIndices) {
				szTableName = getVertexTabName();
				szUQName = getVertexTabIdxName("UQ");
			} else {
				szTableName = getDistinctVertexTabName();
				szUQName = getDistinctVertexTabIdxName("UQ");
			}

			// With dop 4 and hash partitioning on, the VT$ statement reads: Create Unique Index
			// <index> On <table> ( VID, K) local PARALLEL 4  NOLOGGING.
			StringBuilder sbCreateIdx = new StringBuilder(
					"\nCreate Unique Index ").append(szUQName).append(" On ")
					.append(szTableName).append("\n( VID");

			if (rebuildVTIndices) {
				sbCreateIdx.append(", K");
			}

			sbCreateIdx.append(")");

			sbCreateIdx.append(getIndexPtnClause());

			// A dop of 1 or less builds the index serially with logging; only a dop above 1 adds
			// PARALLEL n and NOLOGGING.
			if (dop > 1) {
				sbCreateIdx.append("PARALLEL ").append(dop).append(
						getTbsClause()).append(" NOLOGGING ");
			}

			if (ms_log
					.isDebugEnabled())
				ms_log
						.debug("rebuildVertexTableIndices: create index stmt: ",
								sbCreateIdx.toString());

			if (ms_bShowProgress) {
				ms_log
						.info("rebuildVertexTableIndices: create index stmt: "
								+ sbCreateIdx.toString());
			}
			PreparedStatement ps = null;
			try {
				// The partitioning event is set to 1 before each DDL and back to 0 in the finally
				// block, so the session setting is reset even when the DDL fails.
				SQLUtils.setEventForPartitioning(getOracle().getConnection(),
						1);

				ps = getOracle().getConnection().prepareStatement(
						sbCreateIdx.toString());

				ps.execute();
			} finally {
				if (ps != null) {
					ps.close();
					ps = null;
				}

				SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
			}

			// remove unique index from the index list to be rebuilt
			llIndices.remove(stripSchema(szUQName).toUpperCase());

			StringBuilder sbEnableIdx = null;
			// The list passed in has lost the unique index above, so this loop rebuilds only the
			// indexes that were marked unusable; the caller's list is modified in place.
			for (String szIdx : llIndices) {
				sbEnableIdx = new StringBuilder("\nAlter Index ").append(
						Util.enquoteTableName(getOracle().getConnection(), szIdx))
						.append(" Rebuild");

				if (dop > 1) {
					sbEnableIdx.append(" PARALLEL ").append(dop).append(
							" NOLOGGING ");
				}

				if (ms_log
						.isDebugEnabled())
					ms_log
							.debug(
									"rebuildVertexTableIndices: rebuild table index stmt: ",
									sbEnableIdx
											.toString());

				if (ms_bShowProgress) {
					ms_log
							.info(
									"rebuildVertexTableIndices: rebuild table index stmt: ",
									sbEnableIdx
											.toString());
				}

				try {
					SQLUtils.setEventForPartitioning(getOracle()
							.getConnection(), 1);

					ps = getOracle().getConnection().prepareStatement(
							sbEnableIdx.toString());

					ps.execute();
				} catch (SQLException sqle) {
					// On error code 14086, the rebuild falls back to rebuilding the index
					// partition by partition. Any other error fails the rebuild.
					if (sqle.getErrorCode() == 14086) {
						rebuildAllIndexPartitions(szIdx, dop);
					} else {
						throw sqle;
					}
				} finally {
					if (ps != null) {
						ps.close();
						ps = null;
					}

					SQLUtils.setEventForPartitioning(getOracle()
							.getConnection(), 0);
				}
			}

			// The rebuild is committed once, after every index is done; a failure part way leaves
			// the indexes rebuilt so far as they are.
			getOracle().commitTransaction();
		} catch (SQLException ex) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("rebuildVertexTableIndices: hit SQLException", ex);
			}

			throw ex;
		}
	}

	/**
	 * Returns a single space, keeping PARALLEL n apart from the NOLOGGING keyword in the create
	 * statements.
	 */
	private String getTbsClause() {
		return " ";
	}



    /**
     * Rebuild of indexes of the edge table
     *
     * @param llIndices List of edge table index names.
     * @param dop Degree of parallelism (user-defined parameter)
     * @param rebuildGEIndices Whether the g$_e table indices should be rebuilt (true) or the g_e table indices (false)
     * @param szOptions Options specified by the user
     **/
    public void rebuildEdgeTableIndices(List<String> llIndices, int dop, boolean rebuildGEIndices, String szOptions)throws SQLException {
        try {
            String szTableName,  szUQName;
            // true works on GE$, false on the skeleton table GT$; the GE$ indexes carry an extra K
            // or VN column.
            if(rebuildGEIndices) {
                szTableName = getEdgeTabName();
                szUQName = getEdgeTabIdxName("UQ");
            }
            else {
                szTableName = getSkeletonTabName();
                szUQName = getSkeletonTabIdxName("UQ");
            }

            //create the unique index
            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ").append(szTableName)
                .append("\n( EID");
            // The GE$ unique index covers (EID, K); the skeleton one covers EID alone.
            if(rebuildGEIndices) {
                sbCreateIdx.append(", K");
            }
            sbCreateIdx.append(")");
            sbCreateIdx.append(getIndexPtnClause());
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            PreparedStatement ps = null;
            try {
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            llIndices.remove(stripSchema(szUQName).toUpperCase());

            //create the SDE index
            String szSDEName;
            if(rebuildGEIndices) {
                szSDEName = getEdgeTabIdxName("SDE");
            }
            else {
                szSDEName = getSkeletonTabIdxName("SDE");
            }

            // SDE index: ( SVID, DVID, EID, VN ) on GE$ or ( SVID, DVID, EID ) on the skeleton
            // table, with the same local and parallel suffixes as the unique index.
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szSDEName).append(" On ").append(szTableName)
                .append("\n( SVID, DVID, EID");
            if(rebuildGEIndices) {
                sbCreateIdx.append(", VN");
            }
            sbCreateIdx.append(" )");
            sbCreateIdx.append(getIndexPtnClause());
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            try {
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            llIndices.remove(stripSchema(szSDEName).toUpperCase());

            //create the DSE index
            String szDSEName;
            if(rebuildGEIndices) {
                szDSEName = getEdgeTabIdxName("DSE");
            }
            else {
                szDSEName = getSkeletonTabIdxName("DSE");
            }
            // DSE index over the same columns with the first two reversed: ( DVID, SVID, EID )
            // plus VN on GE$.
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szDSEName).append(" On ").append(szTableName)
                .append("\n( DVID, SVID, EID");
            if(rebuildGEIndices) {
                sbCreateIdx.append(", VN");
            }
            sbCreateIdx.append(")");
            sbCreateIdx.append(getIndexPtnClause());
            if (dop > 1) {
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            if(ms_bShowProgress) {
                ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            }
            try {
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
                SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
            }
            llIndices.remove(stripSchema(szDSEName).toUpperCase());

            //rebuild the remaining indexes
            StringBuilder sbEnableIdx = null;
            // Every index other than UQ, SDE and DSE is rebuilt in place; error 14086 switches
            // that one index to partition-by-partition rebuilding and any other error aborts.
            for(String szIdx : llIndices) {
                sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");
                if (dop > 1) {
                    sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
                }
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
                }
                try {
                    SQLUtils.setEventForPartitioning(getOracle().getConnection(), 1);
                    ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                    ps.execute();
                }
                catch(SQLException sqle) {
                    // a partitioned index cannot be rebuilt as a whole; rebuild it partition by partition
                    if(sqle.getErrorCode() == 14086)
                        rebuildAllIndexPartitions(szIdx, dop);
                    else
                        throw sqle;
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                    SQLUtils.setEventForPartitioning(getOracle().getConnection(), 0);
                }
            }
            // Single commit after all edge indexes are done.
            getOracle().commitTransaction();
        }
        catch (SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildEdgeTableIndices: hit SQLException", ex);
            }
            throw ex;
        }
    }

    private void rebuildAllIndexPartitions(String szIdx, int iDop) throws SQLException {
        // The index name is enquoted once for the ALTER statements, while the dictionary lookup
        // below binds the raw upper-cased name.
        String chkSzIdx = Util.enquoteTableName(getOracle().getConnection(), szIdx);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildAllIndexPartitions: start with ", szIdx + " with iDOP " + iDop);
        }
        CallableStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> slPtns = new ArrayList<String>();
        try {
            // Lists the index's partitions from USER_IND_PARTITIONS by upper-cased name; the USER
            // = ? test compares the session user with the connected user name.
            String szQuery = "select PARTITION_NAME from USER_IND_PARTITIONS where INDEX_NAME = ? AND user = ?";
            stmt = getOracle().getConnection().prepareCall(szQuery);
            stmt.setString(1, szIdx.toUpperCase());
            stmt.setString(2, getOracle().getUsername().toUpperCase());
            rs = stmt.executeQuery();
            while (rs.next()) {
                String szPtnName = rs.getString(1);
                slPtns.add(szPtnName);
                ms_log.debug("rebuildAllIndexPartitions: partition ", szPtnName);
            }
        }
        catch(SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildAllIndexPartitions: hit SQLException", ex);
            }
            throw ex;
        }
        finally {
            OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, stmt);
        }
        // An index with no partitions is left alone. Otherwise it is set to NOLOGGING once and
        // each partition is rebuilt in its own statement, for example alter index "IDX" rebuild
        // partition "P1" parallel 4.
        if(slPtns.size() > 0) {
            String szNologging = "alter index " + chkSzIdx + " nologging";
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", szNologging);
            }

            PreparedStatement ps = null;
            try {
                ps = getOracle().getConnection().prepareStatement(szNologging);
                ps.execute();
            }
            finally {
                if (ps != null) {ps.close(); ps = null;}
            }

            for(int idx = 0; idx < slPtns.size(); idx++) {
                StringBuilder sb = new StringBuilder();
                sb.append("alter index ").append(chkSzIdx).append(" rebuild partition ").
                append(Util.enquoteTableName(getOracle().getConnection(), slPtns.get(idx))).
                append(" parallel ").append(iDop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", sb.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sb.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
        }
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildAllIndexPartitions: done");
        }
    }

    public List<String> disableVertexTableConstraints() throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableVertexTableConstraints: started");
        }
        LinkedList<String> constraints = disableConstraints(getVertexTabName());
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableVertexTableConstraints: done");
        }
        return constraints;
    }

    public List<String> disableEdgeTableConstraints() throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableEdgeTableConstraints: started");
        }
        LinkedList<String> constraints = disableConstraints(getEdgeTabName());
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("disableEdgeTableConstraints: done");
        }
        return constraints;
    }

    /**
     * Disables the table's constraints one at a time and returns their names for
     * rebuildConstraints; a failure rethrows at that constraint and leaves the earlier ones
     * disabled.
     */
    private LinkedList<String> disableConstraints(String szTableName) throws SQLException {
        LinkedList<String> llConstraints = null;
        try {
            llConstraints = getConstraintNames(szTableName);
            StringBuilder sbDisableConstraint = null;
            // Constraint names are enquoted, while the table name is used as the qualified name
            // returned by the getter.
            for(String szConstraintName : llConstraints) {
                sbDisableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Disable Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraintName));
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("disableConstraints: disable constraint stmt: ", sbDisableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("disableConstraints: disable constraint stmt: ", sbDisableConstraint.toString());
                }

                PreparedStatement ps = null;
                try {
                    ps = getOracle().getConnection().prepareStatement(sbDisableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
            return llConstraints;
        }
        catch (SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("disableConstraints: hit SQLException", ex);
            }
            throw ex;
        }
    }

    public void rebuildVertexTableConstraints(List<String> llConstraints, int dop, String szOptions) throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildVertexTableConstraints: started");
        }
        rebuildConstraints(getVertexTabName(), llConstraints, dop, szOptions);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildVertexTableConstraints: done");
        }
    }

    public void rebuildEdgeTableConstraints(List<String> llConstraints, int dop, String szOptions) throws SQLException {
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildEdgeTableConstraints: started");
        }
        rebuildConstraints(getEdgeTabName(), llConstraints, dop, szOptions);
        if(ms_log.isDebugEnabled()) {
            ms_log.debug("rebuildEdgeTableConstraints: done");
        }
    }

    private void rebuildConstraints(String szTableName, List<String> llConstraints, int dop, String szOptions) throws SQLException {
        ResultSet rs = null;
        try {
            StringBuilder sbEnableConstraint = null;
            for(String szConstraint : llConstraints) {
                // The table's current DEGREE is read for each constraint so it can be restored
                // afterwards; the dictionary value is trimmed before parsing, and a missing row
                // keeps 1.
                ResultSet rsDop = getOracle().executeQueryWithArg("Select DEGREE from ALL_Tables where OWNER = ? and TABLE_NAME = ?", getGraphOwner().replace("\"", ""), stripSchema(szTableName).toUpperCase());
                int iOriginalDop = 1;

                if(rsDop.next()) {
                    iOriginalDop = Integer.parseInt(rsDop.getString(1).trim());
                }

                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part1: original table degree = ", Integer.valueOf(iOriginalDop));
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part1: original table degree = ", Integer.valueOf(iOriginalDop));
                }
                // Four statements per constraint: enable novalidate, set the table to parallel
                // dop, enable validate, then set the degree back. With dop 8 and an original
                // degree of 1 the validate step runs while the table is at parallel 8, and the
                // table ends at parallel 1.
                sbEnableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Modify Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraint))
                    .append(" enable novalidate ");
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part2: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part2: ", sbEnableConstraint.toString());
                }
                PreparedStatement ps = null;
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                sbEnableConstraint = new StringBuilder("\nAlter Table ").append(szTableName).append(" parallel ").append(dop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part3: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part3: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                sbEnableConstraint = new StringBuilder("\nAlter Table ")
                    .append(szTableName)
                    .append(" Modify Constraint ")
                    .append(Util.enquoteNameSQLName(getOracle().getConnection(), szConstraint))
                    .append(" enable validate ");
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part4: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part4: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }

                // Restores the degree read at the start of this iteration, so the table's parallel
                // setting matches what it was before.
                sbEnableConstraint = new StringBuilder("\nAlter Table ").append(szTableName).append(" parallel ").append(iOriginalDop);
                if(ms_log.isDebugEnabled()) {
                    ms_log.debug("rebuildConstraints: enable table constraint stmt part5: ", sbEnableConstraint.toString());
                }
                if(ms_bShowProgress) {
                    ms_log.info("rebuildConstraints: enable table constraint stmt part5: ", sbEnableConstraint.toString());
                }
                try {
                    ps = getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
                    ps.execute();
                }
                finally {
                    if (ps != null) {ps.close(); ps = null;}
                }
            }
        }
        catch(SQLException ex) {
            if(ms_log.isDebugEnabled()) {
                ms_log.debug("rebuildConstraints: hit SQLException", ex);
            }
            throw ex;
        }
        finally {
            if(rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Closes the seven statement fields through the quiet-close helper; dispose calls it before
     * clearing the queue and caches.
     */
    private void closeStatements() {
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csGetInternalID);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_csDeleteVertex);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psDeleteEdge);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetSCN);
        OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetPtnNum);
    }







  /**
   * Total edges added through addEdge; every 10000th one is logged at info level.
   */
  private long                   m_lCntAddEdge               = 0;

  
  private void initStatements() throws SQLException
  {
    // The delete statements embed getVertexTabName and getEdgeTabName in their text, so this must
    // run after initTableNames, which init guarantees.
    ms_log.debug("initStatements: start");

    // Turns a non-numeric element id into a number: the bound string is hashed with
    // sys_op_combined_hash, divided by 4 and returned in out parameter 2, read with getLong.
    // addEdge, addVertexById, getEdge and getVertex share it, so writer and reader derive the same
    // id.
    m_csGetInternalID = m_oracle.getConnection().prepareCall
    (
        "\n" +
        " declare r number; \n" +
        " begin \n" +
        "   select sys_op_combined_hash(:1)/4 into r from dual ; \n" +
        "   :2 := r; \n" +
        " end;");

    // Placeholders in order: owner, table, label flag, vid, label, number format, time format,
    // vts, vte, then the name, type, string value and numeric value arrays. The block first
    // deletes every row of the vid, so writing a vertex replaces all its rows instead of merging
    // them.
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

     // Position 5, the label, is marked for the national character set once here;
     // setInsertVertexParameters marks it again for every vertex it binds.
     m_csAddVertex.setFormOfUse(5, OracleCallableStatement.FORM_NCHAR);

    // Placeholders run :1, :2, :4 to :14 and :16, fourteen in all; setInsertEdgeParameters binds
    // fourteen values in the same order: owner, table, eid, source vid, destination vid, label,
    // number format, time format, vts, vte and the name, type, string and numeric arrays. Like the
    // vertex block, it deletes the edge's rows before inserting.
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

    // Marks position 7 for the national character set once at preparation; the label at position 6
    // is marked by setInsertEdgeParameters for each edge.
    m_csAddEdge.setFormOfUse(7, OracleCallableStatement.FORM_NCHAR);

    // The vertex delete and the edge delete run in one block with the same id, so removing a
    // vertex also removes every edge that starts or ends at it.
    m_csDeleteVertex = m_oracle.getConnection().prepareCall
    (
        "declare n number; " +
        "begin " +
        "n := :1; " +
        "  delete /*+ parallel(1) */ from " + getVertexTabName() + " where VID = n; " +
        "  delete /*+ parallel(1) */ from " + getEdgeTabName() + " where SVID=n or DVID=n; " +
        "end; ");

    // Edge rows are keyed by eid, so one execution removes all property rows of the edge.
    m_psDeleteEdge = m_oracle.getConnection().prepareStatement
      ("delete /*+ parallel(1) */ from " + getEdgeTabName() + " where eid = :1");
  }

  /**
   * Looks up the data source, sets the locale, takes one connection and wraps it together with the
   * data source.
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

      // This throw is caught by the handler below, so the caller receives it wrapped in a
      // RuntimeException after the connection is closed.
      if (!(conn instanceof OracleConnection))
        throw new oracle.pg.common.OraclePropertyGraphException(
          "open: the connection from the datasource is not of OracleConnection type. Got "
                                            + conn.getClass().getName());
      return new Oracle((OracleConnection) conn, ds);
    } catch (Exception e) {
      // Any failure, SQLException included, closes the connection if one was obtained and is
      // rethrown as an unchecked RuntimeException.
      if (conn != null) conn.close();
      throw new RuntimeException(e);
    }
  }
  public static Oracle getOracle(PgRdbmsGraphConfig config) throws SQLException {
    // A configured data source id wins over URL, user name and password.
    if (config.getDataSourceId() != null) {
      return getOracle(config.getDataSourceId());
    }
    ms_log.debug("create oracle instance from URI, username and password");
    String jdbcUrl = config.getJdbcUrl();
    assert jdbcUrl.toLowerCase().startsWith("jdbc:oracle:thin:@");
    // The password is read from the raw value map; null stays null and any other object is
    // converted with String.valueOf. The assert above is checked only when assertions are enabled.
    Object password = config.getValues().get(PgRdbmsGraphConfig.Field.PASSWORD);
    return new Oracle(jdbcUrl, config.getUsername(), password == null ? null : String.valueOf(password));
  }

  /**
   * Graphs built from a config own their database wrapper, which m_bIsFromGraphConfig tells
   * dispose to close. Hash partitions, DOP and tablespaces keep their field defaults on this path.
   */
  private OraclePropertyGraph(PgRdbmsGraphConfig config) throws SQLException {
    super(config);
    ms_log.debug("constructor (PgRdbmsGraphConfig): started, set flag to true");
    m_bIsFromGraphConfig=true;
    m_oracle = getOracle(config);
    Connection conn = m_oracle.getConnection();

    m_szGraphName=Util.getValidatedGraphName(conn, config.getName());
    // Without a configured owner the connected user becomes the owner, enquoted like any other
    // owner.
    if (config.getOwner() != null) {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, config.getOwner());
    } else {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, m_oracle.getUsername());
    }
    // Labels are applied to the session only when a security policy is configured, and each of the
    // two labels is optional.
    if (config.getSecurityPolicy() != null) {
      if (config.getLabel() != null) {
        setLabel(config.getSecurityPolicy(), config.getLabel());
      }
      if (config.getRowLabel() != null) {
        setRowLabel(config.getSecurityPolicy(), config.getRowLabel());
      }
    }
    // Only a non-null option string replaces the default empty one; init then creates the tables
    // with these settings.
    if (config.getOptions() != null) {
      m_szOptions = config.getOptions();
    }

    init();
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName) throws SQLException 
  {
    // Defaults to 8 hash partitions; the next constructor adds DOP 4 and empty tablespace,
    // tablespace set and options.
    this(oracle, szGraphName, 8);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum) throws SQLException
  {
    this(oracle, szGraphName, iHashPartitionsNum, 4, "", "", "");
  }

  private OraclePropertyGraph(Oracle oracle, String owner, String szGraphName) throws SQLException {
    // A null owner becomes the connected user name before the main constructor enquotes it.
    this(oracle, owner == null ? oracle.getUsername() : owner, szGraphName, 8, 4, "", "", "");
  }
  /**
   * Returns the enquoted owner, quotes included, or null if a null owner reached the main
   * constructor.
   */
  public String getGraphOwner() {
    return m_szGraphOwner;
  }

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

  private OraclePropertyGraph(Oracle oracle, String szGraphOwner, String szGraphName,
      int iHashPartitionsNum, int iDOP, String szTBS, String szTBSSet, String szOptions) throws SQLException {
    // m_oracle must be set first: name validation, owner quoting and isShardingDb all use its
    // connection.
    m_oracle = oracle;
    m_szGraphOwner = getCheckedGraphOwner(szGraphOwner);
    Connection conn = m_oracle.getConnection();
    m_szGraphName=Util.getValidatedGraphName(conn, szGraphName);
    // A null owner stays null; only the overloads that substitute the connected user guarantee
    // one.
    if (m_szGraphOwner != null) {
      m_szGraphOwner=Util.enquoteNameSQLName(conn, szGraphOwner);
    }

    m_iDefaultNumHashPtns = iHashPartitionsNum;
    m_iDOP = iDOP;
    m_szTBS = szTBS;
    m_szTBSSet = szTBSSet;
    // On a sharded database a tablespace set is required and the session is switched to shard DDL
    // before init issues any DDL.
    if (isShardingDb() && m_szTBSSet == null) {
      throw new oracle.pg.common.OraclePropertyGraphException("Tablespace set cannot be NULL when using a sharding DB");
    }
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
    // Null options become a single space, so later appends such as ",NOLOGGING=F," always have a
    // string to extend.
    if (szOptions != null) {
      m_szOptions = szOptions;
    } else {
      m_szOptions = " ";
    }
    if (ms_log.isDebugEnabled()) {
      // The instance counter advances only when debug logging is on, so it reflects nothing
      // otherwise.
      int iCounter = ms_aiInstances.addAndGet(1);
      ms_log.debug("OraclePropertyGraph: constructor : # ["+ iCounter + "] graph name "+szGraphName+" , iHashPartitionsNum "+iHashPartitionsNum+" , iDOP "+iDOP+" , szTBS "+szTBS+" , szTBSSet "+szTBSSet+" , bShardingDb "+isShardingDb()+" , szOptions "+szOptions);
    }
    init();
  }

  /**
   * Order matters: names must exist before the tables are created and before the delete statements
   * embed them, and the collection types must exist before the add statements, whose blocks
   * declare variables of those types, are used. The caches are created per graph after the
   * statements, and the default to-char formats come last.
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

  private void createInternalStructureObjects() throws SQLException {
    // The four collection types match the descriptors PNAMES_ARRAY, PTYPES_ARRAY,
    // P_STRVALUES_ARRAY and P_NUMVALUES_ARRAY looked up in setPropertyParameters; CREATE OR
    // REPLACE lets every graph run this again.
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE pnames_array AS TABLE OF NVARCHAR2(3100);");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE ptypes_array AS TABLE OF NUMBER;");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE p_strvalues_array AS TABLE OF NVARCHAR2(15000);");
    SQLUtils.createInitialProcedure(getOracle().getConnection(), "CREATE OR REPLACE TYPE p_numvalues_array AS TABLE OF NUMBER;");
  }

  /**
   * Every constructor is private, so these factories are the only way in; each goes through init
   * and therefore calls create_pg and prepares the statements.
   */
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

  /**
   * Builds a graph that owns its database wrapper; dispose closes that wrapper.
   */
  public static OraclePropertyGraph getInstance(PgRdbmsGraphConfig config) throws SQLException {
    return new OraclePropertyGraph(config);
  }

  /**
   * Bound as vts and vte on every row the add statements write; null unless setVTS or setVTE is
   * called, and a change applies only to rows bound afterwards.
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

    // Transient graphs, such as the helpers made by the partitioned readers, reject every update.
    if (isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
          "Property Graph is a transient graph,"+
          " no update operations allowed");
    // Counts edges for progress logging; every 10000th call logs at info level.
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
      // A NumberFormatException from getObjectIdIfLongType means the id is not numeric, and the id
      // then comes from the database hash of getEdgeInternalLabel(id).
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

    // Both vertices must be OracleVertex instances because they are cast; the edge is created with
    // the resolved numeric id.
    e = (OracleEdge)OracleEdge.getInstance(this,
                                   (OracleVertex)outVertex,
                                   (OracleVertex)inVertex,
                                   label,
                                   lID);

    // Nothing is written here: the edge is handed to addUpdatedEdgeWithIndices and returned, and
    // its rows reach the table only when the batches run.
    addUpdatedEdgeWithIndices(e);

    return e;
  }

  public static void setStmtArgumentForDml(int idx, PreparedStatement ps, String szKey, Object objValue) throws java.sql.SQLException, IOException
  {
    // Delegates to SQLUtils, which binds one key and value at position idx.
    SQLUtils.setStmtArgumentForDml(idx,ps,szKey,objValue);
  }




  /**
   * Captured once in the static block from the logger's debug state; guards the costlier debug
   * messages.
   */
  static boolean ms_bDebug = false;

    
  protected void addEdgeInternal (OracleEdgeBase e, boolean updateIndices) 
    throws SQLException, IOException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("addEdgeInternal: start, label ",e.label ());
    }
    // The keys deleted and added on the element since it was last written drive the auto-index
    // maintenance below.
    Set<String> setDelKeys= e.getDeletedKeys();
    // Java-side index maintenance happens only with an enabled edge auto indexer that is not an
    // OracleTextAutoIndex; otherwise both loops are skipped and only the table rows are written.
    updateIndices = updateIndices &&
      (getOracleIndexManager ().isEdgeAutoIndexerEnabled () && 
       (getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0])!= null) && 
       !(getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0]) instanceof OracleTextAutoIndex));
      
    // Deleted keys are removed from the indices before added keys are put, so a key deleted and
    // then added again ends up indexed with its new value.
    if (updateIndices && setDelKeys!= null && setDelKeys.size ()>0) {
      Iterator<String> it= setDelKeys.iterator ();
      for (int idx=0; idx<setDelKeys.size (); idx++) {
        String szKey= it.next ();
        ms_log.debug ("addEdgeInternal: remove K/V property from element in automatic indices");
        getOracleIndexManager ().removePropertyFromIndices (szKey, e);
      }
    }
    Set<String> setAddedKeys= e.getAddedKeys ();

    if (updateIndices &&  setAddedKeys!= null && setAddedKeys.size ()>0) {
      Iterator<String> it= setAddedKeys.iterator ();
      for (int idx=0; idx<setAddedKeys.size (); idx++) {
        String szKey= it.next ();
        Object objVal= e.property (szKey).value ();
        // Only keys the index manager lists as indexed for edges are put, each with the property's
        // current value.
        if (getOracleIndexManager ().containsIndexedKey (szKey, OracleEdgeBase.class) &&
            getOracleIndexManager ().getEdgeAutoIndexer (new Parameter[0]) != null) {
          getOracleIndexManager ()
          .getEdgeAutoIndexer (new Parameter[0])
          .put (szKey, objVal, e);
        }
      }
    }
    // The shared prepared call from initStatements is rebound for this edge; the debug block below
    // only logs its text.
    OracleCallableStatement cs= m_csAddEdge;
    if (ms_bDebug) {
    ms_log.debug ("addEdgeInternal: execute statement string ","\n declare towner varchar2(128); vowner varchar2(128); edgetab varchar2(128); vedgetab varchar2(128);\n"+
                  "         s number; svid number; dvid number; el nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); \n         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n"+
                  "         pvn_array p_numvalues_array; vt timestamp(6) with time zone; t number; \n         vn number; k nvarchar2(3100); sql_stmt varchar2(32000); vs nvarchar2(15000);\n"+
                  " begin \n"+
                  "   towner   := :1; \n"+
                  "   edgetab := :2; \n"+
                  "   s   := :4; \n"+
                  "   svid := :5; \n"+
                  "   dvid := :6; \n"+
                  "   el  := :7; \n"+
                  "   nf  := :8; \n"+
                  "   df  := :9; \n"+
                  "   vts := :10; \n"+
                  "   vte := :11; \n"+
                  "   pn_array := :12; \n"+
                  "   pt_array := :13; \n"+
                  "   pv_array := :14; \n"+
                  "   pvn_array := :16; \n"+
                  "   vedgetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n"+
                  "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n"+
                  "   sql_stmt := 'delete from ' || vowner || '.' || vedgetab || ' where eid = :s '; \n"+
                  "   execute immediate sql_stmt using s; \n"+
                  "     begin \n"+
                  "       if pn_array is NULL or pn_array is empty then \n"+
                  "         sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n"+
                  "                          ' (eid, SVID, DVID, EL, k, vts, vte)  \n"+
                  "                           values(:s, :svid, :dvid, :el, '' '', :vts, :vte)';\n"+
                  "         execute immediate sql_stmt using s, svid, dvid, el, vts, vte; \n"+
                  "       else \n"+
                  "         for i in pn_array.FIRST .. pn_array.LAST\n"+
                  "           loop \n"+
                  "             t := pt_array(i);\n"+
                  "             if (t = 5) then \n"+
                  "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n"+
                  "             else \n"+
                  "               vt := null; \n"+
                  "             end if; \n"+
                  "             vn := pvn_array(i); \n"+
                  "             k  := pn_array(i); \n"+
                  "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n"+
                  "               when t in (5) then \n"+
                  "                 vs:= to_char(vt, df); \n"+
                  "               else vs:= pv_array(i);\n"+
                  "             end case; \n"+
                  "             if (t >= 1) then \n"+
                  "               sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n"+
                  "                          ' (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte)  \n"+
                  "                           values(:s, :svid, :dvid, :el, nvl(:k, '' ''), :t, :vs, :vn, \n"+
                  "                                  :vt, :vts, :vte)';\n"+
                  "               execute immediate sql_stmt using s, svid, dvid, el, k, t, vs, vn, vt, vts, vte; \n"+
                  "             end if;\n"+
                  "           end loop;\n"+
                  "       end if; \n"+
                  "     exception \n"+
                  "       when others then -- need to detect unique key violation \n"+
                  "         raise; \n"+
                  "     end;\n"+
                  " end;");
    }
    // The bound call joins the batch and runs only when the count reaches a multiple of
    // getBatchSize(); with a batch size of 1000 the 1000th edge runs the batch and resets the
    // count, and the rest wait for flushUpdates. A batch size of 0 would make the modulo throw
    // ArithmeticException.
    setInsertEdgeParameters (cs, e);
    cs.addBatch ();
    m_lBatchEdgeInserts++;
    if (m_lBatchEdgeInserts%getBatchSize () ==0) {
      m_csAddEdge.executeBatch ();
      m_lBatchEdgeInserts= 0;
    }
  }
  private long m_lCntAddVertex= 0;
  /**
   * To-char formats for numbers and timestamps, bound into every add statement and used by
   * parseValueToCharSQLFormatString; init sets both defaults.
   */
  private String m_szNumerToCharSqlFormat;
  private String m_szTimeToCharSqlFormat;

  @Deprecated public OracleVertexBase addVertexById (Object id) {
    if (ms_log.isDebugEnabled ()) {
      if (id==null)
        ms_log.debug ("addVertex: start with null object id ");
      else
        ms_log.debug ("addVertex: start with non-null object id ",id.toString ());
    }
    // Same rules as addEdge: transient graphs reject the call, the counter logs every 10000th
    // vertex, and non-numeric ids are hashed in the database.
    if (isTransientPropertyGraphInstance ())
      throw  new oracle.pg.common.OraclePropertyGraphException ("Property Graph is a transient graph, no update operations allowed");
    m_lCntAddVertex++;
    if (m_lCntAddVertex%10000==0 && ms_log.isInfoEnabled ())
      ms_log.info ("addVertex: m_lCntAddVertex ", Long.toString (m_lCntAddVertex));
    Long lID= null;
    try {
      lID= getObjectIdIfLongType (id);
    } catch (NumberFormatException nfe) {
      // non-numeric id: resolve the internal id through the database
      try {
        String szVertexInternal= getVertexInternalLabel (id);
        m_csGetInternalID.setString (1, szVertexInternal);
        m_csGetInternalID.registerOutParameter (2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute ();
        lID= m_csGetInternalID.getLong (2);
      } catch (SQLException sqle) {
        ms_log.debug ("addVertex: SQLException ", sqle);
        throw  new oracle.pg.common.OraclePropertyGraphException (sqle);
      }
    }

    // Nothing is written here: the vertex is handed to addUpdatedVertex and returned.
    OracleVertex v= OracleVertex.getInstance (this, lID);

    addUpdatedVertex (v);
    return v;
  }
  protected void removeVertexInternal (OracleVertexBase v)
    throws SQLException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("removeVertexInternal: start removing Vertex ",(Object)v.id());
    }
      // The id must be a Long because it is cast directly; the delete joins the batch and runs
      // when the count reaches a multiple of getBatchSize() or in flushUpdates.
      m_csDeleteVertex.setLong (1, (Long)v.id ());
      m_csDeleteVertex.addBatch ();
      m_lBatchVertexDeletes++;
      if (m_lBatchVertexDeletes%getBatchSize () ==0) {
        m_csDeleteVertex.executeBatch ();
        m_lBatchVertexDeletes= 0;
      }
      if (ms_bDebug) {
        ms_log.debug ("removeVertex: remove vertex from auto-indices");
      }
      // The vertex leaves the auto indices at once, even while its delete still waits in the
      // batch.
      getOracleIndexManager ().remove (v, false);
    }
  protected void removeEdgeInternal (OracleEdgeBase e) throws SQLException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("removeEdgeInternal: start removing Edge ",(Object)e.id());
    }
      // Same batching as vertex deletes; flushUpdates runs edge deletes before vertex deletes.
      m_psDeleteEdge.setLong (1, (Long) e.id ());
      m_psDeleteEdge.addBatch ();
      m_lBatchEdgeDeletes++;
      if (m_lBatchEdgeDeletes%getBatchSize () ==0) {
        m_psDeleteEdge.executeBatch ();
        m_lBatchEdgeDeletes= 0;
      }
      if (ms_bDebug) {
        ms_log.debug ("removeVertex: remove edge from auto-indices");
      }
      getOracleIndexManager ().remove (e, false);
  }
  /**
   * Used as nf by the add statements and parseValueToCharSQLFormatString; init sets it to TM9, and
   * a later value applies to rows bound afterwards.
   */
  public void setNumberToCharSqlFormatString (String format) {
      m_szNumerToCharSqlFormat= format;
    }
    public String getNumberToCharSqlFormatString () {
      return  m_szNumerToCharSqlFormat;
    }
  /**
   * Used as df for timestamps in the same places; init sets a pattern with nine fractional digits
   * and a time zone offset.
   */
  public void setTimeToCharSqlFormatString (String format) {
    m_szTimeToCharSqlFormat= format;
  }
  public String getTimeToCharSqlFormatString () {
    return m_szTimeToCharSqlFormat;
  }
  protected void addVertexInternal (OracleVertexBase v,
      boolean updateIndices) 
      throws SQLException, IOException {
    if (ms_log.isDebugEnabled ()) {
      ms_log.debug ("addVertexInternal: start with Vertex ",(Object)v.id());
    }
    Set<String> setDelKeys= v.getDeletedKeys();
    // Same gating as addEdgeInternal, using the vertex auto indexer.
    updateIndices = updateIndices &&
      (getOracleIndexManager ().isVertexAutoIndexerEnabled () && 
       (getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0])!= null) && 
       !(getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0]) instanceof OracleTextAutoIndex));
      
    if (updateIndices && setDelKeys!= null && setDelKeys.size ()>0) {
      Iterator<String> it= setDelKeys.iterator ();
      for (int idx=0; idx<setDelKeys.size (); idx++) {
        String szKey= it.next ();
        ms_log.debug ("addVertexInternal: remove K/V property from element in automatic indices");
        getOracleIndexManager ().removePropertyFromIndices (szKey, v);
      }
    }
    
    Set<String> setAddedKeys= v.getAddedKeys ();
    
    // Added keys are indexed only if the index manager lists them as indexed for vertices.
    if (updateIndices && setAddedKeys!= null && setAddedKeys.size ()>0) {
      Iterator<String> it= setAddedKeys.iterator ();
      for (int idx=0; idx<setAddedKeys.size (); idx++) {
        String szKey= it.next ();
        Object objVal= v.property (szKey).value ();
        if (getOracleIndexManager ().containsIndexedKey (szKey, OracleVertexBase.class) &&
            getOracleIndexManager ().getVertexAutoIndexer (new Parameter[0]) != null) {
          getOracleIndexManager ()
          .getVertexAutoIndexer (new Parameter[0])
          .put (szKey, objVal, v);
        }
      }
    }
    OracleCallableStatement cs= m_csAddVertex;
    if (ms_bDebug) {
      ms_log.debug ("addVertexInternal: execute statement string ","\n declare towner varchar2(128); vowner varchar2(128); vertextab varchar2(128); vvertextab varchar2(128);\n"+
                    "         s number; vl nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); vs nvarchar2(15000);\n"+
                    "         vts date; vte date; pn_array pnames_array; pt_array ptypes_array; pv_array p_strvalues_array;\n"+
                    "         pvn_array p_numvalues_array; vl_str nvarchar2(200); vl_val_str nvarchar2(200); \n"+
                    "         vt timestamp(6) with time zone; populate_vl number; t number; vn number;  k nvarchar2(3100);\n"+
                    "         sql_stmt varchar2(32000); \n"+
                    " begin \n"+
                    "   towner   := :1; \n"+
                    "   vertextab := :2; \n"+
                    "   populate_vl := :3; \n"+
                    "   s   := :4; \n"+
                    "   vl  := :5; \n"+
                    "   nf  := :6; \n"+
                    "   df  := :7; \n"+
                    "   vts := :8; \n"+
                    "   vte := :9; \n"+
                    "   pn_array := :10; \n"+
                    "   pt_array := :11; \n"+
                    "   pv_array := :12; \n"+
                    "   pvn_array := :13; \n"+
                    "   vl_str := ''; \n"+
                    "   vl_val_str := ''; \n"+
                    "   if (populate_vl = 1) then \n"+
                    "     vl_str := 'vl,'; \n"+
                    "     vl_val_str := ':vl,'; \n"+
                    "   end if; \n"+
                    "   vvertextab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n"+
                    "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n"+
                    "   sql_stmt := 'delete from ' || vowner || '.' || vvertextab || ' where vid = :s '; \n"+
                    "   execute immediate sql_stmt using s; \n"+
                    "     begin \n"+
                    "       if pn_array is NULL or pn_array is empty then \n"+
                    "         sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n"+
                    "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n"+
                    "                           values(:s, ' || vl_val_str || ''' '', null, null, null, null, :vts, :vte)';\n"+
                    "         if (populate_vl = 1) then \n"+
                    "           execute immediate sql_stmt using s, vl, vts, vte; \n"+
                    "         else \n"+
                    "           execute immediate sql_stmt using s, vts, vte; \n"+
                    "         end if;\n"+
                    "       else \n"+
                    "         for i in pn_array.FIRST .. pn_array.LAST\n"+
                    "           loop \n"+
                    "             t := pt_array(i);\n"+
                    "             if (t = 5) then \n"+
                    "               vt := to_timestamp_tz(pv_array(i), 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n"+
                    "             else \n"+
                    "               vt := null; \n"+
                    "             end if; \n"+
                    "             vn := pvn_array(i); \n"+
                    "             k  := pn_array(i); \n"+
                    "             case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n"+
                    "               when t in (5) then \n"+
                    "                 vs:= to_char(vt, df); \n"+
                    "               else vs:= pv_array(i);\n"+
                    "             end case; \n"+
                    "             if (t >= 1) then \n"+
                    "               sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n"+
                    "                          ' (vid, ' || vl_str || ' k, t, v, vn, vt, vts, vte)  \n"+
                    "                           values(:s, ' || vl_val_str || ' nvl(:k, '' ''), :t, :vs, :vn, \n"+
                    "                                  :vt, :vts, :vte)';\n"+
                    "               if (populate_vl = 1) then \n"+
                    "                 execute immediate sql_stmt using s, vl, k, t, vs, vn, vt, vts, vte; \n"+
                    "               else \n"+
                    "                 execute immediate sql_stmt using s, k, t, vs, vn, vt, vts, vte; \n"+
                    "               end if;\n"+
                    "             end if;\n"+
                    "           end loop;\n"+
                    "       end if; \n"+
                    "     exception \n"+
                    "       when others then -- need to detect unique key violation \n"+
                    "         raise; \n"+
                    "     end;\n"+
                    " end;");
    }
    // The block writes one row per property, skipping entries whose type is below 1; a vertex
    // without properties gets one row with key ' ' and null type so that it still exists. Rows
    // reach the table when the batch count hits a multiple of getBatchSize() or flushUpdates runs.
    setInsertVertexParameters (cs, v);
    cs.addBatch ();
    m_lBatchVertexInserts++;
    if (m_lBatchVertexInserts%getBatchSize () ==0) {
      m_csAddVertex.executeBatch ();
      m_lBatchVertexInserts= 0;
    }
  }

  public int getDatabaseMajorVersion() {
    try {
      // -1 marks a version not yet read; a failed lookup leaves it, so the next call retries, and
      // the SQLException is rethrown unchecked.
      if (dbMajorVersion == -1) {
        dbMajorVersion = SQLUtils.getDatabaseMajorVersion(getOracle().getConnection());
      }
      return dbMajorVersion;
    } catch (SQLException sqle) {
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    }
  }
    
    public String getOpgVersion() {
        try {
            // null marks a version not yet read, with the same retry behaviour as the major
            // version.
            if (opgVersion == null) {
                opgVersion = SQLUtils.getOpgVersion(getOracle().getConnection());
            }
            return opgVersion;
        } catch (SQLException sqle) {
            throw new oracle.pg.common.OraclePropertyGraphException(sqle);
        }
    }

  /**
   * Decides whether vl is selected and bound; called for every vertex read and write, but the
   * version lookups behind it are cached.
   */
  public boolean supportVertexLabels() {
    return isFeatureSupported(SQLUtils.DbFeature.VERTEX_LABELS);
  }

    /**
     * Feature support is decided from the cached database major version and OPG version together.
     */
    public boolean isFeatureSupported(SQLUtils.DbFeature dbFeature) {
        return dbFeature.isSupported(getDatabaseMajorVersion(), getOpgVersion());
    }

  private void setInsertVertexParameters (OracleCallableStatement cs,
      OracleVertexBase v) throws SQLException, IOException {
    int idx= 1;
    // Positions 1 to 9 follow the block's placeholder order: owner, table, label flag, vid, label,
    // number format, time format, vts, vte.
    cs.setString (idx++, getGraphOwner ());
    cs.setString (idx++, m_szVertexTabName);
    // 1 makes the block include the vl column in its inserts; 0 leaves it out.
    cs.setInt    (idx++, supportVertexLabels() ? 1 : 0);
    cs.setLong   (idx++, ((Long) v.id ()).longValue ());
      // Without label support the label is bound as null, and the block ignores it because the
      // flag bound above is 0.
      String label = null;
      if (supportVertexLabels())
        label = v.label();
      cs.setString (idx, label);
      // bind the label in the national character set form
      cs.setFormOfUse (idx++, OraclePreparedStatement.FORM_NCHAR);
    cs.setString (idx++, getNumberToCharSqlFormatString ());
    cs.setString (idx++, getTimeToCharSqlFormatString ());
    cs.setDate (idx++, getVTS ());
    cs.setDate (idx++, getVTE ());
    // idx is 10 here, so the four property arrays fill positions 10 to 13.
    Set<String> setKeys= v.keys ();
    setPropertyParameters (cs, idx, setKeys, v);
  }
  private void setInsertEdgeParameters (OracleCallableStatement cs,
      OracleEdgeBase e) throws SQLException, IOException {
    int idx= 1;
    cs.setString (idx++, getGraphOwner ());
    cs.setString (idx++, m_szEdgeTabName);
    // The edge id and both end vertex ids must be Longs because they are cast directly.
    cs.setLong (idx++, ((Long) e.id ()).longValue ());
    cs.setLong (idx++, ((Long)(e.outVertex ()).id ()).longValue ());
    cs.setLong (idx++, ((Long)(e.inVertex ()).id ()).longValue ());
    String szEdgeLabel= e.label ();
    // An empty label is stored as OracleEdge.EMPTY_LBL, which readEdgeFromDB turns back into ""; a
    // null label is bound as null.
    if (szEdgeLabel!= null && szEdgeLabel.isEmpty ()) {
      szEdgeLabel= OracleEdge.EMPTY_LBL;
    }
    cs.setString (idx, szEdgeLabel);
    // bind the label in the national character set form
    cs.setFormOfUse (idx++, OraclePreparedStatement.FORM_NCHAR);
    cs.setString (idx++, getNumberToCharSqlFormatString ());
    cs.setString (idx++, getTimeToCharSqlFormatString ());
    cs.setDate (idx++, getVTS ());
    cs.setDate (idx++, getVTE ());
    // idx is 11 here, so the property arrays fill positions 11 to 14, the last four placeholders
    // of the edge block.
    Set<String> setKeys= e.keys ();
    setPropertyParameters (cs, idx, setKeys, e);
  }
  protected void setPropertyParameters (CallableStatement cs,
      int idx,
      Set<String> setKeys,
      OracleElementBase e)
      throws IOException, SQLException {
    // Four parallel arrays get one slot per key in the set's iteration order, so slot i of each
    // array describes the same property.
    int size= setKeys==null? 0: setKeys.size ();
    String []propertyNamesAr= new String [size];
    int [] propertyTypesAr= new int [size];
    String []propertyStrValuesAr= new String [size];
    Object [] propertyNumValuesAr= new Object [size];
    int idxKVS= 0;
    for (String name: setKeys) {
      if (ms_bDebug) {
        ms_log.debug ("setInsertVertexParameters: add property "+ name);
      }
      Object value= e.property (name).value ();
      propertyNamesAr [idxKVS]= name;
      propertyTypesAr [idxKVS]= OraclePropertyGraphUtils.getPropertyType (value);
      // Numeric types store the value object in the numeric array with null text; date types store
      // text from getSimpleDateFormat(), which the block parses back with to_timestamp_tz for type
      // 5; every other type is stored as text from getPropertyValueAsStr.
      if (OraclePropertyGraphUtils.isNumericValue (propertyTypesAr [idxKVS]))
      { propertyNumValuesAr [idxKVS]= value;
        propertyStrValuesAr [idxKVS]= null;
      }
      else if (OraclePropertyGraphUtils.isDateValue (propertyTypesAr [idxKVS]))
      { propertyNumValuesAr [idxKVS]= null;
        propertyStrValuesAr [idxKVS]=getSimpleDateFormat ().format ((java.util.Date) value);
      }
      else
      {
        String strVal= OraclePropertyGraphUtils.getPropertyValueAsStr (value);
        propertyNumValuesAr [idxKVS]= null;
        propertyStrValuesAr [idxKVS]= strVal;
      }
      idxKVS++;
    }
    // The descriptors name the collection types created by createInternalStructureObjects and are
    // looked up on every call.
    ArrayDescriptor arrPropertyNames=
      ArrayDescriptor.createDescriptor ("PNAMES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyTypes=
      ArrayDescriptor.createDescriptor ("PTYPES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyStrValues=
      ArrayDescriptor.createDescriptor ("P_STRVALUES_ARRAY",
      getOracle ().getConnection ());
    ArrayDescriptor arrPropertyNumValues=
      ArrayDescriptor.createDescriptor ("P_NUMVALUES_ARRAY",
      getOracle ().getConnection ());
    Array propertyNamesArray=
      new ARRAY (arrPropertyNames, getOracle ().getConnection (),
      propertyNamesAr);
    Array propertyTypesArray=
      new ARRAY (arrPropertyTypes, getOracle ().getConnection (),
      propertyTypesAr);
    Array propertyStrValuesArray=
      new ARRAY (arrPropertyStrValues, getOracle ().getConnection (),
      propertyStrValuesAr);
    Array propertyNumValuesArray=
      new ARRAY (arrPropertyNumValues, getOracle ().getConnection (),
      propertyNumValuesAr);
    // The arrays fill four consecutive positions from idx in the order names, types, string
    // values, numeric values, as the blocks assign them.
    cs.setArray (idx++, propertyNamesArray);
    cs.setArray (idx++, propertyTypesArray);
    cs.setArray (idx++, propertyStrValuesArray);
    cs.setArray (idx, propertyNumValuesArray);
  }


  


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
    // A null id returns null without a query.
    if (lVID == null)
      return null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("readVertexFromDB: for vid ", lVID);
    
    OracleVertex ov = null;
    boolean bTmpPartial = false;
    boolean skipQueue = true;
    
    // The partial flag is saved so that a failure can restore the caller's vertex to its earlier
    // state.
    if (vertexToBeUpdated != null)
      bTmpPartial = vertexToBeUpdated.isPartial();
    
    StringBuilder sbQuery = new StringBuilder();
    sbQuery.append("select ")
      .append(getVerticesProjectedVars())
      .append(" from ")
      .append(getVertexTabName())
      .append(" where VID = ? ");

    // try-with-resources closes the statement and result set on every path.
    try (CallableStatement stmt = getOracle().getConnection().prepareCall(sbQuery.toString()))
    {
      stmt.setLong(1, lVID);
            
      try(ResultSet rs = stmt.executeQuery())
      {
        int iCount = 0;
        // The table holds one row per property, so the loop runs once per row; the instance is
        // created, or the given one taken, on the first row and marked complete.
        while (rs.next())
        {
          iCount++;
               
          if (ov == null)
          {
            if (vertexToBeUpdated == null)
              ov = OracleVertex.getInstance(this, lVID);
            else
              ov = (OracleVertex) vertexToBeUpdated;
            
            ov.setPartial(false);
          }

          // read label
          int idx = 2;
          // Column 1 is vid, so reading starts at 2; with labels column 2 is vl and the key moves
          // to 3. The type column follows the key, with v, vn and vt at the next three positions
          // as readObjFromResultSet expects.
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
          // Uses this graph's timestamp flag, not the global default.
          Object val = readObjFromResultSet(rs, idx, getTreatTimestampTzAsStr());
          // A null value adds no property; this includes the placeholder row of a vertex without
          // properties, whose null type reads as 0.
          if (val != null)
            ov.property(szKey, val, skipQueue, skipLucene);  
        }
        // No rows leaves ov null, so an unknown id returns null even when a vertex to update was
        // given.
        if (iCount == 0)
          ms_log.debug("readVertexFromDB: such an vertex ID does not exist");  
      }  
    }
    catch (SQLException | IOException e)
    {
      ms_log.debug("readVertexFromDB:", e); 
      
      // The saved partial flag is restored before the failure is rethrown unchecked.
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
      // Column positions: SVID 1, DVID 2, label 3, key 4, type 5, then v, vn and vt at 6 to 8,
      // which readObjFromResultSet reads relative to 5.
      String szQuery = "select SVID,DVID,el,k,t,v,vn," + this.processVT("vt") + ",vts,vte from " + getEdgeTabName() + " where EID = ?";
      
      // Note: PreparedStatement closed in finally call, via quietlyCloseResultSetAndStmt
      stmt = getOracle().getConnection().prepareCall(szQuery);
      stmt.setLong(1, lEID);
              
      rs = stmt.executeQuery();
      int iCount = 0;
      while (rs.next())
      {
        iCount++;
        
        // SVID becomes the out vertex and DVID the in vertex below.
        Long lIID = rs.getLong(1); // source vertex ID
        Long lOID = rs.getLong(2); // destination vertex ID
        String szEdgeLabel = rs.getString(3); // edge label
            
        // The stored empty-label marker is turned back into "", the inverse of
        // setInsertEdgeParameters.
        if ( (szEdgeLabel != null) && (szEdgeLabel.equals(OracleEdge.EMPTY_LBL)) )
          szEdgeLabel = "";
        
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("readEdgeFromDB: read row from DB eid = ", 
            lEID+ " , IID " + lIID + ", lOID " + lOID + ", EL -------");
        }
        
        OracleVertex outVertex = null;
        OracleVertex inVertex = null;
        
        inVertex = OracleVertex.getInstance(this, lOID);
        outVertex = OracleVertex.getInstance(this, lIID);
              
        // populate edge
        if (e == null)
        {
          ms_log.debug("readEdgeFromDB: create edge instance");
          
          // A given edge is updated in place with the stored label and both end vertices;
          // otherwise a new one comes from OracleEdge.getInstance.
          if (edgeToBeUpdated == null)
            e = OracleEdge.getInstance(this, outVertex, inVertex, szEdgeLabel, lEID);
          else
          {
            e = (OracleEdge) edgeToBeUpdated;
            e.setLabel(szEdgeLabel, true);
            e.setInVertex(inVertex);
            e.setOutVertex(outVertex);
          }
          
          e.setPartial(false);
        }

        // populate props for the edge
        String szKey = rs.getString(4); // key
        // Each row adds one property; null values, including the placeholder row, are skipped.
        Object val = readObjFromResultSet(rs, 5, this.getTreatTimestampTzAsStr());
        if (val != null)
          e.property(szKey, val, true, skipLucene);
      }
      if (iCount == 0)
        ms_log.debug("readEdgeFromDB: such an edge ID does not exist");
    }
    catch (SQLException sqle)
    {
      ms_log.debug("readEdgeFromDB:", sqle);
      
      // Both failure kinds restore the saved partial flag and rethrow unchecked; the finally block
      // closes the result set and statement.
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
    // A null id is rejected before anything is flushed.
    if (null == id)
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

    if (ms_log.isDebugEnabled())
      ms_log.debug("getEdge: start: Object id ", id.toString());
  
    Long lID = null;

    // Pending writes are flushed first so a newly added edge is found in the table.
    flushUpdates();

    try
    {
      // A non-numeric id raises NumberFormatException here and takes the hash path below.
      lID = getObjectIdIfLongType(id);
    }
    catch (NumberFormatException nef)
    {   
      // id is not a long number, try get internal ID
      try
      {
        // The same database hash that addEdge used turns the id into a number, so the lookup finds
        // the id the edge was written with.
        String szEdgeInternal = getEdgeInternalLabel(id);
        
        m_csGetInternalID.setString(1, szEdgeInternal);
        m_csGetInternalID.registerOutParameter(2, Types.NUMERIC);
        m_csGetInternalID.execute();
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
  
    // The cache is checked without creating an entry; only a miss reads the table, and an id
    // without rows returns null.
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
    // Any value of the system property other than "false", including its absence, selects the
    // partitioned reader.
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
    // Prepares one query per connection, runs them in parallel threads and returns one iterator
    // per query; each iterator works through its own transient helper graph on that connection.
    ms_log.debug("edgesPartitioned: [PX] start");
    
    int iArraySize = conArray.length;
    // An empty connection array is rejected before anything is flushed.
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    
    flushUpdates();  // flush pending writes in the vertex/edge buffers, so the queries below see them

    if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
      ms_log.info("edgesPartitioned: [PX] bSkipStoreToCache " + ((bSkipStoreToCache) ? "true" : "false"));
        
    ResultSet[] rsArray = new ResultSet[iArraySize];
    PreparedStatement[] stmtArray = new PreparedStatement[iArraySize];
    Iterator[] iteratorArray = new Iterator[iArraySize];
    
    int dopPtn = 1; 
    
    // dopPtn stays 1 unless the per-partition DOP is between 1 and 255; a value of 4 puts
    // parallel(4) into every query hint.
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
        // For a real table the reader count is cut so none starts past the last partition: with 8
        // partitions, start 6 and 4 connections only 2 queries are built, and the extra
        // connections stay unused.
        if ( (iArraySize + iStartPartitionID) > getEdgePartitionsNumber())
          iArraySize = getEdgePartitionsNumber() - iStartPartitionID; /// need to shrink the array
      }

      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];

      String szProjectedVars = null;
      
      // The projection follows the optimization flag; a filter callback or a null flag needs full
      // rows.
      if (flag == null || efc != null)
      {
        // either optimization flag is null or efc is not null
        szProjectedVars = "eid,SVID,DVID,EL,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)
               || OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag))
      {
        // Id-only flags select distinct eid and turn off SVID ordering, since svid is no longer in
        // the select list.
        szProjectedVars = "distinct eid";
        bOrderBySVID = false;
      }
      
      else if (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag))
      {
        // This flag keeps the end vertex ids, so ordering by SVID stays possible.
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
          // Reader idx reads partition p(idx+1+start): with start 6, reader 0 reads p7 and reader
          // 1 reads p8.
          int currentPartition = idx+1+iStartPartitionID;
          int partitionId = Integer.decode(String.valueOf(currentPartition));

          if ( !isView && !isShardingDb() )
          {
            // partition name should be in low case, i.e. PARTITION (p2)
            String indexName = 
              Util.enquoteNameSQLName(getOracle().getConnection(), 
              stripSchema(getEdgeTabIdxName("UQ")));
            
            // With property names the inner select keeps only rows whose K is one of them, hinted
            // through the unique index.
            if (propertyNames != null && propertyNames.length > 0)
            {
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

              // The user placeholder takes position 1 and the names follow from 2, matching the
              // binding further down.
              sbQuery.append(" where user = ? and ( K in (");
              for (int i = 0; i < propertyNames.length; i++) 
              {
                sbQuery.append(" ? ");
                if(i < propertyNames.length-1)
                  sbQuery.append(" , ");
              }
              sbQuery.append(" ) )  ");

              sbQuery.append(" ) t ");
            }
            else
            {
              // use SDE index instead
              indexName = 
                Util.enquoteNameSQLName(getOracle().getConnection(), 
                stripSchema(getEdgeTabIdxName("SDE")));
              
              // Without property names the SDE index is named in the hint instead of the unique
              // index.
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

            // SVID ordering adds DVID when Parameters.orderBySDE() is set; otherwise rows are
            // ordered by eid alone.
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
              // Views and sharded tables have no per-partition names, so reader idx takes rows
              // with mod(EID, n) = idx: with 3 readers EID 7 goes to reader 1. A property filter
              // then limits the edges to those having one of the keys.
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
              // Without property names the modulo split is the only condition.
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

          // Each statement is prepared on its own connection, so the threads never share one.
          stmtArray[idx] = conArray[idx].prepareStatement(sbQuery.toString());
          OraclePreparedStatement opstmt = (OraclePreparedStatement)stmtArray[idx];
          opstmt.setRowPrefetch(getRowPrefetch());

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
            ms_log.info("getEdgesPartitioned: [PX] setRowPrefetch " + getRowPrefetch());

          // Names are bound from position 2 because position 1 is the upper-cased user name in
          // both query forms that take names.
          if (propertyNames != null && propertyNames.length > 0)
          {
            // setString 1 for user
            stmtArray[idx].setString(1, getOracle().getUsername().toUpperCase());

            // setString 2..*
            for (int i = 0; i < propertyNames.length; i++) 
            {
              opstmt.setFormOfUse(i + 2, OraclePreparedStatement.FORM_NCHAR); // bind property names as NCHAR
              stmtArray[idx].setString(i + 2, propertyNames[i]);
            }
          }
        }
        catch (SQLException e)
        {
          // A failed prepare closes that slot's statement and aborts the whole call.
          ms_log.debug("getEdgesPartitioned:", e);
          
          // the prepared stmt fails, close it
          OracleElementIteratorImpl.quietlyCloseStmt(stmtArray[idx]);
          
          throw new oracle.pg.common.OraclePropertyGraphException(e);      
        }
      }
     
      try
      {
        // All queries execute concurrently; if any fails, every slot's result set and statement is
        // closed before the error is rethrown.
        rsArray = parallelExecuteStatements(stmtArray);
      }
      catch (Exception e)
      {
        ms_log.error("getEdgesPartitioned:", e);
        // px exec fail, close all
        int i = 0;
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
    // Starts one thread per statement and joins them in array order, so the result sets line up
    // with the statements. A failed query surfaces when its worker's result is read and is wrapped
    // again here; nothing is closed in this method.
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
      // All threads are started before any is joined, so the queries run at the same time.
      for (int i=0; i < dop; i++)
      {
        workers[i] = new QueryWorker(stmtArray[i]);
        threads[i] = new Thread(workers[i]);
        threads[i].start();
      }

      //wait for all the threads to finish and collect result set
      for (int i=0; i < dop; i++)
      {
        // join waits for each worker before its result is read, which makes the worker's fields
        // visible to this thread.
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
   * Runs one query on its own thread and keeps either the result set or the SQLException for the
   * caller to read after join.
   */
  class QueryWorker implements Runnable
  {
    private PreparedStatement ps = null;
    private ResultSet rs = null;
    private SQLException ex = null;

    public QueryWorker(PreparedStatement ps) 
    { 
      this.ps = ps; 
    }

    @Override
    public void run() 
    {
      try
      {
        // A failure is kept for getResultSet, which the caller reads after join.
        rs = ps.executeQuery();
      } 
      catch (SQLException e) 
      {
        ms_log.debug("QueryWorker run: hit SQLException ", e);
        ex = e;
      }    
    }

    /**
     * Rethrows a saved SQLException unchecked; otherwise returns the result set, which the caller
     * then owns.
     */
    public ResultSet getResultSet()
    {
      if (ex != null)
        throw new oracle.pg.common.OraclePropertyGraphException(ex);
      return this.rs;
    }
  }







  /**
   * Wraps ready result sets in iterators, building one transient helper graph per result set on
   * the connection behind it.
   */
  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesPartitioned(ResultSet [] rsArray, boolean bSkipStoreToCache, EdgeFilterCallback efc,
                            OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("edgesPartitioned: [PX] ResultSet start");
    int    idx;
    int  iArraySize = rsArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }
    flushUpdates();
    Iterator<OracleEdgeBase> []  iteratorArray = new Iterator[iArraySize];

    // Every iterator receives the same array of counters plus its own index; each counter starts
    // at n + 1 for n result sets, so with 4 result sets all start at 5.
    AtomicLong[] atomicLongArray =  new AtomicLong[iArraySize];
    OraclePropertyGraph[] opgs =  new OraclePropertyGraph[iArraySize];
    for(idx=0; idx<iArraySize; idx++) {
      atomicLongArray[idx] = new AtomicLong(1 + iArraySize);
    }
    for (idx=0; idx<iArraySize; idx++) {
      try {
        Connection conn = rsArray[idx].getStatement().getConnection();
        // The helper copies owner, name, partition count, DOP, tablespaces and options; creating
        // it runs init, including create_pg and statement preparation, on that connection.
        opgs[idx] =
            OraclePropertyGraph.getInstance(new Oracle((OracleConnection) conn),
                getGraphOwner(), getGraphName(),
                getDefaultNumHashPtns(),
                getDDLDOP(),
                getTablespace(), getTablespaceSet(),getOptions());
        // Helpers copy the timestamp flag and are marked transient, so they refuse writes.
        opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
        opgs[idx].setTransientPropertyGraphInstance(true);

        // With a filter the base iterator gets a null flag so it builds full elements, and the
        // filter wrapper applies the flag.
        if(efc!=null) {
          OracleEdgeIteratorImpl iter = new OracleEdgeIteratorImpl(opgs[idx], rsArray[idx], null, getQueryFetchSize(), bSkipStoreToCache, atomicLongArray,idx);
          iteratorArray[idx] = new OracleEdgeFilterIteratorImpl(iter, efc, flag);
        } else {
          iteratorArray[idx] = new OracleEdgeIteratorImpl(opgs[idx], rsArray[idx], flag,getQueryFetchSize(), bSkipStoreToCache, atomicLongArray,idx);
        }
      } catch (SQLException e) {
        ms_log.debug("getEdges:[PX] ResultSet ", e);
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx]);
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
    }

    return iteratorArray;
  }


  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesNonPartitioned(Connection [] connArray, boolean bOrderBySVID, Long  longEndSCN, String[] propertyNames) {

    return edgesNonPartitioned( connArray,  bOrderBySVID,  longEndSCN, false, propertyNames);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>[] edgesNonPartitioned(Connection [] connArray, boolean bOrderBySVID, Long  longEndSCN,
      boolean bSkipStoreToCache,String[] propertyNames) {
    // Splits edges over the connections by id modulo without using partitions, running each query
    // in turn on the calling thread.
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
          // The flag is fixed to true, so the outline hint naming the edge table's SVID and EID
          // columns is always emitted, followed by getDOPStmt of the session query DOP.
          boolean bUseIndexHint= true;
          if(bUseIndexHint) {
              sbQuery.append("select /*+       BEGIN_OUTLINE_DATA INDEX(@\"SEL$1\" \"T\"@\"SEL$1\" (\"").append(getEdgeTabName().toUpperCase()).append("\".\"SVID\" \"").append(getEdgeTabName().toUpperCase()).append("\".\"EID\")) OUTLINE_LEAF(@\"SEL$1\") ALL_ROWS DB_VERSION('12.1.0.1') OPTIMIZER_FEATURES_ENABLE('12.1.0.1') IGNORE_OPTIM_EMBEDDED_HINTS END_OUTLINE_DATA ").append(getDOPStmt(getSessionQueryDOP())).append(" */ ");
          } else {
              sbQuery.append("select /*+ SKIP_OUTLINE */");
          }

          sbQuery.append(" eid,SVID,DVID,EL,k,t,v,vn,").append(processVT("vt")).append(",vts,vte from ").append(getEdgeTabName());
          if (longEndSCN != null) {
            sbQuery.append(" as of scn ").append(longEndSCN);
          }
          // abs puts negative ids in a slot too: with 4 connections EID -6 goes to slot 2.
          sbQuery.append(" t ");
          // each connection reads its own slice of the edges
          sbQuery.append(" where mod(abs(eid),").append(iArraySize).append(" )=").append(idx);

          // Property filtering restricts the edges to those having one of the keys; every row of
          // such an edge is returned.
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

          // Names bind from position 1 in national character form; this query has no user
          // placeholder.
          if(propertyNames !=null && propertyNames.length>0) {
            for(int i=0; i<propertyNames.length; i++) {
                ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(i + 1, OraclePreparedStatement.FORM_NCHAR);
                stmtArray[idx].setString(i+1, propertyNames[i]);
            }

          }

          // The query runs here, and the iterator uses this graph rather than a transient helper,
          // with the given cache setting and this graph's fetch size.
          rsArray[idx] = stmtArray[idx].executeQuery();
          iteratorArray[idx] = new OracleEdgeIteratorImpl(this, rsArray[idx], getDefaultEdgeOptFlag());
          iteratorArray[idx].setSkipStoreToCache(bSkipStoreToCache);
          iteratorArray[idx].setQueryFetchSize(getQueryFetchSize());

        } catch (SQLException e) {
          ms_log.debug("getEdges:", e);
          // Closes the statements and ResultSets of this slot and of the earlier slots, whose
          // iterators are returned to no one.
          for (int i = 0; i <= idx; i++) {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[i], stmtArray[i]);
          }
          throw new oracle.pg.common.OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }

    return iteratorArray;
  }




  /**
   * Returns parallel for 0 and parallel(n) otherwise, so 4 gives parallel(4); callers place it
   * inside a hint.
   */
  String getDOPStmt(int dop)
  {
      StringBuilder sbQuery = new StringBuilder().append("parallel");

      if(dop!=0) {
          sbQuery.append("(").append(dop).append(")");
      }

      return sbQuery.toString();
  }


  /**
   * Full edge scan ordered by SVID, through edgesBySCN with no SCN, no names, and the graph's
   * default filter and flag.
   */
  @Deprecated
  public Iterator<OracleEdgeBase> edges() {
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
    return edgesBySCN(bOrderBySVID, longEndSCN, (String [])null,  getEdgeFilterCallback(), getDefaultEdgeOptFlag());
  }

  @Deprecated
  public Iterator<OracleEdgeBase> edgesByPropertyKey(String[] propertyNames, EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag) {
    return edgesBySCN(true, (Long)null, propertyNames, efc, flag);
  }

  @Deprecated
  public Iterator<OracleEdgeBase>  edgesFromResultSet(ResultSet rs, EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("getEdges: with result set started");
    try {
      // With a filter the base iterator gets a null flag and the filter wrapper applies the flag;
      // the result set stays open inside the iterator.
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
    // Single-connection reader: flushes first, builds one query and hands the open result set to
    // edgesFromResultSet.
    ms_log.debug("edgesBySCN: start");
    flushUpdates();

    ResultSet rs = null;
    PreparedStatement stmt = null;
    try {
      String szProjectedVars=null;
      // Same projection rules as the partitioned reader: full rows for a filter or null flag,
      // distinct eid for the id-only flags.
      if (flag == null || efc != null ||
          OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) ||
          OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
        if (flag == null || efc != null) {
          szProjectedVars="eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";


        } else if (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
          szProjectedVars="distinct eid";
          bOrderBySVID = false;
        }
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag)) {

        szProjectedVars="distinct eid,SVID,DVID";
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag)) {
        szProjectedVars="distinct eid,EL";
        bOrderBySVID = false;
      } else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag)) {

        szProjectedVars="distinct eid,SVID,DVID,EL";
      } else {

        szProjectedVars="eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";


      }

      boolean isView = isVirtualPropertyGraph();
      StringBuilder sbQuery = new StringBuilder("select ");
      // The SDE index hint is added only for real tables, not views.
      String indexName = Util.enquoteNameSQLName(getOracle().getConnection(),stripSchema(getEdgeTabIdxName("SDE")));
      if(! isView) {
          sbQuery.append(" /*+ INDEX(t ").append(indexName).append(") "  ).append(" */ ");
      }
      sbQuery.append(szProjectedVars).append(" from ").append(getEdgeTabName());


      if (longEndSCN != null) {
        sbQuery.append(" as of scn ").append(longEndSCN);
      }

      // With names the outer query keeps all rows of each edge that has a matching key.
      if(propertyNames !=null && propertyNames.length>0) {
          boolean bKeyContainsStar=false;
          sbQuery.append(" where EID in (SELECT EID FROM ").append((new StringBuilder()).append(getEdgeTabName()).append(" where ( K in (").toString() );
          for(int i=0; i<propertyNames.length; i++) {
              // A "*" among the names adds or 1=1, so every edge qualifies; the "*" is still bound
              // as a value.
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
      // Runs on this graph's own connection.
      stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

      if(propertyNames !=null && propertyNames.length>0) {
        for(int i=0; i<propertyNames.length; i++) {
            ((OraclePreparedStatement) stmt).setFormOfUse(i + 1, OraclePreparedStatement.FORM_NCHAR);
            stmt.setString(i+1, propertyNames[i]);
        }

      }

      rs = stmt.executeQuery();
      // The statement and result set stay open inside the iterator; they are closed here only when
      // an error occurs.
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
   * Appends the value predicate in the column and type code the value is stored with: text in V,
   * numbers in VN, dates in VT. An Integer adds VN=? and T=2; a String with wildcards adds V like
   * ? and T=1. Serializable is tested last because String, numbers and Date are also Serializable.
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
      // Characters are compared as text in V with type 10.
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
        // Any other Serializable is compared by its serialized text with type 101.
        sbQuery.append("V=? and T=").append(101);
    } else {
        throw new oracle.pg.common.OraclePropertyGraphException( szMarker+": TODO  unsupported type. " + value.getClass().getName());
    }

  }


  /**
   * Binds the value for the predicate from appendQueryForGet; both must receive the same value so
   * their type branches agree.
   */
  private void setStmtArgumentForGet(PreparedStatement ps, Object value, int iPos, String szMarker) throws SQLException, IOException {

    if(value instanceof String) {
      ((OraclePreparedStatement) ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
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
      // A Character is bound as its one-character string, a Date as a Timestamp with the same
      // epoch milliseconds, and a Boolean as Y or N.
      ps.setString(iPos,String.valueOf( ((Character)value).charValue()));
    } else if(value instanceof java.util.Date) {
      ps.setTimestamp(iPos, new Timestamp(((java.util.Date)value).getTime()));
    } else if(value instanceof Boolean) {
      ps.setString(iPos, ((Boolean)value).booleanValue()?"Y":"N");
    } else if(value instanceof oracle.pg.common.SimpleSpatialDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleSpatialDataWrapper)value).serialize());
    } else if(value instanceof oracle.pg.common.SimpleJsonDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleJsonDataWrapper)value).serialize());
    } else if(value instanceof oracle.pg.common.SimpleRdfDataWrapper) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, ((SimpleRdfDataWrapper)value).serialize());
    } else if(value instanceof Serializable) {
        ((OraclePreparedStatement) ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(iPos, serializableToStr((Serializable)value));
    } else {
        throw new oracle.pg.common.OraclePropertyGraphException(szMarker+": TODO  unsupported type. " + value.getClass().getName());
    }

  }


  @Deprecated
  public Iterator<OracleEdgeBase> edgesByProperty(String key, Object value, Class dtClass,
      boolean acceptWildcard, boolean useLuceneSyntax) {

    // A null key is rejected before any flush.
    if (key == null ) {
      throw new oracle.pg.common.OraclePropertyGraphException("Key cannot be set to null");
    }
    flushUpdates();

    // Wildcard searches refresh the index cache only when refreshing is otherwise skipped.
    if( acceptWildcard && isSkipRefreshIndicesEnabled()) {
      ms_log.debug("edgesByProperty: using wildcards, refresh indices if not done before");
      getOracleIndexManager().refreshIndicesCache();
    }
    // For an auto-indexed key, Lucene syntax is answered by the index after committing it, without
    // touching the table; the other syntax falls through to SQL.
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
    // The table cannot evaluate Lucene syntax, so without an index such a request is an error.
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

    // Selects all rows of every edge having a matching property, so the iterator sees whole edges.
    // For key "age" and Integer 30 the subquery reads where k = ? and VN=? and T=2.
    StringBuilder sbQuery = new StringBuilder().append("select eid,SVID,DVID,EL,k,t,v,vn,").append(processVT("vt")).append(",vts,vte from ").append(getEdgeTabName());
    sbQuery.append(" where EID in (SELECT EID FROM ").append(getEdgeTabName());

    sbQuery.append(" where k = ? " );
    // A null value matches on the key alone.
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
      ((OraclePreparedStatement) ps).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      // The key is bound at position 1 in national character form and the value at 2.
      ps.setString(1,key);
      if( value!=null) {
        if(ms_bDebug) {
          ms_log.debug("edgesByProperty: value is not null, add values to match");
        }
        setStmtArgumentForGet(ps, value,2,"getEdges");
      }

      rs = ps.executeQuery();
      // The iterator keeps the statement and result set open; they are closed here only on
      // failure.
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
    // Same flush, id resolution and cache-first lookup as getEdge.
    flushUpdates();
    Long lID;
    try {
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

  /**
   * Builds one PGQL result cell. VERTEX and EDGE columns are read with getObject at
   * getSqlOffset()+1 and keep valueType -1; VALUE reads the type code at getSqlOffset() and
   * decodes the value columns that follow.
   */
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

    // o starts as "" but every case either assigns it or throws, so the element always carries the
    // read value.
    op = (OraclePgqlResultElement)new OraclePgqlResultElementImpl(opg, ctx, colDesc.getColType(), valueType, colDesc.getColName(), o);
    return op;
  }

  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol) throws SQLException, IOException
  {
    // This overload uses the global Parameters flag, not a graph's own setting.
    return readObjFromResultSet(rs, iIdxTypeCol, Parameters.getInstance().getTreatTimestampTzAsStr());
  }

  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol, boolean bTreatTimestampTzAsStr) throws SQLException, IOException
  {
    if( ms_bDebug ) { ms_log.debug("readObjFromResultSet: started with index " + iIdxTypeCol); }
    // the type column holds a type code; string, numeric and timestamp values follow at +1, +2 and +3
    int iType = rs.getInt(iIdxTypeCol);
    Object val = null;
    // Type 0, which is also what getInt returns for a null type column, gives null, so placeholder
    // rows produce no value.
    if( iType != 0 ) {
      if( iType == 1 ) {
    	  // A string with a null V comes back as "" rather than null.
    	  val = rs.getString(iIdxTypeCol + 1);
    	  if( val == null ) {
    		  return "";
    	  }
      }
      else if (iType == 3) {
        // getFloat returns 0 for SQL NULL, so a zero is checked with wasNull: a stored 0 stays 0,
        // a null VN becomes null. Integer, Double, Long, Short and Byte follow the same rule.
        val = Float.valueOf(rs.getFloat(iIdxTypeCol + 2));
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
        // A character is the first char of V, so V must hold at least one character.
        String s = rs.getString(iIdxTypeCol + 1);
        val = Character.valueOf(s.charAt(0));
      }
      else if (iType == 6) {
        // Exactly "Y" gives TRUE, any other non-null text FALSE, and a null V leaves null.
        String s = rs.getString(iIdxTypeCol + 1);
        if( s != null )
          if("Y".equals(s))
            val = Boolean.TRUE;
          else
            val = Boolean.FALSE;
      }
      else if (iType == 5) {
        // Timestamps come from the vt column at +3, as a string when the flag is set.
        val = 
            (bTreatTimestampTzAsStr) ? 
                rs.getString(iIdxTypeCol + 3) : 
                rs.getTimestamp(iIdxTypeCol + 3);
      }
      else if (iType == 20) {
        // Wrapper types are rebuilt from the text in V by their getInstance factories; code 101
        // uses strToSerializable.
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
        // Any other non-zero code is rejected with the code in the message.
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
    // Same switch as edgesBySCN: only "false" selects the non-partitioned reader.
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

  /**
   * A vertex table with no entries in all_tab_partitions is treated as a view: readers then split
   * by id modulo and leave out index hints.
   */
  public boolean isVirtualPropertyGraph()
  {
    try
    {
      // Each call queries the dictionary through getPartitionsNumber.
      return getVertexPartitionsNumberInternal() <= 0;
    }
    catch (SQLException e)
    {
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }
  
  private int m_iRowPrefetch = Parameters.getInstance().getRowPrefetch();

  public int getRowPrefetch()
  {
    return this.m_iRowPrefetch;
  }

  /**
   * Negative values are rejected; 0 is accepted and passed on to setRowPrefetch as it is.
   */
  public void setRowPrefetch(int i)
  {
    if (i < 0)
      throw new IllegalArgumentException("The prefetch cannot be negative");
    this.m_iRowPrefetch = i;
    ms_log.debug("setRowPrefetch: m_iRowPrefetch ", Integer.valueOf(this.m_iRowPrefetch));
  }

  /**
   * Parallel degree per partition query; only values from 1 to 255 reach the hints.
   */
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
    // Vertex counterpart of edgesPartitioned: one query per partition or modulo slot, executed in
    // parallel threads, with iterators on transient helper graphs.
    ms_log.debug("getVerticesPartitioned: [PX] start");
    int iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();

    ResultSet[] rsArray = (ResultSet[])null;
    PreparedStatement[] stmtArray = (PreparedStatement[])null;
    Iterator<OracleVertexBase>[] iteratorArray = null;
    int dopPtn = 1;
    if (getDefaultDOPPerPtn() > 0 && getDefaultDOPPerPtn() < 256) {
      dopPtn = getDefaultDOPPerPtn();
    }

    try
    {
      boolean isView = isVirtualPropertyGraph();
      if (!isView)
      {
        // The reader count is cut to the partitions left after iStartPartitionID, as in the edge
        // reader.
        if (iArraySize + iStartPartitionID > getVertexPartitionsNumber()) {
          iArraySize = getVertexPartitionsNumber() - iStartPartitionID;
        }
      }
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iteratorArray = new Iterator[iArraySize];
      String szProjectedVars = null;

      // A filter needs full rows; DO_NOT_CREATE_OBJECT or JUST_VERTEX_ID select distinct vid only.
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
          // Views and sharded tables split by mod(VID, n); names then bind from position 1 because
          // this form has no user placeholder.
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
            // For a partitioned table reader idx reads p(idx+1+start), filtered to the given keys
            // and hinted through the unique index.
            sbQuery = new StringBuilder().append("select /*+ INDEX(t ").append(indexName).append(") ").append(" parallel(").append(dopPtn).append(") ").append(" */ ").append(szProjectedVars).append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName()).append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ");
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" where ( K in (");

            for (int i = 0; i < propertyNames.length; i++)
            {
              sbQuery.append(" ? ");
              if (i < propertyNames.length - 1) {
                sbQuery.append(" , ");
              }
            }
            sbQuery.append(" ) ) ");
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
          // Every form is ordered by vid, so all rows of a vertex arrive together.
          sbQuery.append(" order by vid ");
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          if ((propertyNames != null) && (propertyNames.length > 0))
            for (int i = 0; i < propertyNames.length; i++)
            {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i + 1, OraclePreparedStatement.FORM_NCHAR);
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
      // The results are wrapped by the ResultSet overload, which builds the helper graphs.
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

  /**
   * Returns vid,vl,k,t,v,vn,<vt>,vts,vte, leaving out vl without label support; readVertexFromDB
   * and the vertex iterators depend on these positions.
   */
  public String getVerticesProjectedVars() {
    String projectedVars = null;
    if (supportVertexLabels()) {
      projectedVars = "vid,vl,k,t,v,vn,";
    } else {
      projectedVars = "vid,k,t,v,vn,";
    }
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
          // Each helper is bound to the connection behind its result set, with the same settings
          // as this graph.
          Connection conn = rsArray[idx].getStatement().getConnection();
          OracleConnection oracleConnection = (OracleConnection)conn;
          opgs[idx] = getInstance(new Oracle(oracleConnection), 
            getGraphOwner(), 
            getGraphName(), 
            getDefaultNumHashPtns(), 
            getDDLDOP(), 
            getTablespace(), 
            getTablespaceSet(), 
            getOptions());
          // The timestamp flag is copied and the helper is marked transient so it refuses writes.
          opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
          opgs[idx].setTransientPropertyGraphInstance(true);
          opgs[idx].setTransientPropertyGraphInstance(true);

          if (vfc != null) {
            OracleVertexIteratorImpl iter = new OracleVertexIteratorImpl(opgs[idx], rsArray[idx], null, getQueryFetchSize(), bSkipStoreToCache);
            iteratorArray[idx] = new OracleVertexFilterIteratorImpl(iter, vfc, flag);
          }
          else {
            // Without a filter the iterator is then set to skip the cache whatever
            // bSkipStoreToCache said.
            iteratorArray[idx] = new OracleVertexIteratorImpl(opgs[idx], rsArray[idx], flag, getQueryFetchSize(), bSkipStoreToCache);
            ((OracleVertexIteratorImpl)iteratorArray[idx]).setSkipStoreToCache(true);
          }
        }
        catch (SQLException e)
        {
          ms_log.debug("getVertices:[PX] ResultSet ", e);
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





    /* property global constant */
    /* property global data structure. */
    
   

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
        // Splits vertices over the connections by mod(abs(vid), n) and runs each query in turn on
        // the calling thread.
        ms_log.debug("getVerticesNonPartitioned: [PX] start");
        int iArraySize = connArray.length;
        
        if (iArraySize < 1) {
            throw new IllegalArgumentException("The connection array size is less than 1");
        }
        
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
                    
                    if (longEndSCN != null)
                        sbQuery.append(" as of scn ").append(longEndSCN);
                    
                    // With 3 connections vid -5 goes to slot 2, because abs is taken first.
                    sbQuery.append(" where mod(abs(vid),")
                           .append(iArraySize)
                           .append(" )=").append(idx);

                    if (propertyNames != null && propertyNames.length > 0) {
                        sbQuery.append(" and VID in (SELECT VID FROM ")
                               .append(getVertexTabName())
                               .append(" where ( K in (");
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
                    
                    stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());

                    if (propertyNames != null && propertyNames.length > 0) {
                        for (int i=0; i<propertyNames.length; ++i) {
                            ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse( i+1, OraclePreparedStatement.FORM_NCHAR );
                            stmtArray[idx].setString(i+1, propertyNames[i]);
                        }
                    }
                    
                    // Each iterator uses this graph and this graph's fetch size.
                    rsArray[idx] = stmtArray[idx].executeQuery();
                    
                    iteratorArray[idx] = new OracleVertexIteratorImpl(this, rsArray[idx], getDefaultVertexOptFlag());
                    iteratorArray[idx].setSkipStoreToCache(bSkipStoreToCache);

                    iteratorArray[idx].setQueryFetchSize(getQueryFetchSize());
                    
                } catch (SQLException e) {
                    ms_log.debug("getVertices:[PX] ", e);
                    // The result sets and statements of this partition and of the earlier ones are
                    // closed before the wrapped exception is thrown.
                    for (int i = 0; i <= idx; i++) {
                        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[i], stmtArray[i]);
                    }
                    throw new OraclePropertyGraphException(e);
                }
            }  // for
        } finally {
            ms_log.debug("getVertices:[PX] done .................... ");
        }
        
        return iteratorArray;
    }
                                                                        
    /**
     * Adds monitor to the hint only when Parameters enables SQL monitoring.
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
        // Full vertex scan with the graph's default filter and flag.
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
        // A null result set returns null instead of an iterator.
        if (null == rs) {
            ms_log.debug("verticesFromResultSet: result set null");
            return null;
        }
        
        try {
            // With a filter the base iterator gets a null flag and the filter applies it.
            if (vfc != null) {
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
            
            // A filter always needs full rows; otherwise DO_NOT_CREATE_OBJECT and JUST_VERTEX_ID
            // reduce the projection to distinct vid.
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

            // The hint is always opened; it holds monitor when enabled and the unique index hint
            // for real tables, and may be empty.
            StringBuilder sb = new StringBuilder("select /*+ ")
                   .append(getMonitorHint());           

            final boolean isView = isVirtualPropertyGraph();
            String indexName = Util.enquoteNameSQLName(getOracle().getConnection(), stripSchema(getVertexTabIdxName("UQ")));
            if (!isView) {
                sb.append(" INDEX(t ").append(indexName).append(") ");
            }
            sb.append(" */ ").append(szProjectedVars)
            .append(" from ").append(getVertexTabName());
            
            if (longEndSCN != null)
                sb.append(" as of scn ").append(longEndSCN);

            // Names keep all rows of each vertex that has one of the keys.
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
                                    
            // The iterator keeps the result set and statement open; they are closed here only on
            // failure.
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

        // Same routing as edgesByProperty: Lucene syntax on an auto-indexed key is answered by the
        // vertex auto index, though here the indexer is not committed first.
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
            // As with edges, all rows of each matching vertex are selected, with the predicate
            // inside the VID subquery.
            StringBuilder sbQuery = new StringBuilder()
                    .append("select ")
                    .append(getVerticesProjectedVars())
                    .append(" from ")
                    .append(getVertexTabName());
            
            sbQuery.append(" where VID in (SELECT VID FROM ")
                   .append(getVertexTabName());
            
            sbQuery.append(" where k = ? ");

            if (value != null) {
                ms_log.debug("verticesByProperty: value is not null, add to query restrictions");
                sbQuery.append(" and ");
                appendQueryForGet(sbQuery, value, "getVertices", acceptWildcard);    
            }
            
            sbQuery.append(" ) ");
            sbQuery.append(" order by vid ");
            if (ms_log.isDebugEnabled())
                ms_log.debug("verticesByProperty: query ", sbQuery.toString());

            ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());

            ((OraclePreparedStatement)ps).setFormOfUse( 1, OraclePreparedStatement.FORM_NCHAR );
            // Key at position 1 as national characters, value at 2.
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
        // A null edge is ignored, and an edge that is not an OracleEdge is logged and ignored.
        if (null == edge) {
            ms_log.debug("removeEdge: edge is null. Do nothing.");
            return;
        }
        
        // Transient graphs reject removals.
        if (isTransientPropertyGraphInstance()) {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        
        if (!(edge instanceof OracleEdge)) {
            ms_log.error("removeEdge: vertex is not of type OracleEdge");
            return;
        }
        
        if ( ms_log.isDebugEnabled() )
            ms_log.debug("removeEdge: start with edge ", (Object) edge.id());
        
        // The removal is queued through maintainQueue, and the edge leaves the cache at once.
        maintainQueue( (OracleEdge)edge, OraclePropertyGraphConstants.QueueAction.REMOVE );
        
        // remove edge from cache
        m_edgeCache.remove( (OracleEdge)edge );
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public void removeVertex(OracleVertexBase vertex) {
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
        
        // The vertex removal is queued first; the adjacent edges found below only leave the cache,
        // while the vertex delete statement also removes their rows from the edge table.
        maintainQueue( (OracleVertex)vertex, OraclePropertyGraphConstants.QueueAction.REMOVE );
        
        // edgesNoFlush walks the edges in both directions without flushing, so the queued removal
        // is not written during the walk.
        Iterator<OracleEdgeBase> iter = ((OracleVertex)vertex).edgesNoFlush( Direction.BOTH, null, (String[]) null );
        
        // remove invalid oracle edges from cache
        if (null == iter) {
            ms_log.debug("removeVertex: no adjacent edges found");
        }
        else {
            ms_log.debug("removeVertex: remove adjacent edges from cache");
            while( iter.hasNext() ) {
                m_edgeCache.remove( (OracleEdge)iter.next() );
            }
        }
        
        // remove vertex from cache after the edge walk, which stores the end vertices again
        m_vertexCache.remove( (OracleVertex)vertex );
    }

    /* global data structure */
    private boolean m_bShutdownCalled     = false;
    
    /**
     * Commits pending changes, closes the indices and disposes the property graph.
     */
    public void close() {
        ms_log.debug("close: start");
        
        // A second call, or one after dispose, does nothing.
        if (m_bShutdownCalled) {
            ms_log.debug("close: called before. no op");
            return;
        }
        
        if (m_bDisposed) {
            ms_log.debug("close: dispose called before. no op");
            return;
        }
        
        ms_log.debug("close: start");
        
        // Order: commit pending changes, close the index manager, clear the cache, then dispose;
        // commit would throw if the graph were already disposed, which the checks above prevent.
        commit();
        
        ms_log.debug("close: close indices");
        getOracleIndexManager().close();
        
        clearCache();
        dispose();
        
        // Set only after dispose succeeds, so a failure leaves close callable again.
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
        // A second call does nothing; otherwise closes the prepared statements, drops queued
        // elements and empties both caches.
        ms_log.debug("dispose: start");
        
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

        // Only a graph built from a config owns its database wrapper and disposes it; a graph
        // given an Oracle leaves the connection to the caller.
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
        
        m_bDisposed = true;
        ms_log.debug("dispose: done");
    }

    public void rollback() {
        try {
            ms_log.debug("rollback: start ");
            // Rolls back the connection only; prepared batches and cached elements are left as
            // they are.
            m_oracle.getConnection().rollback();
        } catch (SQLException sqle) {
            ms_log.debug("rollback: SQLException ", sqle);
            throw new OraclePropertyGraphException(sqle);
        }    
    }

    @Override
    public void commit() {
        // Commits the database and also the indices.
        commit(true);
    }

    public void commit(boolean bCommitIndices) {
        // Fails once the graph is closed or disposed.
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
            // The index cache is refreshed before flushing; with progress display on, the call
            // count and elapsed time are accumulated.
            getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress) {
                duration = System.currentTimeMillis() - lStartTime;
                m_lCountRefreshIndicesCall += 1;
                m_lTimeSpentInRefreshIndices += duration;
            }

            // Batches are flushed before the database commit so the commit includes them; the
            // indices are committed last, only when requested.
            flushUpdates();

            m_oracle.getConnection().commit();
            
            if (bCommitIndices)
                commitIndices();
        
        } catch (SQLException sqle) {
            // swallow SQLException Case: ORA-16000: database open for read-only access
            if (sqle.getErrorCode() != 16000) {
                ms_log.debug("commit: SQLException ", sqle);
                throw new OraclePropertyGraphException(sqle); 
            } else {
                ms_log.debug("commit: ignore commit problem in READONLY mode");
            }
            
        }
    }

    public String getDistinctVertexTabName() {
        // Qualified names for these tables are the owner plus the bare name, without the
        // qualifiedSQLName check used for the vertex and edge tables.
        return getGraphOwner()+"."+m_szDistinctVertexTabName;
    }

    /**
     * Static helpers build the bare name from a validated graph name without an instance; a graph
     * whose validated name is G gives GVD$.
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
            // The qualified name is checked by Util.qualifiedSQLName on each call, and a failure
            // is rethrown unchecked.
            return Util.qualifiedSQLName( getOracle().getConnection(), getGraphOwner()+"."+m_szEdgeTabName );
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }
    
    public String getEdgeTabNameNoSchema() {
        return m_szEdgeTabName;
    }

    /**
     * Codes are matched ignoring case; anything other than SDE, DSE or UQ is an
     * IllegalArgumentException.
     */
    public String getSkeletonTabIdxName( String szCode ) {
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

    /**
     * Accepts SDE, DSE, UQ and SP, ignoring case; any other code is an IllegalArgumentException.
     */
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

    /**
     * Accepts UQ and SP, ignoring case.
     */
    public String getVertexTabIdxName( String szCode ) {
        if ( "UQ".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXQVIndexName;
        } else if ( "SP".equalsIgnoreCase(szCode) ) {
            return getGraphOwner()+"."+m_szXVPIndexName;
        } else {
            throw new IllegalArgumentException( "getVertexTabIdxName: code not in (UQ)" );
        }
    }

    /**
     * Accepts UQ only.
     */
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
        try {
            szGraphName = Util.getValidatedGraphName(connection, szGraphName);
            return szGraphName+"VD$";
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }







  /** CallableStatement for vertex insertions */
  /** CallableStatement for edge insertions */

  /** Statement for vertex deletions. */
  /** Statement for edge deletions. */

  /**
   * Statement to get the current System Change Number
   */




  public List<String> getTableNames() {
    // Bare names; the distinct vertex table is listed only when distinct tables are supported.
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
      return Util.qualifiedSQLName(getOracle().getConnection(), getGraphOwner() + "."+ m_szVertexTabName);
    } catch (SQLException e) {
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }

  public String getVertexTabNameNoSchema() {
    return m_szVertexTabName;
  }

  /**
   * Synchronized so one flush runs at a time per graph.
   */
  @Override
  public synchronized void flushUpdates() {
    try {
      // An empty element queue returns without running any batch.
      if (m_vecElements.size() == 0) {
        ms_log.debug("flushUpdates: no op");
        return;
      }
      // The superclass flush runs first; then the four batches run in a fixed order, vertex
      // inserts, edge inserts, edge deletes, vertex deletes, each counter reset after its batch.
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
    // Drops external indices first, then truncates edges before vertices, clearing each cache
    // after its table; the skeleton table and, when supported, the distinct vertex table follow,
    // and the element queue is emptied last.
    ms_log.debug("clearRepository: start");
    try {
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

  /**
   * TRUNCATE is DDL, so rollback() cannot undo it.
   */
  private void truncateTable(String tableName) throws SQLException {
    PreparedStatement ps = null;
    try {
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

  /**
   * Fetch size handed to iterators and the change queries; 1000 unless set.
   */
  protected int queryFetchSize = 1000;
  /**
   * Created lazily by getOracleIndexManager.
   */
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
      // Registers one geometry metadata row for the bare table name, describing the geometry
      // function over v and t with longitude -180..180, latitude -90..90 and tolerance 0.005.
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
      // Error 955 from the create is logged and ignored; any other error is rethrown.
      int iErrorCode = 955;
      // With dop 4, local and v2 the statement reads create index <SP index>  on <table>
      // (mdsys.opg_apis.get_geometry_from_v_t_cols(v, t))  indextype is  mdsys.spatial_index_v2
      // parallel 4  local.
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
    // Builds a local v2 index with the given dop.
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
      // Same two steps as the edge variant against the vertex table and its SP index; here the
      // index statement has its own variable, so the outer finally closes the metadata statement.
      PreparedStatement pst = null;
      int iErrorCode = 955;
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


  public void dropDefaultSpatialIndexOnVertices() throws SQLException {
    PreparedStatement ps = null;
    ms_log.debug("dropDefaultSpatialIndexOnVertices: starts ");
    try
    {
      PreparedStatement pst = null;
      // The metadata row is deleted by the upper-cased bare table name; deleting nothing is not an
      // error.
      ps = m_oracle.getConnection().prepareStatement("delete from user_sdo_geom_metadata where table_name = ?");

      String szTabName = getVertexTabName();
      szTabName = stripSchema(szTabName);
      ps.setString(1, szTabName.toUpperCase()); // table_name and table_owner correspond to user_xxx view columns and are thus uppercase
      ps.executeUpdate();
      ms_log.debug("dropDefaultSpatialIndexOnVertices: done removing user_sdo_geom_metadata, szTabName ", szTabName);
      ms_log.debug("dropDefaultSpatialIndexOnVertices: start dropping the spatial index ", getVertexTabIdxName("SP"));
      // Error 1418 on the drop is logged and ignored.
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
   * Edge counterpart of dropDefaultSpatialIndexOnVertices.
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
    // Created on the first call and reused afterwards.
    if (m_indexManager == null) {
      ms_log.debug("getOracleIndexManager: initialize Index manager");
      m_indexManager = new RDBMSIndexManager(this);
    }
    return m_indexManager;
  }

  /**
   * The cache is refreshed before the SCN range is applied through the RDBMS index manager.
   */
  public void refreshIndices(long lStartSCN, long lEndSCN)
  {
    ms_log.debug("refreshIndices: refresh indices cache before starting");
    getOracleIndexManager().refreshIndicesCache();
    ms_log.debug("refreshIndices: executed");
    ((RDBMSIndexManager) getOracleIndexManager()).refreshIndices(lStartSCN, lEndSCN);
  }

  /**
   * Last DOP passed to setSessionQueryDOP; 1 until then.
   */
  private int m_iSessionQueryDOP = 1;

  static {
    // ms_bDebug is fixed at class load, so enabling debug logging later does not turn on the
    // messages it guards.
    ms_bDebug = ms_log.isDebugEnabled();
  }

  /**
  * Set the session DOP for query and graph analytical operations
  * @param dop the degree of parallelism. Default is 1.
  */
 public void setSessionQueryDOP(int dop) throws SQLException
 {
   // The session is changed first, so a failure leaves the recorded value unchanged.
   if (ms_log.isDebugEnabled()) ms_log.debug("setSessionQueryDOP: dop = " + dop);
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
    // A count of 0 or less, as for a non-partitioned table, is reported as 1 so callers always
    // have one reader.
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
    // Delegates to SQLUtils with this graph's connection.
    return SQLUtils.stripSchema(getOracle().getConnection(), tabName);
  }

  /**
   * Counts the table's partitions in all_tab_partitions, binding the unquoted upper-cased owner
   * and the bare name; returns 0 for a non-partitioned table or a view.
   */
  protected synchronized int getPartitionsNumber(String szTabName) throws SQLException {
    int iPtnNum = -1;

    ms_log.debug("getPartitionsNumber: start");
    // Prepared once and reused; the method is synchronized because the statement is shared.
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
      m_psGetPtnNum.setString(1, szOwner.substring(1, szOwner.length() - 1)); //Note: graph owner returns owner between double-quotes
      m_psGetPtnNum.setString(2, stripSchema(szTabName)); // table_name corresponds to a user_xxx view column and is thus uppercase
      rs = m_psGetPtnNum.executeQuery();
      // count(1) always returns one row, so next() needs no check.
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
    // Reads an SCN without checking that the graph tables can be queried as of it; getCurrentSCN
    // adds that check.
    Long lSCN;

    ms_log.debug("getCurrentSCN: start");
    // Prepared on first use, failing at once when the OPG_APIS package is missing.
    if (m_psGetSCN == null)
    {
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
    // Reads an SCN and tests it by querying VT$ and GE$ as of that SCN; only an SCN that passes is
    // returned.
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
    // Up to 33 attempts: iRetries starts at 0 and is incremented before each try, so it runs from
    // 1 to 33.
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
          // A null or blank owner falls back to the session user; both names pass through
          // dbms_assert before being concatenated, and each table is read as of the SCN with
          // rownum <= 1.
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
              // Waits 500 ms before the next attempt, about 16.5 seconds over all attempts; an
              // interrupt just moves on to the next attempt.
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
          // The check statement is closed after every attempt, and the result set in the outer
          // finally.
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





  // ---------------------------------------------------------------------------
  // ############## Interface OracleChangeTracker start ###################
  // ---------------------------------------------------------------------------

  @Override
  public synchronized void enableAtSCN(Long longSCN) throws SQLException
  {
    ms_log.debug("enableAtSCN: start");

    // A null SCN is rejected; the SCN is bound as its decimal string.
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
		  cs.setString(1, longSCN.toString());
      cs.execute();
    }
    finally
    {
      if(cs != null)  
        cs.close();
		}
  }

  @Override
  public synchronized void disable() throws SQLException
  {
    // Ends the flashback mode started by enableAtSCN.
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

  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN)
      throws SQLException {
    // Defaults the DOP to the session query DOP, with no filtering and no property names.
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

  public Iterator<VertexChange> getVertexChanges(Long longStartSCN, Long longEndSCN,
      int iQueryDOP, boolean bFilterOutRemovedInserts, String[] propertyNames) throws SQLException 
  {
    Iterator<VertexChange> itChanges = null;

    // A negative DOP is rejected; 0 gives a plain parallel hint.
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

      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      // Four query forms by which limits are given: both give versions between scn ? and ?, start
      // only ? and maxvalue, end only minvalue and ?, neither minvalue and maxvalue. Property
      // names bind after the SCN values, from position 3, 2, 2 or 1.
      if ((longStartSCN != null) && (longEndSCN != null)) {
        // Both SCN limits specified

        sbQuery.append(" */").append(" vid, k, t, v, vn, "+processVT("vt")+", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid");

        if (supportVertexLabels())
          sbQuery.append(", vl");

        // With filtering, insert and update versions that have an end SCN are dropped, so only
        // versions still current at the upper bound and deletes remain.
        sbQuery.append(" from ").append(getVertexTabName()).append(" versions between scn ? and ? ")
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

        // Rows are grouped by vid with versions in SCN order, versions without a start SCN first.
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

      // The fetch size is set on the result set after execution; the iterator keeps the statement
      // open.
      rs = psGetVertexChanges.executeQuery();
      rs.setFetchSize(getQueryFetchSize());

      // The iterator decodes vl only when labels are supported, matching the extra column selected
      // above.
      itChanges = new VertexChangeIteratorImpl(rs, getTreatTimestampTzAsStr(),
          supportVertexLabels());
    } catch (SQLException ex) {
      // Close the result set together with its statement
      OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, psGetVertexChanges);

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

      // Codes 30052 and 8181 are rethrown; any other SQLException is logged and the method returns
      // null.
      ms_log.error("getVertexChanges: SQL threw error code " + ex.getErrorCode()
          + " full stack trace: " + ex);
    }

    return itChanges;
  }

  // Returns the HASH_AJ hint if the options contain HASH_AJ=T, otherwise no hint.
  private String parseHintForRemovedElementsStmt(String szOptions) {

    // A null option string means no hint.
    if (szOptions == null)
      return ("");

    // Prefix a comma so that the option also matches at the start of the string
    String ss = ((',') + szOptions.trim()).toUpperCase();
    // A comma is prefixed so the option also matches at the start: "hash_aj=t" becomes
    // ",HASH_AJ=T" and returns " HASH_AJ ".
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
      // getRemovedElements returns an open result set that the iterator takes over.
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
      // As with the change readers, other codes are logged and null is returned.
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
      // Vertex counterpart using the vid column.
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

  protected ResultSet getRemovedElements(Long longStartSCN, Long longEndSCN, int iQueryDOP,
      String szOptions, String szTabName, String szCol) throws SQLException {

    // Negative DOP and null table names are rejected.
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

      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      // Finds ids with a delete version in the range that no longer exist at the end point: not
      // exists checks the table as of the end SCN, or its current state when no end SCN is given.
      // With both limits the binds are start, end, end.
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

        // Only the start SCN is bound; the existence check reads the current table.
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

        // The end SCN is bound twice, once for the range and once for the existence check.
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

      // The open result set is returned and the caller owns it together with its statement.
      rs = ps.executeQuery();
    } catch (SQLException ex) {
      if (ex.getErrorCode() == 30052)
        ms_log.debug("getRemovedElements: invalid lower limit snapshot");
      if (ex.getErrorCode() == 8181)
        ms_log.debug("getRemovedElements: specified number is not a valid SCN ");
      
      // Every SQLException is rethrown; the two known codes are only logged first.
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





  
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP,
          boolean bFilterOutRemovedInserts, String[] propertyNames) throws SQLException {
    // Edge counterpart of getVertexChanges that also selects EL, SVID and DVID; getDOPStmt builds
    // the hint.
    Iterator<EdgeChange> itChanges = null;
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
      // Same four SCN forms and bind positions as the vertex version.
      if (longStartSCN != null && longEndSCN != null) {
        sbQuery
                .append(" */").append(" eid, k, t, v, vn, "
                        + processVT("vt")
                        + ", versions_operation vo, ")
                .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID")
                .append(" from ").append(getEdgeTabName()).append(" versions between scn ? and ? ")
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
        sbQuery.append(" order by eid, versions_startscn nulls first ");
        ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());
        psGetEdgeChanges = 
                m_oracle.getConnection().prepareStatement(sbQuery.toString());
        psGetEdgeChanges.setLong(1, longStartSCN);
        psGetEdgeChanges.setLong(2, longEndSCN);
        
        if (propertyNames != null && propertyNames.length > 0) {
          for (int i = 0; i < propertyNames.length; i++) {
            psGetEdgeChanges.setString(i + 3, propertyNames[i]);
          }
        }
        
      } else if (longStartSCN != null) {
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
            psGetEdgeChanges.setString(i + 2, propertyNames[i]);
          }
        }
        
      } else if (longEndSCN != null) {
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
            psGetEdgeChanges.setString(i + 1, propertyNames[i]);
          }
        }
            
      }
      
      rs = psGetEdgeChanges.executeQuery();
      rs.setFetchSize(getQueryFetchSize());
      itChanges =  
              new EdgeChangeIteratorImpl(rs, getTreatTimestampTzAsStr());
    } catch (SQLException ex) {
      // Known codes are rethrown after closing; others are logged and null is returned.
      OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, psGetEdgeChanges);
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
  
  @Override
  public boolean doesVertexExistAt(String szVertexID, Long longEndSCN) throws SQLException {
    // Uses the session DOP.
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
  
  private boolean doesElementExistAt(String szElementID, Long longEndSCN, int iQueryDOP, boolean isVertex)
          throws SQLException {
    
    // The DOP must not be negative and the id must not be null.
    if (iQueryDOP < 0) {
      throw new IllegalArgumentException(
              "doesElementExistAt: iQueryDOP must not be negative");
    }
    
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
    
    if (longEndSCN != null) {
      sbQuery.append(" as of scn ? ");
    }
    
    sbQuery.append(" where ")
      .append(isVertex ? "vid" : "eid")
      .append("=? ")
      .append(") where rownum <= 1");
    
    ms_log.debug("doesElementExistAt: query stmt ", sbQuery.toString());
    
    try (PreparedStatement stmt = this.m_oracle.getConnection().prepareStatement(sbQuery.toString())) {
      int idx = 1;
      
      // The SCN, when given, takes position 1 and moves the id to 2; the id is bound as a string.
      if (longEndSCN != null) {
        stmt.setLong(idx++, longEndSCN);
      }
      
      stmt.setString(idx, szElementID);
      
      try (ResultSet rs = stmt.executeQuery()) {
        // Any row means the element exists at that point.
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
    // Revocation is refused on databases without the feature; granting below has no such check.
    if(!SQLUtils.DbFeature.REVOKE_ACCESS.isSupported(m_oracle.getConnection())) {
      throw new oracle.pg.common.OraclePropertyGraphException("Revoke access is not supported for this DB version");
    }
    
    try (CallableStatement cs = 
            m_oracle.getConnection().prepareCall("begin   mdsys.opg_apis.revoke_access(?,?,?,?); end; ")) {
      // The owner is passed upper-cased without its quotes.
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
   * Counts distinct ids because each element has one row per property; with 3 vertices of 2
   * properties each the table has 6 rows and the count is 3.
   */
  private long countElements(int dop, ProgressListener pll, boolean isVertex) {
    
    ms_log.debug("countElements: started");  
    // Pending writes are flushed first so they are counted.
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






 
  
  // /////////////////////////////////////////////////////////////////////
  // getElementID (MIN)
  // getElementID (MAX)
  // /////////////////////////////////////////////////////////////////////

  private <T extends OracleElementBase> long getElementID(int dop, ProgressListener pl, Class<T> elementClass,
          OraclePropertyGraphBase.ConstraintType type) {
    // Anything other than MIN gives max.
    String constraintStr = "max";
    if (OraclePropertyGraphBase.ConstraintType.MIN.equals(type))
      constraintStr = "min";

    if (ms_bDebug)
      ms_log.debug("getElementID: started with constraint " + constraintStr);

    flushUpdates(); 

    StringBuilder sbQuery = null;
    // The column follows the class: vertex classes read VID from the vertex table, everything else
    // EID from the edge table.
    sbQuery = new StringBuilder("select /*+ ").append(getDOPStmt(dop)).append("*/ ").append(constraintStr)
            .append("(");

    // using the appropriate column based on the class type instead of T 
    // due to type erasure        
    if (OracleVertexBase.class.isAssignableFrom(elementClass))
        sbQuery.append("VID) from ").append(getVertexTabName());
    else
        sbQuery.append("EID) from ").append(getEdgeTabName());
    
    if (ms_bDebug)
        ms_log.debug("getElementID: query stmt ", sbQuery.toString()); 

    try (PreparedStatement ps = getOracle().getConnection().prepareStatement(sbQuery.toString());
            ResultSet rs = ps.executeQuery();) {
        // On an empty table the aggregate row holds null, which getLong reads as 0.
        if (rs != null && rs.next()) {
            return rs.getLong(1);
        } else {
            ms_log.debug("getElementID: no elements found, return 0");
            return 0;
        }
    } catch (SQLException e) {
      ms_log.debug("getElementID: Exception found, exception is ", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
  }

  // /////////////////////////////////////////////////////////////////////
  // getEdgePropertyNames: allow set and map
  // getVertexPropertyNames: allow set and map
  // /////////////////////////////////////////////////////////////////////

  @Deprecated
  public int getEdgePropertyNames(int dop, int timeout, final Set<String> propertyNames,
          ProgressListener pl)
  {
      return getPropertyNames(dop, timeout, propertyNames, null, pl, OracleEdgeBase.class, false);
  }

  @Deprecated
  public int getEdgePropertyNames(int dop, int timeout, final Map<String, Class> propertyNames,
          ProgressListener pl)
  {
      return getPropertyNames(dop, timeout, null, propertyNames, pl, OracleEdgeBase.class, true);
  }

  @Deprecated
  public int getVertexPropertyNames(int dop, int timeout, final Set<String> propertyNames,
          ProgressListener pl)
  {
      return getPropertyNames(dop, timeout, propertyNames, null, pl, OracleVertexBase.class, false);
  }

  @Deprecated
  public int getVertexPropertyNames(int dop, int timeout, final Map<String, Class> propertyNames,
          ProgressListener pl)
  {
      return getPropertyNames(dop, timeout, null, propertyNames, pl, OracleVertexBase.class, true);
  }

  protected <T extends OracleElementBase> int getPropertyNames(int dop, int timeout, Set<String> propertyNames, 
          Map<String, Class> propertyNamesMap, ProgressListener pl, Class<T> elementClass, boolean buildClassMap)
  {
        
    // Flushes first so names of pending properties are included.
    flushUpdates();

    // A negative timeout is treated as no timeout.
    if (timeout < 0)
    {
      ms_log
          .warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout = 0;
    }

    long lStartTime = System.currentTimeMillis();
    long lDeadline = 0;
    // timeout is in seconds: 30 gives a deadline 30000 ms after the start, and 0 means no
    // deadline.
    if (timeout > 0)
    {
      lDeadline = lStartTime + timeout * 1000;
    }
    
    // if no data structure is passed create a new one
    if (!buildClassMap && propertyNames == null)
        propertyNames = new HashSet<String>();
    // With a null collection a local one is created, so in that case the names do not reach the
    // caller.
    if (buildClassMap && propertyNamesMap == null)
        propertyNamesMap = new HashMap<String, Class>();

    ms_log.debug("getPropertyNames: started");

    StringBuilder sbQuery = null;
    // buildClassMap adds T so each key can be paired with its stored type.
    sbQuery = new StringBuilder("select /*+ ").append(getDOPStmt(dop))
            .append("*/ ").append(" distinct K").append(buildClassMap ? ",T" : "").append(" from ");

    // using the appropriate column based on the class type instead of T 
    // due to type erasure        
    if (OracleVertexBase.class.isAssignableFrom(elementClass))
        sbQuery.append(getVertexTabName());
    else
        sbQuery.append(getEdgeTabName());
    
    // K != ' ' skips the placeholder rows of elements without properties.
    sbQuery.append(" where K != ' ' ");
    
    if (ms_bDebug)
        ms_log.debug("getPropertyNames: query stmt ", sbQuery.toString()); 

    try (PreparedStatement ps = getOracle().getConnection().prepareStatement(sbQuery.toString());
        ResultSet rs = ps.executeQuery();) {
        if (rs != null) {
            while (rs.next()) {
                String pName = rs.getString(1);
                if (!buildClassMap)
                {
                    // add key
                    propertyNames.add(pName);
                }
                else 
                {
                    // add key, value pairs
                    Class  pType = getClassFromType(rs.getInt(2));
                    // A key stored with several types keeps getCombinedType of the new and
                    // recorded types.
                    if (!propertyNamesMap.containsKey(pName))
                        propertyNamesMap.put(pName, pType);
                    else 
                        propertyNamesMap.put(pName, getCombinedType(pType, propertyNamesMap.get(pName)));
              
                }
                // The deadline is checked after each row; passing it returns 0 and leaves the
                // collection with the names read so far, while 1 means the scan completed.
                if (lDeadline > 0 && System.currentTimeMillis() > lDeadline)
                {
                    OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
                    return 0;
                }
            }
        } else {
            ms_log.debug("getPropertyNames: no elements found, return 0");
            return 1;
        }
    } catch (SQLException e) {
      ms_log.debug("getPropertyNames:", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }

    return 1;
  }

  @Deprecated
  public <T extends OracleElementBase> void updateGraph(OpCallback<T> oc,
      boolean skipStoreToCache, int dop, ProgressListener pl, OpCallback.UpdateType updateType)
  {
    if (oc == null)
    {
      ms_log.debug("updateGraph: OpCallback is null, do nothing");
      return;
    }

    // A DOP of 0 or less becomes 4.
    if (dop <= 0)
    {
      ms_log
          .debug("updateGraph: dop cannot be smaller than 1, use default (4)");
      dop = 4;
    }

    // one cloned connection per degree of parallelism
    Oracle[] oracleConns = null;
    Connection[] connections = null;
    try
    {
      // make sure all outstanding updates are committed to database
      commit();

      ms_log.debug("updateGraph: get connections array");
      // dop cloned database wrappers give one connection per parallel reader; all are closed in
      // the finally block.
      oracleConns = new Oracle[dop];
      connections = new Connection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        oracleConns[idx] = getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }


      if (ms_bDebug)
        ms_log.debug("updateGraph: get elements using parallel ",
            "execution");


      Iterator<T>[] itElemsArray = null;
      boolean isVertex = false;
      
      // Only OracleVertexBase as entity type selects vertices; any other type processes edges.
      if (OracleVertexBase.class.equals(oc.getEntityType()))
        isVertex = true;

      int partitionNum = 1;
      int invokeNum = 1; 
    
      if (isVertex)
          partitionNum = getVertexPartitionsNumber();
      else
          partitionNum = getEdgePartitionsNumber(); 
      
      if (ms_bShowProgress)
          ms_log.debug("updateGraph: number of partitions " + partitionNum);  
      
      // Partitions are processed dop at a time: 10 partitions with dop 4 gives 3 rounds starting
      // at partitions 0, 4 and 8.
      invokeNum = (int) Math.ceil((double)partitionNum/dop);

      if (ms_bShowProgress)
          ms_log.debug("updateGraph: number of invocations " + invokeNum);   
      
      for (int i=0; i < invokeNum; i++)
      {
          if (ms_bShowProgress)
                ms_log.debug("updateGraph invocation " + i);    
            
          // determine start partition ID 
          int startPartitionID = i * dop; //happens to be 0 the first time 
          
          int numConns = connections.length; 
          Connection[] cInvokeArray = connections;
          // determine number of connections for last invocation
          if (i == invokeNum - 1)
          {
              // The last round uses only the partitions left: 10 - 8 = 2 connections.
              numConns = partitionNum - startPartitionID;
              if (ms_bDebug)
                  ms_log.debug("updateGraph: reduce number of connections to ", numConns);
              cInvokeArray = new Connection[numConns];
              for (int j=0; j < numConns; j++) 
                  cInvokeArray[j] = connections[j];
          }
          // Each round reads its partitions through the partitioned readers and feeds the
          // iterators to consumeAndUpdateDataFromIterators before the next round starts.
          itElemsArray = getElements(cInvokeArray, skipStoreToCache, startPartitionID, isVertex);
          
          if (ms_bDebug)
              ms_log.debug(
                  "updateGraph: generate threads to retrieve elements from iterable array of size "
                  + itElemsArray.length);
          consumeAndUpdateDataFromIterators(itElemsArray, isVertex,
                  oc, updateType, pl);  
      }
    }
    catch (Exception e)
    {
      ms_log.error("updateGraph: operation not completed, exception is ", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
          connections);
    }
  }
  
  private <T extends OracleElementBase> Iterator<T>[] getElements(Connection[] connections, boolean skipStoreToCache, int startPartitionID, boolean isVertex) {
      Iterator<T>[] iterators = null;
     
      // Vertices and edges use the partitioned readers with their default callbacks and flags.
      if (isVertex)
         iterators = (Iterator<T>[]) verticesPartitioned(connections, skipStoreToCache, startPartitionID);
      else
         iterators = (Iterator<T>[]) edgesPartitioned(connections, skipStoreToCache, startPartitionID);
      
      return iterators;
  }

  @Override
  protected <T extends OracleElementBase> OraclePropertyGraph getPropertyGraphFromIterator(
          boolean isVertex, Iterator<T> iterator) {
    
    // The iterator must be the matching concrete type because it is cast; its helper graph is
    // returned.
    if (isVertex) {
      OracleVertexIteratorImpl itElems = (OracleVertexIteratorImpl) iterator;
      return itElems.getPropertyGraph();
    } else {
      OracleEdgeIteratorImpl itElems = (OracleEdgeIteratorImpl) iterator;
      return itElems.getPropertyGraph();  
    }
  }
  
  // /////////////////////////////////////////////////////////////////////
  // Retrieves the elements with the given ids using dop worker threads.
  // Returns null if ids is null.
  // /////////////////////////////////////////////////////////////////////
 
  @SuppressWarnings("unchecked")
  protected Iterable<? extends OracleElementBase> getElements(final Object[] ids,
          int dop, Class<? extends OracleElementBase> elementClass)
  {

    LinkedList<? extends OracleElementBase> elements = new LinkedList<OracleElementBase>();
    // A null id array returns null.
    if (ids == null)
      return null;

    // A DOP of 0 or less uses ms_defaultDOP.
    if (dop <= 0)
      dop = ms_defaultDOP;

    Thread[] threads = null;
    threads = new Thread[dop];
    OraclePropertyGraphBase.OracleGetElementsByIdsWorker[] opgIdWorkers =
            new OraclePropertyGraphBase.OracleGetElementsByIdsWorker[dop];
    for (int idx = 0; idx < dop; idx++)
    {
      // Every worker gets the full id array plus its own index and the DOP.
      opgIdWorkers[idx] =
              new OraclePropertyGraphBase.OracleGetElementsByIdsWorker((OraclePropertyGraphBase) this,
                      ids, (Class) elementClass,
                      (OraclePropertyGraphBase) this, idx, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }
    for (int idx = 0; idx < dop; idx++)
    {
      try
      {
        // All workers are joined before any result is read; an interrupt stops the call with an
        // unchecked exception.
        threads[idx].join();
      }
      catch (InterruptedException ex)
      {
        Message msg = new Message("ERR_HIT_INTERRUPT", "getElements(final long[] ids, int dop, Class<? extends OracleElementBase> elementClass)");
        throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // collect the elements found by all workers
    for (int idx = 0; idx < dop; idx++)
    {
      // Results are gathered worker by worker, cast to vertex or edge according to elementClass.
      for (OracleElementBase v : opgIdWorkers[idx].getElements())
      {
        if (OracleVertexBase.class.equals(elementClass))
            ((LinkedList<OracleVertexBase>) elements).add((OracleVertexBase) v);
        else
            ((LinkedList<OracleEdgeBase>) elements).add((OracleEdgeBase) v);
      }
    }
    return elements;
  }

  ////////////////////////////////////////////////////////
  // Limits for value, property name and label length 
  ////////////////////////////////////////////////////////
    
  public long getMaxValueLengthAllowedInBytes(){
      return maxValueLengthAllowed; 
  }
  
  public long getMaxLabelLengthAllowedInBytes(){
      return maxLabelLengthAllowed; 
  }
  
  public long getMaxPropertyNameLengthAllowedInBytes(){
      return maxPropertyNameLengthAllowed; 
  }
  
    
  /**
   * Obtains all vertex ids.
   * 
   * @param dop
   *          Degree of parallelism for DB operations
   */
  public Set<Long> getVertexIDSet(int dop, ProgressListener pl)
  {
      // make sure updates are through
      flushUpdates();
    Set<Long> hsVertexIds = new HashSet<Long>();

    ms_log.debug("getVertexIDSet: started");

    StringBuilder sbQuery = null;
    sbQuery =
        new StringBuilder("select /*+ ").append(getDOPStmt(dop))
            .append("*/ ").append(" VID from ").append(getVertexTabName());

    if (ms_bDebug)
      ms_log.debug("getVertexIDSet: query stmt ", sbQuery.toString()); 
    try (PreparedStatement ps = getOracle().getConnection()
        .prepareStatement(sbQuery.toString());
        ResultSet rs = ps.executeQuery();)
    {
      if (rs != null)
      {
        while (rs.next())
        {
          // The set removes duplicates, since each vertex has one row per property.
          hsVertexIds.add(rs.getLong(1));
        }
      }
    }
    catch (SQLException e)
    {
      ms_log.debug("getVertexIDSet:", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    return hsVertexIds;
  }
  
  
  /**
   * Obtains the edge IDs that do not connect two valid vertices. 
   * 
   * @param dop
   *          Degree of parallelism for DB operations
   * @return A set of edge IDs that reference vertices that do not exist in the graph.
   */
  public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl)
  {
      ms_log.debug("getInvalidEdgeIDSet: started");
      // make sure updates are through
      flushUpdates();
      
      Set<Long> hsVertexIds = new HashSet<Long>();

      StringBuilder sbQuery = null;
      // Lists each edge whose SVID or DVID is missing from the vertex table, using two NOT IN
      // subqueries; each edge id is collected once.
      sbQuery =
          new StringBuilder("select /*+ ").append(getDOPStmt(dop))
              .append("*/ ").append(" distinct EID from ").append(getEdgeTabName())
              .append( " where (DVID not in ( SELECT VID from ")
              .append(getVertexTabName())
              .append(") ) OR ")
              .append(" (SVID not in (SELECT VID from ")
              .append(getVertexTabName())
              .append(") )");

      if (ms_bDebug)
        ms_log.debug("getInvalidEdgeIDSet: query stmt ", sbQuery.toString()); 
      try (PreparedStatement ps = getOracle().getConnection()
          .prepareStatement(sbQuery.toString());
          ResultSet rs = ps.executeQuery();)
      {
        if (rs != null)
        {
          while (rs.next())
          {
              hsVertexIds.add(rs.getLong(1));
          }
        }
      }
      catch (SQLException e)
      {
        ms_log.debug("getInvalidEdgeIDSet:", e);
        throw new oracle.pg.common.OraclePropertyGraphException(e);
      }
      return hsVertexIds;
  }
   
  
}
