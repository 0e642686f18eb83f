package oracle.pg.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;

/**
 * The indexes of one property graph: one auto index for vertices and one for edges, each with
 * an enabled flag, and caches of the manual indexes by name. Subclasses keep the index metadata
 * in the store and build the index objects.
 */
public abstract class OracleIndexManager
{
  private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexManager.class);

  /**
   * Names of the two auto indexes. The metadata table belongs to one graph, so fixed names are
   * enough.
   */
  private static final String ms_szVertexAutoIndexName = "VERTEX_AUTO_INDEX";
  private static final String ms_szEdgeAutoIndexName = "EDGE_AUTO_INDEX";

  static final Message MSG_ERR_ORA_TEXT_INVALID_KEY = new Message("ERR_ORA_TEXT_INVALID_KEY");

  protected OraclePropertyGraphBase m_opg;

  protected OracleAutoIndex<OracleVertexBase> m_vertexAutoIndex = null;
  protected OracleAutoIndex<OracleEdgeBase> m_edgeAutoIndex = null;

  /**
   * Manual indexes by name. Null until refreshIndicesCache loads them.
   */
  protected Map<String, OracleIndex<OracleVertexBase>> m_vertexIndices = null;
  protected Map<String, OracleIndex<OracleEdgeBase>> m_edgeIndices = null;

  protected Lock m_vertexIndexCacheLock = new ReentrantLock();
  protected Lock m_edgeIndexCacheLock = new ReentrantLock();

  private boolean m_bVertexAutoIndexerEnabled = false;
  private boolean m_bEdgeAutoIndexerEnabled = false;

  /**
   * Sets the graph and creates the index metadata table if it is missing. This runs before the
   * subclass constructor body, so createIndexTable can use only m_opg.
   * @param opg
   */
  public OracleIndexManager(OraclePropertyGraphBase opg)
  {
    m_opg = opg;
    createIndexTable();
  }

  /* hooks of the subclass */

  /**
   * Creates the index metadata table if it does not exist.
   */
  protected abstract void createIndexTable();

  /**
   * Stores that the key is indexed by the index.
   */
  protected abstract <T extends OracleElementBase> void addIndexMetadata(OracleIndex<T> index,
                                                                        String szPropertyName);

  /**
   * Removes the metadata of every index of the graph.
   */
  public abstract void dropIndexMetadata();

  /**
   * @return true if an auto index (isAutoIndex) or a manual index of the class is stored
   */
  protected abstract <T extends OracleElementBase> boolean existsIndexesInDB(Class<T> indexClass,
                                                                            boolean isAutoIndex);

  /**
   * @return the stored manual indexes of the class, or null if none can be read
   */
  protected abstract <T extends OracleElementBase> List<OracleIndex<T>> getIndicesFromDB(Class<T> indexClass);

  /**
   * Builds the vertex auto index from the parameters; null or empty parameters stand for the
   * graph's default index parameters.
   */
  protected abstract OracleAutoIndex<OracleVertexBase> getVertexAutoIndexFromPG(Parameter[] params,
                                                                              boolean erase);

  /**
   * Builds the edge auto index from the parameters, as getVertexAutoIndexFromPG.
   */
  protected abstract OracleAutoIndex<OracleEdgeBase> getEdgeAutoIndexFromPG(Parameter[] params,
                                                                          boolean erase);

  /**
   * @return true if the stored metadata of the index holds the key
   */
  public abstract <T extends OracleElementBase> boolean containsIndexedKeyFromDB(String szPropertyName,
                                                                                String indexName,
                                                                                Class<T> indexClass);

  /**
   * Stops auto indexing the key for the element class and removes its metadata.
   */
  public abstract <T extends OracleElementBase> void stopAutoIndexingProperty(String szPropertyName,
                                                                             Class<T> elementClass);

  /**
   * Commits the cached manual indexes and the auto indexes.
   */
  public abstract void commitIndices();

  /* auto indexes */

  public String getVertexAutoIndexName()
  {
    return ms_szVertexAutoIndexName;
  }

  public String getEdgeAutoIndexName()
  {
    return ms_szEdgeAutoIndexName;
  }

  public void enableVertexAutoIndexer()
  {
    m_bVertexAutoIndexerEnabled = true;
  }

  public void enableEdgeAutoIndexer()
  {
    m_bEdgeAutoIndexerEnabled = true;
  }

  public void disableVertexAutoIndexer()
  {
    m_bVertexAutoIndexerEnabled = false;
  }

  public void disableEdgeAutoIndexer()
  {
    m_bEdgeAutoIndexerEnabled = false;
  }

  public boolean isVertexAutoIndexerEnabled()
  {
    return m_bVertexAutoIndexerEnabled;
  }

  public boolean isEdgeAutoIndexerEnabled()
  {
    return m_bEdgeAutoIndexerEnabled;
  }

  /**
   * The vertex auto index, or null if there is none. The parameters are not used: an auto index
   * keeps the parameters it was built with (see startAutoIndexingProperty).
   * @param params
   * @return
   */
  public OracleAutoIndex<OracleVertexBase> getVertexAutoIndexer(Parameter... params)
  {
    return m_vertexAutoIndex;
  }

  /**
   * The edge auto index, or null if there is none. The parameters are not used, as for
   * getVertexAutoIndexer.
   * @param params
   * @return
   */
  public OracleAutoIndex<OracleEdgeBase> getEdgeAutoIndexer(Parameter... params)
  {
    return m_edgeAutoIndex;
  }

  /**
   * Entity type code kept in the metadata: 1 for vertices, 2 for edges.
   * @param indexClass
   * @return
   */
  public <T extends OracleElementBase> int getEntityTypeAsInt(Class<T> indexClass)
  {
    return OracleVertexBase.class.isAssignableFrom(indexClass) ? 1 : 2;
  }

  /**
   * @return true if an auto index of the class is stored
   */
  public <T extends OracleElementBase> boolean existsAutoIndexInDB(Class<T> indexClass)
  {
    return existsIndexesInDB(indexClass, true);
  }

  /**
   * Starts auto indexing the key for the element class (vertex or edge): builds a new auto index
   * from the parameters (null or empty: the graph's default index parameters), builds it in the
   * store, stores its metadata and enables the auto indexer. An earlier auto index object of the
   * class is closed and replaced. A text index takes only the key "*", the one key it can drop,
   * and refuses any other before anything is sent.
   * @param szPropertyName
   * @param elementClass
   * @param params
   */
  public <T extends OracleElementBase> void startAutoIndexingProperty(String szPropertyName,
                                                                     Class<T> elementClass,
                                                                     Parameter... params)
  {
    if (OracleVertexBase.class.isAssignableFrom(elementClass))
    {
      ms_log.debug("startAutoIndexingProperty: build vertex auto index");
      OracleAutoIndex<OracleVertexBase> index = getVertexAutoIndexFromPG(params, false);
      refuseKeyOfTextIndex(index, szPropertyName);
      index.reindexElements(szPropertyName);
      addIndexMetadata(index, szPropertyName);
      if (m_vertexAutoIndex != null && m_vertexAutoIndex != index)
      {
        m_vertexAutoIndex.close();
      }
      m_vertexAutoIndex = index;
      enableVertexAutoIndexer();
    }
    else
    {
      ms_log.debug("startAutoIndexingProperty: build edge auto index");
      OracleAutoIndex<OracleEdgeBase> index = getEdgeAutoIndexFromPG(params, false);
      refuseKeyOfTextIndex(index, szPropertyName);
      index.reindexElements(szPropertyName);
      addIndexMetadata(index, szPropertyName);
      if (m_edgeAutoIndex != null && m_edgeAutoIndex != index)
      {
        m_edgeAutoIndex.close();
      }
      m_edgeAutoIndex = index;
      enableEdgeAutoIndexer();
    }
  }

  private static void refuseKeyOfTextIndex(OracleAutoIndex<?> index, String szPropertyName)
  {
    if (index instanceof OracleTextAutoIndex && !"*".equals(szPropertyName))
    {
      throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_INVALID_KEY.toString());
    }
  }

  /**
   * True when the stored metadata of the auto index of the class holds exactly this key; "*" is
   * a key of its own here.
   * @param szPropertyName
   * @param elementClass
   * @return
   */
  public <T extends OracleElementBase> boolean containsIndexedKey(String szPropertyName,
                                                                 Class<T> elementClass)
  {
    if (OracleVertexBase.class.isAssignableFrom(elementClass))
    {
      return containsIndexedKeyFromDB(szPropertyName, getVertexAutoIndexName(),
                                      OracleVertexBase.class);
    }

    return containsIndexedKeyFromDB(szPropertyName, getEdgeAutoIndexName(), OracleEdgeBase.class);
  }

  /**
   * Removes the key of the element from the enabled auto index of its class. The value is no
   * longer known, so null (any value) is passed.
   * @param szPropertyName
   * @param element
   */
  public void removePropertyFromIndices(String szPropertyName, OracleElementBase element)
  {
    if (element instanceof OracleVertexBase)
    {
      if (isVertexAutoIndexerEnabled() && m_vertexAutoIndex != null)
      {
        m_vertexAutoIndex.remove(szPropertyName, null, (OracleVertexBase) element);
      }
    }
    else if (isEdgeAutoIndexerEnabled() && m_edgeAutoIndex != null)
    {
      m_edgeAutoIndex.remove(szPropertyName, null, (OracleEdgeBase) element);
    }
  }

  /**
   * Removes the element from the enabled auto index of its class, and commits that index when
   * bCommit is true.
   * @param element
   * @param bCommit
   */
  public void remove(OracleElementBase element, boolean bCommit)
  {
    if (element instanceof OracleVertexBase)
    {
      if (isVertexAutoIndexerEnabled() && m_vertexAutoIndex != null)
      {
        m_vertexAutoIndex.remove((OracleVertexBase) element);
        if (bCommit)
        {
          m_vertexAutoIndex.commit();
        }
      }
    }
    else if (isEdgeAutoIndexerEnabled() && m_edgeAutoIndex != null)
    {
      m_edgeAutoIndex.remove((OracleEdgeBase) element);
      if (bCommit)
      {
        m_edgeAutoIndex.commit();
      }
    }
  }

  /* all indexes */

  /**
   * Reloads the manual index caches from the store, so indexes created elsewhere are seen.
   */
  public void refreshIndicesCache()
  {
    ms_log.debug("refreshIndicesCache: reload manual indices");

    m_vertexIndexCacheLock.lock();
    try
    {
      Map<String, OracleIndex<OracleVertexBase>> vertexIndices =
        new HashMap<String, OracleIndex<OracleVertexBase>>();
      List<OracleIndex<OracleVertexBase>> indices = getIndicesFromDB(OracleVertexBase.class);
      if (indices != null)
      {
        for (OracleIndex<OracleVertexBase> index : indices)
        {
          vertexIndices.put(index.getIndexName(), index);
        }
      }
      m_vertexIndices = vertexIndices;
    }
    finally
    {
      m_vertexIndexCacheLock.unlock();
    }

    m_edgeIndexCacheLock.lock();
    try
    {
      Map<String, OracleIndex<OracleEdgeBase>> edgeIndices =
        new HashMap<String, OracleIndex<OracleEdgeBase>>();
      List<OracleIndex<OracleEdgeBase>> indices = getIndicesFromDB(OracleEdgeBase.class);
      if (indices != null)
      {
        for (OracleIndex<OracleEdgeBase> index : indices)
        {
          edgeIndices.put(index.getIndexName(), index);
        }
      }
      m_edgeIndices = edgeIndices;
    }
    finally
    {
      m_edgeIndexCacheLock.unlock();
    }
  }

  /**
   * Drops both auto indexes from the store and removes the metadata of every index of the
   * graph. The auto indexers are disabled and the caches emptied.
   */
  public void dropAllIndices()
  {
    ms_log.debug("dropAllIndices: drop auto indices");

    if (m_vertexAutoIndex != null)
    {
      m_vertexAutoIndex.dropIndex();
      m_vertexAutoIndex.close();
      m_vertexAutoIndex = null;
    }
    disableVertexAutoIndexer();

    if (m_edgeAutoIndex != null)
    {
      m_edgeAutoIndex.dropIndex();
      m_edgeAutoIndex.close();
      m_edgeAutoIndex = null;
    }
    disableEdgeAutoIndexer();

    dropIndexMetadata();

    m_vertexIndexCacheLock.lock();
    m_vertexIndices = null;
    m_vertexIndexCacheLock.unlock();

    m_edgeIndexCacheLock.lock();
    m_edgeIndices = null;
    m_edgeIndexCacheLock.unlock();
  }

  /**
   * Closes the auto indexes. The manager stays usable.
   */
  public void close()
  {
    ms_log.debug("close: close auto indices");

    if (m_vertexAutoIndex != null)
    {
      m_vertexAutoIndex.close();
    }

    if (m_edgeAutoIndex != null)
    {
      m_edgeAutoIndex.close();
    }
  }
}
