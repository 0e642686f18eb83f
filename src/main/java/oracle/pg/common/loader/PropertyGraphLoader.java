package oracle.pg.common.loader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

/**
 * A task that loads the flat-file lines of one input stream: it reads the
 * stream line by line, hands each line to parseLine, which passes the typed
 * values on to the subclass, and at the end commits, or rolls back when this
 * or another task of the same load has failed.
 *
 * Fields of a line are separated by commas. In text fields the exporter
 * writes % as %25, the comma as %2C, CR as %0D, LF as %0A, space as %20 and
 * TAB as %09. Keys, labels of edges and string values stay escaped here: the
 * database decodes them when the work table is moved into the graph tables.
 * A key that is empty or %20 marks a line without a property.
 */
public abstract class PropertyGraphLoader<T extends OracleElementBase> implements Callable<Long> {

  static SimpleLog ms_log = SimpleLog.getLog(PropertyGraphLoader.class);

  /** Format of date values (type 5) in the flat files */
  static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  /** Format in which date values are handed to the subclass: in UTC, with an explicit offset */
  static final String DB_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'";

  /** Marks a line without a property in the key field */
  static final String EMPTY_KEY = "%20";

  protected int m_iTaskId;
  protected InputStream m_is = null;
  protected OracleDataLoaderConfigBase config = null;
  protected OraclePropertyGraphBase opg = null;

  /**
   * For loaders that read no stream themselves.
   */
  protected PropertyGraphLoader(int iTaskId) {
    m_iTaskId = iTaskId;
  }

  /**
   * Keeps the graph that clonePropertyGraph returns, so a subclass can set up
   * its own connection there before its constructor goes on.
   */
  protected PropertyGraphLoader(int iTaskId, InputStream is, OracleDataLoaderConfigBase config,
                                OraclePropertyGraphBase opg) throws Exception {
    m_iTaskId = iTaskId;
    m_is = is;
    this.config = config;
    this.opg = clonePropertyGraph(opg);
  }

  protected abstract OraclePropertyGraphBase clonePropertyGraph(OraclePropertyGraphBase opg)
    throws Exception;

  protected abstract void closeGraphResources() throws Exception;

  protected abstract void commit() throws Exception;

  protected abstract void rollback() throws Exception;

  /**
   * Sends the rows batched so far; nothing to send by default.
   */
  protected void executeBatch() throws Exception {
  }

  /**
   * Parses one line, reading dates with sdfParse, and hands its values to the subclass with sdf.
   */
  abstract void parseLine(String szLine, long lLineNumber, SimpleDateFormat sdfParse, SimpleDateFormat sdf)
    throws Exception;

  /**
   * @return true once any task of the same load has failed
   */
  public boolean isTaskFailed() {
    return config != null && config.isTaskFailed();
  }

  public void closeResources() throws Exception {
    closeGraphResources();
  }

  /**
   * Loads every line of the stream.
   *
   * @return the number of lines read
   */
  @Override
  public Long call() throws Exception {
    long lLine = 0;
    SimpleDateFormat sdfParse = new SimpleDateFormat(DATE_FORMAT);
    SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(m_is, StandardCharsets.UTF_8));
      String szLine;
      while ((szLine = br.readLine()) != null) {
        if (isTaskFailed()) {
          throw new OraclePropertyGraphException("call: task " + m_iTaskId + " stopped, the load failed");
        }
        lLine++;
        if (szLine.trim().isEmpty()) {
          continue;
        }
        parseLine(szLine, lLine, sdfParse, sdf);
      }
      if (isTaskFailed()) {
        throw new OraclePropertyGraphException("call: task " + m_iTaskId + " stopped, the load failed");
      }
      commit();
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("call: task " + m_iTaskId + " loaded lines: ", lLine);
      }
      return lLine;
    } catch (Exception ex) {
      // The flag is set before the stream is closed, so the writer of the stream sees the failure
      // and not a closed pipe. A task stopped by the flag throws the failure that set it.
      if (config != null) {
        ex = config.keepFirstFailure(ex);
      }
      try {
        rollback();
      } catch (Exception exRollback) {
        ms_log.debug("call: rollback failed ", exRollback);
      }
      throw ex;
    } finally {
      OraclePropertyGraphUtilsBase.quietlyClose(br != null ? br : m_is);
      closeResources();
    }
  }

  /**
   * @return the field idx of a line split on commas, or null when the line has fewer fields or the
   *         field is empty
   */
  static String getField(String[] saFields, int idx) {
    if (idx >= saFields.length || saFields[idx].isEmpty()) {
      return null;
    }
    return saFields[idx];
  }

  /**
   * Turns the type, text, number and date fields of a line into a value: text for type 1 (left
   * escaped), Integer, Float, Double, Long, Short or Byte from the number field, a Date from the
   * date field, Y or N as Boolean, a Character, the data wrappers for 20, 25 and 30 (their text
   * left escaped like type 1, since the database decodes every text value), and a deserialized
   * object for 101.
   */
  static Object getValue(String szType, String szV, String szVN, String szVT, SimpleDateFormat sdf)
    throws Exception {
    int iType = Integer.parseInt(szType.trim());
    switch (iType) {
      case 1:
        return szV == null ? "" : szV;
      case 2:
        return Integer.valueOf(szVN.trim());
      case 3:
        return Float.valueOf(szVN.trim());
      case 4:
        return Double.valueOf(szVN.trim());
      case 5:
        return sdf.parse(szVT.trim());
      case 6:
        return Boolean.valueOf(szV != null && "Y".equalsIgnoreCase(szV.trim()));
      case 7:
        return Long.valueOf(szVN.trim());
      case 8:
        return Short.valueOf(szVN.trim());
      case 9:
        return Byte.valueOf(szVN.trim());
      case 10:
        return Character.valueOf(unescape(szV).charAt(0));
      case 20:
        return SimpleSpatialDataWrapper.getInstance(szV);
      case 25:
        return SimpleJsonDataWrapper.getInstance(szV);
      case 30:
        return SimpleRdfDataWrapper.getInstance(szV);
      case 101:
        return OraclePropertyGraphBase.strToSerializable(unescape(szV));
      default:
        throw new OraclePropertyGraphException("getValue: unknown type " + iType);
    }
  }

  /**
   * Decodes the escapes of a text field; %25 is decoded last, so "%252C" gives "%2C".
   */
  static String unescape(String sz) {
    if (sz == null) {
      return null;
    }
    return sz.replace("%2C", ",").replace("%0D", "\r").replace("%0A", "\n")
             .replace("%20", " ").replace("%09", "\t").replace("%25", "%");
  }
}
