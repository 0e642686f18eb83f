package oracle.pg.common.loader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

/**
 * Loads vertex or edge flat files in parallel. The lines of the sources are
 * split over dop streams (chunk files, named pipes or piped streams that the
 * subclass prepares), and the data loader of the subclass loads the streams.
 *
 * The sources are file names, each entry possibly a comma-delimited list of
 * names; their lines are taken in order as one input. The first
 * SrcOffsetlines lines are skipped and at most SrcMaxlines lines are loaded
 * (all when negative); blank lines after them are dropped and not counted.
 * The ID offsets are added to the element ids (for edges the vertex offset
 * also to the source and destination ids). With one
 * partition the loaded lines are dealt to the streams in turn, starting at
 * stream PartitionsOffset; with more, a line goes to partition
 * (id mod TotalPartitions), and partition p to stream
 * ((p + PartitionsOffset) mod dop), so all lines of one element go to the
 * same stream.
 *
 * Each stream is written by its own splitter thread, which reads the sources
 * itself, so a stream whose reader is slow or not yet open holds up no other
 * stream. Chunk files are written completely before the loader starts; pipes
 * are written while the loader reads them.
 */
public abstract class OracleFlatFileGraphLoader<T extends OracleElementBase> {

  static SimpleLog ms_log = SimpleLog.getLog(OracleFlatFileGraphLoader.class);

  protected OutputStream[] osa = null;
  protected InputStream[] isa = null;
  /** Buffer size of piped streams */
  protected int PIPE_SIZE = ParametersBase.getInstance().getDefPipeSize();
  protected OracleDataLoaderConfigBase config;
  protected OracleDataLoader<T> dataloader = null;
  protected Class<T> elementType;
  protected OraclePropertyGraphBase opg;
  protected String filePrefix;

  private Object[] m_oaSources;
  private List<File> m_listSourceFiles;

  /** Milliseconds runTasks waits for a task to finish before it looks at the failure flag again */
  private static final long WAIT_ROUND_MS = 200;

  /** Rounds without progress after which runTasks gives up splitters that stay blocked */
  private static final int ABANDON_WAIT_ROUNDS = 50;

  /** The failure that stopped the load first */
  private Throwable m_firstFailure = null;

  /**
   * @throws FileNotFoundException if a source file does not exist or cannot be read
   */
  public OracleFlatFileGraphLoader(Object[] sources, Class<T> elementType, OraclePropertyGraphBase opg,
                                   OracleDataLoaderConfigBase config, String filePrefix)
    throws Exception {
    this.elementType = elementType;
    this.opg = opg;
    this.config = config;
    this.filePrefix = filePrefix;
    m_oaSources = sources;
    m_listSourceFiles = getSourceFiles(sources);
  }

  /**
   * Creates osa (and isa for streams read in this process) with one entry per stream.
   */
  public abstract void prepareStreams(Object[] sources) throws IOException, SQLException;

  protected abstract OracleDataLoader<T> getDataLoader() throws Exception;

  /**
   * Splits the sources into the streams and loads them; returns when both are done.
   *
   * @throws Exception the first failure of the splitting or the loading
   */
  public void executeFileSplitAndGraphLoadingTasks() throws Exception {
    config.setTaskFailed(false);
    m_firstFailure = null;
    prepareStreams(m_oaSources);

    // A chunk file or named pipe gets a reading side that opens the file when first read: loaders
    // that read their stream in this process use it, the others never open it.
    boolean bPipes = false;
    for (int i = 0; i < osa.length; i++) {
      if (osa[i] instanceof DelayedFileOutputStream) {
        String szFileName = ((DelayedFileOutputStream) osa[i]).m_szFileName;
        if (isa[i] == null) {
          isa[i] = new DelayedFileInputStream(szFileName);
        }
        bPipes = bPipes || isNamedPipe(szFileName);
      } else if (osa[i] instanceof PipedOutputStream) {
        bPipes = true;
      }
    }

    List<Callable<Long>> listTasks = new ArrayList<Callable<Long>>();
    for (int i = 0; i < osa.length; i++) {
      listTasks.add(new SplitterTask(i));
    }

    try {
      if (bPipes) {
        dataloader = getDataLoader();
        listTasks.add(dataloader);
        runTasks(listTasks);
      } else {
        runTasks(listTasks);
        dataloader = getDataLoader();
        dataloader.call();
      }
    } finally {
      // Each splitter closes its own stream. A file stream whose splitter never ran was never
      // opened, and closing it would open it, which waits for a reader on a named pipe.
      for (int i = 0; i < osa.length; i++) {
        if (!(osa[i] instanceof DelayedFileOutputStream)) {
          OraclePropertyGraphUtilsBase.quietlyClose(osa[i]);
        }
        OraclePropertyGraphUtilsBase.quietlyClose(isa[i]);
      }
    }
  }

