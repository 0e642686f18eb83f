package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.SQLUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.rdbms.loader.RdbmsDataLoaderConfig;
import oracle.pg.rdbms.loader.RdbmsFlatFileGraphLoader;
import oracle.pg.rdbms.loader.RdbmsFlatFileGraphMerger;
import oracle.pg.rdbms.loader.exttab.ExternalTableDataLoaderConfig;
import oracle.pg.rdbms.loader.jdbc.JdbcDataLoaderConfig;
import oracle.pg.rdbms.loader.sqlldr.SqlLoaderDataLoaderConfig;

/**
 * OraclePropertyGraphDataLoader provides method to load large amount of vertex or edge data into
 * OraclePropertyGraph instance.
 */
public class OraclePropertyGraphDataLoader {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphDataLoader.class);
  /**
   * Read once when the class initialises. Later changes in Parameters are not seen by this field.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  /**
   * Regular Flat File Type.
   * */
  public final static int REGULARFILE = 0;
  /**
   * Named Pipe File Type.
   * */
  public final static int NAMEDPIPE = 1;
  /**
   * In Memory Piped Stream Type.
   * */
  public final static int PIPEDSTREAM = 2;

  /**
   * (For backward compatibility purpose)
   * Returns a splitter flag from type int.
   * @param flag Input type int flag for a RdbDataLoaderConfig.SplitterType flag.
   * @return RdbDataLoaderConfig.SplitterType flag that equivalently represents input int splitter flag.
   */
  public static RdbmsDataLoaderConfig.SplitterType getSplitterFlagFromInt(int flag) {
    // Any int other than the three constants falls through to REGULARFILE rather than failing. 0
    // gives REGULARFILE, 1 gives NAMEDPIPE, 2 gives PIPEDSTREAM, and 7 or -1 also give
    // REGULARFILE. The mapping depends on the three constants keeping distinct values.
    RdbmsDataLoaderConfig.SplitterType tmp = RdbmsDataLoaderConfig.SplitterType.REGULARFILE;
    if (flag == OraclePropertyGraphDataLoader.REGULARFILE)
      tmp = RdbmsDataLoaderConfig.SplitterType.REGULARFILE;
    else if (flag == OraclePropertyGraphDataLoader.NAMEDPIPE)
      tmp = RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE;
    else if (flag == OraclePropertyGraphDataLoader.PIPEDSTREAM)
      tmp = RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM;
    return tmp;
  }

  /**
   * Default pipe size for data loading.
   * */
  static int PIPE_SIZE = Parameters.getInstance().getDefPipeSize();

  /**
   * Constructs a new instance of OraclePropertyGraphDataLoader.
   */
  private OraclePropertyGraphDataLoader() {
    super();
  }

  /**
   * Returns a new object on every call. The class has only static fields, so separate instances
   * behave the same.
   */
  public static OraclePropertyGraphDataLoader getInstance() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getInstance: start");
    }
    OraclePropertyGraphDataLoader opgDataLoader = new OraclePropertyGraphDataLoader();
    return opgDataLoader;
  }

  /**
   * Generates and loads vertex instances and edge instances from delimited input data files.
   * @param  opg  OraclePropertyGraph instance.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param iDop Level of parallelism.
   * @throws Exception
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop) throws Exception {
    // Defaults are a batch size of 1000, index rebuild on, and an option string whose leading
    // comma leaves its first comma-separated field empty. Following the chain, loadData(opg, v, e,
    // 4) ends up with PIPEDSTREAM, no prefix, a null tablespace, 1 partition at offset 0, no lines
    // skipped, all lines read (-1), ID offsets 0 and DOP 4.
    loadData(opg, oV, oE, iDop, 1000, true, ",pdml=t,pddl=t,no_dup=t");
  }

  /**
   * Same as {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop)} with user
   * defined batch size, index rebuild flag and options.
   * @param iBatchSize
   *        Number of vertices to be committed in a batch, when loading vertices using JDBC and commiting in batch mode.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before loading data.
   *        If true, all indices are dropped before the load operation and
   *        are recreated after the load operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize,
      boolean bRebuildIndex, String szOption) throws Exception {
    // Each source becomes a one-element array. A comma-delimited name string stays a single array
    // element at this level.
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, iBatchSize, bRebuildIndex,
        szOption);
  }

  /**
   * (For backward compatibility purpose)
   * Same as {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int splitterFlag,
      int iBatchSize, boolean bRebuildIndex, String szOption) throws Exception {
    // The int flag goes through getSplitterFlagFromInt, so an unknown int becomes REGULARFILE at
    // this point. It never reaches the PIPEDSTREAM fallback in loadData(config).
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, getSplitterFlagFromInt(splitterFlag),
        iBatchSize, bRebuildIndex, szOption);
  }

  /**
   * Same as {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szOption) throws Exception {
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, iBatchSize,
        bRebuildIndex, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * And with a tablespace for the temporary metadata table.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szTbs
   *        Database Tablespace name for temporary metadata table created temporarily.
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szTbs, String szOption) throws Exception {
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, iBatchSize,
        bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * And with user-defined database stage directory as prefix for generated pipe files.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, szPrefix,
        iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = PIPEDSTREAM.
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iPartitions,
      int iOffset, int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    // Still ends as PIPEDSTREAM, because this overload has no splitter argument and the array form
    // it calls always passes PIPEDSTREAM.
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, iPartitions, iOffset, iBatchSize,
        bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadData(opg, new Object[] { oV }, new Object[] { oE }, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, int splitterFlag, String szPrefix, int iBatchSize, boolean bRebuildIndex,
      String szTbs, String szOption) throws Exception {
    // The int flag is mapped through getSplitterFlagFromInt, so an unknown int becomes REGULARFILE
    // before the central method sees it.
    loadData(opg, new Object[] { oV }, new Object[] { oE }, lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, getSplitterFlagFromInt(splitterFlag), szPrefix, iBatchSize,
        bRebuildIndex, szTbs, szOption, null);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object oV, Object oE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadData(opg, new Object[] { oV }, new Object[] { oE }, lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs,
        szOption, null);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, int, boolean, String, String)}
   * but with input source overloaded to an array of single vertex/edge input file/stage directory.
   * */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Passes no DataLoaderListener.
    loadData(opg, oaV, oaE, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines,
        lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, splitterFlag,
        szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption,
        (DataLoaderListener) null);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * but with input source overloaded to an array of single vertex/edge input file/stage directory.
   * @throws Exception
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize,
      boolean bRebuildIndex, String szOption) throws Exception {
    // Without a splitter argument, the array form defaults to PIPEDSTREAM.
    loadData(opg, oaV, oaE, iDop, RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM, iBatchSize,
        bRebuildIndex, szOption);
  }

  /**
   * @throws Exception  Same as
   * {@link #loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szOption) throws Exception {
    // Null tablespace. validateTablespace passes null through without enquoting it.
    loadData(opg, oaV, oaE, iDop, splitterFlag, iBatchSize, bRebuildIndex, null, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szTbs, String szOption) throws Exception {

    // Default prefixes are "Chunk" for REGULARFILE and "Pipe" for NAMEDPIPE. PIPEDSTREAM, or any
    // other type, keeps a null prefix.
    String szDefaultPrefix = null;
    if (RdbmsDataLoaderConfig.SplitterType.REGULARFILE.equals(splitterFlag))
      szDefaultPrefix = "Chunk";
    if (RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE.equals(splitterFlag))
      szDefaultPrefix = "Pipe";

    loadData(opg, oaV, oaE, iDop, splitterFlag, szDefaultPrefix, iBatchSize, bRebuildIndex,
        szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition, starting at partition offset 0.
    loadData(opg, oaV, oaE, iDop, 1, 0, splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * @throws Exception  Same as
   * {@link #loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * But with in memory piped stream type to flow in split data.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iPartitions, int iOffset, int iBatchSize, boolean bRebuildIndex, String szTbs,
      String szOption) throws Exception {
    // No lines skipped (0), all lines read (-1), ID offsets 0. The splitter type is PIPEDSTREAM
    // with a null prefix, whatever the caller passed elsewhere.
    loadData(opg, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset,
        RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM, null, iBatchSize, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // No lines skipped (0), all lines read (-1), vertex and edge ID offsets 0. The caller's
    // splitter type and prefix pass through.
    loadData(opg, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset, splitterFlag,
        szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #loadData(OraclePropertyGraph opg, Object oV, Object oE, long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption)}
   * but with input sources be overloaded into arrays of multiple input Vertex/Edge source files/
   * stage directories as input, interface users can utilize the splitter
   * parameters to split each Vertex/Edge file into chunk files (with splitfile) or from each input Vertex/Edge
   * file create multiple piped file readers and corresponding piped file writers (with splitinmem)
   * so that multiple independent Vertex/Edge JDBC loader threads or
   * ExternalTable/SQL*Loader threads can process each chunk in parallel.
   * Notes: InMem option is only supported in Java API.
   * @param oaV Vertex File source array.
   * @param oaE Edge File source array.
   * @param lVertexSrcOffsetlines
   *        Number of vertex file lines to be skipped before the loading.
   * @param lEdgeSrcOffsetlines
   *        Number of edge file lines to be skipped before the loading.
   * @param lVertexSrcMaxlines
   *        Number of vertex file lines to be loaded, -1 to load all.
   * @param lEdgeSrcMaxlines
   *        Number of edge file lines to be loaded, -1 to load all.
   * @param lVertexIDOffset
   *        The offset(>=0) to be added to all source vertex IDs to
   *        form the generaged vertex IDs.
   * @param lEdgeIDOffset
   *        The offset(>=0) to be added to all source edge IDs to
   *        form the generaged edge IDs.
   * @param iDop Level of parallelism.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be loaded, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be loaded;
   *        so that multiple Vertex/Edge JDBC loader threads or
   *        ExternalTable/SQL*Loader threads can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   * @param iBatchSize
   *        Number of vertices to be committed in a batch, when loading vertices using JDBC and commiting in batch mode.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before loading data.
   *        If true, all indices are dropped before the load operation and
   *        are recreated after the load operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szTbs
   *        The name of tablespace for the temporary metadata table that will store source file names.
   *        By default the temporary table is stored to the default table space.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @param dll DataLoaderListener instance, for exception handling when uncaught exception occurs.
   * @throws Exception
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption, DataLoaderListener dll)
      throws Exception {

    // Builds the JDBC-based config from the positional arguments. DOP, partitions, offset,
    // splitter type, prefix, rebuild flag, tablespace and options travel inside it, and all checks
    // happen in loadData(config).
    JdbcDataLoaderConfig config = JdbcDataLoaderConfig.getInstance(lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, dll, splitterFlag, szPrefix, bRebuildIndex, szTbs, szOption);
    loadData(opg, oaV, oaE, config);

  }

  /**
   * Same as loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption)
   * using the given loader configuration.
   * @param opg OraclePropertyGraph instance.
   * @param oaV Vertex File source array.
   * @param oaE Edge File source array.
   * @param config DataLoader Configuration.
   * @throws Exception
   */
  public void loadData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      RdbmsDataLoaderConfig config) throws Exception {
    // Central load path. Every loadData, loadDataWithSqlLdr and loadDataWithExtTab overload ends
    // here. The passed config is changed in place (tablespace, and possibly splitter type and
    // DOP), and the caller sees those values after return.
    if (ms_log.isDebugEnabled())
      ms_log.debug("loadData: starts");

    // Taken before any validation, so both logged durations also include the owner check, the
    // edition query and the source checks.
    long lStartTime = System.currentTimeMillis();

    // Checked before anything dereferences opg. The owner check and the edition query below use
    // opg without further null checks.
    if (opg == null) {
      throw new IllegalArgumentException("loadData: property graph can not be null");
    }

    if (config == null) {
      throw new IllegalArgumentException(
          "loadData: OracleDataLoaderConfig can not be null");
    }
    /*
     * Validate sources and that the graph owner is the connection user
     */
    OraclePropertyGraphUtils.validateSources(oaV, "vertex");
    OraclePropertyGraphUtils.validateSources(oaE, "edge");

    // Throws UnsupportedOperationException when the enquoted connection user is not the graph
    // owner. This happens before any loader is built, so a non-owner call loads nothing.
    String szTbs = validateTablespace(opg, config.getTablespace());
    // The returned name is written back into the caller's config, so the loaders read the enquoted
    // form. A null or blank tablespace is written back unchanged.
    config.setTablespace(szTbs);

    /*
     * Fall back to piped stream for an unsupported splitter type
     */
    RdbmsDataLoaderConfig.SplitterType splitterFlag = config.getSplitterType();
    // Enum equals against a null splitter type is false, so a config with no splitter type at all
    // also lands in this branch and falls back to PIPEDSTREAM, just as any other value outside the
    // three listed types does.
    if (!RdbmsDataLoaderConfig.SplitterType.REGULARFILE.equals(splitterFlag)
        && !RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE.equals(splitterFlag)
        && !RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM.equals(splitterFlag)) {
      if (ms_log.isDebugEnabled())
        ms_log.error("loadData: splitter flag must be regular file (" + OraclePropertyGraphDataLoader.REGULARFILE
            + "), named pipe (" + OraclePropertyGraphDataLoader.NAMEDPIPE
            + "), or piped stream (" + OraclePropertyGraphDataLoader.PIPEDSTREAM
            + ") for JDBC-based loading; set to defaul("
            + OraclePropertyGraphDataLoader.PIPEDSTREAM + ")");
      // The call falls back to PIPEDSTREAM instead of throwing, so an unsupported splitter type
      // does not stop the load.
      splitterFlag = RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM;
      // Written back because the loaders below take the splitter type from config, not from this
      // local variable.
      config.setSplitterType(splitterFlag);
    }

    // Check if we are running in Standard Edition; if yes set DOP to 1 for
    // external tables
    if (!SQLUtils.isEnterpriseEditionDB(opg.getOracle().getConnection())) {
      // Only an ExternalTableDataLoaderConfig is forced to DOP 1 on a database that
      // isEnterpriseEditionDB reports as non-Enterprise. Any other config keeps the DOP it was
      // built with.
      if (config instanceof ExternalTableDataLoaderConfig) {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Setting DOP to 1 for external table in Standard Edition");
        // Set before the vertex and edge loaders are built, since both receive this same config
        // object.
        config.setDOP(1);
      }
    }

    /*
     * Start Vertex Loading
     */
    RdbmsFlatFileGraphLoader<OracleVertex> vertexLoader = new RdbmsFlatFileGraphLoader<OracleVertex>(
        oaV, OracleVertex.class, opg, config);
    // Runs the whole vertex phase first. The edge loader is created only after this call returns,
    // so the two phases never overlap.
    vertexLoader.executeFileSplitAndGraphLoadingTasks();
    long lVEndTime = System.currentTimeMillis();

    // Integer division truncates, so 2999 ms is logged as 2 seconds.
    long lDuration = (lVEndTime - lStartTime) / 1000;

    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: loaded vertices done in " + lDuration + " seconds");

    /*
     * Start Edge Loading
     */
    RdbmsFlatFileGraphLoader<OracleEdge> edgeLoader = new RdbmsFlatFileGraphLoader<OracleEdge>(oaE,
        OracleEdge.class, opg, config);
    // Edge phase, using the same config as the vertex phase.
    edgeLoader.executeFileSplitAndGraphLoadingTasks();
    long lEndTime = System.currentTimeMillis();
    // Measured from lStartTime, not from lVEndTime, so this is the total for both phases: 40 s of
    // vertices followed by 25 s of edges logs 65 seconds here.
    lDuration = (lEndTime - lStartTime) / 1000;

    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: done in " + lDuration + " seconds");

  }

  /**
   * Requests SQLLoader loading method.
   * Returns the loading of delimited files into a property graph using Oracle's SQL*Loader utility. The DbId string specifies the database ID to
   * which to connect. You can use tnsnames to resolve the connect string for the database. Alternatively, use Oracle host:port:SID format (for
   * example, myhost:1521:orcl).
   * @param opg
   *        The property graph into which to load the files.
   * @param szUser User name for SQL*Loader, it must have sysdba or sysoper role.
   * @param szPassword Password for SQL*Loader to connet to Database.
   * @param szDbId Database connection ID.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @param iDop Level of parallelism.
   * @param bNamedPipe Named Pipe option.
   * @param szSqlLoaderPath Path to SQL*Loader install, it must be visible to all director nodes.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before loading data.
   *        If true, all indices are dropped before the load operation and
   *        are recreated after the load operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @throws Exception
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szSqlLoaderPath,
      boolean bRebuildIndex, String szOption) throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szOption) throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szPrefix, szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, splitterFlag, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }
  
  /**
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int,
   *      int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @param iPartitions Number of partitions for piped files, it should be greater than or equal to iDop.
   * @param iOffset Offset of partition number to start for the data to be loaded, so that multiple SQL*Loader threads can write into partitions independently without interfering each other.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * See
   * {@link #loadData(oracle.pg.rdbms.OraclePropertyGraph, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, int, boolean, String, String)}
   * @throws Exception
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset,
      int iDop, int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag,
      String szPrefix, String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
        lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, splitterFlag, szPrefix,
        szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int, boolean, String, boolean, String)}
   * @throws Exception
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szSqlLoaderPath,
      boolean bRebuildIndex, String szOption) throws Exception {
    // Default prefix here is "Prefix", unlike the "Chunk" and "Pipe" defaults of the JDBC
    // overloads.
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, bNamedPipe, "Prefix",
        szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int, boolean, String, boolean, String)
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szOption) throws Exception {
    // Null tablespace, which validateTablespace returns unchanged.
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, bNamedPipe, szPrefix,
        szSqlLoaderPath, bRebuildIndex, null, szOption);
  }

  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    // true maps to NAMEDPIPE and false to REGULARFILE, so this boolean path never selects
    // PIPEDSTREAM.
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop,
        bNamedPipe ? RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE
            : RdbmsDataLoaderConfig.SplitterType.REGULARFILE, szPrefix, szSqlLoaderPath,
        bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String,  boolean, String)}
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition at offset 0. The splitter type is passed as given, with no PIPEDSTREAM
    // remapping at this level.
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, 1, 0, splitterFlag,
        szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int, int, int,
   *      RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @param iPartitions Number of partitions for piped files, it should be greater than or equal to iDop.
   * @param iOffset Offset of partition number to start for the data to be loaded, so that multiple SQL*Loader threads can write into partitions independently without interfering each other.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Skip 0 lines, read all lines (-1), ID offsets 0.
    loadDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset, splitterFlag, 
        szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Returns the connection user in the form produced by Util.enquoteNameSQLName, and that is the
   * form compared against getGraphOwner(). Every exception, runtime ones included, is wrapped in
   * OraclePropertyGraphException. Because this method declares no throws clause, that type must be
   * unchecked.
   */
  static String getCheckedUsername(OraclePropertyGraph opg) {
  	try {
      return Util.enquoteNameSQLName(opg.getOracle().getConnection(), opg.getOracle().getUsername());
  	} catch (Exception e) {
  		throw new OraclePropertyGraphException(e);
  	}
  }



  /**
   * See {@link #loadDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #loadDataWithSqlLdr(oracle.pg.rdbms.OraclePropertyGraph, String, String, String, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   */
  public void loadDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines, long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
      long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {

    // Besides the common settings, the SQL*Loader config carries szSqlLoaderPath and the szUser,
    // szPassword and szDbId connection values. The owner check still uses the connection of opg,
    // not szUser.
    SqlLoaderDataLoaderConfig config = SqlLoaderDataLoaderConfig.getInstance(
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
        lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, null, splitterFlag, szPrefix,
        szSqlLoaderPath, szUser, szPassword, szDbId, bRebuildIndex, szTbs, szOption);
    loadData(opg, oaV, oaE, config);

  }

  /*
   * EXTERNAL TABLES USING NAMED PIPES ---------------------------------------
   */

  /**
   * Requests External Tables loading method. szDir is the parent directory for the
   * named pipes. It must exist and must have executable permission. For example,
   * if "/foo/my/data" is passed as szDir, then named pipes go into
   * "/foo/my/data/pipes". It must be read/writable by the requesting JVM
   * process user, and read/writable (because FIFO open for reading requires
   * write permission) by the RDBMS server instance owner operating system
   * user. It must have executable permission by its ancestor directories.
   * Returns the loading of delimited files into a property graph using Oracle
   * External Tables.
   *
   * @param opg
   *          The property graph into which to load the files.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param iDop Level of parallelism.
   * @param bNamedPipe Named Pipe option.
   * @param szDir
   *        The directory containing the named pipes for the external table. If
   *        the directory does not exist or if qgm is not permitted to read/write
   *        files in the directory, then an error results. If an empty string is
   *        passed, then the value of the system property java.io.tmpdir is used
   *        (therefore not portable to PQA).
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before loading data.
   *        If true, all indices are dropped before the load operation and
   *        are recreated after the load operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szDir, boolean bRebuildIndex, String szOption) throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szDir,
        bRebuildIndex, szOption);
  }

  /**
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, boolean, String, boolean, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szOption)
      throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szPrefix,
        szDir, bRebuildIndex, szOption);
  }

  /**
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, boolean, String, boolean, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szTbs,
      String szOption) throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szPrefix,
        szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, szPrefix,
        szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      String szDir, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #loadDataWithExtTab(oracle.pg.rdbms.OraclePropertyGraph, Object[], Object[], long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    loadDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, String, boolean, String)}
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, boolean,
   *      String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szDir, boolean bRebuildIndex, String szOption) throws Exception {

    // Default prefix here is "Prefix", unlike the "Chunk" and "Pipe" defaults of the JDBC
    // overloads.
    loadDataWithExtTab(opg, oaV, oaE, iDop, bNamedPipe, "Prefix", szDir, bRebuildIndex, szOption);
  }

  /**
   * See {@link #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, String,
   *      boolean, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szOption)
      throws Exception {
    // Null tablespace, which validateTablespace returns unchanged.
    loadDataWithExtTab(opg, oaV, oaE, iDop, bNamedPipe, szPrefix, szDir, bRebuildIndex, null,
        szOption);

  }

  /**
   * @throws Exception
   *           See {@link #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *           String, boolean, String)}
   * Also with splitter related parameters.
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, String,
   *      boolean, String)
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szTbs,
      String szOption) throws Exception {
    // true maps to NAMEDPIPE and false to REGULARFILE. PIPEDSTREAM can only be reached through the
    // SplitterType overloads.
    loadDataWithExtTab(opg, oaV, oaE, iDop,
        bNamedPipe ? RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE
            : RdbmsDataLoaderConfig.SplitterType.REGULARFILE, szPrefix, szDir, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * See {@link #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @throws Exception
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object, Object, int, RdbmsDataLoaderConfig.SplitterType, String, String,
   *      boolean, String, String)
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition at offset 0.
    loadDataWithExtTab(opg, oaV, oaE, iDop, 1, 0, splitterFlag, szPrefix, szDir, bRebuildIndex,
        szTbs, szOption);
  }

  /**
   * See {@link #loadDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @throws Exception
   * @see #loadDataWithExtTab(OraclePropertyGraph, Object, Object, int, int, int, RdbmsDataLoaderConfig.SplitterType,
   *      String, String, boolean, String, String)
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      String szDir, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Skip 0 lines, read all lines (-1), ID offsets 0.
    loadDataWithExtTab(opg, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #loadDataWithExtTab(oracle.pg.rdbms.OraclePropertyGraph, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void loadDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {

    // The external-table config carries szDir. On a database that isEnterpriseEditionDB reports as
    // non-Enterprise, loadData(config) lowers its DOP to 1.
    ExternalTableDataLoaderConfig config = ExternalTableDataLoaderConfig.getInstance(
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
        lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset,null, splitterFlag, szPrefix, szDir,
        bRebuildIndex, szTbs, szOption);
    loadData(opg, oaV, oaE, config);

  }

  /*
   * Validates that the connection user is the graph owner before a bulk load.
   * The tablespace argument is not checked.
   */
  private void validateDbParams(OraclePropertyGraph opg, String szTbs) {
    String userName = getCheckedUsername(opg);
    String graphOwner = opg.getGraphOwner();
    if (!userName.equals(graphOwner)) {
      String msg =
          "Bulk load operation is not supported because you are not the graph owner";
      throw new UnsupportedOperationException(msg);
    }

    Connection conn;
    try {
      conn = opg.getOracle().getConnection();
      userName = Util.enquoteNameSQLName(conn, userName);
      graphOwner = Util.enquoteNameSQLName(conn, graphOwner);
    } catch (SQLException sqle) {
      throw new OraclePropertyGraphException(sqle);
    }
  }
  
  /*
   * Same graph owner check as validateDbParams. Returns the enquoted tablespace
   * name, or szTbs unchanged when it is null or blank.
   */
  private String validateTablespace(OraclePropertyGraph opg, String szTbs) {
    // The enquoted user name must equal getGraphOwner() exactly, since String.equals is
    // case-sensitive. A null graph owner also fails the check. Both central paths rely on this
    // check to reject a non-owner before any data is split or loaded.
    String userName = getCheckedUsername(opg);
    String graphOwner = opg.getGraphOwner();
    if (!userName.equals(graphOwner)) {
      String msg =
          "Bulk load operation is not supported because you are not the graph owner";
      throw new UnsupportedOperationException(msg);
    }

    Connection conn;
    try {
      conn = opg.getOracle().getConnection();
      userName = Util.enquoteNameSQLName(conn, userName);
      graphOwner = Util.enquoteNameSQLName(conn, graphOwner);
     // Only a non-null name with at least one non-space character is enquoted. null, "" and "   "
     // come back exactly as passed, without trimming.
     if(szTbs!=null && szTbs.trim().length()>0)
      szTbs = Util.enquoteNameSQLName(conn, szTbs);
      
      return szTbs;
    } catch (SQLException sqle) {
      // SQLException from the connection or from enquoting is rethrown as the unchecked
      // OraclePropertyGraphException, because this method declares no checked exceptions.
      throw new OraclePropertyGraphException(sqle);
    }
  }
  
  /**
   * Generates and merges vertex instances and edge instances from delimited input data files.
   * @param  opg  OraclePropertyGraph instance.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param iDop Level of parallelism.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop) throws Exception {
    // Same defaults as the four-argument loadData, except the option string has
    // USE_NEW_VAL_FOR_DUP_KEY=T in place of no_dup=t and ends with a trailing comma.
    mergeData(opg, oV, oE, iDop, 1000, true, ",pdml=t,pddl=t,USE_NEW_VAL_FOR_DUP_KEY=T,");
  }

  /**
   * Same as {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop)} with user
   * defined batch size, index rebuild flag and options.
   * @param iBatchSize
   *        Number of vertices to be committed in a batch, when loading vertices using JDBC and commiting in batch mode.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before loading data.
   *        If true, all indices are dropped before the load operation and
   *        are recreated after the load operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize,
      boolean bRebuildIndex, String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, iBatchSize, bRebuildIndex,
        szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, iBatchSize,
        bRebuildIndex, szOption);
  }

  /**
   * (For backward compatibility purpose)
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int splitterFlag,
      int iBatchSize, boolean bRebuildIndex, String szOption) throws Exception {
    // The int flag goes through getSplitterFlagFromInt, so an unknown int becomes REGULARFILE here
    // rather than the PIPEDSTREAM fallback of mergeData(config).
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, getSplitterFlagFromInt(splitterFlag),
        iBatchSize, bRebuildIndex, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * And with a tablespace for the temporary metadata table.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szTbs
   *        Database Tablespace name for temporary metadata table created temporarily.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szTbs, String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, iBatchSize,
        bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * And with user-defined database stage directory as prefix for generated pipe files.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, szPrefix,
        iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be merged, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be merged;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be merged, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be merged;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object oV, Object oE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeData(opg, new Object[] { oV }, new Object[] { oE }, lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iBatchSize, boolean bRebuildIndex, String szOption) throws Exception {
    // Without a splitter argument, the array form defaults to PIPEDSTREAM.
    mergeData(opg, oaV, oaE, iDop, RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM, iBatchSize,
        bRebuildIndex, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * with splitterFlag = REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szOption) throws Exception {
    // Null tablespace, passed through unchanged by validateTablespace.
    mergeData(opg, oaV, oaE, iDop, splitterFlag, iBatchSize, bRebuildIndex, null, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, int iBatchSize, boolean bRebuildIndex,
      String szTbs, String szOption) throws Exception {

    // Same default prefixes as loadData: "Chunk" for REGULARFILE, "Pipe" for NAMEDPIPE, null
    // otherwise.
    String szDefaultPrefix = null;
    if (RdbmsDataLoaderConfig.SplitterType.REGULARFILE.equals(splitterFlag))
      szDefaultPrefix = "Chunk";
    if (RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE.equals(splitterFlag))
      szDefaultPrefix = "Pipe";

    mergeData(opg, oaV, oaE, iDop, splitterFlag, szDefaultPrefix, iBatchSize, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition, starting at partition offset 0.
    mergeData(opg, oaV, oaE, iDop, 1, 0, splitterFlag, szPrefix, iBatchSize, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop, int iBatchSize, boolean bRebuildIndex, String szOption)}
   * Also with splitter related parameters.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be merged, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be merged;
   *        so that multiple VertexSplitterThread can write into partitions
   *        independently without interfering each other.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Same line and ID defaults as loadData: skip 0 lines, read all (-1), ID offsets 0.
    mergeData(opg, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset, splitterFlag,
        szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption);
  }

  /**
   * Same as
   * {@link #mergeData(oracle.pg.rdbms.OraclePropertyGraph, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, int, boolean, String, String)}
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Passes no DataLoaderListener.
    mergeData(opg, oaV, oaE, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines,
        lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, splitterFlag,
        szPrefix, iBatchSize, bRebuildIndex, szTbs, szOption, (DataLoaderListener) null);
  }

  /**
   * Same as
   * {@link #mergeData(OraclePropertyGraph opg, Object oV, Object oE, long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize, boolean bRebuildIndex, String szTbs, String szOption)}
   * but with input sources overloaded into arrays of multiple input Vertex/Edge source files/
   * stage directories as input, interface users can utilize the splitter
   * parameters to split each Vertex/Edge file into chunk files (with splitfile) or from each input Vertex/Edge
   * file create multiple piped file readers and corresponding piped file writers (with splitinmem)
   * so that multiple independent Vertex/Edge JDBC merger threads or
   * ExternalTable/SQL*Loader threads can process each chunk in parallel.
   * Notes: InMem option is only supported in Java API.
   * @param oaV Vertex File source array.
   * @param oaE Edge File source array.
   * @param lVertexSrcOffsetlines
   *        Number of vertex file lines to be skipped before the merging.
   * @param lEdgeSrcOffsetlines
   *        Number of edge file lines to be skipped before the merging.
   * @param lVertexSrcMaxlines
   *        Number of vertex file lines to be merged, -1 to meerge all.
   * @param lEdgeSrcMaxlines
   *        Number of edge file lines to be merged, -1 to merge all.
   * @param lVertexIDOffset
   *        The offset(>=0) to be added to all source vertex IDs to
   *        form the generaged vertex IDs.
   * @param lEdgeIDOffset
   *        The offset(>=0) to be added to all source edge IDs to
   *        form the generaged edge IDs.
   * @param iDop Level of parallelism.
   * @param iPartitions
   *        Number of partitions (or database table hash partitions) allocated for the
   *        data to be merged, larger number decreases the data contention on a single database
   *        table partition;
   *        and normally it would be twice the number of working threads.
   * @param iOffset
   *        Offset of partition number to start for the data to be merged;
   *        so that multiple Vertex/Edge JDBC merger threads or
   *        ExternalTable/SQL*Loader threads can write into partitions
   *        independently without interfering each other.
   * @param splitterFlag
   *        REGULARFILE, or NAMEDPIPE, or PIPEDSTREAM.
   * @param szPrefix
   *        Database dir path for the pipe file name prefix, it can be a comma-delimited string.
   *        When splitting each Vertex or Edge file into n pieces, it is a comma-delimited
   *        string containing (2*n-1) pipe file names or prefixes. The first n names or prefixes
   *        are for Vertex pipe file names and the latter (n-1) names or prefixes are for Edge
   *        pipe files.<br />
   *        <em>comma-delimited examples:</em><br />
   *        V1Pipe1,V1Pipe2,V1Pipe3,V2Pipe1,V2Pipe2,E1Pipe1,E1Pipe2,E2Pipe1,E2Pipe2 <br />
   *        or<br />
   *        V1Pipe,V2Pipe,E1Pipe,E2Pipe
   * @param iBatchSize
   *        Number of vertices to be merged in a batch, when merging vertices using JDBC and merging in batch mode.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before mergeing data.
   *        If true, all indices are dropped before the merge operation and
   *        are recreated after the merge operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szTbs
   *        The name of tablespace for the temporary metadata table that will store source file names.
   *        By default the temporary table is stored to the default table space.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @param dll DataLoaderListener instance, for exception handling when uncaught exception occurs.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, int iBatchSize,
      boolean bRebuildIndex, String szTbs, String szOption, DataLoaderListener dll)
      throws Exception {

    JdbcDataLoaderConfig config = JdbcDataLoaderConfig.getInstance(lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, dll, splitterFlag, szPrefix, bRebuildIndex, szTbs, szOption);
    // Builds the same JDBC-based config as the load path. The merge flag is set only later, inside
    // mergeData(config).
    mergeData(opg, oaV, oaE, config);
  }

  /**
   * Same as
   * {@link #mergeData(oracle.pg.rdbms.OraclePropertyGraph, Object[], Object[], long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, int, boolean, String, String, oracle.pg.common.DataLoaderListener)}
   * using the given loader configuration.
   * @param opg OraclePropertyGraph instance.
   * @param oaV Vertex File source array.
   * @param oaE Edge File source array.
   * @param config DataLoader Configuration.
   * @throws Exception
   */
  public void mergeData(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      RdbmsDataLoaderConfig config) throws Exception {

    // Central merge path, reached by every mergeData, mergeDataWithSqlLdr and mergeDataWithExtTab
    // overload. It follows the same steps as loadData(config), except that the owner and
    // tablespace step comes first and the config is marked as a merge.
    if (ms_log.isDebugEnabled())
      ms_log.debug("mergeData: starts");

    // Taken before validation, so the logged durations include the owner check, the source checks
    // and the edition query.
    long lStartTime = System.currentTimeMillis();

    if (opg == null) {
      throw new IllegalArgumentException("mergeData: property graph can not be null");
    }

    if (config == null) {
      throw new IllegalArgumentException(
          "mergeData: OracleDataLoaderConfig can not be null");
    }

    /*
     * Validate that the graph owner is the connection user
     */
    String szTbs = validateTablespace(opg, config.getTablespace());
    // The enquoted tablespace, or null or blank unchanged, is stored back into the caller's
    // config.
    config.setTablespace(szTbs);
    
    // Sources are checked only after the owner check. A non-owner caller therefore gets
    // UnsupportedOperationException whatever the sources are. loadData(config) runs these two
    // steps in the opposite order.
    OraclePropertyGraphUtils.validateSources(oaV, "vertex");
    OraclePropertyGraphUtils.validateSources(oaE, "edge");

    /*
     * Fall back to piped stream for an unsupported splitter type
     */
    RdbmsDataLoaderConfig.SplitterType splitterFlag = config.getSplitterType();
    // A null splitter type also fails all three equals tests and falls back to PIPEDSTREAM.
    if (!RdbmsDataLoaderConfig.SplitterType.REGULARFILE.equals(splitterFlag)
        && !RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE.equals(splitterFlag)
        && !RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM.equals(splitterFlag)) {
      if (ms_log.isDebugEnabled())
        ms_log.error("loadData: splitter flag must be regular file (" + OraclePropertyGraphDataLoader.REGULARFILE
            + "), named pipe (" + OraclePropertyGraphDataLoader.NAMEDPIPE
            + "), or piped stream (" + OraclePropertyGraphDataLoader.PIPEDSTREAM
            + ") for JDBC-based loading; set to defaul("
            + OraclePropertyGraphDataLoader.PIPEDSTREAM + ")");
      splitterFlag = RdbmsDataLoaderConfig.SplitterType.PIPEDSTREAM;
      // Written back so that the merger and the loader read the fallback value from config.
      config.setSplitterType(splitterFlag);
    }

    // set it to be a merge operation
    config.setMergeData(true);

    // Check if we are running in Standard Edition; if yes set DOP to 1 for
    // external tables
    if (!SQLUtils.isEnterpriseEditionDB(opg.getOracle().getConnection())) {
      // Only an ExternalTableDataLoaderConfig is lowered to DOP 1 on a non-Enterprise database.
      // Other configs keep their DOP.
      if (config instanceof ExternalTableDataLoaderConfig) {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Setting DOP to 1 for external table in Standard Edition");
        // Set before the vertex merger and edge loader are built on this config.
        config.setDOP(1);
      }
    }

    /*
     * Start Vertex Merging
     */
    RdbmsFlatFileGraphMerger<OracleVertex> vertexLoader = new RdbmsFlatFileGraphMerger<OracleVertex>(
        oaV, OracleVertex.class, opg, config);
    // The vertex phase uses RdbmsFlatFileGraphMerger on a config whose merge flag was set just
    // above. That flag stays set on the caller's config object after return, and loadData(config)
    // never clears it, so passing the same config object to loadData later still carries the merge
    // flag.
    vertexLoader.executeFileSplitAndGraphLoadingTasks();
    long lVEndTime = System.currentTimeMillis();

    // Whole seconds, truncated: 1999 ms logs as 1.
    long lDuration = (lVEndTime - lStartTime) / 1000;

    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: loaded vertices done in " + lDuration + " seconds");

    /*
     * Start Edge Merging
     */
    RdbmsFlatFileGraphLoader<OracleEdge> edgeLoader = new RdbmsFlatFileGraphLoader<OracleEdge>(oaE,
        OracleEdge.class, opg, config);
    // Edges go through RdbmsFlatFileGraphLoader, not the merger, using the same config object that
    // carries the merge flag. They start only after the vertex call has returned.
    edgeLoader.executeFileSplitAndGraphLoadingTasks();
    long lEndTime = System.currentTimeMillis();
    // Total from lStartTime, covering both the vertex and the edge phases.
    lDuration = (lEndTime - lStartTime) / 1000;

    if (ms_log.isDebugEnabled())
      ms_log.debug("mergeData: done in " + lDuration + " seconds");

  }

  /**
   * Requests SQLLoader merging method.
   * Returns the merging of delimited files into a property graph using Oracle's SQL*Loader utility. The DbId string specifies the database ID to
   * which to connect. You can use tnsnames to resolve the connect string for the database. Alternatively, use Oracle host:port:SID format (for
   * example, myhost:1521:orcl).
   * @param opg
   *        The property graph into which to load the files.
   * @param szUser User name for SQL*Loader, it must have sysdba or sysoper role.
   * @param szPassword Password for SQL*Loader to connet to Database.
   * @param szDbId Database connection ID.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @param iDop Level of parallelism.
   * @param bNamedPipe Named Pipe option.
   * @param szSqlLoaderPath Path to SQL*Loader install, it must be visible to all director nodes.
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before mergeing data.
   *        If true, all indices are dropped before the merge operation and
   *        are recreated after the merge operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @throws Exception
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szSqlLoaderPath,
      boolean bRebuildIndex, String szOption) throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szOption) throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szPrefix, szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, bNamedPipe, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, splitterFlag, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }
  
  /**
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int,
   *      int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @param iPartitions Number of partitions for piped files, it should be greater or equal than iDop.
   * @param iOffset Offset of partition number to start for the data to be loaded, so that multiple SQL*Loader threads can write into partitions independently without interfering each other.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * See
   * {@link #mergeData(oracle.pg.rdbms.OraclePropertyGraph, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, int, boolean, String, String)}
   * @throws Exception
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object oV, Object oE, long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines, long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset,
      int iDop, int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag,
      String szPrefix, String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, new Object[] { oV }, new Object[] { oE },
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
        lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, splitterFlag, szPrefix,
        szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int, boolean, String, boolean, String)}
   * @throws Exception
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szSqlLoaderPath,
      boolean bRebuildIndex, String szOption) throws Exception {
    // Default prefix here is "Prefix", unlike the "Chunk" and "Pipe" defaults of the JDBC merge
    // overloads.
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, bNamedPipe, "Prefix",
        szSqlLoaderPath, bRebuildIndex, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szOption) throws Exception {
    // Null tablespace, which validateTablespace returns unchanged.
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, bNamedPipe, szPrefix,
        szSqlLoaderPath, bRebuildIndex, null, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param szTbs Database Tablespace name for temporary metadata table created temporarily.
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, boolean bNamedPipe, String szPrefix,
      String szSqlLoaderPath, boolean bRebuildIndex, String szTbs, String szOption)
      throws Exception {
    // true maps to NAMEDPIPE and false to REGULARFILE, so this boolean path never selects
    // PIPEDSTREAM.
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop,
        bNamedPipe ? RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE
            : RdbmsDataLoaderConfig.SplitterType.REGULARFILE, szPrefix, szSqlLoaderPath,
        bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String,  boolean, String)}
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int,
   *      boolean, String, boolean, String)
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix Database dir path for the pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition at offset 0. The splitter type is passed as given.
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, iDop, 1, 0, splitterFlag,
        szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object, Object, int, int, int,
   *      RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @param iPartitions Number of partitions for piped files, it should be greater or equal than iDop.
   * @param iOffset Offset of partition number to start for the data to be loaded, so that multiple SQL*Loader threads can write into partitions independently without interfering each other.
   * @param splitterFlag REGULARFILE, NAMEDPIPE, and PIPEDSTREAM(not supported).
   * @param szPrefix pipe file name prefix.
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Skip 0 lines, read all lines (-1), ID offsets 0.
    mergeDataWithSqlLdr(opg, szUser, szPassword, szDbId, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset, splitterFlag,
        szPrefix, szSqlLoaderPath, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithSqlLdr(OraclePropertyGraph, String, String, String, Object[], Object[], int, boolean, String, boolean, String)}
   * @throws Exception
   * @see #mergeDataWithSqlLdr(oracle.pg.rdbms.OraclePropertyGraph, String, String, String, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   */
  public void mergeDataWithSqlLdr(OraclePropertyGraph opg, String szUser, String szPassword,
      String szDbId, Object[] oaV, Object[] oaE, long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines, long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
      long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions, int iOffset,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szSqlLoaderPath,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {

    // Same SQL*Loader config as the load path. mergeData(config) then marks it as a merge.
    SqlLoaderDataLoaderConfig config = SqlLoaderDataLoaderConfig.getInstance(lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, null, splitterFlag, szPrefix, szSqlLoaderPath, szUser,
        szPassword, szDbId, bRebuildIndex, szTbs, szOption);
    
    mergeData(opg, oaV, oaE, config);

  }

  /*
   * EXTERNAL TABLES USING NAMED PIPES ---------------------------------------
   */

  /**
   * Requests External Tables merging method. szDir is the parent directory for the
   * named pipes. It must exist and must have executable permission. For example,
   * if "/foo/my/data" is passed as szDir, then named pipes go into
   * "/foo/my/data/pipes". It must be read/writable by the requesting JVM
   * process user, and read/writable (because FIFO open for reading requires
   * write permission) by the RDBMS server instance owner operating system
   * user. It must have executable permission by its ancestor directories.
   * Returns the merging of delimited files into a property graph using Oracle
   * External Tables.
   *
   * @param opg
   *          The property graph into which to load the files.
   * @param oV Vertex data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />v1File1.txt,v1File2.txt,v1File3.txt<br />v2File1.txt,v2File2.txt)
   * @param oE Edge data source, it can be a comma-delimited file name string or a list of comma-delimited file name strings.
   * (<em>comma-delimited examples:</em><br />e1File1.txt,e1File2.txt,e1File3.txt<br />e2File1.txt,e2File2.txt)
   * @param iDop Level of parallelism.
   * @param bNamedPipe Named Pipe option.
   * @param szDir
   *        The directory containing the named pipes for the external table. If
   *        the directory does not exist or if qgm is not permitted to read/write
   *        files in the directory, then an error results. If an empty string is
   *        passed, then the value of the system property java.io.tmpdir is used
   *        (therefore not portable to PQA).
   * @param bRebuildIndex
   *        Flag indicating whether or not to drop all indices before merging data.
   *        If true, all indices are dropped before the merge operation and
   *        are recreated after the merge operation. The rebuilding of the indices
   *        might take longer than incrementally updating the indices for each new vertex and edge.
   * @param szOption
   *        Table-symbol (first parameter) is followed by a comma (,), then there is optional argument name =
   *        value pair concatenated by another commas (,). For the
   *        internal named pipe used by external table access, there are
   *        pipe_open_wait_time, defaulted to 120 seconds, and pipe_buf_size,
   *        defaulted to 32768 bytes (minimum 1024, maximum 1048576). For
   *        SQL*Loader case, there are sqlldr_total_timeout, defaulted to
   *        720000 milliseconds, and sqlldr_read_buf_size, defaulted to 32768
   *        bytes (minimum 1024, maximum 65536). For example, the string of
   *        "t,pipe_open_wait_time=30,sqlldr_read_buf_size=1024" controls
   *        that compress_table is on, pipe_open_wait_time is 30 seconds
   *        and sqlldr_read_buf_size is 1KB.
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szDir, boolean bRebuildIndex, String szOption) throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szDir,
        bRebuildIndex, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, boolean, String, boolean, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szOption)
      throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szPrefix,
        szDir, bRebuildIndex, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, boolean, String, boolean, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szTbs,
      String szOption) throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, bNamedPipe, szPrefix,
        szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, splitterFlag, szPrefix,
        szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[],
   *      int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      String szDir, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(oracle.pg.rdbms.OraclePropertyGraph, Object[], Object[], long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object oV, Object oE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    mergeDataWithExtTab(opg, new Object[] { oV }, new Object[] { oE }, lVertexSrcOffsetlines,
        lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, lVertexIDOffset, lEdgeIDOffset,
        iDop, iPartitions, iOffset, splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, String, boolean, String)}
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, boolean,
   *      String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szDir, boolean bRebuildIndex, String szOption) throws Exception {
    // Default prefix here is "Prefix", unlike the "Chunk" and "Pipe" defaults of the JDBC merge
    // overloads.
    mergeDataWithExtTab(opg, oaV, oaE, iDop, bNamedPipe, "Prefix", szDir, bRebuildIndex, szOption);
  }

  /**
   * See {@link #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, String,
   *      boolean, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szOption)
      throws Exception {
    // Null tablespace, which validateTablespace returns unchanged.
    mergeDataWithExtTab(opg, oaV, oaE, iDop, bNamedPipe, szPrefix, szDir, bRebuildIndex, null,
        szOption);

  }

  /**
   * @throws Exception
   *           See {@link #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *           String, boolean, String)}
   * Also with splitter related parameters.
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object, Object, int, boolean, String, String,
   *      boolean, String)
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      boolean bNamedPipe, String szPrefix, String szDir, boolean bRebuildIndex, String szTbs,
      String szOption) throws Exception {
    // true maps to NAMEDPIPE and false to REGULARFILE. PIPEDSTREAM can only be reached through the
    // SplitterType overloads.
    mergeDataWithExtTab(opg, oaV, oaE, iDop,
        bNamedPipe ? RdbmsDataLoaderConfig.SplitterType.NAMEDPIPE
            : RdbmsDataLoaderConfig.SplitterType.REGULARFILE, szPrefix, szDir, bRebuildIndex, szTbs,
        szOption);
  }

  /**
   * See {@link #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @throws Exception
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object, Object, int, RdbmsDataLoaderConfig.SplitterType, String, String,
   *      boolean, String, String)
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // One partition at offset 0.
    mergeDataWithExtTab(opg, oaV, oaE, iDop, 1, 0, splitterFlag, szPrefix, szDir, bRebuildIndex,
        szTbs, szOption);
  }

  /**
   * See {@link #mergeDataWithExtTab(OraclePropertyGraph, Object[], Object[], int, boolean,
   *      String, boolean, String)}
   * Also with splitter related parameters.
   * @throws Exception
   * @see #mergeDataWithExtTab(OraclePropertyGraph, Object, Object, int, int, int, RdbmsDataLoaderConfig.SplitterType,
   *      String, String, boolean, String, String)
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE, int iDop,
      int iPartitions, int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix,
      String szDir, boolean bRebuildIndex, String szTbs, String szOption) throws Exception {
    // Skip 0 lines, read all lines (-1), ID offsets 0.
    mergeDataWithExtTab(opg, oaV, oaE, 0L, 0L, -1L, -1L, 0L, 0L, iDop, iPartitions, iOffset,
        splitterFlag, szPrefix, szDir, bRebuildIndex, szTbs, szOption);
  }

  /**
   * @see #mergeDataWithExtTab(oracle.pg.rdbms.OraclePropertyGraph, Object, Object, long, long, long, long, long, long, int, int, int, RdbmsDataLoaderConfig.SplitterType, String, String, boolean, String, String)
   * @throws Exception
   */
  public void mergeDataWithExtTab(OraclePropertyGraph opg, Object[] oaV, Object[] oaE,
      long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines, long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines, long lVertexIDOffset, long lEdgeIDOffset, int iDop, int iPartitions,
      int iOffset, RdbmsDataLoaderConfig.SplitterType splitterFlag, String szPrefix, String szDir,
      boolean bRebuildIndex, String szTbs, String szOption) throws Exception {

    // Same external-table config as the load path. mergeData(config) marks it as a merge and may
    // lower its DOP to 1.
    ExternalTableDataLoaderConfig config = ExternalTableDataLoaderConfig.getInstance(
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
        lVertexIDOffset, lEdgeIDOffset, iDop, iPartitions, iOffset, null, splitterFlag, szPrefix, szDir,
        bRebuildIndex, szTbs, szOption);
    
    mergeData(opg, oaV, oaE, config);

  }
}
