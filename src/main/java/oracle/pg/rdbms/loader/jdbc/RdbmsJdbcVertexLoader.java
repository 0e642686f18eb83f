/*
 * Loads vertex property rows into a work table over JDBC, one row per call of loadDataIntoDb, by
 * binding nine values into an anonymous PL/SQL block that builds and runs a dynamic insert. Rows
 * are queued as a JDBC batch and executed every iBatchSize rows, and commits follow a row count
 * that is redrawn at random after each commit. The statement is prepared on the connection
 * assigned in clonePropertyGraph, so that method must run before initializePreparedStatement. Two
 * Oracle error codes raised by oversized values are skipped rather than failing the load, under
 * the batch rules in executeBatch.
 */
package oracle.pg.rdbms.loader.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.OracleDataLoaderConfigBase;
import oracle.pg.common.loader.VertexLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.Parameters;

/**
 * Class that does the vertex file loading through JDBC
 */
public class RdbmsJdbcVertexLoader extends VertexLoader
{
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsJdbcVertexLoader.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  
  /**
   * Oracle error numbers ORA-01461 and ORA-22835, compared with SQLException.getErrorCode(). In
   * loadDataIntoDb either one is logged and the call returns normally; in executeBatch this holds
   * only for a batch size of 1.
   */
  static int ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL = 1461;
  static int ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION = 22835;
  
  private Connection connection;
  private OraclePreparedStatement ps;
  
  private int iBatchSize;
  /**
   * Running count of rows queued since construction. It is never reset, so batch and commit points
   * are multiples of this cumulative count.
   */
  private int lLine;
  SecureRandom m_random=null;
  /**
   * Row count at which the next commit falls, redrawn by getNextCommitFreq after each commit.
   */
  private int iCurrentCommitFreq;
  
  /**
   * Binds :1 to :9 are owner, table, label flag, vertex id, label, key, type, text value and
   * numeric value. Owner and table names go through DBMS_ASSERT checks and quoting before they are
   * concatenated into the insert. The vl column and its bind appear only when populate_vl is 1,
   * which is why the two USING lists differ. A null key is stored as a single space. Type 5 text
   * is parsed into vt, and for types 2, 3, 4, 5, 7, 8 and 9 the text column gets null.
   */
  private final String VERTEX_TABLE_INSERT_STMT =         
            "\n declare towner varchar2(128); vowner varchar2(128); vertextab varchar2(128); vvertextab varchar2(128);\n" +
            "         s number; vl nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); vs nvarchar2(15000);\n" +
            "         vl_str nvarchar2(200); vl_val_str nvarchar2(200); \n" +
            "         vt timestamp(6) with time zone; populate_vl number; t number; vn number; k nvarchar2(3100);\n" +
            "         sql_stmt varchar2(32000); v nvarchar2(15000);\n" +
            " begin \n" +
            "   towner   := :1; \n" + 
            "   vertextab := :2; \n" + 
            "   populate_vl := :3; \n" +
            "   s   := :4; \n" +
            "   vl  := :5; \n" +
            "   k := :6; \n" +
            "   t := :7; \n" +
            "   v := :8; \n" +
            "   vn := :9; \n" +
            "   vl_str := ''; \n" +
            "   vl_val_str := ''; \n" +
            "   if (populate_vl = 1) then \n" +
            "     vl_str := 'vl,'; \n" +
            "     vl_val_str := ':vl,'; \n" +
            "   end if; \n" +
            "   vvertextab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(vertextab));\n" +
            "   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n" +
            "   if (t = 5) then \n" +
            "     vt := to_timestamp_tz(v, 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n" +
            "   else \n" +
            "     vt := null; \n" +
            "   end if; \n" +
            "   case when t in (2,3,4,5,7,8,9) then vs:= null; \n"+
            "        else vs:= v;\n"+
            "   end case; \n" +
            "   sql_stmt := 'insert into ' || vowner || '.' || vvertextab || \n" +
            "               ' (vid, ' || vl_str || ' k, t, v, vn, vt)  \n" +
            "                 values(:s, ' || vl_val_str || ' nvl(:k, '' ''), :t, :vs, :vn, :vt)';\n" +
            "   if (populate_vl = 1) then \n" +
            "     execute immediate sql_stmt using s, vl, k, t, vs, vn, vt; \n" +
            "   else \n" +
            "     execute immediate sql_stmt using s, k, t, vs, vn, vt; \n" +
            "   end if;\n" +
            "   exception \n" +
            "     when others then -- need to detect unique key violation \n" +
            "       raise; \n" +
            " end;";
          
