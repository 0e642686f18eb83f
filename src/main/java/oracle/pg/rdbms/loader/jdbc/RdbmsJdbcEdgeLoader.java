/*
 * Loads edge rows into a work table over a connection of its own, one row per loadDataIntoDb call.
 * clonePropertyGraph supplies the connection, and initializePreparedStatement prepares a PL/SQL
 * block on it. loadDataIntoDb binds each row and adds it to a JDBC batch. Batches are sent every
 * iBatchSize rows and committed at a randomized interval from getNextCommitFreq, and commit always
 * flushes the pending batch first. closeGraphResources releases the statement and then the
 * connection.
 */
package oracle.pg.rdbms.loader.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.EdgeLoader;
import oracle.pg.common.loader.OracleDataLoaderConfigBase;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.Parameters;

public class RdbmsJdbcEdgeLoader extends EdgeLoader 
{
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsJdbcEdgeLoader.class);
  static boolean ms_bDebug =ms_log.isDebugEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  /**
   * Oracle error codes that the load logs and skips instead of failing on; see the catch blocks in
   * loadDataIntoDb and executeBatch.
   */
  static int ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL = 1461;
  static int ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION = 22835;

  /**
   * Binds 1 and 2 are the owner and table names, which dbms_assert checks and quotes before they
   * are concatenated into the dynamic insert. A null key is stored as a single space. The value
   * string is kept in vs only for type codes outside 2, 3, 4, 5, 7, 8 and 9, and only type code 5
   * is parsed into the timestamp column vt.
   */
  private final String EDGE_TABLE_INSERT_STMT = "\n declare towner varchar2(128); vowner varchar2(128); edgetab varchar2(128); vedgetab varchar2(128);\n         s number; svid number; dvid number; el nvarchar2(3100); df nvarchar2(3100); nf nvarchar2(3100); \n         vs nvarchar2(15000); vt timestamp(6) with time zone; t number; vn number; k nvarchar2(3100);\n         sql_stmt varchar2(32000); v nvarchar2(15000);\n begin \n   towner   := :1; \n   edgetab := :2; \n   s    := :3; \n   svid := :4; \n   dvid := :5; \n   el   := :6; \n   k := :7; \n   t := :8; \n   v := :9; \n   vn := :10; \n   vedgetab := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(edgetab));\n   vowner := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(towner));\n   if (t = 5) then \n     vt := to_timestamp_tz(v, 'YYYY-MM-DD\"T\"HH24:MI:SS.FF3TZR'); \n   else \n     vt := null; \n   end if; \n   case when t in (2,3,4,5,7,8,9) then vs:= null; \n        else vs:= v;\n   end case; \n   sql_stmt := 'insert into ' || vowner || '.' || vedgetab || \n               ' (eid, svid, dvid, el, k, t, v, vn, vt)  \n                 values(:s, :svid, :dvid, :el, nvl(:k, '' ''), :t, :vs, :vn, :vt)';\n   execute immediate sql_stmt using s, svid, dvid, el, k, t, vs, vn, vt; \n   exception \n     when others then -- need to detect unique key violation \n       raise; \n end;";

  private Connection connection;
  private OraclePreparedStatement ps;
  private int iBatchSize;
  /**
   * Count of rows added by this loader; it sets both the batch points and the commit points.
   */
  private int lLine;
  SecureRandom m_random = null;
  /**
   * Current commit interval in rows, drawn again after each commit.
   */
  private int iCurrentCommitFreq;
  private OraclePropertyGraph graph;
  private String workTabName;
  
  public RdbmsJdbcEdgeLoader(int taskId,
                             InputStream streamSplitterReader,
                             OracleDataLoaderConfigBase config,
                             OraclePropertyGraph opg,
                             String workTabName) throws Exception {
    super(taskId, streamSplitterReader, config, opg);
    // Prepares on the connection field, which is assigned only in clonePropertyGraph, so that
    // method must already have run.
    this.initializePreparedStatement();
    this.iBatchSize = config.getBatchSize();
    this.lLine = 0;
    m_random = new SecureRandom();
    m_random.setSeed(System.currentTimeMillis());
    // Needs m_random, so it must come after the seeding above.
    this.iCurrentCommitFreq = this.getNextCommitFreq();
    this.workTabName = workTabName;
    this.graph = opg;
  }
  
  /**
   * initialize prepared Statement
   * 
   * @throws SQLException
   */
  private void initializePreparedStatement() throws SQLException {
    ps = (OraclePreparedStatement) connection.prepareStatement(EDGE_TABLE_INSERT_STMT);
    // label and value are national character parameters
    ps.setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
    ps.setFormOfUse(9, OraclePreparedStatement.FORM_NCHAR);
  }

  @Override
  protected void loadDataIntoDb(Long eid, 
                                Long svid, 
                                Long dvid, 
                                String label, 
                                String propertyKey,
                                Object propertyValue, 
                                long currentLineNumber, 
                                String line, 
                                SimpleDateFormat sdf)
      throws SQLException, IOException 
  {
    try
    {
      // Bind positions follow the PL/SQL block: owner, table, eid, svid, dvid, label, key, type,
      // value, number.
      int idx = 1;
      ps.setString(idx++, graph.getGraphOwner());
      ps.setString(idx++, this.workTabName);
      ps.setLong(idx++, eid);
      ps.setLong(idx++, svid);
      ps.setLong(idx++, dvid);
      // The label is bound as NCHAR, and an empty label is bound as null just like a missing one.
      ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      if (label != null && !label.isEmpty())
      {
        ps.setString(idx++, label);
      }
      else
      {
        ps.setString(idx++, null);
      }
      // With no value, key, type, value and number are all bound null, so the block's nvl stores
      // the key as a single space.
      if (propertyValue == null) 
      {
        ps.setString(idx++, null);
        ps.setNull(idx++, java.sql.Types.INTEGER);
        ps.setString(idx++, (String) null);
        ps.setNull(idx++, java.sql.Types.DOUBLE);
      }
      else 
      {
        ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(idx++, propertyKey);
        int propertyType = OraclePropertyGraphUtils
            .getPropertyType(propertyValue);
        ps.setInt(idx++, propertyType);
        // Numeric values go to vn and leave v null; idx is not advanced after the last bind
        // because bind 10 is the final one.
        if (OraclePropertyGraphUtils.isNumericValue(propertyType)) 
        {
          ps.setString(idx++, (String) null);
          ps.setObject(idx, propertyValue);
        }
        else if (OraclePropertyGraphUtils.isDateValue(propertyType)) 
        {
          // Date values are formatted with the caller's sdf into v, and vn is null; the block
          // parses v into vt only when the type code is 5.
          ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(idx++, sdf.format((Date) propertyValue)); // iso time
          ps.setNull(idx, java.sql.Types.DOUBLE);
        }
        else 
        {
          // Every other value is stored in its string form in v.
          String strVal = OraclePropertyGraphUtils
              .getPropertyValueAsStr(propertyValue);
          ps.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(idx++, strVal);
          ps.setNull(idx, java.sql.Types.DOUBLE);
        }
      }

      ps.addBatch();
      lLine++;
      // Example with iBatchSize 500: the batch is sent at rows 500, 1000 and 1500.
      if(lLine % iBatchSize == 0)
        this.executeBatch();
      boolean bCommit = false;
      // The test uses the running row count, so after a commit the next one falls at the next
      // multiple of the new interval. For example, an interval of 873 commits at row 873, and a
      // new interval of 1100 then commits at row 1100. If the batch size is not below the
      // interval, a commit happens every ten batches instead.
      if(iBatchSize < iCurrentCommitFreq)
        bCommit = lLine % iCurrentCommitFreq == 0;
      else
        bCommit = lLine % (10 * iBatchSize) == 0;
      if(bCommit)
      {
        // A failed task rolls back this connection's uncommitted rows and stops the loader with an
        // unchecked exception instead of committing.
        if(this.isTaskFailed())
        {
          this.rollback();
          throw new RuntimeException();
        }
        this.commit();
        iCurrentCommitFreq = this.getNextCommitFreq();
        if(ms_log.isInfoEnabled())
          ms_log.info("loadDataIntoDb: commit called");
      }
    }
    catch(SQLException ex)
    {
      // Either listed code is logged at debug and the row is skipped; any other SQL error
      // propagates.
      if(ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL)
      {
        ms_log.debug("loadDataIntoDb: hit ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL exception. Continue");
      }
      else if(ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION)
      {
        ms_log.debug("loadDataIntoDb: hit ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION exception. Continue");
      }
      else
        throw ex;
    }
  }
  
  /**
   * Get commit frequency. Randomize commit frequency to certain degree.
   * @return the default commit frequency shifted by a random amount
   */
  private int getNextCommitFreq()
  {
    // With default D the result lies in about [3D/4, 5D/4). For D 1000, nextInt(500) gives 0 to
    // 499, minus 250, so the interval is 750 to 1249. D must be at least 2, because nextInt
    // rejects a bound of 0.
    int defaultCommitFreq = Parameters.getInstance().getDefaultCommitFreq();
    int r = m_random.nextInt(defaultCommitFreq/2) - defaultCommitFreq/4;
    return r+defaultCommitFreq;
  }

  @Override
  protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase opg)
  throws Exception
  {
    // Gives this loader a connection from cloneConnection for its own batches and commits; the
    // graph object is returned unchanged.
    this.connection = ((OraclePropertyGraph) opg).getOracle().cloneConnection();
    return opg;
  }

  @Override
  protected void closeGraphResources() throws Exception
  {
    // The statement is closed before its connection, and both are null-checked because either may
    // never have been set.
    if (ps != null) {
      ps.close();
    }
    if (connection != null) {
      connection.close();
    }
  }

  @Override
  protected void commit() throws SQLException {
    // Sends the rows still pending in the batch so the commit includes them.
    this.executeBatch();
    connection.commit();
  }
  
  @Override
  protected void executeBatch() throws SQLException {
    try
    {
      ps.executeBatch();
    }
    catch(SQLException ex)
    {
      // A batch stops at its failing row and drops the rows after it, so only a batch of one row
      // goes on past the two errors below.
      if (iBatchSize > 1 && (ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL
          || ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION))
        throw new OraclePropertyGraphException("executeBatch: rows of a batch of " + iBatchSize + " are not loaded", ex);
      // Reached for the two listed codes only when the batch size is one; the code is logged and
      // loading goes on, while other codes are rethrown.
      if(ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL)
      {
        ms_log.debug("executeBatch: hit ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL exception. Continue");
      }
      else if(ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION)
      {
        ms_log.debug("executeBatch: hit ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION exception. Continue");
      }
      else
        throw ex;
    }
  }
  
  @Override
  protected void rollback() throws SQLException {
    // Discards everything since the last commit, on this loader's connection only.
    connection.rollback();
  }
}
