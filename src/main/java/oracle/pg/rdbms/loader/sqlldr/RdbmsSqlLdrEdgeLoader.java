/*
 * Loads an edge data file into a work table by running SQL*Loader as a child process instead of
 * inserting rows over JDBC. call() writes a control file naming the work table and columns, then
 * starts sqlldr for a direct, parallel load with the password passed on standard input. It reads
 * the error output and turns exit codes 1 to 3 into exceptions. The control, log, bad and discard
 * file names are derived once and cached, so closeGraphResources deletes the same files the run
 * used. The per-row loading, commit and rollback hooks only log.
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
import oracle.pg.common.loader.EdgeLoader;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsGraphLoader;

import org.apache.commons.io.FilenameUtils;

/**
 *  Class that does the edge file loading through SqlLoader
 */
public class RdbmsSqlLdrEdgeLoader extends EdgeLoader
{
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsSqlLdrEdgeLoader.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  private String workTabName;
  private String ctrlFileName;
  private String sqlLdrPath;
  private String user;
  private String szPassword;
  private String dbId;
  private String badFileName;
  private String logFileName;
  private String discardFileName;
  private String inFileName;
  
  /**
   * The data file is expected in the temporary work directory. The credentials and the sqlldr path
   * are copied from the config for the command line.
   */
  public RdbmsSqlLdrEdgeLoader(int taskId, SqlLoaderDataLoaderConfig config, String workTabName, String fileName)
  {
    super(taskId);
    this.workTabName = workTabName;
    
    String workDir = Parameters.getInstance().getTmpWorkDir();
    inFileName = workDir + "/" + fileName;
    
    user = config.getUser();
    szPassword = config.getPassword();
    dbId = config.getDbId();
    sqlLdrPath = config.getSqlldrPath();
  }
  
  /**
   * Keeps everything before the last '.', so /tmp/w/edges.dat becomes /tmp/w/edges. The name must
   * contain a '.', because lastIndexOf returns -1 otherwise and substring then throws.
   */
  String getFileNameWithoutExtension()
  {
    if (inFileName == null)
      return null;
    
    int idx = inFileName.lastIndexOf(".");
    return inFileName.substring(0, idx);
  }
  
  /**
   * The name is cached on first call, so sqlldr and the later cleanup use one name. The discard
   * and log getters below work the same way.
   */
  String getBadFileName()
  {
    if (badFileName==null)
    {
      badFileName = RdbmsGraphLoader.getOSFriendlyName(getFileNameWithoutExtension() + ".bad");
    }
    
    return badFileName;
  }
  
  String getDiscardFileName()
  {
    if (discardFileName==null)
    {
      discardFileName = RdbmsGraphLoader.getOSFriendlyName(getFileNameWithoutExtension() + ".dis");
    }
    
    return discardFileName;
  }
  
  String getLogFileName()
  {
    if (logFileName==null)
    {
      logFileName = RdbmsGraphLoader.getOSFriendlyName(getFileNameWithoutExtension() + ".log");
    }
    
    return logFileName;
  }
  
  /**
   * Run the edge loader task
   */
  @Override
  public Long call() throws Exception
  {
    Long returnValue;
    // The control file has to exist before sqlldr starts.
    generateCtlFile();
    try {
      String[] szCmd;
      Process proc;
      
      // Direct-path parallel load of the data file into the work table. The arguments go to the
      // process as a list. The password is no argument, which other local users could read in the
      // process list: sqlldr prompts for it on standard input.
      szCmd = new String[] { sqlLdrPath,
                             "userid=" + user + "@" + dbId,
                             "control=" + FilenameUtils.normalize(getControlFileName()),
                             "data=" + inFileName,
                             "log=" + getLogFileName(),
                             "bad=" + getBadFileName(),
                             "discard=" + getDiscardFileName(),
                             "parallel=true", "direct=true" };

      // This is the same command for the debug log, without the userid argument.
      String szLogCmd = sqlLdrPath + " control=" + FilenameUtils.normalize(getControlFileName())
                                   + " data=" + inFileName
                                   + " log=" + getLogFileName()
                                   + " bad=" + getBadFileName()
                                   + " discard=" + getDiscardFileName()
                                   + " parallel=true direct=true";
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("run: command = ", szLogCmd);
      }
      // Standard output is discarded and stderr is read to its end before the wait, so the process
      // never blocks on a full pipe.
      proc = new ProcessBuilder(szCmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Closing standard input after the password line ends what sqlldr can read from it.
      try (OutputStream os = proc.getOutputStream())
      {
        os.write((szPassword + "\n").getBytes());
      }
      // The collected text is appended to the exception messages below.
      String error = getErrorTraceFromProcess(proc);
      proc.waitFor();
      
      int iExitValue = proc.exitValue();
      // Exit codes 1, 2 (rows rejected or discarded) and 3 fail the task. Unknown codes are only
      // logged, and the task still returns 1.
      if (iExitValue == 0)
      {
        ms_log.debug("run: sql loader loading: exit value = 0, all rows loaded successfully");
      }
      else if (iExitValue == 1)
      {
        throw new OraclePropertyGraphException("run: sql loader loading: exit value = 1, command line/syntax errors, or Oracle errors. Error is " + error);
      }
      else if (iExitValue == 2)
      {
        throw new OraclePropertyGraphException("run: sql loader loading: exit value = 2, all/some rows rejected/discarded, or discontinued load. Error is " + error);
      }
      else if (iExitValue == 3)
      {
        throw new OraclePropertyGraphException("run: sql loader loading: exit value = 3, OS related errors(file open/close, environment variables, etc. ). Error is " + error);
      }
      else
      {
        ms_log.debug("run: sql loader loading: exit value = " + iExitValue);
      }
      ms_log.debug("run: sql loader done");
      
      returnValue = 1L;
    }
    catch (Exception ex)
    {
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("SQLLoader run: hit exception. Exception is " + ex.getMessage());
      }
      throw ex;
    }
    finally
    {
      // Runs on success and failure alike, after the exit code has been checked.
      closeResources();
    }

