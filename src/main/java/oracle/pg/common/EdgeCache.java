package oracle.pg.common;

/**
 * Cache of the edge objects of one property graph, keyed by edge id, with at
 * most as many edges as the settings give (ParametersBase.getEdgeCacheSize).
 */
public class EdgeCache extends ElementCache<OracleEdgeBase> {

  static SimpleLog ms_log = SimpleLog.getLog(EdgeCache.class);

  private EdgeCache(long lMaxSize) {
    super(lMaxSize);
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
}
