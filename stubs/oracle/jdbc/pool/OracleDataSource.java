// Stand-in for the database vendor's JDBC driver data source: only the members this project
// calls. Its connections come from the in-process stand-in database (see StandInDatabase); the
// host and port in the URL are ignored and no address is ever called.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OracleDataSource implements DataSource
{
  private String m_szUser = null;

  public OracleDataSource() throws SQLException
  {
  }

  /**
   * The URL is not kept: no address is ever called.
   */
  public void setURL(String szURL)
  {
  }

  public void setUser(String szUser)
  {
    m_szUser = szUser;
  }

  /**
   * The stand-in checks no password, so it is not kept.
   */
  public void setPassword(String szPassword)
  {
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return StandInDatabase.open(m_szUser);
  }

  @Override
  public Connection getConnection(String szUser, String szPassword) throws SQLException
  {
    return StandInDatabase.open(szUser);
  }

  public boolean getImplicitCachingEnabled() throws SQLException
  {
    return false;
  }

  /**
   * No connection properties are set on the stand-in, so this answers null.
   */
  public Properties getConnectionProperties() throws SQLException
  {
    return null;
  }

  // No log writer or login timeout is used here: they read as null and 0.

  @Override
  public PrintWriter getLogWriter() throws SQLException
  {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException
  {
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException
  {
  }

  @Override
  public int getLoginTimeout() throws SQLException
  {
    return 0;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }
}
