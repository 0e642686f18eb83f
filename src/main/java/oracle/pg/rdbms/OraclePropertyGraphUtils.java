/*
 * Static helpers for property graphs kept in an Oracle database, reached through JDBC and the
 * opg_apis PL/SQL package. They list, check, rename, copy, clone, clear and drop a graph's tables;
 * export flat files and check their comma-separated vertex and edge lines; and store or read
 * binary snapshots in a graph's SS$ table. A second group works on two-tables graphs, a vertex
 * table and an edge table with one column per property. It creates or clears those tables, reads
 * them back as one split query per connection, and writes them with loader threads, where thread k
 * of each round uses connection k and its prepared statement. Element columns default to VID, EID,
 * EL, SVID and DVID and can be renamed through an element mapping, while custom ID types and
 * mappings are refused when SQLUtils reports that CUSTOM_ID_PROPERTY is not supported. Writers
 * commit every connection only after all rounds finish, and the first error recorded from any
 * loader thread rolls every connection back.
 */
package oracle.pg.rdbms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.exceptions.FeatureNotSupportedException;
import oracle.pg.common.messages.Message;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.TIMESTAMPTZ;

import org.apache.commons.io.IOUtils;

public class OraclePropertyGraphUtils extends OraclePropertyGraphUtilsBase 
{
  /**
   * Class-wide logger. Much of its debug and progress output is further gated by the inherited
   * flags ms_bDebug and ms_bShowProgress, so turning a level on alone may not show those messages.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtils.class);
  
   
  /**
   * Checks a vertex flat file and then an edge flat file, printing each problem to standard error
   * and returning nothing, so no output means both files passed. Both files are opened before any
   * checking starts, so if either one is missing nothing is validated and only the
   * FileNotFoundException message is printed. The edge file is still checked when the vertex file
   * had errors, because continueOnError only cuts short the file being read.
   */
  public static void validatePGFlatFiles(String vertexFile, 
                                       String edgeFile, 
                                       boolean continueOnError) 
  {
    InputStream vis = null;
    InputStream eis = null;
    PrintStream psVertexOutput = null;
    PrintStream psEdgeOutput = null;
    try {
      FileInputStream fisV =
        new FileInputStream(vertexFile);
      vis = new BufferedInputStream(fisV);
      
      FileInputStream fisE =
        new FileInputStream(edgeFile);
      eis = new BufferedInputStream(fisE);      
      

      // Both report streams wrap System.err, so vertex and edge messages appear on the same
      // console in call order; they are flushed but never closed, which keeps System.err itself
      // open.
      psVertexOutput = new PrintStream(System.err);
      psEdgeOutput = new PrintStream(System.err);
      
      validateVertexFlatFileSyntax(vis, continueOnError, psVertexOutput);
      validateEdgeFlatFileSyntax(eis, continueOnError, psEdgeOutput);
      psVertexOutput.flush();
      psEdgeOutput.flush();
      
    } catch (FileNotFoundException ex) {
      System.err.println("validatePGFlatFiles: hit FileNotFoundException. " + ex.getMessage());
    } finally {
      // Closing in finally means an exception from a validator, or a missing edge file after the
      // vertex file was already opened, does not leave a file handle open.
      quietlyClose(vis);
      quietlyClose(eis);
      if (psVertexOutput != null) psVertexOutput.flush();
      if (psEdgeOutput != null) psEdgeOutput.flush();
    }
  }
  
  /**
   * Reads vertex lines one at a time and checks each with validateVertexLine, numbering lines from
   * 1 so messages match an editor's line numbers. With continueOnError false the loop stops after
   * the first failing line; with true every bad line is reported. The caller keeps ownership of
   * the stream, and the reader wrapped around it is not closed here. Bytes are decoded with the
   * platform default charset, and an IOException ends the scan with one message on psOutput
   * instead of an exception.
   */
  public static void validateVertexFlatFileSyntax(InputStream is, 
                                                  boolean continueOnError, 
                                                  PrintStream psOutput) 
  {      
  
    try {
      
      // Fields are split on a plain comma, so a value that contains a comma shifts every later
      // field and is caught by the field-count check. An empty key field and the emptyKey marker
      // both mean the line carries no property.
      final String delimiter = ",";
      final String emptyKey = "%20";
      // The date field vt must match this pattern: year-month-day, a literal T,
      // hours:minutes:seconds.millis and an ISO offset such as +02:00 or Z. The pattern text is
      // repeated in the error message so users can see the expected form.
      final SimpleDateFormat sdf = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");


      BufferedReader br = new BufferedReader(new InputStreamReader(is));

      long iLine = 1;
      String line = null;
      boolean bValidLine = true;
      while ((line = br.readLine()) != null) {
        
        // bValidLine is overwritten on every line. It only decides whether to stop early, because
        // the method itself returns no overall result.
        bValidLine = validateVertexLine(iLine, line, delimiter, emptyKey, sdf, psOutput);
        iLine++;
        
        if( !bValidLine && !continueOnError)
        {
          break;
        }
      }

    } catch (IOException ex) {
      psOutput.println("validateVertexFlatFileSyntax: hit IOException. " +
                       ex.getMessage());
    } 
  }
  
  /**
   * Lists the graphs in the current user's schema by finding tables and views whose names end in
   * VT$ and cutting that suffix off. For example, a table MYGRAPHVT$ yields MYGRAPH, and a graph
   * whose vertex store is a view is found the same way. No match gives an empty list. A
   * SQLException becomes OraclePropertyGraphException, and the statement and result set are closed
   * in every case.
   */
  public static List<String> getGraphNames(Oracle oracleConn)
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    List<String> graphNames = new ArrayList<String>();
    try {
       StringBuilder sbQuery = new StringBuilder();
       // UNION already removes names that appear in both user_tables and user_views. LIKE treats $
       // as a literal character, so only names ending exactly in VT$ match.
       sbQuery.append("SELECT table_name FROM user_tables where table_name like '%VT$' ").append(" union ")
              .append(" SELECT view_name FROM user_views where view_name like '%VT$' ");
       // The query text is logged only when info logging and progress display are both on.
       if (ms_log.isInfoEnabled() && (Parameters.getInstance().showProgress())) {
         ms_log.info("getGraphNames: query ", sbQuery.toString());
       }
       stmt = oracleConn.getConnection().prepareStatement(sbQuery.toString());
       rs = stmt.executeQuery();
       if (rs != null) {
         ms_log.debug("getGraphNames: exists graphs, get list of names");
         while (rs.next()) {
           String szGraphName = rs.getString(1);
           int len = szGraphName.length();
           // strip the VT$ suffix of the vertex table
           if (len > 3) {
             szGraphName = szGraphName.substring(0, len - 3);
           }
           // This check keeps the returned list free of duplicates after stripping, even if two
           // source names reduce to the same graph name.
           if (!graphNames.contains(szGraphName)) {
             if (ms_bDebug) {
               ms_log.debug("getGraphNames: add to list, graph name ", szGraphName);
             }
             graphNames.add(szGraphName);
           }
         }
       }
       return graphNames;
    } catch(java.sql.SQLException sqle) {
       throw new OraclePropertyGraphException(sqle);
    } finally {
       OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }
  
  /**
   * Delegates with nologging true and an empty options string.
   */
  public static void renameGraph(Oracle oracleConn, String graphName, String newGraphName)
      throws IOException, Exception {
    renameGraph(oracleConn, graphName, newGraphName, true /* nologging */,  "");
  }
  
  /**
   * Refuses to rename onto a name that already has any of its five tables. It throws
   * ERR_PG_NOT_EMPTY when that graph holds data and ERR_PG_ALREADY_EXISTS when it is empty, so
   * both outcomes stop the rename, and the graph instance opened for the check is closed before
   * either throw. Otherwise opg_apis.rename_pg does the work in the database and the transaction
   * is committed through the Oracle wrapper. SQLExceptions are logged and rethrown unchanged, and
   * the callable statement is always closed.
   */
  public static void renameGraph(Oracle oracleConn, String graphName, String newGraphName,
      boolean nologging, String szOptions) throws IOException, Exception {
    ms_log.debug("renameGraph: start");
    OraclePropertyGraph opg = null;
    CallableStatement cs = null;
    try {
       if(existsGraph(oracleConn, newGraphName)) {
           opg = OraclePropertyGraph.getInstance(oracleConn, newGraphName);
           if( ! opg.isEmpty()) {
             opg.close();
             Message msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
             throw new OraclePropertyGraphException(msg.toString());
           } else {
             opg.close();
             Message msg = new Message("ERR_PG_ALREADY_EXISTS", newGraphName);
             throw new OraclePropertyGraphException(msg.toString());
           }
        }
       
       // The old name binds to :1 and the new name to :2; swapping the two setString calls would
       // rename in the wrong direction.
       cs = oracleConn.getConnection().prepareCall("begin opg_apis.rename_pg(:1, :2); end;");
       cs.setString(1, graphName);
       cs.setString(2, newGraphName);
       cs.execute();
       // The commit follows the procedure call, so it runs only when rename_pg returned without an
       // error.
       oracleConn.commitTransaction();
    } catch(java.sql.SQLException sqle) {
      ms_log.error("clearPropertyGraph: ", sqle);
      throw sqle;
    } finally {
       OracleElementIteratorImpl.quietlyCloseStmt(cs);   
    }
 }
  
  /**
   * Uses the degree of parallelism configured in Parameters.
   */
  public static void copyGraph(Oracle oracleConn, String graphName, String newGraphName)
      throws IOException, Exception {
    copyGraph(oracleConn, graphName, newGraphName, Parameters.getInstance().getDOP());
  }
  
  /**
   * Copies a graph's rows under a new name, table by table, with direct-path parallel inserts. The
   * new name must not already have any of its five tables, checked the same way as in renameGraph.
   * An OraclePropertyGraph instance for the new name supplies the destination table names, while
   * the source names come from the static getters for the old name. The skeleton table is copied
   * only when DISTINCT_PG_TABLES is not supported. Each table copy commits on its own, so a
   * failure part way leaves the earlier tables already copied and committed; the new graph
   * instance is closed in all cases.
   */
  public static void copyGraph(Oracle oracleConn, String graphName, String newGraphName, int dop)
      throws IOException, Exception {
    ms_log.debug("copyGraph: start");
    OraclePropertyGraph opg = null;
    CallableStatement csV = null;
    
    if(existsGraph(oracleConn, newGraphName)) {
          opg = OraclePropertyGraph.getInstance(oracleConn, newGraphName);
          if( ! opg.isEmpty()) {
            opg.close();
            Message msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
            throw new OraclePropertyGraphException(msg.toString());
          } else {
            opg.close();
            Message msg = new Message("ERR_PG_ALREADY_EXISTS", newGraphName);
            throw new OraclePropertyGraphException(msg.toString());
          }
    }
    OraclePropertyGraph opgCopy = null;
    try {
       opgCopy = OraclePropertyGraph.getInstance(oracleConn, newGraphName);
       copyDataFromSourceTableIntoDestTable(oracleConn.getConnection(), opgCopy.getVertexTabName(), 
           OraclePropertyGraph.getVertexTabName(oracleConn, graphName), dop);
       copyDataFromSourceTableIntoDestTable(oracleConn.getConnection(), opgCopy.getEdgeTabName(), 
           OraclePropertyGraph.getEdgeTabName(oracleConn, graphName), dop);
       // Skeleton rows are copied only where the feature check reports that separate graph tables
       // are not supported.
       if( !opgCopy.isFeatureSupported(SQLUtils.DbFeature.DISTINCT_PG_TABLES))
       {
         copyDataFromSourceTableIntoDestTable(oracleConn.getConnection(), opgCopy.getSkeletonTabName(), 
             OraclePropertyGraph.getSkeletonTabName(oracleConn, graphName), dop);
       }
       copyDataFromSourceTableIntoDestTable(oracleConn.getConnection(), opgCopy.getTextIndexTabName(), 
           OraclePropertyGraph.getTextIndexTabName(oracleConn, graphName), dop);
       copyDataFromSourceTableIntoDestTable(oracleConn.getConnection(), opgCopy.getSnapshotTabName(), 
           OraclePropertyGraph.getSnapshotTabName(oracleConn, graphName), dop);
       
    } finally {
      if(opgCopy!=null) {
        opgCopy.close();   
      }
    }
 }

  
  private static void copyDataFromSourceTableIntoDestTable(Connection connection,
                                                           String destTable, String sourceTable, int dop) {
     try {
        StringBuilder sbCopyTable = new StringBuilder();
        sbCopyTable.append(" insert /*+ append parallel(").append(dop).append(") */ into ").append(destTable).append(" select * from ")
           .append(Util.enquoteNameSQLName(connection, sourceTable));
        // try-with-resources closes the statement before the commit, even when execute fails.
        try (CallableStatement cs = connection.prepareCall(sbCopyTable.toString())) {
          ms_log.debug("copyDataFromSourceTableIntoDestTable: executed with stmt ", sbCopyTable.toString());
          cs.execute();
        } 
        connection.commit();
     } catch (SQLException sqle) {
       ms_log.error("copyGraph: ", sqle);
       throw new OraclePropertyGraphException(sqle);    
     } 
  }
  
  /**
   * Same scan as validateVertexFlatFileSyntax, except that each line goes to validateEdgeLine,
   * which expects nine fields instead of six. Lines are numbered from 1, continueOnError false
   * stops at the first bad line, the stream stays open for the caller, and an IOException is
   * reported on psOutput.
   */
  public static void validateEdgeFlatFileSyntax(InputStream is, 
                                                boolean continueOnError, 
                                                PrintStream psOutput) 
  {      
  
    try {
      
      final String delimiter = ",";
      final String emptyKey = "%20";
      final SimpleDateFormat sdf = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");


      BufferedReader br = new BufferedReader(new InputStreamReader(is));

      long iLine = 1;
      String line = null;
      boolean bValidLine = true;
      while ((line = br.readLine()) != null) {
        
        bValidLine = validateEdgeLine(iLine, line, delimiter, emptyKey, sdf, psOutput);
        iLine++;
        
        if( !bValidLine && !continueOnError)
        {
          break;
        }
      }

    } catch (IOException ex) {
      psOutput.println("validateEdgeFlatFileSyntax: hit IOException. " +
                       ex.getMessage());
    } 
  }
  
  /**
   * Checks one vertex line of six comma-separated fields: a long vertex ID, then key, t, v, vn and
   * vt, which validateKeyValues examines from offset 0. Each problem is printed with the line
   * number and checking goes on, so one line can report several errors; the method returns false
   * if any check failed. For example, 12,age,2,,30, passes: the ID parses, t is 2 (integer), v and
   * vt are empty and vn is 30.
   */
  private static boolean validateVertexLine(long iLine, 
                                            String line, 
                                            String delimiter,
                                            String emptyKey, 
                                            SimpleDateFormat sdf,
                                            PrintStream psOutput)
  {
    boolean bValid = true;
    
    // A limit of -1 keeps trailing empty fields, so 12,name,1,Bob,, counts six fields. Without it,
    // split would drop the two empty ones and every line with an empty vn and vt would fail the
    // count.
    String[] saFields = line.split(delimiter, -1);
    
    // check number of fields = 6
    if (saFields.length != 6) {
      psOutput.println("validateVertexLine: line " + iLine +
                       ", invalid number of fields, should be 6");
      bValid =  false;
      // too few fields to check the rest of the line
      if (saFields.length < 6) {
        // Returning here keeps the checks below from indexing past the array. A line with more
        // than six fields is still checked, using only its first six.
        return bValid;
      }
    }
    
    // validate vid 
    try {
      // Only the parse matters and the value is discarded. Surrounding spaces make it fail,
      // because Long.parseLong does not trim.
      Long.parseLong(saFields[0]);
    } catch (NumberFormatException ex) {
      psOutput.println("validateVertexLine: line " + iLine + 
                       ", vid => [" + saFields[0] + 
                       "], invalid long value");
      bValid = false;
    }
    
    // validate key values fields
    boolean bValidKV =
      validateKeyValues(iLine, 0, saFields, emptyKey, sdf, psOutput);
    // validateKeyValues runs whether or not the ID was valid, so messages for both parts of a line
    // are printed together.
    bValid = bValid && bValidKV;
    
    return bValid;
  }
  
