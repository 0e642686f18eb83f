// Stand-in for a statement of the vendor's JDBC driver (plain, prepared or callable): it keeps
// its bound values, records each execution in StandInDatabase and answers queries with the rows
// queued there. OUT parameters answer the values queued with queueOutValues, else null.
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class StandInStatement implements InvocationHandler
{
  private final Object  m_conn;
  private final String  m_szSql;
  private final boolean m_bCallable;
  private final Map<Integer, Object> m_binds = new HashMap<>();
  private final TreeSet<Integer>     m_outs  = new TreeSet<>();
  private final Map<Integer, Object> m_outValues = new HashMap<>();
  private int     m_iBatched = 0;
  private boolean m_bClosed  = false;
  private Object  m_rs       = null;
  Object m_proxy = null;

  StandInStatement(Object conn, String szSql, boolean bCallable)
  {
    m_conn      = conn;
    m_szSql     = szSql;
    m_bCallable = bCallable;
  }

  @Override
  public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    Object o = StandInDatabase.common(proxy, m, args, "StandInStatement");
    if (o != StandInDatabase.UNHANDLED)
      return o;
    int n = (args == null) ? 0 : args.length;
    String szName = m.getName();
    String szSql = (n > 0 && args[0] instanceof String) ? (String) args[0] : m_szSql;
    if (szName.startsWith("execute"))
      StandInDatabase.throwQueuedError(szSql);
    switch (szName) {
    case "executeQuery":
      execute(szSql, n > 0);
      return m_rs;
    case "execute":
      return execute(szSql, n > 0);
    case "executeUpdate":
      record(szSql, n > 0);
      takeOutValues(szSql);
      m_rs = null;
      return StandInDatabase.neutral(m.getReturnType());
    case "addBatch":
      record(szSql, n > 0);
      m_iBatched++;
      return null;
    case "executeBatch": {
      int[] ai = new int[m_iBatched];
      Arrays.fill(ai, 1);
      m_iBatched = 0;
      return ai;
    }
    case "clearParameters":
      m_binds.clear();
      return null;
    case "registerOutParameter":
      m_outs.add((Integer) args[0]);
      return null;
    case "getConnection":
      return m_conn;
    case "close":
      m_bClosed = true;
      if (m_rs instanceof java.sql.ResultSet)
        ((java.sql.ResultSet) m_rs).close();
      return null;
    case "isClosed":
      return m_bClosed;
    case "setFormOfUse":
      return null;
    default:
      break;
    }
    if (szName.startsWith("set") && n >= 2 && args[0] instanceof Integer) {
      // setXxx(index, value, ...): setNull binds null
      m_binds.put((Integer) args[0], "setNull".equals(szName) ? null : args[1]);
      return null;
    }
    if (m_bCallable && szName.startsWith("get") && n == 1 && args[0] instanceof Integer) {
      // an OUT parameter: the value queued for it, else null
      Object value = m_outValues.get(args[0]);
      if (value == null)
        return StandInDatabase.neutral(m.getReturnType());
      if (m.getReturnType() == String.class)
        return value.toString();
      if (value instanceof Number && m.getReturnType() == long.class)
        return ((Number) value).longValue();
      return value;
    }
    return StandInDatabase.neutral(m.getReturnType());
  }

  /**
   * Records the execution and takes the rows queued for it, if any (an empty result otherwise).
   * Answers whether queued rows answered it.
   */
  private boolean execute(String szSql, boolean bSqlGiven)
  {
    record(szSql, bSqlGiven);
    takeOutValues(szSql);
    StandInDatabase.Queued q = StandInDatabase.take(szSql);
    String[] aszColumns = (q == null) ? new String[0] : q.m_aszColumns;
    List<Object[]> rows = (q == null) ? new ArrayList<Object[]>() : q.m_rows;
    m_rs = StandInResultSet.newResultSet(m_proxy, aszColumns, rows);
    return q != null;
  }

  /**
   * A callable statement takes the OUT values queued for its SQL, in the order of its OUT indexes.
   */
  private void takeOutValues(String szSql)
  {
    m_outValues.clear();
    Object[] values = m_bCallable ? StandInDatabase.takeOutValues(szSql) : null;
    if (values == null)
      return;
    int i = 0;
    for (Integer iOut : m_outs)
      if (i < values.length)
        m_outValues.put(iOut, values[i++]);
  }

  /**
   * SQL given to the call itself (plain statement) carries no binds.
   */
  private void record(String szSql, boolean bSqlGiven)
  {
    if (bSqlGiven)
      StandInDatabase.record(szSql, Collections.<Integer, Object>emptyMap(),
          Collections.<Integer>emptySet());
    else
      StandInDatabase.record(szSql, m_binds, m_outs);
  }
}
