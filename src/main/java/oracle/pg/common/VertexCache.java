package oracle.pg.common;

/**
 * Cache of the vertex objects of one property graph, keyed by vertex id, with at
 * most as many vertices as the settings give (ParametersBase.getVertexCacheSize).
 */
public class VertexCache extends ElementCache<OracleVertexBase> {

  static SimpleLog ms_log = SimpleLog.getLog(VertexCache.class);

  private VertexCache(long lMaxSize) {
    super(lMaxSize);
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
}
