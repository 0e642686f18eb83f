package oracle.pg.common;

import java.util.Iterator;

/**
 * An iterator over database rows that holds JDBC resources until it is
 * closed. It can be used in a try-with-resources statement; close raises no
 * checked exception.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

  /**
   * Releases the resources of the iterator.
   */
  @Override
  void close();
}
