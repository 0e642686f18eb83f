/*
 * Loads vertex or edge files into a work table through JDBC, and elementType decides the vertex or
 * edge variant of each step. prepareWorkingTable drops and recreates the work table.
 * getPropertyGraphLoader builds one loader per input stream, and each writes into that table.
 * loadIntoWorkingTable runs the base class's loaders in parallel and returns the count that
 * HelperUtilities.executeTasks reports.
 */
package oracle.pg.rdbms.loader.jdbc;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import oracle.pg.common.HelperUtilities;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.loader.PropertyGraphLoader;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConstants;
import oracle.pg.rdbms.loader.RdbmsGraphMerger;

public class RdbmsJdbcGraphLoader<T extends OracleElementBase> extends RdbmsGraphMerger<T> 
  implements RdbmsDataLoaderConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(RdbmsJdbcGraphLoader.class);
  static boolean ms_bDebug = RdbmsJdbcGraphLoader.ms_log.isDebugEnabled();
  static boolean ms_bError = RdbmsJdbcGraphLoader.ms_log.isErrorEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  public RdbmsJdbcGraphLoader(String[] fileNames,
                            InputStream[] isa,
                            Class<T> elementType,
                            OraclePropertyGraph opgRdbms,
                            RdbmsDataLoaderConfig config)
  throws Exception
  {
    super(fileNames, isa, elementType, opgRdbms, config);
  }
  
  @Override
  protected String getTableMarker()
  {
    // Any element type not assignable to OracleVertexBase, edges included, gets the edge marker.
    if(OracleVertexBase.class.isAssignableFrom(elementType))
      return "$TWDLTV";
    else
      return "$TWDLTE";
  }
  
  @Override
  protected String getUnescapedTableMarker()
  {
    // Same split as getTableMarker, with a U suffix for the unescaped variant.
    if(OracleVertexBase.class.isAssignableFrom(elementType))
      return "$TWDLTVU";
    else
      return "$TWDLTEU";
  }
  
  @Override
  protected void prepareWorkingTable() throws SQLException
  {
    // Dropped first so each load starts from a newly created table.
    this.dropTable(this.getWorkTabName());
    // Times only the create step, and the time is reported at debug.
    long lCreateTabStartTime = System.currentTimeMillis(); // Profiling
    if(OracleVertexBase.class.isAssignableFrom(elementType))
      createTmpVertexTable(this.getWorkTabName());
    else
      createTmpEdgeTable(this.getWorkTabName());
    long lCreateTabEndTime = System.currentTimeMillis(); // Profiling
    RdbmsJdbcGraphLoader.ms_log.debug("prepareWorkingTable: load into work tab done in " 
                                          + (lCreateTabEndTime-lCreateTabStartTime) + "ms. ");
  }
  
  @Override
  public <T extends OracleElementBase> PropertyGraphLoader<T> getPropertyGraphLoader(InputStream isa,
                                                                                    int idx)
  throws Exception
  {
    PropertyGraphLoader<T> loader = null;
    Object o = null;
    // The method's own T shadows the class's T; the result is an unchecked cast of the vertex or
    // edge loader, and both are bound to the same work table name.
    if (OracleVertexBase.class.isAssignableFrom(elementType)) 
    {
      o = new RdbmsJdbcVertexLoader(idx, isa, config,
          (OraclePropertyGraph) opg, this.getWorkTabName());
    } 
    else 
    {
      o = new RdbmsJdbcEdgeLoader(idx, isa, config,
          (OraclePropertyGraph) opg, this.getWorkTabName());
    }
    return (PropertyGraphLoader<T>)o;
  }
  
  @Override
  protected Long loadIntoWorkingTable() throws Exception
  {
    // Step 1: load data into work table
    ThreadPoolExecutor executor = 
            (ThreadPoolExecutor) Executors.newFixedThreadPool(m_isa.length);
    ExecutorCompletionService<Long> completionService = 
        new ExecutorCompletionService<Long>(executor);  
    RdbmsJdbcGraphLoader.ms_log.debug("loadIntoWorkingTable: started");
    // Create and submit one task per loader
    List<Future<Long>> tasks = new ArrayList<Future<Long>>();
    for (PropertyGraphLoader<T> loader : loaders)
    {
      // The futures are kept in submission order and handed to executeTasks together.
      Future<Long> futureLoaderSplitter = 
            completionService.submit(loader);
      tasks.add(futureLoaderSplitter);
    }
    RdbmsJdbcGraphLoader.ms_log.debug("loadIntoWorkingTable: execute tasks ", tasks.size());
    long loadedItems = HelperUtilities.executeTasks(executor, tasks);
    RdbmsJdbcGraphLoader.ms_log.debug("loadIntoWorkingTable: done executing threads");
    return loadedItems;
  }
  
  @Override
  protected String getName() {return "RdbmsJdbcGraphLoader("+elementType.getName()+"):";}
}
