package oracle.pg.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.Parameter;
import oracle.pgx.config.PgRdbmsGraphConfig;

import org.apache.commons.configuration2.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * Base of the property graph: the name, the vertex and edge caches, the queue
 * of updated and removed elements, the automatic index settings, and the
 * conversions between property values and their stored text. The subclass
 * writes queued elements through addVertexInternal/addEdgeInternal and
 * removeVertexInternal/removeEdgeInternal, which flushUpdates calls for each
 * queued element in queue order.
 */
public abstract class OraclePropertyGraphBase implements Graph {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphBase.class);

  /**
   * Which parts of the elements an iterator builds.
   */
  public enum OptimizationFlag {
    /** no element object; every row yields the same empty element */
    DO_NOT_CREATE_OBJECT,
    /** vertices with their id only */
    JUST_VERTEX_ID,
    /** edges with their id only */
    JUST_EDGE_ID,
    /** edges with their id, source and destination vertex ids */
    JUST_VERTEX_EDGE_ID,
    /** edges with their id and label */
    JUST_LABEL_EDGE_ID,
    /** edges with their id, label, source and destination vertex ids */
    JUST_LABEL_VERTEX_EDGE_ID
  }

  /**
   * Which end of the element ids is asked for.
   */
  public enum ConstraintType {
    MIN,
    MAX
  }

  /** Degree of parallelism used when a caller gives none */
  protected static int ms_defaultDOP = 16;

  protected Message MSG_ERR_ID_CANNOT_BE_NULL = new Message("ERR_ID_CANNOT_BE_NULL");

  /** Name of the graph */
  protected String m_szGraphName = null;

  /** Index parameters used when an index is created without parameters */
  protected OracleIndexParameters m_indexParams = null;

  protected VertexCache m_vertexCache = null;
  protected EdgeCache m_edgeCache = null;

  /** Elements waiting to be written or removed, in the order they were queued */
  protected Vector<OracleElementBase> m_vecElements = new Vector<OracleElementBase>();

  /** Number of queued writes sent to the database in one batch */
  private int m_iBatchSize = 1000;

  /** Number of index refreshes done by commit, and the time they took (ms) */
  protected long m_lCountRefreshIndicesCall = 0;
  protected long m_lTimeSpentInRefreshIndices = 0;

  /** True for a graph instance that only serves reads on a caller's connection */
  private boolean m_bTransient = false;

  protected OraclePropertyGraphBase() {
  }

  protected OraclePropertyGraphBase(PgRdbmsGraphConfig config) {
    m_szGraphName = config.getName();
  }

  // ---------------------------------------------------------------------
  // Hooks of the subclass

  /** Writes a vertex: its row set is replaced by the vertex's current label and properties. */
  protected abstract void addVertexInternal(OracleVertexBase v, boolean updateIndices)
    throws SQLException, IOException;

  /** Writes an edge: its row set is replaced by the edge's current state. */
  protected abstract void addEdgeInternal(OracleEdgeBase e, boolean updateIndices)
    throws SQLException, IOException;

  /** Deletes a vertex. */
  protected abstract void removeVertexInternal(OracleVertexBase v) throws SQLException;

  /** Deletes an edge. */
  protected abstract void removeEdgeInternal(OracleEdgeBase e) throws SQLException;

  /**
   * Reads a vertex from the database into vertexToBeUpdated, or into a vertex
   * from the cache when it is null. Returns null when no such vertex exists.
   */
  protected abstract OracleVertexBase readVertexFromDB(Long lVID, OracleVertexBase vertexToBeUpdated,
                                                       boolean skipLucene)
    throws IOException;

  /**
   * Reads an edge from the database into edgeToBeUpdated, or into an edge from
   * the cache when it is null. Returns null when no such edge exists.
   */
  protected abstract OracleEdgeBase readEdgeFromDB(Long lEID, OracleEdgeBase edgeToBeUpdated,
                                                   boolean skipLucene)
    throws IOException;

  /**
   * Reads a vertex from the database into the cached vertex of that id.
   * Returns null when no such vertex exists.
   */
  protected OracleVertexBase readVertexFromDB(Long lVID) throws IOException, ParseException {
    return readVertexFromDB(lVID, null, false);
  }

  /**
   * Reads an edge from the database into the cached edge of that id. Returns
   * null when no such edge exists.
   */
  protected OracleEdgeBase readEdgeFromDB(Long lEID) throws IOException {
    return readEdgeFromDB(lEID, null, false);
  }

  /** @return the graph whose connection the iterator reads from */
  protected abstract <T extends OracleElementBase> OraclePropertyGraphBase getPropertyGraphFromIterator(
    boolean isVertex, Iterator<T> iterator);

  public abstract OracleVertexBase getVertex(Object id);

  public abstract OracleEdgeBase getEdge(Object id);

  public abstract OracleVertexBase addVertexById(Object id);

  public abstract OracleEdgeBase addEdge(Object id, OracleVertexBase outVertex,
                                         OracleVertexBase inVertex, String label);

  public abstract void removeVertex(OracleVertexBase vertex);

  public abstract void removeEdge(OracleEdgeBase edge);

  /** @return all vertices */
  public abstract Iterator<OracleVertexBase> vertices();

  /** @return all edges */
  public abstract Iterator<OracleEdgeBase> edges();

  public abstract OracleIndexManager getOracleIndexManager();

  public abstract OracleIndexParameters getDefaultIndexParameters();

  /** Flushes the queued updates and commits them. */
  public abstract void commit();

  /** Rolls back what is not committed. */
  public abstract void rollback();

  // ---------------------------------------------------------------------
  // Name, caches, settings

  public String getGraphName() {
    return m_szGraphName;
  }

  public VertexCache getVertexCache() {
    return m_vertexCache;
  }

  public EdgeCache getEdgeCache() {
    return m_edgeCache;
  }

  /**
   * Drops every cached vertex and edge.
   */
  public void clearCache() {
    if (m_vertexCache != null) {
      m_vertexCache.clearCache();
    }
    if (m_edgeCache != null) {
      m_edgeCache.clearCache();
    }
  }

  public boolean isTransientPropertyGraphInstance() {
    return m_bTransient;
  }

  public void setTransientPropertyGraphInstance(boolean b) {
    m_bTransient = b;
  }

  /**
   * @return the number of queued writes sent to the database in one batch
   */
  public int getBatchSize() {
    return m_iBatchSize;
  }

  /**
   * @return the format of date values in the database text form, as
   *         'YYYY-MM-DD"T"HH24:MI:SS.FF3TZR' reads them; dates are written in
   *         UTC with the offset +00:00
   */
  public static DateFormat getSimpleDateFormat() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf;
  }

  /**
   * @return no filter: the iterators of this graph keep every edge unless a
   *         filter is given
   */
  public EdgeFilterCallback getEdgeFilterCallback() {
    return null;
  }

  /**
   * @return no filter: the iterators of this graph keep every vertex unless a
   *         filter is given
   */
  public VertexFilterCallback getVertexFilterCallback() {
    return null;
  }

  /**
   * @return no flag: the iterators of this graph build whole edges unless a
   *         flag is given
   */
  public OptimizationFlag getDefaultEdgeOptFlag() {
    return null;
  }

  /**
   * @return no flag: the iterators of this graph build whole vertices unless a
   *         flag is given
   */
  public OptimizationFlag getDefaultVertexOptFlag() {
    return null;
  }

  // ---------------------------------------------------------------------
  // Ids

  /**
   * @return the id as a Long when its text form parses as a long number, e.g.
   *         the Long 7, the Integer 7 or the String "7"
   * @throws NumberFormatException when the id is not such a value
   */
  public Long getObjectIdIfLongType(Object id) {
    if (id instanceof Long) {
      return (Long) id;
    }
    return Long.valueOf(String.valueOf(id));
  }

  /**
   * @return the text a non-numeric vertex id is hashed from to give its
   *         internal numeric id
   */
  public String getVertexInternalLabel(Object id) {
    return String.valueOf(id);
  }

  /**
   * @return the text a non-numeric edge id is hashed from to give its
   *         internal numeric id
   */
  public String getEdgeInternalLabel(Object id) {
    return String.valueOf(id);
  }

  // ---------------------------------------------------------------------
  // Update queue

  /**
   * Queues a vertex to be written on the next flush.
   */
  public void addUpdatedVertex(OracleVertexBase v) {
    maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD);
  }

  /**
   * Queues an edge to be written on the next flush, with index maintenance.
   */
  public void addUpdatedEdgeWithIndices(OracleEdgeBase e) {
    e.m_bUpdateIndices = true;
    maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD);
  }

  /**
   * Records the pending action of an element in the queue. An element is
   * queued once; a later action replaces the earlier one, so a removal
   * overrides a pending write and a write after a removal writes the element
   * again.
   */
  public synchronized void maintainQueue(OracleElementBase e,
                                         OraclePropertyGraphConstants.QueueAction action) {
    // the element remembers its position, which stays valid until the queue is emptied
    int iPos = e.m_iQueuePos;
    if (iPos < 0 || iPos >= m_vecElements.size() || m_vecElements.get(iPos) != e) {
      e.m_iQueuePos = m_vecElements.size();
      m_vecElements.add(e);
    }
    e.m_queueAction = action;
  }

  /**
   * Hands each queued element to the subclass's writing or removing method,
   * in queue order, then empties the queue.
   */
  public synchronized void flushUpdates() throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("flushUpdates: queued elements ", Integer.valueOf(m_vecElements.size()));
    }
    int iHandled = 0;
    try {
      for (OracleElementBase e : m_vecElements) {
        boolean bRemove = OraclePropertyGraphConstants.QueueAction.REMOVE.equals(e.m_queueAction);
        if (e instanceof OracleVertexBase) {
          if (bRemove) {
            removeVertexInternal((OracleVertexBase) e);
          }
          else {
            addVertexInternal((OracleVertexBase) e, e.m_bUpdateIndices);
          }
        }
        else {
          if (bRemove) {
            removeEdgeInternal((OracleEdgeBase) e);
          }
          else {
            addEdgeInternal((OracleEdgeBase) e, e.m_bUpdateIndices);
          }
        }
        e.m_queueAction = null;
        e.m_iQueuePos = -1;
        e.clearChangedKeys();
        iHandled++;
      }
    }
    catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
    finally {
      // drop the elements already handed on and renumber the ones still queued
      m_vecElements.subList(0, iHandled).clear();
      for (int i = 0; i < m_vecElements.size(); i++) {
        m_vecElements.get(i).m_iQueuePos = i;
      }
    }
  }

  // ---------------------------------------------------------------------
  // Automatic indices

  /**
   * Sets the parameters used for indices created without parameters.
   */
  public void setDefaultIndexParameters(OracleIndexParameters indexParams) {
    m_indexParams = indexParams;
  }

  /**
   * @return false: index refreshes are never skipped, commit refreshes them
   */
  public boolean isSkipRefreshIndicesEnabled() {
    return false;
  }

  /**
   * @return true if the vertex auto index is enabled and covers the key
   */
  public boolean isVertexAutoIndexEnabled(String key) {
    OracleIndexManager oim = getOracleIndexManager();
    return oim.isVertexAutoIndexerEnabled() && oim.getVertexAutoIndexer() != null
           && oim.getVertexAutoIndexer().containsIndexedKey(key);
  }

  /**
   * @return true if the edge auto index is enabled and covers the key
   */
  public boolean isEdgeAutoIndexEnabled(String key) {
    OracleIndexManager oim = getOracleIndexManager();
    return oim.isEdgeAutoIndexerEnabled() && oim.getEdgeAutoIndexer() != null
           && oim.getEdgeAutoIndexer().containsIndexedKey(key);
  }

  /**
   * Commits the pending changes of the automatic indices.
   */
  public void commitIndices() {
    getOracleIndexManager().commitIndices();
  }

  /**
   * @param elementClass a vertex or edge class (the graph's own or TinkerPop's)
   * @return the auto index of that element class, or null
   */
  public OracleAutoIndex<? extends OracleElementBase> getAutoIndex(Class elementClass) {
    if (isVertexClass(elementClass)) {
      return getOracleIndexManager().getVertexAutoIndexer();
    }
    return getOracleIndexManager().getEdgeAutoIndexer();
  }

  /**
   * Starts automatic indexing of a key for an element class.
   *
   * @param key the property name
   * @param elementClass a vertex or edge class (the graph's own or TinkerPop's)
   * @param indexParameters parameters of the index; none to use the default
   *        index parameters
   */
  public void createKeyIndex(String key, Class elementClass, Parameter... indexParameters) {
    if (isVertexClass(elementClass)) {
      getOracleIndexManager().startAutoIndexingProperty(key, OracleVertexBase.class, indexParameters);
    }
    else {
      getOracleIndexManager().startAutoIndexingProperty(key, OracleEdgeBase.class, indexParameters);
    }
  }

  /**
   * Stops automatic indexing of a key for an element class.
   */
  public void dropKeyIndex(String key, Class elementClass) {
    if (isVertexClass(elementClass)) {
      getOracleIndexManager().stopAutoIndexingProperty(key, OracleVertexBase.class);
    }
    else {
      getOracleIndexManager().stopAutoIndexingProperty(key, OracleEdgeBase.class);
    }
  }

  private static boolean isVertexClass(Class elementClass) {
    return Vertex.class.isAssignableFrom(elementClass);
  }

  // ---------------------------------------------------------------------
  // Values

  /**
   * @return the Java serialization of the object, as Base64 text
   */
  public static String serializableToStr(Serializable obj) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
      oos.writeObject(obj);
    }
    return Base64.getEncoder().encodeToString(baos.toByteArray());
  }

  /**
   * @return the object whose Java serialization the Base64 text holds
   */
  public static Object strToSerializable(String str) throws IOException {
    if (str == null) {
      return null;
    }
    try (ObjectInputStream ois = new ObjectInputStream(
           new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
      return ois.readObject();
    }
    catch (ClassNotFoundException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

  /**
   * @return the text form of a value for messages
   */
  public static String getStringForObj(Object obj) {
    return String.valueOf(obj);
  }

  /**
   * @return the Java class of values stored with the type code, or null for an
   *         unknown code
   */
  public Class getClassFromType(int iType) {
    switch (iType) {
      case 1: return String.class;
      case 2: return Integer.class;
      case 3: return Float.class;
      case 4: return Double.class;
      case 5: return java.util.Date.class;
      case 6: return Boolean.class;
      case 7: return Long.class;
      case 8: return Short.class;
      case 9: return Byte.class;
      case 10: return Character.class;
      case 20: return SimpleSpatialDataWrapper.class;
      case 25: return SimpleJsonDataWrapper.class;
      case 30: return SimpleRdfDataWrapper.class;
      case 101: return Serializable.class;
      default: return null;
    }
  }

  private static final List<Class> ms_numericWidening = java.util.Arrays.<Class>asList(
    Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

  /**
   * @return the class that can hold values of both classes: the class itself
   *         when they are equal, the wider class for two numeric classes,
   *         String otherwise
   */
  public Class getCombinedType(Class c1, Class c2) {
    if (c1 == null) {
      return c2;
    }
    if (c2 == null || c1.equals(c2)) {
      return c1;
    }
    int i1 = ms_numericWidening.indexOf(c1);
    int i2 = ms_numericWidening.indexOf(c2);
    if (i1 >= 0 && i2 >= 0) {
      return ms_numericWidening.get(Math.max(i1, i2));
    }
    return String.class;
  }

  // ---------------------------------------------------------------------
  // Whole-graph operations

  /**
   * @return true if the graph has neither vertices nor edges
   */
  public boolean isEmpty() {
    return !hasAny(vertices()) && !hasAny(edges());
  }

  private static boolean hasAny(Iterator<?> it) {
    try {
      return it != null && it.hasNext();
    }
    finally {
      if (it instanceof CloseableIterator) {
        ((CloseableIterator<?>) it).close();
      }
    }
  }

  /**
   * Applies a bulk update: one thread per iterator hands each element to the
   * callback and, when the callback returns true, queues the element for
   * writing (UpdateType.UPDATE) or removal (UpdateType.REMOVE) on the graph the
   * iterator reads from. Each thread then commits that graph and closes its
   * iterator.
   *
   * @throws OraclePropertyGraphException with the first failure of a thread
   */
  protected <T extends OracleElementBase> void consumeAndUpdateDataFromIterators(
    final Iterator<T>[] iterators, final boolean isVertex, final OpCallback<T> oc,
    final OpCallback.UpdateType updateType, ProgressListener pl) throws InterruptedException {
    Thread[] threads = new Thread[iterators.length];
    final Throwable[] errors = new Throwable[iterators.length];
    for (int idx = 0; idx < iterators.length; idx++) {
      final int i = idx;
      threads[idx] = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            consumeAndUpdate(iterators[i], isVertex, oc, updateType);
          }
          catch (Throwable t) {
            errors[i] = t;
          }
        }
      });
      threads[idx].start();
    }
    for (int idx = 0; idx < threads.length; idx++) {
      threads[idx].join();
    }
    for (Throwable t : errors) {
      if (t != null) {
        ms_log.error("consumeAndUpdateDataFromIterators: ", t);
        throw new OraclePropertyGraphException(t);
      }
    }
  }

  private <T extends OracleElementBase> void consumeAndUpdate(Iterator<T> it, boolean isVertex,
                                                              OpCallback<T> oc,
                                                              OpCallback.UpdateType updateType) {
    OraclePropertyGraphBase opg = getPropertyGraphFromIterator(isVertex, it);
    try {
      long lCount = 0;
      while (it.hasNext()) {
        T e = it.next();
        if (!oc.doOp(e)) {
          continue;
        }
        lCount++;
        if (OpCallback.UpdateType.REMOVE.equals(updateType)) {
          opg.maintainQueue(e, OraclePropertyGraphConstants.QueueAction.REMOVE);
          if (isVertex) {
            opg.getVertexCache().remove((OracleVertexBase) e);
          }
          else {
            opg.getEdgeCache().remove((OracleEdgeBase) e);
          }
        }
        else if (isVertex) {
          opg.addUpdatedVertex((OracleVertexBase) e);
        }
        else {
          opg.addUpdatedEdgeWithIndices((OracleEdgeBase) e);
        }
      }
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("consumeAndUpdate: elements changed ", Long.valueOf(lCount));
      }
      opg.commit();
    }
    finally {
      // also on a failure, so that the iterator's statement is released
      if (it instanceof CloseableIterator) {
        ((CloseableIterator<T>) it).close();
      }
    }
  }

  /**
   * Reads the elements with the given ids, one worker per slice of the ids:
   * worker idx takes the ids at idx, idx + dop, idx + 2 * dop, and so on.
   * Ids of absent elements are skipped.
   */
  public static class OracleGetElementsByIdsWorker implements Runnable {
    private final OraclePropertyGraphBase m_opgReader;
    private final Object[] m_ids;
    private final boolean m_bVertex;
    private final int m_iIdx;
    private final int m_iDOP;
    private final List<OracleElementBase> m_elements = new ArrayList<OracleElementBase>();

    /**
     * @param opgReader the graph the elements are read from
     * @param ids the ids
     * @param elementClass OracleVertexBase.class for vertices, otherwise edges
     * @param opg the graph the elements belong to; its one caller passes the
     *        same graph as opgReader, so the elements are read from opgReader
     * @param iIdx index of this worker
     * @param iDOP number of workers
     */
    public OracleGetElementsByIdsWorker(OraclePropertyGraphBase opgReader, Object[] ids,
                                        Class elementClass, OraclePropertyGraphBase opg,
                                        int iIdx, int iDOP) {
      m_opgReader = opgReader;
      m_ids = ids;
      m_bVertex = OracleVertexBase.class.equals(elementClass);
      m_iIdx = iIdx;
      m_iDOP = iDOP;
    }

    @Override
    public void run() {
      for (int i = m_iIdx; i < m_ids.length; i += m_iDOP) {
        OracleElementBase e = m_bVertex ? m_opgReader.getVertex(m_ids[i])
                                        : m_opgReader.getEdge(m_ids[i]);
        if (e != null) {
          m_elements.add(e);
        }
      }
    }

    /**
     * @return the elements found; complete once run has returned
     */
    public Iterable<? extends OracleElementBase> getElements() {
      return m_elements;
    }
  }

  // ---------------------------------------------------------------------
  // TinkerPop Graph

  /**
   * Adds a vertex through addVertexById. The id must be given as T.id; T.label
   * sets the label and the other key/values become properties.
   */
  @Override
  public Vertex addVertex(Object... keyValues) {
    ElementHelper.legalPropertyKeyValueArray(keyValues);
    Object id = ElementHelper.getIdValue(keyValues).orElseThrow(
      () -> Graph.Exceptions.argumentCanNotBeNull("id"));
    OracleVertexBase v = addVertexById(id);
    String label = ElementHelper.getLabelValue(keyValues).orElse(null);
    if (label != null) {
      v.setLabel(label, false, false);
    }
    ElementHelper.attachProperties(v, VertexProperty.Cardinality.single, keyValues);
    return v;
  }

  /**
   * @return the vertices with the given ids (or vertices), or all vertices
   *         when none is given
   */
  @SuppressWarnings("unchecked")
  @Override
  public Iterator<Vertex> vertices(Object... vertexIds) {
    if (vertexIds == null || vertexIds.length == 0) {
      return (Iterator<Vertex>) (Iterator<?>) vertices();
    }
    List<Vertex> list = new ArrayList<Vertex>();
    for (Object id : vertexIds) {
      OracleVertexBase v = getVertex((id instanceof Vertex) ? ((Vertex) id).id() : id);
      if (v != null) {
        list.add(v);
      }
    }
    return list.iterator();
  }

  /**
   * @return the edges with the given ids (or edges), or all edges when none is
   *         given
   */
  @SuppressWarnings("unchecked")
  @Override
  public Iterator<Edge> edges(Object... edgeIds) {
    if (edgeIds == null || edgeIds.length == 0) {
      return (Iterator<Edge>) (Iterator<?>) edges();
    }
    List<Edge> list = new ArrayList<Edge>();
    for (Object id : edgeIds) {
      OracleEdgeBase e = getEdge((id instanceof Edge) ? ((Edge) id).id() : id);
      if (e != null) {
        list.add(e);
      }
    }
    return list.iterator();
  }

  @Override
  public <C extends GraphComputer> C compute(Class<C> graphComputerClass) {
    throw Graph.Exceptions.graphComputerNotSupported();
  }

  @Override
  public GraphComputer compute() {
    throw Graph.Exceptions.graphComputerNotSupported();
  }

  @Override
  public Transaction tx() {
    throw Graph.Exceptions.transactionsNotSupported();
  }

  @Override
  public Graph.Variables variables() {
    throw Graph.Exceptions.variablesNotSupported();
  }

  @Override
  public Configuration configuration() {
    throw new UnsupportedOperationException("configuration: not kept by this graph");
  }
}
