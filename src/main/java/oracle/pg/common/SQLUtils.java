package oracle.pg.common;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Database helpers shared by the back end: the version of the database and
 * the features it offers, session settings, and binding of property
 * key/value pairs.
 */
public class SQLUtils {

  static SimpleLog ms_log = SimpleLog.getLog(SQLUtils.class);

  /**
   * Features that depend on the database release. A feature is offered from
   * a major version on; within that major version, from a given release of
   * the graph PL/SQL package on (null: every release of the major version).
   */
  public enum DbFeature {
    CREATE_PG_WITH_TBS_SET(18, null),
    SHARDING(18, null),
    DISTINCT_PG_TABLES(12, "12.2"),
    VERTEX_LABELS(12, "12.2"),
    REVOKE_ACCESS(12, "12.2"),
    CUSTOM_ID_PROPERTY(12, "12.2");

    private final int m_iMinMajorVersion;

    private final String m_szMinOpgVersion;

    DbFeature(int iMinMajorVersion, String szMinOpgVersion) {
      m_iMinMajorVersion = iMinMajorVersion;
      m_szMinOpgVersion = szMinOpgVersion;
    }

    /**
     * @param iDbMajorVersion the major version of the database, e.g. 19
     * @param szOpgVersion the release of the graph PL/SQL package, e.g.
     *        12.2.0.1.0; may be null when unknown
     * @return true if the feature is offered. For example, a feature from
     *         (12, "12.2") is offered on 19, on 12 with 12.2.0.1.0, and not on
     *         12 with 12.1.0.2.0 nor on 12 with an unknown release.
     */
    public boolean isSupported(int iDbMajorVersion, String szOpgVersion) {
      if (iDbMajorVersion != m_iMinMajorVersion) {
        return iDbMajorVersion > m_iMinMajorVersion;
      }
      if (m_szMinOpgVersion == null) {
        return true;
      }
      return szOpgVersion != null && compareVersions(szOpgVersion, m_szMinOpgVersion) >= 0;
    }

    /**
     * Looks the versions up on the given connection.
     */
    public boolean isSupported(Connection conn) {
      return isSupported(getDatabaseMajorVersion(conn), getOpgVersion(conn));
    }
  }

  /**
   * Compares two dotted version strings number by number; missing numbers
   * count as 0, so 12.2 equals 12.2.0.0.
   */
  static int compareVersions(String szVersion1, String szVersion2) {
    String[] sa1 = szVersion1.trim().split("\\.");
    String[] sa2 = szVersion2.trim().split("\\.");
    for (int i = 0; i < Math.max(sa1.length, sa2.length); i++) {
      int i1 = (i < sa1.length) ? Integer.parseInt(sa1[i]) : 0;
      int i2 = (i < sa2.length) ? Integer.parseInt(sa2[i]) : 0;
      if (i1 != i2) {
        return (i1 < i2) ? -1 : 1;
      }
    }
    return 0;
  }

  /**
   * @return the major version of the database, e.g. 19
   * @throws OraclePropertyGraphException if the connection cannot tell
   */
  public static int getDatabaseMajorVersion(Connection conn) {
    try {
      return conn.getMetaData().getDatabaseMajorVersion();
    } catch (SQLException sqle) {
      throw new OraclePropertyGraphException(sqle);
    }
  }

  /**
   * The release of the graph PL/SQL package, which ships with the database:
   * the last dotted version number in the product version text of the
   * database, e.g. 19.3.0.0.0.
   *
   * @return the release, or null if the product version holds none
   * @throws OraclePropertyGraphException if the connection cannot tell
   */
  public static String getOpgVersion(Connection conn) {
    String szProductVersion;
    try {
      szProductVersion = conn.getMetaData().getDatabaseProductVersion();
    } catch (SQLException sqle) {
      throw new OraclePropertyGraphException(sqle);
    }
    if (szProductVersion == null) {
      return null;
    }
    String szVersion = null;
    Matcher m = Pattern.compile("\\d+(\\.\\d+)+").matcher(szProductVersion);
    while (m.find()) {
      szVersion = m.group();
    }
    return szVersion;
  }

