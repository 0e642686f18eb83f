// Stand-in for the database vendor's JDBC driver array value: only the members this project
// calls. It holds its elements (a primitive array is boxed) and reads them back through
// java.sql.Array.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements Array
{
  private final ArrayDescriptor m_descriptor;
  private final Object[]        m_aElements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
  {
    m_descriptor = descriptor;
    if (elements == null) {
      m_aElements = null;
    } else {
      if (!elements.getClass().isArray())
        throw new SQLException("not an array: " + elements.getClass().getName());
      m_aElements = new Object[java.lang.reflect.Array.getLength(elements)];
      for (int i = 0; i < m_aElements.length; i++)
        m_aElements[i] = java.lang.reflect.Array.get(elements, i);
    }
  }

  /**
   * The name of the collection type the descriptor was created for.
   */
  @Override
  public String getBaseTypeName() throws SQLException
  {
    return m_descriptor.getTypeName();
  }

  @Override
  public int getBaseType() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBaseType");
  }

  @Override
  public Object getArray() throws SQLException
  {
    return (m_aElements == null) ? null : m_aElements.clone();
  }

  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    return getArray();
  }

  @Override
  public Object getArray(long index, int count) throws SQLException
  {
    if (m_aElements == null)
      return null;
    int iFrom = (int) index - 1;
    return Arrays.copyOfRange(m_aElements, iFrom, Math.min(iFrom + count, m_aElements.length));
  }

  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return getArray(index, count);
  }

  @Override
  public ResultSet getResultSet() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  @Override
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  @Override
  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  @Override
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
    throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getResultSet");
  }

  @Override
  public void free() throws SQLException
  {
  }
}
