package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.DbmsUtils;

/**
 * Holds the database connection a property graph is opened with. The
 * connection runs with auto-commit off; changes are made durable by
 * commitTransaction. When the holder knows where its connection came from (a
 * JDBC URL or a data source), it can open further connections to the same
 * database through clone and cloneConnection.
 */
public class Oracle {

  static SimpleLog ms_log = SimpleLog.getLog(Oracle.class);

  /** The connection used by the graph */
  private OracleConnection m_conn = null;

  /** Source of further connections; null when built from a bare connection */
  private DataSource m_ds = null;

  /** Cached answer of isShardingDb */
  private Boolean m_bShardingDb = null;

  /**
   * Opens a connection to the database at the given JDBC URL.
   *
   * @param szUrl JDBC URL, e.g. jdbc:oracle:thin:@host:1521/service
   * @param szUser database user
   * @param szPassword password of the user
   * @throws SQLException if the connection cannot be opened
   */
  public Oracle(String szUrl, String szUser, String szPassword) throws SQLException {
    ms_log.debug("constructor: from url ", szUrl);
    OracleDataSource ods = new OracleDataSource();
    ods.setURL(szUrl);
    ods.setUser(szUser);
    ods.setPassword(szPassword);
    m_ds = ods;
    m_conn = openConnection(ods);
  }

  /**
   * Wraps a connection that is already open. Such a holder cannot be cloned.
   *
   * @param conn an open connection
   */
  public Oracle(OracleConnection conn) {
    m_conn = conn;
  }

  /**
   * Wraps a connection obtained from the given data source; clones take new
   * connections from the same data source.
   *
   * @param conn an open connection from ds
   * @param ds the data source conn came from
   */
  public Oracle(OracleConnection conn, DataSource ds) {
    m_conn = conn;
    m_ds = ds;
  }

  /**
   * Makes sure the JVM's default locale names a country. The driver derives
   * the session's NLS territory from it, and a locale without a country is
   * refused by the database when the session starts.
   */
  public static void setLocale() {
    Locale locale = Locale.getDefault();
    if (locale.getCountry().isEmpty()) {
      ms_log.debug("setLocale: default locale has no country, use US");
      Locale.setDefault(new Locale(locale.getLanguage(), "US"));
    }
  }

  private static OracleConnection openConnection(DataSource ds) throws SQLException {
    setLocale();
    Connection conn = ds.getConnection();
    conn.setAutoCommit(false);
    return (OracleConnection) conn;
  }

  /**
   * @return the connection of this holder
   */
  public OracleConnection getConnection() throws SQLException {
    return m_conn;
  }

  /**
   * @return the name of the database user of the connection
   */
  public String getUsername() throws SQLException {
    return m_conn.getMetaData().getUserName();
  }

  /**
   * Opens another connection to the same database.
   *
   * @return a new connection with auto-commit off
   * @throws SQLException if no connection can be opened, or if this holder was
   *         built from a bare connection
   */
  public OracleConnection cloneConnection() throws SQLException {
    if (m_ds == null) {
      throw new SQLException("cloneConnection: no data source to open a new connection from");
    }
    return openConnection(m_ds);
  }

  /**
   * Returns a new holder with its own connection to the same database.
   */
  @Override
  public Oracle clone() {
    try {
      return new Oracle(cloneConnection(), m_ds);
    }
    catch (SQLException sqle) {
      ms_log.debug("clone: SQLException ", sqle);
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    }
  }

  /**
   * Runs a query on this holder's connection. The caller closes the result
   * set and its statement.
   */
  public ResultSet executeQuery(String szQuery) throws SQLException {
    Statement stmt = m_conn.createStatement();
    try {
      return stmt.executeQuery(szQuery);
    }
    catch (SQLException sqle) {
      stmt.close();
      throw sqle;
    }
  }

  /**
   * Runs a query with two string bind values. The caller closes the result set
   * and its statement.
   */
  public ResultSet executeQueryWithArg(String szQuery, String szArg1, String szArg2)
    throws SQLException {
    PreparedStatement ps = m_conn.prepareStatement(szQuery);
    try {
      ps.setString(1, szArg1);
      ps.setString(2, szArg2);
      return ps.executeQuery();
    }
    catch (SQLException sqle) {
      ps.close();
      throw sqle;
    }
  }