  /**
   * @return true if the product version of the database names the
   *         Enterprise Edition
   */
  public static boolean isEnterpriseEditionDB(Connection conn) throws SQLException {
    String szProductVersion = conn.getMetaData().getDatabaseProductVersion();
    return szProductVersion != null && szProductVersion.contains("Enterprise Edition");
  }

  /**
   * @return true if the database allows VARCHAR2/NVARCHAR2 values of up to
   *         32767 bytes (parameter max_string_size set to EXTENDED)
   */
  public static boolean isMaxStringSizeExtended(Connection conn) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement("select value from v$parameter where name = ?");
      ps.setString(1, "max_string_size");
      rs = ps.executeQuery();
      return rs.next() && "EXTENDED".equalsIgnoreCase(rs.getString(1));
    } finally {
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }

  /**
   * Called with level 1 before and level 0 after DDL on the partitioned
   * graph tables, to switch a session event of the database on and off. No
   * caller or comment of the code names that event, so no event is set: the
   * call only logs, and sends nothing to the database.
   */
  public static void setEventForPartitioning(Connection conn, int iLevel) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("setEventForPartitioning: level ", Integer.valueOf(iLevel));
    }
  }

  /**
   * Runs one statement, as given, that creates a database object the graph
   * code needs, e.g. CREATE OR REPLACE TYPE pnames_array AS TABLE OF
   * NVARCHAR2(3100);
   */
  public static void createInitialProcedure(Connection conn, String szStmt) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("createInitialProcedure: ", szStmt);
    }
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.execute(szStmt);
    } finally {
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(stmt);
    }
  }

  /**
   * Binds a property as four parameters from position idx on, in the column
   * order of the graph tables: key K (national character set), type code T,
   * text value V, number value VN. A number is bound to VN with V null; a date
   * is bound to V as text in the form of OraclePropertyGraphBase.getSimpleDateFormat,
   * e.g. 2020-01-31T12:45:00.000+00:00 (parsed in SQL with
   * YYYY-MM-DD"T"HH24:MI:SS.FF3TZR), with VN null; any other value is bound to
   * V as its text form with VN null. A null value binds key, type,
   * text and number as null.
   */
  public static void setStmtArgumentForDml(int idx, PreparedStatement ps, String szKey, Object objValue)
    throws SQLException, IOException {
    if (objValue == null) {
      ps.setString(idx++, null);
      ps.setNull(idx++, Types.INTEGER);
      ps.setString(idx++, null);
      ps.setNull(idx, Types.DOUBLE);
      return;
    }
    ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
    ps.setString(idx++, szKey);
    int iType = OraclePropertyGraphUtilsBase.getPropertyType(objValue);
    ps.setInt(idx++, iType);
    if (OraclePropertyGraphUtilsBase.isNumericValue(iType)) {
      ps.setString(idx++, null);
      ps.setObject(idx, objValue);
    } else if (OraclePropertyGraphUtilsBase.isDateValue(iType)) {
      ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(idx++, OraclePropertyGraphBase.getSimpleDateFormat().format((java.util.Date) objValue));
      ps.setNull(idx, Types.DOUBLE);
    } else {
      ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(idx++, OraclePropertyGraphUtilsBase.getPropertyValueAsStr(objValue));
      ps.setNull(idx, Types.DOUBLE);
    }
  }

  /**
   * Drops the owner from a qualified name and the double quotes from what is
   * left: "SCOTT".GVT$ gives GVT$, SCOTT."GVT$" gives GVT$.
   */
  public static String stripSchema(Connection conn, String szName) throws SQLException {
    String[] saParts = Util.splitQualifiedName(szName.trim());
    String szLast = saParts[saParts.length - 1];
    if (szLast.length() >= 2 && szLast.startsWith("\"") && szLast.endsWith("\"")) {
      szLast = szLast.substring(1, szLast.length() - 1);
    }
    return szLast;
  }
}
