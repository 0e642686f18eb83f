package oracle.pg.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the edge objects of one property graph, keyed by edge id. It
 * keeps the most recently used edges, up to the size the settings give
 * (ParametersBase.getEdgeCacheSize), so that one id maps to one edge object
 * while it stays cached.
 */
public class EdgeCache {

  static SimpleLog ms_log = SimpleLog.getLog(EdgeCache.class);

  private final Map<Object, OracleEdgeBase> m_map;

  private EdgeCache(final long lMaxSize) {
    m_map = new LinkedHashMap<Object, OracleEdgeBase>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, OracleEdgeBase> eldest) {
        return size() > lMaxSize;
      }
    };
  }

  /**
   * Creates the edge cache of the given graph.
   */
  public static EdgeCache getInstance(OraclePropertyGraphBase opg) {
    long lSize = ParametersBase.getInstance().getEdgeCacheSize();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getInstance: cache size ", Long.valueOf(lSize));
    }
    return new EdgeCache(lSize);
  }

  /**
   * @return the cached edge with the given id, or null
   */
  public synchronized OracleEdgeBase get(Object id) {
    return m_map.get(id);
  }

  /**
   * Caches the edge under its id, replacing any edge cached under that id.
   */
  public synchronized void put(OracleEdgeBase e) {
    m_map.put(e.id(), e);
  }

  /**
   * Drops the edge from the cache.
   */
  public synchronized void remove(OracleEdgeBase e) {
    m_map.remove(e.id());
  }

  /**
   * Drops every cached edge.
   */
  public synchronized void clearCache() {
    m_map.clear();
  }
}