  /**
   * Held as 1 or 0 rather than boolean because it is bound to the numeric populate_vl of the
   * PL/SQL block.
   */
  private int supportVertexLabels;
  private String workTabName;
  private OraclePropertyGraph graph;
  
  public RdbmsJdbcVertexLoader(int taskId, InputStream is, OracleDataLoaderConfigBase config, OraclePropertyGraph opg,
                               String workTabName
                               ) throws Exception
  {
    super(taskId, is, config, opg);
    initializePreparedStatement();
    this.iBatchSize = config.getBatchSize();
    this.lLine = 0;
    // The generator is created and seeded here because getNextCommitFreq, two lines below, draws
    // from it.
    m_random = new SecureRandom();
    m_random.setSeed(System.currentTimeMillis());
    iCurrentCommitFreq = getNextCommitFreq();
    supportVertexLabels = opg.supportVertexLabels()?1:0;
    this.workTabName = workTabName;
   
    graph = opg;
  }
  
  private void initializePreparedStatement() throws SQLException
  {
    // Parameters 5 and 8 (label and text value) are sent as national character data to match their
    // nvarchar2 targets.
    ps = (OraclePreparedStatement) connection.prepareStatement(VERTEX_TABLE_INSERT_STMT);
    ps.setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR );
    ps.setFormOfUse(8, OraclePreparedStatement.FORM_NCHAR );
  }

  /**
   * Load vertex data into the working table
   * 
   * @param vid
   * @param label
   * @param propertyKey
   * @param propertyValue
   * @param sdf
   * @throws SQLException
   * @throws IOException
   */
  @Override
  protected void loadDataIntoDb(Long vid, String label, String propertyKey, Object propertyValue, 
                                SimpleDateFormat sdf)throws SQLException, IOException
  {
    try {
      // idx walks the nine binds in the order the PL/SQL block numbers them, and every branch
      // below sets all nine.
      int idx = 1;
      ps.setString(idx++, graph.getGraphOwner()); //towner
      ps.setString(idx++, workTabName); // vertextab
      ps.setInt(idx++, supportVertexLabels); //populate_vl
      ps.setLong(idx++, vid); //s
    
      // setting unicode string for vl, k, v
      ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      // An empty label is bound as null, the same as a missing one.
      if(label != null && !label.isEmpty()) {
        ps.setString(idx++, label); //vl
      } 
      else {
        ps.setString(idx++, null); // vl
      }
      // A vertex without a property still gets a row: key, type, text and number are all null, and
      // the block then stores the key as a single space.
      if (propertyValue == null) {
        ps.setString(idx++, null); // k
        ps.setNull(idx++, Types.INTEGER); // t
        ps.setString(idx++, (String) null); // v
        ps.setNull(idx++, Types.DOUBLE); // vn
      }
      else {
        ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(idx++, propertyKey); //k
    
        // Numeric values go to vn with v null. Date values are sent as text in v and turned into
        // vt by the block. Other values are sent as text in v.
        int propertyType = OraclePropertyGraphUtils.getPropertyType(propertyValue);
        ps.setInt(idx++, propertyType); //t
        if (OraclePropertyGraphUtils.isNumericValue(propertyType)) {
          ps.setString(idx++, (String) null); // v
          // idx is not advanced after this bind because it is the ninth and last.
          ps.setObject(idx, (Object) propertyValue); // vn
        }
        else if (OraclePropertyGraphUtils.isDateValue(propertyType)){ // t=5
          ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
          // The block parses this text with the mask YYYY-MM-DD"T"HH24:MI:SS.FF3TZR, so sdf must
          // produce that layout.
          ps.setString(idx++, sdf.format((Date) propertyValue)); // v
          ps.setNull(idx, Types.DOUBLE); // vn
        }
        else {
          String strVal = OraclePropertyGraphUtils.getPropertyValueAsStr(propertyValue);
          ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
 
          ps.setString(idx++, strVal); // v
          ps.setNull(idx, Types.DOUBLE); // vn
        }
      }

      ps.addBatch();
      lLine++;
      // With iBatchSize 100, rows 100, 200 and so on trigger an executeBatch of the queued rows.
      if ((lLine % iBatchSize) == 0) {
        executeBatch();
      }
        
      // When the current frequency exceeds the batch size, a commit falls where the cumulative
      // count is a multiple of that frequency; otherwise it falls every ten batches. Example with
      // batch 100: frequency 900 commits at row 900, and if 1100 is drawn next, the following
      // commit comes at row 1100, only 200 rows later. With batch 2000, commits come every 20000
      // rows.
      boolean bCommit=false;
      if (iBatchSize < iCurrentCommitFreq) {
        bCommit = ((lLine % iCurrentCommitFreq) == 0);
      }
      else {
        bCommit =  (lLine % (10*iBatchSize) == 0);
      }
      
      if (bCommit) {
        // A failed task discards the rows since the last commit and stops this loader with an
        // unchecked exception.
        if (isTaskFailed()) {
          rollback();
          throw new RuntimeException();
        }
          
        // commit() first executes any rows still queued, so they are part of this commit.
        commit();
        iCurrentCommitFreq = getNextCommitFreq();
        if (ms_log.isInfoEnabled())
          ms_log.info("loadDataIntoDB: commit called");
      }
    }
    catch(SQLException ex)
    {
      // Any other SQLException propagates to the caller; only these two codes are logged at debug
      // level and let the call return normally.
      if (ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL)
      {
         ms_log.debug("loadDataIntoDb: hit ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL exception. Continue");
        // continue anyway
      }
      else if (ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION)
      {
        ms_log.debug("loadDataIntoDb: hit ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION exception. Continue");
      }
      else
      {
        throw ex;
      }
    }
    
  }


  /**
   * Get the next commit frequency, randomized around the default
   * 
   * @return
   */
  private int getNextCommitFreq()
  {
    // With a default of 1000, nextInt(500) gives 0..499 and subtracting 250 gives -250..249, so
    // the result lies in 750..1249. The default must be at least 2, because nextInt needs a
    // positive bound.
    int defaultCommitFreq = Parameters.getInstance().getDefaultCommitFreq();
    int r = m_random.nextInt(defaultCommitFreq/2) - defaultCommitFreq/4;
    
    return (r + defaultCommitFreq);
  }
  
  /**
   * Clone the connection of the RDBMS property graph and return the given graph instance
   * 
   * @param opg
   * @return
   * @throws Exception
   */
  @Override
  protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase opg)  throws Exception
  {
    // The loader works on a connection cloned from the graph's Oracle handle. The graph object
    // itself is returned unchanged.
    connection = ((OraclePropertyGraph)opg).getOracle().cloneConnection();
    return opg;
  }

  /**
   * Close graph resources
   * 
   * @throws Exception
   */
  @Override
  protected void closeGraphResources() throws Exception
  {
    // Both are null-checked because construction may stop before either is set.
    if (ps != null)
      ps.close();
    
    if (connection != null)
      connection.close();
    
  }

  
  /**
   * JDBC connection commit
   * 
   * @throws SQLException
   */
  @Override
  protected void commit() throws SQLException
  {
    // Queued rows are executed first so that they fall within this commit.
    executeBatch();
    connection.commit();
  }

  /**
   * JDBC command executeBatch
   * 
   * @throws SQLException
   */
  @Override
  protected void executeBatch() throws SQLException
  {
    try
    {
      // For a batch of one row, the same two error codes are swallowed here, so commit() also
      // continues past them.
      ps.executeBatch();
    }
    catch(SQLException ex)
    {
      // A batch stops at its failing row and drops the rows after it, so only a batch of one row
      // goes on past the two errors below.
      if (iBatchSize > 1 && (ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL
          || ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION))
        throw new OraclePropertyGraphException("executeBatch: rows of a batch of " + iBatchSize + " are not loaded", ex);
      if (ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL)
      {
         ms_log.debug("executeBatch: hit ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL exception. Continue");
        // continue anyway
      }
      else if (ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION)
      {
        ms_log.debug("executeBatch: hit ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION exception. Continue");
      }
      else
      {
        throw ex;
      }
    }
    
  }
  
  /**
   * JDBC connection rollback
   * 
   * @throws SQLException
   */
  @Override
  protected void rollback() throws SQLException {
    // Undoes the inserts executed on this connection since its last commit.
    connection.rollback();
  }


}
