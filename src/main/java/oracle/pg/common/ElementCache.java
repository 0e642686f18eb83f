package oracle.pg.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the element objects of one property graph, keyed by element id. It
 * keeps the most recently used elements, up to a maximum size, so that one id
 * maps to one element object while it stays cached. VertexCache and EdgeCache
 * are its two kinds.
 */
class ElementCache<T extends OracleElementBase> {

  private final Map<Object, T> m_map;

  ElementCache(final long lMaxSize) {
    m_map = new LinkedHashMap<Object, T>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, T> eldest) {
        return size() > lMaxSize;
      }
    };
  }

  /**
   * @return the cached element with the given id, or null
   */
  public synchronized T get(Object id) {
    return m_map.get(id);
  }

  /**
   * Caches the element under its id, replacing any element cached under that id.
   */
  public synchronized void put(T e) {
    m_map.put(e.id(), e);
  }

  /**
   * Drops the element from the cache.
   */
  public synchronized void remove(T e) {
    m_map.remove(e.id());
  }

  /**
   * Drops every cached element.
   */
  public synchronized void clearCache() {
    m_map.clear();
  }
}
