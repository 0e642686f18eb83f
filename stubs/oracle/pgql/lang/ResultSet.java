// Stand-in for the graph query language library's result set interface: only the members this
// project implements (cursor moves, the row getters of ResultAccess, metadata and close).
package oracle.pgql.lang;

public interface ResultSet extends ResultAccess, AutoCloseable
{
  boolean next() throws PgqlException;

  boolean previous() throws PgqlException;

  void beforeFirst() throws PgqlException;

  void afterLast() throws PgqlException;

  boolean first() throws PgqlException;

  boolean last() throws PgqlException;

  boolean absolute(long row) throws PgqlException;

  boolean relative(long rows) throws PgqlException;

  ResultSetMetaData getMetaData();

  @Override
  void close() throws PgqlException;
}
