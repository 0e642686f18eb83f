/*
 * Prepares the per-thread streams that a parallel graph loader consumes, and picks the loader
 * implementation. prepareStreams sizes its arrays by the degree of parallelism. It then creates
 * either in-memory pipe pairs, or one file or named pipe per slot in the work directory. The files
 * are named from a prefix that includes the database session id. getDataLoader then passes the
 * file names and input streams to a JDBC, SQL*Loader or external table loader, chosen by the
 * configured loader type. prepareStreams must run before getDataLoader, because the loader
 * receives the fileNames and isa arrays that prepareStreams fills.
 */
package oracle.pg.rdbms.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.loader.DelayedFileOutputStream;
import oracle.pg.common.loader.OracleDataLoader;
import oracle.pg.common.loader.OracleFlatFileGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig.LoaderType;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig.SplitterType;
import oracle.pg.rdbms.loader.exttab.ExternalTableDataLoaderConfig;
import oracle.pg.rdbms.loader.exttab.RdbmsExternalTableGraphLoader;
import oracle.pg.rdbms.loader.jdbc.RdbmsJdbcGraphLoader;
import oracle.pg.rdbms.loader.sqlldr.RdbmsSqlLdrGraphLoader;
import oracle.pg.rdbms.loader.sqlldr.SqlLoaderDataLoaderConfig;

import org.apache.commons.io.FilenameUtils;

