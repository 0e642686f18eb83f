package oracle.pg.rdbms;

import java.sql.ResultSet;

/**
 * Iterates edge IDs from column 1. The IDs must not decrease; equal neighbours are accepted. The
 * iteration and its checks are those of OrderedVertexIdIteratorImpl, which reads any ID column.
 */
public class OrderedEdgeIdIteratorImpl extends OrderedVertexIdIteratorImpl {

  OrderedEdgeIdIteratorImpl(ResultSet rs) {
    super(rs);
  }
}
