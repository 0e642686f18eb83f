/*
 * Holds the settings for loading graph data through external tables. It passes the shared line,
 * offset, parallelism, splitter and index settings up to RdbmsDataLoaderConfig, adds a directory
 * value and marks the config with the EXTERNALTABLE loader type.
 */
package oracle.pg.rdbms.loader.exttab;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig;

public class ExternalTableDataLoaderConfig extends RdbmsDataLoaderConfig
{
  private String m_szDirectory;

  ExternalTableDataLoaderConfig()
  {
    super();
  }

  ExternalTableDataLoaderConfig(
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
    String szDirectory,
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

    // The directory and loader type are set only after the base constructor has run, so
    // EXTERNALTABLE is stored whatever other arguments were passed.
    setDirectory(szDirectory);
    setLoaderType(LoaderType.EXTERNALTABLE);
  }

  public String getDirectory()
  {
    return m_szDirectory;
  }

  /**
   * Stores the value as given, with no validation, so null is kept as is.
   */
  public void setDirectory(String szDirOrSqlldrPath)
  {
    m_szDirectory = szDirOrSqlldrPath;
  }

  /**
   * Any splitter other than REGULARFILE or NAMEDPIPE, null included, is overwritten in
   * m_splitterType, so this getter changes state and later reads see REGULARFILE. The message is
   * written at error level, but only when debug logging is enabled.
   */
  @Override
  public SplitterType getSplitterType()
  {
    if (!SplitterType.REGULARFILE.equals(m_splitterType) &&
        !SplitterType.NAMEDPIPE.equals(m_splitterType))
    {
      if (ms_log.isDebugEnabled())
        ms_log.error("getSplitterType: splitter flag must be regular file (0) or named pipe (1) for external table config; set to default(0)");

      // reset to regular file
      m_splitterType = SplitterType.REGULARFILE;
    }

    return m_splitterType;
  }

  /**
   * The constructors are package-private, so this factory is how code outside the package builds
   * one; it passes every argument through unchanged.
   */
  public static ExternalTableDataLoaderConfig getInstance(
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
    String szDirectory,
    boolean bRebuildIndex,
    String szTbs,
    String szOptions)
  {
    ExternalTableDataLoaderConfig config =new ExternalTableDataLoaderConfig(
      lVertexSrcOffsetlines,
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
      szDirectory,
      bRebuildIndex,
      szTbs,
      szOptions);

    return config;
  }
}