/**
 * A base class for a parallel flat file graph loader.
 * It splits input file(s) into files/named pipes according to the
 * degree of parallelism and wires the loader process to consume 
 * them in parallel to load
*/
public class RdbmsFlatFileGraphLoader<T extends OracleElementBase> extends OracleFlatFileGraphLoader<T> {
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsFlatFileGraphLoader.class);

  /**
   * Copied from the config at construction time. Later changes to the config do not affect this
   * loader.
   */
  private int dop;
  private SplitterType splitterType;
  
  private String[] filePathNames;
  protected String[] fileNames;
  
  public RdbmsFlatFileGraphLoader(Object[] sources, Class<T> elementType, OraclePropertyGraph opg, RdbmsDataLoaderConfig config)
    throws Exception {
    // Appends the session id to the configured prefix, so that loads running in different database
    // sessions produce different file names.
    super (sources, elementType, opg, config, config.getSplittedFilePrefix() + getSessionID(opg));
    this.dop = config.getDOP();
    this.splitterType = config.getSplitterType();
  }
  
  @Override
  public void prepareStreams(Object[] sources) throws IOException, SQLException {
    // All four arrays have one slot per degree of parallelism. They are allocated here so that the
    // private prepareStreams can fill them.
    osa = new OutputStream[dop];
    isa = new InputStream[dop];
    fileNames = new String[dop];
    filePathNames = new String[dop];
    
    prepareStreams();

    // In piped mode, each input stream is connected to the output stream with the same index. This
    // means slot i's loader reads exactly what is written to osa[i]. For the other splitter types,
    // isa is left as allocated here.
    if (SplitterType.PIPEDSTREAM.equals(splitterType)) {
      for (int i = 0; i < dop; i++) {
        isa[i] = new PipedInputStream((PipedOutputStream) osa[i], PIPE_SIZE);
      }
    }
  }
  
  @Override
  protected OracleDataLoader<T> getDataLoader() throws Exception {
	// The configured loader type selects the loader. The SQL*Loader and external table branches
	// cast the config to their own subclass, so the config must be of that subclass.
	LoaderType type = ((RdbmsDataLoaderConfig)config).getLoaderType();
	if(LoaderType.JDBC.equals(type))
	{
		dataloader = new RdbmsJdbcGraphLoader<T>(fileNames, isa,
          elementType, (OraclePropertyGraph) opg,
          (RdbmsDataLoaderConfig) config);
	}
	else if (LoaderType.SQLLOADER.equals(type))
	{
		dataloader = new RdbmsSqlLdrGraphLoader<T>(fileNames, isa,
		          elementType, (OraclePropertyGraph) opg,
		          (SqlLoaderDataLoaderConfig) config);
	  
	}
	else //type = EXTERNALTABLE || null
	{
		// This branch covers both EXTERNALTABLE and an unset (null) loader type.
		dataloader = new RdbmsExternalTableGraphLoader<T>(fileNames, isa,
			          elementType, (OraclePropertyGraph) opg,
			          (ExternalTableDataLoaderConfig) config);
	}
    return dataloader;
  }
  
  String getWorkDirectory() {
    // A null work directory falls back to /tmp. The fallback is logged only when debug logging is
    // on.
    String szWorkDir = Parameters.getInstance().getTmpWorkDir();
    
    if (szWorkDir == null) {
      if (ms_log.isDebugEnabled()) {
        ms_log.error("loadData: work directory can not be null; "
                + "set to default(/tmp)");
      }
      
      szWorkDir = "/tmp"; // set to a default.
    }

    return szWorkDir;
  }
  
  /**
   * Queries the current session's SID. It returns 0 when the query gives no row, and throws
   * NumberFormatException if the value is not an integer. The result set is always closed, but the
   * SQLException is rethrown.
   */
  static public int getSessionID(OraclePropertyGraph opg) throws SQLException {
    int iSessionID = 0;
    ResultSet rs = null;
    
    try {
      rs = opg.getOracle().executeQuery(
        "SELECT SYS_CONTEXT('userenv', 'sid') FROM dual");
    
      if (rs.next()) {
        iSessionID = Integer.parseInt(rs.getString(1).trim());
      }
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getSessionID: get session id : ", iSessionID);
      }
    } catch (SQLException ex) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getSessionID: hit SQLException.", ex);
      }
      throw ex;
    } finally {
      if (rs != null)
        rs.close();
    }
    
    return iSessionID;
  }

  private void prepareStreams() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("prepareStreams: start");
    }    

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("prepareStreams: splitter type = " + splitterType);
    }    
    
    // Piped mode needs no files. Each slot gets an unconnected PipedOutputStream, which the public
    // prepareStreams then pairs with an input stream.
    if (SplitterType.PIPEDSTREAM.equals(splitterType)) {
      for (int i = 0; i < dop; i++) {
        osa[i] = new PipedOutputStream();
      }

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("prepareStreams: end");
      }
      
      return;
    }

    // for named pipe or split file case
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("prepareStreams: file(s) will be split into " + dop + 
                   " files/named pipes in directory " + getWorkDirectory());
    }
  
    try {
      // Create the chunk files or named pipes
      for (int i = 0; i < dop; i++) {
    	  
        // Example: with filePrefix "p", a vertex element type and dop 2, the names are p_V0.dat
        // and p_V1.dat in the work directory. Edge loads use _E instead.
        String szFileName = filePrefix + getFileSuffix() + i + ".dat";     
        fileNames[i] = szFileName;
        filePathNames[i] = getWorkDirectory() + "/" + szFileName;
    
        if (SplitterType.NAMEDPIPE.equals(splitterType)) {
          // Creates the FIFO with mkfifo. ensureFileCanBeCreated first checks that a file can be
          // made at that path, and the path is sanitized and normalized before it is passed to the
          // command.
          Process proc = Runtime.getRuntime().exec( "mkfifo " + 
                                                    FilenameUtils.normalize(
                                                    Util.sanitizeSimpleFileName(
                                                      ensureFileCanBeCreated(filePathNames[i]))));              
          proc.waitFor();
              
          int iExitValue = proc.exitValue();

          if (iExitValue == 0) {
            if (ms_log.isDebugEnabled()) {
              ms_log.debug("prepareStreams: creating named pipe " + szFileName + ": successful");
            }

            // Runs only after mkfifo succeeds, and requires that the pipe now exists. A non-zero
            // chmod exit code is not treated as an error.
            Process procCP = Runtime.getRuntime().exec( "chmod 755 " + 
                                                      FilenameUtils.normalize(
                                                        Util.sanitizeSimpleFileName(
                                                          ensureFileExists(filePathNames[i]))));
                  
            procCP.waitFor();

            int iExitValueCP = procCP.exitValue();

            if (iExitValueCP == 0) {
              if (ms_log.isDebugEnabled()) {
                ms_log.debug("prepareStreams: change permission " + szFileName + ": successful");
              }                
            }
          } else {
            // If mkfifo failed but the path exists, it is reused as is. If it does not exist, the
            // failure is logged and an IOException is thrown.
            File fPipe = new File(FilenameUtils.normalize(filePathNames[i]));

            if (fPipe.exists()) {
              if (ms_log.isDebugEnabled()) {
                ms_log.debug("prepareStreams: creating named pipe " + szFileName + ": successful - reusing existing pipe");
              }
            } else {
              if (ms_log.isDebugEnabled()) {
                ms_log.debug("prepareStreams: creating named pipe " + szFileName + ": failed, exit value = " + iExitValue);
              }              
              throw new IOException("Creating named pipe " + szFileName + " failed, exit value = " + iExitValue);
            }
          }
        } else {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("prepareStreams: creating chunk file " + szFileName + ": successful");
          }
        }
            
        ((Object[]) osa)[i] = new DelayedFileOutputStream(filePathNames[i]);
      }  
    } catch (FileNotFoundException ex) {
      // Each checked failure is wrapped in an OraclePropertyGraphException with a message naming
      // its type. Any other exception is wrapped without a message.
      String msg = "prepareStreams: hit FileNotFoundException";
      throw new OraclePropertyGraphException(msg, ex);      
    } catch (IOException ex) {
      String msg = "prepareStreams: hit IOException";
      throw new OraclePropertyGraphException(msg, ex);
    } catch (InterruptedException ex) {
      String msg = "prepareStreams: hit InterruptedException";
      throw new OraclePropertyGraphException(msg, ex);
    } catch (Exception ex) {
      throw new OraclePropertyGraphException(ex);
    }
  
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("prepareStreams: end");
    }         
  }

  /**
   * Any subtype of OracleVertexBase gets _V. Every other element type gets _E.
   */
  private String getFileSuffix() {
    if (OracleVertexBase.class.isAssignableFrom(elementType)) {
      return "_V";
    } else {
      return "_E";    
    }
  }

  /**
   * If nothing exists at the path, it creates and immediately deletes an empty file. This confirms
   * the location is writable before mkfifo runs. An existing path is left untouched.
   */
  static String ensureFileCanBeCreated(String szFileName) throws IOException {
    
    File file = null;
    
    file = new File(FilenameUtils.normalize(szFileName));
    
    if (file.exists()) {
      ms_log.debug("ensureFileCanBeCreated: file exists already");
    } else {
      ms_log.debug("ensureFileCanBeCreated: create a new file");
      file.createNewFile();
      ms_log.debug("ensureFileCanBeCreated: delete the file");
      file.delete();
      ms_log.debug("ensureFileCanBeCreated: done");
    }
    
    return szFileName;
  }
  
  /**
   * Returns the name unchanged if the path exists, and otherwise throws an IOException.
   */
  static String ensureFileExists(String szFileName) throws IOException {
    File file = null;
    
    file = new File(FilenameUtils.normalize(szFileName));
    
    if (file.exists()) {
      return szFileName;
    } else {
      throw new IOException("File " + szFileName + " does not exists");
    }
  }
}
