/*
 * Loads vertices or edges, chosen by the element type, from flat files into the property graph
 * tables through SQL*Loader. prepareWorkingTable drops and re-creates a working table,
 * loadIntoWorkingTable runs one loader task per input file in a fixed thread pool, and every task
 * appends into that same working table. loadFromWorkingTableIntoPGTables then moves the rows from
 * the working table into the graph tables. getPropertyGraphLoader builds the per-file tasks, and
 * the elementType field decides every vertex-or-edge branch.
 */
package oracle.pg.rdbms.loader.sqlldr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import oracle.pg.common.HelperUtilities;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.PropertyGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConstants;
import oracle.pg.rdbms.loader.RdbmsGraphMerger;

/**
 *  
 *  Graph loader,loading from file
 *
 * @param <T>
 */

public class RdbmsSqlLdrGraphLoader<T extends OracleElementBase> extends RdbmsGraphMerger<T> implements RdbmsDataLoaderConstants {
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsSqlLdrGraphLoader.class) ;
  /**
   * Read once when the class loads, so a later change to the log level or the parameters is not
   * picked up.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled() ;
  static boolean ms_bError = ms_log.isErrorEnabled() ;
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress() ;

  /**
   * The constructor for RdbmsSqlLdrGraphLoader
   */
  
  public RdbmsSqlLdrGraphLoader(String[] fileNames, InputStream[] isa, Class<T> elementType, 
      OraclePropertyGraph opgRdbms, SqlLoaderDataLoaderConfig config) throws Exception 
  {
    super(fileNames, isa, elementType, opgRdbms, config);
  }


 
  
  protected String getTableMarker() {
    // Vertex types and their subclasses get the vertex marker; any other type, edges included,
    // gets the edge marker.
    if (OracleVertexBase.class.isAssignableFrom(elementType))
      return "$TWDLTV";
    else
      return "$TWDLTE"; 
  }
 
  protected String getUnescapedTableMarker() {
    if (OracleVertexBase.class.isAssignableFrom(elementType))
      return "$TWDLTVU";
    else
      return "$TWDLTEU";
  }

  protected void loadFromWorkingTableIntoPGTables() throws SQLException {
    if (OracleEdgeBase.class.isAssignableFrom(elementType)) {
      // edges are loaded through a copy of the working table
      String szCopyWorkTabName = getWorkTabName("$TWDLTEC");
      // Dropped before use so a copy left over from an earlier run cannot clash with the new one;
      // the finally block drops it again even when a step throws.
      dropTable(szCopyWorkTabName) ;
      try 
      {
        // The failed state is checked before each step, so a failure seen after the copy still
        // skips the load, while the finally block still removes the copy.
        if (!isTaskFailed()) {
          copyEdgeTab(getWorkTabName(), szCopyWorkTabName, false, false);
        } else {
          throw new RuntimeException();
        }
        
        if (!isTaskFailed()) {
          loadFromExistingEdgeWorkTab(szCopyWorkTabName, true, true);
        } else {
          throw new RuntimeException();
        }
        
      } finally { 
        dropTable(szCopyWorkTabName);
      }
    } else {
      // Vertices are moved straight from the working table, without a copy.
      super.loadFromWorkingTableIntoPGTables(getWorkTabName(), true, false);
    }
  }
  
  
  /**
   * This routine drops and re-creates the working table
   */
  protected void prepareWorkingTable() throws SQLException, FileNotFoundException, IOException 
  {
    // drop and re-create the working table
    dropTable(getWorkTabName());
    
    long lCreateTabStartTime = System.currentTimeMillis(); 

    if (OracleVertexBase.class.isAssignableFrom(elementType))
      createTmpVertexTable(getWorkTabName());
    else
      createTmpEdgeTable(getWorkTabName());
    long lCreateTabEndTime = System.currentTimeMillis();
    ms_log.debug("prepareWorkingTable: load into work tab done in " + (lCreateTabEndTime - lCreateTabStartTime) + "ms. ");

  }

  
  
  @Override
  public <T extends OracleElementBase> PropertyGraphLoader<T> getPropertyGraphLoader(InputStream isa, int idx) throws Exception  {
    // One task per input index: a vertex or edge loader bound to the shared working table and to
    // fileNames[idx].
    PropertyGraphLoader<T> loader = null;
    if (OracleVertexBase.class.isAssignableFrom(elementType)) {
      loader = (PropertyGraphLoader<T>) new RdbmsSqlLdrVertexLoader(idx, (SqlLoaderDataLoaderConfig)config, 
          getWorkTabName(), fileNames[idx]);
    } else {
      loader = (PropertyGraphLoader<T>) new RdbmsSqlLdrEdgeLoader(idx, (SqlLoaderDataLoaderConfig)config,
          getWorkTabName(), fileNames[idx]);
    }
    
    return loader;
  }
  

  /**
   * Runs the loader tasks that fill the working table
   * 
   * @return result of executing the loader tasks
   */
  protected Long loadIntoWorkingTable() throws Exception {
    // Each flat file gets exactly one task, so the degree of parallelism must match the file
    // count, e.g. 4 files with dop 4 pass while dop 2 throws.
    if (fileNames.length != dop) {
      throw new IllegalArgumentException("loadVertex: invalid dop; it should be equal to number of vertex flat files");
    }
    
    
    //Load data into the working table in parallel
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
        m_isa.length);
    ExecutorCompletionService<Long> completionService = new ExecutorCompletionService<Long>(
        executor);
    List<Future<Long>> tasks = new ArrayList<Future<Long>>();
    // Every loader built earlier is submitted at once; the pool bounds how many run together.
    for (PropertyGraphLoader<T> loader : loaders) {
      Future<Long> futureLoaderSplitter = completionService.submit(loader);
      tasks.add(futureLoaderSplitter);
    }
    ms_log.debug("loadIntoWorkingTable: execute tasks ", tasks.size());
    // Blocks until the submitted tasks finish and returns the count that HelperUtilities computes
    // from them.
    long loadedItems = HelperUtilities.executeTasks(executor, tasks);
    return loadedItems;
  }

  
  protected String getName() {
    return "RdbmsSqlLdrGraphLoader(" + elementType.getName() + "):";
  } 

}
