package oracle.pg.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks and quotes the SQL names (graph, table, index, column and owner
 * names) that have to be concatenated into SQL text, because names cannot be
 * bind variables. The rules are those of the database for names:
 *
 * - a simple name is either unquoted (a letter followed by letters, digits,
 *   _, $ or #) or quoted (any characters but a double quote and NUL between
 *   double quotes);
 * - a qualified name is one or more simple names joined by dots, for example
 *   "SCOTT".GVT$;
 * - enquoting wraps a name in double quotes; an unquoted name is upper-cased
 *   first (the form the database itself gives it), an already quoted name is
 *   left as it is.
 *
 * The checks are made here, with no round trip to the database; the
 * connection arguments name the session the name is meant for. A name that
 * fails a check gives a SQLException from the methods that take a
 * connection, and an unchecked OraclePropertyGraphException from the others.
 */
public class Util {

  /**
   * Checks a name (simple or qualified) before it is used in SQL text.
   *
   * @param szName the name, e.g. GVT$ or "SCOTT".GVT$
   * @return the name, without surrounding white space
   */
  public static String myCheckName(String szName) {
    if (!isQualifiedName(szName)) {
      throw new OraclePropertyGraphException("Invalid SQL name: " + szName);
    }
    return szName.trim();
  }

  /**
   * Checks that a name is a simple SQL name.
   *
   * @return the name, without surrounding white space
   * @throws SQLException if it is not a simple SQL name
   */
  public static String simpleSqlNameCheck(Connection conn, String szName) throws SQLException {
    if (szName == null || !isSimpleName(szName.trim())) {
      throw new SQLException("Invalid simple SQL name: " + szName);
    }
    return szName.trim();
  }

  /**
   * Checks that a name is a qualified SQL name (simple names joined by dots).
   *
   * @return the name, without surrounding white space
   * @throws SQLException if it is not a qualified SQL name
   */
  public static String qualifiedSQLName(Connection conn, String szName) throws SQLException {
    if (!isQualifiedName(szName)) {
      throw new SQLException("Invalid qualified SQL name: " + szName);
    }
    return szName.trim();
  }

  /**
   * Checks a graph name. A graph name is a simple, unquoted SQL name, since
   * the table names are made by appending a suffix to it (graph G has the
   * vertex table GVT$).
   *
   * @return the graph name, without surrounding white space
   * @throws SQLException if it is not a simple unquoted SQL name
   */
  public static String getValidatedGraphName(Connection conn, String szGraphName) throws SQLException {
    if (szGraphName == null || !isUnquotedName(szGraphName.trim())) {
      throw new SQLException("Invalid graph name: " + szGraphName);
    }
    return szGraphName.trim();
  }

  /**
   * Checks a simple SQL name and encloses it in double quotes. An unquoted
   * name is upper-cased first: scott gives "SCOTT", "Scott" stays "Scott".
   *
   * @throws SQLException if it is not a simple SQL name
   */
  public static String enquoteNameSQLName(Connection conn, String szName) throws SQLException {
    return enquote(simpleSqlNameCheck(conn, szName), true);
  }

  /**
   * Checks a table or index name, which may be qualified with its owner, and
   * encloses each of its parts in double quotes, upper-casing the unquoted
   * parts: scott.gvt$ gives "SCOTT"."GVT$".
   *
   * @throws SQLException if it is not a qualified SQL name
   */
  public static String enquoteTableName(Connection conn, String szName) throws SQLException {
    String[] saParts = splitQualifiedName(qualifiedSQLName(conn, szName));
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < saParts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(enquote(saParts[i], true));
    }
    return sb.toString();
  }

  /**
   * Encloses a column name in double quotes keeping its case, so that the
   * column is found under exactly this name: Name gives "Name". An already
   * quoted name is returned as it is.
   *
   * @throws SQLException if the name is null, empty or holds a double quote or NUL
   */
  public static String enquoteColumnNameCaseSensitive(Connection conn, String szName) throws SQLException {
    if (szName != null && isQuotedName(szName.trim())) {
      return szName.trim();
    }
    if (szName == null || szName.length() == 0 || szName.indexOf('"') >= 0 || szName.indexOf('\0') >= 0) {
      throw new SQLException("Invalid column name: " + szName);
    }
    return enquote(szName, false);
  }

  /**
   * Checks a file name before it is passed on a command line, which is split
   * at white space. Only letters, digits and the characters / . _ - $ are
   * accepted.
   *
   * @param szFileName a file name or path, e.g. /tmp/Chunk123_V0.dat
   * @return the name unchanged
   */
  public static String sanitizeSimpleFileName(String szFileName) {
    if (szFileName == null || szFileName.length() == 0) {
      throw new OraclePropertyGraphException("Invalid file name: " + szFileName);
    }
    for (int i = 0; i < szFileName.length(); i++) {
      char c = szFileName.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '/' || c == '.' || c == '_' || c == '-' || c == '$')) {
        throw new OraclePropertyGraphException("Invalid file name: " + szFileName);
      }
    }
    return szFileName;
  }

  /**
   * Encloses a simple name in double quotes, upper-casing it first if it is
   * unquoted and bUpperCase is set. A quoted name is returned as it is.
   */
  private static String enquote(String szName, boolean bUpperCase) {
    if (isQuotedName(szName)) {
      return szName;
    }
    return "\"" + (bUpperCase ? szName.toUpperCase() : szName) + "\"";
  }

  private static boolean isSimpleName(String szName) {
    return isUnquotedName(szName) || isQuotedName(szName);
  }

  private static boolean isUnquotedName(String szName) {
    if (szName == null || szName.length() == 0 || !Character.isLetter(szName.charAt(0))) {
      return false;
    }
    for (int i = 1; i < szName.length(); i++) {
      char c = szName.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')) {
        return false;
      }
    }
    return true;
  }

  private static boolean isQuotedName(String szName) {
    if (szName == null || szName.length() < 3 || szName.charAt(0) != '"'
        || szName.charAt(szName.length() - 1) != '"') {
      return false;
    }
    String szInner = szName.substring(1, szName.length() - 1);
    return szInner.indexOf('"') < 0 && szInner.indexOf('\0') < 0;
  }

  private static boolean isQualifiedName(String szName) {
    if (szName == null) {
      return false;
    }
    for (String szPart : splitQualifiedName(szName.trim())) {
      if (!isSimpleName(szPart)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Splits a qualified name at the dots that are not inside double quotes.
   * "A.B".C gives "A.B" and C.
   */
  static String[] splitQualifiedName(String szName) {
    List<String> lParts = new ArrayList<String>();
    boolean bInQuotes = false;
    int iStart = 0;
    for (int i = 0; i < szName.length(); i++) {
      char c = szName.charAt(i);
      if (c == '"') {
        bInQuotes = !bInQuotes;
      } else if (c == '.' && !bInQuotes) {
        lParts.add(szName.substring(iStart, i).trim());
        iStart = i + 1;
      }
    }
    lParts.add(szName.substring(iStart).trim());
    return lParts.toArray(new String[lParts.size()]);
  }
}
