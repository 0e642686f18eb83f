/*
 * Both getConnection methods take a connection from the wrapped DataSource and convert it, by a
 * direct cast when possible and otherwise through JDBC unwrap. If conversion fails, the connection
 * is closed before the exception is rethrown, so a failed call leaves nothing open. All other
 * DataSource methods forward to the wrapped source, except getParentLogger.
 */
package oracle.pg.rdbms;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

// Wraps a DataSource so that its connections are handed out as OracleConnection.
class InternalDS implements DataSource {
    /**
     * Set once by getInstance; every forwarding method below calls it.
     */
    DataSource m_ds = null;

    private InternalDS(DataSource ds) {
        m_ds = ds;
    }

    static InternalDS getInstance(DataSource ds) {
        InternalDS ids = new InternalDS(ds);
        return ids;
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection conn = null;
        try {
            // When m_ds itself fails, conn is still null and nothing is closed; when the
            // conversion step throws, the connection obtained here is closed before rethrowing.
            conn = m_ds.getConnection();
            return getConnectionAsOracleConnection(conn);
        } catch (Exception e) {
            if (conn != null) {
                conn.close();
            }
            throw e;
        }
    }

    /**
     * A null connection gives null. The cast is tried first and unwrap only when it does not
     * apply; if unwrap throws, conn is closed here before the exception propagates to the caller.
     */
    public OracleConnection getConnectionAsOracleConnection(Connection conn)
            throws SQLException {
        if (conn == null) {
            return null;
        }
        try {
            if (conn instanceof OracleConnection) {
                return (OracleConnection) conn;
            } else {
                return conn.unwrap(oracle.jdbc.OracleConnection.class);
            }
        } catch (Exception e) {
            if (conn != null) {
                conn.close();
            }
            throw e;
        }
    }

    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {
        Connection conn = null;
        try {
            conn = m_ds.getConnection(username, password);
            return getConnectionAsOracleConnection(conn);
        } catch (Exception e) {
            if (conn != null) {
                conn.close();
            }
            throw e;
        }
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return m_ds.getLoginTimeout();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return m_ds.getLogWriter();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        m_ds.setLoginTimeout(seconds);
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        m_ds.setLogWriter(out);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return m_ds.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return m_ds.unwrap(iface);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, rather than forwarding to the wrapped source.
        throw new SQLFeatureNotSupportedException("getParentLogger not supported");
    }
}
