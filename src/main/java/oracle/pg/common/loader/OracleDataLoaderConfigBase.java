package oracle.pg.common.loader;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.SimpleLog;

/**
 * Settings of a flat-file load shared by the splitter, the data loader and
 * the per-stream loaders: the lines of the vertex and edge sources to load,
 * the offsets added to the ids, the degree of parallelism and the partitions
 * over which the lines are spread. It also carries the failure flag that
 * these tasks share while one load runs.
 */
public abstract class OracleDataLoaderConfigBase {

  protected static SimpleLog ms_log = SimpleLog.getLog(OracleDataLoaderConfigBase.class);

  /** Number of rows sent to the database in one batch */
  private static final int DEFAULT_BATCH_SIZE = 1000;

  private long m_lVertexSrcOffsetlines = 0;
  private long m_lEdgeSrcOffsetlines = 0;
  private long m_lVertexSrcMaxlines = -1;
  private long m_lEdgeSrcMaxlines = -1;
  private long m_lVertexIDOffset = 0;
  private long m_lEdgeIDOffset = 0;
  private int m_iDop = 1;
  private int m_iTotalPartitions = 1;
  private int m_iPartitionsOffset = 0;
  private DataLoaderListener m_dll = null;

  /**
   * Set by the first task of a load that fails; every other task of the
   * same load reads it and stops.
   */
  private volatile boolean m_bTaskFailed = false;
  private Exception m_firstFailure = null;

  protected OracleDataLoaderConfigBase() {
  }

  /** Number of lines of the vertex sources skipped before loading */
  public long getVertexSrcOffsetlines() {
    return m_lVertexSrcOffsetlines;
  }

  public void setVertexSrcOffsetlines(long lVertexSrcOffsetlines) {
    m_lVertexSrcOffsetlines = lVertexSrcOffsetlines;
  }

  /** Number of lines of the edge sources skipped before loading */
  public long getEdgeSrcOffsetlines() {
    return m_lEdgeSrcOffsetlines;
  }

  public void setEdgeSrcOffsetlines(long lEdgeSrcOffsetlines) {
    m_lEdgeSrcOffsetlines = lEdgeSrcOffsetlines;
  }

  /** Number of lines of the vertex sources to load; negative for all */
  public long getVertexSrcMaxlines() {
    return m_lVertexSrcMaxlines;
  }

  public void setVertexSrcMaxlines(long lVertexSrcMaxlines) {
    m_lVertexSrcMaxlines = lVertexSrcMaxlines;
  }

  /** Number of lines of the edge sources to load; negative for all */
  public long getEdgeSrcMaxlines() {
    return m_lEdgeSrcMaxlines;
  }

  public void setEdgeSrcMaxlines(long lEdgeSrcMaxlines) {
    m_lEdgeSrcMaxlines = lEdgeSrcMaxlines;
  }

  /** Added to every vertex id read, including the source and destination ids of edges */
  public long getVertexIDOffset() {
    return m_lVertexIDOffset;
  }

  public void setVertexIDOffset(long lVertexIDOffset) {
    m_lVertexIDOffset = lVertexIDOffset;
  }

  /** Added to every edge id read */
  public long getEdgeIDOffset() {
    return m_lEdgeIDOffset;
  }

  public void setEdgeIDOffset(long lEdgeIDOffset) {
    m_lEdgeIDOffset = lEdgeIDOffset;
  }

  /** Degree of parallelism: the number of streams the sources are split into */
  public int getDOP() {
    return m_iDop;
  }

  public void setDOP(int iDop) {
    m_iDop = iDop;
  }

  /** Number of partitions the lines are spread over, by element id */
  public int getTotalPartitions() {
    return m_iTotalPartitions;
  }

  public void setTotalPartitions(int iTotalPartitions) {
    m_iTotalPartitions = iTotalPartitions;
  }

  /** Number of the stream that takes the first partition */
  public int getPartitionsOffset() {
    return m_iPartitionsOffset;
  }

  public void setPartitionsOffset(int iPartitionsOffset) {
    m_iPartitionsOffset = iPartitionsOffset;
  }

  public void setDataLoaderListener(DataLoaderListener dll) {
    m_dll = dll;
  }

  public int getBatchSize() {
    return DEFAULT_BATCH_SIZE;
  }

  boolean isTaskFailed() {
    return m_bTaskFailed;
  }

  void setTaskFailed(boolean bTaskFailed) {
    m_bTaskFailed = bTaskFailed;
    if (!bTaskFailed) {
      m_firstFailure = null;
    }
  }

  /**
   * Sets the failure flag; the failure that sets it is kept.
   * @return the kept failure, which the tasks that it stopped throw in place of their own
   */
  synchronized Exception keepFirstFailure(Exception ex) {
    if (!m_bTaskFailed) {
      m_bTaskFailed = true;
      m_firstFailure = ex;
    }
    return (m_firstFailure != null) ? m_firstFailure : ex;
  }
}
