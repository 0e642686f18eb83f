package oracle.pg.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the vertex objects of one property graph, keyed by vertex id. It
 * keeps the most recently used vertices, up to the size the settings give
 * (ParametersBase.getVertexCacheSize), so that one id maps to one vertex object
 * while it stays cached.
 */
public class VertexCache {

  static SimpleLog ms_log = SimpleLog.getLog(VertexCache.class);

  private final Map<Object, OracleVertexBase> m_map;

  private VertexCache(final long lMaxSize) {
    m_map = new LinkedHashMap<Object, OracleVertexBase>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, OracleVertexBase> eldest) {
        return size() > lMaxSize;
      }
    };
  }

  /**
   * Creates the vertex cache of the given graph.
   */
  public static VertexCache getInstance(OraclePropertyGraphBase opg) {
    long lSize = ParametersBase.getInstance().getVertexCacheSize();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getInstance: cache size ", Long.valueOf(lSize));
    }
    return new VertexCache(lSize);
  }

  /**
   * @return the cached vertex with the given id, or null
   */
  public synchronized OracleVertexBase get(Object id) {
    return m_map.get(id);
  }

  /**
   * Caches the vertex under its id, replacing any vertex cached under that id.
   */
  public synchronized void put(OracleVertexBase v) {
    m_map.put(v.id(), v);
  }

  /**
   * Drops the vertex from the cache.
   */
  public synchronized void remove(OracleVertexBase v) {
    m_map.remove(v.id());
  }

  /**
   * Drops every cached vertex.
   */
  public synchronized void clearCache() {
    m_map.clear();
  }
}
