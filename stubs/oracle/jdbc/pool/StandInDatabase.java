// Stand-in for the database server behind the vendor's JDBC driver: an in-process database that
// accepts every statement that no caller queued an error for, keeps each executed SQL text with
// its bound values, and answers queries with rows queued by a caller. It parses and evaluates no
// SQL and opens no socket.
// This class is its control API (static, thread-safe, used by tests).
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;

public final class StandInDatabase
{
  /**
   * One executed statement (or one batched row): its SQL text and its bound values by parameter
   * index 1..n (element 0 is parameter 1), null for unset and for registered OUT parameters.
   */
  public static final class Executed
  {
    public final String       sql;
    public final List<Object> binds;

    Executed(String szSql, List<Object> binds)
    {
      this.sql   = szSql;
      this.binds = Collections.unmodifiableList(binds);
    }
  }

  /**
   * Rows queued for the next query whose SQL text contains m_szFragment (or, with no columns, the
   * OUT values queued for the next call).
   */
  static final class Queued
  {
    final String         m_szFragment;
    final String[]       m_aszColumns;
    final List<Object[]> m_rows;

    Queued(String szFragment, String[] aszColumns, List<Object[]> rows)
    {
      m_szFragment = szFragment;
      m_aszColumns = aszColumns;
      m_rows       = rows;
    }
  }

  /** Returned by common() when the method is not one of the shared ones. */
  static final Object UNHANDLED = new Object();

  private static final Object         ms_lock     = new Object();
  private static final List<Executed> ms_executed = new ArrayList<>();
  private static final List<Queued>   ms_queued   = new ArrayList<>();
  private static final List<Queued>   ms_outs     = new ArrayList<>();
  private static final List<Queued>   ms_errors   = new ArrayList<>();

  private StandInDatabase()
  {
  }

  /**
   * A snapshot of every executed statement, in order.
   */
  public static List<Executed> executed()
  {
    synchronized (ms_lock) {
      return Collections.unmodifiableList(new ArrayList<>(ms_executed));
    }
  }

  /**
   * Forgets the executed statements, the queued rows, OUT values and errors.
   */
  public static void clear()
  {
    synchronized (ms_lock) {
      ms_executed.clear();
      ms_queued.clear();
      ms_outs.clear();
      ms_errors.clear();
    }
  }

  /**
   * The next query whose SQL text contains szSqlFragment answers these rows, once. Entries are
   * taken in queue order: the first queued entry whose fragment matches wins.
   */
  public static void queueRows(String szSqlFragment, String[] aszColumnNames, Object[]... rows)
  {
    List<Object[]> copy = new ArrayList<>();
    for (Object[] row : rows)
      copy.add(row.clone());
    synchronized (ms_lock) {
      ms_queued.add(new Queued(szSqlFragment, aszColumnNames.clone(), copy));
    }
  }

  /**
   * The next callable statement whose SQL text contains szSqlFragment answers these values for
   * its registered OUT parameters, in index order, once. Otherwise OUT parameters read as null.
   */
  public static void queueOutValues(String szSqlFragment, Object... values)
  {
    synchronized (ms_lock) {
      ms_outs.add(new Queued(szSqlFragment, null, Collections.singletonList(values.clone())));
    }
  }

  /**
   * The next execution of a statement whose SQL text contains szSqlFragment fails with ex, once,
   * as the database refuses it.
   */
  public static void queueError(String szSqlFragment, SQLException ex)
  {
    synchronized (ms_lock) {
      ms_errors.add(new Queued(szSqlFragment, null, Collections.singletonList(new Object[] {ex})));
    }
  }

  /**
   * Throws the first error queued for a fragment that the SQL text contains, if any.
   */
  static void throwQueuedError(String szSql) throws SQLException
  {
    Queued q = take(ms_errors, szSql);
    if (q != null)
      throw (SQLException) q.m_rows.get(0)[0];
  }

  /**
   * Takes the first OUT values queued for a fragment that the SQL text contains; null if none.
   */
  static Object[] takeOutValues(String szSql)
  {
    Queued q = take(ms_outs, szSql);
    return (q == null) ? null : q.m_rows.get(0);
  }

  /**
   * A new connection to the stand-in, for the given user.
   */
  static OracleConnection open(String szUser)
  {
    StandInConnection handler = new StandInConnection(szUser);
    OracleConnection conn = (OracleConnection) newProxy(handler, OracleConnection.class);
    handler.m_proxy = conn;
    return conn;
  }

  /**
   * Records one execution. binds maps parameter index to value; outs are indexes of OUT
   * parameters, which are recorded as null.
   */
  static void record(String szSql, Map<Integer, Object> binds, Iterable<Integer> outs)
  {
    int iMax = 0;
    for (Integer i : binds.keySet())
      iMax = Math.max(iMax, i);
    for (Integer i : outs)
      iMax = Math.max(iMax, i);
    List<Object> list = new ArrayList<>(Collections.nCopies(iMax, (Object) null));
    for (Map.Entry<Integer, Object> e : binds.entrySet())
      list.set(e.getKey() - 1, e.getValue());
    for (Integer i : outs)
      list.set(i - 1, null);
    synchronized (ms_lock) {
      ms_executed.add(new Executed(szSql, list));
    }
  }

  /**
   * Takes the first rows queued for a fragment that the SQL text contains; null if none.
   */
  static Queued take(String szSql)
  {
    return take(ms_queued, szSql);
  }

  private static Queued take(List<Queued> queue, String szSql)
  {
    synchronized (ms_lock) {
      for (Iterator<Queued> it = queue.iterator(); it.hasNext();) {
        Queued q = it.next();
        if (szSql != null && szSql.contains(q.m_szFragment)) {
          it.remove();
          return q;
        }
      }
      return null;
    }
  }

  static Object newProxy(InvocationHandler handler, Class<?>... interfaces)
  {
    return Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), interfaces, handler);
  }

  /**
   * equals, hashCode, toString and unwrap, the same for every stand-in object.
   */
  static Object common(Object proxy, Method m, Object[] args, String szName) throws SQLException
  {
    switch (m.getName()) {
    case "equals":
      return proxy == args[0];
    case "hashCode":
      return System.identityHashCode(proxy);
    case "toString":
      return szName + "@" + Integer.toHexString(System.identityHashCode(proxy));
    case "unwrap":
      if (((Class<?>) args[0]).isInstance(proxy))
        return proxy;
      throw new SQLException("not a wrapper for " + ((Class<?>) args[0]).getName());
    default:
      return UNHANDLED;
    }
  }

  /**
   * The answer of a method with no meaning here: null for objects, 0 or false for primitives.
   */
  static Object neutral(Class<?> c)
  {
    if (!c.isPrimitive() || c == void.class)
      return null;
    if (c == boolean.class)
      return Boolean.FALSE;
    if (c == long.class)
      return Long.valueOf(0L);
    if (c == double.class)
      return Double.valueOf(0d);
    if (c == float.class)
      return Float.valueOf(0f);
    if (c == short.class)
      return Short.valueOf((short) 0);
    if (c == byte.class)
      return Byte.valueOf((byte) 0);
    return Integer.valueOf(0);
  }
}
