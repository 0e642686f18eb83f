/*
 * Loads vertex or edge files into a property graph by building an Oracle external table over them
 * instead of parsing them in Java. prepareWorkingTable drops old working tables and runs an
 * anonymous PL/SQL block that creates an external table, under the working table name, over the
 * configured database directory and file names. Because of this, loadIntoWorkingTable has nothing
 * to do. loadFromWorkingTableIntoPGTables merges that table into the graph tables, copying edges
 * into a separate table first. closeResources deletes the generated log and bad files from the
 * directory's server path unless the options keep them.
 */
package oracle.pg.rdbms.loader.exttab;

import java.io.InputStream;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.PropertyGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsGraphMerger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class RdbmsExternalTableGraphLoader<T extends OracleElementBase> extends RdbmsGraphMerger<T>
{
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsExternalTableGraphLoader.class);
  /**
   * These flags are read once when the class loads, so later changes to the log level or progress
   * setting do not affect them.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bError = ms_log.isErrorEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * Name of the database directory object taken from the config. It is written into the external
   * table DDL and, upper-cased, used to look up the server path.
   */
  private String directory;
  /**
   * Filled lazily by getLogFileName and getBadFileName, so table creation and cleanup use the same
   * names.
   */
  private String logFileName;
  private String badFileName;

  public RdbmsExternalTableGraphLoader(
    String fileNames[],
    InputStream isa[],
    Class<T> elementType,
    OraclePropertyGraph opg,
    ExternalTableDataLoaderConfig config) throws Exception
  {
    super(fileNames,isa,elementType,opg,config);
    directory = config.getDirectory();
  }

  /**
   * Always returns null: the database reads the files through the external table, so no per-stream
   * parser is built, and isa and idx are ignored.
   */
  @Override
  public <T extends OracleElementBase> PropertyGraphLoader<T> getPropertyGraphLoader(
    InputStream isa,
    int idx) throws Exception
  {
    ms_log.debug("No PropertyGraphLoaders are used in External Tables Data Loading, return null");
    return null;
  }

  /**
   * The path lookup runs before super.closeResources, and the finally still runs the base cleanup
   * if the lookup throws. The check adds a leading comma and upper-cases the options, so options
   * "a=1,keep_tmp_files=true" become ",A=1,KEEP_TMP_FILES=TRUE", which matches and keeps the
   * files. Null options become ",null", which does not match, so the files are deleted.
   */
  protected void closeResources() throws SQLException
  {
    String szDBDirPath = null;
    try
    {
      if (!("," + options).toUpperCase().contains("KEEP_TMP_FILES=T"))
        szDBDirPath = getDirectoryPath();
    }
    finally
    {
      super.closeResources();
    }
    if (szDBDirPath != null)
    {
      // The log and bad file names are resolved against the path of the configured directory.
      deleteFile(szDBDirPath + "/" + getLogFileName());
      deleteFile(szDBDirPath + "/" + getBadFileName());
    }
  }

  /**
   * Unquoted Oracle directory names are stored in upper case, which is why the name is upper-cased
   * before the lookup. Returns null when no row matches, and closeResources then skips deletion.
   */
  private String getDirectoryPath() throws SQLException
  {
    try (PreparedStatement stmt = connection.prepareStatement(
      "select directory_path from all_directories where directory_name = ?"))
    {
      stmt.setString(1, directory.toUpperCase());
      try (ResultSet rs = stmt.executeQuery())
      {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /**
   * Returns 0 rather than null, because the rows are read through the external table during the
   * merge.
   */
  protected Long loadIntoWorkingTable() throws SQLException
  {
    // all loading done by ext table
    ms_log.debug("loadIntoWorkingTable: all loading done by external table, do nothing");
    return 0l;
  }

  protected String getTableMarker()
  {
    // Any element type that is not a vertex type gets the edge marker, not only edge types.
    if (OracleVertexBase.class.isAssignableFrom(elementType))
      return("$TWDLEV");
    else
      return("$TWDLEE");
  }

  protected String getUnescapedTableMarker()
  {
    // Uses the same vertex-or-other split as getTableMarker, for the unescaped working table.
    if (OracleVertexBase.class.isAssignableFrom(elementType))
      return("$TWDLEVU");
    else
      return("$TWDLEEU");
  }

  protected void prepareWorkingTable() throws SQLException
  {
    // The file names are fixed before the tables are dropped and created, so the DDL and the later
    // cleanup refer to the same log and bad files.
    String logFileName = getLogFileName(); 
    String badFileName = getBadFileName();

    // Drop working table if it exists
    dropTable(getWorkTabName());

    // Drop unescaped working table if it exists
    dropTable(getWorkUnescapedTabName());

    // The timing covers creating the external table and the commit, but not the drops.
    long lCreateTabStartTime = System.currentTimeMillis();

    if (OracleVertexBase.class.isAssignableFrom(elementType))
    {
      createExVertexTable(logFileName, badFileName); 
    }
    else
    {
      createExEdgeTable(logFileName, badFileName); 
    }

    ((OraclePropertyGraph) opg).getOracle().commitTransaction();
    long lCreateTabEndTime = System.currentTimeMillis();
    ms_log.debug("prepareWorkingTable: load into work tab done in " + 
      (lCreateTabEndTime-lCreateTabStartTime) + "ms. "); 
  }

  // Merge the working table into the PG tables.
  protected void loadFromWorkingTableIntoPGTables() throws SQLException
  {
    // Edges are merged from a copy of the working table, not from the external table itself. The
    // copy is dropped beforehand in case an earlier run left it, and dropped again in finally so
    // failures also remove it. Before each costly step, isTaskFailed aborts with a bare
    // RuntimeException, and the finally drop still runs.
    if (OracleEdgeBase.class.isAssignableFrom(elementType))
    {
      String szCopyWorkTabName = getWorkTabName("$TWDLEEC");
      dropTable(szCopyWorkTabName);

      try
      {
        if(isTaskFailed())
          throw new RuntimeException();
        // make a copy of working table before running edge merge (for external tables)
        copyEdgeTab(getWorkTabName(), szCopyWorkTabName, false, false);

        if(isTaskFailed())
          throw new RuntimeException();

        loadFromExistingEdgeWorkTab(szCopyWorkTabName, true, true);
      }
      finally
      {
        dropTable(szCopyWorkTabName);
      }
    }
    else
    {
      // Vertices merge straight from the external working table without a copy.
      super.loadFromWorkingTableIntoPGTables(getWorkTabName(), true, true);
    }

    // Commit both operations
    ((OraclePropertyGraph) opg).getOracle().commitTransaction();

  }

  /**
   * Built from the working table name plus ".bad", passed through getOSFriendlyName and cached for
   * the life of the loader. The log name shares the same stem, so closeResources can find both
   * files.
   */
  private String getBadFileName() throws SQLException
  {
    if (badFileName == null)
      badFileName = getOSFriendlyName(getWorkTabName() + ".bad");

    return badFileName;
  }

  private String getLogFileName() throws SQLException
  {
    if (logFileName == null)
      logFileName = getOSFriendlyName(getWorkTabName() + ".log");

    return logFileName;
  }

  /**
   * Run at the start of every table build so that the collection type used to bind the file name
   * list exists before the ARRAY is created. Each name must fit VARCHAR2(1000).
   */
  static private final String C_VARCHAR2_ARRAY_TYPE = 
    " CREATE OR REPLACE TYPE c_varchar2_array" + 
    " AS TABLE OF VARCHAR2(1000);"; 

  // Create an external table over the vertex file(s).
  // fileNames is a list of files residing in the specified directory.
  // For external tables: directory has to be server accessible. 
  protected void createExVertexTable(
    String szLogFileName, 
    String szBadFileName) throws SQLException
  {
    createExGraphTable(szLogFileName, szBadFileName, true);
  }

  /**
   * Executes a DDL string and turns any SQLException into an unchecked
   * OraclePropertyGraphException that carries the exception's text.
   */
  static
  private void createInitialProcedure(Connection conn, String procedureStr)
  {
    try(CallableStatement stmt = conn.prepareCall(procedureStr))
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("createInitialProcedure: create procedure " + procedureStr);
      stmt.execute();
    }
    catch(SQLException ex)
    {
      throw ( new OraclePropertyGraphException("Failed to create procedure " + ex) );
    }
  }

  // Create an external table over the edge file(s).
  // fileNames is a list of files residing in the specified directory.
  // For external tables: directory has to be server accessible. 
  protected void createExEdgeTable(
    String szLogFileName, 
    String szBadFileName) throws SQLException
  {
    createExGraphTable(szLogFileName, szBadFileName, false);
  }

  protected void createExGraphTable(
    String szLogFileName, 
    String szBadFileName, 
    boolean isVertexTable) throws SQLException
  {
    // The array type must exist before ArrayDescriptor.createDescriptor looks it up further down.
    createInitialProcedure(connection, C_VARCHAR2_ARRAY_TYPE);

    final String strStmt;

    // Both blocks bind, in order: table name, directory, bad file, log file, file array and the
    // string-size flag. The vertex block adds a seventh bind, populate_vl; when it is 1, a VL
    // column is added. A flag value of 0 limits K and V to 1900 characters; any other value allows
    // 3100 for K and 15000 for V. The table name goes through dbms_assert checks and quoting, and
    // each file name is quoted as a literal. REJECT LIMIT UNLIMITED sends bad rows to the bad file
    // instead of failing the query.
    if (isVertexTable) {
      strStmt = 
      "  declare \n" + 
      " tablename varchar2(128); vtablename varchar2(128); max_str_size_32k number; kspec varchar2(128); \n" + 
      " vspec varchar2(128); kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); \n" + 
      " directory varchar2(200); badfilename varchar2(200); logfilename varchar2(200); filenames c_varchar2_array; \n" + 
      " populate_vl number; vl_param_str varchar2(128); vl_str varchar2(128); totalfiles number;\n" + 
      " begin \n" + 
      "   tablename := ?; \n" + 
      "   directory := ?; \n" +
      "   badfilename := ?; \n" +
      "   logfilename := ?; \n" +
      "   filenames   := ?; \n" + 
      "   max_str_size_32k := ?; \n" + 
      "   populate_vl := ?; \n" + 
      "   if (max_str_size_32k = 0) then \n" + 
      "     kspec := 'nvarchar2(1900)'; \n" + 
      "     vspec := 'nvarchar2(1900)';\n" + 
      "     kextspec :=  'char(1900)'; \n" + 
      "     vextspec := 'char(1900)'; \n" + 
      "   else \n" + 
      "     kspec := 'nvarchar2(3100)'; \n" + 
      "     vspec := 'nvarchar2(15000)';\n" + 
      "     kextspec :=  'char(3100)'; \n" +
      "     vextspec := 'char(15000)'; \n" +
      "   end if; \n" +
      "   vl_str   := ''; \n" +
      "   vl_param_str := ''; \n" +
      "   if (populate_vl = 1) then \n" + 
      "     vl_str := ', VL ' || kspec; \n" +
      "     vl_param_str := ', VL ' || kextspec; \n" +
      "   end if; \n" +
      "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" + 
      "   query_str := ' CREATE TABLE ' || vtablename ||  \n" +
      "                ' ( VID  number, ' || \n" +
      "                   'K ' || kspec || ', ' || \n" +
      "                   'T integer, ' || \n" +
      "                   'V ' || vspec || ', ' || \n" +
      "                   'VN number, ' || \n" +
      "                   'VT timestamp with time zone ' || \n" +
      "                   vl_str || ' ) ' || \n" +
      "                   'ORGANIZATION EXTERNAL ( ' || \n" +
      "                   'TYPE ORACLE_LOADER DEFAULT DIRECTORY ' || directory || ' ' || \n" +
      "                   'ACCESS PARAMETERS ( RECORDS DELIMITED by NEWLINE ' || \n" +
      "                                       ' CHARACTERSET AL32UTF8 ' || \n" +
      "                                       ' badfile ' || directory || ':' || sys.dbms_assert.enquote_literal(badfilename) || \n" +
      "                                       ' logfile ' || directory || ':' || sys.dbms_assert.enquote_literal(logfilename) || \n" +
      "                                       ' FIELDS TERMINATED BY '','' ' ||\n" +
      "                                       ' MISSING FIELD VALUES ARE NULL ' || \n" +
      "                                       ' ( VID, K ' || kextspec || ', T, V ' || vextspec || ', VN, ' || \n" +
      "                                       ' VT char(29) DATE_FORMAT timestamp with time zone  ' || \n" +
      "                                       ' mask ''SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'' ' || \n" +
      "                                       vl_param_str || ' ) ' ||" +
      "                                       ' ) ' || \n" +
      "                                    ' LOCATION ('; \n" +
      "  totalfiles := filenames.count; \n" + 
      "  for i in filenames.FIRST .. filenames.LAST \n" + 
      "  loop \n" +
      "    query_str := query_str || sys.dbms_assert.enquote_literal(filenames(i)); \n" + 
      "    if (i < totalfiles) then\n" + 
      "      query_str := query_str || ', '; \n" + 
      "    end if; \n" + 
      "  end loop;\n" + 
      "  query_str := query_str || ' ) ) REJECT LIMIT UNLIMITED '; \n" + 
      "  execute immediate query_str; \n" +
      " end; ";
    } else {
      // The loop adds a comma after entry i only while i is less than the count, so files a and b
      // give LOCATION ('a', 'b') and a single file gives LOCATION ('a'). VT is read as 29
      // characters using the ISO-style mask with a time zone offset.
      strStmt =
      "  declare \n" + 
      " tablename varchar2(128); vtablename varchar2(128); max_str_size_32k number; kspec varchar2(128); \n" + 
      " vspec varchar2(128); kextspec varchar2(128); vextspec varchar2(128); query_str varchar2(15000); \n" + 
      " directory varchar2(200); badfilename varchar2(200); logfilename varchar2(200); filenames c_varchar2_array; \n" + 
      " totalfiles number;\n" + 
      " begin \n" + 
      "   tablename := ?; \n" + 
      "   directory := ?; \n" + 
      "   badfilename := ?; \n" +
      "   logfilename := ?; \n" +
      "   filenames   := ?; \n" + 
      "   max_str_size_32k := ?; \n" + 
      "   if (max_str_size_32k = 0) then \n" + 
      "     kspec := 'nvarchar2(1900)'; \n" + 
      "     vspec := 'nvarchar2(1900)';\n" + 
      "     kextspec :=  'char(1900)'; \n" + 
      "     vextspec := 'char(1900)'; \n" + 
      "   else \n" + 
      "     kspec := 'nvarchar2(3100)'; \n" + 
      "     vspec := 'nvarchar2(15000)';\n" + 
      "     kextspec :=  'char(3100)'; \n" + 
      "     vextspec := 'char(15000)'; \n" + 
      "   end if; \n" + 
      "   vtablename := sys.dbms_assert.enquote_name(sys.dbms_assert.qualified_sql_name(tablename));\n" + 
      "   query_str := ' CREATE TABLE ' || vtablename ||  \n" +
      "                ' ( EID  number, \n" + 
      "                    SVID number, \n" + 
      "                    DVID number, \n" + 
      "                    EL   ' || kspec || ', \n" + 
      "                    K    ' || kspec || ', \n" + 
      "                    T    integer, \n" + 
      "                    V    ' || vspec || ', \n" + 
      "                    VN   number, \n" + 
      "                    VT   timestamp with time zone ) \n" + 
      "                  ORGANIZATION EXTERNAL ( \n" + 
      "                  TYPE ORACLE_LOADER DEFAULT DIRECTORY ' || directory || \n" + 
      "                ' ACCESS PARAMETERS( RECORDS DELIMITED by NEWLINE \n" + 
      "                                     CHARACTERSET AL32UTF8 \n" +  
      "                                     badfile ' || directory || ':' || sys.dbms_assert.enquote_literal(badfilename) || \n" + 
      "                                     ' logfile ' || directory || ':' || sys.dbms_assert.enquote_literal(logfilename) || \n" + 
      "                                     ' FIELDS TERMINATED BY '','' \n" + 
      "                                     MISSING FIELD VALUES ARE NULL \n" + 
      "                                     ( EID, SVID, DVID, EL ' || kextspec || ', K ' || kextspec || ', T, \n" + 
      "                                       V ' || vextspec || ', VN, VT char(29) DATE_FORMAT timestamp with time zone \n" + 
      "                                       mask ''SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'') \n" + 
      "                                     ) \n" + 
      "                                     LOCATION ('; \n" + 
      "  totalfiles := filenames.count; \n" + 
      "  for i in filenames.FIRST .. filenames.LAST\n" + 
      "  loop \n" + 
      "    query_str := query_str || sys.dbms_assert.enquote_literal(filenames(i)); \n" + 
      "    if (i < totalfiles) then\n" + 
      "      query_str := query_str || ', '; \n" + 
      "    end if; \n" + 
      "  end loop;\n" + 
      "  query_str := query_str || ') ) REJECT LIMIT UNLIMITED '; \n" + 
      "  execute immediate query_str; \n" +
      " end; ";
    }

    if(ms_bDebug)
      ms_log.debug("createExGraphTable: started for ", (isVertexTable ? "vertices" : "edges"));

    try(CallableStatement stmt = connection.prepareCall(strStmt))
    {
      // The 11g check only logs; the same statement is used on every version.
      if(((OraclePropertyGraph) opg).isDB11g())
      {
        ms_log.debug("createExGraphTable: 11g");
      }

      ms_log.debug("createExGraphTable:: stmt ", strStmt);
      
      // execute the procedure
      stmt.setString(1,getWorkTabName());
      stmt.setString(2,directory);
      stmt.setString(3,szBadFileName);
      stmt.setString(4,szLogFileName);
      // Create Array
      ArrayDescriptor arrFileNames = ArrayDescriptor.createDescriptor(
        "C_VARCHAR2_ARRAY", this.connection);
      // The fileNames are bound as the C_VARCHAR2_ARRAY type created above. An empty array makes
      // the PL/SQL FIRST..LAST loop fail.
      Array fileNamesArray = new ARRAY(arrFileNames, connection, fileNames);
      stmt.setArray(5, fileNamesArray);
      stmt.setInt(6, maxStrSize32k); 
      // The seventh bind is set only for vertices, because the edge block has six placeholders.
      if (isVertexTable) {
        stmt.setInt(7, populateVL); 
      }
      stmt.executeUpdate();

    }
    catch(SQLException ex)
    {
      // Logs and rethrows the same exception unchanged.
      if(ms_bError)
        ms_log.error("createExGraphTable:: hit SQLException", ex);
      throw ( ex );
    }
  }

  /**
   * Adds the fully qualified element class name, for example
   * "RdbmsExternalTableGraphLoader(com.x.V):" for a class com.x.V.
   */
  protected String getName()
  {
    return("RdbmsExternalTableGraphLoader" + "(" + elementType.getName() + "):");
  }
}
