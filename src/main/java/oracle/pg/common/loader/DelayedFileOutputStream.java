package oracle.pg.common.loader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream on a chunk file or a named pipe that opens the file only
 * when it is first written to. Opening a named pipe for writing blocks until a
 * reader opens it, so the streams of all chunks can be set up before any
 * reader exists. Closing a stream that was never written still opens the file
 * once, so the chunk file exists (empty) and a reader of the pipe sees the end
 * of the data.
 */
public class DelayedFileOutputStream extends OutputStream {

  /** Path of the file; also read by OracleFlatFileGraphLoader to open the reading side */
  final String m_szFileName;

  private OutputStream m_os = null;
  private boolean m_bClosed = false;

  public DelayedFileOutputStream(String szFileName) {
    m_szFileName = szFileName;
  }

  private OutputStream getStream() throws IOException {
    if (m_bClosed) {
      throw new IOException("DelayedFileOutputStream: stream closed");
    }
    if (m_os == null) {
      m_os = new FileOutputStream(m_szFileName);
    }
    return m_os;
  }

  @Override
  public void write(int b) throws IOException {
    getStream().write(b);
  }

  @Override
  public void write(byte[] ba, int iOff, int iLen) throws IOException {
    getStream().write(ba, iOff, iLen);
  }

  @Override
  public void flush() throws IOException {
    if (m_os != null) {
      m_os.flush();
    }
  }

  @Override
  public void close() throws IOException {
    if (m_bClosed) {
      return;
    }
    OutputStream os = getStream();
    m_bClosed = true;
    os.close();
  }
}