  /**
   * Checks one edge line of nine fields: edge ID, source vertex ID and destination vertex ID as
   * longs, a fourth field this method does not inspect, then the key, t, v, vn and vt group at
   * offset 3. As with vertices, each problem is printed and checking continues, so one line can
   * report several. For example, 7,1,2,knows,weight,3,,0.5, has nine fields and passes, with t 3
   * (float) and vn 0.5.
   */
  private static boolean validateEdgeLine(long iLine, 
                                          String line, 
                                          String delimiter,
                                          String emptyKey, 
                                          SimpleDateFormat sdf,
                                          PrintStream psOutput)
  {
    boolean bValid = true;
    
    String[] saFields = line.split(delimiter, -1);
    
    // check number of fields = 9
    if (saFields.length != 9) {
      psOutput.println("validateEdgeLine: line " + iLine +
                       ", invalid number of fields, should be 9");
      bValid =  false;
      // too few fields to check the rest of the line
      if (saFields.length < 9) {
        // Short lines return before any indexing; longer lines are checked on their first nine
        // fields only.
        return bValid;
      }
    }
    
    // validate eid 
    try {
      // Each of the three IDs is checked on its own, so a line with several bad IDs gets one
      // message per field.
      Long.parseLong(saFields[0]);
    } catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line " + iLine + 
                       ", eid => [" + saFields[0] + 
                       "], invalid long value");
      bValid = false;
    }
    
    // validate svid
    try {
      Long.parseLong(saFields[1]);
    } catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line " + iLine + 
                       ", svid => [" + saFields[1] + 
                       "], invalid long value");
      bValid = false;
    }
    
    // validate dvid
    try {
      Long.parseLong(saFields[2]);
    } catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line " + iLine + 
                       ", dvid => [" + saFields[2] + 
                       "], invalid long value");
      bValid = false;
    }
    
    // validate key values fields
    boolean bValidKV =
      validateKeyValues(iLine, 3, saFields, emptyKey, sdf, psOutput);
    bValid = bValid && bValidKV;
    
    return bValid;
  }

  
  /**
   * Checks the property group that starts at fieldIdx + 1: key, t (type code), v (text value), vn
   * (numeric value) and vt (date value). An empty key, or the emptyKey marker, means no property,
   * and then t, v, vn and vt must all be empty. Otherwise t decides which value field must be
   * filled and which must stay empty; for example, t = 6 requires v to be Y or N in either case,
   * with vn and vt empty. Every violation is printed, and the result is false if any was found.
   */
  private static boolean validateKeyValues(long iLine, 
                                           int fieldIdx, 
                                           String[] saFields,
                                           String emptyKey,
                                           SimpleDateFormat sdf,
                                           PrintStream psOutput)
  {
    boolean bValid = true;
    
    // For a vertex line fieldIdx is 0, so the key is at index 1 and vt at index 5; for an edge
    // line fieldIdx is 3, giving indexes 4 to 8. Both callers return early on short lines, so
    // these indexes are always inside the array.
    if (saFields[fieldIdx + 1].isEmpty() ||
        saFields[fieldIdx + 1].equals(emptyKey)) {
        if (!saFields[fieldIdx + 2].isEmpty()) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", t => [" + saFields[fieldIdx + 2] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
    } else {
      // If t does not parse it stays 0, which matches none of the type codes below, so the final
      // else reports the t field a second time.
      int t = 0;
      try {  
        t = Integer.parseInt(saFields[fieldIdx + 2]);
      } catch (NumberFormatException ex) {
        psOutput.println("validateKeyValues: line " + iLine + 
                         ", t => [" + saFields[fieldIdx + 2] + 
                         "], invalid integer value");
        bValid = false;
      }
      
      // For t = 1 the value is in v, which may be any text including an empty string; only vn and
      // vt must be empty.
      if( t == TYPE_DT_STRING ) {
        if( !saFields[fieldIdx + 4].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        } 
      } else if( t == TYPE_DT_INTEGER ) {
        // For t = 2 the number is in vn and must parse as an int, while v and vt must be empty.
        // The float (3), double (4), long (7), short (8) and byte (9) branches follow the same
        // pattern with a different parser.
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // Integer.parseInt also rejects an empty vn, so a missing number is reported as an
          // invalid integer value.
          Integer.parseInt(saFields[fieldIdx + 4]);
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid integer value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      }
      else if( t == TYPE_DT_FLOAT ) {
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // Float.parseFloat trims surrounding whitespace and accepts forms such as 1e3, NaN or a
          // trailing f, so all of those pass here.
          Float.parseFloat(saFields[fieldIdx + 4]);
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid float value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_DOUBLE ) {
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // The field goes through Parameters.checkInput before it is parsed; only a
          // NumberFormatException from that call or from the parse is caught here.
          Double.parseDouble(Parameters.checkInput(saFields[fieldIdx + 4]));
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid double value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_LONG ) {
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // Long.parseLong accepts the full 64-bit range and rejects anything larger as an invalid
          // long value.
          Long.parseLong(saFields[fieldIdx + 4]);
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx+4]+"], invalid long value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_SHORT ) {
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // Short.parseShort accepts only -32768 to 32767, so 40000 is reported as an invalid
          // short value.
          Short.parseShort(saFields[fieldIdx + 4]);
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid short value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_BYTE ) {
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        try {
          // Byte.parseByte accepts only -128 to 127, so 200 is reported as an invalid byte value.
          Byte.parseByte(saFields[fieldIdx + 4]);
        } catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid byte value");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_CHAR ) {
        // For t = 10 the value is in v and its length is not checked here; only vn and vt must be
        // empty.
        if( !saFields[fieldIdx + 4].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_DATE ) {
        // For t = 5 the date is in vt, and v and vn must be empty.
        if( !saFields[fieldIdx + 3].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        if( !saFields[fieldIdx + 4].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        
        java.util.Date uDate = null;
        
        try {
          // Any failure while parsing, including an empty vt, is caught as a general Exception and
          // reported together with the expected pattern. SimpleDateFormat is lenient by default,
          // so an out-of-range part such as a 13th month rolls over instead of failing.
          uDate = sdf.parse(saFields[fieldIdx + 5]);
          java.sql.Date sDate = new java.sql.Date(uDate.getTime());
        } catch (Exception ex) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be in the form of [" + sdf.toPattern() + "]");
          bValid = false;
        }
      } else if( t == TYPE_DT_BOOL ) {
        // For t = 6, v must be Y or N, compared without regard to case; an empty v fails.
        if( !saFields[fieldIdx + 3].equalsIgnoreCase("Y") && 
          !saFields[fieldIdx + 3].equalsIgnoreCase("N") ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", v => [" + saFields[fieldIdx + 3] + 
                           "], invalid bool value, should be Y/y or N/n");
          bValid = false;
        } 
        
        if( !saFields[fieldIdx + 4].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else if( t == TYPE_DT_SERI ) {
        // For t = 101 (TYPE_DT_SERI) v is not checked; only vn and vt must be empty.
        if( !saFields[fieldIdx + 4].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vn => [" + saFields[fieldIdx + 4] + 
                           "], invalid value, should be null");
          bValid = false;
        }
        
        if( !saFields[fieldIdx + 5].isEmpty() ) {
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", vt => [" + saFields[fieldIdx + 5] + 
                           "], invalid value, should be null");
          bValid = false;
        }
      } else {
          // Any other t ends here, including the 0 left behind when t did not parse.
          psOutput.println("validateKeyValues: line " + iLine + 
                           ", t => [" + saFields[fieldIdx + 2] + 
                           "], invalid value, should be 1, 2, 3, 4, 5, 6, 101");
          bValid = false;
      }
    }
    
    return bValid;
  }

  /**
   * Reports whether any of the graph's five tables (vertex, edge, skeleton, text index and
   * snapshot) is listed in all_tables. One match is enough, so a graph with only some of its
   * tables left still counts as existing. Names are upper-cased before binding to match how the
   * dictionary stores unquoted names, and all_tables covers every schema the session can see, not
   * only its own. A SQLException becomes OraclePropertyGraphException, and the statement and
   * result set are closed through try-with-resources.
   */
  public static boolean existsGraph(Oracle conn, String graphName) {
    try (PreparedStatement stmt =
             conn.getConnection()
                 .prepareStatement("select table_name from all_tables where table_name = ? or table_name = ? or table_name = ? or table_name = ? or table_name = ? ")) {
      
            String[] tableNames = new String[5];
            tableNames[0] =
            OraclePropertyGraph.getVertexTabName(conn, graphName);
            tableNames[1] = 
            OraclePropertyGraph.getEdgeTabName(conn, graphName);
            tableNames[2] = 
            OraclePropertyGraph.getSkeletonTabName(conn, graphName);   
            tableNames[3] = 
            OraclePropertyGraph.getTextIndexTabName(conn, graphName);
            tableNames[4] = 
            OraclePropertyGraph.getSnapshotTabName(conn, graphName);

             
             if(ms_log.isInfoEnabled()) {
               ms_log.info("existsGraph: query " + "select table_name from all_tables where table_name = ? or table_name = ? or table_name = ? or table_name = ? or table_name = ?  with graph name " + graphName);
             }
              // Bind positions 1 to 5 follow the order of tableNames, so the query text must keep
              // exactly five placeholders.
              int idx = 1;
              for(String tableName : tableNames) {
                 stmt.setString(idx++, tableName.toUpperCase());
                 if(ms_log.isInfoEnabled()) {
                   ms_log.info("existsGraph: using table name " + tableName);
                 }
              }
              try(ResultSet rs = stmt.executeQuery()) {   
                  if(rs != null) {
                    if ( rs.next() )  {
                       ms_log.info("existsGraph: tables do exists, return true");
                       return true;
                    }
                  }
                  ms_log.info("existsGraph: tables do not exists, return false");
              }
            
          } catch(java.sql.SQLException sqle) {
            throw new OraclePropertyGraphException(sqle);   
      } 
      return false; 
 }

  /**
   * Calls opg_apis.drop_pg for the graph and commits. A SQLException with code 942, logged as a
   * missing table, is swallowed with a debug message so that dropping an already removed graph
   * succeeds; any other code is rethrown as OraclePropertyGraphException. The statement is closed
   * by try-with-resources before the catch block runs.
   */
  public static void dropPropertyGraphTables(Oracle oracleConn, String szGraphName) throws java.sql.SQLException {
   ms_log.debug("dropPropertyGraphTables: start");
    try(CallableStatement cs = 
          oracleConn.getConnection().prepareCall("begin opg_apis.drop_pg(:1); end;")) {
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("dropPropertyGraph: execute opg_apis.drop_pg with graph name", szGraphName); 
      }
      cs.setString(1, szGraphName);
      cs.execute();
      // The commit follows the procedure call, so it runs only when drop_pg returned without an
      // error.
      oracleConn.commitTransaction();          
    } catch(java.sql.SQLException sqle) {
        if( sqle.getErrorCode() != 942) {    
          throw new OraclePropertyGraphException(sqle);
        } else {
          ms_log.debug("dropPropertyGraphTables: Table does not exists. ", sqle);
        }
     }  
    ms_log.debug("dropPropertyGraphTables: done");   
 } 
  
  /**
   * Drops only when existsGraph finds at least one of the graph's tables, so an unknown name does
   * nothing.
   */
  public static void dropPropertyGraph(Oracle oracleConn, String szGraphName) throws java.sql.SQLException {   
    ms_log.debug("dropPropertyGraph: start");
    if(existsGraph(oracleConn, szGraphName)) {
       ms_log.debug("dropPropertyGraph: delete tables");
       dropPropertyGraphTables(oracleConn, szGraphName); 
    }
    ms_log.debug("dropPropertyGraph: done");   
  }

  /**
   * Calls opg_apis.clear_pg for the graph name. No commit is issued here, so transaction control
   * stays with the connection's owner. SQLExceptions are logged and rethrown unchanged, and the
   * statement is closed in finally.
   */
  public static void clearPropertyGraph(Oracle oracleConn, String szGraphName) throws java.sql.SQLException {
    ms_log.debug("clearPropertyGraph: start");
    CallableStatement cs = null;
    try {
       cs = oracleConn.getConnection().prepareCall("begin opg_apis.clear_pg(:1); end;");
       cs.setString(1, szGraphName);
       cs.execute();
    } catch(java.sql.SQLException sqle) {
       ms_log.error("clearPropertyGraph: ", sqle);
       throw sqle;
    } finally {
       OracleElementIteratorImpl.quietlyCloseStmt(cs);   
    }
  ms_log.debug("clearPropertyGraph: done");   
 }
 
  /**
   * Opens its own connection from a JDBC URL and credentials, then exports the named graph to two
   * files with the configured degree of parallelism, overwriting rather than appending. The
   * finally block closes both file streams quietly, closes the graph if it was obtained and
   * disposes the connection, so a failure in any step still releases all of them. The streams
   * reach the exporter with closeStreams true through the five-argument overload.
   */
  public static void exportFlatFiles(String jdbcUrl, String user, 
                                     String password, String 
                                     propertyGraphName, String vertexFileName, 
                                     String edgeFileName) throws java.sql.SQLException, IOException, FileNotFoundException 
  { 
    Oracle oracleConn = new Oracle(jdbcUrl, user, password);
    OraclePropertyGraph pg = null;
    java.io.FileOutputStream osVertex = null;
    java.io.FileOutputStream osEdge = null;
    try {
      pg = OraclePropertyGraph.getInstance(oracleConn, propertyGraphName);
      osVertex = new java.io.FileOutputStream(vertexFileName);
      osEdge = new java.io.FileOutputStream(edgeFileName);
      exportFlatFiles(pg, osVertex, osEdge, Parameters.getInstance().getDOP(), false);
    } finally {
      IOUtils.closeQuietly(osVertex);
      IOUtils.closeQuietly(osEdge);
      if (pg != null) {
        pg.close();
      }
      oracleConn.dispose();
    }
 }


/**
 * Type codes allowed in the t field of flat-file lines and compared by validateKeyValues. Codes 1
 * to 10 cover the simple value kinds and 101 is TYPE_DT_SERI; byte and char are declared out of
 * numeric order, but 9 is byte and 10 is char.
 */
static int TYPE_DT_EMPTY   = 0;
static int TYPE_DT_STRING  = 1;
static int TYPE_DT_INTEGER = 2;
static int TYPE_DT_FLOAT   = 3;
static int TYPE_DT_DOUBLE  = 4;
static int TYPE_DT_DATE    = 5;
static int TYPE_DT_BOOL    = 6;
static int TYPE_DT_LONG    = 7;
static int TYPE_DT_SHORT   = 8;
static int TYPE_DT_CHAR    = 10;
static int TYPE_DT_BYTE    = 9;
static int TYPE_DT_SERI    = 101;

/**
 * Asks opg_apis.clone_graph to copy a graph under a new name, passing the degree of parallelism,
 * sub-partition count, tablespace and options straight through. The connection and both graph
 * names must be non-null, while szTBS and szOptions may be null and are then bound as SQL NULL.
 * Unlike renameGraph this method issues no commit of its own. A SQLException is rethrown unchanged
 * after the statement is closed.
 */
