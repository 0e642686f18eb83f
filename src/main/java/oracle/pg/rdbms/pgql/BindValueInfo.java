package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Values bound to the ? parameters of a PGQL query, keyed by their 1-based position in the query.
 */
public class BindValueInfo
{
  private final Map<Integer, Object> m_mapValues = new HashMap<Integer, Object>();

  public static BindValueInfo getBindValueInfo()
  {
    return new BindValueInfo();
  }

  public void setBoolean(int idx, boolean x)
  {
    m_mapValues.put(idx, x);
  }

  public void setDouble(int idx, double x)
  {
    m_mapValues.put(idx, x);
  }

  public void setFloat(int idx, float x)
  {
    m_mapValues.put(idx, x);
  }

  public void setInt(int idx, int x)
  {
    m_mapValues.put(idx, x);
  }

  public void setLong(int idx, long x)
  {
    m_mapValues.put(idx, x);
  }

  public void setString(int idx, String x)
  {
    m_mapValues.put(idx, x);
  }

  public void setTimestamp(int idx, Timestamp x)
  {
    m_mapValues.put(idx, x);
  }

  /** Returns the value bound at idx, or null if none is bound. */
  Object getValue(int idx)
  {
    return m_mapValues.get(idx);
  }
}
