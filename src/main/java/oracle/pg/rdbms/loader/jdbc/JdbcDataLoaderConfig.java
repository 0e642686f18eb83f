/*
 * Configuration for the JDBC data loader. The package-private constructor passes every setting to
 * RdbmsDataLoaderConfig and then marks the loader type as JDBC. getInstance is the public way to
 * build one. getSplitterType accepts only three splitter kinds and replaces anything else with
 * PIPEDSTREAM the first time it is read.
 */
package oracle.pg.rdbms.loader.jdbc;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig;

/** 
 * Dataloader configuration object
 */
public class JdbcDataLoaderConfig extends RdbmsDataLoaderConfig
{
  /**
   * Package-private, so code outside this package must build instances through getInstance.
   */
  JdbcDataLoaderConfig(
    long lVertexSrcOffsetlines,
    long lEdgeSrcOffsetlines,
    long lVertexSrcMaxlines,
    long lEdgeSrcMaxlines,
    long lVertexIDOffset,
    long lEdgeIDOffset,
    int iDop, 
    int iPartitions, 
    int iOffset, 
    DataLoaderListener dll,
    SplitterType splitterType,
    String szPrefix, 
    boolean bRebuildIndex,
    String szTbs,
    String szOptions)
  {
    super(lVertexSrcOffsetlines,
          lEdgeSrcOffsetlines,
          lVertexSrcMaxlines,
          lEdgeSrcMaxlines,
          lVertexIDOffset,
          lEdgeIDOffset,
          iDop, 
          iPartitions, 
          iOffset,
          dll,
          splitterType,
          szPrefix, 
          bRebuildIndex,
          szTbs,
          szOptions);
    // Set after the base constructor has stored every other setting, so each config built here
    // reports the JDBC loader type.
    setLoaderType(LoaderType.JDBC);
  }

  /** Initialize a new dataloader configuration object
   */
  public static JdbcDataLoaderConfig getInstance(
    long lVertexSrcOffsetlines,
    long lEdgeSrcOffsetlines,
    long lVertexSrcMaxlines, 
    long lEdgeSrcMaxlines,
    long lVertexIDOffset,
    long lEdgeIDOffset,
    int iDop, 
    int iPartitions, 
    int iOffset,
    DataLoaderListener dll,
    SplitterType splitterType,
    String szPrefix, 
    boolean bRebuildIndex,
    String szTbs,
    String szOptions)
  {
    // Each call builds a new object; no instance is cached or shared.
    JdbcDataLoaderConfig config = 
      new JdbcDataLoaderConfig(lVertexSrcOffsetlines,
                               lEdgeSrcOffsetlines,
                               lVertexSrcMaxlines,
                               lEdgeSrcMaxlines,
                               lVertexIDOffset,
                               lEdgeIDOffset,
                               iDop,
                               iPartitions,
                               iOffset,
                               dll,
                               splitterType,
                               szPrefix, 
                               bRebuildIndex,
                               szTbs,
                               szOptions);
    return config;  
  }

  /** 
   * Tells us what kind of SplitterType was configured. If it is None, 
   * Some Loader Type Specific defaults may be assigned
   * @return SplitterType
   */
  @Override
  public SplitterType getSplitterType()
  {
    // A null splitter also fails all three equals checks, so null is replaced as well.
    if (!SplitterType.REGULARFILE.equals(m_splitterType) &&
        !SplitterType.PIPEDSTREAM.equals(m_splitterType) &&
        !SplitterType.NAMEDPIPE.equals(m_splitterType))
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("getSplitterType: splitter flag must be regular file (0) or named pipe (1) for SQL*Loader config; set to default(0)");
      // The field itself is overwritten, so later calls skip this branch and return the same
      // PIPEDSTREAM value.
      m_splitterType = SplitterType.PIPEDSTREAM;
    }
    return m_splitterType;
  }

} // JdbcDataLoaderConfig
