// Stand-in for a connection of the vendor's JDBC driver: the in-process connection of the
// stand-in database (see StandInDatabase). Its statements record what they execute; its metadata
// answers the user name, and the database version from a system property.
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;

final class StandInConnection implements InvocationHandler
{
  /** The database major version answered by the metadata: this system property, default 19. */
  private static final String MAJOR_VERSION_PROPERTY = "standin.db.major.version";

  private final String     m_szUser;
  private volatile boolean m_bClosed = false;
  Object m_proxy = null;

  StandInConnection(String szUser)
  {
    m_szUser = szUser;
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    Object o = StandInDatabase.common(proxy, m, args, "StandInConnection");
    if (o != StandInDatabase.UNHANDLED)
      return o;
    switch (m.getName()) {
    case "createStatement":
      return newStatement(null, false, Statement.class);
    case "prepareStatement":
      return newStatement((String) args[0], false, OraclePreparedStatement.class);
    case "prepareCall":
      return newStatement((String) args[0], true, OracleCallableStatement.class);
    case "getMetaData":
      return StandInDatabase.newProxy(new MetaData(), DatabaseMetaData.class);
    case "getSessionTimeZoneOffset":
      return sessionTimeZoneOffset();
    case "close":
      m_bClosed = true;
      return null;
    case "isClosed":
      return m_bClosed;
    default:
      // commit, rollback, setAutoCommit and the rest do nothing here
      return StandInDatabase.neutral(m.getReturnType());
    }
  }

  private Object newStatement(String szSql, boolean bCallable, Class<?> iface)
  {
    StandInStatement handler = new StandInStatement(m_proxy, szSql, bCallable);
    Object stmt = StandInDatabase.newProxy(handler, iface);
    handler.m_proxy = stmt;
    return stmt;
  }

  /**
   * The session runs in the time zone of this JVM, given as "+hh:mm" / "-hh:mm".
   */
  private static String sessionTimeZoneOffset()
  {
    int iSecs = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
    int iMins = Math.abs(iSecs) / 60;
    return String.format("%s%02d:%02d", iSecs < 0 ? "-" : "+", iMins / 60, iMins % 60);
  }

  private static int majorVersion()
  {
    return Integer.parseInt(System.getProperty(MAJOR_VERSION_PROPERTY, "19").trim());
  }

  /**
   * The DatabaseMetaData of this connection.
   */
  private final class MetaData implements InvocationHandler
  {
    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      Object o = StandInDatabase.common(proxy, m, args, "StandInDatabaseMetaData");
      if (o != StandInDatabase.UNHANDLED)
        return o;
      switch (m.getName()) {
      case "getDatabaseMajorVersion":
        return majorVersion();
      case "getDatabaseProductVersion":
        return majorVersion() + ".0.0.0.0";
      case "getUserName":
        return (m_szUser == null) ? null : m_szUser.toUpperCase();
      default:
        return StandInDatabase.neutral(m.getReturnType());
      }
    }
  }
}
