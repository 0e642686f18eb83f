/*
 * Runs one SQL*Loader process that appends the rows of one vertex flat file into the shared
 * working table. call writes a control file, starts the tool with control, data, log, bad and
 * discard file names, feeds it the password, reads its error output and maps the exit code to
 * success or an exception. The log, bad and discard names derive from the input file, the control
 * name from the working table and task id; each is built lazily, cached, and deleted by
 * closeGraphResources. commit, rollback and loadDataIntoDb do nothing, since SQL*Loader writes the
 * rows itself.
 */
package oracle.pg.rdbms.loader.sqlldr;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.loader.VertexLoader;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsGraphLoader;

import org.apache.commons.io.FilenameUtils;

/**
 *  Vertex loader task that runs SQL*Loader on one vertex flat file
 *  to fill the working table.
 *
 */

public class RdbmsSqlLdrVertexLoader extends VertexLoader {
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsSqlLdrVertexLoader.class) ;
  static boolean ms_bDebug = ms_log.isDebugEnabled() ;
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress() ;
  private String workTabName ;
  private String ctrlFileName ;
  private String sqlLdrPath ;
  private String user ;
  private String szPassword ;
  private String dbId ;
  private String badFileName ;
  private String logFileName ;
  private String discardFileName ;
  private String inFileName ;

  public RdbmsSqlLdrVertexLoader(int taskId, SqlLoaderDataLoaderConfig config, String workTabName, String fileName) {
    super(taskId);
    
    this.workTabName = workTabName;
    String workDir = Parameters.getInstance().getTmpWorkDir(); 
    // The file name is resolved against the temporary work directory, e.g. directory /tmp and file
    // v0.dat give /tmp/v0.dat.
    inFileName = workDir + "/" + fileName ;
    user = config.getUser();
    szPassword = config.getPassword();
    dbId = config.getDbId();
    sqlLdrPath = config.getSqlldrPath();
  }

  /**
   * Cuts at the last dot: /tmp/v0.dat gives /tmp/v0, a name with no dot comes back unchanged, and
   * a null input gives null.
   */
  String getFileNameWithoutExtension() {
    if ( null == inFileName ) return null ;
    int      idx = inFileName.lastIndexOf( "." ) ;
    if ( idx < 0 ) return inFileName ;
    return inFileName.substring( 0,idx ) ;
  }
  String getBadFileName() {
    if ( null == badFileName ) {
      // Built on first use from the extension-less input name, e.g. /tmp/v0 becomes /tmp/v0.bad
      // before getOSFriendlyName, then cached for the later calls.
      badFileName = RdbmsGraphLoader.getOSFriendlyName((getFileNameWithoutExtension() + ".bad")) ;
    }
    return badFileName ;
  }
  
  String getDiscardFileName() {
    if ( null == discardFileName ) {
      discardFileName = RdbmsGraphLoader.getOSFriendlyName((getFileNameWithoutExtension() + ".dis")) ;
    }
    return discardFileName ;
  }
  String getLogFileName() {
    if ( null == logFileName ) {
      logFileName = RdbmsGraphLoader.getOSFriendlyName((getFileNameWithoutExtension() + ".log")) ;
    }
    return logFileName ;
  }
  

  /**
   * Run call for calling sql*loader
   * @see java.util.concurrent.Callable#call()
   */
  @Override
  public Long call() throws Exception {
    
    // The control file must exist before the process starts because the command names it; if
    // writing it fails, no process is started.
    generateCtlFile() ;

    try {
      // An argument array starts the process, so no shell splits or expands the values. The load
      // uses the direct path in parallel mode. The password is no argument, which other local
      // users could read in the process list: SQL*Loader prompts for it on standard input.
      String[]       szCmd = new String[] {
            sqlLdrPath,
            "userid=" + user + "@" + dbId,
            "control=" + FilenameUtils.normalize(getControlFileName()),
            "data=" + inFileName,
            "log=" + getLogFileName(),
            "bad=" + getBadFileName(),
            "discard=" + getDiscardFileName(),
            "parallel=true",
            "direct=true" } ;
      // same command without the credentials, for logging
      String szLogCmd = sqlLdrPath + " control=" + FilenameUtils.normalize(getControlFileName()) 
          + " data=" + inFileName
          + " log=" + getLogFileName() 
          + " bad=" + getBadFileName() + " discard=" + getDiscardFileName() + " parallel=true direct=true" ;

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("run: command = ", szLogCmd);
      }

      // Standard output is discarded and standard error is read to its end before the wait, so
      // the process never blocks on a full pipe.
      Process        proc = new ProcessBuilder(szCmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Closing the stream after the single password line gives the tool end of input once it has
      // read its prompt answer.
      try (OutputStream os = proc.getOutputStream()) {
        os.write((szPassword + "\n").getBytes());
      }
      // Blocks until the process closes standard error, so the whole error text is in hand before
      // the wait and the exit code are checked.
      String error = getErrorTraceFromProcess(proc);
      proc.waitFor();

      // Exit values above 3 are only logged at debug level, and the task still returns normally.
      int iExitValue = proc.exitValue();
      {
        // Exit codes 1, 2 (rows were rejected or discarded) and 3 fail the task.
        if (0 == iExitValue) {
          ms_log.debug("run: sql loader loading: exit value = 0, all rows loaded successfully");  
        } else if (1 ==  iExitValue) {
          throw new OraclePropertyGraphException("run: sql loader loading: exit value = 1, command line/syntax errors, or Oracle errors. " +
              "Error is " + error);   
        } else if (2 ==  iExitValue) {
          throw new OraclePropertyGraphException("run: sql loader loading: exit value = 2, all/some rows rejected/discarded, or discontinued load. " +
              "Error is " + error);   
        } else if (3 ==  iExitValue) {
          throw new OraclePropertyGraphException("run: sql loader loading: exit value = 3, OS related errors(file open/close, environment variables, etc. ). " +
              "Error is " + error);
        } else {
          ms_log.debug("run: sql loader loading: exit value = " + iExitValue); 
        }
      }

      // One is returned per finished file, whatever the number of rows loaded.
      return 1L ;
    } catch (Exception ex) {
      if (ms_log.isDebugEnabled()) { 
        ms_log.debug("SQLLoader run: hit exception. " + "Exception is " + ex.getMessage());
      }
      // Rethrown unchanged after the debug log; the finally block releases resources on both
      // paths.
      throw ex;
    } finally {
      closeResources() ;
    }
  }
  
  /**
   * Collects every line of the process's standard error, each ended with the platform line
   * separator; a read failure is only logged, and the text read so far is returned.
   */
  public String getErrorTraceFromProcess(Process proc) {

    StringBuilder sb = new StringBuilder();
  
    BufferedReader errorReader = null;
    try {

      InputStream errorStream = proc.getErrorStream();
      errorReader = new BufferedReader(new InputStreamReader(errorStream));
      String line; 
      while ((line = errorReader.readLine()) != null) {
        sb.append(line).append(System.getProperty("line.separator"));
      }
  
    } catch (IOException ioe) {
        ms_log.debug("getErrorTraceFromProcess: cannot read error stream");
    } finally {
      OraclePropertyGraphUtils.quietlyClose (errorReader);
    }

    return sb.toString();
  }
  

  /**
   * Writes the SQL*Loader control file for the working table.
   */
  protected void generateCtlFile() throws FileNotFoundException, IOException, SQLException 
  {
    // APPEND adds rows to the working table without clearing it, so several tasks can fill the
    // same table; TRAILING NULLCOLS loads missing trailing fields as nulls, and the char lengths
    // set the widest value accepted for those columns.
    StringBuilder sbCtl = new StringBuilder( "UNRECOVERABLE")
                   .append( "\nLOAD DATA" )
                   .append( "\nCHARACTERSET AL32UTF8" )
                   .append( "\nAPPEND" )
                   .append( "\nINTO TABLE " ).append( Util.myCheckName(workTabName) )
                   .append( "\nFIELDS TERMINATED BY ','" )
                   .append( "\nTRAILING NULLCOLS" )
                   .append( "\n(VID, K char(3100), T, V char(15000), VN, VT, VL char(4000))" )
                   ;
    
    FileOutputStream fos = null;

    try {
      // The same normalized path is used in the command line, so the tool reads the file written
      // here.
      fos = new FileOutputStream(FilenameUtils.normalize(getControlFileName()));
      fos.write(sbCtl.toString().getBytes());
      fos.flush();
    } catch (FileNotFoundException ex) {
      ms_log.error("generateCtlFile: hit FileNotFoundException", ex) ;
      throw ex ;
    } catch (IOException ex) {
      ms_log.error("generateCtlFile: hit IOException", ex) ;
      throw ex ;
    } catch (SQLException ex) {
      ms_log.error("generateCtlFile: hit SQLException", ex) ;
      throw ex ; 
   } finally {
      if ( null != fos ) {
        fos.close() ;
      }
    }  
      
  }

  /**
   * Named after the working table and the task, not the input file: each task deletes its own
   * control file when done, while the other tasks of the table may still run. Computed once and cached.
   */
  public String getControlFileName() throws SQLException {
    if (ctrlFileName == null) {
      String workDir = Parameters.getInstance().getTmpWorkDir();
      // E.g. working table W and task 2 give W_2.ctl under the work directory, passed through
      // getOSFriendlyName.
      ctrlFileName = workDir + "/" + RdbmsGraphLoader.getOSFriendlyName(workTabName + "_" + m_iTaskId + ".ctl") ;
    }
    return ctrlFileName ;
  }
  
  protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase opg) throws Exception {
    // The connection object is cloned and a graph instance of the same name is built on it, so the
    // task does not share the caller's instance.
    Oracle                       oracle = ((OraclePropertyGraph)opg).getOracle().clone() ;
    OraclePropertyGraph          graph = OraclePropertyGraph.getInstance(oracle, opg.getGraphName()) ;
    return graph ;
  }

  protected void closeGraphResources() throws Exception {

    // The graph is closed first; the getters then recompute any file name not yet built, so all
    // four deletes get a path.
    if ( null != opg ) {
      opg.close() ;
    } 

    RdbmsGraphLoader.deleteFile(getControlFileName()) ;  
    RdbmsGraphLoader.deleteFile(getLogFileName()) ;  
    RdbmsGraphLoader.deleteFile(getBadFileName()) ;  
    RdbmsGraphLoader.deleteFile(getDiscardFileName()) ;
  }

  @Override
  protected void commit() throws SQLException {
    if (ms_log.isDebugEnabled()) { 
      ms_log.debug("No commit required here, do nothing");
    } 
  }
  
  @Override
  protected void loadDataIntoDb(Long vid, String label, String propertyKey,
      Object propertyValue, SimpleDateFormat sdf) throws Exception {
    if (ms_log.isDebugEnabled()) { 
      ms_log.debug("Operation is not used for SQLLoader, do nothing");
    }
  }

  @Override
  protected void rollback() throws Exception {
    if (ms_log.isDebugEnabled()) { 
      ms_log.debug("No rollback required here, do nothing");
    } 
  }

}
