package oracle.pg.rdbms;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import oracle.pg.common.OpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

/**
 * Property graph implementation that uses Oracle database as persistent store
 * and retrieve the graph objects from the database on demand.
 *  
 */
public class OraclePropertyGraph extends SQLAnalyticsGraph
  implements OraclePropertyGraphAnalytics, OracleChangeTracker, RdbmsPropertyGraphConstants, 
  OraclePropertyGraphConfigurationConstants
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  protected static final boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  static boolean ms_bDebug = false;

  /**
   * The limits are fixed at 15000 bytes each and only exposed through the getters below.
   */
  private long maxPropertyNameLengthAllowed = 15000;
  private long maxValueLengthAllowed = 15000;
  private long maxLabelLengthAllowed = 15000;
 
  
  // /////////////////////////////////////////////////////////////////////
  // getElementID (MIN)
  // getElementID (MAX)
  // /////////////////////////////////////////////////////////////////////

  private <T extends OracleElementBase> long getElementID(int dop, ProgressListener pl, Class<T> elementClass,
          OraclePropertyGraphBase.ConstraintType type) {
    String constraintStr = "max";
    if (OraclePropertyGraphBase.ConstraintType.MIN.equals(type))
      constraintStr = "min";

    if (ms_bDebug)
      ms_log.debug("getElementID: started with constraint " + constraintStr);

    // Pending updates are flushed first so the query sees them.
    flushUpdates(); 

    StringBuilder sbQuery = null;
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
        // A min or max aggregate always returns one row. On an empty table its value is SQL NULL,
        // and getLong returns 0 for it, so an empty table also yields 0.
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
      // Set variants fill names only. Map variants also record each name's value class.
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
        
    // Pending updates are flushed first so the query sees property names added in this session.
    flushUpdates();

    if (timeout < 0)
    {
      ms_log
          .warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout = 0;
    }

    long lStartTime = System.currentTimeMillis();
    long lDeadline = 0;
    if (timeout > 0)
    {
      // The timeout is given in seconds. A deadline of 0 means no limit.
      lDeadline = lStartTime + timeout * 1000;
    }
    
    // if no data structure is passed create a new one
    if (!buildClassMap && propertyNames == null)
        propertyNames = new HashSet<String>();
    if (buildClassMap && propertyNamesMap == null)
        propertyNamesMap = new HashMap<String, Class>();

    ms_log.debug("getPropertyNames: started");

    StringBuilder sbQuery = null;
    sbQuery = new StringBuilder("select /*+ ").append(getDOPStmt(dop))
            .append("*/ ").append(" distinct K").append(buildClassMap ? ",T" : "").append(" from ");

    // using the appropriate column based on the class type instead of T 
    // due to type erasure        
    if (OracleVertexBase.class.isAssignableFrom(elementClass))
        sbQuery.append(getVertexTabName());
    else
        sbQuery.append(getEdgeTabName());
    
    // Rows whose key is a single space are left out of the result.
    sbQuery.append(" where K != ' ' ");
    
    if (ms_bDebug)
        ms_log.debug("getPropertyNames: query stmt ", sbQuery.toString()); 

    try (PreparedStatement ps = getOracle().getConnection().prepareStatement(sbQuery.toString());
        ResultSet rs = ps.executeQuery();) {
        if (rs != null) {
            while (rs.next()) {
                // Column 1 is the distinct key. Column 2 (the type code) exists only when
                // buildClassMap is true.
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
                    // A property name stored with several value types maps to the combination of
                    // those types, merged one row at a time.
                    if (!propertyNamesMap.containsKey(pName))
                        propertyNamesMap.put(pName, pType);
                    else 
                        propertyNamesMap.put(pName, getCombinedType(pType, propertyNamesMap.get(pName)));
              
                }
                if (lDeadline > 0 && System.currentTimeMillis() > lDeadline)
                {
                    OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
                    // If the deadline passes, the caller's set or map keeps whatever was added so
                    // far, and 0 reports the incomplete result. 1 means the scan finished.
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

    // A non-positive dop falls back to 4 connections, not to ms_defaultDOP.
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
      
      // Only the exact OracleVertexBase class is treated as vertices. Any other entity type,
      // subclasses included, is processed as edges.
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
      
      // Each invocation covers up to dop partitions, one per connection. For example, 10
      // partitions with dop 4 gives ceil(10/4) = 3 invocations, starting at partitions 0, 4 and 8.
      invokeNum = (int) Math.ceil((double)partitionNum/dop);

      if (ms_bShowProgress)
          ms_log.debug("updateGraph: number of invocations " + invokeNum);   
      
      for (int i=0; i < invokeNum; i++)
      {
          if (ms_bShowProgress)
                ms_log.debug("updateGraph invocation " + i);    
            
          // determine start partition ID 
          int startPartitionID = i * dop; //happens to be 0 the first time 
          
          // Every invocation but the last uses all cloned connections, one partition per
          // connection.
          int numConns = connections.length; 
          Connection[] cInvokeArray = connections;
          // determine number of connections for last invocation
          if (i == invokeNum - 1)
          {
              // The last invocation only needs the partitions that remain. In the 10-partition,
              // dop-4 example it starts at 8 and uses 10 - 8 = 2 connections. When partitionNum is
              // a multiple of dop, this equals dop.
              numConns = partitionNum - startPartitionID;
              if (ms_bDebug)
                  ms_log.debug("updateGraph: reduce number of connections to ", numConns);
              cInvokeArray = new Connection[numConns];
              for (int j=0; j < numConns; j++) 
                  cInvokeArray[j] = connections[j];
          }
          // Iterators are built over the connections for this invocation only, starting at
          // startPartitionID.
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
      // This runs on success and on failure. If a clone fails partway, the arrays are only partly
      // filled.
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
          connections);
    }
  }
  
  private <T extends OracleElementBase> Iterator<T>[] getElements(Connection[] connections, boolean skipStoreToCache, int startPartitionID, boolean isVertex) {
      Iterator<T>[] iterators = null;
     
      if (isVertex)
         iterators = (Iterator<T>[]) verticesPartitioned(connections, skipStoreToCache, startPartitionID);
      else
         iterators = (Iterator<T>[]) edgesPartitioned(connections, skipStoreToCache, startPartitionID);
      
      return iterators;
  }

  @Override
  protected <T extends OracleElementBase> OraclePropertyGraph getPropertyGraphFromIterator(
          boolean isVertex, Iterator<T> iterator) {
    
    if (isVertex) {
      // Vertex results are expected to be OracleVertexIteratorImpl instances and edge results
      // OracleEdgeIteratorImpl instances. Any other iterator fails the cast.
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
    // A null ids array yields null rather than an empty iterable.
    if (ids == null)
      return null;

    // A non-positive dop falls back to ms_defaultDOP.
    if (dop <= 0)
      dop = ms_defaultDOP;

    Thread[] threads = null;
    threads = new Thread[dop];
    OraclePropertyGraphBase.OracleGetElementsByIdsWorker[] opgIdWorkers =
            new OraclePropertyGraphBase.OracleGetElementsByIdsWorker[dop];
    // Each worker is given its index and the total worker count, together with the full ids array.
    for (int idx = 0; idx < dop; idx++)
    {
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
        // Every worker must finish before its list is read. The join also makes the worker's
        // writes visible to this thread.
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
      // Results are gathered worker by worker, so the order follows the workers and not the order
      // of ids.
      for (OracleElementBase v : opgIdWorkers[idx].getElements())
      {
        // The list type follows elementClass, so vertices and edges are never mixed in one result.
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
    // The hint text comes from getDOPStmt(dop). The query reads every VID, and the set removes
    // repeats.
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
      // The result holds edge IDs, despite the variable name. An edge is listed when its source or
      // its destination vertex ID is not in the vertex table. DISTINCT reports each edge once even
      // if it matches several rows.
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