public static void cloneGraph(Connection conn,
                              String szOrgGraphName, 
                              String szNewGraphName, 
                              int iDOP,
                              int iNumSubPtns, 
                              String szTBS, 
                              String szOptions) throws SQLException {
  
  ms_log.debug("cloneGraph: start");
  if (conn == null ) {
      throw new IllegalArgumentException("connection MUST not be null");   
  }
  if (szOrgGraphName == null ) {
      throw new IllegalArgumentException("orginal graph name MUST not be null");   
  }
  if (szNewGraphName == null ) {
        throw new IllegalArgumentException("new graph name MUST not be null");   
  }
  
  if (ms_log.isDebugEnabled()) {
     ms_log.debug("cloneGraph: with dop  " + iDOP + " szOrgGraphName " +  szOrgGraphName + ", szNewGraphName " +  szNewGraphName + " , iNumSubPtns " + iNumSubPtns + ", szTBS " + szTBS + ", szOptions = " + szOptions);	  
  }
   
  CallableStatement cs = null;
  
  try {
     cs = conn.prepareCall("begin opg_apis.clone_graph(:1, :2, :3, :4, :5, :6); end;");
     // Parameters are bound positionally, 1 to 6, in the order of :1 to :6 in the block, and idx++
     // keeps them in step; adding an argument means inserting its setter at the matching position.
     int idx = 1;
     // bind parameters
     cs.setString(idx++, szOrgGraphName);
     cs.setString(idx++, szNewGraphName);
     cs.setInt(idx++, iDOP);
     cs.setInt(idx++, iNumSubPtns);
     cs.setString(idx++, szTBS);
     cs.setString(idx++, szOptions);   
     
     cs.execute();   
     
  } catch (SQLException sqle) { 
     throw sqle;  
  } finally {
    ms_log.debug("cloneGraph: done");
    OracleElementIteratorImpl.quietlyCloseStmt(cs);
   }
 }
  
  /**
   * Delegates with closeStreams set to true.
   */
  public final static void exportFlatFiles(OraclePropertyGraph pg,
		       OutputStream osVertex, OutputStream osEdge, int dop, boolean append) throws IOException,
				FileNotFoundException 
  {
      exportFlatFiles(pg, osVertex, osEdge, dop, append, true);
   }
  /**
   * Writes all vertices first and then all edges through RdbmsFlatFileExporter with the same dop,
   * append and closeStreams settings. An exception from the vertex export means the edge export
   * never runs.
   */
  public static void exportFlatFiles(OraclePropertyGraph pg,
                                        OutputStream osVertex, OutputStream osEdge, int dop, boolean append, boolean closeStreams) throws IOException,
                                                     FileNotFoundException 
 {
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug(  "exportFlatFiles: start" );
    }

    oracle.pg.rdbms.exporter.ffiles.RdbmsFlatFileExporter.exportVertexFlatFile(pg, osVertex, dop, append, closeStreams);
    oracle.pg.rdbms.exporter.ffiles.RdbmsFlatFileExporter.exportEdgeFlatFile(pg, osEdge, dop, append, closeStreams);
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug(  "exportFlatFiles: end" );
    }
  }

  
  /**
   * Closes all connections in the given arrays, ignoring errors.
   */
   public static void quietlyCloseConnections(Oracle[] oracleArray, Connection[] connections) {
		int idx = 0;
		ms_log.debug("quietlyCloseConnections: starts");
		
		// Each Oracle wrapper is disposed and each raw connection closed inside its own try, so
		// one failure is logged and the remaining ones are still released. Null entries are
		// skipped.
		if (oracleArray != null && oracleArray.length > 0) {
			for (idx=0; idx < oracleArray.length; idx++) {
				if (oracleArray[idx] != null) {
				  if (ms_bDebug) {
					  ms_log.debug("quietlyCloseConnections: closing connection connection ", idx);
				  }
					try {
						oracleArray[idx].dispose();
					} catch (Throwable t) {
						ms_log.error("quietlyCloseConnections: connection cannot be closed. Exception is", t);
					}
				}
			}
			oracleArray = null;
		}

		if (connections != null && connections.length > 0) {
			for (idx=0; idx < connections.length; idx++) {
				if (connections[idx] != null) {
				  if (ms_bDebug) {
					  ms_log.debug("quietlyCloseConnections: closing connection connection ", idx);
				  }
					try {
						// isClosed is checked first, so a connection that is already closed is not
						// closed again.
						if (!connections[idx].isClosed()) {
							connections[idx].close();
						}
					} catch (Throwable t) {
						ms_log.error("quietlyCloseConnections: connection cannot be closed. Exception is", t);
					}
				}
			}
			connections = null;
		}

	   ms_log.debug("quietlyCloseConnections: done");
		
	   return;
	}
   
   /**
    * The snapshot table name is the graph name plus SS$, so MYGRAPH gives MYGRAPHSS$. existsTable
    * upper-cases both names, so tableOwner must not be null.
    */
   public static boolean checkSnapshotTableExist(String  szGraphName, String tableOwner, Connection conn) throws SQLException  
   {
           return existsTable(szGraphName + "SS$", tableOwner, conn);
    }
   
   
   /**
    * Returns whether the graph's SS$ table has a row with the given snapshot ID. The table name,
    * and the owner when one is given, go through Util.enquoteNameSQLName, while the ID is a bind
    * variable. With a null owner the table name is unqualified and is resolved by the session. Any
    * exception, including one for a missing table, is wrapped in OraclePropertyGraphException, and
    * the statement and result set close in finally.
    */
   public static boolean checkSnapshotExist(String szGraphName, String tableOwner, Connection conn, 
                                            long lSnapshotID) throws SQLException 
   {       
     ms_log.debug("checkSnapshotExist: started");     
     StringBuffer sb                                =    new StringBuffer();
   
     String szTableName = szGraphName + "SS$";
     String enquotedTableName = Util.enquoteNameSQLName(conn,szTableName);
     if (tableOwner != null) {
       enquotedTableName = Util.enquoteNameSQLName(conn,tableOwner) + "." + enquotedTableName;
     }
     String szQuery                                 = sb.append(" select SSID from ")
                                                        .append(enquotedTableName)
                                                        .append(" where SSID = ? ")
                                                        .toString();
     if (ms_bDebug) {
        ms_log.debug("checkSnapshotExist: execute statement ", szQuery);
     }
     CallableStatement stmt      = null;
     ResultSet  rs                  = null;
     try         
     {
        stmt      =   conn.prepareCall(szQuery);
        stmt.setLong(1, lSnapshotID);
      
        rs          =  stmt.executeQuery();
     
        if (rs != null)
        {
           if (rs.next()) {
             return true;
            }
           else {
                       return false;
           }
        }       
    
     } catch (Exception e ) {
       throw new OraclePropertyGraphException(e);
      } finally
         {
           ms_log.debug("checkSnapshotExist: close statement and result set ");
           OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs
                              , stmt);
         }
 
      return false;
    }
   
  /**
   * Stamps the snapshot with the current time in milliseconds; see the seven-argument overload.
   */
  public static void storeBinaryInMemGraphSnapshot(String  szGraphName, 
                                                   String tableOwner, 
                                                   Connection conn, 
                                                   InputStream is, 
                                                   long   lSnapshotID, 
                                                   int dop) throws OraclePropertyGraphException 
  {
    java.util.Date currentTime = new java.util.Date();
    storeBinaryInMemGraphSnapshot(szGraphName, tableOwner, conn, is, lSnapshotID, currentTime.getTime(), dop);
  }
   
  /**
   * Saves the bytes from is as the CONTENTS blob of snapshot lSnapshotID in the graph's SS$ table,
   * creating that table first when it is missing. One PL/SQL block merges on SSID: a new ID
   * inserts SSID, CONTENTS and TS, an existing one replaces CONTENTS and TS, so storing twice
   * under the same ID keeps a single row. The input stream is not closed here, and no commit is
   * issued. Any exception, SQL or not, is wrapped in OraclePropertyGraphException, and the
   * statement is closed in finally.
   */
  public static void storeBinaryInMemGraphSnapshot(String  szGraphName, 
                                                   String tableOwner, 
                                                   Connection conn, 
                                                   InputStream is, 
                                                   long   lSnapshotID, 
                                                   long lTimestamp, 
                                                   int dop) throws OraclePropertyGraphException 
  {
        PreparedStatement stmt        = null;
        try {       
            String szTableName = szGraphName + "SS$";
            String enquotedTableName = Util.enquoteNameSQLName(conn,szTableName);
            if (tableOwner != null) {
              Util.enquoteNameSQLName(conn,tableOwner); 
            }
            // table does use default tablespace
            if (!existsTable(szTableName, (tableOwner != null) ? tableOwner : conn.getMetaData().getUserName(), conn)) {
              // create table
              createSnapshotTable(szGraphName, tableOwner, conn, dop, "", "", true /* nologging */);
            }
            // The existence check above looks up tableOwner, or the connection's user name when it
            // is null, and creates a missing table with empty options, an empty tablespace and
            // nologging. The owner prefix is added only now because the merge needs the qualified,
            // enquoted form while the check takes plain names.
            if (tableOwner != null) {
              enquotedTableName = Util.enquoteNameSQLName(conn,tableOwner) + "." + enquotedTableName;
            }
               
             ms_log.debug("storeBinaryInMemGraphSnapshot: started");     
             StringBuffer sb                                =    new StringBuffer();
          
             // The blob is bound once to the PL/SQL variable b and then used in both the insert
             // and the update branches, so the stream is bound only once. Bind order: 1 is the
             // blob, 2 the SSID for the ON test, 3 the SSID for the insert, and 4 and 5 the same
             // timestamp for the insert and the update.
             String szInsert                                = sb.append("declare b blob; begin b:=?; merge into ").append(enquotedTableName)
                                                               .append(" using dual on (ssid=?) ")
                                                               .append(" when not matched then insert (SSID, CONTENTS, TS) values ( ?, b, ? )")
                                                               .append (" when     matched then update set CONTENTS=b, TS=?; end; ").toString();
              if (ms_bDebug) {
                 ms_log.debug("storeBinaryInMemGraphSnapshot: execute statement ", szInsert);
              }

              // lTimestamp is milliseconds since the epoch, as java.sql.Timestamp expects; the
              // shorter overload passes Date.getTime().
              Timestamp ts = new Timestamp(lTimestamp);
              stmt  = conn.prepareStatement(szInsert);
            
              stmt.setBinaryStream(1, is);
              stmt.setLong(2, lSnapshotID);
              stmt.setLong(3, lSnapshotID);
              stmt.setTimestamp(4, ts);
              stmt.setTimestamp(5, ts);
           
              stmt.execute();                
               
          }
          catch (Exception e ) {
            throw new OraclePropertyGraphException(e);
          } finally {
            
            ms_log.debug("storeBinaryInMemGraphSnapshot: close statement");
            OracleElementIteratorImpl.quietlyCloseStmt(stmt);
         }
  }
  
   /**
    * Copies the CONTENTS blob of one snapshot into os[0]; no other entry of the os array is
    * written. Only the first returned row is read, and os[0] is flushed but left open for the
    * caller. When no row matches, an exception naming the snapshot ID and graph is thrown, and
    * because the catch takes every Exception, it reaches the caller wrapped in a second
    * OraclePropertyGraphException. The blob stream, result set and statement are closed in
    * finally.
    */
   public static void readBinaryInMemGraphSnapshot(String  szGraphName, 
                                                   String tableOwner,
                                                   Connection conn, 
                                                   OutputStream []os, 
                                                   long     lSnapshotID,
                                                   int dop) throws OraclePropertyGraphException, SQLException 
   {
       ms_log.debug("readBinaryInMemGraphSnapshot: started");     
       StringBuffer sb                                =    new StringBuffer();
       String szTableName = szGraphName + "SS$";
       String enquotedTableName = Util.enquoteNameSQLName(conn,szTableName);
       if (tableOwner != null) {
         enquotedTableName = Util.enquoteNameSQLName(conn,tableOwner) + "." + enquotedTableName;
       }
       String szQuery                                 = sb.append(" select CONTENTS from ")
                                                          .append(enquotedTableName)
                                                          .append(" where SSID = ? ")
                                                          .toString();
       if (ms_bDebug) {
          ms_log.debug("readBinaryInMemGraphSnapshot: execute statement ", szQuery);
       }
       CallableStatement stmt       = null;
       ResultSet rs                       = null;
 
       InputStream is   =   null;   
       try         
       {   
          stmt      =   conn.prepareCall(szQuery);
          stmt.setLong(1, lSnapshotID);
      
          rs                = stmt.executeQuery();
     
          // A false rs.next() means no snapshot has that ID in this table.
          if (rs != null && rs.next())
          {
                   java.sql.Blob blob = rs.getBlob(1);
                   is = blob.getBinaryStream();              
                   // IOUtils.copy moves the blob through a buffer, so the whole snapshot is never
                   // held in memory at once.
                   IOUtils.copy(is, os[0]);
                   os[0].flush();
          } else {
                throw new OraclePropertyGraphException("No entry for snapshot ID " + lSnapshotID +"] in graph " + szGraphName);
          }
        } catch (Exception e ) {
            throw new OraclePropertyGraphException(e);
     } finally
     {
            quietlyClose(is);
            ms_log.debug("readBinaryInMemGraphSnapshot: close statement and result set ");
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
     }
 }
   
   
  /**
   * Creates the SS$ table through opg_apis.create_pg_snapshot_tab, passing owner, graph name, dop,
   * tablespace and an options string. The method is synchronized on the class, so two threads in
   * this JVM that store their first snapshot do not run the creation at the same time. Error 910
   * is logged as an error and 1031 at debug level, and both return without throwing; any other
   * SQLException is logged and rethrown. The statement closes in finally.
   */
  public static synchronized void createSnapshotTable(String szGraphName, String tableOwner, Connection conn, int dop, String options, String tablespace, boolean nologging) throws SQLException  
 {   

      CallableStatement cs        = null;   
      try {
           cs = conn.prepareCall("begin opg_apis.create_pg_snapshot_tab(:1, :2, :3, :4, :5); end;");
           cs.setString(1, tableOwner);
           cs.setString(2, szGraphName);
           cs.setInt(3, dop);
           cs.setString(4, tablespace);
          // With nologging true the options pass through as given. Otherwise ,NOLOGGING=F, is put
          // in front, so options X=1 become ,NOLOGGING=F,X=1 and an empty string becomes
          // ,NOLOGGING=F,.
          if( nologging ) {
              cs.setString(5, options);
           } else {
              cs.setString(5, ",NOLOGGING=F," + options);
           }
           
           cs.execute();
      } catch(SQLException sqle)  
      { 
        if ( sqle.getErrorCode() == 910 ) {
          ms_log.error("createSnapshotTable: Please enable 32K maximum length support to avoid the following error. ", sqle); 
          return;
        }
        else if ( sqle.getErrorCode() == 1031) {
          ms_log.debug("createSnapshotTable: ", sqle); 
          return;
        }
       ms_log.error("createSnapshotTable: ", sqle);                 
       throw sqle;
      } finally
      {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);     
      }    

  } 
   
  /**
   * Looks up tableName owned by tableOwner in all_tables and returns true on a match. Both names
   * are upper-cased before binding, so neither may be null, and a name stored in mixed case does
   * not match. A SQLException is wrapped in OraclePropertyGraphException, and the statement and
   * result set are closed in finally.
   */
  private static boolean existsTable(String tableName, String tableOwner, Connection conn) 
  {
           ResultSet  rs             = null;
           CallableStatement stmt    = null;
        
           try
           {
                 String szQuery                                 =  "select table_name from all_tables where table_name = ? and owner=?";
                 
                 if (ms_bDebug) {
                   ms_log.debug("existsTable: prepare callable statement " + szQuery,  " for table " + tableName);
                 }
                 stmt       =      conn.prepareCall(szQuery);     
                 stmt.setString(1, tableName.toUpperCase());
                 stmt.setString(2, tableOwner.toUpperCase());
                 if (ms_bDebug) {
                  ms_log.debug("existsTable: execute query");
                 }
                 rs         =       stmt.executeQuery();     
              
                 if (rs != null )
                 {
                    if (rs.next()) {
                       if (ms_bDebug) {
                         ms_log.debug("existsTable: table exists, return true");
                       }
                       return true;
                    } else {
                          if (ms_bDebug){  
                              ms_log.debug("existsTable: table not defined in the database, "
                                                     , "return false");
                            }
                           return false;
                    }
                  }              
           }
           catch(SQLException e) {
                        if (ms_bDebug) {
                          ms_log.error("existsTable: SQL Statement cannot be executed, Exception is ", e);
                        }
                        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
                        throw new OraclePropertyGraphException(e);  
           }  finally
           {
                if (ms_bDebug) {
                   ms_log.debug("existsTable: done .................... ");
                }
            
                OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs
                                 , stmt);
                
          }
           
           return false;
  }
  
  /**
   * Empties a two-tables graph table by calling opg_apis.clear_twotables_graph_table with the name
   * as given; the prepare methods use it when the table already exists. A SQLException is logged
   * and rethrown as OraclePropertyGraphException, and the statement is closed in finally.
   */
  public static void clearTwoTablesGraphTab(Connection conn, String tableName)
  {
   if (ms_bDebug) {
      ms_log.debug("clearTwoTablesGraphTab: executed");
   }
   
    
   CallableStatement   cs           = null;
   if (ms_bDebug) {
      ms_log.debug("clearTwoTablesGraphTab: delete indices from table");
   }
   
   try {
           cs = conn.prepareCall("begin opg_apis.clear_twotables_graph_table(:1); end;"); 
           cs.setString(1, tableName);
           cs.execute();
   } catch(SQLException e) {
        if (ms_log.isErrorEnabled()) 
              ms_log.error("clearTwoTablesGraphTab: table " + tableName + " cannot be removed, Exception is ", e);
        
        OracleElementIteratorImpl.quietlyCloseStmt(cs);
        throw new OraclePropertyGraphException(e);
   } finally {
            if (ms_bDebug) {
              ms_log.debug("clearTwoTablesGraphTab: close SQL statement");
            }
        OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    
   } 
   
   /**
    * Projects every column (*) and uses no element mapping; see the full overload for how the
    * splits are formed.
    */
   public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns,  
                                                                   String schema, 
                                                                   String vertexTableName,
                                                                   int iTotalSplits,
                                                                   int iStartSplitID) 
   {
     return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, (List<String>)null, iTotalSplits, iStartSplitID);
   } 
   
   /**
    * Edge counterpart that projects every column.
    */
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName,
                                                                 int iTotalSplits,
                                                                 int iStartSplitID) 
   {
     return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, (List<String>)null, iTotalSplits, iStartSplitID);
   } 
   
   /**
    * Takes an explicit property list but keeps the default VID column.
    */
   public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns,  
                                                                   String schema, 
                                                                   String vertexTableName, 
                                                                   List<String> propertyNames,
                                                                   int iTotalSplits,
                                                                   int iStartSplitID)
   {
     return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, propertyNames, iTotalSplits, iStartSplitID, null);
   } 
   
   /**
    * Adds an element mapping; the ID type stays null, which the full overload treats as LONG.
    */
   public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns,  
                                                                   String schema, 
                                                                   String vertexTableName, 
                                                                   List<String> propertyNames,
                                                                   int iTotalSplits,
                                                                   int iStartSplitID, 
                                                                   Map<String,String> elementMapping)
   {
     return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, propertyNames, iTotalSplits, iStartSplitID, elementMapping, null);
   }
   
   /**
    * Opens one split query per connection over the vertex table and returns the result sets open;
    * they belong to the caller. Split idx + iStartSplitID holds the rows whose ID falls in that
    * bucket: mod(VID, iTotalSplits) for LONG IDs, or mod(ora_hash(VID, 99), iTotalSplits) for
    * other ID types, and a null vertexIDType counts as LONG. With 4 connections, iTotalSplits 10
    * and iStartSplitID 8, only splits 8 and 9 are queried and the last two slots of the returned
    * array stay null. If one query fails, the result sets and statements opened so far are closed
    * before OraclePropertyGraphException is thrown.
    */
   @Deprecated
   public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns,  
                                                                   String schema, 
                                                                   String vertexTableName, 
                                                                   List<String> propertyNames,
                                                                   int iTotalSplits,
                                                                   int iStartSplitID, 
                                                                   Map<String,String> elementMapping,
                                                                   IdType vertexIDType)
   {   
      ms_log.debug("readTwoTablesGraphVertexAndProperties: [PX] start");
      int iArraySize = conns.length;

      if (iArraySize < 1) {                                                                         
         throw new IllegalArgumentException("The connection array size is less than 1");
       } 
      // The feature check reads the database and opg versions from conns[0] and applies them to
      // every connection.
      int dbVersion = SQLUtils.getDatabaseMajorVersion(conns[0]);
      String opgVersion = SQLUtils.getOpgVersion(conns[0]);
      
      // Without CUSTOM_ID_PROPERTY support, asking for a non-default ID type or a column mapping
      // fails with FeatureNotSupportedException before any query is built.
      if( !SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion))
      {
        if ( vertexIDType != null) {
          throw new FeatureNotSupportedException("Custom ID property", OracleVertexBase.class, dbVersion);
        }
        
        if ( elementMapping != null) {
          throw new FeatureNotSupportedException("Custom element mappings", OracleVertexBase.class, dbVersion);
        }             
      }
      
      ResultSet[] rsArray = null;
      PreparedStatement[] stmtArray = null;
      try {
         rsArray = new ResultSet[iArraySize];
         stmtArray = new PreparedStatement[iArraySize];
         String szVIDColNameOrig  = "VID"; 
         // The mapping may rename the VID column. The chosen name is then enquoted
         // case-sensitively, so a mapped value must match the column's exact case.
         if (elementMapping != null && elementMapping.containsKey(szVIDColNameOrig)) {
            szVIDColNameOrig = elementMapping.get(szVIDColNameOrig);
         }
         String szVIDColName  = Util.enquoteColumnNameCaseSensitive(conns[0], szVIDColNameOrig);
         Connection conn = conns[0];
         String szProjectedVars = null;
         // A null list projects every column (*), and an empty list projects only the ID column.
         // Otherwise the ID column comes first, followed by each named property enquoted; for
         // names [age, name] that is VID, age, name.
         if (propertyNames == null) 
         {
            szProjectedVars = "*";
         } else if (propertyNames.isEmpty())
         {
            szProjectedVars = szVIDColName;
         } else 
         {
            StringBuilder sb = new StringBuilder(szVIDColName);
            for(String name : propertyNames) 
            {
               sb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, name));
            }
            szProjectedVars = sb.toString();
         }
         
         // Clamping keeps every split number below iTotalSplits: with 4 connections starting at
         // split 8 of 10, the loop runs for splits 8 and 9 only.
         if (iArraySize + iStartSplitID > iTotalSplits) {
            iArraySize = iTotalSplits - iStartSplitID;
         }
         String enquotedTableName = Util.enquoteNameSQLName(conn, vertexTableName);
         if (schema != null) 
         {
            String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
            enquotedTableName = enquotedTableOwner + "." + enquotedTableName;
         }
         
         // A null vertexIDType becomes LONG here, so the plain modulo filter is the default.
         PropertyType vertexIDPType = idTypeAsPropertyType(vertexIDType);
         int idx = 0;
         while (idx < iArraySize) 
         {
           try {
               StringBuilder sbQuery = new StringBuilder();
               // The parallel(1) hint keeps each query serial, since the parallelism comes from
               // running one query on each connection.
               sbQuery.append("select /*+  parallel(1)  */ ").append(szProjectedVars).append(" from  ( select * from ").append(enquotedTableName).append(" ) t");
               if( !PropertyType.LONG.equals(vertexIDPType) ) {
                  // ora_hash(VID, 99) returns a bucket from 0 to 99, so with 4 splits a row hashed
                  // to 57 goes to split 1, and with more than 100 splits, splits numbered 100 and
                  // up receive no rows.
                  sbQuery.append(" where mod(ora_hash("+szVIDColName+", 99), " + iTotalSplits+ ")=" + ( idx + iStartSplitID)); 
               } else {
                 // Plain modulo on the numeric ID: with 10 splits, VID 123 goes to split 3.
                 sbQuery.append(" where mod("+szVIDColName+", " + iTotalSplits+ ")=" + ( idx + iStartSplitID));
               }
                   
               if (ms_log.isInfoEnabled() && (Parameters.getInstance().showProgress())) {
                    ms_log.info("readTwoTablesGraphVertexAndProperties: [PQ] query " + idx + " = ", sbQuery.toString());
               }  
               // Split idx runs on conns[idx], so each connection holds exactly one open cursor
               // from this call.
               stmtArray[idx] = conns[idx].prepareStatement(sbQuery.toString());            
               rsArray[idx] = stmtArray[idx].executeQuery(); 
               idx++;
             } catch(SQLException e) {
                   ms_log.error("readTwoTablesGraphVertexAndProperties:[PX] ", e);
                   // The loop includes idx itself, which covers a statement that was prepared just
                   // before its executeQuery failed.
                   for (int idxClose = 0; idxClose <= idx; idxClose++) {
                     OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idxClose], stmtArray[idxClose]);
                   }
                   throw new OraclePropertyGraphException(e);
             }
         }
      } catch(java.sql.SQLException e) {
         throw new OraclePropertyGraphException(e);
      } finally {
        ms_log.debug("readTwoTablesGraphVertexAndProperties:[PX] done .................... ");
      }
     
      return rsArray;
   }  
   
   /**
    * Uses default column names and ID types.
    */
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName, 
                                                                 List<String> propertyNames, 
                                                                 int iTotalSplits, 
                                                                 int iStartSplitID)
   {
     return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID, null);   
   }  
   
   /**
    * Adds an element mapping; the edge ID type stays null and so counts as LONG.
    */
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName, 
                                                                 List<String> propertyNames, 
                                                                 int iTotalSplits, 
                                                                 int iStartSplitID, Map<String,String> elementMapping)
   {
     return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID, elementMapping, null);   
   }  
   
   /**
    * Assumes the table has an edge label column.
    */
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName, 
                                                                 List<String> propertyNames, 
                                                                 int iTotalSplits, 
                                                                 int iStartSplitID, 
                                                                 Map<String,String> elementMapping, 
                                                                 IdType edgeIDType)   
   {
      return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID, elementMapping, edgeIDType, true);   
   }   
   
   /**
    * Assumes an edge ID column and LONG vertex IDs; the vertex ID type matters only when hasEdgeId
    * is false and the split falls back to SVID.
    */
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName, 
                                                                 List<String> propertyNames, 
                                                                 int iTotalSplits, 
                                                                 int iStartSplitID, 
                                                                 Map<String,String> elementMapping, 
                                                                 IdType edgeIDType, 
                                                                 boolean hasEdgeLabel) 
   {
      return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID, elementMapping, edgeIDType, hasEdgeLabel, true, IdType.LONG); 
   }  
   
   /**
    * Uses the same split scheme as the vertex reader, applied to edges. With an edge ID column
    * each split filters on EID, by modulo for LONG and by ora_hash bucket otherwise; without one
    * it filters on the source vertex column SVID using the vertex ID type. The projection puts the
    * mapped EID, EL, SVID and DVID columns first, as hasEdgeId and hasEdgeLabel allow, then the
    * requested properties, or uses * when propertyNames is null. Result sets are returned open,
    * one per connection, and slots past the clamped split count stay null.
    */
   @Deprecated
   public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns,  
                                                                 String schema, 
                                                                 String edgeTableName, 
                                                                 List<String> propertyNames, 
                                                                 int iTotalSplits, 
                                                                 int iStartSplitID, 
                                                                 Map<String,String> elementMapping, 
                                                                 IdType edgeIDType, 
                                                                 boolean hasEdgeLabel, 
                                                                 boolean hasEdgeId, 
                                                                 IdType vertexIDType)  
   {
      ms_log.debug("readTwoTablesGraphEdgeAndProperties: [PX] start");
      int iArraySize = conns.length;

      if (iArraySize < 1)  
          throw new IllegalArgumentException("The connection array size is less than 1");
      ResultSet[] rsArray = null;
      PreparedStatement[] stmtArray = null;
      String szEIDColName = "EID";
      int dbVersion = SQLUtils.getDatabaseMajorVersion(conns[0]);
      String opgVersion = SQLUtils.getOpgVersion(conns[0]);
      
      if( !SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion))
      {
        if ( edgeIDType != null) {
          throw new FeatureNotSupportedException("Custom ID property", OracleEdgeBase.class, dbVersion);
        }
        if ( elementMapping != null) {
          throw new FeatureNotSupportedException("Custom element mappings", OracleEdgeBase.class, dbVersion);
        }             
      }
    
      try { 
         // A mapped EID name replaces the default before enquoting, and the enquoted form is what
         // the split filter uses.
         if(elementMapping != null && elementMapping.get(szEIDColName) != null) {
            ms_log.debug("readTwoTablesGraphEdgeAndProperties: found column mapping for edge ID");
            szEIDColName = elementMapping.get(szEIDColName);
            ms_log.debug("readTwoTablesGraphEdgeAndProperties: set EID column to " +  szEIDColName);
         } 

         szEIDColName = Util.enquoteColumnNameCaseSensitive(conns[0], szEIDColName);
         rsArray = new ResultSet[iArraySize];
         stmtArray = new PreparedStatement[iArraySize];
         // getEdgeMappingColumnNames builds the leading columns, by default EID, EL, SVID and DVID
         // in that order when both flags are true.
         String szProjectedElemVars = getEdgeMappingColumnNames(conns[0], elementMapping, hasEdgeId, hasEdgeLabel);
         Connection conn = conns[0];
         String szProjectedVars = null;
         if (propertyNames == null) 
         {
             szProjectedVars = "*";
         } else if (propertyNames.isEmpty())
         {
             // An empty property list still returns all the element columns, not only the ID.
             szProjectedVars = szProjectedElemVars;
         } else 
         {
             StringBuilder sb = new StringBuilder(szProjectedElemVars);
             for(String name : propertyNames) 
             {
                sb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, name));
             }
             szProjectedVars = sb.toString();
         }
         if (iArraySize + iStartSplitID > iTotalSplits) 
         {
           iArraySize = iTotalSplits - iStartSplitID;
         }

         String enquotedTableName = Util.enquoteNameSQLName(conn, edgeTableName);
         if (schema != null) 
         {
            String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
            enquotedTableName = enquotedTableOwner + "." + enquotedTableName;
         }
         
         PropertyType edgeIDPType = idTypeAsPropertyType(edgeIDType);
         int idx = 0;
         while (idx < iArraySize) 
         {
            try {
               StringBuilder sbQuery = new StringBuilder();
               sbQuery.append("select /*+  parallel(1)  */ ").append(szProjectedVars).append(" from  ( select * from ").append(enquotedTableName).append(" ) t");
               // There are three cases. An edge ID that is not LONG is hashed, a LONG edge ID is
               // taken modulo the split count, and with no edge ID the split uses SVID instead, so
               // all edges of one source vertex land in the same split.
               if (hasEdgeId && !PropertyType.LONG.equals(edgeIDPType)) 
               {
                   sbQuery.append(" where mod(ora_hash("+szEIDColName+", 99), " + iTotalSplits+ ")=" + ( idx + iStartSplitID)); 
               } 
               else if(hasEdgeId && PropertyType.LONG.equals(edgeIDPType)) 
               {
                  sbQuery.append(" where mod("+szEIDColName+", " + iTotalSplits+ ")=" + ( idx + iStartSplitID));  
               }
               else 
               {
                 // Splitting by source vertex uses the mapped SVID name when the mapping has one.
                 String szSVIDColNameOrig  = "SVID"; 
                 if (elementMapping != null && elementMapping.containsKey(szSVIDColNameOrig)) {
                    szSVIDColNameOrig = elementMapping.get(szSVIDColNameOrig);
                 }
                 String szSVIDColName  = Util.enquoteColumnNameCaseSensitive(conns[0], szSVIDColNameOrig);
                 if( !PropertyType.LONG.equals(idTypeAsPropertyType(vertexIDType)) ) 
                 {
                   sbQuery.append(" where mod(ora_hash("+szSVIDColName+", 99), " + iTotalSplits+ ")=" + ( idx + iStartSplitID)); 
                 } else 
                 {
                    sbQuery.append(" where mod("+szSVIDColName+", " + iTotalSplits+ ")=" + ( idx + iStartSplitID));
                 }
               }
                   
               if (ms_log.isInfoEnabled() && (Parameters.getInstance().showProgress())) {
                 ms_log.info("readTwoTablesGraphEdgeAndProperties: [PQ] query " + idx + " = ", sbQuery.toString());
               }  
               stmtArray[idx] = conns[idx].prepareStatement(sbQuery.toString());
               rsArray[idx] = stmtArray[idx].executeQuery(); 
               idx++;
            } catch(SQLException e) {
               ms_log.error("readTwoTablesGraphEdgeAndProperties:[PX] ", e);
               for (int idxClose = 0; idxClose <= idx; idxClose++) {
                 OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idxClose], stmtArray[idxClose]);
               }
               throw new OraclePropertyGraphException(e);
            }
         }
      } catch(java.sql.SQLException e) {
        throw new OraclePropertyGraphException(e);
      } finally {
        ms_log.debug("readTwoTablesGraphEdgeAndProperties:[PX] done .................... ");
      }
 
      return rsArray;
   }
   
   /**
    * Uses default column names and LONG IDs; each Iterable becomes one partition.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                              String schema, 
                                                              String vertexTableName, 
                                                              int batchSize, 
                                                              Iterable<OracleVertexBase>[] vertices) 
   { 
     writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, null);
   }   
   
   /**
    * Turns each Iterable into its iterator, one partition per entry, and forwards with a null ID
    * type. A null or empty array is refused before any connection is used.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                              String schema, 
                                                              String vertexTableName, 
                                                              int batchSize, 
                                                              Iterable<OracleVertexBase>[] vertices, 
                                                              Map<String,String> elementMappings) 
   {
     if (vertices != null && vertices.length > 0) 
         {
           Iterator<OracleVertexBase>[] verticesIt = new Iterator[vertices.length];
           int idx = 0;
           for (Iterable<OracleVertexBase> verticesIter : vertices) 
           {
            verticesIt[idx++] = verticesIter.iterator();
           }
     
           writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, verticesIt, elementMappings, null);
         } else 
         {
           throw new OraclePropertyGraphException("Vertices iterators array cannot be null or of size less than 1");    
         }
   }   
   
   /**
    * Converts the iterables the same way as the overload above but passes the ID type through.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                            String schema, 
                                                            String vertexTableName, 
                                                            int batchSize, 
                                                            Iterable<OracleVertexBase>[] vertices, 
                                                            Map<String,String> elementMappings, 
                                                            IdType vertexIDType) 
   {
     if (vertices != null && vertices.length > 0) 
         {
           Iterator<OracleVertexBase>[] verticesIt = new Iterator[vertices.length];
           int idx = 0;
           for (Iterable<OracleVertexBase> verticesIter : vertices) 
           {
            verticesIt[idx++] = verticesIter.iterator();
           }
     
           writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, verticesIt, elementMappings, vertexIDType);
         } else 
         {
           throw new OraclePropertyGraphException("Vertices iterators array cannot be null or of size less than 1");    
         }
   }   
   
   /**
    * Iterator form with no element mapping.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                              String schema, 
                                                              String vertexTableName, 
                                                              int batchSize, 
                                                              Iterator<OracleVertexBase>[] vertices) 
   {  
     writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, null);
   }  
   
   /**
    * Adds an element mapping; a null ID type means LONG.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String vertexTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleVertexBase>[] vertices, 
                                                             Map<String,String> elementMapping) 
   { 
      writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, elementMapping, null);
   }   
   
   /**
    * Loads vertices into the vertex table from several iterators in parallel. The columns come
    * from the existing table: every column except the ID and element columns is a property key,
    * and each vertex binds its ID and then one value per key, null where the vertex lacks that
    * property. Iterators are handled in rounds of at most conns.length threads, where thread k of
    * a round uses connection k and its statement. Each round finishes before the next starts, so
    * no two threads share a statement. All connections are committed at the end, while a loader
    * error rolls every connection back and is rethrown after its round.
    */
   @Deprecated
   public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String vertexTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleVertexBase>[] vertices, 
                                                              Map<String,String> elementMapping, 
                                                              IdType vertexIDType) 
   {
      if (conns != null && conns.length > 0) 
      { 
         if (vertices != null && vertices.length > 0) 
         {
            int dbVersion = SQLUtils.getDatabaseMajorVersion(conns[0]);
            String opgVersion = SQLUtils.getOpgVersion(conns[0]);
            if( !SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion))
            {
              if ( vertexIDType != null) {
                throw new FeatureNotSupportedException("Custom ID property", OracleVertexBase.class, dbVersion);
              }
              if ( elementMapping != null) {
                throw new FeatureNotSupportedException("Custom element mappings", OracleVertexBase.class, dbVersion);
              }             
            }
            
            // Property keys come from the table's columns, not from the vertices, so the table
            // must exist first (for example from prepareTwoTablesGraphVertexTab), and a vertex
            // property with no matching column is not written.
            Set<String> propertyKeys = getPropertyKeysFromTable(conns[0], schema, vertexTableName, elementMapping);
            String szVIDColumnName = "VID";
            if (elementMapping != null && elementMapping.containsKey("VID"))  
            {
              szVIDColumnName = elementMapping.get("VID");
            }
         
            // Rounds needed: ceil(iterators / connections), and at least 1. With 10 iterators and
            // 4 connections that is 3 rounds of 4, 4 and 2 threads; with 2 iterators and 4
            // connections it is 1 round of 2.
            int invokeNum = 0;
            if (vertices.length < conns.length) 
            {
                invokeNum = 1;
            } else 
            {
                invokeNum = (int)Math.ceil((double)vertices.length/conns.length);
            }

            int iNumConnections = conns.length;
            int partitionNum = vertices.length; 
      
            if( ms_bShowProgress ) {
             ms_log.info("writeTwoTablesGraphVertexAndProperties: number of invocations " + invokeNum);
            }  

            StringBuilder keyColumnsSb = new StringBuilder();
            StringBuilder keyValuesSb = new StringBuilder();
            Connection conn = conns[0];
            String enquotedTableName = null;
            try {
                szVIDColumnName  = Util.enquoteColumnNameCaseSensitive(conns[0], szVIDColumnName);
                // The column list here and the binds in each loader both iterate the same
                // unchanged HashSet, whose order is repeatable, which keeps columns and values
                // aligned.
                for(String key : propertyKeys) 
                {
                   keyColumnsSb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, key));
                   keyValuesSb.append(", ?"); 
                }
                enquotedTableName = Util.enquoteNameSQLName(conn, vertexTableName);
		if (schema != null) 
		{
                   String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
                   enquotedTableName = enquotedTableOwner + "." + enquotedTableName;
                }
            } catch(SQLException e) {
                throw new OraclePropertyGraphException(e);
            }
            PropertyType vertexIDPType = idTypeAsPropertyType(vertexIDType);

            OraclePreparedStatement[]  pss = new OraclePreparedStatement[conns.length];                                 
            // For keys [age, name] the statement is insert into T (VID, age, name) values(?, ?,
            // ?), with each name as Util enquotes it.
            String szInsert = "\n   insert into " + enquotedTableName + "\n   (" + szVIDColumnName + keyColumnsSb.toString() + "\n   ) values(?" + keyValuesSb.toString() + ") ";        
            if (ms_bDebug) {
                ms_log.debug("writeTwoTablesGraphVertexAndProperties: statement is " + szInsert);
            }
            int idx = 0;
            // One statement is prepared per connection up front, and pss[k] is reused by thread k
            // in every round.
            while(idx < conns.length) 
            {
               try {
                 PreparedStatement ps = conns[idx].prepareStatement(szInsert);
                 pss[idx] = (OraclePreparedStatement)ps;
                 idx++;
               } catch(SQLException ex) {
                 throw new OraclePropertyGraphException(ex);
               }
            }
            int idxVIter = 0;
            // A single-slot holder shared with the threads' uncaught-exception handlers; the first
            // error stored is the one kept.
            final Throwable[] loaderError = new Throwable[1];
          
            for (int i=0; i < invokeNum; ++i)  
            {
               if ( ms_bShowProgress ) {
                   ms_log.info("writeTwoTablesGraphVertexAndProperties: invocation " + i);
               }
               
               // size counts the iterators handed out in earlier rounds. Only the last round
               // shrinks the thread count, to partitionNum - size.
               int size = i*iNumConnections;
               if ( i == invokeNum -1) {
                 iNumConnections = partitionNum - size; 
               }
               
               Thread[] threads = new Thread[iNumConnections]; 

               for (int idx1=0; idx1< threads.length; ++idx1) {
                 // idxVIter walks the iterator array across rounds, so the second round starts
                 // with the iterator at index conns.length.
                 TwoTablesVertexLoader ttvlWorker =  new TwoTablesVertexLoader( vertices[idxVIter++], idx1, pss[idx1], batchSize, propertyKeys, vertexIDPType);
              
                 threads[idx1] = new Thread(ttvlWorker, ttvlWorker.getName());
                 // A loader rethrows its failure as an unchecked exception; this handler receives
                 // it on the worker thread and stores it for failOnLoaderError.
                 threads[idx1].setUncaughtExceptionHandler((th, err) -> recordLoaderError(loaderError, err));
                 threads[idx1].start();   
                 if( ms_bShowProgress ) {
                        ms_log.info("writeTwoTablesGraphVertexAndProperties: start  thread " + idx1);
                 }
               }   
            
               for (int idx1 = 0; idx1 < threads.length; idx1++) {
                     if (threads[idx1] != null) {
                        try {
                                 // Every thread is joined before the error holder is checked, so
                                 // one failing loader does not stop the others in its round. An
                                 // interrupted join moves on without waiting further for that
                                 // thread.
                                 threads[idx1].join();
                        } catch (InterruptedException ex) {
                               continue;
                        }
                     }
               }
               // The check runs after each round, so once any loader has failed, no later round
               // starts.
               failOnLoaderError(loaderError, pss, conns);
           }

           // Reached only when no loader failed. Statements are closed and then each connection is
           // committed on its own; a failed commit is logged and the remaining connections are
           // still committed.
           for (int idx1=0; idx1 < conns.length; idx1++) {
             OracleElementIteratorImpl.quietlyCloseStmt(pss[idx1]);
             try {
               conns[idx1].commit();
             } catch(SQLException e) {
               ms_log.error("writeTwoTablesGraphVertexAndProperties: connection cannot be closed. Exception is", e);
             }
          }
        } else  
        {
         throw new OraclePropertyGraphException("Vertex iterators array cannot be null or of size less than 1");    
        }
     } else 
     { 
       throw new OraclePropertyGraphException("Connections array cannot be null or of size less than 1"); 
     }
  } 
   
   /**
    * Uses default column names and ID types, with both an edge label column and an edge ID column.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                            String schema, 
                                                            String edgeTableName, 
                                                            int batchSize, 
                                                            Iterable<OracleEdgeBase>[] edges)  
   {
     writeTwoTablesGraphEdgeAndProperties( conns,  schema, edgeTableName,  batchSize, edges, null);
   }
   
   /**
    * Converts each Iterable to its iterator, one partition each; a null or empty array is refused.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String edgeTableName, 
                                                             int batchSize, 
                                                             Iterable<OracleEdgeBase>[] edges, 
                                                             Map<String,String> elementMapping)  
   {

          if (edges != null && edges.length > 0) 
          {
            Iterator<OracleEdgeBase>[] edgesIt = new Iterator[edges.length];
            int idx = 0;
            for (Iterable<OracleEdgeBase> edgeIter : edges) 
            {
             edgesIt[idx++] = edgeIter.iterator();
            }
            writeTwoTablesGraphEdgeAndProperties( conns,  schema, edgeTableName,  batchSize, edgesIt, elementMapping);
          } else 
          {
            throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");    
          }
   }
   
   /**
    * Takes the edge ID type before the vertex ID type, and the next overload keeps that order.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                            String schema, 
                                                            String edgeTableName, 
                                                            int batchSize, 
                                                            Iterable<OracleEdgeBase>[] edges, 
                                                            Map<String,String> elementMapping,
                                                            IdType edgeIDType, 
                                                            IdType vertexIDType) 
   {
     writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, edgeIDType, vertexIDType, true);
   }
   
   /**
    * The Iterable overloads list edgeIDType before vertexIDType, while the Iterator overloads list
    * vertexIDType first, so this call passes them in the Iterator order.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                           String schema, 
                                                           String edgeTableName, 
                                                           int batchSize, 
                                                           Iterable<OracleEdgeBase>[] edges, 
                                                           Map<String,String> elementMapping,
                                                           IdType edgeIDType, 
                                                           IdType vertexIDType, 
                                                           boolean hasEdgeLabel) 
   {

          if (edges != null && edges.length > 0) 
          {
            Iterator<OracleEdgeBase>[] edgesIt = new Iterator[edges.length];
            int idx = 0;
            for (Iterable<OracleEdgeBase> edgeIter : edges) 
            {
             edgesIt[idx++] = edgeIter.iterator();
            }
            writeTwoTablesGraphEdgeAndProperties( conns,  schema, edgeTableName,  batchSize, edgesIt, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel);
          } else 
          {
            throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");    
          }
   }
   
   /**
    * Converts the iterables the same way and adds an explicit hasEdgeId flag, again forwarding
    * vertexIDType before edgeIDType.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                            String schema, 
                                                            String edgeTableName, 
                                                            int batchSize, 
                                                            Iterable<OracleEdgeBase>[] edges, 
                                                            Map<String,String> elementMapping,
                                                            IdType edgeIDType, 
                                                            IdType vertexIDType,  
                                                            boolean hasEdgeLabel, 
                                                            boolean hasEdgeId) 
   {
          if (edges != null && edges.length > 0) 
          {
            Iterator<OracleEdgeBase>[] edgesIt = new Iterator[edges.length];
            int idx = 0;
            for (Iterable<OracleEdgeBase> edgeIter : edges) 
            {
             edgesIt[idx++] = edgeIter.iterator();
            }
            writeTwoTablesGraphEdgeAndProperties( conns,  schema, edgeTableName,  batchSize, edgesIt, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel, hasEdgeId);
          } else 
          {
            throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");    
          }
   }
   
   /**
    * Iterator form with all defaults.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String edgeTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleEdgeBase>[] edges)  
   {
     writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, null);
   }
   
   /**
    * Adds a mapping; both ID types are null, meaning LONG.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String edgeTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleEdgeBase>[] edges, 
                                                             Map<String,String> elementMapping)  
   {
     writeTwoTablesGraphEdgeAndProperties( conns,  schema, edgeTableName,  batchSize, edges, elementMapping, null, null);
   }
   
   /**
    * Assumes an edge label column.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                            String schema, 
                                                            String edgeTableName, 
                                                            int batchSize, 
                                                            Iterator<OracleEdgeBase>[] edges, 
                                                            Map<String,String> elementMapping,
                                                            IdType vertexIDType, 
                                                            IdType edgeIDType) 
   {
     writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, vertexIDType, edgeIDType, true);
   }
   
   /**
    * Assumes an edge ID column.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String edgeTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleEdgeBase>[] edges, 
                                                             Map<String,String> elementMapping,
                                                             IdType vertexIDType, 
                                                             IdType edgeIDType,  
                                                             boolean hasEdgeLabel) 
   {
     writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel, true);
   }
   
   /**
    * Loads edges from several iterators in parallel, in the same round-based way as the vertex
    * writer: thread k of each round uses connection k, rounds run one after another, all
    * connections commit at the end, and a loader error rolls them all back. Each edge binds, in
    * order, its ID when hasEdgeId, its label when hasEdgeLabel, the source and destination vertex
    * IDs, and then one value per property column of the table. getEdgeMappingColumnNames yields
    * the matching column order, followed by the property keys. ID types default to LONG when null.
    */
   @Deprecated
   public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, 
                                                             String schema, 
                                                             String edgeTableName, 
                                                             int batchSize, 
                                                             Iterator<OracleEdgeBase>[] edges, 
                                                             Map<String,String> elementMapping,
                                                             IdType vertexIDType, 
                                                             IdType edgeIDType,  
                                                             boolean hasEdgeLabel, 
                                                             boolean hasEdgeId) 
   {
      if (conns != null && conns.length > 0) 
      {    
          if (edges != null && edges.length > 0) 
          {
            int dbVersion = SQLUtils.getDatabaseMajorVersion(conns[0]);
            String opgVersion = SQLUtils.getOpgVersion(conns[0]);
            if( !SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion))
            {
              if ( vertexIDType != null) {
                throw new FeatureNotSupportedException("Custom ID property", OracleEdgeBase.class, dbVersion);
              }
              if ( elementMapping != null) {
                throw new FeatureNotSupportedException("Custom element mappings", OracleEdgeBase.class, dbVersion);
              }             
            }
            
            Set<String> propertyKeys = getPropertyKeysFromTable(conns[0], schema, edgeTableName, elementMapping); 
         
            int invokeNum = 0;
            if (edges.length < conns.length) 
            {
                invokeNum = 1;
            } else 
            {
                invokeNum = (int)Math.ceil((double)edges.length/conns.length);
            }
            PropertyType edgeIDPType = idTypeAsPropertyType(edgeIDType);
            PropertyType vertexIDPType = idTypeAsPropertyType(vertexIDType);
            int iNumConnections = conns.length;
            int partitionNum = edges.length; 
            if( ms_bShowProgress ) {
                  ms_log.info("writeTwoTablesGraphEdgeAndProperties: number of invocations " + invokeNum);
            } 
            StringBuilder keyColumnsSb = new StringBuilder();
            StringBuilder keyValuesSb = new StringBuilder();
            Connection conn = conns[0];
            String enquotedTableName = null;
            // The number of placeholders mirrors the column list: two for SVID and DVID, one more
            // each for edge ID and label, then one per property. With both flags and keys [weight]
            // that gives five placeholders.
            keyValuesSb.append("?, ?");
            if (hasEdgeId) { keyValuesSb.append(", ?"); }
            if (hasEdgeLabel) { 
              ms_log.debug("writeTwoTablesGraphEdgeAndProperties: schema has edge label, add column");
              keyValuesSb.append(", ?");
            }
            try {
               for(String key : propertyKeys) 
               {
                  keyColumnsSb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, key));
                  keyValuesSb.append(", ?");  
               }
                enquotedTableName = Util.enquoteNameSQLName(conn, edgeTableName);  
                if (schema != null) 
                {
                    String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
                    enquotedTableName = enquotedTableOwner + "." + enquotedTableName;
                }
            } catch(SQLException e) {
                throw new OraclePropertyGraphException(e);
            }
                 
            OraclePreparedStatement[]  pss = new OraclePreparedStatement[conns.length];                            
            String szInsert = "\n   insert into " + enquotedTableName + "\n   (" + getEdgeMappingColumnNames(conns[0], elementMapping, hasEdgeId, hasEdgeLabel)  + keyColumnsSb.toString() + "\n   ) values(" + keyValuesSb.toString() + ") ";  
                          
            if (ms_bDebug) {
               ms_log.debug("writeTwoTablesGraphEdgeAndProperties: statement is " + szInsert);
            }
            // One statement per connection, reused by the same thread slot in every round.
            int idx = 0;
            while(idx < conns.length) 
            {
               try {
                   PreparedStatement ps = conns[idx].prepareStatement(szInsert);
                   pss[idx] = (OraclePreparedStatement)ps;
                  idx++;
               } catch(SQLException ex) {
                  throw new OraclePropertyGraphException(ex);
               }
            }
            int idxEIter = 0;
            final Throwable[] loaderError = new Throwable[1];
          
            // Rounds work as in the vertex writer: 5 iterators on 2 connections give 3 rounds of
            // 2, 2 and 1 threads.
            for (int i=0; i < invokeNum; ++i)  
            {
               if ( ms_bShowProgress ) {
                     ms_log.info("writeTwoTablesGraphEdgeAndProperties: invocation " + i);
               }
               
               int size = i*iNumConnections;
               if ( i == invokeNum -1) {
                 iNumConnections = partitionNum - size; 
               }
               
               Thread[] threads = new Thread[iNumConnections]; 

               for (int idx1=0; idx1< threads.length; ++idx1) {
                 // The constructor takes edgeIDPType before vertexIDPType and hasEdgeId before
                 // hasEdgeLabel; keep that order when changing either side.
                 TwoTablesEdgeLoader ttvlWorker =  new TwoTablesEdgeLoader( edges[idxEIter++], idx1, pss[idx1], batchSize, 
                                                                             propertyKeys, edgeIDPType, vertexIDPType, hasEdgeId, hasEdgeLabel);
                 threads[idx1] = new Thread(ttvlWorker, ttvlWorker.getName());
                 threads[idx1].setUncaughtExceptionHandler((th, err) -> recordLoaderError(loaderError, err));
                 threads[idx1].start();   
                 if( ms_bShowProgress ) {
                        ms_log.info("writeTwoTablesGraphEdgeAndProperties: start  thread " + idx1);
                 }
               }   
           
               for (int idx1 = 0; idx1 < threads.length; idx1++) {
                     if (threads[idx1] != null) {
                        try {
                                 threads[idx1].join();
                         } catch (InterruptedException ex) {
                                continue;
                         }
                     }
               }
               // Rollback and rethrow happen here, before the next round starts.
               failOnLoaderError(loaderError, pss, conns);
         }

         for (int idx1=0; idx1< conns.length; idx1++) {
             OracleElementIteratorImpl.quietlyCloseStmt(pss[idx1]);
             try {
               conns[idx1].commit();
             } catch(SQLException e) {
               ms_log.error("writeTwoTablesGraphEdgeAndProperties: connection cannot be closed. Exception is", e);
             }
          }
        } else  
        {
         throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");    
        }
     } else 
     { 
       throw new OraclePropertyGraphException("Connections array cannot be null or of size less than 1"); 
     }
  } 
   
  /**
   * Called from worker threads' uncaught-exception handlers. Synchronizing on the holder array
   * makes the check and the store one step, so only the first error is kept when several loaders
   * fail at once.
   */
  private static void recordLoaderError(Throwable[] holder, Throwable error) {
    synchronized (holder) {
      if (holder[0] == null) {
        holder[0] = error;
      }
    }
  }

  /**
   * Returns at once when no loader failed. Otherwise it closes every prepared statement and rolls
   * back every connection, logging a failed rollback and going on, and then rethrows the stored
   * error. Unchecked exceptions and Errors are rethrown as they are; anything else is wrapped by
   * its text in OraclePropertyGraphException. The slot is read under the same lock that
   * recordLoaderError writes it with.
   */
  private static void failOnLoaderError(Throwable[] holder, OraclePreparedStatement[] pss, Connection[] conns) {
    Throwable error;
    synchronized (holder) {
      error = holder[0];
    }
    if (error == null) {
      return;
    }
    for (int idx = 0; idx < conns.length; idx++) {
      OracleElementIteratorImpl.quietlyCloseStmt(pss[idx]);
      try {
        conns[idx].rollback();
      } catch (SQLException e) {
        ms_log.error("failOnLoaderError: rollback failed. Exception is", e);
      }
    }
    if (error instanceof RuntimeException) {
      throw (RuntimeException) error;
    }
    if (error instanceof Error) {
      throw (Error) error;
    }
    throw new OraclePropertyGraphException(error.toString());
  }

  /**
   * Builds the leading column list for edge reads and inserts: EID when hasEdgeID, EL when
   * hasEdgeLabel, then SVID and DVID. Each name is replaced by its mapped value when the mapping
   * has a non-null one, and is enquoted case-sensitively. With no mapping and both flags false the
   * result is SVID,DVID; with mapping {SVID: SRC} and both flags true it is EID,EL,SRC,DVID. The
   * order must match the bind order in TwoTablesEdgeLoader.run.
   */
  protected static String getEdgeMappingColumnNames(Connection conn, Map<String,String> elementMapping, boolean hasEdgeID, boolean hasEdgeLabel) 
  {
     String szEIDColNameOrig               =              "EID";
     String szELColNameOrig               =              "EL";
     String szSVIDColNameOrig        =              "SVID";
     String szDVIDColNameOrig       =               "DVID";
     StringBuilder sb       =             new StringBuilder();
     try 
     {
       if (elementMapping != null && !elementMapping.isEmpty()) 
       {
         if(elementMapping.get(szEIDColNameOrig) != null) {
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for edge ID");
            szEIDColNameOrig = elementMapping.get(szEIDColNameOrig);
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set EID column to " + szEIDColNameOrig);
         }
         if(elementMapping.get(szELColNameOrig) != null) {
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for edge label");
            szELColNameOrig = elementMapping.get(szELColNameOrig);
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set EL column to " + szELColNameOrig);
         }
         if(elementMapping.get(szSVIDColNameOrig) != null) {
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for source vertex");
            szSVIDColNameOrig = elementMapping.get(szSVIDColNameOrig);
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set SVID column to " + szSVIDColNameOrig);
         }
         if(elementMapping.get(szDVIDColNameOrig) != null) {
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for destination vertex");
            szDVIDColNameOrig = elementMapping.get(szDVIDColNameOrig);
            ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set DVID column to " + szDVIDColNameOrig);
         }
       }
       
       String szEIDColName  = Util.enquoteColumnNameCaseSensitive(conn, szEIDColNameOrig);
       String szELColName  = Util.enquoteColumnNameCaseSensitive(conn, szELColNameOrig);
       String szSVIDColName  = Util.enquoteColumnNameCaseSensitive(conn, szSVIDColNameOrig);
       String szDVIDColName  = Util.enquoteColumnNameCaseSensitive(conn, szDVIDColNameOrig);

       // Every name except DVID gets a trailing comma, so the list never ends in a comma and
       // callers append property columns with a leading one.
       if (hasEdgeID) { sb.append(szEIDColName).append(","); }
       if (hasEdgeLabel) { sb.append(szELColName).append(","); }
       sb.append(szSVIDColName).append(",");
       sb.append(szDVIDColName);  
     } catch(SQLException e) {
          throw new OraclePropertyGraphException(e);
     }
     return sb.toString();
  }

 /**
  * Returns the table's column names minus the ID and element columns; the two-tables writers use
  * the rest as property columns. Excluded are VID, EID, EL, SVID and DVID, or their mapped
  * replacements, compared with exact case against the names the driver reports. Both vertex and
  * edge names are removed whichever table is read. The result is a HashSet, so its order is
  * unspecified, but it stays fixed while the set is unchanged.
  */
 private static Set<String> getPropertyKeysFromTable(Connection conn, String schema, String tableName, Map<String,String> elementMapping) 
 {
    Set<String> allFields = new HashSet<String>();
    ResultSet   rs         = null;
    Statement   stmt    = null;

    try
    {

       String enquotedTableName = Util.enquoteNameSQLName(conn, tableName);
       if (schema != null) 
       {
         String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
         enquotedTableName = enquotedTableOwner + "." + enquotedTableName;
       }
       stmt             = conn.createStatement();
       // rownum <= 1 fetches at most one row, and the column metadata is still there when the
       // table is empty.
       rs                  = stmt.executeQuery("select * from " + enquotedTableName + " where rownum <= 1");
       
       ResultSetMetaData   rsMetadata = rs.getMetaData();
       int                 totalCols      = rsMetadata.getColumnCount();
       String              colName;      
       
       String szEIDColName               =              "EID";
       String szVIDColName               =               "VID";
       String szELColName               =              "EL";
       String szSVIDColName        =              "SVID";
       String szDVIDColName       =               "DVID";
       if ( elementMapping !=null && !elementMapping.isEmpty()) 
       {
           if(elementMapping.get(szVIDColName) != null) {
              ms_log.debug("getPropertyKeysFromTable: found column mapping for vertexID");
              szVIDColName = elementMapping.get(szVIDColName);
              ms_log.debug("getPropertyKeysFromTable: set EID column to " + szVIDColName);
           }
           if(elementMapping.get(szEIDColName) != null) {
              ms_log.debug("getPropertyKeysFromTable: found column mapping for edge ID");
              szEIDColName = elementMapping.get(szEIDColName);
              ms_log.debug("getPropertyKeysFromTable: set EID column to " + szEIDColName);
           }
           if(elementMapping.get(szELColName) != null) {
              ms_log.debug("getPropertyKeysFromTable: found column mapping for edge label");
              szELColName = elementMapping.get(szELColName);
              ms_log.debug("getPropertyKeysFromTable: set EL column to " + szELColName);
           }
           if(elementMapping.get(szSVIDColName) != null) {
              ms_log.debug("getPropertyKeysFromTable: found column mapping for source vertex");
              szSVIDColName = elementMapping.get(szSVIDColName);
              ms_log.debug("getPropertyKeysFromTable: set SVID column to " + szSVIDColName);
           }
           if(elementMapping.get(szDVIDColName) != null) {
              ms_log.debug("getPropertyKeysFromTable: found column mapping for destination vertex");
              szDVIDColName = elementMapping.get(szDVIDColName);
              ms_log.debug("getPropertyKeysFromTable: set DVID column to " + szDVIDColName);
           }
       }

       if( ms_bShowProgress && ms_bDebug ) {
           ms_log.debug("getPropertyKeysFromTable: Existing mappings: EID " +  szEIDColName + ", SVID " +  szSVIDColName + ", DVID " +  szDVIDColName + ", VID " +  szVIDColName + ", EL " +  szELColName);
       }      
       for (int idx = 1; idx <= totalCols; idx ++) {
         colName = rsMetadata.getColumnName(idx);
         if( ms_bShowProgress && ms_bDebug ) {
              ms_log.debug("getPropertyKeysFromTable: evaluating col name " + colName);
         }
         // For a vertex table with columns VID, AGE and NAME the result is {AGE, NAME}; a column
         // named EL is dropped as well, even on a vertex table.
         if (!szVIDColName.equals(colName) && !szEIDColName.equals(colName)  && !szSVIDColName.equals(colName) && !szDVIDColName.equals(colName)  && !szELColName.equals(colName) ) {
            if( ms_bShowProgress && ms_bDebug ) {
                ms_log.error("getPropertyKeysFromTable: adding column name to list");
            }
            allFields.add(colName);
         }
       }
    } catch(java.sql.SQLException ex) {
      throw new OraclePropertyGraphException(ex);
    } finally {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
    return allFields;
 } 
  
  /**
   * Public wrapper over existsTable with the owner after the table name; tableOwner must not be
   * null.
   */
  public static boolean hasTable(Connection conn, String tableName, String tableOwner) 
  {
       return existsTable(tableName, tableOwner, conn);
  }
  
  /**
   * Drops owner.tableName with a DROP TABLE statement built from enquoted names. A null tableName
   * returns at once, but owner is always enquoted and must be given. Every SQLException is
   * rethrown, and the checks on 942, 910 and 1031 only choose the log message and level.
   */
  public static void dropTable(Connection conn, String owner, String tableName) throws SQLException 
  {
    if (tableName == null)  
       return;

    CallableStatement cs = null;
    try {
         StringBuilder sb = new StringBuilder("drop table ");
         sb.append( Util.enquoteNameSQLName(conn, owner) ).append(".").append( Util.enquoteNameSQLName(conn, tableName));
         cs = conn.prepareCall(sb.toString());   
         cs.execute(); 
    } catch(SQLException sqle) {
        if ( sqle.getErrorCode() == 942 ) {
           if ( ms_log.isDebugEnabled() ) {
              ms_log.debug("dropTable: hit ORA_TABLE_OR_VIEW_DOES_NOT_EXIST exception. Continue");
           }
        }
        if ( sqle.getErrorCode() == 910 ) {
          ms_log.error("dropTable: Please enable 32K maximum length support to avoid the following error. ", sqle); 
          throw sqle;
        }
        else if ( sqle.getErrorCode() == 1031) {
          ms_log.debug("dropTable: ", sqle); 
          throw sqle;
        }
        if ( ms_log.isDebugEnabled() ) {
              ms_log.debug("dropTable: hit SQLException.");
        }
        throw sqle;
     } finally
     {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);   
     }    
  }
  
  /**
   * Drops a table through opg_apis.truncate_and_drop_ignore, passing the table name and the number
   * 942 as its two arguments. A null name returns without contacting the database. Any
   * SQLException that reaches Java is rethrown, with the same logging choices as the owner
   * overload.
   */
  public static void dropTable(Connection conn, String tableName) throws SQLException 
  {
    if (tableName == null)  
       return;

    CallableStatement cs = null;
    try {
        cs = conn.prepareCall("begin opg_apis.truncate_and_drop_ignore(:1, :2); end;");   
        cs.setString(1, tableName);   
        cs.setLong(2, 942L);   
        cs.execute(); 
    } catch(SQLException sqle) {
        if ( sqle.getErrorCode() == 942 ) {
           if ( ms_log.isDebugEnabled() ) {
           ms_log.debug("dropTable: hit ORA_TABLE_OR_VIEW_DOES_NOT_EXIST exception. Continue");
           }
        }
        if ( sqle.getErrorCode() == 910  ) {
          ms_log.error("dropTable: Please enable 32K maximum length support to avoid the following error. ", sqle); 
          throw sqle;
        }
        else if ( sqle.getErrorCode() == 1031 ) {
          ms_log.debug("dropTable: ", sqle); 
          throw sqle;
        }
        if ( ms_log.isDebugEnabled() ) {
           ms_log.debug("dropTable: hit SQLException.");
        }
        throw sqle;
     } finally
     {
        OracleElementIteratorImpl.quietlyCloseStmt(cs);   
     }    
  }
  
  /**
   * Creates or clears the vertex table with the default VID column and LONG IDs.
   */
  public static void prepareTwoTablesGraphVertexTab(Connection conn, 
                                                    String schema, 
                                                    String vertexTableName, 
                                                    List<String> propertyNames, 
                                                    List<PropertyType> propertyTypes, 
                                                    String tablespaceName, 
                                                    String storageOptions, 
                                                    boolean nologging)
  {
    prepareTwoTablesGraphVertexTab(conn, schema, vertexTableName, propertyNames, propertyTypes, tablespaceName, 
                                   storageOptions, nologging, null);
  }
  
  /**
   * Adds an element mapping; the ID type stays null.
   */
  public static void prepareTwoTablesGraphVertexTab(Connection conn, 
                                                    String schema, 
                                                    String vertexTableName, 
                                                    List<String> propertyNames, 
                                                    List<PropertyType> propertyTypes, 
                                                    String tablespaceName, 
                                                    String storageOptions, 
                                                    boolean nologging, 
                                                    Map<String,String> elementMapping)
  {
     prepareTwoTablesGraphVertexTab( conn, schema,  vertexTableName,  propertyNames,  propertyTypes,  tablespaceName, 
                                storageOptions,  nologging, elementMapping,(IdType)null);
  } 
  
  /**
   * Creates the vertex table through opg_apis.create_two_tables_vertex when it does not exist in
   * schema; otherwise it empties the table with clearTwoTablesGraphTab and keeps its columns. With
   * CUSTOM_ID_PROPERTY support the call has eight binds: schema, table, ID column name, ID SQL
   * type, property-name array, property-type array, tablespace and storage options. Without
   * support the two ID binds are dropped, giving six, and a non-null vertexIDType is refused. Any
   * SQLException goes to handleTwoTablesException, which always throws.
   */
  @Deprecated
  public static void prepareTwoTablesGraphVertexTab(Connection conn, 
                                                    String schema, 
                                                    String vertexTableName, 
                                                    List<String> propertyNames, 
                                                    List<PropertyType> propertyTypes, 
                                                    String tablespaceName, 
                                                    String storageOptions, 
                                                    boolean nologging, 
                                                    Map<String,String> elementMapping, 
                                                    IdType vertexIDType)
  {
    try {
      // existsTable upper-cases both names, so schema must be non-null here.
      if( !existsTable(vertexTableName, schema, conn) ) {
        String szVIDColName  = "VID";
        if(elementMapping != null && elementMapping.containsKey(szVIDColName)) {
           ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for destination vertex");
           szVIDColName = elementMapping.get(szVIDColName);
           ms_log.debug("prepareTwoTablesGraphEdgeTab: set DVID column to " + szVIDColName);
        }
        PropertyType vertexIDPType = idTypeAsPropertyType(vertexIDType);
        int dbVersion = SQLUtils.getDatabaseMajorVersion(conn);
        String opgVersion = SQLUtils.getOpgVersion(conn);
        String stmtStr = "begin opg_apis.create_two_tables_vertex(:1, :2, :3, :4, :5, :6, :7, :8); end;";

        // The statement text and the bind sequence both depend on this flag; they must change
        // together or the positional binds no longer line up.
        boolean isCustomIdPropertySupported = SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion);
        if (!isCustomIdPropertySupported) {
          if (vertexIDType != null) {
            throw new FeatureNotSupportedException("Custom ID property", OracleVertexBase.class, dbVersion);
          }
          
          stmtStr = "begin opg_apis.create_two_tables_vertex(:1, :2, :3, :4, :5, :6); end;";
        }
        
        try (CallableStatement cs = conn.prepareCall(stmtStr))
        {
            int idx = 1;
            cs.setString(idx++, schema);
            cs.setString(idx++, vertexTableName);
            
            if (isCustomIdPropertySupported) 
            {
              cs.setString(idx++, szVIDColName);
              // A null vertexIDType maps to LONG, which becomes the SQL type number.
              cs.setString(idx++, getPropertyTypeAsSQLType(vertexIDPType));
            }
            
            // The helper returns the next free bind index, so tablespace and storage options
            // follow the two arrays whatever came before them.
            idx = setPropertyNamesAndTypesForTwoTables(conn, cs, propertyNames, propertyTypes, idx);
            cs.setString(idx++, tablespaceName);
              
            // With nologging false, ,NOLOGGING=F, is put before the storage options, as in
            // createSnapshotTable.
            if(nologging) {
                  cs.setString(idx, storageOptions);
            } else {
                  cs.setString(idx, ",NOLOGGING=F," + storageOptions);
            }
            if( ms_bDebug ) {
                ms_log.debug("prepareTwoTablesGraphVertexTab: create table with statement: ", cs);
            }
            cs.execute();
        }
      } else {
        ms_log.debug("prepareTwoTablesGraphVertexTab: truncate table");
        clearTwoTablesGraphTab(conn, vertexTableName);
      }
    } catch(java.sql.SQLException sqle) {
        handleTwoTablesException(sqle, conn, propertyNames, elementMapping, OracleVertexBase.class);
    }
  } 
  
  /**
   * Binds two MDSYS.T_VARCHAR2_ARRAY values at argumentIndex and argumentIndex + 1: the property
   * names as given, and their SQL types from getPropertyTypeAsSQLType. propertyNames must not be
   * null, and propertyTypes must have at least as many entries, matched by position. Names [age,
   * name] with types [INTEGER, STRING] give the arrays [age, name] and [integer,
   * nvarchar2(15000)]. An unsupported type throws before anything is bound, and the method returns
   * argumentIndex + 2.
   */
  private static int setPropertyNamesAndTypesForTwoTables(Connection conn, CallableStatement cs, List<String> propertyNames, List<PropertyType> propertyTypes, int argumentIndex) throws SQLException  {
       ArrayDescriptor arrDescPropNames = ArrayDescriptor.createDescriptor("MDSYS.T_VARCHAR2_ARRAY", conn);
       String[] propertyNamesAr = new String[propertyNames.size()];
       String[] propertyTypesStrAr = new String[propertyNames.size()];
       int idx = 0;
       for(String name : propertyNames) 
       {
          propertyNamesAr[idx] = name;
          // type of property
          propertyTypesStrAr[idx] = getPropertyTypeAsSQLType(propertyTypes.get(idx));
          if( ms_bDebug ) {
            ms_log.debug("prepareTwoTablesGraphVertexTab: add column " + name + "with datatype " + propertyTypesStrAr[idx]);
          }
          
          idx++;
        }

        Array propertyNamesArray = new ARRAY(arrDescPropNames, conn, propertyNamesAr);                   
        cs.setArray(argumentIndex++, propertyNamesArray);
        
        Array propertyTypesArray = new ARRAY(arrDescPropNames, conn, propertyTypesStrAr); 
        cs.setArray(argumentIndex++, propertyTypesArray);
        return argumentIndex;
    }
  
  /**
   * Default edge columns and no mapping.
   */
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, 
                                                  String schema, 
                                                  String edgeTableName, 
                                                  List<String> propertyNames, 
                                                  List<PropertyType> propertyTypes, 
                                                  String tablespaceName, 
                                                  String storageOptions, 
                                                  boolean nologging)
  {
    prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes, 
                       tablespaceName, storageOptions, nologging, null);
  }
  
  /**
   * Adds a mapping; both ID types stay null.
   */
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, 
                                                  String schema, 
                                                  String edgeTableName, 
                                                  List<String> propertyNames, 
                                                  List<PropertyType> propertyTypes, 
                                                  String tablespaceName, 
                                                  String storageOptions, 
                                                  boolean nologging, 
                                                  Map<String,String> elementMapping)
  {
    prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes, 
                       tablespaceName, storageOptions, nologging, elementMapping, null, null);
  }
  
  /**
   * Assumes an edge label column.
   */
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, 
                                                  String schema, 
                                                  String edgeTableName, 
                                                  List<String> propertyNames, 
                                                  List<PropertyType> propertyTypes, 
                                                  String tablespaceName, 
                                                  String storageOptions, 
                                                  boolean nologging, 
                                                  Map<String,String> elementMapping, 
                                                  IdType edgeIDType, 
                                                  IdType vertexIDType)
  {
    prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes, 
                       tablespaceName, storageOptions, nologging, elementMapping, 
                       edgeIDType, vertexIDType, true);
  }
  
  /**
   * Assumes an edge ID column.
   */
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, 
                                                  String schema, 
                                                  String edgeTableName, 
                                                  List<String> propertyNames, 
                                                  List<PropertyType> propertyTypes, 
                                                  String tablespaceName, 
                                                  String storageOptions, 
                                                  boolean nologging, 
                                                  Map<String,String> elementMapping, 
                                                  IdType edgeIDType, 
                                                  IdType vertexIDType, 
                                                  boolean hasEdgeLabel)
  {
    prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes, 
                       tablespaceName, storageOptions, nologging, elementMapping, 
                       edgeIDType, vertexIDType, hasEdgeLabel, true);
  }
  
  /**
   * Creates the edge table through opg_apis.create_two_tables_edge when it does not exist, and
   * otherwise clears it. With CUSTOM_ID_PROPERTY support there are twelve binds: schema, table,
   * the EID column (null when hasEdgeID is false), the EL column (null when hasEdgeLabel is
   * false), the SVID and DVID columns, the edge and vertex ID SQL types, the names array, the
   * types array, the tablespace and the options. Without support the six-bind form is used, and
   * any ID type or mapping is refused. A mapped name replaces a default only when the mapping has
   * a non-null value for that key.
   */
  @Deprecated
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, 
                                                  String schema, 
                                                  String edgeTableName, 
                                                  List<String> propertyNames, 
                                                  List<PropertyType> propertyTypes, 
                                                  String tablespaceName, 
                                                  String storageOptions, 
                                                  boolean nologging, 
                                                  Map<String,String> elementMapping, 
                                                  IdType edgeIDType, 
                                                  IdType vertexIDType, 
                                                  boolean hasEdgeLabel, 
                                                  boolean hasEdgeID)

  {
    try {
      // existsTable upper-cases both names, so schema must be non-null.
      if( !existsTable(edgeTableName, schema, conn) ) {

        String szEIDColName               =              "EID";
        String szELColName               =              "EL";
        String szSVIDColName        =              "SVID";
        String szDVIDColName       =               "DVID";

        if (elementMapping != null && !elementMapping.isEmpty()) 
        {
           if(elementMapping.get(szEIDColName) != null) {
              ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for edge ID");
              szEIDColName = elementMapping.get(szEIDColName);
              ms_log.debug("prepareTwoTablesGraphEdgeTab: set EID column to " + szEIDColName);
           }
           if(elementMapping.get(szELColName) != null) {
              ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for edge label");
              szELColName = elementMapping.get(szELColName);
              ms_log.debug("prepareTwoTablesGraphEdgeTab: set EL column to " + szELColName);
           }
           if(elementMapping.get(szSVIDColName) != null) {
              ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for source vertex");
              szSVIDColName = elementMapping.get(szSVIDColName);
              ms_log.debug("prepareTwoTablesGraphEdgeTab: set SVID column to " + szSVIDColName);
           }
           if(elementMapping.get(szDVIDColName) != null) {
              ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for destination vertex");
              szDVIDColName = elementMapping.get(szDVIDColName);
              ms_log.debug("prepareTwoTablesGraphEdgeTab: set DVID column to " + szDVIDColName);
           }
        }
        PropertyType vertexIDPType = idTypeAsPropertyType(vertexIDType);
        PropertyType edgeIDPType = idTypeAsPropertyType(edgeIDType);
        int dbVersion = SQLUtils.getDatabaseMajorVersion(conn);
        String opgVersion = SQLUtils.getOpgVersion(conn);
        String stmtStr = "begin opg_apis.create_two_tables_edge(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12); end;";

        boolean isCustomIdPropertySupported = SQLUtils.DbFeature.CUSTOM_ID_PROPERTY.isSupported(dbVersion, opgVersion);
        if (!isCustomIdPropertySupported) {
          if (vertexIDType != null) {
            throw new FeatureNotSupportedException("Custom ID property", OracleVertexBase.class, dbVersion);
          }
          if (edgeIDType != null) {
            throw new FeatureNotSupportedException("Custom ID property", OracleEdgeBase.class, dbVersion);
          }
          if (elementMapping != null) {
            throw new FeatureNotSupportedException("ID Column Mappings", OracleEdgeBase.class, dbVersion);
          }
          stmtStr = "begin opg_apis.create_two_tables_edge(:1, :2, :3, :4, :5, :6); end;";
        }
        
        try (CallableStatement cs = conn.prepareCall(stmtStr))
        {
            int idx = 1;
            cs.setString(idx++, schema);
            cs.setString(idx++, edgeTableName);
            
            if (isCustomIdPropertySupported) 
            {
              String eidColName = (hasEdgeID ? szEIDColName : null);
              cs.setString(idx++, eidColName);
              String elColName = (hasEdgeLabel ? szELColName : null);
              cs.setString(idx++, elColName);
              cs.setString(idx++, szSVIDColName);
              cs.setString(idx++, szDVIDColName);
              cs.setString(idx++, getPropertyTypeAsSQLType(edgeIDPType));
              cs.setString(idx++, getPropertyTypeAsSQLType(vertexIDPType));
            }
            
            idx = setPropertyNamesAndTypesForTwoTables(conn, cs, propertyNames, propertyTypes, idx);
            cs.setString(idx++, tablespaceName);
              
            if(nologging) {
                  cs.setString(idx, storageOptions);
            } else {
                  cs.setString(idx, ",NOLOGGING=F," + storageOptions);
            }
            
            if( ms_bDebug ) {
                ms_log.debug("prepareTwoTablesGraphEdgeTab: create table with statement: ", cs);
            }
            cs.execute();            
        }
      } else {
        ms_log.debug("prepareTwoTablesGraphEdgeTab: truncate table");
        clearTwoTablesGraphTab(conn, edgeTableName);
      }
    } catch(java.sql.SQLException sqle) {
        handleTwoTablesException(sqle, conn, propertyNames, elementMapping, OracleEdgeBase.class);
    }
  } 

  /**
   * Turns a SQLException from creating or clearing a two-tables graph table into
   * OraclePropertyGraphException; every path ends in a throw. Code 910 gets a message about 32K
   * maximum length support. Code 904 gets a message listing the property and mapping names found
   * on the reserved-word list, so the user knows which to rename. Code 1031 is logged at debug
   * level and any other code at error level before the generic wrap.
   */
  private static <T extends OracleElementBase> void handleTwoTablesException(java.sql.SQLException sqle, 
		  				   Connection conn, 
		  				   List<String> propertyNames, 
		  				   Map<String,String> elementMapping, 
		  				   Class<T> elementClass) 
  {
    if ( sqle.getErrorCode() == 910 ) 
    {
        ms_log.error("prepareTwoTablesGraphEdgeTab: Please enable 32K maximum length support to avoid the following error. ", sqle); 
        throw new OraclePropertyGraphException("Please enable 32K maximum length support to avoid the following error. ", sqle);
    }
    else if ( sqle.getErrorCode() == 904) 
    {                   
        String invalidNames = getInvalidNames(conn, propertyNames, elementMapping); 
        StringBuilder msg = new StringBuilder();
        msg.append("Cannot use ").append( invalidNames ).append(" as column name(s) because of reserved SQL").append("keyword (s). Rename the property first.");
        throw new OraclePropertyGraphException(msg.toString(), sqle);
    } else if ( sqle.getErrorCode() == 1031) 
    {
        ms_log.debug("prepareTwoTablesGraphEdgeTab: ", sqle);  
    }
    else 
    {
       ms_log.error("prepareTwoTablesGraphEdgeTab: ", sqle);    
    }
    throw new OraclePropertyGraphException(sqle);
  } 
 
  /**
   * Returns those property names, plus the mapping's keys, that appear in a fixed list of reserved
   * words, each followed by a comma; [order, age] gives order,. Each name is upper-cased and
   * tested with one query against dual, and a failure for one name is ignored so the loop moves
   * on. An empty string means no name matched. The statement and result sets are closed however
   * the method ends.
   */
  private static String getInvalidNames(Connection conn, List<String> propertyNames, Map<String,String>  elementMapping) 
  {
     StringBuilder sb = new StringBuilder();
     String szQuery    = "select 1 from dual where ? in ( 'ADD', 'ALL', 'ALTER', 'AND', "
                                   + "'ANY', 'AS', 'ASC', 'AUTHORIZATION', 'BACKUP', "
                                   + "'BEGIN', 'BETWEEN', 'BREAK', 'BROWSE', 'BULK', "
                                   + "'BY', 'CASCADE', 'CASE', 'CHECK', 'CHECKPOINT', "
                                   + "'CLOSE', 'CLUSTERED', 'COALESCE', 'COLLATE', "
                                   + "'COLUMN', 'COMMIT', 'COMPUTE', 'CONSTRAINT', "
                                   + "'CONTAINS', 'CONTAINSTABLE', 'CONTINUE', "
                                   + "'CONVERT', 'CREATE', 'CROSS', 'CURRENT', "
                                   + "'CURRENT_DATE', 'CURRENT_TIME', "
                                   + "'CURRENT_TIMESTAMP', 'CURRENT_USER', 'CURSOR', "
                                   + "'DATABASE', 'DBCC', 'DEALLOCATE', 'DECLARE', "
                                   + "'DEFAULT', 'DELETE', 'DENY', 'DESC', 'DISK', "
                                   + "'DISTINCT', 'DISTRIBUTED', 'DOUBLE', "
                                   + "'DROP', 'DUMMY', 'DUMP', 'ELSE', 'END', "
                                   + "'ERRLVL', 'ESCAPE', 'EXCEPT', 'EXEC', 'EXECUTE', "
                                   + "'EXISTS', 'EXIT', 'FETCH', 'FILE', 'FILLFACTOR', "
                                   + "'FOR', 'FOREIGN', 'FREETEXT', 'FREETEXTTABLE', "
                                   + "'FROM', 'FULL', 'FUNCTION', 'GOTO', 'GRANT', "
                                   + "'GROUP', 'HAVING', 'HOLDLOCK', 'IDENTITY', "
                                   + "'IDENTITY_INSERT', 'IDENTITYCOL', 'IF', 'IN', "
                                   + "'INDEX', 'INNER', 'INSERT', 'INTERSECT', "
                                   + "'INTO', 'IS', 'JOIN', 'KEY', 'KILL', 'LEFT', "
                                   + "'LIKE', 'LINENO', 'LOAD', 'NATIONAL', "
                                   + "'NOCHECK', 'NONCLUSTERED', 'NOT', 'NULL', "
                                   + "'NULLIF', 'OF', 'OFF', 'OFFSETS', 'ON', 'OPEN', "
                                   + "'OPENDATASOURCE', 'OPENQUERY', 'OPENROWSET', "
                                   + "'OPENXML', 'OPTION', 'OR', 'ORDER', 'OUTER', "
                                   + "'OVER', 'PERCENT', 'PLAN', 'PRECISION', "
                                   + "'PRIMARY', 'PRINT', 'PROC', 'PROCEDURE', "
                                   + "'PUBLIC', 'RAISERROR', 'READ', 'READTEXT', "
                                   + "'RECONFIGURE', 'REFERENCES', 'REPLICATION', "
                                   + "'RESTORE', 'RESTRICT', 'RETURN', 'REVOKE', "
                                   + "'RIGHT', 'ROLLBACK', 'ROWCOUNT', 'ROWGUIDCOL', "
                                   + "'RULE', 'SAVE', 'SCHEMA', 'SELECT', "
                                   + "'SESSION_USER', 'SET', 'SETUSER', 'SHUTDOWN', "
                                   + "'SOME', 'STATISTICS', 'SYSTEM_USER', 'TABLE', "
                                   + "'TEXTSIZE', 'THEN', 'TO', 'TOP', 'TRANSACTION', "
                                   + "'TRIGGER', 'TRUNCATE', 'TSEQUAL', 'UNION', "
                                   + "'UNIQUE', 'UPDATE', 'UPDATETEXT', 'USE', "
                                   + "'USER', 'VALUES', 'VARYING', 'VIEW', 'WAITFOR', "
                                   + "'WHEN', 'WHERE', 'WHILE', 'WITH', 'WRITETEXT')"; 
    PreparedStatement ps         = null;
    ResultSet rs                       = null;
    
    // work on a copy so the caller's list is left untouched
    propertyNames = (propertyNames == null) ? new ArrayList<String>() : new ArrayList<String>(propertyNames);
    try {
         ps = conn.prepareStatement(szQuery);
      
         if (elementMapping != null && !elementMapping.isEmpty())
         {
            // Mapping keys are added, not their mapped values, so it is the default names such as
            // VID that get checked.
            propertyNames.addAll(elementMapping.keySet());
          }
 
         for(String key : propertyNames)
         {
              // The national-character form is set on every pass, so each name is compared as
              // NCHAR text.
              ps.clearParameters();
              ((OraclePreparedStatement)ps).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
              ps.setString(1, key.toUpperCase());
              try {
                   rs = ps.executeQuery();
                   if (rs.next())  
                      sb.append(key).append(",");
              } catch (Exception e) {
              }
              finally {
                 OracleElementIteratorImpl.quietlyCloseResultSet(rs);
              }
          }
       } catch(java.sql.SQLException e) {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
         } finally {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
         }
  return sb.toString();
 }
  
  /**
   * Maps a property type to the SQL column type used when creating two-tables graph tables. LONG
   * and DOUBLE both become number, and BOOLEAN becomes varchar(1) to hold the Y or N that
   * setArgumentForStmt writes. Any other type, null included, throws OraclePropertyGraphException.
   */
  private static String getPropertyTypeAsSQLType(PropertyType type) {
    if (PropertyType.STRING.equals(type))
    {
      return "nvarchar2(15000)"; 
    }
    else if (PropertyType.INTEGER.equals(type))
    {
      return "integer";
    }
    else if (PropertyType.LONG.equals(type))
    {
      return "number";
    }
    else if (PropertyType.FLOAT.equals(type))
    {
      return "float";    
    }
     else if (PropertyType.DOUBLE.equals(type))
     {
       return "number";
     }
     else if (PropertyType.TIMESTAMP.equals(type))
     {
       return "timestamp";
     }
      else if (PropertyType.TIMESTAMP_WITH_TIMEZONE.equals(type))
      {
        return "timestamp with time zone";
      }
      else if (PropertyType.BOOLEAN.equals(type))
      {
        return "varchar(1)";
      } else {
                throw new OraclePropertyGraphException("Storing properties of type " + type + " in a database table not supported");
       }
          
  }

  /**
   * INTEGER and STRING IDs map to the matching property types. Every other value, null included,
   * maps to LONG, which is why a null ID type throughout this class means long IDs.
   */
  public static PropertyType idTypeAsPropertyType(IdType type) {
    if (IdType.INTEGER.equals(type))
      return PropertyType.INTEGER;

    if (IdType.STRING.equals(type))
      return PropertyType.STRING;

    return PropertyType.LONG;
  }
  
  /**
   * Casts an ID to the Java class expected for the declared type and returns it unchanged; nothing
   * is converted. A mismatch, such as type LONG with an Integer ID, throws ClassCastException,
   * which the loaders catch and wrap. A null value passes through any listed type and is later
   * bound as SQL NULL, while an unlisted type throws OraclePropertyGraphException.
   */
  private static Object getValueBasedOnPropertyType(PropertyType type, Object value) {
    if (PropertyType.STRING.equals(type))
    {
      return (String)value; 
    }
    else if (PropertyType.INTEGER.equals(type))
    {
      return (Integer)value;
    }
    else if (PropertyType.LONG.equals(type))
    {
      return (Long)value;
    }
    else if (PropertyType.FLOAT.equals(type))
    {
      return (Float)value;    
    }
    else if (PropertyType.DOUBLE.equals(type))
    {
      return (Double)value;
    }
    else if (PropertyType.TIMESTAMP.equals(type))
    {
      return (Timestamp)value;
    }
    else if (PropertyType.TIMESTAMP_WITH_TIMEZONE.equals(type))
    {
      return (TIMESTAMPTZ)value;
    }
    else if (PropertyType.BOOLEAN.equals(type))
    {
      return (Boolean)value;
    } else {
                throw new OraclePropertyGraphException("Storing properties of type " + type + " in a database table not supported");
    }
  }
  
  /**
   * Binds one value at position idx according to its runtime class: null through setString, String
   * as national character data, numbers with their matching setters, Boolean as Y or N, and date
   * and time values as below. The java.util.Date test excludes Timestamp because Timestamp is a
   * subclass of Date; without that check a Timestamp would go through setDate. Any other class
   * throws OraclePropertyGraphException naming the class, which stops the loader.
   */
  private static void setArgumentForStmt(OraclePreparedStatement stmt, int idx, Object val) throws SQLException 
  {    
     if(val == null) {
       // A null binds as SQL NULL through setString, whatever the column's type.
       stmt.setString(idx, (String)null);
       return;
     }
     if ( val instanceof String ) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_STRING");
      stmt.setString(idx, (String)val);
      // FORM_NCHAR is set on this position so the string binds as national character data,
      // matching the nvarchar2 columns created for STRING properties.
      stmt.setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
    } else if ( val instanceof Float) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_FLOAT");
      stmt.setFloat(idx, ((Float)val).floatValue());
    } else if ( val instanceof Integer) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_INTEGER");
      stmt.setInt(idx, ((Integer)val).intValue());
    } else if ( val instanceof Double) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_DOUBLE");
       stmt.setDouble(idx, ((Double)val).doubleValue());
    } else if ( val instanceof Long) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_LONG");
       stmt.setLong(idx, ((Long)val).longValue());
    } else if( val instanceof Boolean ) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_BOOL");
      // Y or N matches the varchar(1) column chosen for BOOLEAN and the Y/N rule the flat-file
      // validator applies.
      stmt.setString(idx, ((Boolean)val).booleanValue() ? "Y" : "N");
    } else if( val instanceof java.util.Date && !(val instanceof java.sql.Timestamp) ) {   
       ms_log.debug("setArgumentForStmt: TYPE_DT_DATE");
       java.sql.Date sDate = new java.sql.Date(((java.util.Date)val).getTime());
       stmt.setDate(idx, sDate);
    } else if ( val instanceof java.sql.Timestamp) {    
       ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
       // Timestamp, LocalDateTime and OffsetDateTime go through setObject and the driver's own
       // type mapping.
       stmt.setObject(idx, (java.sql.Timestamp)val);
    } else if ( val instanceof java.time.LocalDateTime) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
       stmt.setObject(idx, (java.time.LocalDateTime)val);
    } else if ( val instanceof java.time.OffsetDateTime) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
       stmt.setObject(idx, (java.time.OffsetDateTime)val);
    } else if ( val instanceof java.sql.Timestamp) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
       stmt.setTimestamp(idx, (java.sql.Timestamp)val);
    } else if ( val instanceof oracle.sql.TIMESTAMPTZ) {
       ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMPTZ");
       // The TIMESTAMPTZ is turned into a plain Timestamp, using the statement's connection,
       // before it is bound.
       stmt.setTimestamp(idx, ((oracle.sql.TIMESTAMPTZ) val).timestampValue(stmt.getConnection()));
      } else
      {
          throw new OraclePropertyGraphException("setArgumentForStmt:   unsupported type. " + val.getClass().getName());
      }
  }
 
  /**
   * Runnable that drains one vertex iterator into one prepared insert: the ID first, then one bind
   * per property key in the set's iteration order, which matches the column order the writer
   * built. Rows are added to a batch that is sent every m_iBatchSize rows and once more at the
   * end. Any exception is logged and rethrown unchecked so that the thread's uncaught-exception
   * handler records it. The statement belongs to the writer, which closes it.
   */
  protected static class TwoTablesVertexLoader implements Runnable {
        static SimpleLog ms_log = SimpleLog.getLog(TwoTablesVertexLoader.class);

        private Iterator<OracleVertexBase> m_iterator = null;
        private Set<String> m_propertyKeys = null;
        private int m_indexThread;
	private OraclePreparedStatement m_stmt = null;
	/**
	 * Replaced by the constructor. The batch size must be positive, since zero makes the modulo in
	 * run throw ArithmeticException.
	 */
	private int m_iBatchSize = 1000;
        /**
         * Never null after construction, because the constructor turns a null type into LONG.
         */
        private PropertyType m_vertexIDType = null;
	
	
	@Override
		public void run() {
			
			// With a batch size of 1000 and 2500 vertices, batches go out after rows 1000 and
			// 2000, and the final call sends the remaining 500.
			int lCount = 0;
			try {										
				while (m_iterator.hasNext()) 
				{
                                   OracleVertexBase v = m_iterator.next();
                                   int idx = 1;
                                   Object vid = getValueBasedOnPropertyType( m_vertexIDType, v.id());
                                   setArgumentForStmt(m_stmt, idx++, vid);
                                   for (String key:  m_propertyKeys) {
				      // A missing property binds as SQL NULL, so every row fills every property
				      // column.
				      Object val = v.property(key).orElse(null);
                                      setArgumentForStmt(m_stmt, idx++, val);
				   }
			           m_stmt.addBatch();
			           ++lCount;
			           if( (lCount % m_iBatchSize)==0)
                                   {
                                           m_stmt.executeBatch();
                                   }
			       }
			       if( lCount > 0 )
                               {
                                       m_stmt.executeBatch();
                               }
			     } catch (Exception e) 
			     {
                                 // The exception leaves run, so a failed loader skips the progress
                                 // log below.
                                 ms_log.error("run: Exception found. Exception is " + e);
                                 throw new OraclePropertyGraphException(e);
			     }
		
                      if( ms_bShowProgress ) {
		            ms_log.info("run [" + m_indexThread + "] : total number of elements processed " + lCount);
                      }
		
	}
 
           /**
            * idx is the thread slot, which is also the index of the connection whose statement is
            * passed in; it shows up in the thread name and the progress log.
            */
           public TwoTablesVertexLoader(Iterator<OracleVertexBase> it, int idx, OraclePreparedStatement stmt, int batchSize, Set<String> propertyKeys, PropertyType vertexIDType) {		
		    this.m_iterator = it;
		    this.m_indexThread = idx;
		    this.m_stmt = stmt;
                    this.m_vertexIDType = (vertexIDType !=  null) ? vertexIDType : PropertyType.LONG;;
		    this.m_iBatchSize = batchSize;
                    this.m_propertyKeys = propertyKeys;
		}
	
	/**
	 * Used by the writer as the thread name, for example TwoTablesVertexLoader[2].
	 */
	public String getName() {
		return "TwoTablesVertexLoader[" + m_indexThread + "]";
	}
	
    } 
  
  
  
  /**
   * Edge counterpart of TwoTablesVertexLoader. For each edge it binds its ID if m_bHasEdgeId, its
   * label if m_bHasEdgeLabel, the source and destination vertex IDs, and then each property key's
   * value, matching the column order from getEdgeMappingColumnNames. Batching, error handling and
   * statement ownership are the same as for vertices.
   */
  protected static class TwoTablesEdgeLoader implements Runnable {
        static SimpleLog ms_log = SimpleLog.getLog(TwoTablesEdgeLoader.class);
        private Iterator<OracleEdgeBase> m_iterator = null;
        private Set<String> m_propertyKeys = null;
        private int m_indexThread;
        private OraclePreparedStatement m_stmt = null;
        private PropertyType m_edgeIDType = null;
        private PropertyType m_vertexIDType = null;
        /**
         * These true defaults are always replaced by the constructor arguments.
         */
        private boolean m_bHasEdgeLabel = true;
        private boolean m_bHasEdgeId = true;
        private int m_iBatchSize = 1000;
	
	@Override
		public void run() {
		
			int lCount = 0;
			try {										
				while (m_iterator.hasNext()) 
				{
                                   OracleEdgeBase e = m_iterator.next();
                                   int idx = 1;
                                   // The bind index moves on only for columns that are present, so
                                   // with no edge ID the label takes position 1, or SVID does when
                                   // there is no label either.
                                   if(m_bHasEdgeId) {
                                      Object eid = getValueBasedOnPropertyType(m_edgeIDType, e.id());
                                      setArgumentForStmt(m_stmt, idx++, eid);
                                   }
                                   if(m_bHasEdgeLabel) {
                                       // The label binds as a plain string, without the
                                       // national-character form that String properties get.
                                       m_stmt.setString(idx++, e.label());
                                   }
                                   // outVertex supplies the source ID and inVertex the destination
                                   // ID, in the SVID, DVID column order.
                                   Object svid = getValueBasedOnPropertyType(m_vertexIDType, e.outVertex().id());
                                   setArgumentForStmt(m_stmt, idx++, svid);
                                   Object dvid = getValueBasedOnPropertyType(m_vertexIDType, e.inVertex().id());
                                   setArgumentForStmt(m_stmt, idx++, dvid);
                                   for (String key:  m_propertyKeys) {
				       Object val = e.property(key).orElse(null);
                                       setArgumentForStmt(m_stmt, idx++, val);
                                   }
			           m_stmt.addBatch();
			           lCount++;
			           if( (lCount % m_iBatchSize)==0)
                                   {
					       m_stmt.executeBatch();
				   }
			       }
			       if( lCount > 0 )
                               {
                                       m_stmt.executeBatch();
                               }
			     } catch (Exception ex) 
			     {
                                 ms_log.error("run: Exception found. Exception is" + ex);
                                 throw new OraclePropertyGraphException(ex);
			     }
			
                      if( ms_bShowProgress ) {
			ms_log.info("run [" + m_indexThread + "] : total number of elements processed " + lCount);
                      }
		
	}
 
             /**
              * Arguments come in the order edge ID type, vertex ID type, hasEdgeId, hasEdgeLabel;
              * a null ID type becomes LONG.
              */
             public TwoTablesEdgeLoader(Iterator<OracleEdgeBase> it, int idx, OraclePreparedStatement stmt, int batchSize, Set<String> propertyKeys, PropertyType edgeIDType, PropertyType vertexIDType, boolean hasEdgeId, boolean hasEdgeLabel) {		
		    this.m_iterator = it;
		    this.m_indexThread = idx;
		    this.m_stmt = stmt;
		    this.m_iBatchSize = batchSize;
                    this.m_edgeIDType = (edgeIDType !=  null) ? edgeIDType : PropertyType.LONG;
                    this.m_vertexIDType = (vertexIDType !=  null) ? vertexIDType : PropertyType.LONG;
                    this.m_bHasEdgeLabel = hasEdgeLabel;
                    this.m_bHasEdgeId = hasEdgeId;
                    this.m_propertyKeys = propertyKeys;
	     }
	
	
	public String getName() {
		return "TwoTablesEdgeLoader[" + m_indexThread + "]";
	 }  
   }
  
  /**
   * Looks up a DataSource by JNDI name, using OraclePgDS when the name is null or blank. The
   * prefix depends on which configured detection class loads: java:jboss/datasources/ for
   * getJBossEnvDetectionClassName, java:comp/env/ for getTomcatEnvDetectionClassName, none
   * otherwise, with the first one tested first. If that lookup finds nothing, the name is tried
   * again under java:jboss/datasources/ and the result is wrapped by InternalDS.getInstance; a
   * second NameNotFoundException propagates. For name X with only the second class present, the
   * first lookup is java:comp/env/X.
   */
  public static DataSource getDataSource(String dsName) throws SQLException, NamingException 
  {
    ms_log.debug("getDataSource: starts");
    if (dsName == null || dsName.trim().length() == 0) {
       dsName = "OraclePgDS";
    }
    ms_log.debug("getDataSource: dsName: ", dsName);
   
    String szDsPrefix = "";
    if ( isServerProviderAvailable("jboss", Parameters.getInstance().getJBossEnvDetectionClassName()) ) {
       szDsPrefix = "java:jboss/datasources/";
    } else if ( isServerProviderAvailable("tomcat", Parameters.getInstance().getTomcatEnvDetectionClassName()) ) {
       szDsPrefix = "java:comp/env/";
    }
       
    InitialContext ic = new InitialContext();
       
    DataSource dsOracle = null;
    try {
     // The lookup result is cast to DataSource, so an object of another type bound under that name
     // raises ClassCastException.
     dsOracle = (DataSource) ic.lookup(szDsPrefix + dsName);
    } catch (NameNotFoundException nnfe) {
      ms_log.debug("getDataSource: first attempt failed ");
      // The fallback always uses the java:jboss/datasources/ prefix, whichever prefix the first
      // attempt used.
      dsOracle = (DataSource) ic.lookup("java:jboss/datasources/" + dsName);     
      dsOracle = InternalDS.getInstance(dsOracle); 
      ms_log.debug("getDataSource: use InternalDS");
    }
    
    ms_log.debug("getDataSource: type of datasource: ", dsOracle.getClass().getName());
    // Caching and connection properties are logged only for an OracleDataSource; the DataSource is
    // returned either way.
    if ( dsOracle instanceof OracleDataSource ) {
       OracleDataSource ods = (OracleDataSource)dsOracle;
       ms_log.debug("getDataSource: implicit cache enabled: ", ods.getImplicitCachingEnabled());
       ms_log.debug("getDataSource: connection properties: ", ods.getConnectionProperties());
       
    }
    return dsOracle;
  }  
 
  /**
   * Returns true when className can be loaded, and Class.forName also initializes that class;
   * serverProvider only labels the log messages. A null className makes Class.forName throw
   * NullPointerException rather than return false.
   */
  private static boolean isServerProviderAvailable(String serverProvider, String className) {
    ms_log.debug("getDataSource: detect " + serverProvider +" by class ",className);
    try {
    	Class.forName(className);
        ms_log.debug("getDataSource: in ",serverProvider);
        return true;
    } catch( ClassNotFoundException cnfe) {
      ms_log.debug("getDataSource: not in ",serverProvider);
      return false;
    }
  }
}
