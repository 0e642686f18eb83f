/*
 * Exposes the rows of a PGQL query as an Iterable by creating one iterator over the given JDBC
 * result set at construction and returning it on each call.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;

@Deprecated
public class OraclePgqlResultIterable implements Iterable<OraclePgqlResult> {

  @SuppressWarnings("nls")
  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultIterable.class);

  /**
   * Created once; every iterator() call returns this same instance over the same cursor.
   */
  private OraclePgqlResultIteratorImpl iterator;

  OraclePgqlResultIterable(ResultSet rs, OraclePgqlColumnDescriptor[] colDesc, 
      OraclePropertyGraph opg, int fetchSize, QueryContext ctx) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing a new OraclePgqlResultIterable object"); //$NON-NLS-1$
      ms_log.debug("Creating the Iterator");
    }
    this.iterator = 
        new OraclePgqlResultIteratorImpl(rs, colDesc, opg, fetchSize, ctx);
  }

  /**
   * Because the instance is shared, a second for-each loop resumes where the first stopped instead
   * of restarting at the first row.
   */
  @Override
  public Iterator<OraclePgqlResult> iterator() {
    if (ms_log.isDebugEnabled() ) {
      ms_log.debug("Returning the Iterator"); //$NON-NLS-1$
    }
    return iterator;
  }
}
