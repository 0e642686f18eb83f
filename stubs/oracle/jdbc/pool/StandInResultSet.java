// Stand-in for a result set of the vendor's JDBC driver: the rows a caller queued on the
// stand-in database (see StandInDatabase), read with the conversions a JDBC driver makes for the
// getters this project calls (numbers, strings, timestamps and binary values).
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;

final class StandInResultSet implements InvocationHandler
{
  private final Object         m_stmt;
  private final String[]       m_aszColumns;
  private final List<Object[]> m_rows;
  private int     m_iCursor  = 0;      // 0 before the first row, size()+1 after the last
  private boolean m_bClosed  = false;
  private boolean m_bWasNull = false;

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
      // On a closed result set next answers false here, whereas JDBC drivers throw SQLException;
      // the getters below also keep reading rows after close.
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
    case "isAfterLast":
      return iRows > 0 && m_iCursor > iRows;
    case "close":
      m_bClosed = true;
      return null;
    case "isClosed":
      return m_bClosed;
    case "wasNull":
      return m_bWasNull;
    case "getMetaData":
      return StandInDatabase.newProxy(new MetaData(), ResultSetMetaData.class);
    case "getStatement":
      return m_stmt;
    default:
      break;
    }
    if (szName.startsWith("get") && n >= 1
        && (args[0] instanceof Integer || args[0] instanceof String)) {
      if (m_iCursor < 1 || m_iCursor > iRows)
        throw new SQLException(szName + ": no current row");
      Object value = m_rows.get(m_iCursor - 1)[column(args[0]) - 1];
      m_bWasNull = (value == null);
      if (value == null)
        return StandInDatabase.neutral(m.getReturnType());
      return convert(value, m.getReturnType());
    }
    // Every other method, such as getRow or findColumn, answers 0, null or false here, whereas a
    // JDBC driver answers the current row number or the column's index.
    return StandInDatabase.neutral(m.getReturnType());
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
  private static Object convert(Object v, Class<?> t) throws SQLException
  {
    if (t == Object.class || t.isInstance(v))
      return v;
    if (t == String.class)
      return (v instanceof BigDecimal) ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    if (t == double.class)
      return decimal(v).doubleValue();
    if (t == float.class)
      return decimal(v).floatValue();
    if (t == long.class)
      return decimal(v).longValue();
    if (t == int.class)
      return decimal(v).intValue();
    if (t == short.class)
      return decimal(v).shortValue();
    if (t == byte.class)
      return decimal(v).byteValue();
    if (t == Timestamp.class && v instanceof java.util.Date)
      return new Timestamp(((java.util.Date) v).getTime());
    if (t == Timestamp.class && v instanceof String)
      return Timestamp.valueOf(((String) v).trim());
    if (t == Blob.class && v instanceof byte[])
      return new SerialBlob((byte[]) v);
    throw new SQLException("cannot read a " + v.getClass().getName() + " as " + t.getName());
  }

  private static BigDecimal decimal(Object v) throws SQLException
  {
    try {
      if (v instanceof BigDecimal)
        return (BigDecimal) v;
      if (v instanceof Double || v instanceof Float)
        return BigDecimal.valueOf(((Number) v).doubleValue());
      if (v instanceof Number)
        return BigDecimal.valueOf(((Number) v).longValue());
      if (v instanceof String)
        return new BigDecimal(((String) v).trim());
    } catch (NumberFormatException e) {
      throw new SQLException("not a number: " + v, e);
    }
    throw new SQLException("cannot read a " + v.getClass().getName() + " as a number");
  }

  /**
   * Column count and names as queued.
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
        return m_aszColumns[column(args[0]) - 1];
      default:
        return StandInDatabase.neutral(m.getReturnType());
      }
    }
  }
}