    return returnValue;
  }

  /**
   * Collects the child's standard error line by line, each followed by the platform line
   * separator. If reading fails, the text read so far is returned, possibly empty, and the reader
   * is closed either way.
   */
  public String getErrorTraceFromProcess(Process proc)
  {
    final StringBuilder sb = new StringBuilder();
    BufferedReader errorReader = null;
    try
    {
      final InputStream errorStream = proc.getErrorStream();
      errorReader = new BufferedReader(new InputStreamReader(errorStream));
      String line;
      while ((line = errorReader.readLine()) != null)
      {
        sb.append(line).append(System.getProperty("line.separator"));
      }
    }
    catch (final IOException ioe)
    {
      ms_log.debug("getErrorTraceFromProcess: cannot read error stream");
    } 
    finally
    {
      OraclePropertyGraphUtils.quietlyClose(errorReader);
    }

    return sb.toString();
  }
  
  /**
   * Generate the control file
   * 
   * @throws FileNotFoundException
   * @throws IOException
   * @throws SQLException
   */
  protected void generateCtlFile() throws FileNotFoundException, IOException, SQLException
  {
    // In this SQL*Loader control script, UNRECOVERABLE skips redo logging for the direct load and
    // APPEND keeps rows already in the table. TRAILING NULLCOLS loads missing trailing fields as
    // null, and the char lengths raise the 255-byte default for the text columns. Field order in
    // the data file must match EID, SVID, DVID, EL, K, T, V, VN, VT.
    StringBuilder sbCtl = new StringBuilder();
    
    sbCtl.append("UNRECOVERABLE")
         .append("\nLOAD DATA")
         .append("\nCHARACTERSET AL32UTF8")
         .append("\nAPPEND")
         .append("\nINTO TABLE ").append(Util.myCheckName(workTabName))
         .append("\nFIELDS TERMINATED BY ','")
         .append("\nTRAILING NULLCOLS")
         .append("\n(EID, SVID, DVID, EL char(4000), K char(3100), T, V char(15000), VN, VT)");
    
    FileOutputStream fos = null;
    try {
      // The SQLException caught below can only come from getControlFileName.
      fos = new FileOutputStream(FilenameUtils.normalize(getControlFileName()));
      fos.write(sbCtl.toString().getBytes());
      fos.flush();
    }
    catch (FileNotFoundException ex)
    {
      ms_log.error("generateCtlFile: hit FileNotFoundException", ex);
      throw ex;
    }
    catch (IOException ex)
    {
      ms_log.error("generateCtlFile: hit IOException", ex);
      throw ex;
    }
    catch (SQLException ex)
    {
      ms_log.error("generateCtlFile: hit SQLException", ex);
      throw ex;
    }
    finally
    {
      if (fos!=null)
      {
        fos.close();
      }
    }
  }
  
  /**
   * The name is derived from the work table and the task: each task deletes its own control file
   * when done, while the other tasks of the table may still run.
   */
  public String getControlFileName() throws SQLException
  {
    if (ctrlFileName == null)
    {
      String workDir = Parameters.getInstance().getTmpWorkDir();
      // For table EDGE_WT and task 2 the base name is EDGE_WT_2.ctl, before getOSFriendlyName
      // adjusts it.
      ctrlFileName = workDir + "/" + RdbmsGraphLoader.getOSFriendlyName(workTabName + "_" + m_iTaskId + ".ctl");
    }
    
    return ctrlFileName;
  }

  // SqlLoader doesn't use this method
  @Override
  protected OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase opg) throws Exception
  {
    // The graph is passed through unchanged, and no connection is needed because sqlldr opens its
    // own.
    return opg;
  }

  @Override
  protected void closeGraphResources() throws Exception
  {
    // Removes the files sqlldr produced along with the control file. The input data file at
    // inFileName is left in place.
    RdbmsGraphLoader.deleteFile(getControlFileName());
    RdbmsGraphLoader.deleteFile(getLogFileName());
    RdbmsGraphLoader.deleteFile(getBadFileName());
    RdbmsGraphLoader.deleteFile(getDiscardFileName());
    
    ms_log.debug("closeGraphResources: done");
  }

  @Override
  protected void commit() throws SQLException
  {
    // sqlldr loads and commits in its own session, so nothing is pending on this side.
    ms_log.debug("No commit required here, do nothing");
  }

  @Override
  // SqlLoader doesn't use this method
  protected void loadDataIntoDb(Long eid, Long svid, Long dvid, String label, String propertyKey, Object propertyValue,
                                long currentLineNumber, String line, SimpleDateFormat sdf)
      throws Exception
  {
    // Rows reach the table only through the data file that sqlldr reads in call().
    ms_log.debug("Operation is not used for SQLLoader, do nothing");
  }

  @Override
  protected void rollback() throws Exception
  {
    // Rows loaded by sqlldr belong to no transaction of this process, so there is nothing to undo
    // here.
    ms_log.debug("No rollback required here, do nothing");
  }

}
