/*
 * Wraps the JDBC result set and statement of one PGQL execution and offers two access modes that
 * exclude each other: row objects through getResults or iterator, or cursor calls such as next and
 * absolute followed by typed getters on the current row. Typed getters resolve a name to a 1-based
 * column by a linear search over the column descriptors, rebuild a result element from the current
 * row through OraclePropertyGraph.getPgqlResultElement, then cast its contents. Closing releases
 * the result set and statement together and removes this set from its execution's registry under
 * its id, so close must be called once reading is done.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;

@Deprecated
public class OraclePgqlResultSetImpl implements OraclePgqlResultSet {

  @SuppressWarnings("nls")
  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultSetImpl.class);

  private ResultSet                   rs;
  private Statement                   stmt;
  private OraclePgqlColumnDescriptor  colDesc[];
  private OraclePropertyGraph         opg;
  private int                         fetchSize;
  private QueryContext                ctx;
  /**
   * Execution that registered this set; close calls back into it with id so it can drop the entry.
   */
  private final OraclePgqlExecution   ope;
  private final long                  id;
  /**
   * Mode flags: itrUsed is set by getResults and iterator, rsUsed by the cursor-moving calls. The
   * getters set neither.
   */
  private boolean                     itrUsed = false;
  private boolean                     rsUsed = false;

  @SuppressWarnings("nls")
  private static final String COLUMN_NOT_FOUND = "Column name not found";

  @SuppressWarnings("nls")
  private static final String FEATURE_NOT_IMPLEMENTED = "Feature not implemented";

  @SuppressWarnings("nls")
  private static final String ITERABLE_ALREADY_USED = 
      "oracle.pg.rdbms.OraclePgqlResultIterable-based access already used";

  @SuppressWarnings("nls")
  private static final String RESULT_SET_ALREADY_USED =
    "oracle.pgql.lang.ResultSet-based access already used";
  
  @SuppressWarnings("nls")
  private static final String VE_NOT_SUPPORTED = "getObject not supported for vertices and edges";

  OraclePgqlResultSetImpl(ResultSet rs, Statement stmt, OraclePgqlColumnDescriptor[] colDesc,
      OraclePropertyGraph opg, int fetchSize, QueryContext ctx, OraclePgqlExecution ope, long id) {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing a new OraclePgqlResultSet id=["+id+"]");
    }
    this.rs            = rs;
    this.stmt          = stmt;
    this.colDesc       = colDesc;
    this.opg           = opg;
    this.fetchSize     = fetchSize;
    this.ctx           = ctx;
    this.ope           = ope;
    this.id            = id;
    this.itrUsed       = false;
    this.rsUsed        = false;
  }

  /**
   * Each call makes a new iterable, but all of them wrap the same JDBC cursor, so rows consumed by
   * one are gone for the others.
   */
  @Override
  public Iterable<OraclePgqlResult> getResults() throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning a new OraclePgqlResultIterable");
    }
    checkAndSetForItr();
    return new OraclePgqlResultIterable(rs, colDesc, opg, fetchSize, ctx);
  }
  
  /**
   * Iterator cannot declare checked exceptions, so the SQLException raised when cursor mode was
   * already used is rethrown as RuntimeException.
   */
  public Iterator<OraclePgqlResult> iterator() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning a new OraclePgqlResultIterator");
    }
    Iterator<OraclePgqlResult> result = null;
    try {
      checkAndSetForItr();
      result = new OraclePgqlResultIteratorImpl(rs, colDesc, opg, fetchSize, ctx);
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
    return result;
  }
  
  /**
   * Built fresh from the same descriptors on each call.
   */
  @Override
  public OraclePgqlResultSetMetaData getMetaData() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning a new OraclePgqlResultSetMetaDataImpl");
    }
    return new OraclePgqlResultSetMetaDataImpl(colDesc);
  }
  
  /**
   * The result set and statement are closed first, then this set is deregistered from its
   * execution under id.
   */
  @SuppressWarnings("nls")
  @Override
  public void close() throws PgqlException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("close() called ... closing the underlying result set and stmt");
      ms_log.debug("Calling OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt");
    }
    OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs,stmt);
    ope.deregisterResultSet(id);
  }
  
  /**
   * The flag is set before the check, so once both modes have been attempted both flags are true
   * and later calls in either mode are rejected.
   */
  private void checkAndSetForRs() throws PgqlException {
    rsUsed = true;
    if (itrUsed) throw new PgqlException(ITERABLE_ALREADY_USED);
  }
  
  /**
   * Mirror of checkAndSetForRs, throwing SQLException to fit getResults' signature.
   */
  private void checkAndSetForItr() throws SQLException {
    itrUsed = true;
    if (rsUsed) throw new SQLException(RESULT_SET_ALREADY_USED);
  }
  
  /**
   * elementIdx is 1-based; 0 or a value above the column count makes the array access fail, and
   * that failure, like any read error, is rethrown wrapped in PgqlException.
   */
  private OraclePgqlResultElement getPgqlResultElement(int elementIdx) throws PgqlException {
    try {
      return OraclePropertyGraph.getPgqlResultElement(rs, colDesc[elementIdx-1], opg, ctx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }
  
  /**
   * Exact, case-sensitive match on the descriptor name, with the first match winning; for names n
   * and m, asking for m returns 2. A name that matches nothing, including null, throws
   * COLUMN_NOT_FOUND.
   */
  private int getIdxForElemName(String elementName) throws PgqlException {
    for (int i=0; i<colDesc.length; i++) {
      if (colDesc[i].getColName().equals(elementName)) {
        return (i+1);
      }
    }
    throw new PgqlException(COLUMN_NOT_FOUND);
  }

  /**
   * Rebuilds the element from the current row on each call; nothing is cached between calls.
   */
  @Override
  public int getValueType(int elementIdx) throws PgqlException {
    OraclePgqlResultElement opre = getPgqlResultElement(elementIdx);
    return opre.getValueType();
  }

  @Override
  public int getValueType(String elementName) throws PgqlException {
    return getValueType(getIdxForElemName(elementName));
  }

  /**
   * next and the other cursor calls below mark cursor mode and then move the JDBC cursor directly.
   */
  public boolean next() throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.next();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  /**
   * On a TYPE_FORWARD_ONLY JDBC result set, JDBC throws SQLException for previous, beforeFirst,
   * afterLast, first, last, absolute and relative; here it comes back wrapped in PgqlException.
   */
  public boolean previous() throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.previous();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  public void beforeFirst() throws PgqlException {
    checkAndSetForRs();
    try {
      rs.beforeFirst();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  public void afterLast() throws PgqlException {
    checkAndSetForRs();
    try {
      rs.afterLast();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  public boolean first() throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.first();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  public boolean last() throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.last();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  /**
   * The long is narrowed to int by the cast, so 4294967301 arrives as row 5.
   */
  public boolean absolute(long row) throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.absolute((int)row);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  public boolean relative(long rows) throws PgqlException {
    checkAndSetForRs();
    try {
      return rs.relative((int)rows);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  /**
   * The vertex and edge rejection is thrown inside the try, so the catch rethrows it wrapped in
   * another PgqlException. Null contents are returned as null.
   */
  public Object getObject(int elementIdx) throws PgqlException {
    Object o = null;
    try {
      OraclePgqlResultElement opre = getPgqlResultElement(elementIdx);
      if (opre.getColumnType() == OraclePgqlColumnDescriptor.Type.VERTEX ||
          opre.getColumnType() == OraclePgqlColumnDescriptor.Type.EDGE) {
        throw new PgqlException(VE_NOT_SUPPORTED);
      }
      o = opre.getContents();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return o;
  }

  public Object getObject(String elementName) throws PgqlException {
    return getObject(getIdxForElemName(elementName));
  }

  /**
   * This and the other typed getters cast the contents without conversion: a Long column read with
   * getInteger throws ClassCastException, which surfaces wrapped in PgqlException, and null
   * contents give null.
   */
  public String getString(int elementIdx) throws PgqlException {
    String s = null;
    try {
      s = (String)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return s;
  }

  public String getString(String elementName) throws PgqlException {
    return getString(getIdxForElemName(elementName));
  }

  public Integer getInteger(int elementIdx) throws PgqlException {
    Integer i = null;
    try {
      i = (Integer)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return i;

  }

  public Integer getInteger(String elementName) throws PgqlException {
    return getInteger(getIdxForElemName(elementName));
  }

  public Long getLong(int elementIdx) throws PgqlException {
    Long l = null;
    try {
      l = (Long)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return l;
  }

  public Long getLong(String elementName) throws PgqlException {
    return getLong(getIdxForElemName(elementName));
  }

  public Float getFloat(int elementIdx) throws PgqlException {
    Float f = null;
    try {
      f = (Float)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return f;
  }

  public Float getFloat(String elementName) throws PgqlException {
    return getFloat(getIdxForElemName(elementName));
  }

  public Double getDouble(int elementIdx) throws PgqlException {
    Double d = null;
    try {
      d = (Double)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return d;
  }

  public Double getDouble(String elementName) throws PgqlException {
    return getDouble(getIdxForElemName(elementName));
  }

  public Boolean getBoolean(int elementIdx) throws PgqlException {
    Boolean b = null;
    try {
      b = (Boolean)getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return b;
  }

  public Boolean getBoolean(String elementName) throws PgqlException {
    return getBoolean(getIdxForElemName(elementName));
  }

  public Set<String> getVertexLabels(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Set<String> getVertexLabels(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalDate getDate(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalDate getDate(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalTime getTime(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalTime getTime(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  /**
   * Expects the contents to be a java.sql.Timestamp, whose local date-time fields are returned
   * without a zone; null contents give null.
   */
  public LocalDateTime getTimestamp(int elementIdx) throws PgqlException {
    LocalDateTime ldt = null;
    try {
      Timestamp ts = (Timestamp)getObject(elementIdx);
      if (ts == null) return ldt;
      ldt = ts.toLocalDateTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return ldt;
  }

  public LocalDateTime getTimestamp(String elementName) throws PgqlException {
    return getTimestamp(getIdxForElemName(elementName));
  }

  public OffsetTime getTimeWithTimezone(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetTime getTimeWithTimezone(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  /**
   * Attaches the connection's current session offset to the local timestamp, not an offset stored
   * with the value, so one row can give different results under different session time zones.
   */
  @SuppressWarnings("nls")
  public OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException {
    OffsetDateTime odt = null;
    try {
      LocalDateTime ldt = getTimestamp(elementIdx);
      if (ldt == null) return odt;
      String tzOffsetStr = opg.getOracle().getConnection().getSessionTimeZoneOffset();
      // the session offset may come without a sign
      if (!tzOffsetStr.startsWith("+") && 
          !tzOffsetStr.startsWith("-")) {
        tzOffsetStr = "+"+tzOffsetStr;
      }
      // With a session offset of 05:30, the string becomes the ISO local date-time followed by
      // +05:30, which ISO_OFFSET_DATE_TIME then parses back into an OffsetDateTime.
      String tsTzStr = ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)+tzOffsetStr;
      odt = OffsetDateTime.parse(tsTzStr,DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
    return odt;
  }

  public OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException {
    return getTimestampWithTimezone(getIdxForElemName(elementName));
  }

  public Date getLegacyDate(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Date getLegacyDate(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public <T> List<T> getList(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public <T> List<T> getList(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }
}