  /**
   * Runs the tasks in parallel and waits for them. The first failure sets the failure flag of the
   * load, and from then on the pipes are released so that no task stays blocked on them. A
   * splitter can still stay blocked in opening a named pipe that the loader has already deleted;
   * once the other tasks are done, such splitters are given up after ABANDON_WAIT_ROUNDS rounds
   * without progress (their threads are daemon threads). Splitters still running that long after
   * the loader has finished without failure make the load fail.
   */
  private void runTasks(List<Callable<Long>> listTasks) throws Exception {
    ExecutorService executor = Executors.newFixedThreadPool(listTasks.size(), runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    });
    CompletionService<Long> completionService = new ExecutorCompletionService<Long>(executor);
    Throwable lastFailure = null;
    List<Future<Long>> listSplitterFutures = new ArrayList<Future<Long>>();
    try {
      for (Callable<Long> task : listTasks) {
        Future<Long> future = completionService.submit(task);
        if (task instanceof OracleFlatFileGraphLoader.SplitterTask) {
          listSplitterFutures.add(future);
        }
      }
      int iDone = 0;
      int iSplittersDone = 0;
      int iIdleRounds = 0;
      while (iDone < listTasks.size()) {
        Future<Long> future = completionService.poll(WAIT_ROUND_MS, TimeUnit.MILLISECONDS);
        if (future == null) {
          if (config.isTaskFailed()) {
            releasePipes();
          }
          // The loader is done and only splitters are left, without progress. A loader reads its
          // streams to the end, so once it is done a splitter still writing has lost its data.
          boolean bOnlySplittersLeft =
            iDone - iSplittersDone == listTasks.size() - listSplitterFutures.size();
          if (bOnlySplittersLeft && (config.isTaskFailed() || listSplitterFutures.size() < listTasks.size())
              && ++iIdleRounds >= ABANDON_WAIT_ROUNDS) {
            iIdleRounds = 0;
            if (!config.isTaskFailed()) {
              setFailed(new OraclePropertyGraphException("runTasks: the loader finished before it read all "
                                                         + "streams"), false);
              continue;
            }
            ms_log.warn("runTasks: splitters still blocked after the failure: ", listTasks.size() - iDone);
            break;
          }
          continue;
        }
        iDone++;
        iIdleRounds = 0;
        boolean bSplitter = listSplitterFutures.contains(future);
        if (bSplitter) {
          iSplittersDone++;
        }
        try {
          future.get();
        } catch (ExecutionException ex) {
          // A splitter keeps its own failure before it closes its stream.
          lastFailure = ex.getCause();
          if (!bSplitter) {
            setFailed(lastFailure, false);
          }
          releasePipes();
        }
      }
    } finally {
      executor.shutdownNow();
    }

