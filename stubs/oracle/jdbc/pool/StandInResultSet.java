// Stand-in for a result set of the vendor's JDBC driver: the rows a caller queued on the
// stand-in database (see StandInDatabase), read with the conversions a JDBC driver makes between
// numbers, strings, dates and binary values.
package oracle.jdbc.pool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import oracle.sql.TIMESTAMPTZ;

final class StandInResultSet implements InvocationHandler
{
  private final Object         m_stmt;
  private final String[]       m_aszColumns;
  private final List<Object[]> m_rows;
  private int     m_iCursor    = 0;      // 0 before the first row, size()+1 after the last
  private int     m_iFetchSize = 0;
  private boolean m_bClosed    = false;
  private boolean m_bWasNull   = false;

  private StandInResultSet(Object stmt, String[] aszColumns, List<Object[]> rows)
  {
    m_stmt       = stmt;
    m_aszColumns = aszColumns;
    m_rows       = rows;
  }

  static ResultSet newResultSet(Object stmt, String[] aszColumns, List<Object[]> rows)
  {
    return (ResultSet) StandInDatabase.newProxy(new StandInResultSet(stmt, aszColumns, rows),
        ResultSet.class);
  }

  @Override
  public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    Object o = StandInDatabase.common(proxy, m, args, "StandInResultSet");
    if (o != StandInDatabase.UNHANDLED)
      return o;
    int n = (args == null) ? 0 : args.length;
    int iRows = m_rows.size();
    String szName = m.getName();
    switch (szName) {
    case "next":
      if (m_bClosed)
        return false;
      m_iCursor = Math.min(m_iCursor + 1, iRows + 1);
      return m_iCursor <= iRows;
    case "previous":
      return moveTo(m_iCursor - 1);
    case "first":
      return moveTo(1);
    case "last":
      return moveTo(iRows);
    case "beforeFirst":
      m_iCursor = 0;
      return null;
    case "afterLast":
      m_iCursor = iRows + 1;
      return null;
    case "absolute": {
      int iRow = (Integer) args[0];
      return moveTo(iRow >= 0 ? iRow : iRows + 1 + iRow);
    }
    case "relative":
      return moveTo(m_iCursor + (Integer) args[0]);
    case "isBeforeFirst":
      return iRows > 0 && m_iCursor == 0;
    case "isAfterLast":
      return iRows > 0 && m_iCursor > iRows;
    case "isFirst":
      return iRows > 0 && m_iCursor == 1;
    case "isLast":
      return iRows > 0 && m_iCursor == iRows;
    case "getRow":
      return (m_iCursor >= 1 && m_iCursor <= iRows) ? m_iCursor : 0;
    case "close":
      m_bClosed = true;
      return null;
    case "isClosed":
      return m_bClosed;
    case "wasNull":
      return m_bWasNull;
    case "getMetaData":
      return StandInDatabase.newProxy(new MetaData(), ResultSetMetaData.class);
    case "setFetchSize":
      m_iFetchSize = (Integer) args[0];
      return null;
    case "getFetchSize":
      return m_iFetchSize;
    case "getStatement":
      return m_stmt;
    case "findColumn":
      return column(args[0]);
    default:
      break;
    }
    if (szName.startsWith("get") && n >= 1
        && (args[0] instanceof Integer || args[0] instanceof String)) {
      if (m_iCursor < 1 || m_iCursor > iRows)
        throw new SQLException(szName + ": no current row");
      Object value = m_rows.get(m_iCursor - 1)[column(args[0]) - 1];
      Class<?> target = m.getReturnType();
      if ("getObject".equals(szName) && n == 2 && args[1] instanceof Class)
        target = (Class<?>) args[1];
      m_bWasNull = (value == null);
      if (value == null)
        return StandInDatabase.neutral(target);
      return convert(value, target);
    }
    return StandInDatabase.fallback(proxy, m, args);
  }

  /**
   * Moves to row iRow, clamped to before-first / after-last; answers whether it is on a row.
   */
  private boolean moveTo(int iRow)
  {
    m_iCursor = Math.max(0, Math.min(iRow, m_rows.size() + 1));
    return m_iCursor >= 1 && m_iCursor <= m_rows.size();
  }

  /**
   * A 1-based index, or a column label (case-insensitive).
   */
  private int column(Object key) throws SQLException
  {
    if (key instanceof Integer) {
      int idx = (Integer) key;
      if (idx < 1 || idx > m_aszColumns.length)
        throw new SQLException("invalid column index " + idx);
      return idx;
    }
    for (int i = 0; i < m_aszColumns.length; i++)
      if (m_aszColumns[i].equalsIgnoreCase((String) key))
        return i + 1;
    throw new SQLException("invalid column name " + key);
  }

  /**
   * Converts a non-null value to the type a getter answers.
   */
  static Object convert(Object v, Class<?> t) throws SQLException
  {
    if (t == Object.class || t.isInstance(v))
      return v;
    if (t == String.class) {
      if (v instanceof BigDecimal)
        return ((BigDecimal) v).toPlainString();
      return String.valueOf(v);
    }
    if (t == boolean.class || t == Boolean.class) {
      if (v instanceof Boolean)
        return v;
      if (v instanceof String && !isNumeric((String) v))
        return Boolean.parseBoolean(((String) v).trim());
      return decimal(v).signum() != 0;
    }
    if ((t == double.class || t == Double.class) && v instanceof Number)
      return ((Number) v).doubleValue();
    if ((t == float.class || t == Float.class) && v instanceof Number)
      return ((Number) v).floatValue();
    if (t == double.class || t == Double.class)
      return decimal(v).doubleValue();
    if (t == float.class || t == Float.class)
      return decimal(v).floatValue();
    if (t == long.class || t == Long.class)
      return decimal(v).longValue();
    if (t == int.class || t == Integer.class)
      return decimal(v).intValue();
    if (t == short.class || t == Short.class)
      return decimal(v).shortValue();
    if (t == byte.class || t == Byte.class)
      return decimal(v).byteValue();
    if (t == BigDecimal.class)
      return decimal(v);
    if (t == Timestamp.class)
      return timestamp(v);
    if (t == java.sql.Date.class)
      return new java.sql.Date(timestamp(v).getTime());
    if (t == Time.class)
      return new Time(timestamp(v).getTime());
    if (t == LocalDateTime.class)
      return timestamp(v).toLocalDateTime();
    if (t == byte[].class && v instanceof Blob)
      return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
    if (t == Blob.class && v instanceof byte[])
      return new SerialBlob((byte[]) v);
    if (t == InputStream.class && v instanceof byte[])
      return new ByteArrayInputStream((byte[]) v);
    if (t == InputStream.class && v instanceof Blob)
      return ((Blob) v).getBinaryStream();
    if (t == Clob.class && v instanceof String)
      return new SerialClob(((String) v).toCharArray());
    throw new SQLException("cannot read a " + v.getClass().getName() + " as " + t.getName());
  }

  private static boolean isNumeric(String s)
  {
    try {
      new BigDecimal(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private static BigDecimal decimal(Object v) throws SQLException
  {
    if (v instanceof BigDecimal)
      return (BigDecimal) v;
    if (v instanceof BigInteger)
      return new BigDecimal((BigInteger) v);
    if (v instanceof Double || v instanceof Float)
      return BigDecimal.valueOf(((Number) v).doubleValue());
    if (v instanceof Number)
      return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof Boolean)
      return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
    try {
      if (v instanceof String)
        return new BigDecimal(((String) v).trim());
    } catch (NumberFormatException e) {
      throw new SQLException("not a number: " + v, e);
    }
    throw new SQLException("cannot read a " + v.getClass().getName() + " as a number");
  }

  private static Timestamp timestamp(Object v) throws SQLException
  {
    if (v instanceof Timestamp)
      return (Timestamp) v;
    if (v instanceof java.util.Date)
      return new Timestamp(((java.util.Date) v).getTime());
    if (v instanceof LocalDateTime)
      return Timestamp.valueOf((LocalDateTime) v);
    if (v instanceof TIMESTAMPTZ)
      return ((TIMESTAMPTZ) v).timestampValue(null);
    if (v instanceof String) {
      String s = ((String) v).trim();
      try {
        return (s.length() == 10) ? new Timestamp(java.sql.Date.valueOf(s).getTime())
            : Timestamp.valueOf(s);
      } catch (IllegalArgumentException e) {
        throw new SQLException("not a date or timestamp: " + s, e);
      }
    }
    throw new SQLException("cannot read a " + v.getClass().getName() + " as a timestamp");
  }

  /**
   * Column count, names and labels as queued; each column's type from its first non-null value.
   */
  private final class MetaData implements InvocationHandler
  {
    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      Object o = StandInDatabase.common(proxy, m, args, "StandInResultSetMetaData");
      if (o != StandInDatabase.UNHANDLED)
        return o;
      switch (m.getName()) {
      case "getColumnCount":
        return m_aszColumns.length;
      case "getColumnName":
      case "getColumnLabel":
        return m_aszColumns[column(args[0]) - 1];
      case "getColumnType":
        return sqlType(column(args[0]));
      default:
        return StandInDatabase.fallback(proxy, m, args);
      }
    }

    private int sqlType(int iCol)
    {
      for (Object[] row : m_rows) {
        Object v = row[iCol - 1];
        if (v != null)
          return sqlTypeOf(v);
      }
      return Types.NULL;
    }
  }

  private static int sqlTypeOf(Object v)
  {
    if (v instanceof String)
      return Types.VARCHAR;
    if (v instanceof Integer)
      return Types.INTEGER;
    if (v instanceof Long)
      return Types.BIGINT;
    if (v instanceof Short)
      return Types.SMALLINT;
    if (v instanceof Byte)
      return Types.TINYINT;
    if (v instanceof Double)
      return Types.DOUBLE;
    if (v instanceof Float)
      return Types.REAL;
    if (v instanceof Number)
      return Types.NUMERIC;
    if (v instanceof Boolean)
      return Types.BOOLEAN;
    if (v instanceof Timestamp)
      return Types.TIMESTAMP;
    if (v instanceof java.sql.Date)
      return Types.DATE;
    if (v instanceof Time)
      return Types.TIME;
    if (v instanceof TIMESTAMPTZ)
      return Types.TIMESTAMP_WITH_TIMEZONE;
    if (v instanceof byte[])
      return Types.VARBINARY;
    if (v instanceof Blob)
      return Types.BLOB;
    if (v instanceof Clob)
      return Types.CLOB;
    return Types.OTHER;
  }
}
