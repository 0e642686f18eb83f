/*
 * Holds one already-read PGQL result row as a list of result elements and hands back each column's
 * contents, column type and value type by a 1-based position. The row is built elsewhere from the
 * current cursor row and passed in through the package-private constructor. The list is stored as
 * given and read directly on every call, so nothing is cached per column. Vertex and edge access
 * throw OraclePropertyGraphException, and each name-based or typed getter throws PgqlException;
 * only the index-based calls reach the stored elements.
 */
package oracle.pg.rdbms;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pgql.lang.PgqlException;

@Deprecated
public class OraclePgqlResultImpl implements OraclePgqlResult {

  /**
   * Shared by all instances; each debug call is guarded by isDebugEnabled so the row's toString
   * text is only built when debug logging is on.
   */
  @SuppressWarnings("nls")
  private static SimpleLog ms_log       = SimpleLog.getLog(OraclePgqlResultImpl.class);

  /**
   * One element per result column in query order; list index i answers the public position i+1.
   */
  private List<OraclePgqlResultElement> resultElements;

  @SuppressWarnings("nls")
  private static final String OP_NOT_SUPPORTED = "Operation not supported";
  @SuppressWarnings("nls")
  private static final String FEATURE_NOT_IMPLEMENTED = "Feature not implemented";

  /**
   * Keeps the caller's list reference as is. With debug logging enabled the constructor already
   * calls toString, which walks the list, so the list must be non-null then.
   */
  OraclePgqlResultImpl (List<OraclePgqlResultElement> resultElements) {
    this.resultElements = resultElements;
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Creating Result:"); //$NON-NLS-1$
      ms_log.debug(this.toString());
    }
  }

  /**
   * Returns the same list object the row was built with, so changes made through it are seen by
   * every other accessor.
   */
  @Override
  public List <OraclePgqlResultElement>
         getResultElements() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning Result Elements:"); //$NON-NLS-1$
      ms_log.debug(this.toString());
    }
    return resultElements;
  }

  /**
   * Positions are 1-based: elementIdx 1 reads list index 0, and for a three-column row elementIdx
   * 3 reads index 2. An index of 0 or above the size fails in List.get, and with debug enabled
   * that failure already comes from the logging line.
   */
  @Override
  public OraclePgqlColumnDescriptor.Type
         getColumnType(int elementIdx) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Column Type: pos=["+elementIdx+"] "); //$NON-NLS-1$ //$NON-NLS-2$
      ms_log.debug(resultElements.get(elementIdx-1).toString());
    }
    return resultElements.get(elementIdx-1).getColumnType();
  }

  /**
   * Same 1-based lookup as getColumnType, returning the element's integer value-type code.
   */
  @Override
  public int
         getValueType(int elementIdx) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Value Type: pos=["+elementIdx+"] "); //$NON-NLS-1$ //$NON-NLS-2$
      ms_log.debug(resultElements.get(elementIdx-1).toString());
    }
    return resultElements.get(elementIdx-1).getValueType();
  }

  /**
   * Returns exactly what getObject(int) returns; the two differ only in the exception type they
   * declare.
   */
  @Override
   public Object
         getValue(int elementIdx)
         throws OraclePropertyGraphException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Value: pos=["+elementIdx+"] "); //$NON-NLS-1$ //$NON-NLS-2$
      ms_log.debug(resultElements.get(elementIdx-1).toString());
    }
    return resultElements.get(elementIdx-1).getContents();
  }

  /**
   * Always throws; a row of this class cannot hand out a vertex object.
   */
  @Override
  public OracleVertex
         getVertex(int elementIdx)
         throws OraclePropertyGraphException {
    throw new OraclePropertyGraphException(OP_NOT_SUPPORTED);
  }

  /**
   * Always throws, like getVertex.
   */
  @Override
  public OracleEdge
         getEdge(int elementIdx)
         throws OraclePropertyGraphException {
    throw new OraclePropertyGraphException(OP_NOT_SUPPORTED);
  }

  /**
   * Same lookup and result as getValue, declared with PgqlException for the generic result-set
   * interface.
   */
  public Object
         getObject(int elementIdx)
         throws PgqlException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Object: pos=["+elementIdx+"] "); //$NON-NLS-1$ //$NON-NLS-2$
      ms_log.debug(resultElements.get(elementIdx-1).toString());
    }
    return resultElements.get(elementIdx-1).getContents();
  }

  /**
   * This method and every typed or name-based getter below it throw PgqlException without touching
   * the row, so callers must use the index-based getObject or getValue and cast themselves.
   */
  public Object
         getObject(String elementName)
         throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public String getString(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public String getString(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Integer getInteger(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Integer getInteger(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Long getLong(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Long getLong(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Float getFloat(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Float getFloat(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Double getDouble(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Double getDouble(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Boolean getBoolean(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Boolean getBoolean(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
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

  public LocalDateTime getTimestamp(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalDateTime getTimestamp(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetTime getTimeWithTimezone(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetTime getTimeWithTimezone(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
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

  /**
   * Builds a multi-line dump used by the debug logging above.
   */
  @Override
  @SuppressWarnings("nls")
  public String toString() {
    // Each element is followed by a comma and newline, so two elements A and B give "Result
    // Row=[\nA,\nB,\n]\n" and an empty row gives "Result Row=[\n]\n".
    StringBuffer sb = new StringBuffer("");
    sb.append("Result Row=[\n");
    for(OraclePgqlResultElement opre : resultElements) {
      sb.append(opre.toString()).append(",\n");
    }
    sb.append("]\n");
    return sb.toString();
  }
}