    Throwable failure = (m_firstFailure != null) ? m_firstFailure : lastFailure;
    if (failure instanceof Exception) {
      throw (Exception) failure;
    } else if (failure != null) {
      throw new OraclePropertyGraphException(failure);
    }
  }

  /**
   * Sets the failure flag of the load and keeps the first failure. A splitter that fails once the
   * flag is set fails because of an earlier failure, e.g. on a pipe closed by its reader, so its
   * failure is not kept.
   */
  private synchronized void setFailed(Throwable t, boolean bSplitter) {
    if (m_firstFailure == null && !(bSplitter && config.isTaskFailed())) {
      m_firstFailure = t;
    }
    config.setTaskFailed(true);
  }

  /**
   * After a failure: closes the piped inputs, so their writers fail instead of waiting for a
   * reader, and opens each named pipe for reading and writing once, which completes an open that
   * is waiting for the other side.
   */
  private void releasePipes() {
    for (int i = 0; i < osa.length; i++) {
      if (isa[i] instanceof PipedInputStream) {
        OraclePropertyGraphUtilsBase.quietlyClose(isa[i]);
      } else if (osa[i] instanceof DelayedFileOutputStream) {
        String szFileName = ((DelayedFileOutputStream) osa[i]).m_szFileName;
        if (isNamedPipe(szFileName)) {
          try {
            new RandomAccessFile(szFileName, "rw").close();
          } catch (IOException ex) {
            ms_log.debug("releasePipes: cannot open pipe ", szFileName);
          }
        }
      }
    }
  }

  private static boolean isNamedPipe(String szFileName) {
    try {
      return Files.readAttributes(Paths.get(szFileName), BasicFileAttributes.class,
                                  LinkOption.NOFOLLOW_LINKS).isOther();
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * @return the files named by the sources, in order
   * @throws IllegalArgumentException for a source that is not a file name
   * @throws FileNotFoundException for a file that does not exist or cannot be read
   */
  private static List<File> getSourceFiles(Object[] sources) throws FileNotFoundException {
    List<File> listFiles = new ArrayList<File>();
    if (sources == null) {
      throw new IllegalArgumentException("getSourceFiles: sources can not be null");
    }
    for (Object source : sources) {
      if (!(source instanceof String)) {
        throw new IllegalArgumentException("getSourceFiles: source must be a file name: " + source);
      }
      for (String szFileName : ((String) source).split(",")) {
        if (szFileName.trim().isEmpty()) {
          continue;
        }
        File file = new File(szFileName.trim());
        if (!file.exists() || file.isDirectory() || !file.canRead()) {
          throw new FileNotFoundException("getSourceFiles: can not read file " + szFileName.trim());
        }
        listFiles.add(file);
      }
    }
    return listFiles;
  }

  /**
   * Writes the lines of the sources that belong to one stream to that stream.
   */
  private class SplitterTask implements Callable<Long> {
    private final int m_iStream;

    SplitterTask(int iStream) {
      m_iStream = iStream;
    }

    @Override
    public Long call() throws Exception {
      boolean bVertex = OracleVertexBase.class.isAssignableFrom(elementType);
      long lSkip = bVertex ? config.getVertexSrcOffsetlines() : config.getEdgeSrcOffsetlines();
      long lMax = bVertex ? config.getVertexSrcMaxlines() : config.getEdgeSrcMaxlines();
      long lVertexIDOffset = config.getVertexIDOffset();
      long lIDOffset = bVertex ? lVertexIDOffset : config.getEdgeIDOffset();
      int iPartitions = config.getTotalPartitions();
      int iOffset = config.getPartitionsOffset();
      int iDop = osa.length;
      boolean bRewrite = lIDOffset != 0 || (!bVertex && lVertexIDOffset != 0);

      long lLine = 0;     // lines read
      long lLoaded = 0;   // lines taken for loading, over all streams
      long lWritten = 0;  // lines written to this stream
      Writer writer = new BufferedWriter(new OutputStreamWriter(osa[m_iStream], StandardCharsets.UTF_8));
      try {
        for (File file : m_listSourceFiles) {
          if (lMax >= 0 && lLoaded >= lMax) {
            break;
          }
          try (BufferedReader br = new BufferedReader(
                 new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String szLine;
            while ((szLine = br.readLine()) != null) {
              if (config.isTaskFailed()) {
                throw new OraclePropertyGraphException("call: splitter " + m_iStream + " stopped, the load failed");
              }
              lLine++;
              if (lLine <= lSkip) {
                continue;
              }
              if (szLine.trim().isEmpty()) {
                // a blank line holds no element: it is neither loaded nor counted
                continue;
              }
              if (lMax >= 0 && lLoaded >= lMax) {
                break;
              }
              long lPos = lLoaded++;

              String[] saFields = null;
              if (bRewrite || iPartitions > 1) {
                saFields = szLine.split(",", -1);
              }
              if (bRewrite) {
                saFields[0] = Long.toString(Long.parseLong(saFields[0].trim()) + lIDOffset);
                if (!bVertex) {
                  saFields[1] = Long.toString(Long.parseLong(saFields[1].trim()) + lVertexIDOffset);
                  saFields[2] = Long.toString(Long.parseLong(saFields[2].trim()) + lVertexIDOffset);
                }
              }

              int iTarget;
              if (iPartitions > 1) {
                long lID = Long.parseLong(saFields[0].trim());
                iTarget = (int) Math.floorMod(Math.floorMod(lID, (long) iPartitions) + iOffset, (long) iDop);
              } else {
                iTarget = (int) Math.floorMod(lPos + iOffset, (long) iDop);
              }
              if (iTarget != m_iStream) {
                continue;
              }

              writer.write(bRewrite ? String.join(",", saFields) : szLine);
              writer.write('\n');
              lWritten++;
            }
          }
        }
        writer.flush();
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("call: splitter " + m_iStream + " wrote lines: ", lWritten);
        }
        return lWritten;
      } catch (Exception ex) {
        // Set before the stream is closed, so the reader sees the failure and not just the end of
        // the data.
        setFailed(ex, true);
        throw ex;
      } finally {
        OraclePropertyGraphUtilsBase.quietlyClose(writer);
      }
    }
  }

  /**
   * The reading side of a chunk file or named pipe, opened when first read.
   */
  private static class DelayedFileInputStream extends InputStream {
    private final String m_szFileName;
    private InputStream m_is = null;
    private boolean m_bClosed = false;

    DelayedFileInputStream(String szFileName) {
      m_szFileName = szFileName;
    }

    private synchronized InputStream getStream() throws IOException {
      if (m_bClosed) {
        throw new IOException("DelayedFileInputStream: stream closed");
      }
      if (m_is == null) {
        m_is = new FileInputStream(m_szFileName);
      }
      return m_is;
    }

    @Override
    public int read() throws IOException {
      return getStream().read();
    }

    @Override
    public int read(byte[] ba, int iOff, int iLen) throws IOException {
      return getStream().read(ba, iOff, iLen);
    }

    @Override
    public synchronized void close() throws IOException {
      m_bClosed = true;
      if (m_is != null) {
        m_is.close();
      }
    }
  }
}
