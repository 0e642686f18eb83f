// Stand-in for the database vendor's JDBC driver array value: only the members this project
// calls. It holds its elements (a primitive array is boxed) and reads them back whole through
// java.sql.Array.getArray.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * The elements are copied once at construction, with the descriptor and connection ignored, and
 * getArray returns a fresh boxed Object[] copy. In this stub, getBaseType, getBaseTypeName, the
 * ranged getArray and every getResultSet throw SQLFeatureNotSupportedException, unlike the
 * vendor's driver, which answers them.
 */
public class ARRAY implements Array
{
  private final Object[] m_aElements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
  {
    m_aElements = new Object[java.lang.reflect.Array.getLength(elements)];
    for (int i = 0; i < m_aElements.length; i++)
      m_aElements[i] = java.lang.reflect.Array.get(elements, i);
  }

  @Override
  public String getBaseTypeName() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBaseTypeName");
  }

  @Override
  public int getBaseType() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getBaseType");
  }

  @Override
  public Object getArray() throws SQLException
  {
    return m_aElements.clone();
  }

  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    return getArray();
  }

  @Override
  public Object getArray(long index, int count) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getArray");
  }

  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("getArray");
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
