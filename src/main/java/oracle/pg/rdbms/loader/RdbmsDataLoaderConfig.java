package oracle.pg.rdbms.loader;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.loader.OracleDataLoaderConfigBase;

/**
 * RdbmsDataLoaderConfig defines the preference for loading data
 *
 */
public abstract class RdbmsDataLoaderConfig extends OracleDataLoaderConfigBase {
  /**
   * Selects the loader class in RdbmsFlatFileGraphLoader.getDataLoader; JDBC and SQLLOADER pick
   * their own loaders, anything else the external table loader.
   */
  public static enum LoaderType {EXTERNALTABLE, SQLLOADER, JDBC};
  public static enum MergerType {EXTERNALTABLE, SQLLOADER, JDBC};

  private String m_szPrefix;
  private boolean m_bRebuildIndex;
  private String m_szTbs;
  private String m_szOptions = null;
  /**
   * Null by default, which getDataLoader treats the same as EXTERNALTABLE.
   */
  private LoaderType loaderType = null;

  /**
   * PIPEDSTREAM uses in-memory piped streams, NAMEDPIPE creates fifos with mkfifo, and REGULARFILE
   * writes chunk files; the last two live in the work directory.
   */
  public static enum SplitterType {REGULARFILE, NAMEDPIPE, PIPEDSTREAM};

  protected SplitterType m_splitterType; 
  
  /**
   * False unless setMergeData is called.
   */
  private boolean isMergeDataOn;
  
  /**
   * Leaves every field at its default; subclasses fill them in through the setters.
   */
  protected RdbmsDataLoaderConfig(){;}
  
  
  /**
   * Creates a config object with following supplied parameters.
   *
   * @param  lVertexSrcOffsetlines
   * @param  lEdgeSrcOffsetlines
   * @param  lVertexSrcMaxlines
   * @param  lEdgeSrcMaxlines
   * @param  lVertexIDOffset
   * @param  lEdgeIDOffset
   * @param  iDop Degree of Parallelism (DOP)
   * @param  iPartitions Total number of partitions
   * @param  iOffset Offset value in the case of partitions
   * @param  dll data loader listener
   * @param splitterType splitter type
   * @param  szPrefix prefix of the split files or named pipes
   * @param  bRebuildIndex rebuild index after data loading
   * @param  szTbs Tablespace
   * @param  szOptions loader options
   *
   */
  protected RdbmsDataLoaderConfig(long lVertexSrcOffsetlines
      , long lEdgeSrcOffsetlines
      , long lVertexSrcMaxlines
      , long lEdgeSrcMaxlines
      , long lVertexIDOffset
      , long lEdgeIDOffset
      , int iDop
      , int iPartitions
      , int iOffset
      , DataLoaderListener dll
      , SplitterType splitterType
      , String szPrefix
      , boolean bRebuildIndex
      , String szTbs
      , String szOptions)
  {
    // Values are stored as given; no range or null check is done here.
    setVertexSrcOffsetlines(lVertexSrcOffsetlines);
    setEdgeSrcMaxlines(lEdgeSrcMaxlines);
    setVertexSrcMaxlines(lVertexSrcMaxlines);
    setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
    setVertexIDOffset(lVertexIDOffset);
    setEdgeIDOffset(lEdgeIDOffset);
    setDOP(iDop);
    setTotalPartitions(iPartitions);
    setPartitionsOffset(iOffset);
    setDataLoaderListener(dll);
    setSplitterType(splitterType);
    setSplittedFilePrefix(szPrefix);
    setRebuildIndex(bRebuildIndex);
    setTablespace(szTbs);
    setOptions(szOptions);
  }
  
  
  
  public String getOptions()
  {
    return m_szOptions;
  }

  public void setOptions(String szOptions)
  {
    m_szOptions = szOptions;
  }

  public boolean rebuildIndex()
  {
    return m_bRebuildIndex;
  }

  public void setRebuildIndex(boolean rebuildIndex)
  {
    m_bRebuildIndex = rebuildIndex;
  }

  public String getTablespace()
  {
    return m_szTbs;
  }

  public void setTablespace(String szTbs)
  {
    m_szTbs = szTbs;
  }

  public String getSplittedFilePrefix()
  {
    return m_szPrefix;
  }

  public void setSplittedFilePrefix(String szPrefix)
  {
    m_szPrefix = szPrefix;
  }

  public SplitterType getSplitterType()
  {
    return m_splitterType;
  }

  public void setSplitterType(SplitterType splitterType)
  {
    m_splitterType = splitterType;
  }
  
  public LoaderType getLoaderType()
  {
	  return loaderType;
  }
  
  public void setLoaderType(LoaderType loaderType)
  {
	  this.loaderType = loaderType;
  }
  
  public void setMergeData(boolean isMergeDataOn)
  {
	  this.isMergeDataOn = isMergeDataOn;
  }
  
  public boolean isMergeDataOn()
  {
	  return this.isMergeDataOn;  
  }
}
