package oracle.pg.common.loader;

import java.io.InputStream;
import java.util.concurrent.Callable;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;

/**
 * A task that loads the streams of one element type into a graph, one
 * PropertyGraphLoader per stream; call() runs the whole load and returns the
 * number of items processed.
 */
public abstract class OracleDataLoader<T extends OracleElementBase> implements Callable<Long> {

  protected InputStream[] m_isa;
  protected PropertyGraphLoader<T>[] loaders = null;
  protected Class<T> elementType;
  protected OraclePropertyGraphBase opg;
  protected OracleDataLoaderConfigBase config;

  protected OracleDataLoader(InputStream[] isa, Class<T> elementType, OraclePropertyGraphBase opg,
                             OracleDataLoaderConfigBase config) throws Exception {
    m_isa = isa;
    this.elementType = elementType;
    this.opg = opg;
    this.config = config;
  }

  /**
   * @return the loader of stream idx
   */
  public abstract <T extends OracleElementBase> PropertyGraphLoader<T> getPropertyGraphLoader(InputStream is, int idx)
    throws Exception;

  /**
   * @return true once any task of the same load has failed
   */
  public boolean isTaskFailed() {
    return config.isTaskFailed();
  }
}