  /**
   * Runs a query with the given bind values, in order.
   *
   * @param szQuery the SQL text
   * @param iTimeout query timeout in seconds; 0 or less means no timeout
   * @param iParallel degree of parallelism hinted for the query; 0 or less for
   *        none
   * @param lQueryID identifier of the query, for the log
   * @param bindValues values for the placeholders, in order; may be null
   * @param iDynamicSampling optimizer dynamic sampling level hinted for the
   *        query; less than 0 for none
   * @return the result set; the caller closes it and its statement
   */
  public ResultSet executeQuery(String szQuery, int iTimeout, int iParallel, long lQueryID,
                                List<Object> bindValues, int iDynamicSampling)
    throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("executeQuery: query id ", Long.valueOf(lQueryID));
    }
    String szStmt = DbmsUtils.getQueryWrapper(szQuery, 0, iParallel, iDynamicSampling).toString();
    PreparedStatement ps = m_conn.prepareStatement(szStmt);
    try {
      if (iTimeout > 0) {
        ps.setQueryTimeout(iTimeout);
      }
      if (bindValues != null) {
        int idx = 1;
        for (Object value : bindValues) {
          ps.setObject(idx++, value);
        }
      }
      return ps.executeQuery();
    }
    catch (SQLException sqle) {
      ps.close();
      throw sqle;
    }
  }

  private void executeSessionStmt(String szStmt) throws SQLException {
    try (Statement stmt = m_conn.createStatement()) {
      stmt.execute(szStmt);
    }
  }

  /**
   * Commits the connection's transaction.
   */
  public void commitTransaction() throws SQLException {
    m_conn.commit();
  }

  /**
   * Rolls back the connection's transaction.
   */
  public void rollbackTransaction() throws SQLException {
    m_conn.rollback();
  }

  /**
   * Closes the connection.
   */
  public void dispose() throws SQLException {
    ms_log.debug("dispose: close connection");
    if (m_conn != null && !m_conn.isClosed()) {
      m_conn.close();
    }
  }

  /**
   * Sets the degree of parallelism of the session's queries.
   */
  public void setSessionQueryDOP(int dop) throws SQLException {
    executeSessionStmt("alter session force parallel query parallel " + dop);
  }

  /**
   * @return the session id (SID) of the connection
   */
  public String getSessionID() throws SQLException {
    try (PreparedStatement ps = m_conn.prepareStatement(
           "select sys_context('userenv', 'sid') from dual");
         ResultSet rs = ps.executeQuery()) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /**
   * @return true if the database is a shard catalog. A database that cannot
   *         answer the question is taken as not sharded.
   */
  public boolean isShardingDb() {
    if (m_bShardingDb == null) {
      boolean b = false;
      try (PreparedStatement ps = m_conn.prepareStatement(
             "select sys_context('userenv', 'is_shard_catalog') from dual");
           ResultSet rs = ps.executeQuery()) {
        b = rs.next() && "TRUE".equalsIgnoreCase(rs.getString(1));
      }
      catch (SQLException sqle) {
        ms_log.debug("isShardingDb: not a sharding db ", sqle);
      }
      m_bShardingDb = Boolean.valueOf(b);
    }
    return m_bShardingDb.booleanValue();
  }

  /**
   * @return true if the OPG_APIS package is visible to the connection's user
   */
  public boolean isOpgAPIsLoaded() throws SQLException {
    try (PreparedStatement ps = m_conn.prepareStatement(
           "select count(*) from all_objects where object_name = ? and object_type = ?")) {
      ps.setString(1, "OPG_APIS");
      ps.setString(2, "PACKAGE");
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getInt(1) > 0;
      }
    }
  }

  /**
   * Sets the session label of a label security policy.
   */
  public void setLabel(String szPolicy, String szLabel) throws SQLException {
    try (PreparedStatement ps = m_conn.prepareCall("begin sa_session.set_label(?, ?); end;")) {
      ps.setString(1, szPolicy);
      ps.setString(2, szLabel);
      ps.execute();
    }
  }

  /**
   * Sets the default row label of a label security policy for the session.
   */
  public void setRowLabel(String szPolicy, String szLabel) throws SQLException {
    try (PreparedStatement ps = m_conn.prepareCall("begin sa_session.set_row_label(?, ?); end;")) {
      ps.setString(1, szPolicy);
      ps.setString(2, szLabel);
      ps.execute();
    }
  }
}
