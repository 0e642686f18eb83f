package oracle.pg.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Static helpers shared by the property graph utilities: closing JDBC and I/O
 * resources without raising errors, and mapping property values to the type
 * codes and text forms kept in the graph tables.
 *
 * Type codes: 0 no value, 1 String, 2 Integer, 3 Float, 4 Double, 5 Date,
 * 6 Boolean, 7 Long, 8 Short, 9 Byte, 10 Character, 20 spatial, 25 JSON,
 * 30 RDF, 101 other Serializable.
 */
public class OraclePropertyGraphUtilsBase {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtilsBase.class);

  /** True to print debug information. */
  protected static boolean ms_bDebug = ms_log.isDebugEnabled();

  /** True to show progress status. */
  protected static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  /**
   * Closes a stream, reader or writer, ignoring errors. A null argument is
   * ignored.
   */
  public static void quietlyClose(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    }
    catch (IOException ioe) {
      ms_log.debug("quietlyClose: ignore ", ioe);
    }
  }

  /**
   * Closes a result set, ignoring errors. A null argument is ignored.
   */
  public static void quietlyCloseResultSet(ResultSet rs) {
    if (rs == null) {
      return;
    }
    try {
      rs.close();
    }
    catch (Throwable t) {
      ms_log.debug("quietlyCloseResultSet: ignore ", t);
    }
  }

  /**
   * Closes a statement, ignoring errors. A null argument is ignored.
   */
  public static void quietlyCloseStmt(Statement stmt) {
    if (stmt == null) {
      return;
    }
    try {
      stmt.close();
    }
    catch (Throwable t) {
      ms_log.debug("quietlyCloseStmt: ignore ", t);
    }
  }

  /**
   * Closes a result set and then the given statement, ignoring errors.
   */
  public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt) {
    quietlyCloseResultSet(rs);
    quietlyCloseStmt(stmt);
  }

  /**
   * Closes a result set and the statement that produced it, ignoring errors.
   */
  public static void quietlyCloseResultSetAndStmt(ResultSet rs) {
    if (rs == null) {
      return;
    }
    Statement stmt = null;
    try {
      stmt = rs.getStatement();
    }
    catch (Throwable t) {
      ms_log.debug("quietlyCloseResultSetAndStmt: ignore ", t);
    }
    quietlyCloseResultSetAndStmt(rs, stmt);
  }

  /**
   * Checks the data sources given to a loader: the array and each of its
   * entries must be non-null.
   *
   * @param oaSources the sources
   * @param szKind what the sources hold, e.g. "vertex"; used in the message
   * @throws IllegalArgumentException if a source is missing
   */
  public static void validateSources(Object[] oaSources, String szKind) {
    if (oaSources == null || oaSources.length == 0) {
      throw new IllegalArgumentException("validateSources: no " + szKind + " source given");
    }
    for (int idx = 0; idx < oaSources.length; idx++) {
      if (oaSources[idx] == null) {
        throw new IllegalArgumentException("validateSources: " + szKind + " source " + idx
                                           + " is null");
      }
    }
  }

  /**
   * @return the type code of a property value; 0 for null
   * @throws OraclePropertyGraphException for a value of a type that cannot be
   *         stored
   */
  public static int getPropertyType(Object value) {
    if (value == null) {
      return 0;
    }
    else if (value instanceof String) {
      return 1;
    }
    else if (value instanceof Integer) {
      return 2;
    }
    else if (value instanceof Float) {
      return 3;
    }
    else if (value instanceof Double) {
      return 4;
    }
    else if (value instanceof java.util.Date) {
      return 5;
    }
    else if (value instanceof Boolean) {
      return 6;
    }
    else if (value instanceof Long) {
      return 7;
    }
    else if (value instanceof Short) {
      return 8;
    }
    else if (value instanceof Byte) {
      return 9;
    }
    else if (value instanceof Character) {
      return 10;
    }
    else if (value instanceof SimpleSpatialDataWrapper) {
      return 20;
    }
    else if (value instanceof SimpleJsonDataWrapper) {
      return 25;
    }
    else if (value instanceof SimpleRdfDataWrapper) {
      return 30;
    }
    else if (value instanceof Serializable) {
      return 101;
    }
    throw new OraclePropertyGraphException("getPropertyType: unsupported type "
                                           + value.getClass().getName());
  }

  /**
   * @return true for the type codes whose values are kept in the number
   *         column: Integer, Float, Double, Long, Short, Byte
   */
  public static boolean isNumericValue(int iType) {
    return iType == 2 || iType == 3 || iType == 4 || iType == 7 || iType == 8 || iType == 9;
  }

  /**
   * @return true for the date type code
   */
  public static boolean isDateValue(int iType) {
    return iType == 5;
  }

  /**
   * Gives the text form under which a non-numeric, non-date value is kept:
   * booleans as Y or N, the data wrappers in their serialized form, other
   * serializable objects as serialized text, everything else as toString.
   */
  public static String getPropertyValueAsStr(Object value) throws IOException {
    if (value == null) {
      return null;
    }
    else if (value instanceof String) {
      return (String) value;
    }
    else if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue() ? "Y" : "N";
    }
    else if (value instanceof SimpleSpatialDataWrapper) {
      return ((SimpleSpatialDataWrapper) value).serialize();
    }
    else if (value instanceof SimpleJsonDataWrapper) {
      return ((SimpleJsonDataWrapper) value).serialize();
    }
    else if (value instanceof SimpleRdfDataWrapper) {
      return ((SimpleRdfDataWrapper) value).serialize();
    }
    else if (getPropertyType(value) == 101) {
      return OraclePropertyGraphBase.serializableToStr((Serializable) value);
    }
    return value.toString();
  }
}
